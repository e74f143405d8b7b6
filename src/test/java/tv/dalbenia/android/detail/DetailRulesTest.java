/*
 * Drives the detail screen through its edge cases against a backend booted for each test. The
 * cases are a recording deleted on the server between listing and tap, parental masking lifted by
 * a PIN, a film with a null price, and removing a series after one of its past episodes was
 * recorded. Each test changes backend.state before or while the app acts, then checks both the
 * screen and the server's state. It reuses DetailTest's static helpers, which reach the backend
 * through DetailTest.sBackend, so setUp must assign that static as well.
 */
package tv.dalbenia.android.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.dalbenia.android.detail.DetailTest.awaitDetail;
import static tv.dalbenia.android.detail.DetailTest.awaitToast;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.State;
import eu.inmite.android.fw.SL;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.DbService;

/** The rules and error paths the detail's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DetailRulesTest {

    BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        // DetailTest.recording reads sBackend to notice a removed recording, so the static must
        // point at this test's backend too.
        backend = DetailTest.sBackend = Host.boot();
    }

    @Test
    public void aRecordingThatVanishedSaysNotFoundClosesAndLosesItsBookmark() throws Exception {
        State.Recording prime = null;
        // Picks the recording whose programme title is "Prime Film". If none matches, prime stays
        // null and the next line fails.
        for (State.Recording r : backend.state.recordings.values()) {
            prime = "Prime Film".equals(r.epg.get("title").asText()) ? r : prime;
        }
        // A bookmark of the recording, typed NPVR, is seeded into the server's prefs before
        // sign-in, so the app starts with it and the test can watch it go.
        backend.state.prefs.put("bookmarks", "[{\"entityId\":" + prime.id + ",\"type\":\"NPVR\",\"title\":\"Prime Film\"}]");
        MainActivity main = Host.signInToMain();

        // the My tab lists it, and it is removed elsewhere before the tap
        int id = prime.id;
        // The removal runs after the My tab has listed the recording but just before the tap. It
        // holds the same lock that pref() takes to read the state.
        PhoneDetailActivity gone = DetailTest.recording(main, "Prime Film", () -> {
            synchronized (backend.state) {
                backend.state.recordings.remove(id);
            }
        });
        // The recording count changed during the tap, so recording() returned without awaiting a
        // loaded detail. The message dialog is found by a tag built from the string's resource id.
        assertEquals(gone.getString(R.string.detail_recording_not_found), Host.message(gone, "message" + R.string.detail_recording_not_found));
        Host.idleUntil("the detail to close", gone::isFinishing);
        // The server's bookmark list must end up empty, showing that the detail dropped the
        // bookmark of the vanished entity.
        Host.idleUntil("the bookmark to go", () -> "[]".equals(backend.state.prefs.get("bookmarks")));
    }

    @Test
    public void lockedContentIsMaskedUntilThePinIsGiven() throws Exception {
        // The listing's audience is raised to OVER_12 before sign-in, which makes the programme's
        // detail open masked.
        backend.state.listingAudience = "OVER_12";
        MainActivity main = Host.signInToMain();
        DetailTest.programme(main, "Dalbenia One", 1, "Prime Film");
        PhoneDetailActivity film = (PhoneDetailActivity) Host.launchNext(DetailTest.sProgrammes);
        String locked = film.getString(R.string.detail_parental_locked);
        // The awaited action-bar title is the locked text, so the title itself is masked, not only
        // the description.
        awaitDetail(film, " " + locked);
        assertEquals(locked, Host.text(film, R.id.movie_description_long));

        film.findViewById(R.id.menu_parental_lock).performClick();
        // The PIN dialog here has tag suffix 0, while rent() in DetailTest finds its PIN dialog
        // under suffix 1.
        AlertDialog pin = (AlertDialog) Host.dialog(film, "passwordDialog-0").getDialog();
        ((EditText) pin.findViewById(R.id.password1)).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Going next and then back returns to the same programme, loaded again after the PIN was
        // given, so its real title and description can be checked.
        film.findViewById(R.id.btn_next).performClick();
        film.findViewById(R.id.btn_prev).performClick();
        awaitDetail(film, " Prime Film");
        assertEquals("The evening premiere.", Host.text(film, R.id.movie_description_short));

        // locking again closes the detail
        film.findViewById(R.id.menu_parental_lock).performClick();
        Host.idleUntil("the detail to close", film::isFinishing);
    }

    @Test
    public void aFilmWithoutAPriceCannotBeRented() throws Exception {
        // Sets the price of the VOD entry with entityId 1002 to JSON null in the data the backend
        // serves, before the app signs in.
        for (JsonNode v : backend.state.data.get("vod")) {
            if (v.get("entityId").asInt() == 1002) {
                ((ObjectNode) v).putNull("price");
            }
        }
        MainActivity main = Host.signInToMain();
        PhoneDetailActivity film = Host.fromWelcome(main, "Nine Lanterns (2021)");
        film.findViewById(R.id.btn_play).performClick();
        assertEquals(film.getString(R.string.not_purchased_message), Host.message(film, "message" + R.string.not_purchased_message));
        assertTrue(backend.state.rentals.isEmpty());
    }

    @Test
    public void removingASeriesKeepsTheMarkOfAnEpisodeAlreadyRecorded() throws Exception {
        MainActivity main = Host.signInToMain();
        // Day -1 picks yesterday's episode, already aired, so recording the whole series from it
        // keeps a recording of that episode.
        MovieEntity yesterday = DetailTest.programme(main, "Dalbenia One", -1, "Harbour Street");
        PhoneDetailActivity epg = (PhoneDetailActivity) Host.launchNext(DetailTest.sProgrammes);
        awaitDetail(epg, " Harbour Street");
        CheckBox record = (CheckBox) epg.findViewById(R.id.btn_record);
        record.performClick();
        Host.choose("All episodes");
        awaitToast(epg.getString(R.string.service_user_notify_movie_is_scheduled));
        record.performClick();
        Host.choose("This series");
        awaitToast(epg.getString(R.string.service_user_notify_movie_remove_for_recording_success));
        // After "This series" was removed, a server recording for yesterday's epgId must still
        // exist.
        assertTrue(backend.state.recordings.values().stream().anyMatch(r -> r.epg.get("epgId").asInt() == yesterday.epgId));
        // The local database must also still hold a positive first column for that programme, its
        // mark as recorded.
        try (Cursor c = SL.get(epg, DbService.class).getProgram(yesterday.epgId)) {
            assertTrue(c.getInt(0) > 0);
        }
    }
}
