package tv.dalbenia.android;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.dalbenia.android.host.Host;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    private static void dump(MainActivity main, String when) {
        System.out.println("== " + when);
        Fragment f = main.getCurrentFragment();
        System.out.println("  root frag " + f);
        ViewGroup root = (ViewGroup) main.findViewById(R.id.root_container);
        System.out.println("  root children " + root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) System.out.println("   child " + root.getChildAt(i) + " vis=" + root.getChildAt(i).getVisibility() + " n=" + (root.getChildAt(i) instanceof ViewGroup ? ((ViewGroup) root.getChildAt(i)).getChildCount() : -1));
        android.view.View cw = main.findViewById(R.id.content_wrapper);
        System.out.println("  welcome content " + (cw == null ? "none" : ((ViewGroup) cw).getChildCount()));
        System.out.println("  tabs " + main.getSupportActionBar().getTabCount() + " sel " + main.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = Host.signInToMain();
        main.onWindowFocusChanged(true);
        dump(main, "after sign in");
        Host.idle(3000);
        dump(main, "3s later");
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        Host.idle(500);
        dump(main, "search");
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
        Host.idle(500);
        dump(main, "my");
        Host.idle(3000);
        dump(main, "my 3s");
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0));
        Host.idle(3000);
        dump(main, "welcome 3s");
        main.switchTab(1, true);
        dump(main, "switchTab 1 at once");
        Host.idle(20);
        dump(main, "switchTab 1 20ms");
        Host.idle(1000);
        dump(main, "switchTab 1 1s");
        main.switchTab(3, true);
        Host.idle(1000);
        dump(main, "switchTab 3 1s");
    }
}
