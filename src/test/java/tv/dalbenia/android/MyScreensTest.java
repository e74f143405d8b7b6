/*
 * Robolectric tests of the My tab: the overview that shows the first item of each section, the
 * section screens that each title opens, and the reminder alarm with its notification. Each test
 * signs in through Host against the BackendServer that setUp boots. It changes data through
 * UpdateService or ServerApiService, then checks both the screens and backend.state. Expected
 * titles come from the server's own data: programme picks a guide entry relative to now, and
 * seededRecording picks a recording by whether it has ended. titles reads entity titles off an
 * adapter without the day separators, and openedEntity reads the entity from the next intent for
 * PhoneDetailActivity.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import backend.BackendServer;
import backend.State;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.services.GlobalHandlerService;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.MyRecentFragment;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.MovieListEntityView;

/** The "My" screens: the overview and its sections, and the reminder alarm. */
@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {

    /**
     * One hour in milliseconds, the unit of the timestamps on MovieEntity and in the guide.
     */
    private static final long HOUR = 3600000L;

    private BackendServer backend;
    private Application app;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        // Both fields are set before each test, and the helpers below read them.
        backend = Host.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The overview shows one item per section; the recordings section holds the ended seeded
     * recording, and events shows the one still to come.
     */
    @Test
    public void overviewShowsTheFirstItemOfEachSectionAndItsTitleOpensTheSection() throws Exception {
        MainActivity main = Host.signInToMain();
        openMyTab(main);
        // each section loads on its own; the empty ones show their empty text
        Host.idleUntil("the overview", () -> shown(main, R.id.vContentMyRecordings) && shown(main, R.id.vContentMyEvents)
                && shown(main, R.id.vContentMyMoviesEmpty) && shown(main, R.id.vContentMyBookmarksEmpty));
        assertEquals(Arrays.asList(seededRecording(true)), titles(main.findViewById(R.id.vContentMyRecordings)));
        assertEquals(seededRecording(false), Host.text(main.findViewById(R.id.vContentMyEvents), R.id.movie_name_label));

        // bookmarks and reminders set elsewhere reach the overview: the newest bookmark, the next event
        UpdateService service = main.getService();
        // Added through UpdateService, the bookmark must reach the open overview without the tab
        // being reopened.
        service.addNewBookmark(entity(1003, MovieEntity.TYPE_VOD));
        Host.idleUntil("the new bookmark", () -> shown(main, R.id.vContentMyBookmarks));
        assertEquals("Cold Meridian", Host.text(main.findViewById(R.id.vContentMyBookmarks), R.id.movie_name_label));
        // A programme an hour ahead, bookmarked and reminded, becomes both the newest bookmark and
        // the next event, replacing the seeded scheduled recording.
        MovieEntity soon = programme("docs", HOUR);
        service.addNewBookmark(soon);
        service.addNewReminder(soon);
        Host.idleUntil("the newer bookmark", () -> soon.title.equals(Host.text(main.findViewById(R.id.vContentMyBookmarks), R.id.movie_name_label)));
        Host.idleUntil("the new reminder", () -> soon.title.equals(Host.text(main.findViewById(R.id.vContentMyEvents), R.id.movie_name_label)));

        // Tapping the events view opens the detail of that same programme.
        main.findViewById(R.id.vContentMyEvents).performClick();
        assertEquals(soon.getId(), openedEntity(main).getId());

        // A section title starts a PhoneDetailActivity, and its root fragment's class name names
        // the section.
        main.findViewById(R.id.vTitleMyRecordings).performClick();
        Activity section = Host.launchNext(main);
        assertEquals("MyRecordingsFragment", rootFragment(section).getClass().getSimpleName());
    }

    /**
     * A refused rental and then a paid one, followed by the rental row: its title with the year,
     * the time left, a full bar, and its detail.
     */
    @Test
    public void myMoviesListsTheRentedItemsWithTheirTimeLeft() throws Exception {
        MainActivity main = Host.signInToMain();
        UpdateService service = main.getService();
        List<Message> answers = new ArrayList<>();
        // Message.obtain copies the message, because the framework recycles the original once
        // dispatch returns.
        Handler.Callback purchases = msg -> answers.add(Message.obtain(msg));
        SL.get(app, GlobalHandlerService.class).addListener(R.id.app_message_purchase_vod_entity, purchases);
        // the stand-in answers unpaid: the rental is refused for want of credit
        service.purchaseVodEntity(1001, "1234");
        Host.idleUntil("the refusal", () -> !answers.isEmpty());
        // The answer's object carries the server's response code, and no rental may exist
        // afterwards.
        assertEquals(462, ((ServerApiService.PurchasedEntityInfo) answers.get(0).obj).responseCode);
        assertTrue(backend.state.rentals.isEmpty());

        // With credit on the server, the same purchase goes through and shows up in
        // backend.state.rentals.
        backend.state.credit = 1000;
        service.purchaseVodEntity(1001, "1234");
        Host.idleUntil("the rental", () -> !backend.state.rentals.isEmpty());
        Activity movies = openSection(main, R.id.vTitleMyMovies);
        AdapterView<?> list = (AdapterView<?>) movies.findViewById(android.R.id.list);
        Host.idleUntil("the rented movie", () -> list.getAdapter() != null && list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("The Glass Harbour (2019)", Host.text(row, R.id.movie_name_label));
        // A new 48-hour rental shows all of its time, and its bar is within 5 of the maximum.
        assertEquals("48 HOURS LEFT", Host.text(row, R.id.movie_rent_time_label));
        ProgressBar left = (ProgressBar) row.findViewById(R.id.movie_rent_time_progressbar);
        assertEquals(left.getMax(), left.getProgress(), 5);

        // Tapping the row opens the detail of the rented item.
        list.performItemClick(row, 0, 0);
        assertEquals(1001, openedEntity(movies).getId());
    }

    /**
     * Two watch positions, a VOD item and a programme that has ended, fill the recent list; the
     * action bar's filter narrows the list, and the trash empties it both on screen and on the
     * server.
     */
    @Test
    public void recentlyWatchedFiltersByTypeAndTheTrashEmptiesIt() throws Exception {
        MainActivity main = Host.signInToMain();
        UpdateService service = main.getService();
        service.saveVideoPlaybackPosition(1002, MovieEntity.TYPE_VOD, 120);
        service.saveVideoPlaybackPosition(programme("dal1", -HOUR).getId(), MovieEntity.TYPE_EPG, 60);
        // The wait for the server to hold both positions comes before the screen is opened, so the
        // list loads complete.
        Host.idleUntil("the watch positions", () -> backend.state.visited.size() == 2);

        PhoneDetailActivity recent = (PhoneDetailActivity) openSection(main, R.id.vTitleMyRecent);
        AdapterView<?> grid = (AdapterView<?>) recent.findViewById(R.id.fragment_my_favorites_recents_gridView);
        Host.idleUntil("the watched items", () -> titles(grid).size() == 2);

        // the filter "Movies" in the action bar
        recent.getSupportActionBar().setSelectedNavigationItem(1);
        Host.idleUntil("the movies only", () -> titles(grid).equals(Arrays.asList("Nine Lanterns")));
        // A null view is passed, so the click goes by position only.
        grid.performItemClick(null, 0, 0);
        assertEquals(1002, openedEntity(recent).getId());

        // mMenu is the activity's ActionBarSherlock menu, and the trash must be visible while the
        // list has items.
        com.actionbarsherlock.view.MenuItem trash = recent.mMenu.findItem(R.id.menu_trash);
        assertTrue(trash.isVisible());
        ((MyRecentFragment) rootFragment(recent)).onOptionsItemSelected(trash);
        Host.idleUntil("the emptied list", () -> titles(grid).isEmpty());
        // Emptying clears the server's visited list as well, and the empty view is shown.
        assertTrue(backend.state.visited.isEmpty());
        assertEquals(View.VISIBLE, recent.findViewById(R.id.fragment_my_favorites_recents_emptyView).getVisibility());
    }

    /**
     * The recordings grid lists only ended recordings, and the bar and text of the space panel
     * agree with backend.state.recordingStorage.
     */
    @Test
    public void myRecordingsShowTheRecordedProgrammesAndTheSpaceLeft() throws Exception {
        MainActivity main = Host.signInToMain();
        Activity recordings = openSection(main, R.id.vTitleMyRecordings);
        AdapterView<?> grid = (AdapterView<?>) recordings.findViewById(R.id.vGrid);
        Host.idleUntil("the recordings", () -> titles(grid).size() == 1);
        assertEquals(Arrays.asList(seededRecording(true)), titles(grid));
        TextView spaceLeft = (TextView) recordings.findViewById(R.id.vRecordingSpaceTextView);
        ProgressBar space = (ProgressBar) recordings.findViewById(R.id.vRecordingsSpaceProgress);
        assertEquals(View.VISIBLE, recordings.findViewById(R.id.vRecoringsSpacePanel).getVisibility());
        // The text is derived from the bar: storage minus progress, in seconds, worded by time.
        assertEquals(time(backend.state.recordingStorage - space.getProgress()), spaceLeft.getText().toString());
        assertEquals(backend.state.recordingStorage, space.getMax());

        // a programme recorded meanwhile appears on refresh, and the space left shrinks
        main.getService().recordItem(programme("docs", -HOUR), false);
        // Three recordings on the server against two rows in the grid, because the scheduled one
        // stays out of this screen.
        Host.idleUntil("the new recording", () -> backend.state.recordings.size() == 3);
        // The progress is kept from before the refresh to show that the new recording used space.
        int used = space.getProgress();
        recordings.findViewById(R.id.vRefreshButton).performClick();
        Host.idleUntil("the refreshed recordings", () -> titles(grid).size() == 2);
        assertTrue(space.getProgress() > used);
        assertEquals(time(backend.state.recordingStorage - space.getProgress()), spaceLeft.getText().toString());

        // Position 1 is the new recording, after the seeded one, and it opens as an NPVR entity.
        grid.performItemClick(null, 1, 0);
        MovieEntity tapped = openedEntity(recordings);
        assertEquals(MovieEntity.TYPE_NPVR, tapped.getEntityType());
        // a recording removed (from its detail) leaves the list
        main.getService().recordItemRemove(tapped);
        Host.idleUntil("the list without it", () -> titles(grid).equals(Arrays.asList(seededRecording(true))));
    }

    /**
     * Scheduled recordings and reminders share one list in order of start; the detail pages
     * between them, and only a programme offers play.
     */
    @Test
    public void myEventsListScheduledRecordingsAndRemindersInTimeOrder() throws Exception {
        MainActivity main = Host.signInToMain();
        ServerApiService api = SL.get(app, ServerApiService.class);
        // a reminder whose programme is over is not an event any more
        api.storeRemindersItems(Arrays.asList(programme("docs", -HOUR)));

        Activity events = openSection(main, R.id.vTitleMyEvents);
        AdapterView<?> list = (AdapterView<?>) events.findViewById(android.R.id.list);
        // One row at first, the seeded scheduled recording.
        Host.idleUntil("the events", () -> titles(list).size() == 1);
        String scheduled = seededRecording(false);
        assertEquals(Arrays.asList(scheduled), titles(list));

        MovieEntity soon = programme("docs", HOUR);
        main.getService().addNewReminder(soon);
        Host.idleUntil("the new reminder", () -> titles(list).size() == 2);
        // The reminder an hour ahead comes first, so the scheduled recording starts later than it.
        assertEquals(Arrays.asList(soon.title, scheduled), titles(list));

        // the scheduled recording's detail has no play; paged back to the reminded programme, it has
        list.performItemClick(null, position(list, scheduled), 0);
        PhoneDetailActivity detail = (PhoneDetailActivity) Host.launchNext(events);
        // The detail's action bar title is the entity title with a leading space, so the wait
        // compares against that form.
        Host.idleUntil("the recording's detail", () -> (" " + scheduled).contentEquals(detail.getSupportActionBar().getTitle()));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_play).getVisibility());
        // btn_prev pages to the entry before in the events list.
        detail.findViewById(R.id.btn_prev).performClick();
        Host.idleUntil("the programme's detail", () -> (" " + soon.title).contentEquals(detail.getSupportActionBar().getTitle()));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_play).getVisibility());
        // The detail is finished and left so that the events list is the current screen again.
        detail.finish();
        Host.leave(detail);

        // Removing the reminder updates the open list, leaving the single recording.
        main.getService().removeReminder(soon);
        Host.idleUntil("the removed reminder", () -> titles(list).size() == 1);

        list.performItemClick(null, position(list, scheduled), 0);
        assertEquals(MovieEntity.TYPE_NPVR, openedEntity(events).getEntityType());
    }

    /**
     * Bookmarks: expired programmes leave both the list and the server's stored bookmarks, added
     * ones appear, removed ones go, and the list is grouped by day.
     */
    @Test
    public void bookmarksFollowAddingAndRemovingAndExpiredOnesArePruned() throws Exception {
        MainActivity main = Host.signInToMain();
        ServerApiService api = SL.get(app, ServerApiService.class);
        long now = System.currentTimeMillis();
        // Nine days and five days back: the older one is expected to be pruned, the newer one
        // kept.
        MovieEntity expired = pastProgramme(900001, now - 9 * 24 * HOUR);
        MovieEntity lastWeek = pastProgramme(900002, now - 5 * 24 * HOUR);
        api.storeBookmarkItems(Arrays.asList(expired, lastWeek));

        Activity bookmarks = openSection(main, R.id.vTitleMyBookmarks);
        AdapterView<?> list = (AdapterView<?>) bookmarks.findViewById(android.R.id.list);
        Host.idleUntil("the bookmarks", () -> titles(list).size() == 1);
        assertEquals(Arrays.asList("Old news 900002"), titles(list));
        // The pruning is written back to the server's "bookmarks" pref, which is checked for the
        // expired epgId in its text.
        Host.idleUntil("the pruned bookmarks on the server", () -> !backend.state.prefs.get("bookmarks").contains("900001"));

        UpdateService service = main.getService();
        service.addNewBookmark(entity(1003, MovieEntity.TYPE_VOD));
        Host.idleUntil("the new bookmark", () -> titles(list).size() == 2);
        MovieEntity show = programme("docs", HOUR);
        service.addNewBookmark(show);
        Host.idleUntil("the newer bookmark", () -> titles(list).size() == 3);
        // grouped by day in time order: a programme by its airing, a VOD item by when it was bookmarked
        assertEquals(Arrays.asList("Old news 900002", "Cold Meridian", show.title), titles(list));

        // Removed through a newly fetched copy of the entity, not the object that was added.
        service.removeBookmark(entity(1003, MovieEntity.TYPE_VOD));
        Host.idleUntil("the removed bookmark", () -> titles(list).size() == 2);
        assertEquals(Arrays.asList("Old news 900002", show.title), titles(list));

        // position counts separator rows too, since they are MovieEntity items, so the index
        // matches the adapter's.
        list.performItemClick(null, position(list, show.title), 0);
        assertEquals(show.getId(), openedEntity(bookmarks).getId());
    }

    /**
     * With the parental lock on and listings at OVER_12, an OVER_18 recording doesn't show in the
     * bookmarks; the pruning of the expired programme must still keep it on the server.
     */
    @Test
    public void pruningExpiredBookmarksKeepsTheRecordingsThatTheLockHides() throws Exception {
        // Set before sign-in so the session starts with this audience.
        backend.state.listingAudience = "OVER_12";
        MainActivity main = Host.signInToMain();
        SL.get(app, AppSettingsService.class).setParentLockStatus(true);
        long now = System.currentTimeMillis();
        // Ended one hour ago, so not expired, and turned into an NPVR recording marked OVER_18.
        MovieEntity recording = pastProgramme(900003, now - HOUR);
        recording.type = MovieEntity.TYPE_NPVR;
        recording.pvrProgramId = 900003;
        recording.audience = "OVER_18";
        SL.get(app, ServerApiService.class).storeBookmarkItems(Arrays.asList(pastProgramme(900001, now - 9 * 24 * HOUR), recording));

        openSection(main, R.id.vTitleMyBookmarks);
        Host.idleUntil("the pruned bookmarks on the server", () -> !backend.state.prefs.get("bookmarks").contains("900001"));
        assertTrue(backend.state.prefs.get("bookmarks").contains("900003"));
    }

    /**
     * Checking Remind on a programme's detail schedules an alarm at its start; the alarm posts a
     * notification keyed by the programme's id, and the notification's intent leads through
     * MainActivity to the programme's detail.
     */
    @Test
    public void reminderAlarmShowsANotificationThatOpensTheProgrammeDetail() throws Exception {
        MainActivity main = Host.signInToMain();
        MovieEntity show = programme("docs", HOUR);
        PhoneDetailActivity.callEntityDetail(main, show);
        Activity detail = Host.launchNext(main);
        CheckBox remind = (CheckBox) detail.findViewById(R.id.btn_remind);
        Host.idleUntil("the remind button", () -> remind.getVisibility() == View.VISIBLE);
        remind.performClick();

        // Wraps the same AlarmManager that the app gets from SL, so the app's alarm is visible
        // here.
        ShadowAlarmManager alarms = shadowOf(SL.get(app, AlarmManager.class));
        Host.idleUntil("the reminder's alarm", () -> alarms.peekNextScheduledAlarm() != null);
        // The alarm's trigger time is exactly the programme's start timestamp.
        assertEquals((long) show.startTimestamp, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // the system fires the alarm at the programme's start
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Host.idle(50);
        // The notification id is the programme's id.
        Notification notification = shadowOf(SL.get(app, NotificationManager.class)).getNotification(show.getId());
        assertNotNull(notification);
        assertEquals(show.title, shadowOf(notification).getContentTitle().toString());

        // the user taps it: the system starts what it holds
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // The saved intent starts MainActivity, which in turn starts the detail.
        MainActivity opened = Host.launch(MainActivity.class, tapped);
        Activity programmeDetail = Host.launchNext(opened);
        Host.idleUntil("the programme's detail", () -> show.title.equals(Host.text(programmeDetail.getWindow().getDecorView(), R.id.movie_name_label)));
    }

    /**
     * With no network the overview shows its offline panel, and Retry alone must reload it once
     * the network is back.
     */
    @Test
    public void overviewRetryAfterAnOutageLoadsTheSections() throws Exception {
        MainActivity main = Host.signInToMain();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active network is saved before it is removed, so the same one can be restored.
        NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        openMyTab(main);
        // Checked without idling: the offline panel is already set when the tab opens.
        assertTrue(shown(main, R.id.vContentOffline));

        // the network is back (no broadcast reached the app) and the user taps Retry
        network.setActiveNetworkInfo(connected);
        main.findViewById(R.id.vOfflineRetry).performClick();
        Host.idleUntil("the reloaded overview", () -> !shown(main, R.id.vContentOffline));
        Host.idleUntil("the sections", () -> shown(main, R.id.vContentMyRecordings));
    }

    /**
     * The rental row is checked on its own, without an activity: the label turns to text_warning
     * once less time is left than the film lasts, and the bar shows the share of the rental that
     * is left.
     */
    @Test
    public void rentalRowWarnsWhenLessTimeIsLeftThanTheFilmLasts() {
        MovieListEntityView row = (MovieListEntityView) LayoutInflater.from(app).inflate(R.layout.movie_list_item, null);
        TextView label = (TextView) row.findViewById(R.id.movie_rent_time_label);
        ProgressBar left = (ProgressBar) row.findViewById(R.id.movie_rent_time_progressbar);
        int normal = app.getResources().getColor(R.color.text_normal);
        int warning = app.getResources().getColor(R.color.text_warning);
        long now = System.currentTimeMillis();

        // a 100-minute film rented for 48 hours
        row.setData(rental(now - 8 * HOUR, now + 40 * HOUR));
        assertEquals(normal, label.getCurrentTextColor());
        // 40 of 48 hours left: 40/48 in thousandths is about 833.
        assertEquals(833, left.getProgress(), 2);
        // Two hours left is still more than the 100 minutes of the film, so the colour stays
        // normal.
        row.setData(rental(now - 46 * HOUR, now + 2 * HOUR));
        assertEquals(normal, label.getCurrentTextColor());
        // One hour is less than 100 minutes, so the label turns to the warning colour; 1/48 in
        // thousandths is about 21.
        row.setData(rental(now - 47 * HOUR, now + HOUR));
        assertEquals(warning, label.getCurrentTextColor());
        assertEquals(21, left.getProgress(), 2);
        row.setData(rental(now - 50 * HOUR, now - 2 * HOUR));
        // Once past expiry, the label shows the expired text with a count of 0.
        assertEquals(app.getResources().getQuantityString(R.plurals.remainingtime_times_expired_days, 0, 0), label.getText().toString());
    }

    // ---------------------------------------------------------------------------------------------

    /** The user taps the My tab. */
    private static void openMyTab(MainActivity main) {
        // the window has focus once shown: only then do the tabs switch fragments
        main.onWindowFocusChanged(true);
        // Tab index 3 is the My tab; the wait ends once its section titles are in the layout.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
        Host.idleUntil("the My tab", () -> main.findViewById(R.id.vTitleMyMovies) != null);
    }

    /** The user opens the My tab and taps a section's title. */
    private static Activity openSection(MainActivity main, int titleId) throws Exception {
        // The tab is opened only when the title is absent, so a second call on the same
        // MainActivity doesn't select it again.
        if (main.findViewById(titleId) == null) {
            openMyTab(main);
        }
        main.findViewById(titleId).performClick();
        return Host.launchNext(main);
    }

    private static MovieEntity rental(long purchased, long expires) {
        MovieEntity film = new MovieEntity();
        film.entityId = 1;
        film.type = MovieEntity.TYPE_VOD;
        film.title = "Film";
        // 6000 is the film's 100 minutes counted in seconds, which the checks on the row's colour
        // depend on.
        film.duration = 6000d;
        film.purchaseTime = purchased;
        film.expirationTime = expires;
        return film;
    }

    private static Fragment rootFragment(Activity activity) {
        // The section fragment is found under BaseSinglePaneActivity's root tag; the cast requires
        // a PhoneDetailActivity.
        return ((PhoneDetailActivity) activity).getSupportFragmentManager().findFragmentByTag(BaseSinglePaneActivity.ROOT_FRAGMENT_TAG);
    }

    /** The entity of the detail the activity started (a phone opens it in PhoneDetailActivity). */
    private static MovieEntity openedEntity(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PhoneDetailActivity.class.getName(), next.getComponent().getClassName());
        // The entity travels as a Serializable extra under "entity".
        return (MovieEntity) next.getSerializableExtra("entity");
    }

    private MovieEntity entity(int id, String type) throws Exception {
        // Fetched from the server, so the title and timestamps match what the screens show.
        return SL.get(app, ServerApiService.class).getEntityDetail(id, type);
    }

    /**
     * A programme as its detail shows it: the first on the channel that starts at least this long
     * from now, or (negative) the last that ended at least this long ago.
     */
    private MovieEntity programme(String channel, long fromNow) throws Exception {
        // For fromNow = HOUR the loop stops at the first programme starting at or after now plus
        // one hour. For -HOUR (or 0) it keeps overwriting and ends on the last one that ended by
        // then. If nothing matches, found stays null and the lookup throws.
        long at = System.currentTimeMillis() + fromNow;
        ObjectNode found = null;
        for (ObjectNode p : backend.state.guide.byChannel.get(channel)) {
            if (fromNow > 0 ? p.get("startTimestamp").asLong() >= at : p.get("endTimestamp").asLong() <= at) {
                found = p;
                if (fromNow > 0) {
                    break;
                }
            }
        }
        return entity(found.get("epgId").asInt(), MovieEntity.TYPE_EPG);
    }

    /** The title of the data's recording that is over, or of the one still to come. */
    private String seededRecording(boolean over) {
        for (State.Recording r : backend.state.recordings.values()) {
            // The < binds before ==, so with over true this takes the first recording that ended
            // before now; with over false, the first that ends at or after now.
            if (r.epg.get("endTimestamp").asLong() < System.currentTimeMillis() == over) {
                return r.epg.get("title").asText();
            }
        }
        throw new AssertionError("no such recording in the data");
    }

    /**
     * A programme built locally: one hour long, ending at end, created two hours before its end,
     * with its epgId in the title so it can be found in lists and in the server's pref text.
     */
    private static MovieEntity pastProgramme(int epgId, long end) {
        MovieEntity me = new MovieEntity();
        me.epgId = epgId;
        me.type = MovieEntity.TYPE_EPG;
        me.channelKey = "dal1";
        me.title = "Old news " + epgId;
        me.startTimestamp = end - HOUR;
        me.endTimestamp = end;
        me.createdTimestamp = end - 2 * HOUR;
        return me;
    }

    private static boolean shown(Activity activity, int id) {
        // Throws if the view isn't in the layout, so the section must be inflated first.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The titles of the entities a list or grid shows (without its day separators). */
    private static List<String> titles(View adapterView) {
        Adapter adapter = ((AdapterView<?>) adapterView).getAdapter();
        List<String> titles = new ArrayList<>();
        // A null adapter gives an empty list, which lets the waits run before the adapter is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MovieEntity && !(item instanceof MovieEntity.MovieEntityTitleSeparator)) {
                titles.add(((MovieEntity) item).title);
            }
        }
        return titles;
    }

    private static int position(AdapterView<?> list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Casts every item, separators included, since they are MovieEntity too.
            if (title.equals(((MovieEntity) list.getAdapter().getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError(title + " is not in the list");
    }

    /** The space left as the app words it, from seconds. */
    private String time(long seconds) {
        // Example: 5430 seconds is 90 minutes, worded as 1 hour and 30 minutes; leftover seconds
        // below a minute are dropped.
        int minutes = (int) (seconds / 60);
        return app.getResources().getQuantityString(R.plurals.q_time_hours_x, minutes / 60, minutes / 60) + " "
                + app.getString(R.string.and) + " "
                + app.getResources().getQuantityString(R.plurals.q_time_minutes_x, minutes % 60, minutes % 60);
    }
}
