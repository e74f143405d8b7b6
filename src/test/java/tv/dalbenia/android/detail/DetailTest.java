/*
 * Tests the detail screen end to end, each test signing in against a freshly booted backend and
 * reaching a detail the way a user would. It gets there from the welcome grid, from a channel's
 * day listing in the TV tab, or from the My tab's recordings. The static helpers below do that
 * navigation, wait on loaders and toasts, and read the server's state. DetailRulesTest reuses
 * them, which is why the backend is also kept in the static sBackend and the last programme list
 * in sProgrammes. Each Host.launchNext follows a tap that asked for a new activity.
 */
package tv.dalbenia.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.host.Host;

/** The detail of an entity and what its buttons do, each job as a user tries it. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    BackendServer backend;
    MainActivity main;
    /**
     * Static copy of the backend for the static helpers. recording() compares its recording count
     * around the tap, so any class using the helpers must set it.
     */
    static BackendServer sBackend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = sBackend = Host.boot();
        // main is the signed-in activity that every navigation helper starts from.
        main = Host.signInToMain();
    }

    @Test
    public void theDetailShowsEachKindOfEntityAndPagesThroughItsList() throws Exception {
        // a film from the welcome screen's grid, with the rest of the grid behind prev and next
        PhoneDetailActivity film = Host.fromWelcome(main, "The Glass Harbour (2019)");
        // Action-bar titles and subtitles carry a leading space, which is why every awaitDetail
        // title in these tests starts with one.
        assertEquals(" The Glass Harbour", film.getSupportActionBar().getTitle());
        assertEquals(" 2019", film.getSupportActionBar().getSubtitle());
        assertShown(film, R.id.movie_genres, "Drama – Romance");
        assertShown(film, R.id.movie_cast, "Tomas Brand – Nadia Vell");
        assertShown(film, R.id.movie_rating_count, "78%");
        assertShown(film, R.id.movie_rental_info, "Rent for 3.99 EUR for 48 hours");
        assertShown(film, R.id.btn_play, "Rent");
        assertShown(film, R.id.btn_play_trailer, "Trailer");
        assertVisible(film, true, R.id.movie_poster_image, R.id.btn_bookmark, R.id.btn_share, R.id.btn_prev, R.id.btn_next);
        // The poster arrives asynchronously. The exact class check waits until the view holds a
        // BitmapDrawable rather than any other drawable.
        Host.idleUntil("the poster", () -> ((ImageView) film.findViewById(R.id.movie_poster_image)).getDrawable().getClass() == BitmapDrawable.class);
        // A film's detail hides the record and remind buttons that programme details show, and
        // tv_info.
        assertVisible(film, false, R.id.btn_record, R.id.btn_remind, R.id.tv_info);
        // The prev and next buttons page through the welcome grid. Next leads to Orbit of Ash, and
        // two steps back lead to Brass Hearts, the first film, where prev turns invisible.
        film.findViewById(R.id.btn_next).performClick();
        awaitDetail(film, " Orbit of Ash");
        film.findViewById(R.id.btn_prev).performClick();
        // a detail left before it showed still records its visit, and may do so after the next
        // detail's: the user sees each before going on
        awaitDetail(film, " The Glass Harbour");
        film.findViewById(R.id.btn_prev).performClick();
        awaitDetail(film, " Brass Hearts");
        assertEquals(View.INVISIBLE, film.findViewById(R.id.btn_prev).getVisibility());
        // Visits reach the server after the detail shows, so this waits until the server's recent
        // visits include entity 1009.
        Host.idleUntil("the visit on the server", () -> pref("recentlyVisitedEntities").contains("\"entityId\":1009"));

        // a channel on the welcome screen: the programme on air now
        PhoneDetailActivity channel = Host.fromWelcome(main, "Kids Planet");
        assertShown(channel, R.id.tv_channel, "Kids Planet");
        assertVisible(channel, true, R.id.tv_play_time, R.id.btn_play);

        // a programme from a channel's day in the TV tab: its channel and times, record and remind
        MovieEntity news = programme(main, "Dalbenia One", 1, "Midday News");
        PhoneDetailActivity epg = (PhoneDetailActivity) Host.launchNext(sProgrammes);
        awaitDetail(epg, " Midday News");
        assertShown(epg, R.id.tv_channel, "Dalbenia One");
        // The play time must end with start–end as time() formats them, for example 12:00–12:30.
        assertTrue(Host.text(epg, R.id.tv_play_time).endsWith(time(news.startTimestamp) + "–" + time(news.endTimestamp)));
        assertVisible(epg, true, R.id.btn_record, R.id.btn_remind, R.id.btn_bookmark, R.id.btn_prev, R.id.btn_next);
        assertVisible(epg, false, R.id.btn_lock, R.id.movie_rentail);

        // a recording from the My tab, with its lock
        PhoneDetailActivity recording = recording(main, "Prime Film");
        assertShown(recording, R.id.tv_channel, "Dalbenia One");
        assertVisible(recording, true, R.id.btn_record, R.id.btn_lock, R.id.btn_play);
        // The record box opens checked, because the entity is itself a recording.
        assertTrue(((CheckBox) recording.findViewById(R.id.btn_record)).isChecked());
    }

    @Test
    public void rentingAFilmTakesThePinAndShowsTheServersAnswer() throws Exception {
        PhoneDetailActivity film = Host.fromWelcome(main, "The Glass Harbour (2019)");
        // "0000" yields purchase error 461 and "1234" yields 462 while credit is at the backend's
        // starting value. Neither attempt creates a rental.
        rent(film, "0000");
        assertEquals(film.getString(R.string.purchase_error_461), Host.message(film, "message0"));
        rent(film, "1234");
        assertEquals(film.getString(R.string.purchase_error_462), Host.message(film, "message0"));
        assertTrue(backend.state.rentals.isEmpty());

        // With credit 1000 the rental succeeds. The remaining 6.01 EUR is 10.00 minus the 3.99
        // price shown for the film, so credit is counted in hundredths: 1000 − 399 = 601.
        backend.state.credit = 1000;
        rent(film, "1234");
        // A successful rental's message comes under tag message2, while both errors used message0.
        String rented = Host.message(film, "message2");
        assertTrue(rented, rented.startsWith("Rented until ") && rented.endsWith("Remaining credit: 6.01 EUR"));
        assertEquals(1001, backend.state.rentals.get(0).entityId);
        // Once the rental mark reloads, the button turns from "Rent" to "Play" and the rental info
        // line hides.
        Host.idleUntil("the play button", () -> "Play".contentEquals(Host.text(film, R.id.btn_play)));
        assertVisible(film, false, R.id.movie_rental_info);
    }

    @Test
    public void ratingAFilmSendsTheStarsToTheServer() throws Exception {
        PhoneDetailActivity film = Host.fromWelcome(main, "The Glass Harbour (2019)");
        // A bare ACTION_UP at the bar's origin opens the rate dialog. The short idle lets the
        // dialog fragment attach before it is looked up.
        film.findViewById(R.id.movie_rating_bar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Host.idle(100);
        AlertDialog rate = (AlertDialog) Host.dialog(film, "rateDialog").getDialog();
        ((RatingBar) rate.findViewById(R.id.rating_bars)).setRating(4);
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast(film.getString(R.string.service_user_notify_vod_rate_success));
        // Ratings are kept by entity id. 1001 is this film, the same id that ends its share text.
        assertEquals(Integer.valueOf(4), backend.state.ratings.get(1001));
    }

    @Test
    public void recordingAProgrammeOrASeriesAndRemovingAndLockingIt() throws Exception {
        // a whole series from tomorrow's episode
        programme(main, "Dalbenia One", 1, "Harbour Street");
        PhoneDetailActivity epg = (PhoneDetailActivity) Host.launchNext(sProgrammes);
        awaitDetail(epg, " Harbour Street");
        CheckBox record = (CheckBox) epg.findViewById(R.id.btn_record);
        record.performClick();
        Host.choose("All episodes");
        awaitToast(epg.getString(R.string.service_user_notify_movie_is_scheduled));
        assertEquals(1, backend.state.patterns.size());
        // The backend starts with two recordings, as the later count of 2 confirms, so the rest
        // are the series' scheduled episodes.
        int episodes = backend.state.recordings.size() - 2;
        assertTrue(episodes > 1);
        assertTrue(record.isChecked());

        // removing it: this series, whose episodes are all still to come
        record.performClick();
        Host.choose("This series");
        awaitToast(epg.getString(R.string.service_user_notify_movie_remove_for_recording_success));
        assertTrue(backend.state.patterns.isEmpty());
        assertEquals(2, backend.state.recordings.size());
        assertFalse(record.isChecked());

        // one episode, while there is no space left, then with space, then removed again
        backend.state.recordingStorage = 0;
        record.performClick();
        Host.choose("This episode");
        awaitToast(epg.getString(R.string.service_user_notify_movie_is_not_scheduled_remaining_space));
        assertFalse(record.isChecked());
        backend.state.recordingStorage = 72000;
        record.performClick();
        Host.choose("This episode");
        awaitToast(epg.getString(R.string.service_user_notify_movie_is_scheduled));
        assertEquals(3, backend.state.recordings.size());
        assertTrue(record.isChecked());
        record.performClick();
        Host.choose("This episode");
        awaitToast(epg.getString(R.string.service_user_notify_movie_remove_for_recording_success));
        assertEquals(2, backend.state.recordings.size());

        // a recording's lock
        PhoneDetailActivity recording = recording(main, "Prime Film");
        // Locking goes through the recording's own lock button. The check below reads whichever
        // recording the server's map yields first.
        recording.findViewById(R.id.btn_lock).performClick();
        awaitToast(recording.getString(R.string.service_user_notify_parental_change_recoding_locked));
        assertTrue(backend.state.recordings.values().iterator().next().locked);
    }

    @Test
    public void remindingAndBookmarkingAProgrammeAreKeptOnTheServer() throws Exception {
        MovieEntity talk = programme(main, "Dalbenia One", 1, "Late Talk");
        PhoneDetailActivity epg = (PhoneDetailActivity) Host.launchNext(sProgrammes);
        awaitDetail(epg, " Late Talk");
        epg.findViewById(R.id.btn_remind).performClick();
        awaitToast(epg.getString(R.string.service_user_notify_movie_added_to_reminders));
        // The reminders pref is a JSON list that must hold this programme's epgId. The failure
        // message prints the whole pref.
        assertTrue(pref("reminders"), pref("reminders").contains("\"entityId\":" + talk.epgId));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) epg.getSystemService(Context.ALARM_SERVICE));
        // Besides the server pref, a local alarm must appear at the programme's start. It may be
        // set after the toast, hence the wait.
        Host.idleUntil("the reminder's alarm", () -> alarms.getScheduledAlarms().stream()
                .anyMatch(a -> a.getTriggerAtMs() == talk.startTimestamp));
        epg.findViewById(R.id.btn_remind).performClick();
        awaitToast(epg.getString(R.string.service_user_notify_movie_removed_from_reminders));
        // pref() falls back to "[]", so this holds whether the list was emptied or the pref
        // dropped.
        assertEquals("[]", pref("reminders"));

        epg.findViewById(R.id.btn_bookmark).performClick();
        awaitToast(epg.getString(R.string.service_user_notify_movie_added_to_bookmarks));
        assertTrue(pref("bookmarks").contains("\"entityId\":" + talk.epgId));
        epg.findViewById(R.id.btn_bookmark).performClick();
        awaitToast(epg.getString(R.string.service_user_notify_movie_removed_from_bookmarks));
        assertEquals("[]", pref("bookmarks"));
    }

    @Test
    public void sharingSendsTheLinkThroughTheChooser() throws Exception {
        PhoneDetailActivity film = Host.fromWelcome(main, "The Glass Harbour (2019)");
        film.findViewById(R.id.btn_share).performClick();
        // The share click starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT,
        // which carries the title and the film's share link.
        Intent chooser = shadowOf(film).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Recommended on Dalbenia: The Glass Harbour\nhttp://127.0.0.1:18080/share/vod/1001",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The share button is a CheckBox, and the click must not leave it checked.
        assertFalse(((CheckBox) film.findViewById(R.id.btn_share)).isChecked());
    }

    // --- the user's ways to a detail -------------------------------------------------------

    /** The day's programme list the last {@link #programme} call opened. */
    static Activity sProgrammes;

    /**
     * TV tab, a channel, the listing so many days from today's, and a tap on the first programme
     * with that title that day; the detail is left for {@link Host#launchNext} to start.
     */
    static MovieEntity programme(MainActivity main, String channel, int day, String title) throws Exception {
        Host.focus(main);
        // Tab 2 is the TV tab; recording() selects tab 3, the My tab.
        main.getSupportActionBar().getTabAt(2).select();
        // The channel list counts as loaded once a TextView bearing the channel's name appears
        // under the root container.
        Host.idleUntil("the channels", () -> Host.find(main.findViewById(R.id.root_container),
                v -> v instanceof TextView && channel.contentEquals(((TextView) v).getText())) != null);
        ListView channels = (ListView) Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView);
        View row = Host.find(channels, v -> v instanceof TextView && channel.contentEquals(((TextView) v).getText()));
        // Climbs from the matching TextView to the list's direct child, the row that
        // getPositionForView and performItemClick expect.
        while (row.getParent() != channels) {
            row = (View) row.getParent();
        }
        channels.performItemClick(row, channels.getPositionForView(row), 0);
        // The channel tap requested the day's programme list. It is kept in sProgrammes for the
        // caller's own launchNext of the detail.
        sProgrammes = Host.launchNext(main);
        ListView list = (ListView) sProgrammes.findViewById(R.id.tvProgramList);
        Host.idleUntil("today's programmes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The sign of day picks the button and its size the number of presses. For example, -1
        // presses prev_day once and 0 presses nothing.
        for (int i = 0; i < Math.abs(day); i++) {
            sProgrammes.findViewById(day > 0 ? R.id.next_day : R.id.prev_day).performClick();
        }
        // the list shows a day's listing (its programmes from midnight to 03:00 after it), and
        // before 03:00 today's is still the day before's
        Calendar that = Calendar.getInstance();
        // For example, at 01:30 the shown listing is yesterday's, so day 1 targets programmes
        // starting today.
        if (that.get(Calendar.HOUR_OF_DAY) < 3) {
            that.add(Calendar.DAY_OF_YEAR, -1);
        }
        that.add(Calendar.DAY_OF_YEAR, day);
        // A one-element array lets the lambda hand the found position back out.
        int[] at = {-1};
        Host.idleUntil(title, () -> {
            Adapter a = list.getAdapter();
            Calendar start = Calendar.getInstance();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                MovieEntity e = (MovieEntity) a.getItem(i);
                start.setTimeInMillis(e.startTimestamp);
                // Matching on the start's day of year skips the listing's after-midnight tail,
                // which starts on the next date. The first match that day wins.
                if (title.equals(e.title) && start.get(Calendar.DAY_OF_YEAR) == that.get(Calendar.DAY_OF_YEAR)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // A null view still reaches the list's item listener with the position.
        list.performItemClick(null, at[0], 0);
        return (MovieEntity) list.getAdapter().getItem(at[0]);
    }

    static PhoneDetailActivity recording(MainActivity main, String title) throws Exception {
        // A no-op run, so the recording stays and the detail is awaited.
        return recording(main, title, () -> { });
    }

    /**
     * My tab and a tap on a recording; what else happens meanwhile runs just before the tap. The
     * detail is returned once loaded, or at once when the run removed the recording.
     */
    static PhoneDetailActivity recording(MainActivity main, String title, Runnable meanwhile) throws Exception {
        Host.focus(main);
        main.getSupportActionBar().getTabAt(3).select();
        Host.idleUntil("the recordings", () -> main.findViewById(R.id.vContentMyRecordings) != null
                && ((GridView) main.findViewById(R.id.vContentMyRecordings)).getCount() > 0);
        GridView grid = (GridView) main.findViewById(R.id.vContentMyRecordings);
        for (int i = 0; i < grid.getCount(); i++) {
            MovieEntity e = (MovieEntity) grid.getItemAtPosition(i);
            if (title.equals(e.title)) {
                // The server's recording count is taken before the run. If the run changed it, as
                // a removal does, the detail is returned without waiting for an entity that cannot
                // load.
                int before = sBackend.state.recordings.size();
                meanwhile.run();
                grid.performItemClick(null, i, 0);
                PhoneDetailActivity detail = (PhoneDetailActivity) Host.launchNext(main);
                if (sBackend.state.recordings.size() == before) {
                    awaitDetail(detail, " " + title);
                }
                return detail;
            }
        }
        // Reached only when no recording in the grid bears the title.
        throw new AssertionError("no recording " + title);
    }

    // --- looks at the screen and the server -------------------------------------------------

    /**
     * Waits until the detail shows an entity (with this action-bar title when given) and, in a
     * detail just opened, its marks.
     */
    static void awaitDetail(PhoneDetailActivity detail, String title) {
        // The detail counts as shown once its content area is visible and, if a title is given,
        // the action bar bears it. A null title accepts any entity.
        Host.idleUntil("the detail " + title, () -> detail.findViewById(R.id.detail_content_area) != null
                && detail.findViewById(R.id.detail_content_area).getVisibility() == View.VISIBLE
                && (title == null || title.contentEquals(detail.getSupportActionBar().getTitle())));
        // the marks (recorded, reminded, bookmarked, rented, the saved position) and the play
        // actions that go with them come after the entity, each from a loader of its own (prev
        // and next run these loaders again, which then no longer count as running)
        Host.idleUntil("the marks of the detail " + title, () -> !detail.getSupportLoaderManager().hasRunningLoaders());
    }

    static void rent(PhoneDetailActivity film, String pin) {
        film.findViewById(R.id.btn_play).performClick();
        // The short idle lets the PIN dialog fragment attach. Renting uses tag suffix 1, while the
        // parental PIN uses suffix 0.
        Host.idle(100);
        AlertDialog dialog = (AlertDialog) Host.dialog(film, "passwordDialog-1").getDialog();
        ((EditText) dialog.findViewById(R.id.password1)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void awaitToast(String text) {
        // Only the latest toast is compared. Resetting afterwards keeps a later wait for the same
        // text from matching this one.
        Host.idleUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    String pref(String name) {
        // Reads under the state's lock, the same lock DetailRulesTest holds while removing a
        // recording. A missing pref reads as "[]".
        synchronized (backend.state) {
            return backend.state.prefs.getOrDefault(name, "[]");
        }
    }

    static String time(long t) {
        // 24-hour HH:mm in the JVM's default time zone, the form the play-time text is compared
        // against.
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(t));
    }

    static void assertShown(Activity a, int id, String text) {
        assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        assertEquals(text, Host.text(a, id));
    }

    static void assertVisible(Activity a, boolean visible, int... ids) {
        for (int id : ids) {
            // The view's resource entry name is the assertion message, so a failure names the
            // view.
            assertEquals(a.getResources().getResourceEntryName(id), visible, a.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }
}
