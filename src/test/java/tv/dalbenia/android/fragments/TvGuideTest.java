/*
 * Robolectric tests that drive the app's TV tab, a channel's programme list and the guide grid
 * against a local backend server, changing its state before a screen loads so that the app fetches
 * the changed data. Every test boots that server in setUp, and the rule ends the launched
 * activities and the bound service afterwards. Loading runs asynchronously, so each action is
 * followed by Host.idleUntil polling a condition on the views. The expected programmes come from
 * onAir, which asks the server's guide for the current wall time, so the assertions compare
 * against the same data that the app received.
 */
package tv.dalbenia.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Supplier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.State;
import eu.inmite.android.fw.SL;
import eu.inmite.android.widgets.ScrollGrid;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.view.ChannelTvItem;
import tv.dalbenia.android.view.ProgramChannelHeader;
import tv.dalbenia.android.view.ProgramItem;

/** The TV jobs: channels now on air, a channel's programmes by day, the programme guide grid. */
@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; a day switch is checked as the first programme's start
     * moving by exactly this much.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Replaced by setUp for each test; tests edit backend.state before opening a screen so that
     * the app's first request sees the edit.
     */
    private BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        // Must run before any activity launches: it starts the server, resets the app's statics
        // and makes UpdateService bindable.
        backend = Host.boot();
    }

    @Test
    public void channelsNowOnAirFollowTheGroupTheLockAndTheEndOfProgrammes() throws Exception {
        // One user group, "Evening", in the order cinema then news24; the group spinners then hold
        // two entries, and entry 1 is this group.
        backend.state.prefs.put("dalbenia.userChannelLists", "{\"userChannelLists\":{\"Evening\":[\"cinema\",\"news24\"]}}");
        MainActivity main = openTvTab();
        ListView list = (ListView) main.findViewById(R.id.fragment_basic_list_listview);
        // The server's data has 8 channels; idleUntil polls every 20 ms and fails after 30 s.
        Host.idleUntil("all channels", () -> list.getCount() == 8);

        ChannelTvItem dal1 = (ChannelTvItem) list.getChildAt(0);
        assertEquals("Dalbenia One", Host.text(dal1, R.id.channelName));
        assertEquals(onAir("dal1").get("title").asText(), Host.text(dal1, R.id.cpName));
        assertTrue(dal1.findViewById(R.id.btnPlay).isEnabled());
        // the parental lock is on: a locked channel shows its lock, no programme and no play
        ChannelTvItem cinema = (ChannelTvItem) list.getAdapter().getView(6, null, list);
        // getView(6, null, list) builds position 6's row whether or not it is on screen, so the
        // check does not depend on the list's height.
        assertEquals("cinema", cinema.getData().channelKey);
        assertEquals(View.VISIBLE, cinema.findViewById(R.id.channelLock).getVisibility());
        assertEquals(View.GONE, cinema.findViewById(R.id.cpInfoPanel).getVisibility());
        assertFalse(cinema.findViewById(R.id.btnPlay).isEnabled());

        // the next programme: the list reloads at the latest a minute after the earliest end
        onAir("dal1").put("title", "Next on One");
        // 61 s on the main looper's clock is one second past the minute the reload may wait; the
        // title was changed on the server first, so only a refetch can show it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Reads the item data, not a row view, so row recycling cannot affect the check.
        Host.idleUntil("the reload", () -> "Next on One".equals(((MovieEntity) list.getItemAtPosition(0)).title));

        Spinner groups = (Spinner) main.findViewById(R.id.spinner_favy_rc);
        // Two entries: Evening and one other, so setSelection(1) picks the group.
        Host.idleUntil("the groups", () -> groups.getCount() == 2);
        groups.setSelection(1);
        Host.idleUntil("the group's channels", () -> list.getCount() == 2);
        assertEquals("cinema", ((MovieEntity) list.getItemAtPosition(0)).channelKey);
        assertEquals("news24", ((MovieEntity) list.getItemAtPosition(1)).channelKey);
    }

    @Test
    public void aChannelsProgrammesByDayOpenTheirDetail() throws Exception {
        MainActivity main = openTvTab();
        ListView channels = (ListView) main.findViewById(R.id.fragment_basic_list_listview);
        Host.idleUntil("the channels", () -> channels.getCount() == 8);
        // Row 0 is dal1; the click starts the channel detail, which launchNext then runs through
        // its lifecycle.
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        Activity detail = Host.launchNext(main);
        ListView programmes = (ListView) detail.findViewById(R.id.tvProgramList);
        Spinner day = (Spinner) detail.findViewById(R.id.day_switch);
        Host.idleUntil("today's programmes", () -> programmes.getCount() > 0 && day.isEnabled());

        int today = 7; // the configuration's epgHistoryDays before today
        // 15 days with 7 before today leaves today at position 7 and 7 days after it.
        assertEquals(15, day.getCount());
        assertEquals(today, day.getSelectedItemPosition());
        // Today's first start is the baseline that every later day switch is measured against.
        long first = first(programmes).startTimestamp;
        // indexOf gives -1 when the programme on air is not among the items.
        int now = indexOf(programmes, onAir("dal1").get("epgId").asInt());
        assertTrue("the programme on air is listed", now >= 0);
        // at the top, short of the row above it (or of the list's end)
        Host.idleUntil("the list scrolled to it", () -> {
            int top = programmes.getFirstVisiblePosition(), bottom = programmes.getLastVisiblePosition();
            // For example, with now 10 and rows 9..15 visible, top 9 ≥ min(9, …) holds; near the
            // end, with 20 items, a span of 6 and now 18, min(17, 13) lets the last page start at
            // 13.
            return top <= now && now <= bottom && top >= Math.min(now - 1, programmes.getCount() - 1 - (bottom - top));
        });

        detail.findViewById(R.id.next_day).performClick();
        Host.idleUntil("tomorrow", () -> first(programmes).startTimestamp == first + DAY);
        assertEquals(today + 1, day.getSelectedItemPosition());
        detail.findViewById(R.id.prev_day).performClick();
        // Two steps back from tomorrow land on yesterday.
        detail.findViewById(R.id.prev_day).performClick();
        Host.idleUntil("yesterday", () -> first(programmes).startTimestamp == first - DAY);
        // The now button has to restore today's list and spinner position 7.
        detail.findViewById(R.id.now_btn).performClick();
        Host.idleUntil("today again", () -> first(programmes).startTimestamp == first);
        assertEquals(today, day.getSelectedItemPosition());

        // The item is read before the click so its epgId and title can be compared on the opened
        // screen.
        MovieEntity tapped = (MovieEntity) programmes.getItemAtPosition(2);
        // A null view is enough here; the click listener gets position 2.
        programmes.performItemClick(null, 2, 0);
        Activity programme = Host.launchNext(detail);
        assertEquals(tapped.epgId, ((MovieEntity) programme.getIntent().getSerializableExtra("entity")).epgId);
        // has searches the whole window depth first for a TextView whose text equals the title.
        Host.idleUntil("its detail", () -> has(programme.getWindow().getDecorView(), tapped.title));
    }

    @Test
    public void theGuideGridShowsChannelsByHoursAndOpensProgrammes() throws Exception {
        backend.state.prefs.put("dalbenia.userChannelLists", "{\"userChannelLists\":{\"Evening\":[\"cinema\",\"news24\"]}}");
        PhoneDetailActivity guide = openGuide(openTvTab());
        ScrollGrid grid = (ScrollGrid) guide.findViewById(R.id.grid);
        int onAir = onAir("dal1").get("epgId").asInt();
        // cell finds only views the grid currently holds, so it stays null until the grid has laid
        // out the programme.
        Host.idleUntil("the programme on air", () -> cell(grid, onAir) != null);
        assertEquals(onAir("dal1").get("title").asText(), Host.text(cell(grid, onAir), R.id.name_of_start_program));
        String onAirTitle = onAir("dal1").get("title").asText();
        // A channel header shows the programme on air under cp_name.
        Host.idleUntil("the programme on air in its channel's header", () -> onAirTitle.equals(Host.text(header(grid, "dal1"), R.id.cp_name)));

        // a tap on a programme opens its detail, with its channel's row to page through
        tap(grid, () -> cell(grid, onAir));
        Activity detail = Host.launchNext(guide);
        assertEquals(onAir, (int) ((MovieEntity) detail.getIntent().getSerializableExtra("entity")).epgId);
        // a tap on a channel's header opens the programme on air
        tap(grid, () -> header(grid, "dal2"));
        detail = Host.launchNext(guide);
        // A header tap passes the programme on air of dal2, compared here through getId.
        assertEquals(onAir("dal2").get("epgId").asInt(), ((MovieEntity) detail.getIntent().getSerializableExtra("entity")).getId());

        // another day: its programmes are loaded into the grid; "now" comes back to today's
        Spinner day = (Spinner) guide.findViewById(R.id.day_selector);
        assertEquals(15, day.getCount());
        day.setSelection(8);
        // The test expects dal1's epg ids to repeat its schedule every day, so tomorrow's same
        // slot is onAir plus the schedule's length; e.g. 105 with 12 entries gives 117.
        int tomorrow = onAir + backend.state.data.get("schedules").get("dal1").size();
        Host.idleUntil("tomorrow's programme", () -> cell(grid, tomorrow) != null);
        for (View v : children(grid)) {
            // The now control is found among the grid's children by its text; contentEquals also
            // accepts styled text.
            if (v instanceof TextView && guide.getString(R.string.now).contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
        }
        Host.idleUntil("today's programme", () -> cell(grid, onAir) != null);
        assertEquals(7, day.getSelectedItemPosition());

        // a favourite group: its channels in its order; a locked one is masked and asks for the PIN
        Spinner groups = (Spinner) guide.findViewById(R.id.favorite_selector);
        Host.idleUntil("the groups", () -> groups.getCount() == 2);
        groups.setSelection(1);
        // Gone dal1 and present news24 mean the grid holds the group's channels only.
        Host.idleUntil("the group's channels", () -> header(grid, "dal1") == null && header(grid, "news24") != null);
        // A smaller top means the header is higher, so cinema comes before news24 as in the
        // group's order.
        assertTrue(header(grid, "cinema").getTop() < header(grid, "news24").getTop());
        // cinema is locked, so its header is masked rather than left out.
        assertTrue(header(grid, "cinema").getChannelHidden());
        tap(grid, () -> header(grid, "cinema"));
        Host.idleUntil("the PIN dialog", () -> guide.getSupportFragmentManager().findFragmentByTag("passwordDialog-0") != null);

        // closed, the guide no longer watches the day's programmes
        Uri today = Contract.buildProgramUri(guide, LocalDate.now().toString());
        assertFalse(shadowOf(guide.getContentResolver()).getContentObservers(today).isEmpty());
        guide.finish();
        // leave pauses and stops the guide, then destroys it because it is finishing; only after
        // that destroy are the observers expected to be gone.
        Host.leave(guide);
        assertTrue(shadowOf(guide.getContentResolver()).getContentObservers(today).isEmpty());
    }

    @Test
    public void lockedChannelsAreHiddenOrMaskedAsTheParentalSettingsSayUntilUnlocked() throws Exception {
        // Signed in first, so the parental setting is changed before the TV tab loads.
        MainActivity main = Host.signInToMain();
        // the subscriber's choice in the parental settings: locked content hidden entirely
        SL.get(main, AppSettingsService.class).setParentalDontShowLocksHideEntirely(true);
        openTvTab(main);
        ListView list = (ListView) main.findViewById(R.id.fragment_basic_list_listview);
        // 8 channels minus the locked cinema and latenight leaves 6.
        Host.idleUntil("the unlocked channels", () -> list.getCount() == 6);
        for (int i = 0; i < list.getCount(); i++) {
            // String.matches needs the whole key to match, so only those two exact keys fail the
            // check.
            assertFalse(((MovieEntity) list.getItemAtPosition(i)).channelKey.matches("cinema|latenight"));
        }

        PhoneDetailActivity guide = openGuide(main);
        ScrollGrid grid = (ScrollGrid) guide.findViewById(R.id.grid);
        // down to the bottom (again while the guide, loaded again for the channel group, is not there)
        Host.idleUntil("the last unlocked channel", () -> {
            grid.scrollTo(grid.getScrollX(), 100000);
            // docs is the lowest unlocked channel; latenight, hidden entirely, must not follow it.
            return header(grid, "docs") != null;
        });
        assertNull(header(grid, "latenight"));

        // unlocked with the PIN from the action bar, the guide's lock button reloads it whole
        guide.findViewById(R.id.menu_parental_lock).performClick();
        Host.idleUntil("the PIN dialog", () -> guide.getSupportFragmentManager().findFragmentByTag("passwordDialog-0") != null);
        DialogFragment pin = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("passwordDialog-0");
        ((EditText) pin.getDialog().findViewById(R.id.password1)).setText("1234");
        Host.idleUntil("the unlock", () -> !SL.get(guide, AppSettingsService.class).isParentalLockLocked());
        // The lock button makes the guide reload with the locked channels included.
        guide.findViewById(R.id.btn_lock).performClick();
        Host.idleUntil("the locked channels at the bottom", () -> {
            grid.scrollTo(grid.getScrollX(), 100000);
            return header(grid, "latenight") != null;
        });
        assertFalse(header(grid, "latenight").getChannelHidden());
        int late = onAir("latenight").get("epgId").asInt();
        Host.idleUntil("its programme", () -> cell(grid, late) != null);
    }

    @Test
    public void endedProgrammesArePlayableWhenStoredWithTimeshiftAndRecordingsAreMarked() throws Exception {
        // yesterday evening on Dalbenia One: the recorded film, the news before it, the talk after
        // it without catch-up rights
        ObjectNode recorded = null;
        for (State.Recording r : backend.state.recordings.values()) {
            // The last recording on dal1 wins; the test needs at least one, since indexOf(null)
            // would give -1.
            recorded = "dal1".equals(r.epg.get("channelKey").asText()) ? r.epg : recorded;
        }
        List<ObjectNode> dal1 = backend.state.guide.byChannel.get("dal1");
        ObjectNode before = dal1.get(dal1.indexOf(recorded) - 1);
        ObjectNode after = dal1.get(dal1.indexOf(recorded) + 1);
        // Changed before sign-in so that the guide loads the talk without catch-up rights.
        after.put("timeShiftEnabled", false);

        PhoneDetailActivity guide = openGuide(openTvTab(Host.signInToMain()));
        ScrollGrid grid = (ScrollGrid) guide.findViewById(R.id.grid);
        Spinner day = (Spinner) guide.findViewById(R.id.day_selector);
        Host.idleUntil("the guide", day::isEnabled);
        // Position 6 is yesterday, one before today's 7.
        day.setSelection(6);
        showsInColour(grid, before, R.color.name_old_recordable);
        showsInColour(grid, recorded, R.color.name_old_recorded);
        showsInColour(grid, after, R.color.name_old);
    }

    @Test
    public void aChannelWithoutGuideShowsPlaceholdersAndAnUnreachableGuideSaysSo() throws Exception {
        // An empty guide for docs leaves it with no current programme.
        backend.state.guide.byChannel.get("docs").clear();
        MainActivity main = openTvTab();
        ListView list = (ListView) main.findViewById(R.id.fragment_basic_list_listview);
        Host.idleUntil("the channels", () -> list.getCount() == 8);
        // Position 5 is docs in the server's channel order.
        ChannelTvItem docs = (ChannelTvItem) list.getAdapter().getView(5, null, list);
        assertEquals("docs", docs.getData().channelKey);
        assertEquals(View.VISIBLE, docs.findViewById(R.id.noCurrentProgram).getVisibility());
        assertFalse(docs.findViewById(R.id.btnPlay).isEnabled());

        PhoneDetailActivity guide = openGuide(main);
        ScrollGrid grid = (ScrollGrid) guide.findViewById(R.id.grid);
        String none = guide.getString(R.string.message_program_empty);
        Host.idleUntil("the placeholder on its row", () -> header(grid, "docs") != null && children(grid).stream().anyMatch(v ->
                v instanceof ProgramItem && v.getTop() == header(grid, "docs").getTop() && none.equals(Host.text(v, R.id.name_of_start_program))));

        // With the server stopped, the day change's request fails and the app shows the
        // cannot-connect toast.
        backend.stop();
        ((Spinner) guide.findViewById(R.id.day_selector)).setSelection(8);
        Host.idleUntil("the message", () -> guide.getString(R.string.service_error_cannot_connect).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The launcher, sign-in, and the TV tab of the main screen. */
    private MainActivity openTvTab() throws Exception {
        return openTvTab(Host.signInToMain());
    }

    private MainActivity openTvTab(MainActivity main) {
        // The window gets focus first, then action bar tab 2 is chosen; the tab is open once its
        // list view exists.
        Host.focus(main);
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        Host.idleUntil("the TV tab", () -> main.findViewById(R.id.fragment_basic_list_listview) != null);
        return main;
    }

    /** The guide from the channel list's button. */
    private static PhoneDetailActivity openGuide(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_epg_grid).performClick();
        // The cast holds because the guide button starts a PhoneDetailActivity.
        return (PhoneDetailActivity) Host.launchNext(main);
    }

    /**
     * Scrolls the guide to a programme's start and waits for its name in the given colour; scrolls
     * there again while the programme is not shown (the guide, loaded again for the channel group,
     * scrolls itself to its time).
     */
    private static void showsInColour(ScrollGrid grid, ObjectNode programme, int colour) {
        long start = programme.get("startTimestamp").asLong();
        ZoneId zone = ZoneId.systemDefault();
        // Local midnight, in the system zone, of the day the programme starts.
        long dayStart = Instant.ofEpochMilli(start).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
        // the guide's hours are 30 raster cells wide
        int x = (int) (30L * grid.getRastrWidth() * (start - dayStart) / 3600000L);
        int epgId = programme.get("epgId").asInt();
        // The resource's colour value, compared with the name's current text colour.
        int expected = grid.getResources().getColor(colour);
        Host.idleUntil(programme.get("title").asText() + " in its colour", () -> {
            // It scrolls only while the cell is missing, so a reload that moves the grid is undone
            // on the next poll.
            if (cell(grid, epgId) == null) {
                grid.scrollTo(x, 0);
            }
            return cell(grid, epgId) != null
                    && ((TextView) cell(grid, epgId).findViewById(R.id.name_of_start_program)).getCurrentTextColor() == expected;
        });
    }

    /** The user's finger on the part of a grid's view that shows beside the channel headers. */
    public static void tap(ScrollGrid grid, Supplier<View> target) {
        // a tap on a grid at rest (a touch on a scrolling grid only stops it), on the view that
        // shows the target then (the grid recycles its views while it moves)
        int[] at = {-1, -1};
        Host.idleUntil("the grid at rest", () -> {
            // The arrays start at -1, so the first poll never counts as still; the grid is at rest
            // when two polls 100 ms apart see the same scroll.
            boolean still = at[0] == grid.getScrollX() && at[1] == grid.getScrollY();
            at[0] = grid.getScrollX();
            at[1] = grid.getScrollY();
            Host.idle(100);
            return still;
        });
        // The target is looked up only now, so the view that shows it after the grid came to rest
        // gets the click.
        target.get().performClick();
        Host.idle(50);
    }

    private ObjectNode onAir(String channelKey) {
        // The programme the server's guide has at the current wall time; boot set the device clock
        // to the same wall time.
        return backend.state.guide.at(channelKey, System.currentTimeMillis());
    }

    private static MovieEntity first(ListView list) {
        return (MovieEntity) list.getItemAtPosition(0);
    }

    /**
     * Linear scan of the adapter's items; -1 when no item has the epgId.
     */
    private static int indexOf(ListView list, int epgId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((MovieEntity) list.getItemAtPosition(i)).epgId == epgId) {
                return i;
            }
        }
        return -1;
    }

    public static ProgramItem cell(ScrollGrid grid, int epgId) {
        // Only the grid's current children are searched, so a programme scrolled out of view gives
        // null.
        for (View v : children(grid)) {
            if (v instanceof ProgramItem && ((ProgramItem) v).getEpgId() == epgId) {
                return (ProgramItem) v;
            }
        }
        return null;
    }

    private static ProgramChannelHeader header(ScrollGrid grid, String channelKey) {
        for (View v : children(grid)) {
            if (v instanceof ProgramChannelHeader && channelKey.equals(((ProgramChannelHeader) v).getChannelKey())) {
                return (ProgramChannelHeader) v;
            }
        }
        return null;
    }

    /**
     * A snapshot of the direct children, in child order.
     */
    private static List<View> children(ViewGroup group) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            views.add(group.getChildAt(i));
        }
        return views;
    }

    /**
     * Depth first; true at the first TextView whose text equals text.
     */
    private static boolean has(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (View child : children((ViewGroup) view)) {
                if (has(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
