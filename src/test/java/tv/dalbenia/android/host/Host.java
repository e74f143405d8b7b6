package tv.dalbenia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;
import stb.SetTopBox;
import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import tv.dalbenia.android.LoginActivity;
import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.PhoneDetailActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.MovieGridEntityView;

/**
 * What the host plays for the app under Robolectric, and only that: the backend stand-in on the
 * port the app's settings name, binding UpdateService, the passing of
 * time, and the sign-in WebView with the user in front of it; also the looks and taps at the
 * screen that several tests share.
 */
public final class Host {

    public static final int BACKEND_PORT = 18080;

    public static final int BROKER_PORT = 5672;

    private Host() {
    }

    /** Starts the backend stand-in with its data file's state (a running one is replaced). */
    public static synchronized BackendServer startBackend() throws Exception {
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
            DebugLog.setDebugLoggingEnabled(true);
        }
        // each Robolectric sandbox has its own copy of these classes: the running server is found
        // through the JVM's properties, whatever sandbox started it
        AutoCloseable running = (AutoCloseable) System.getProperties().get(BackendServer.class.getName());
        if (running != null) {
            running.close();
        }
        for (int attempt = 0; ; attempt++) {
            try {
                BackendServer backend = BackendServer.start(BACKEND_PORT);
                System.getProperties().put(BackendServer.class.getName(), (AutoCloseable) backend::stop);
                return backend;
            } catch (BindException e) {
                if (attempt > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The device and the world around the app: the backend stand-in, this device's id, and
     * UpdateService ready for the app to bind.
     */
    public static BackendServer boot() throws Exception {
        BackendServer backend = startBackend();
        // a new process: the app's own statics start over as on a device
        Field loaded = ProjectBaseActivity.class.getDeclaredField("sLoadedAfterStart");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Field network = tv.dalbenia.android.core.ConnectivityChangeReceiver.class.getDeclaredField("lastKnownConnectionType");
        network.setAccessible(true);
        network.set(null, tv.dalbenia.android.core.ConnectivityChangeReceiver.ConnectionType.MOBILE);
        eu.inmite.android.fw.http.SimpleHTTP.setDefaultCacheControlType(null);
        Field dashboard = tv.dalbenia.android.fragments.DashboardAdapter.class.getDeclaredField("sInstance");
        dashboard.setAccessible(true);
        dashboard.set(null, null);
        // the animation library's queue of a past test waits for a frame that no longer comes
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        // the device's clock shows the wall time (the framework's Time.setToNow() reads it)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        bindUpdateService();
        return backend;
    }

    /** Binding a service is the system's part: the service is created and its binder handed to bindService. */
    public static UpdateService bindUpdateService() {
        Application app = RuntimeEnvironment.getApplication();
        sUpdateService = Robolectric.buildService(UpdateService.class).create();
        UpdateService service = sUpdateService.get();
        IBinder binder = service.onBind(new Intent(app, UpdateService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), binder);
        return service;
    }

    /**
     * The system's part of starting an activity. On a device the activity's first posted work (a
     * fragment put in 10 ms after onCreate) runs long before the service it binds has answered
     * through the network, so time passes between creating it and starting it.
     */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        idle(50);
        controller.start().postCreate(null).resume().visible();
        idle(50);
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The activities launched in this test, in the order of their launch. */
    private static final java.util.Map<Activity, ActivityController<?>> CONTROLLERS = new java.util.LinkedHashMap<>();

    private static ServiceController<UpdateService> sUpdateService;

    /** The loopers of UpdateService's two worker threads (normal and high priority). */
    private static final String[] SERVICE_WORKERS = {"mServiceLooper", "mServiceLooperHP"};

    /** Whether UpdateService's workers have no task running or due (the session's loading done). */
    public static boolean serviceIdle() {
        for (String worker : SERVICE_WORKERS) {
            Looper looper = org.robolectric.util.ReflectionHelpers.getField(sUpdateService.get(), worker);
            if (!shadowOf(looper).isIdle()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The end of a test is the end of its app, as the system ends it: the activities it launched,
     * the last first, are paused, stopped and destroyed as far as they are not yet (their windows
     * go), then the UpdateService they bound is destroyed and its worker threads end. So nothing
     * of them runs on into the next test. Each test class that boots the app holds it:
     * {@code @Rule public final TestRule end = Host.end();}
     */
    public static TestRule end() {
        return new ExternalResource() {
            @Override
            protected void after() {
                java.util.List<ActivityController<?>> launched = new java.util.ArrayList<>(CONTROLLERS.values());
                CONTROLLERS.clear();
                java.util.Collections.reverse(launched);
                launched.forEach(ActivityController::close);
                if (sUpdateService != null) {
                    UpdateService service = sUpdateService.get();
                    sUpdateService.destroy();
                    sUpdateService = null;
                    // as the test's process ends, so do the service's worker threads, once done
                    // with the task they run
                    for (String worker : SERVICE_WORKERS) {
                        Looper looper = org.robolectric.util.ReflectionHelpers.getField(service, worker);
                        looper.quitSafely();
                        try {
                            looper.getThread().join(10000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        };
    }

    /**
     * The system's part when a launched activity leaves the screen: its pause and stop, and its
     * destroy once it is finishing (back pressed, finish()).
     */
    public static void leave(Activity activity) {
        ActivityController<?> controller = CONTROLLERS.get(activity);
        controller.pause().stop();
        if (activity.isFinishing()) {
            controller.destroy();
        }
        idle(50);
    }

    /** The system's part when a stopped activity comes back to the front (the one above it finished). */
    public static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).restart().resume();
        idle(50);
    }

    /**
     * The system's part when an activity the app started comes in front of this one: its pause,
     * its stop and the saving of its state.
     */
    public static void cover(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().saveInstanceState(new android.os.Bundle());
        idle(50);
    }

    /**
     * The display's part for a SurfaceView: its surface is created once its window shows
     * (created true), and destroyed once the window is hidden (false).
     */
    public static void surface(android.view.SurfaceView view, boolean created) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        idle(50);
    }

    /**
     * The media decoder's part: what it finds in the backend stand-in's stream of this name, its
     * length in ms (-1 for a live stream); events of the playback may be added to what it returns.
     */
    public static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo decoder(String stream, int durationMs) {
        org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(durationMs, 200);
        if (durationMs < 0) {
            info.events.clear(); // a live stream does not end: nothing but a far-off no-op lies ahead
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        }
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                "http://127.0.0.1:" + BACKEND_PORT + "/streams/" + stream + ".mp4"), info);
        return info;
    }

    /**
     * The system's part of a network change: the active network becomes a connected one of the
     * given ConnectivityManager.TYPE_* (none when null), and CONNECTIVITY_ACTION goes to the
     * manifest's ConnectivityChangeReceiver while the app has it enabled.
     */
    public static void network(Integer type) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
        ComponentName receiver = new ComponentName(app, tv.dalbenia.android.core.ConnectivityChangeReceiver.class);
        if (app.getPackageManager().getComponentEnabledSetting(receiver) == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }
        idle(50);
    }

    /** The system's part once an activity is in front: its window gets the focus. */
    public static void focus(Activity activity) {
        activity.onWindowFocusChanged(true);
        idle(50);
    }

    /** Launches the activity the given one started last (the system's part of startActivity). */
    public static Activity launchNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Lets time pass on the main looper (and the clock all loopers share) until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /**
     * Opens a list (a search facet) again, as a user would, until it shows what is looked for: a
     * list opened before all it shows had come (the genres' names, which come by a request of
     * their own) does not show it.
     */
    public static void reopenUntil(String what, Supplier<View> opener, BooleanSupplier shown) {
        idleUntil(what, () -> {
            View open = opener.get();
            if (open.isSelected()) {
                open.performClick();
            }
            open.performClick();
            return shown.getAsBoolean();
        });
    }

    /** Lets about this much time pass, on the fake clock and the real one. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets time pass on the device's clock (the app's timers and the decoder's playback). */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        idle(100);
    }

    /**
     * The WebView's and the user's part of signing in: the page the sign-in dialog opened is fetched,
     * the user fills its form and submits it, and the redirect the server answers is handed to the
     * dialog's own WebViewClient, as a WebView does.
     *
     * @return the page the server answered when it did not redirect (a wrong password), else null
     */
    public static String signIn(FragmentActivity loginActivity, String user, String password) throws IOException {
        idleUntil("the sign-in page", () -> loginWebView(loginActivity) != null
                && shadowOf(loginWebView(loginActivity)).getLastLoadedUrl() != null);
        WebView webView = loginWebView(loginActivity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        String page = new String(get(pageUrl).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        client.onPageFinished(webView, pageUrl);

        StringBuilder submit = new StringBuilder(new URL(new URL(pageUrl), formAction(page)).toString()).append('?');
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            submit.append(hidden.group(1)).append('=').append(encode(unescape(hidden.group(2)))).append('&');
        }
        submit.append("username=").append(encode(user)).append("&password=").append(encode(password));
        if (client.shouldOverrideUrlLoading(webView, submit.toString())) {
            String next = shadowOf(webView).getLastLoadedUrl();
            HttpURLConnection response = get(next);
            String location = response.getHeaderField("Location");
            if (location == null) {
                return new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            client.shouldOverrideUrlLoading(webView, location);
        }
        return null;
    }

    /**
     * A new user's way in: the launcher's LoginActivity, sign-in with the demo account, and
     * MainActivity once the session has loaded (configuration and channels).
     */
    public static MainActivity signInToMain() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        signIn(login, "demo", "demo");
        idleUntil("sign-in", login::isFinishing);
        MainActivity main = (MainActivity) launchNext(login);
        // the channels are read into ChannelInfoService just after the word that the session loaded
        idleUntil("the session and its channels to load", () -> {
            java.util.Map<String, ?> channels = SL.get(main, ChannelInfoService.class).getAllChannels();
            return ProjectBaseActivity.isLoadedAfterStart() && channels != null
                    && channels.keySet().equals(SL.get(main, DbService.class).getPurchasedChannelsMap().keySet());
        });
        return main;
    }

    private static WebView loginWebView(FragmentActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog");
        return dialog == null || dialog.getView() == null ? null : (WebView) dialog.getView().findViewById(R.id.webView);
    }

    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        return c;
    }

    private static String formAction(String page) {
        Matcher m = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        if (!m.find()) {
            throw new AssertionError("no form on the sign-in page: " + page);
        }
        return unescape(m.group(1));
    }

    private static String unescape(String html) {
        return html.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * The service's AMQP broker (stubs/broker/rabbitmq.sh), started when none answers on its port.
     * It stays up for later runs.
     */
    public static synchronized void startBroker() throws Exception {
        try (java.net.Socket running = new java.net.Socket("127.0.0.1", BROKER_PORT)) {
            return;
        } catch (IOException notRunning) {
            // started below
        }
        java.io.File log = java.io.File.createTempFile("broker", ".log");
        Process p = new ProcessBuilder("bash", "stubs/broker/rabbitmq.sh", "start").redirectErrorStream(true).redirectOutput(log).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("the broker did not start: " + new String(java.nio.file.Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        }
    }

    /**
     * The subscriber's set-top box, switched on and listening on the broker (started if needed);
     * the box of an earlier test is switched off.
     */
    public static SetTopBox startSetTopBox(BackendServer backend) throws Exception {
        startBroker();
        AutoCloseable running = (AutoCloseable) System.getProperties().get(SetTopBox.class.getName());
        if (running != null) {
            running.close();
        }
        Application app = RuntimeEnvironment.getApplication();
        SetTopBox box = SetTopBox.start(backend.state, app.getString(R.string.config_dalbenia_amqp_url), app.getString(R.string.amqp_vhost));
        System.getProperties().put(SetTopBox.class.getName(), (AutoCloseable) box::close);
        return box;
    }

    /**
     * Display frames come as on a device, one per frame interval as time passes, rather than all
     * at once whenever a view asks for one (a smooth scroll would then take every frame it wants
     * without time passing). For the test that calls it.
     */
    public static void framesOnVsync() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** Reads a whole stream (for the tests' own looks at the stand-in). */
    public static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first view of the tree, depth first, that matches; a GONE view and what it holds are passed over. */
    public static View find(View v, Predicate<View> p) {
        if (v == null || v.getVisibility() == View.GONE) {
            return null;
        }
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id in this view. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the item of a welcome screen grid with this title and returns the detail it opened, loaded. */
    public static PhoneDetailActivity fromWelcome(MainActivity main, String item) throws Exception {
        Predicate<View> tile = v -> v instanceof MovieGridEntityView && item.contentEquals(((TextView) v.findViewById(R.id.title)).getText());
        idleUntil("the welcome screen's " + item, () -> find(main.findViewById(R.id.content_wrapper), tile) != null);
        find(main.findViewById(R.id.content_wrapper), tile).performClick();
        PhoneDetailActivity detail = (PhoneDetailActivity) launchNext(main);
        idleUntil("the detail", () -> detail.findViewById(R.id.detail_content_area) != null
                && detail.findViewById(R.id.detail_content_area).getVisibility() == View.VISIBLE);
        // the marks (bookmarked, rented, the saved position) and the play actions that go with
        // them come after the entity, each from a loader of its own
        idleUntil("the marks of the detail", () -> !detail.getSupportLoaderManager().hasRunningLoaders());
        return detail;
    }

    /** The QuickAction menu that popped up last, after 100 ms to show. */
    public static View quickActionMenu() {
        idle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the item of the open QuickAction menu with this title. */
    public static void choose(String title) {
        find(quickActionMenu(), v -> v instanceof TextView && title.contentEquals(((TextView) v).getText())).performClick();
    }

    /** The dialog fragment under that tag, once its dialog exists. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        idleUntil("the dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The text of the message dialog under that tag, once it shows; then its OK is tapped. */
    public static String message(FragmentActivity activity, String tag) {
        DialogFragment d = dialog(activity, tag);
        String s = ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        return s;
    }
}
