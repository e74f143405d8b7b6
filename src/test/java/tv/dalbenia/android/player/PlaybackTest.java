/*
 * Drives the phone app's playback against a local backend server. Each test signs in, reaches a
 * play button through a film detail or a channel row, picks an entry from the play menu and waits
 * until the player activity's MediaPlayer plays the expected stream. setUp records every
 * MediaPlayer as it is created into the media field, so checks always read the newest one. Watch
 * positions are read from the backend's visited map while holding a lock on its state. The helpers
 * drive the activity lifecycle by hand and in a fixed order: cover the origin, launch the player,
 * give it a surface, then leave it and bring the origin back.
 */
package tv.dalbenia.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;
import backend.State;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.view.MovieDetail;

/** Playing on this device: the play buttons, the player and its controls, and what goes wrong on the way. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Booted again before each test; tests change its state directly (visits, rentals, credit,
     * audience) before signing in.
     */
    BackendServer backend;
    /**
     * Replaced by each newly created player, so after a retry it no longer refers to the first
     * player.
     */
    MediaPlayer media;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
        // Keeping only the latest player is what lets the retry check tell a new player from the
        // failed one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
    }

    @Test
    public void aFilmAndItsTrailerPlayOnThisDevice() throws Exception {
        MainActivity main = Host.signInToMain();
        PhoneDetailActivity film = Host.fromWelcome(main, "Nine Lanterns (2021)");
        film.findViewById(R.id.btn_play).performClick();
        // The second entry plays on another host, named "Living room" by the backend.
        assertEquals(Arrays.asList("Play", "Play on Living room"), menu());
        Host.choose("Play");
        // The progress dialog is already up while the stream request is under way, before any
        // player starts.
        assertEquals("Loading stream…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Registers the stream name with a duration of 5400000 ms, which is 90 minutes.
        Host.decoder("vod-1002", 5400000);
        PlayerActivity player = play(film, "vod-1002");
        assertEquals("Nine Lanterns", Host.text(player, R.id.player_title));
        // stop waits for the detail to reload, so the trailer button below acts on a loaded
        // entity.
        stop(player, film);

        // The trailer starts without a play menu; no choice is made before the player launches.
        film.findViewById(R.id.btn_play_trailer).performClick();
        Host.decoder("trailer-1002", 120000);
        play(film, "trailer-1002");
    }

    @Test
    public void theControlsWorkAndTheWatchPositionIsKeptForTheNextStart() throws Exception {
        MainActivity main = Host.signInToMain();
        PhoneDetailActivity film = Host.fromWelcome(main, "Nine Lanterns (2021)");
        film.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        Host.decoder("vod-1002", 5400000);
        PlayerActivity player = play(film, "vod-1002");

        Host.pass(30000);
        // Saved positions are in seconds, so 30 s of playback shows up as 30.
        Host.idleUntil("the position saved after 30 s", () -> position("VOD:1002") == 30);

        SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
        // The bar counts seconds: 5400000 ms / 1000 = 5400.
        assertEquals(5400, bar.getMax());
        // Bracketing setProgress with the tracking calls makes it act like a user drag, seeking to
        // 600 s.
        player.onStartTrackingTouch(bar);
        bar.setProgress(600);
        player.onStopTrackingTouch(bar);
        Host.pass(2000);
        player.findViewById(R.id.player_play_pause).performClick();
        // Two seconds of play after the seek allow 600 to 604 as the position saved on pause.
        Host.idleUntil("the position saved on pause", () -> position("VOD:1002") >= 600 && position("VOD:1002") < 605);
        int paused = media.getCurrentPosition();
        Host.pass(2000);
        assertFalse(media.isPlaying());
        assertEquals(paused, media.getCurrentPosition());
        // The saved value is the paused milliseconds truncated to seconds, for example 602345 ms
        // gives 602.
        assertEquals(paused / 1000, position("VOD:1002"));

        View aspect = player.findViewById(R.id.layout_player_options_aspect);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface_video);
        aspect.performClick();
        assertEquals("4:3", Host.text(player, R.id.aspect_value));
        // The width follows from the height with integer maths, for example a height of 720 gives
        // 960.
        assertEquals(surface.getLayoutParams().height * 4 / 3, surface.getLayoutParams().width);
        aspect.performClick();
        assertEquals("16:9", Host.text(player, R.id.aspect_value));
        // A second click switches back, and a height of 720 now gives 1280.
        assertEquals(surface.getLayoutParams().height * 16 / 9, surface.getLayoutParams().width);

        // stopping returns to the detail, which shows the saved position; the next start resumes
        stop(player, film);
        film.findViewById(R.id.btn_play).performClick();
        // With a saved position, the menu starts with these two entries; later entries are not
        // checked.
        assertEquals(Arrays.asList("Play from start", "Continue"), menu().subList(0, 2));
        Host.choose("Continue");
        play(film, "vod-1002");
        // Resuming reaches at least the saved whole second, for example 602000 ms for a pause at
        // 602345 ms.
        Host.idleUntil("the saved position", () -> media.getCurrentPosition() >= paused / 1000 * 1000);
    }

    @Test
    public void startingFromTheBeginningOrStartingOverLeavesTheSavedPosition() throws Exception {
        // Seeds a visit at 600 s before signing in, so the play menu offers to start from the
        // beginning.
        State.Visit seen = new State.Visit();
        seen.type = "VOD";
        seen.id = 1002;
        seen.position = 600;
        backend.state.visited.put("VOD:1002", seen);
        MainActivity main = Host.signInToMain();
        PhoneDetailActivity film = Host.fromWelcome(main, "Nine Lanterns (2021)");
        film.findViewById(R.id.btn_play).performClick();
        Host.choose("Play from start");
        Host.decoder("vod-1002", 5400000);
        PlayerActivity player = play(film, "vod-1002");
        Host.pass(1000);
        // Play from start ignores the saved 600 s: after one second, playback is still under a
        // minute.
        assertTrue(media.getCurrentPosition() < 60000);

        // away and back: the player offers to resume where it was or to start over
        Host.pass(20000);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface_video);
        // The surface goes away before the player leaves and returns after it comes back; the
        // resume dialog is read only then.
        Host.surface(surface, false);
        Host.leave(player);
        // About 20 s were played from near the start, so the saved value is expected between 20
        // and 59.
        Host.idleUntil("the position saved on leaving", () -> position("VOD:1002") >= 20 && position("VOD:1002") < 60);
        Host.comeBack(player);
        Host.surface(surface, true);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.resume_from), shadowOf(resume).getMessage());
        Host.pass(1000);
        // The negative button starts over, so one second later playback is under 5 s.
        resume.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pass(1000);
        assertTrue(media.isPlaying());
        assertTrue(media.getCurrentPosition() < 5000);
    }

    @Test
    public void liveTvFromAChannelRowNeitherPausesNorSeeksNorKeepsAPosition() throws Exception {
        MainActivity main = Host.signInToMain();
        channelRow(main, "sport").findViewById(R.id.btnPlay).performClick();
        List<String> items = menu();
        assertEquals("Watch live", items.get(0));
        // A live channel's menu has no entry to play from the start.
        assertFalse(items.contains("Play from start"));
        Host.choose("Watch live");
        // Live streams get -1 as their duration, meaning no known length.
        Host.decoder("live_tv-sport", -1);
        PlayerActivity player = play(main, "live_tv-sport");
        assertEquals("Sport Arena", Host.text(player, R.id.player_channel_name));
        assertEquals(View.GONE, player.findViewById(R.id.player_play_pause).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.seekbar).getVisibility());
        // This runs past the 30 s after which a film's position was saved.
        Host.pass(31000);
        stop(player, main);
        // a position saved on leaving would be on the server by now
        Host.idle(2000);
        // The map's contents serve as the failure message, showing any position that was saved
        // anyway.
        synchronized (backend.state) {
            assertTrue(backend.state.visited.toString(), backend.state.visited.isEmpty());
        }
    }

    @Test
    public void whatTheStreamRequestRefusesIsSaidAndAPinOpensLockedContent() throws Exception {
        // NOT_RATED as the playback audience puts the rated film below behind the PIN; the credit
        // pays for the rental.
        backend.state.playbackAudience = "NOT_RATED";
        backend.state.credit = 1000;
        MainActivity main = Host.signInToMain();

        // a film offered to set-top boxes only
        PhoneDetailActivity boxOnly = Host.fromWelcome(main, "Small Giants (2022)");
        boxOnly.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        assertEquals(boxOnly.getString(R.string.no_compatible_player_message) + " " + boxOnly.getString(R.string.remote_control_purpose),
                Host.message(boxOnly, "message0"));
        // The refusal only shows a message and starts no player.
        assertNull(shadowOf(boxOnly).peekNextStartedActivity());

        // a rental that ran out while its detail was open
        PhoneDetailActivity rented = Host.fromWelcome(main, "Sky Couriers (2021)");
        rented.findViewById(R.id.btn_play).performClick();
        // The PIN confirms the rental, a confirmation message follows, and the button reads Play
        // once the rental is recorded.
        pin(rented, "passwordDialog-1", "1234");
        Host.message(rented, "message2");
        Host.idleUntil("the play button", () -> "Play".contentEquals(Host.text(rented, R.id.btn_play)));
        synchronized (backend.state) {
            // The rental expires only after the detail shows Play, so it is the stream request
            // that refuses.
            backend.state.rentals.get(0).expirationTime = System.currentTimeMillis() - 1000;
        }
        rented.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        // The tag of this message is built from its string resource id.
        assertEquals(rented.getString(R.string.not_purchased_message), Host.message(rented, "message" + R.string.not_purchased_message));
        assertNull(shadowOf(rented).peekNextStartedActivity());

        // a film above the playback audience while the parental lock is on (as after signing in): the PIN first
        PhoneDetailActivity locked = Host.fromWelcome(main, "The Clockmaker's Son (2016)");
        locked.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        pin(locked, "passwordDialog-0", "0000");
        Host.idle(500);
        // A wrong PIN starts nothing, and the same dialog tag is used again for the second try.
        assertNull(shadowOf(locked).peekNextStartedActivity());
        pin(locked, "passwordDialog-0", "1234");
        Host.decoder("vod-1018", 6120000);
        play(locked, "vod-1018");
    }

    @Test
    public void aFailingDecoderALostNetworkAndAProtectedStreamEndThePlayerWithTheirMessages() throws Exception {
        MainActivity main = Host.signInToMain();

        // the decoder fails twice: one retry, then the message
        Host.decoder("vod-1002", 5400000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        PhoneDetailActivity film = Host.fromWelcome(main, "Nine Lanterns (2021)");
        film.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        PlayerActivity player = play(film, "vod-1002");
        // Kept so the retry can be told apart once media points at the new player.
        MediaPlayer first = media;
        Host.pass(1500);
        Host.idleUntil("the retry", () -> media != first && media.isPlaying());
        Host.pass(1500);
        assertEquals(player.getString(R.string.engine_error), okMessage(player));
        Host.leave(player);
        Host.comeBack(film);
        shownAgain(film);

        // the stream stalls for good after 5 s: after a minute of buffering the player gives up
        Host.decoder("vod-1002", 5400000).scheduleBufferUnderrunAtOffset(5000, 600000);
        film.findViewById(R.id.btn_play).performClick();
        Host.choose("Play");
        player = play(film, "vod-1002");
        Host.pass(66000);
        assertEquals(player.getString(R.string.network_broken), okMessage(player));
        Host.leave(player);
        Host.comeBack(film);

        // a channel whose stream is protected, which no player of this device can open
        channelRow(main, "docs").findViewById(R.id.btnPlay).performClick();
        Host.choose("Watch live");
        // start rather than play, since this stream never plays.
        player = start(main);
        assertEquals(player.getString(R.string.playback_msg_device_not_supported_ver_group, player.getString(R.string.app_name)),
                okMessage(player));
    }

    // --- the user's ways to a play button ---------------------------------------------------

    /** The row of a channel, with what it shows now, in the TV tab. */
    View channelRow(MainActivity main, String channelKey) {
        Host.focus(main);
        // Tab index 2 holds the channels; the wait below lasts until its list is under the root
        // container and has items.
        main.getSupportActionBar().getTabAt(2).select();
        Host.idleUntil("the channels", () -> Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView) != null
                && ((ListView) Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView)).getCount() > 0);
        ListView channels = (ListView) Host.find(main.findViewById(R.id.root_container), v -> v instanceof ListView);
        int at = 0;
        // Linear search through the adapter by channel key.
        while (!channelKey.equals(((MovieEntity) channels.getItemAtPosition(at)).channelKey)) {
            at++;
        }
        channels.setSelection(at);
        Host.idle(500);
        // Children are indexed from the first visible row, for example row 7 with row 5 first
        // visible is child 2.
        return channels.getChildAt(at - channels.getFirstVisiblePosition());
    }

    // --- the player ----------------------------------------------------------------------------

    /** The player the screen started once the stream was found, and its surface. */
    PlayerActivity start(Activity from) throws Exception {
        // The origin must have started an activity before it is covered and the player launched
        // from that intent.
        Host.idleUntil("the player to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Host.cover(from);
        PlayerActivity player = (PlayerActivity) Host.launchNext(from);
        // The player gets a surface only after launch; playback is awaited by play.
        Host.surface((SurfaceView) player.findViewById(R.id.surface_video), true);
        return player;
    }

    /** {@link #start} and its playing of the stand-in's stream of that name. */
    PlayerActivity play(Activity from, String stream) throws Exception {
        PlayerActivity player = start(from);
        // Matches the exact URL: the loopback address, the backend port, then /streams/<name>.mp4.
        Host.idleUntil("the playing of " + stream, () -> media != null && media.isPlaying()
                && shadowOf(media).getDataSource().equals(DataSource.toDataSource("http://127.0.0.1:" + Host.BACKEND_PORT + "/streams/" + stream + ".mp4")));
        return player;
    }

    /** The back key, then the screen it came from in front again (a detail shown again). */
    void stop(PlayerActivity player, Activity from) {
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key must finish the player, not just pause it.
        assertTrue(player.isFinishing());
        Host.leave(player);
        Host.comeBack(from);
        if (from instanceof PhoneDetailActivity) {
            shownAgain(from);
        }
    }

    /**
     * A detail back in front loads its entity again (with the saved position) and shows nothing
     * of it meanwhile, its buttons on an empty entity: the user waits until it shows it.
     */
    static void shownAgain(Activity detail) {
        MovieDetail shown = (MovieDetail) detail.findViewById(R.id.movie_detail);
        // The detail counts as loaded only once its content area is visible and its data is no
        // longer empty.
        Host.idleUntil("the detail loaded again", () -> detail.findViewById(R.id.detail_content_area).getVisibility() == View.VISIBLE
                && !shown.getData().isEmpty());
    }

    /** The message the player shows, once it shows; its OK ends the player. */
    static String okMessage(PlayerActivity player) {
        // Waits for a dialog that is actually showing, not just one that has been created.
        Host.idleUntil("the player's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        // The neutral button is the OK that ends the player.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle(100);
        assertTrue(player.isFinishing());
        // Clears the latest dialog, so a later call does not see this one.
        ShadowAlertDialog.reset();
        return text;
    }

    /**
     * Saved position in whole seconds for a key such as VOD:1002, or -1 when the backend has no
     * visit.
     */
    int position(String item) {
        synchronized (backend.state) {
            State.Visit v = backend.state.visited.get(item);
            return v == null ? -1 : (int) v.position;
        }
    }

    // --- dialogs and menus -------------------------------------------------------------------

    /** The texts of the open play menu. */
    static List<String> menu() {
        List<String> items = new ArrayList<>();
        // The predicate always answers false; the walk only collects the visible texts in view
        // order.
        Host.find(Host.quickActionMenu(), v -> {
            if (v instanceof TextView && v.isShown()) {
                items.add(((TextView) v).getText().toString());
            }
            return false;
        });
        return items;
    }

    static void pin(PhoneDetailActivity activity, String tag, String pin) {
        // Looks up the dialog fragment by its tag, types the PIN into the first password field and
        // confirms.
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, tag).getDialog();
        ((EditText) dialog.findViewById(R.id.password1)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }
}
