/*
 * Drives sign-in through Robolectric against a BackendServer booted before each test, covering a
 * first sign-in from the launcher intent, an offline start that recovers on a connectivity
 * broadcast, later starts, log-out, a refresh token the server no longer accepts, and pairing
 * links. Each test reads its outcome from the intent recorded on an activity's shadow, from the
 * refresh token held by AppSettingsService, and from the WebView and error TextView inside the
 * fragment tagged loginDialog. The tests treat a stored refresh token as what decides whether
 * LoginActivity shows its dialog or forwards straight to MainActivity.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import eu.inmite.android.fw.SL;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;

/** The way in and out: sign-in, later starts, log out, a refused session, the pairing link. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Assigned in setUp from Host.boot(); each direct read of its state in this class holds the
     * lock on backend.state.
     */
    private BackendServer backend;
    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
    }

    @Test
    public void signingInFromTheLauncherOpensMainActivity() throws Exception {
        // The package's launcher intent, so the activity starts with the action and category a
        // real launch carries.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Host.launch(LoginActivity.class, launch);
        // A null result means a successful sign-in; on a wrong password, as in the offline test,
        // the page text comes back instead.
        assertNull(Host.signIn(login, "demo", "demo"));
        // LoginActivity finishing is the signal to wait for before reading the intent it started.
        Host.idleUntil("MainActivity", login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Later-start tests rely on this token being kept after a sign-in.
        assertNotNull(settings().getRefreshToken());
    }

    @Test
    public void offlineTheDialogWaitsForTheConnectionAndAWrongPasswordStaysOnThePage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored; the null on the next line makes the device look
        // offline before the activity launches.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // Offline, the dialog shows the no-connectivity string and the WebView has loaded no URL
        // yet.
        assertEquals(app.getString(R.string.error_no_connectivity), errorText(login));
        assertNull(shadowOf(webView(login)).getLastLoadedUrl());

        // the system's part: the network comes back and says so
        shadowOf(cm).setActiveNetworkInfo(online);
        // Changing the shadow's network info sends no event by itself; this broadcast is what
        // prompts the page to load.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idleUntil("the sign-in page", () -> shadowOf(webView(login)).getLastLoadedUrl() != null);
        // errorText gives null once the error view is hidden, so this checks the message went
        // away.
        assertNull(errorText(login));

        // The page doubles as the assertion message, so a failure shows what came back.
        String page = Host.signIn(login, "demo", "wrong");
        assertTrue(page, page.contains("Wrong user name or password"));
        // A short idle lets any late finish happen before checking that the activity stayed and
        // stored no token.
        Host.idle(200);
        assertFalse(login.isFinishing());
        assertNull(settings().getRefreshToken());
        // The same dialog still accepts the right password after a refusal.
        assertNull(Host.signIn(login, "demo", "demo"));
        Host.idleUntil("MainActivity", login::isFinishing);
    }

    @Test
    public void laterStartsGoStraightToMainAndLogOutReturnsToSignIn() throws Exception {
        MainActivity main = Host.signInToMain();

        // With a token stored, a new LoginActivity finishes at once, never adds the login dialog,
        // and forwards to MainActivity.
        LoginActivity again = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(again.isFinishing());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("loginDialog"));
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // mMenu is only set once the options menu exists, which happens after launch, so log-out
        // waits for it.
        Host.idleUntil("the menu", () -> main.mMenu != null);
        main.onOptionsItemSelected(main.mMenu.findItem(R.id.menu_account_logout));
        Host.idleUntil("sign-in again", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertNull(settings().getRefreshToken());
        // launchNext turns MainActivity's started intent into an activity, which must be
        // LoginActivity and must begin loading its page.
        Activity login = Host.launchNext(main);
        assertTrue(login instanceof LoginActivity);
        Host.idleUntil("the sign-in page", () -> shadowOf(webView((LoginActivity) login)).getLastLoadedUrl() != null);
    }

    @Test
    public void aRefreshTokenTheServerRefusesSendsTheUserBackToSignIn() throws Exception {
        Host.signInToMain();
        String refused = settings().getRefreshToken();
        // Dropping this token and every access token on the server, under its lock, makes the
        // app's stored token fail at its next use.
        synchronized (backend.state) {
            backend.state.refreshTokens.remove(refused);
            backend.state.accessTokens.clear();
        }

        // a later start
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // LoginActivity still forwards, since the app holds a token; the refusal shows only once
        // MainActivity uses it.
        Activity main = Host.launchNext(login);
        Host.idleUntil("back to sign-in", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(main.isFinishing());
        assertNull(settings().getRefreshToken());
        // MainActivity then finishes, loses the token and starts LoginActivity.
        assertTrue(Host.launchNext(main) instanceof LoginActivity);
    }

    @Test
    public void aPairingLinkCarriesItsPinIntoTheSignIn() throws Exception {
        // signed out: the pin goes into the sign-in page's address
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.baseUrl + "/pair?pairing_pin=1234"));
        LoginActivity login = Host.launch(LoginActivity.class, link);
        Host.idleUntil("the sign-in page", () -> shadowOf(webView(login)).getLastLoadedUrl() != null);
        // Signed out, the pin reappears as the pairing_pin parameter of the page the WebView
        // loads.
        assertEquals("1234", Uri.parse(shadowOf(webView(login)).getLastLoadedUrl()).getQueryParameter("pairing_pin"));

        // signed in: the app signs out and in again with the pin, and the server pairs this device
        MainActivity main = Host.signInToMain();
        assertFalse(paired());
        // This link spells the pin as p, not pairing_pin, yet the reloaded page carries it as
        // pairing_pin, so both spellings are accepted.
        LoginActivity qr = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(backend.baseUrl + "/pair?p=4321")));
        assertTrue(qr.isFinishing());
        Host.idleUntil("sign-in with the pin", () -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity relogin = (LoginActivity) Host.launchNext(main);
        Host.idleUntil("the sign-in page", () -> shadowOf(webView(relogin)).getLastLoadedUrl() != null);
        assertEquals("4321", Uri.parse(shadowOf(webView(relogin)).getLastLoadedUrl()).getQueryParameter("pairing_pin"));
        assertNull(Host.signIn(relogin, "demo", "demo"));
        Host.idleUntil("MainActivity", relogin::isFinishing);
        // The device counts as paired only after the started MainActivity runs; the wait polls the
        // server's device list.
        Host.launchNext(relogin);
        Host.idleUntil("the paired device", this::paired);
    }

    /**
     * True once the server lists a device whose deviceId is robolectric-device, read under the
     * same lock as the token removal.
     */
    private boolean paired() {
        synchronized (backend.state) {
            return backend.state.devices.stream().anyMatch(d -> "robolectric-device".equals(d.get("deviceId").asText()));
        }
    }

    /**
     * Looked up on each call, so every read sees the instance SL holds at that moment.
     */
    private AppSettingsService settings() {
        return SL.get(app, AppSettingsService.class);
    }

    private static View dialogView(LoginActivity login) {
        // Only usable while the dialog exists; without a fragment tagged loginDialog the lookup
        // yields null and getView throws.
        return ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("loginDialog")).getView();
    }

    private static WebView webView(LoginActivity login) {
        return (WebView) dialogView(login).findViewById(R.id.webView);
    }

    private static String errorText(LoginActivity login) {
        TextView error = (TextView) dialogView(login).findViewById(R.id.textError);
        // A hidden error view counts as no error, whatever text it still holds.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }
}
