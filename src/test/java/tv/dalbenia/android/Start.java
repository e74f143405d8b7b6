/*
 * Runs the app once end to end and records what it shows: backend and set-top box first, then the
 * launcher's activity, the demo sign-in, and a wait until the welcome content exists. The screen
 * is drawn into a bitmap and its visible texts are printed depth first. Native graphics and the
 * fixed 360x640 dp xhdpi qualifiers give real pixels at a set size.
 */
package tv.dalbenia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import tv.dalbenia.android.host.Host;

/**
 * The start: the app from its launcher, under Robolectric as its host, against the backend
 * stand-in. It signs in with the demo account, opens the welcome screen, writes a PNG of the screen
 * to target/screens/ and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer backend = Host.boot();
        // the service's AMQP broker (stubs/broker/rabbitmq.sh) and the subscriber's set-top box
        Host.startSetTopBox(backend);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent's component, not a name in the test; the cast
        // on the next line still expects LoginActivity.
        Activity login = Host.launch(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch);
        Host.signIn((LoginActivity) login, "demo", "demo");
        Host.idleUntil("sign-in", login::isFinishing);

        Activity main = Host.launchNext(login);
        // The welcome screen counts as shown once content_wrapper exists with at least one child;
        // the fixed idle after it lets later loads land before the shot.
        Host.idleUntil("the welcome screen", () -> main.findViewById(R.id.content_wrapper) != null
                && ((ViewGroup) main.findViewById(R.id.content_wrapper)).getChildCount() > 0);
        Host.idle(2000);
        shot(main, "welcome");
        printTexts(main.getWindow().getDecorView(), "");
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's layout, so the 360x640 dp window at xhdpi's factor of 2
        // gives a 720x1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run; an existing directory is left as is.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    /**
     * Walks the tree depth first in child order; an invisible or gone view hides its whole
     * subtree. indent passes down unchanged, so every line prints flush.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their non-empty text prints as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
