/*
 * Signs in against a local backend and checks what the app does with the session afterwards. It
 * covers the first-run load behind a progress dialog, the retry dialog when that load fails, and
 * the welcome screen's carousel and grids. Host.boot gives each test a fresh BackendServer, and
 * the asserts compare backend.state with what the app stored in its services and database or
 * showed on screen. The private helpers look things up for the tests: the last shown progress
 * dialog, the retry dialog fragment by its tag, and every TextView text in the welcome view tree.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.SearchFragment;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.view.MovieGridEntityView;

/** What follows the sign-in: the session's start-up and the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Replaced in setUp before each test; its state holds the data the app is served, which the
     * asserts read back.
     */
    private BackendServer backend;
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        // A new backend per test, so state changed by one test does not reach the next.
        backend = Host.boot();
    }

    @Test
    public void theFirstRunLoadsTheSessionBehindItsLoadingDialog() throws Exception {
        MainActivity main = Host.signInToMain();
        assertNotNull(main.getService());
        ProgressDialog loading = loadingDialog();
        assertNotNull("no loading dialog", loading);
        // The dialog carries the initial_loading text but is already closed once signInToMain
        // returns the activity.
        assertEquals(app.getString(R.string.initial_loading), shadowOf(loading).getMessage());
        assertFalse(loading.isShowing());

        AppSettingsService settings = SL.get(app, AppSettingsService.class);
        // The session stored the subscriber's ISP and the configured messaging URL exactly as
        // served, and wrote one database row per served channel.
        assertEquals(backend.state.subscriber.get("isp").asText(), settings.getISP());
        assertEquals(backend.state.data.get("configuration").get("messagingAmqpUrl").asText(), settings.getMessagingAmqpUrl());
        // Try-with-resources closes the cursor even when the count assert fails.
        try (Cursor channels = SL.get(app, DbService.class).getChannels()) {
            assertEquals(backend.state.data.get("channels").size(), channels.getCount());
        }
        // the menu is rebuilt with what the session brought: the subscriber's set-top box
        Host.idleUntil("the set-top box in the menu", () -> main.mMenu != null
                && main.mMenu.findItem(R.id.menu_stb_remote).isVisible());
    }

    @Test
    public void aFirstRunThatCannotLoadOffersRetryAndALaterRunStaysSilent() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.signIn(login, "demo", "demo");
        Host.idleUntil("sign-in", login::isFinishing);
        // The token maps are copied before the stop, so that a backend started later can accept
        // the same signed-in session.
        Map<String, Boolean> refreshTokens = new HashMap<>(backend.state.refreshTokens);
        Map<String, String> accessTokens = new HashMap<>(backend.state.accessTokens);
        backend.stop();

        MainActivity main = (MainActivity) Host.launchNext(login);
        // The backend is down when MainActivity starts, so the first load fails and the retry
        // dialog replaces the loading dialog.
        Host.idleUntil("the retry dialog", () -> retryDialog(main) != null);
        assertFalse(ProjectBaseActivity.isLoadedAfterStart());
        assertFalse(loadingDialog().isShowing());

        // the service answers again, with the subscriber's sessions
        BackendServer back = Host.startBackend();
        // Both maps are filled while holding the state's monitor, so code that synchronizes on the
        // state sees the tokens together.
        synchronized (back.state) {
            back.state.refreshTokens.putAll(refreshTokens);
            back.state.accessTokens.putAll(accessTokens);
        }
        ((AlertDialog) retryDialog(main).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The retry click started the load again, and this time it reaches the restarted backend.
        Host.idleUntil("the session", ProjectBaseActivity::isLoadedAfterStart);
        Host.idleUntil("the welcome screen", () -> welcome(main).getChildCount() > 0);

        // a later run (the ISP is known) that cannot load shows neither dialog
        back.stop();
        // Clearing the static flag makes the next MainActivity load again as a start, while the
        // ISP kept from the first run marks it as a later run.
        ProjectBaseActivity.sLoadedAfterStart = false;
        // The dialog last shown before the later launch; the same instance afterwards means the
        // later run showed no new progress dialog.
        ProgressDialog firstRuns = loadingDialog();
        // A one-element array lets the lambda below set the flag.
        boolean[] failed = {false};
        Handler.Callback failure = msg -> failed[0] = true;
        // The failure message marks when the later load has failed, so the test knows when to look
        // for dialogs.
        SL.get(app, GlobalHandlerService.class).addListener(R.id.app_message_ws_update_failed, failure);
        MainActivity later = Host.launch(MainActivity.class, new Intent());
        Host.idleUntil("the failed load", () -> failed[0]);
        // A short extra wait gives a retry dialog time to appear if the app were to show one.
        Host.idle(100);
        assertNull(retryDialog(later));
        assertSame(firstRuns, loadingDialog());
        assertFalse(later.isFinishing());
        // Removed so that the listener does not outlive this test in the shared handler service.
        SL.get(app, GlobalHandlerService.class).removeListener(R.id.app_message_ws_update_failed, failure);
    }

    @Test
    public void theWelcomeScreenShowsItsCarouselsAndGridsAndOpensWhatIsTapped() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.idleUntil("the welcome screen", () -> welcome(main).getChildCount() > 1);
        List<JsonNode> sections = new ArrayList<>();
        backend.state.data.get("welcome").forEach(sections::add);
        List<String> texts = new ArrayList<>();
        texts(welcome(main), texts);
        // Section 0 is the featured carousel and section 1 is the first grid, whose title and
        // first item must appear as texts.
        JsonNode firstGrid = sections.get(1);
        assertTrue(texts.toString(), texts.contains(firstGrid.get("title").asText()));
        JsonNode firstVod = vod(firstGrid.get("entities").get(0).asInt());
        // A grid item reads as title and year, for example "Title (2010)".
        assertTrue(texts.toString(), texts.contains(firstVod.get("title").asText() + " (" + firstVod.get("year").asInt() + ")"));

        // the grid's first item with its cover image; a tap opens its detail
        MovieGridEntityView item = (MovieGridEntityView) Host.find(welcome(main), MovieGridEntityView.class::isInstance);
        // The tap is made only after the cover image is loaded.
        Host.idleUntil("the cover image", () -> ((ImageView) item.findViewById(R.id.coverImage)).getDrawable() != null);
        item.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(firstVod.get("entityId").asInt(), ((MovieEntity) detail.getSerializableExtra("entity")).getId());

        // the carousel: a VOD opens its detail, a SEARCH item the search with its parameters
        Gallery carousel = (Gallery) Host.find(welcome(main), Gallery.class::isInstance);
        JsonNode featured = sections.get(0).get("entities");
        // Position 0 of the carousel is the first featured entity, a VOD.
        carousel.performItemClick(null, 0, 0);
        detail = shadowOf(main).getNextStartedActivity();
        assertEquals(featured.get(0).asInt(), ((MovieEntity) detail.getSerializableExtra("entity")).getId());
        // The last featured entity has the SEARCH type and opens the search instead of a detail.
        int search = featured.size() - 1;
        assertEquals("SEARCH", featured.get(search).get("type").asText());
        carousel.performItemClick(null, search, search);
        Host.idleUntil("the search", () -> main.getCurrentFragment() instanceof SearchFragment);
        Map<?, ?> params = (Map<?, ?>) main.getCurrentFragment().getArguments().getSerializable("facetSelectedFieldsValues");
        // String.valueOf formats the genre values passed to the search as a list, here holding
        // genre 2.
        assertEquals("[2]", String.valueOf(params.get("genre")));
    }

    /**
     * Searches the served VOD list for the entity id; an AssertionError fails the test if none
     * matches.
     */
    private JsonNode vod(int id) {
        for (JsonNode v : backend.state.data.get("vod")) {
            if (v.get("entityId").asInt() == id) {
                return v;
            }
        }
        throw new AssertionError("no VOD " + id);
    }

    /**
     * Until the content view exists, this returns an empty FrameLayout, so the child-count
     * predicates read 0 instead of failing.
     */
    private static ViewGroup welcome(MainActivity main) {
        ViewGroup content = (ViewGroup) main.findViewById(R.id.content_wrapper);
        return content == null ? new android.widget.FrameLayout(main) : content;
    }

    /**
     * Returns the last ProgressDialog among the shown dialogs, or null if there is none.
     */
    private static ProgressDialog loadingDialog() {
        ProgressDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                last = (ProgressDialog) d;
            }
        }
        return last;
    }

    /**
     * The tag joins the dialog's name with the integer id of the connection-lost handler.
     */
    private static DialogFragment retryDialog(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LoadConfigFailedDialog" + R.id.handler_connection_lost);
    }

    /**
     * Walks the view tree depth first. It collects the text of each TextView, including subclasses
     * such as Button, and skips all other leaf views.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
