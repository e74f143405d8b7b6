/*
 * Exercises the two-pane layout in a 1280x800 dp landscape configuration: after signing in, the
 * tests click dashboard rows by position, wait until MainActivity's current fragment has the
 * expected class, and check that details open in the fragment_detail pane and that Back closes
 * them. The positions follow the dashboard order the first test asserts: 1 Search, 2 TV, 3 My, and
 * 4 to 8 My's sections. The guide test swaps in empty shadows for TabHost and TabSpec so the
 * framework's code runs. It expects the programmes the backend's guide has on air at the current
 * wall-clock time.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import backend.BackendServer;

import eu.inmite.android.widgets.FooterableGridView;
import eu.inmite.android.widgets.ScrollGrid;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.DetailFragment;
import tv.dalbenia.android.fragments.DevicesFragment;
import tv.dalbenia.android.fragments.MyBookmarksFragment;
import tv.dalbenia.android.fragments.MyEventsFragment;
import tv.dalbenia.android.fragments.MyFragment;
import tv.dalbenia.android.fragments.MyMoviesFragment;
import tv.dalbenia.android.fragments.MyRecentFragment;
import tv.dalbenia.android.fragments.MyRecordingsFragment;
import tv.dalbenia.android.fragments.SearchFragment;
import tv.dalbenia.android.fragments.TVFragment;
import tv.dalbenia.android.fragments.TvGuideTest;
import tv.dalbenia.android.fragments.WelcomeFragment;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.view.MovieGridEntityView;

/** The app on a large screen: the dashboard beside the content, details in their pane, facets beside the hits. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class TabletTest {

    private BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
    }

    @Test
    public void theDashboardOpensEachScreenBesideItAndDetailsInThePane() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.focus(main);
        ListView dashboard = dashboard(main);
        List<String> titles = new ArrayList<>();
        // Reads the title of each laid-out row; the nine-title check below also pins the positions
        // open() clicks.
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            titles.add(Host.text(dashboard.getChildAt(i), R.id.menu_item_title));
        }
        assertEquals(List.of("Welcome", "Search", "TV", "My", "My movies", "Recently watched", "Recordings", "Events", "Bookmarks"), titles);

        // a welcome tile's detail opens in the pane, and Back closes it
        assertTrue(main.getCurrentFragment() instanceof WelcomeFragment);
        // The first MovieGridEntityView under root_container is the tile; it is searched again
        // after the wait because the lambda's result is not kept.
        Host.idleUntil("a welcome tile", () -> Host.find(main.findViewById(R.id.root_container), v -> v instanceof MovieGridEntityView) != null);
        MovieGridEntityView tile = (MovieGridEntityView) Host.find(main.findViewById(R.id.root_container), v -> v instanceof MovieGridEntityView);
        tile.performClick();
        // The detail is matched by the tile's own title text.
        awaitDetail(main, Host.text(tile, R.id.title));
        main.onBackPressed();
        Host.idle(500);
        // After Back the pane holds no fragment, and Back must not finish the activity.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_detail));
        assertFalse(main.isFinishing());

        // a facet beside the hits narrows them, and a hit opens in the pane
        open(main, dashboard, 1, SearchFragment.class);
        // A non-empty total_count means the first search result has arrived.
        Host.idleUntil("the hits", () -> Host.text(main, R.id.total_count).length() > 0);
        View facet = main.findViewById(R.id.facet_detail);
        // The box is matched by its label's prefix because the label also carries the hit count,
        // read below.
        Predicate<View> romanceBox = v -> v instanceof CheckBox && ((CheckBox) v).getText().toString().startsWith("Romance");
        // opened before the genres' names came, the list shows the genres' numbers
        Host.reopenUntil("the genres' names", () -> main.findViewById(R.id.search_facets).findViewWithTag("genre"),
                () -> Host.find(facet, romanceBox) != null);
        assertEquals(View.VISIBLE, facet.getVisibility());
        CheckBox romance = (CheckBox) Host.find(facet, romanceBox);
        // Keeps only the label's digits, so a label such as Romance (3) gives 3, the total the
        // search must report once the box is checked.
        String count = romance.getText().toString().replaceAll("[^0-9]", "");
        romance.setChecked(true);
        Host.idleUntil("the genre's hits", () -> count.equals(Host.text(main, R.id.total_count)));
        GridView hits = ((FooterableGridView) main.findViewById(R.id.grid_view_search)).getGridView();
        // Every hit must be laid out as a grid child before the first is clicked, so the count has
        // to fit on screen.
        Host.idleUntil("the hits", () -> hits.getChildCount() == Integer.parseInt(count));
        hits.performItemClick(hits.getChildAt(0), 0, 0);
        // The expected title comes from the adapter's item at position 0, not from the clicked
        // view.
        awaitDetail(main, ((MovieEntity) hits.getItemAtPosition(0)).title);
        main.onBackPressed();
        Host.idle(500);

        // My collapses the dashboard; each of its sections opens beside it
        int collapsed = main.getResources().getDimensionPixelSize(R.dimen.my_collapsed_dashboard_width);
        open(main, dashboard, 3, MyFragment.class);
        Host.idleUntil("the dashboard collapsed", () -> main.findViewById(R.id.content_box).getX() == collapsed);
        Class<?>[] sections = {MyMoviesFragment.class, MyRecentFragment.class, MyRecordingsFragment.class, MyEventsFragment.class, MyBookmarksFragment.class};
        for (int i = 0; i < sections.length; i++) {
            // Positions 4 to 8 follow My in the asserted dashboard order.
            open(main, dashboard, 4 + i, sections[i]);
        }

        // a settings screen from the menu takes the content's place
        shadowOf(main).clickMenuItem(R.id.menu_devices);
        // A menu screen takes the content's place, and afterwards no dashboard row stays checked.
        Host.idleUntil("the devices", () -> main.getCurrentFragment() instanceof DevicesFragment);
        assertEquals(ListView.INVALID_POSITION, dashboard.getCheckedItemPosition());
    }

    @Test
    public void aNewSearchWithAFacetsListOpenShowsNoHits() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.focus(main);
        open(main, dashboard(main), 1, SearchFragment.class);
        Host.idleUntil("the hits", () -> Host.text(main, R.id.total_count).length() > 0);
        // The genre facet list is opened before typing, so the new query runs with that list
        // showing.
        main.findViewById(R.id.search_facets).findViewWithTag("genre").performClick();
        ((EditText) main.findViewById(R.id.input_search_field)).setText("qqxzv");
        Host.idleUntil("no hits", () -> "0".equals(Host.text(main, R.id.total_count)));
        // For an empty result the switcher must show its child at index 2.
        assertEquals(2, ((ViewAnimator) main.findViewById(R.id.search_view_switcher)).getDisplayedChild());
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(shadows = {FrameworkTabHost.class, FrameworkTabSpec.class})
    public void theGuideShowsTheDaysAsTabsAndItsProgrammesInThePane() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.focus(main);
        open(main, dashboard(main), 2, TVFragment.class);
        TabHost days = (TabHost) main.findViewById(android.R.id.tabhost);
        // 15 tabs with tag 0 current; tab view 8 carries tag 1, so the day is read from the tag,
        // not the child index.
        assertEquals(15, days.getTabWidget().getTabCount());
        assertEquals("0", days.getCurrentTabTag());
        ScrollGrid grid = (ScrollGrid) main.findViewById(R.id.grid);
        // Expected programmes come from channel dal1 in the backend's guide at the wall-clock now,
        // and exactly one day later for tomorrow's tab.
        long now = System.currentTimeMillis();
        showsInThePane(main, grid, backend.state.guide.at("dal1", now));

        // tomorrow's tab: tomorrow's programmes, one of them in the pane
        days.getTabWidget().getChildTabViewAt(8).performClick();
        assertEquals("1", days.getCurrentTabTag());
        // 24 * 3600 * 1000L is 86,400,000 ms, one day.
        showsInThePane(main, grid, backend.state.guide.at("dal1", now + 24 * 3600 * 1000L));
    }

    /** The programme tapped in the guide opens in the pane. */
    private static void showsInThePane(MainActivity main, ScrollGrid grid, ObjectNode programme) {
        // The cell is found by epgId and the detail by title, both taken from the same guide
        // entry.
        int epgId = programme.get("epgId").asInt();
        Host.idleUntil("the programme " + epgId, () -> TvGuideTest.cell(grid, epgId) != null);
        TvGuideTest.tap(grid, () -> TvGuideTest.cell(grid, epgId));
        awaitDetail(main, programme.get("title").asText());
    }

    /** The framework's own TabHost, instead of Robolectric's shadow that puts no indicator in the TabWidget. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    /**
     * Like FrameworkTabHost, an empty shadow, used together with it in the guide test's config.
     */
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    private static ListView dashboard(MainActivity main) {
        // The dashboard is the android.R.id.list inside the fragment_dashboard container.
        return (ListView) main.findViewById(R.id.fragment_dashboard).findViewById(android.R.id.list);
    }

    private static void open(MainActivity main, ListView dashboard, int position, Class<?> screen) {
        // Clicks the row view at that position, so the row must already be laid out; the position
        // also serves as the item id.
        dashboard.performItemClick(dashboard.getChildAt(position), position, position);
        // The screen's simple class name labels the wait.
        Host.idleUntil(screen.getSimpleName(), () -> screen.isInstance(main.getCurrentFragment()));
    }

    /** Waits until the pane shows the detail of the entity with this title. */
    private static void awaitDetail(MainActivity main, String title) {
        // All three must hold: the pane's fragment is a DetailFragment, its content area is
        // visible, and some TextView in it shows exactly the title, which a previous or
        // still-loading detail fails.
        Host.idleUntil("the detail of " + title, () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_detail) instanceof DetailFragment
                && main.findViewById(R.id.detail_content_area).getVisibility() == View.VISIBLE
                && Host.find(main.findViewById(R.id.fragment_detail), v -> v instanceof TextView && title.contentEquals(((TextView) v).getText())) != null);
    }
}
