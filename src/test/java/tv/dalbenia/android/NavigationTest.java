/*
 * Drives the signed-in main screen under Robolectric to check navigation. Each action-bar tab must
 * swap in its dashboard fragment, and a welcome poster or a "My" section must open
 * PhoneDetailActivity with a matching title. The options menu must start the right screens and
 * toggle the parental lock, About must show the package version, and the Flurry log must record
 * sessions and events only while a key is enabled. Each test boots through Host in setUp and signs
 * in with Host.signInToMain. The select helper needs main.mMenu, so tests wait for the menu before
 * using it.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import eu.inmite.android.fw.helper.FlurryHelper;
import tv.dalbenia.android.fragments.ChannelsGroupsFragment;
import tv.dalbenia.android.fragments.DashboardAdapter;
import tv.dalbenia.android.fragments.DetailFragment;
import tv.dalbenia.android.fragments.DevicesFragment;
import tv.dalbenia.android.fragments.MyFragment;
import tv.dalbenia.android.fragments.MyMoviesFragment;
import tv.dalbenia.android.fragments.ParentalLockFragment;
import tv.dalbenia.android.fragments.UserSettingsFragment;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.view.MovieGridEntityView;

/** Jobs 6, 32, 38: the tabs, the action-bar menu, About, analytics. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Read when the test instance is created, so once per test method; used for resource strings
     * and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void tabsSwitchTheContentAndSectionsAndDetailsOpenWithTheirTitles() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.focus(main);
        // Supplies the fragment class expected for each tab index, which every selected tab is
        // checked against.
        DashboardAdapter tabs = DashboardAdapter.getInstance(app);
        assertEquals(4, main.getSupportActionBar().getTabCount());
        // Visits tabs 1, 2 and 3 and ends on 0, so the welcome screen is current when the poster
        // grid is searched below.
        for (int i : new int[] {1, 2, 3, 0}) {
            main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(i));
            // The idle gives the tab switch time to finish before the current fragment and the
            // container's child count are read.
            Host.idle(500);
            assertEquals(tabs.getFragmentClass(i), main.getCurrentFragment().getClass());
            // one screen at a time in the content
            assertEquals(1, ((ViewGroup) main.findViewById(R.id.root_container)).getChildCount());
        }

        // a detail from the welcome screen opens with its title; Back returns
        Predicate<View> poster = v -> v instanceof MovieGridEntityView;
        // The grid fills after the tab switch, so the test waits for a first MovieGridEntityView
        // before reading its title.
        Host.idleUntil("the welcome grid", () -> Host.find(main.findViewById(R.id.content_wrapper), poster) != null);
        View item = Host.find(main.findViewById(R.id.content_wrapper), poster);
        String title = ((TextView) item.findViewById(R.id.title)).getText().toString();
        item.performClick();
        PhoneDetailActivity detail = (PhoneDetailActivity) Host.launchNext(main);
        assertTrue(detail.getCurrentDetailFragment() instanceof DetailFragment);
        // The detail's title is awaited until it starts with a space, which is why it is trimmed
        // before being compared with the grid's title.
        Host.idleUntil("the detail's title", () -> detail.getSupportActionBar().getTitle().toString().startsWith(" "));
        // the grid shows "title (year)"
        assertTrue(title, title.startsWith(detail.getSupportActionBar().getTitle().toString().trim() + " ("));
        detail.onBackPressed();
        // isFinishing proves that Back closes the detail rather than only popping a fragment
        // inside it.
        assertTrue(detail.isFinishing());

        // a "My" section opens with its title; Up returns
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(3));
        // Both the MyFragment and its vTitleMyMovies view are awaited, since the fragment can be
        // current before that view exists.
        Host.idleUntil("the My overview", () -> main.getCurrentFragment() instanceof MyFragment
                && main.findViewById(R.id.vTitleMyMovies) != null);
        main.findViewById(R.id.vTitleMyMovies).performClick();
        PhoneDetailActivity section = (PhoneDetailActivity) Host.launchNext(main);
        assertTrue(section.getCurrentFragment() instanceof MyMoviesFragment);
        assertEquals(((TextView) section.findViewById(R.id.txtHeader)).getText().toString(),
                section.getSupportActionBar().getTitle().toString());
        // Up is simulated by passing a RoboMenuItem with android.R.id.home for the options panel
        // feature.
        section.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(section.isFinishing());
    }

    @Test
    public void menuItemsOpenTheirScreensAndTheLockToggles() throws Exception {
        MainActivity main = Host.signInToMain();
        // mMenu is set only once the options menu has been built, so every menu-driven test waits
        // for it first.
        Host.idleUntil("the menu", () -> main.mMenu != null);
        // The demo sign-in shows " (demo)" after the logout label.
        assertEquals(app.getString(R.string.menu_account_logout) + " (demo)",
                main.mMenu.findItem(R.id.menu_account_logout).getTitle().toString());

        select(main, R.id.menu_stb_remote);
        // The remote item starts RemoteControlActivity itself, not a PhoneDetailActivity.
        assertEquals(RemoteControlActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Each row pairs a menu item id with the fragment class PhoneDetailActivity must receive
        // in its "class" extra.
        Object[][] screens = {
                {R.id.menu_parental_config, ParentalLockFragment.class},
                {R.id.menu_channels, ChannelsGroupsFragment.class},
                {R.id.menu_devices, DevicesFragment.class},
                {R.id.menu_user_settings, UserSettingsFragment.class}};
        for (Object[] screen : screens) {
            select(main, (Integer) screen[0]);
            // getNextStartedActivity removes the recorded intent, so each pass reads only the
            // activity its own item started.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(PhoneDetailActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(screen[1], next.getSerializableExtra("class"));
        }

        // the demo subscriber starts locked: unlocking asks for the PIN, locking does not
        MenuItem lock = main.mMenu.findItem(R.id.menu_parental_lock);
        assertEquals(app.getString(R.string.parental_lock), lock.getTitle().toString());
        select(main, R.id.menu_parental_lock);
        // The PIN dialog is found by its fragment tag; unlocking from the locked start must have
        // shown it.
        DialogFragment pin = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("passwordDialog-0");
        assertNotNull(pin);
        ((EditText) pin.getDialog().findViewById(R.id.password1)).setText("1234");
        // No button is pressed, so typing "1234" alone is expected to unlock; the title then
        // switches to parental_unlock.
        Host.idleUntil("the unlocked icon", () -> app.getString(R.string.parental_unlock).equals(lock.getTitle().toString()));
        assertEquals(R.drawable.unlock, shadowOf(lock.getIcon()).getCreatedFromResId());
        // Locking again needs no PIN, so one more select flips the title and the icon back.
        select(main, R.id.menu_parental_lock);
        Host.idleUntil("the locked icon", () -> app.getString(R.string.parental_lock).equals(lock.getTitle().toString()));
        assertEquals(R.drawable.lock, shadowOf(lock.getIcon()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() throws Exception {
        MainActivity main = Host.signInToMain();
        Host.idleUntil("the menu", () -> main.mMenu != null);
        select(main, R.id.help_about);
        // The About dialog is the AlertDialog held by the fragment tagged "aboutDialog".
        AlertDialog about = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("aboutDialog")).getDialog();
        assertTrue(about.isShowing());
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        // Only the prefix "versionName (versionCode, " is checked; what follows the comma may be
        // anything.
        assertTrue(version, version.startsWith(pkg.versionName + " (" + pkg.versionCode + ", "));
    }

    @Test
    public void analyticsReachFlurryOnlyWithAKey() throws Exception {
        // no key in the resources: only the user id, which the session's configuration sets directly
        MainActivity main = Host.signInToMain();
        Host.focus(main);
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
        Host.idle(200);
        // With no key, only this line is expected, and the demo session supplies the id.
        String user = "user demo-DALNET-DAL-100234\n";
        assertEquals(user, flurryLog());

        // a build with a key: sessions follow the screens, tab taps are events
        FlurryHelper.enable("key");
        try {
            // Leaving and coming back logs a session end and then a session start for
            // MainActivity; selecting tab 0 then logs the "welcome-tapped" event.
            Host.leave(main);
            Host.comeBack(main);
            main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0));
            Host.idle(200);
        } finally {
            FlurryHelper.enable(null);
        }
        // The whole log is compared, so both the order and the absence of any extra entry are
        // checked.
        assertEquals(user + "session end MainActivity\nsession start MainActivity\nevent welcome-tapped\n", flurryLog());
    }

    /**
     * Joins every message logged under the "FlurryAgent" tag, each followed by a newline: messages
     * "a" and "b" give "a\nb\n", and no messages give "".
     */
    private static String flurryLog() {
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg + "\n").reduce("", String::concat);
    }

    /**
     * Passes the menu item with this id to onOptionsItemSelected, as a tap would, then idles 50
     * ms. It needs main.mMenu built; an id missing from the menu passes a null item.
     */
    private static void select(MainActivity main, int id) {
        main.onOptionsItemSelected(main.mMenu.findItem(id));
        Host.idle(50);
    }
}
