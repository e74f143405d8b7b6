/*
 * Exercises search from the main screen: the results grid opened from the menu, the refine
 * screen's text, genre facet, new-only, rating order and date options, reset, the welcome
 * carousel's search item, and hits on locked channels. Tests go from the SearchFragment results to
 * SearchRefineFragment through title_refine_search and back with the keyboard's search key. Totals
 * are read from the on-screen count texts and compared across steps. awaitSearch treats a loader
 * manager with no running loaders as the sign that a refine change has been applied.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.DatePicker;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewAnimator;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.inmite.android.fw.SL;
import eu.inmite.android.widgets.FooterableGridView;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.SearchFragment;
import tv.dalbenia.android.fragments.SearchRefineFragment;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void searchFromTheMenuRefinedByTextGenreAndNewOnlyOpensTheTappedHit() throws Exception {
        MainActivity main = Host.signInToMain();
        main.onOptionsItemSelected(main.mMenu.findItem(R.id.menu_search));
        View results = awaitResults(main);
        // The total shown on screen, which can exceed the 200 hits the grid has loaded.
        int all = count(results, R.id.total_count);
        GridView grid = grid(results);
        assertEquals(200, grid.getAdapter().getCount());
        TextView footer = results.findViewById(R.id.txtMoreData);
        // The footer reads "200 of" followed by the total but stays hidden until the grid reaches
        // its end.
        assertEquals("200 of " + all, footer.getText().toString());
        assertEquals(View.GONE, footer.getVisibility());
        // down to the last hit (again while the grid, redrawn before it got there, is not there)
        Host.idleUntil("the footer at the last hit", () -> {
            // Scrolls again only while the last visible position is below 199, the index of the
            // 200th hit.
            if (grid.getLastVisiblePosition() < 199) {
                grid.setSelection(199);
            }
            return footer.getVisibility() == View.VISIBLE;
        });
        // Shown while the lock is on; the locked-hits test expects it gone after unlocking.
        assertEquals(View.VISIBLE, results.findViewById(R.id.txt_parental_disclamer).getVisibility());

        results.findViewById(R.id.title_refine_search).performClick();
        Host.idleUntil("the refine screen", () -> main.getCurrentFragment() instanceof SearchRefineFragment);
        View refine = main.getCurrentFragment().getView();
        ((EditText) refine.findViewById(R.id.searchRefine_SearchText)).setText("harbour");
        // Typing refines without the search key; the test waits until the refine total drops below
        // the full count.
        Host.idleUntil("hits for the text", () -> count(refine, R.id.searchRefine_TotalCount) < all);
        int harbour = count(refine, R.id.searchRefine_TotalCount);
        // opened before the genres' names came, the list shows the genres' numbers
        Host.reopenUntil("the genres' names", () -> facetRow(refine, "genre"),
                () -> facetValues(refine).stream().anyMatch(value -> !Character.isDigit(value.charAt(0))));
        // With the names loaded, Drama must cover every harbour hit and Romance exactly one.
        List<String> genres = facetValues(refine);
        assertTrue(genres.toString(), genres.contains("Drama (" + harbour + ")"));
        assertTrue(genres.toString(), genres.contains("Romance (1)"));
        // Taps the detail row whose text equals "Romance (1)", count included.
        check(refine, "Romance (1)");
        Host.idleUntil("the genre's hits", () -> count(refine, R.id.searchRefine_TotalCount) == 1);
        // Once a genre is checked, the facet row shows its name without the count.
        assertEquals("Romance", ((TextView) facetRow(refine, "genre").findViewById(R.id.item_search_facet_Values)).getText().toString());

        // Clicking the row's checkbox clears the genre, so the total must return to the text-only
        // count.
        facetRow(refine, "genre").findViewById(R.id.item_search_facet_Checkbox).performClick();
        Host.idleUntil("all genres again", () -> count(refine, R.id.searchRefine_TotalCount) == harbour);
        ((CheckBox) refine.findViewById(R.id.searchRefine_SearchNew)).setChecked(true);
        // New-only must narrow the harbour hits to two.
        Host.idleUntil("new hits only", () -> count(refine, R.id.searchRefine_TotalCount) == 2);
        ((CheckBox) refine.findViewById(R.id.searchRefine_OrderByRating)).setChecked(true);
        // Rating order leaves the count unchanged, so the test only waits for the search to
        // finish.
        awaitSearch(main);

        // the keyboard's search key closes the refine screen and shows the hits
        ((EditText) refine.findViewById(R.id.searchRefine_SearchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idleUntil("the hits", () -> main.getCurrentFragment() instanceof SearchFragment
                && main.getCurrentFragment().getView() != null);
        GridView hits = grid(main.getCurrentFragment().getView());
        assertEquals(2, hits.getAdapter().getCount());
        // Under rating order the two hits must come in this order.
        assertEquals("Harbour Street - Season 1", ((MovieEntity) hits.getAdapter().getItem(0)).title);
        assertEquals("The Glass Harbour", ((MovieEntity) hits.getAdapter().getItem(1)).title);
        // Tapping index 1 must open PhoneDetailActivity with that second hit in its "entity"
        // extra.
        hits.performItemClick(hits.getAdapter().getView(1, null, hits), 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("The Glass Harbour", ((MovieEntity) detail.getSerializableExtra("entity")).title);
    }

    @Test
    public void welcomeSearchItemOpensSearchWithItsGenre() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.idleUntil("the carousel", () -> main.findViewById(R.id.carousel) != null);
        Gallery carousel = (Gallery) main.findViewById(R.id.carousel);
        // The loop keeps the last item of type "SEARCH"; position stays -1 if there is none.
        int position = -1;
        for (int i = 0; i < carousel.getAdapter().getCount(); i++) {
            if ("SEARCH".equals(((MovieEntity) carousel.getAdapter().getItem(i)).type)) {
                position = i;
            }
        }
        carousel.performItemClick(carousel.getAdapter().getView(position, null, carousel), position, position);
        View results = awaitResults(main);
        GridView hits = grid(results);
        // More than two hits, all loaded (the grid count equals the total), and each with "Comedy"
        // among its genres.
        assertTrue(hits.getAdapter().getCount() > 2);
        assertEquals(count(results, R.id.total_count), hits.getAdapter().getCount());
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            assertTrue(Arrays.asList(((MovieEntity) hits.getAdapter().getItem(i)).genres).contains("Comedy"));
        }
    }

    @Test
    public void hitsOnLockedChannelsAskForThePinOrAreHidden() throws Exception {
        MainActivity main = Host.signInToMain();
        main.onOptionsItemSelected(main.mMenu.findItem(R.id.menu_search));
        GridView hits = grid(searchFor(main, awaitResults(main), "premiere"));
        int locked = -1;
        int free = -1;
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            MovieEntity e = (MovieEntity) hits.getAdapter().getItem(i);
            // Exactly the hits on the "cinema" channel must report a locked channel; the key is
            // the failure message.
            assertEquals(e.channelKey, "cinema".equals(e.channelKey), e.isFromLockedChannel());
            if (e.isFromLockedChannel()) {
                // locked and free end up as the last index of each kind, and both must be found.
                locked = i;
            } else {
                free = i;
            }
        }
        assertTrue(locked >= 0 && free >= 0);
        hits.performItemClick(hits.getAdapter().getView(locked, null, hits), locked, locked);
        Host.idle(200);
        // A locked hit starts no activity; it asks for the PIN instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        DialogFragment pin = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("passwordDialog-0");
        ((EditText) pin.getDialog().findViewById(R.id.password1)).setText("1234");
        // Typing "1234" is enough; the test waits for the stored lock flag to turn false.
        Host.idleUntil("the lock to open", () -> !SL.get(main, AppSettingsService.class).isParentalLockLocked());
        View results = main.getCurrentFragment().getView();
        assertEquals(View.GONE, results.findViewById(R.id.txt_parental_disclamer).getVisibility());
        // unlocking refreshes the search screen: the hits come again
        final int lockedHit = locked;
        // Final copies for the lambda, since hits is reassigned later.
        final GridView reloaded = hits;
        // Waits until the reloaded grid has a row at the locked index again, so the next tap lands
        // on a hit.
        Host.idleUntil("the hits again", () -> reloaded.getAdapter().getCount() > lockedHit);
        hits.performItemClick(hits.getAdapter().getView(locked, null, hits), locked, locked);
        assertEquals(PhoneDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // locked again, with locked content hidden entirely (the user's parental settings)
        SL.get(main, AppSettingsService.class).setParentalDontShowLocksHideEntirely(true);
        // Locks again with hiding on; every hit of the new search must then come from "dal1".
        SL.get(main, AppSettingsService.class).setParentLockStatus(true);
        hits = grid(searchFor(main, results, "premiere"));
        assertTrue(hits.getAdapter().getCount() > 0);
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            assertEquals("dal1", ((MovieEntity) hits.getAdapter().getItem(i)).channelKey);
        }
    }

    @Test
    public void datesNarrowTheHitsResetClearsAllAndNoHitsShowTheEmptyState() throws Exception {
        MainActivity main = Host.signInToMain();
        main.onOptionsItemSelected(main.mMenu.findItem(R.id.menu_search));
        View results = awaitResults(main);
        int all = count(results, R.id.total_count);
        results.findViewById(R.id.title_refine_search).performClick();
        Host.idleUntil("the refine screen", () -> main.getCurrentFragment() instanceof SearchRefineFragment);
        View refine = main.getCurrentFragment().getView();
        // Yesterday; its time of day is cleared further down, before the range check.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // "from" uses request code 0 and "to" uses 1, so the dialogs are found as
        // "dateFragmentDialog-0" and "dateFragmentDialog-1".
        pickDate(main, refine, "from", 0, day);
        int fromYesterday = count(refine, R.id.searchRefine_TotalCount);
        assertTrue(fromYesterday < all);
        pickDate(main, refine, "to", 1, day);
        int yesterday = count(refine, R.id.searchRefine_TotalCount);
        // Setting "to" to the same day narrows the hits further but must leave some.
        assertTrue(yesterday > 0 && yesterday < fromYesterday);
        assertTrue(((CheckBox) facetRow(refine, "to").findViewById(R.id.item_search_facet_Checkbox)).isChecked());

        ((EditText) refine.findViewById(R.id.searchRefine_SearchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idleUntil("the hits", () -> main.getCurrentFragment() instanceof SearchFragment
                && main.getCurrentFragment().getView() != null);
        GridView hits = grid(main.getCurrentFragment().getView());
        assertEquals(yesterday, hits.getAdapter().getCount());
        // Truncating to 00:00 and adding a day gives the half-open range [yesterday 00:00, today
        // 00:00), which every start time must fall in.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long from = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        boolean midnight = false;
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            long start = ((MovieEntity) hits.getAdapter().getItem(i)).startTimestamp;
            assertTrue(start >= from && start < day.getTimeInMillis());
            // At least one hit must start exactly at 00:00, which shows the lower bound is
            // inclusive.
            midnight |= start == from;
        }
        assertTrue("the programmes at the day's 00:00", midnight);
        assertEquals(yesterday, count(main.getCurrentFragment().getView(), R.id.total_count));

        main.getCurrentFragment().getView().findViewById(R.id.title_refine_search).performClick();
        Host.idleUntil("the refine screen", () -> main.getCurrentFragment() instanceof SearchRefineFragment);
        View again = main.getCurrentFragment().getView();
        // The reset control is searched for by its menu_reset text from the window's decor view,
        // not only within the refine fragment's view.
        View reset = Host.find(main.getWindow().getDecorView(), v -> v instanceof TextView && main.getString(R.string.menu_reset).contentEquals(((TextView) v).getText()));
        reset.performClick();
        awaitSearch(main);
        // Reset restores the full total, and the "from" facet shows facetAll again.
        assertEquals(all, count(again, R.id.searchRefine_TotalCount));
        assertEquals(main.getString(R.string.facetAll), ((TextView) facetRow(again, "from").findViewById(R.id.item_search_facet_Values)).getText().toString());

        EditText field = again.findViewById(R.id.searchRefine_SearchText);
        field.setText("zzzz");
        awaitSearch(main);
        // A text with no matches gives a total of 0.
        assertEquals(0, count(again, R.id.searchRefine_TotalCount));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idleUntil("the empty state", () -> main.getCurrentFragment() instanceof SearchFragment
                && main.getCurrentFragment().getView() != null);
        ViewAnimator switcher = main.getCurrentFragment().getView().findViewById(R.id.search_view_switcher);
        // Child 2 of the switcher is the state shown for no hits; no toast and no showing dialog
        // may go with it.
        assertEquals(2, switcher.getDisplayedChild());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types the text on the refine screen and comes back to the hits with the keyboard's search key. */
    private static View searchFor(MainActivity main, View results, String text) {
        results.findViewById(R.id.title_refine_search).performClick();
        Host.idleUntil("the refine screen", () -> main.getCurrentFragment() instanceof SearchRefineFragment);
        EditText field = main.getCurrentFragment().getView().findViewById(R.id.searchRefine_SearchText);
        field.setText(text);
        awaitSearch(main);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idleUntil("the hits", () -> main.getCurrentFragment() instanceof SearchFragment
                && main.getCurrentFragment().getView() != null);
        return main.getCurrentFragment().getView();
    }

    private static void awaitSearch(MainActivity main) {
        // Running loaders mean a search is still in flight.
        Host.idleUntil("the search", () -> !main.getSupportLoaderManager().hasRunningLoaders());
    }

    /**
     * Opens the facet's date dialog and idles 100 ms before finding it by tag with the request
     * code. It sets the date with Calendar's zero-based month, which updateDate takes as it is,
     * then presses OK and waits for the search.
     */
    private static void pickDate(MainActivity main, View refine, String facet, int requestCode, Calendar day) {
        facetRow(refine, facet).performClick();
        Host.idle(100);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("dateFragmentDialog-" + requestCode)).getDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker_view)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSearch(main);
    }

    /**
     * Waits until total_count has text, which marks the first results as shown.
     */
    private static View awaitResults(MainActivity main) {
        Host.idleUntil("search results", () -> main.getCurrentFragment() instanceof SearchFragment
                && main.getCurrentFragment().getView() != null
                && ((TextView) main.getCurrentFragment().getView().findViewById(R.id.total_count)).length() > 0);
        return main.getCurrentFragment().getView();
    }

    private static GridView grid(View results) {
        // Unwraps the FooterableGridView to the GridView that holds the adapter.
        return ((FooterableGridView) results.findViewById(R.id.grid_view_search)).getGridView();
    }

    /**
     * Keeps only the digits of the text, so "57 hits" gives 57; text without digits gives -1.
     */
    private static int count(View screen, int id) {
        String text = ((TextView) screen.findViewById(id)).getText().toString().replaceAll("[^0-9]", "");
        return text.isEmpty() ? -1 : Integer.parseInt(text);
    }

    /**
     * Facet rows are found by tags such as "genre", "from" and "to" within searchRefine_Facets.
     */
    private static View facetRow(View refine, String facet) {
        return refine.findViewById(R.id.searchRefine_Facets).findViewWithTag(facet);
    }

    /**
     * The value list is the first child of searchRefine_FacetsDetail, and each of its children is
     * read as a TextView, giving texts such as "Romance (1)".
     */
    private static List<String> facetValues(View refine) {
        ViewGroup list = (ViewGroup) ((ViewGroup) refine.findViewById(R.id.searchRefine_FacetsDetail)).getChildAt(0);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return values;
    }

    /**
     * Clicks the value row whose text matches exactly; if none does, the AssertionError lists the
     * values shown.
     */
    private static void check(View refine, String value) {
        ViewGroup list = (ViewGroup) ((ViewGroup) refine.findViewById(R.id.searchRefine_FacetsDetail)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(value)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no value " + value + " in " + facetValues(refine));
    }
}
