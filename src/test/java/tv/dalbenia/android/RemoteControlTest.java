/*
 * Checks the set-top-box remote against a BackendServer and a SetTopBox that Host starts on it.
 * Commands sent from RemoteControlActivity must change the box's fields (channel, playback,
 * volume, mute, standby, position, tracks), and the box's state must come back onto the remote's
 * screen. setUp boots the backend, starts the box and sets frames to vsync. Each test stores the
 * opened activity in remote, which lets click work and lets tearDown close it. commandsBut reads
 * the box's received commands without the named polls, so the order of real commands can be
 * asserted.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.State;
import eu.inmite.android.fw.SL;
import stb.SetTopBox;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.view.MovieGridEntityView;

/**
 * The set-top box's remote control, over the broker to the box stand-in: the remote's screen and
 * its lists, sending an item from the play menu to the box, the box's PIN request and a box that
 * does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * Tests edit its state directly (guide, visited, accessTokens) to set up each scenario before
     * the app reads it.
     */
    private BackendServer backend;
    /**
     * Reassigned in the last test after the first box is closed, so helpers and checks always read
     * the current box.
     */
    private SetTopBox box;
    /**
     * Stays null until a test opens the remote, and tearDown then skips its cleanup.
     */
    private RemoteControlActivity remote;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
        // The box is started against the same backend, so it shares the guide and tokens the app
        // sees.
        box = Host.startSetTopBox(backend);
        Host.framesOnVsync();
    }

    @After
    public void tearDown() {
        // leaving the remote closes its connection
        if (remote != null) {
            // Finishes the activity before Host.leave takes it down.
            remote.finish();
            Host.leave(remote);
        }
    }

    @Test
    public void theRemoteShowsAndDrivesTheBox() throws Exception {
        remote = openRemote();
        TextView status = (TextView) remote.findViewById(R.id.rc_status);

        // the channel list with what each channel shows now; a tap switches the box
        ListView channels = (ListView) remote.findViewById(R.id.lv_remote_channels);
        // Waits for a non-empty adapter, since the rows come in after the connection is up.
        Host.idleUntil("the channels", () -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0);
        // The expected programme is read from the backend's guide at the current time, so the
        // check holds at any clock time.
        String programme = backend.state.guide.at("news24", System.currentTimeMillis()).get("title").asText();
        // tapRow returns the tapped row; one of its texts must be the current programme.
        assertTrue(programme, texts(tapRow(channels, "news24")).contains(programme));
        Host.idleUntil("the box on News 24", () -> "news24".equals(box.channelKey));
        TextView nowPlaying = (TextView) remote.findViewById(R.id.rc_now_playing);
        // The now-playing text joins the channel name and the programme with two spaces.
        Host.idleUntil("News 24 on the screen", () -> nowPlaying.getText().toString().equals("News 24  " + programme));

        click(R.id.rc_pause);
        Host.idleUntil("pause", () -> !box.playing);
        click(R.id.rc_play);
        Host.idleUntil("play", () -> box.playing);
        // One step up from "news24" must land the box on "sport".
        click(R.id.rc_channel_up);
        Host.idleUntil("the next channel", () -> "sport".equals(box.channelKey));
        click(R.id.rc_stop);
        Host.idleUntil("stop", () -> !box.playing);

        SeekBar volume = (SeekBar) remote.findViewById(R.id.rc_volume);
        volume.setProgress(70);
        // No real drag happens, so the test calls onStopTrackingTouch itself, as the end of a drag
        // would; the box must then report 70.
        remote.onStopTrackingTouch(volume);
        Host.idleUntil("the volume", () -> box.volume == 70);
        click(R.id.rc_mute);
        Button mute = (Button) remote.findViewById(R.id.rc_mute);
        // Mute is checked on both sides: the box's flag and the button's label, which must switch
        // to rc_unmute.
        Host.idleUntil("mute", () -> box.muted && remote.getString(R.string.rc_unmute).equals(mute.getText().toString()));

        // The standby button toggles: the first press puts the box in standby and shows
        // rc_in_standby; the second press wakes it and shows rc_connected again.
        click(R.id.rc_standby);
        Host.idleUntil("standby", () -> box.standby && remote.getString(R.string.rc_in_standby).equals(status.getText().toString()));
        click(R.id.rc_standby);
        Host.idleUntil("wake up", () -> !box.standby && remote.getString(R.string.rc_connected).equals(status.getText().toString()));
    }

    @Test
    public void theDetailSendsAFilmToTheBoxWhereChaptersSeekAndTracksSwitch() throws Exception {
        // the subscriber watched the first 20 minutes before
        State.Visit watched = new State.Visit();
        // Stored under "VOD:1013", the type and the id joined by a colon; 1200 seconds are the 20
        // minutes of the comment above.
        watched.type = "VOD";
        watched.id = 1013;
        watched.position = 1200;
        backend.state.visited.put("VOD:1013", watched);
        MainActivity main = Host.signInToMain();
        PhoneDetailActivity detail = fromWelcome(main, "Wild Dalbenia - Season 2");
        detail.findViewById(R.id.btn_play).performClick();
        // Picks the play menu's "continue from" entry for the "Living room" device, which must
        // resume at the stored position.
        tapAction(detail.getString(R.string.play_movie_continue_from, "Living room"));
        remote = (RemoteControlActivity) Host.launchNext(detail);
        Host.idleUntil("the film on the box", () -> "VOD".equals(box.mediaType) && box.entityId == 1013 && box.position() >= 1200);
        // Exactly two real commands must reach the box: the play, carrying the "{pin}"
        // placeholder, and the seek to 1200.
        assertEquals(Arrays.asList("vodPlay 1013 DALVOD {pin}", "seek 1200"), commandsBut("getPlayerInfo2", "getAudioSubtitleTracks"));
        TextView nowPlaying = (TextView) remote.findViewById(R.id.rc_now_playing);
        Host.idleUntil("the film on the screen", () -> nowPlaying.getText().toString().equals("Wild Dalbenia - Season 2"));

        // The chapters button appears only after the remote learns of the chapters, so the test
        // waits for it.
        Host.idleUntil("the chapters button", () -> remote.findViewById(R.id.rc_chapters).getVisibility() == View.VISIBLE);
        click(R.id.rc_chapters);
        // Five chapter rows; tapping index 3, the fourth, must move the box to between 10800 and
        // 10900 seconds, about three hours in.
        ListView chapters = rightList(5);
        tap(chapters, 3);
        Host.idleUntil("the box at the coast", () -> box.position() >= 10800 && box.position() < 10900);

        click(R.id.rc_audio);
        ListView audio = rightList(2);
        // Row 1 reads "Czech" and tapping it sets audioTrack 1, so for audio the row index equals
        // the track index.
        assertEquals("Czech", ((TextView) audio.getAdapter().getView(1, null, audio).findViewById(R.id.name)).getText().toString());
        tap(audio, 1);
        Host.idleUntil("Czech sound", () -> box.audioTrack == 1);
        click(R.id.rc_subtitles);
        // The subtitle list has a row for "off" first: row 1 sets track 0 and row 0 sets -1, so
        // the box's index is the row minus one.
        ListView subtitles = rightList(3);
        tap(subtitles, 1);
        Host.idleUntil("English subtitles", () -> box.subtitleTrack == 0);
        tap(subtitles, 0);
        Host.idleUntil("no subtitles", () -> box.subtitleTrack == -1);
    }

    @Test
    public void aLockedChannelPlaysOnTheBoxOnlyAfterTheRightPin() throws Exception {
        remote = openRemote();
        ListView channels = (ListView) remote.findViewById(R.id.lv_remote_channels);
        // Six channels are expected while the app is locked; the end of the test expects eight
        // once it is unlocked.
        Host.idleUntil("the channels", () -> channels.getAdapter() != null && channels.getAdapter().getCount() == 6);
        tapRow(channels, "docs");
        Host.idleUntil("the box on Planet Docs", () -> "docs".equals(box.channelKey));
        // the next channel is locked: the box asks for the PIN and the app opens its PIN dialog
        click(R.id.rc_channel_up);
        // Waits for both the fragment and its dialog, since the fragment can exist before its
        // dialog is built.
        Host.idleUntil("the PIN dialog", () -> pinDialog() != null && pinDialog().getDialog() != null);
        // The box must stay on docs while a PIN is pending.
        assertEquals("docs", box.channelKey);
        // A wrong PIN leaves the box where it was.
        enterPin("0000");
        assertEquals("docs", box.channelKey);
        enterPin("1234");
        Host.idleUntil("the box on Cinema Club", () -> "cinema".equals(box.channelKey));
        List<String> commands = commandsBut("getPlayerInfo2", "getAudioSubtitleTracks");
        // The last two commands are the first attempt with the "{pin}" placeholder and the retry
        // with "1234", so the wrong "0000" never reached the box.
        assertEquals(Arrays.asList("tvChannelUp {pin}", "tvChannelUp 1234"), commands.subList(commands.size() - 2, commands.size()));
        // the app is unlocked too: the list shows the locked channels now
        Host.idleUntil("all channels", () -> channels.getAdapter().getCount() == 8);
    }

    @Test
    public void theRemoteLogsInWithARefreshedTokenAndTellsWhenTheBoxDoesNotAnswer() throws Exception {
        MainActivity main = Host.signInToMain();
        // the access token has expired: the broker refuses it, the app gets a new one and logs in
        String expired = SL.get(main, AppSettingsService.class).getAccessToken();
        // Removing the token from the backend's store makes the server reject it as expired.
        backend.state.accessTokens.remove(expired);
        shadowOf(main).clickMenuItem(R.id.menu_stb_remote);
        remote = (RemoteControlActivity) Host.launchNext(main);
        TextView status = (TextView) remote.findViewById(R.id.rc_status);
        Host.idleUntil("the box's state", () -> remote.getString(R.string.rc_connected).equals(status.getText().toString()));
        // The token stored in AppSettingsService must have changed, which shows a new one was
        // obtained.
        assertNotEquals(expired, SL.get(main, AppSettingsService.class).getAccessToken());

        box.close();
        // After the box closes, the status must read rc_not_responding formatted with 1.
        Host.idleUntil("not responding", () -> status.getText().toString().equals(remote.getString(R.string.rc_not_responding, 1)));
        // switched on again, the box answers the user's next command
        box = Host.startSetTopBox(backend);
        click(R.id.rc_play);
        Host.idleUntil("the box back", () -> remote.getString(R.string.rc_connected).equals(status.getText().toString()));
    }

    /**
     * Signs in, opens the remote from the main menu and returns once the status shows
     * rc_connected, so each test starts with the connection up.
     */
    private RemoteControlActivity openRemote() throws Exception {
        MainActivity main = Host.signInToMain();
        shadowOf(main).clickMenuItem(R.id.menu_stb_remote);
        RemoteControlActivity rc = (RemoteControlActivity) Host.launchNext(main);
        TextView status = (TextView) rc.findViewById(R.id.rc_status);
        Host.idleUntil("the box's state", () -> rc.getString(R.string.rc_connected).equals(status.getText().toString()));
        return rc;
    }

    /**
     * Acts on the remote field, so it works only after a test has assigned it.
     */
    private void click(int button) {
        remote.findViewById(button).performClick();
    }

    /** The box's commands but the polls. */
    private List<String> commandsBut(String... polls) {
        List<String> commands = new ArrayList<>(box.received);
        commands.removeIf(c -> Arrays.asList(polls).contains(c));
        return commands;
    }

    /** The list the remote shows on its right, once it has so many rows. */
    private ListView rightList(int rows) {
        Host.idleUntil(rows + " rows", () -> {
            Fragment f = remote.getSupportFragmentManager().findFragmentByTag("RC_RIGHT_FRAGMENT");
            return f instanceof ListFragment && f.getView() != null && ((ListFragment) f).getListView().getCount() == rows;
        });
        return ((ListFragment) remote.getSupportFragmentManager().findFragmentByTag("RC_RIGHT_FRAGMENT")).getListView();
    }

    private static void tap(ListView list, int position) {
        // Builds the row with getView and passes it, its position and its adapter id to
        // performItemClick, so the list's item listener gets what a real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private DialogFragment pinDialog() {
        // Returns null until the remote has shown a PIN dialog under this tag.
        return (DialogFragment) remote.getSupportFragmentManager().findFragmentByTag("passwordDialog-0");
    }

    /**
     * Idles 100 ms before reading the dialog, types the PIN, presses the positive button, then
     * idles 1.5 s so the box's answer can arrive before the next check.
     */
    private void enterPin(String pin) {
        Host.idle(100);
        AlertDialog dialog = (AlertDialog) pinDialog().getDialog();
        ((EditText) dialog.findViewById(R.id.password1)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(1500);
    }

    /** Taps the item of the welcome screen that shows this title and returns the detail it opened. */
    private static PhoneDetailActivity fromWelcome(MainActivity main, String title) throws Exception {
        Host.idleUntil("the welcome screen's " + title, () -> find(main.findViewById(R.id.content_wrapper), title) != null);
        find(main.findViewById(R.id.content_wrapper), title).performClick();
        PhoneDetailActivity detail = (PhoneDetailActivity) Host.launchNext(main);
        // The detail counts as open only once detail_content_area exists and is visible.
        Host.idleUntil("the detail", () -> detail.findViewById(R.id.detail_content_area) != null
                && detail.findViewById(R.id.detail_content_area).getVisibility() == View.VISIBLE);
        return detail;
    }

    /**
     * Depth-first search for the first MovieGridEntityView whose title starts with the given text,
     * so a longer title also matches. Returns null if there is no such view.
     */
    private static View find(View v, String title) {
        if (v instanceof MovieGridEntityView && ((TextView) v.findViewById(R.id.title)).getText().toString().startsWith(title)) {
            return v;
        }
        // The ViewGroup check in the loop condition makes leaves end the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user's tap on an item of the play menu that popped up. */
    private static void tapAction(String title) {
        // Reads the content of the latest popup window and casts each child to a TextView. It
        // throws an AssertionError if no child's text equals the title.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.contentEquals(((TextView) items.getChildAt(i)).getText())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    /** The user's tap on the row of a channel; returns the row. */
    private static View tapRow(ListView list, String channelKey) {
        // Matches on the channelKey of each MovieEntity item; a key not in the list raises an
        // AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (channelKey.equals(((MovieEntity) list.getAdapter().getItem(i)).channelKey)) {
                View row = list.getAdapter().getView(i, null, list);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return row;
            }
        }
        throw new AssertionError("no row for " + channelKey);
    }

    /**
     * Collects the text of every TextView in the tree in depth-first order, the given view first.
     */
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }
}
