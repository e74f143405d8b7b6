/*
 * Robolectric tests that drive a signed-in MainActivity against a local BackendServer. They check
 * what the app does when the network goes away and comes back, and when the server refuses a
 * request. setUp boots the server through Host before each test, and the Host rule wraps every
 * test. The tests change server state through change, which holds the lock of backend.state while
 * its Runnable runs. The dialog helper finds a DialogFragment by a tag made of "message" plus a
 * resource id, and message reads the text of the AlertDialog it returns.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.http.SimpleHTTP;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.StreamData;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.PlayerSupport;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.player.PlayerActivity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.MovieGridEntityView;
import tv.dalbenia.android.util.DateTimeUtil;

/** Jobs 33 and 35: offline and back, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionAndRefusalTest {

    /**
     * The Robolectric application, used for string resources, the package manager and as the
     * context passed to SL.get.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp before each test; the tests read its baseUrl and write its state.
     */
    private BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    /**
     * Runs before each test, so the test body always has a server to sign in against.
     */
    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
    }

    /**
     * One offline cycle: the receiver is enabled while MainActivity runs, the offline panel shows,
     * only cached responses are served, a retry fails with a toast, Wi-Fi brings a new welcome
     * screen, and leaving disables the receiver.
     */
    @Test
    public void offlineShowsTheOfflinePanelAndServesFromTheCacheAndComingBackRefreshes() throws Exception {
        MainActivity main = Host.signInToMain();
        // The receiver's enabled state is read as a package-manager component setting, not as a
        // registered listener.
        ComponentName receiver = new ComponentName(app, ConnectivityChangeReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        ViewGroup content = (ViewGroup) main.findViewById(R.id.content_wrapper);
        Host.idleUntil("the welcome screen", () -> content.getChildCount() > 0);
        // Kept so that after reconnecting the test can tell a rebuilt welcome screen from the one
        // shown before.
        View shown = content.getChildAt(0);
        // the poster that the cache is asked for below, shown (fetched) while online
        Host.idleUntil("the poster of Nine Lanterns", () -> Host.find(content, v -> v instanceof MovieGridEntityView
                && Host.text(v, R.id.title).startsWith("Nine Lanterns")
                && ((ImageView) v.findViewById(R.id.coverImage)).getDrawable().getClass() == BitmapDrawable.class) != null);

        // Passing null removes the active network, and the panel must be visible at once, with no
        // idling first.
        Host.network(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline_wrapper).getVisibility());
        // what the server let the app keep comes from the cache, the rest does not come
        String images = SL.get(app, ServerApiService.class).getApiUrl();
        // The poster path is the one whose image the wait above required to be displayed.
        assertEquals(200, SimpleHTTP.openUrl(images + "/img/poster/1002.png").getResponseCode());
        // (HTTP's answer to only-if-cached with nothing usable in the cache)
        assertEquals(504, SimpleHTTP.openUrl(images + "/sws/subscription/welcome-screen.json").getResponseCode());
        // Retry while still offline; Host.idle lets the failed attempt finish before the toast is
        // read.
        main.findViewById(R.id.IBtry_again).performClick();
        Host.idle(50);
        assertEquals(app.getString(R.string.offline_refresh_failed), ShadowToast.getTextOfLatestToast());

        // Only the network change hides the panel here, with no tap on retry, and the first child
        // of the content must be a new view.
        Host.network(ConnectivityManager.TYPE_WIFI);
        Host.idleUntil("the refreshed welcome screen", () -> main.findViewById(R.id.offline_wrapper).getVisibility() == View.GONE
                && content.getChildCount() > 0 && content.getChildAt(0) != shown);

        Host.leave(main);
        // Disabled once MainActivity is left, so connectivity broadcasts are no longer delivered
        // to this receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    /**
     * A country that the subscription doesn't cover, set mid-session, ends the session through a
     * dialog whose positive button finishes MainActivity and starts LoginActivity.
     */
    @Test
    public void aCountryTheSubscriptionDoesNotCoverEndsTheSession() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.focus(main);
        change(() -> backend.state.deviceCountry = "DE");
        // The tab switch causes the next request, and refusing it must raise the country dialog.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        AlertDialog dialog = dialog(main, "message" + R.id.message_country_not_permitted);
        assertEquals(app.getString(R.string.dialog_message_country_not_permitted), message(dialog));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertTrue(main.isFinishing());
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it
        // with getNextStartedActivity.
        Host.idleUntil("sign-in again", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The player warns about a move from Wi-Fi to mobile data with a checkbox dialog, and shows
     * none once the warning is off in AppSettingsService.
     */
    @Test
    public void aSwitchToMobileDataWarnsInThePlayerWhenTheUserWantsIt() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.network(ConnectivityManager.TYPE_WIFI);
        // a live channel starts; while the player comes up the device moves to mobile data
        MovieEntity live = new MovieEntity();
        live.type = MovieEntity.TYPE_EPG;
        live.channelKey = "dal1";
        new PlayerSupport(main).play(live, backend.baseUrl + "/streams/live_tv-dal1.mp4", MovieEntity.SERVICE_TYPE_LIVE_TV, StreamData.Encryption.NONE);
        Host.leave(main);
        // The network changes after MainActivity is left but before the PlayerActivity it started
        // is launched, so the player comes up on mobile data.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        PlayerActivity player = (PlayerActivity) Host.launchNext(main);
        // The warning is a fragment tagged "checkbox" plus the handler's id.
        assertNotNull(player.getSupportFragmentManager().findFragmentByTag("checkbox" + R.id.handler_connection_changed));

        // with the warning switched off in the user settings, the same change passes silently
        SL.get(app, AppSettingsService.class).setConnectionChangedWarning(false);
        // The first player is left and MainActivity brought back so that the second run follows
        // the same order of steps.
        Host.leave(player);
        Host.comeBack(main);
        Host.network(ConnectivityManager.TYPE_WIFI);
        new PlayerSupport(main).play(live, backend.baseUrl + "/streams/live_tv-dal1.mp4", MovieEntity.SERVICE_TYPE_LIVE_TV, StreamData.Encryption.NONE);
        Host.leave(main);
        Host.network(ConnectivityManager.TYPE_MOBILE);
        PlayerActivity again = (PlayerActivity) Host.launchNext(main);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("checkbox" + R.id.handler_connection_changed));
    }

    /**
     * Four refusals in one session, each checked by its own dialog: devices not enabled, a
     * suspended subscription, a timeshift older than the limit, and an app version below the
     * minimum.
     */
    @Test
    public void eachRefusalShowsItsDialogAndAnOldVersionOpensTheStore() throws Exception {
        MainActivity main = Host.signInToMain();
        ServerApiService api = SL.get(app, ServerApiService.class);
        // the session's loading done first (the welcome screen, the reminders): a request of it
        // still under way would be refused too, and its dialog, sent after the refusal, would come
        // to the next screen
        ViewGroup welcome = (ViewGroup) main.findViewById(R.id.content_wrapper);
        Host.idleUntil("the session's loading", () -> welcome.getChildCount() > 0 && Host.serviceIdle());

        // this device is not let in
        change(() -> backend.state.devicesEnabled = false);
        // The welcome-screen call must throw; the dialog is then awaited on MainActivity.
        assertRefused(api);
        assertEquals(app.getString(R.string.dialog_message_devices_not_enabled), message(dialog(main, "message" + R.id.message_devices_not_enabled)));

        // another refusal: one such dialog per screen, a screen without one shows its own
        change(() -> {
            backend.state.devicesEnabled = true;
            backend.state.subscriptionState = "SUSPENDED";
        });
        // A second MainActivity becomes the screen for the next dialog, while the first still
        // holds the devices dialog.
        MainActivity other = Host.launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertRefused(api);
        assertEquals(app.getString(R.string.dialog_message_forbidden), message(dialog(other, "message" + R.id.message_forbidden)));
        // The first screen gets no forbidden dialog on top of the one it already shows.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("message" + R.id.message_forbidden));
        // ACTIVE is restored so that the following requests are not refused for the suspension.
        change(() -> backend.state.subscriptionState = "ACTIVE");

        // a programme older than the channel keeps: the limit's date
        MovieEntity old = new MovieEntity();
        old.type = MovieEntity.TYPE_EPG;
        old.channelKey = "dal1";
        old.epgId = 1;
        // Eight days back: 8 * 24 * 3600000 ms, and the programme lasts one hour.
        old.startTimestamp = System.currentTimeMillis() - 8 * 24 * 3600000L;
        old.endTimestamp = old.startTimestamp + 3600000L;
        // The date is computed before and after the request, and the shown text may match either
        // one, so the test holds if the clock changes the formatted date in between.
        String before = DateTimeUtil.convertPassedTimetoDate(app, "10080");
        // Under this refusal getStream returns null rather than throwing, unlike getWelComeScreen
        // under the devices refusal.
        assertNull(api.getStream(old, MovieEntity.SERVICE_TYPE_TIMESHIFT_TV));
        String shown = message(dialog(other, "message" + R.id.message_subscription_timeshift_limit));
        String after = DateTimeUtil.convertPassedTimetoDate(app, "10080");
        assertTrue(shown, shown.equals(app.getString(R.string.dialog_message_subscription_timeshift_limit, before))
                || shown.equals(app.getString(R.string.dialog_message_subscription_timeshift_limit, after)));

        // an app older than the service serves: no error, the store
        change(() -> backend.state.minimumAppVersion = "1.10");
        // Returns null too, and the version dialog follows on the newer screen.
        assertNull(api.getWelComeScreen());
        AlertDialog version = dialog(other, "message" + R.id.message_application_incompatible_version);
        assertEquals(app.getString(R.string.dialog_message_application_incompatible_version), message(version));
        version.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        // The positive button opens the store page for this package and finishes the screen.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(other).getNextStartedActivity().getDataString());
        assertTrue(other.isFinishing());
    }

    /**
     * While backend.state's monitor is held, any server code that synchronizes on the same object
     * sees both fields of the suspension change set together.
     */
    private void change(Runnable change) {
        synchronized (backend.state) {
            change.run();
        }
    }

    /**
     * Passes only if ForbiddenAccessException is thrown; a normal return fails the test, and any
     * other exception propagates.
     */
    private static void assertRefused(ServerApiService api) throws Exception {
        try {
            api.getWelComeScreen();
            fail("refused");
        } catch (ForbiddenAccessException expected) {
            // and the dialog comes through the app's bus
        }
    }

    /**
     * Waits for both the fragment and its Dialog, because a DialogFragment can be added before its
     * Dialog exists, then looks the fragment up again.
     */
    private static AlertDialog dialog(ProjectBaseActivity activity, String tag) {
        Host.idleUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view in which AlertDialog shows its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
