/*
 * Drives the device list, the parental lock, the parental settings and the user settings through
 * the screens and dialogs a user sees, against a fresh BackendServer per test. Screens open from
 * menu items as PhoneDetailActivity. The tests tap list rows and dialog buttons, then compare the
 * app's AppSettingsService values and stored preferences with backend.state. The helpers find
 * dialogs by their fragment tags and read list rows, dialog items and settings by title. unused
 * simulates idle minutes: it moves the stored last-use time back and advances the main looper's
 * clock by the same amount.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.HashUtils;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

/** Jobs 28-31: devices, the parental lock, the parental settings, the user settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared by the helpers for services, strings, preferences and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        // Host.boot serves a new backend state for each test.
        backend = Host.boot();
    }

    @Test
    public void devicesAreListedRenamedAndRemoved() throws Exception {
        PhoneDetailActivity screen = open(Host.signInToMain(), R.id.menu_devices);
        // The list has six rows: two section separators and four devices.
        ListView list = devices(screen, 6);
        assertEquals("[Set-top boxes, Living room, This device, Other devices, Kitchen tablet, Unnamed device]", rows(list).toString());

        // the set-top box is renamed by its account code, and the subscription read again
        tap(list, 1);
        // The rename dialog, tagged "message1", is prefilled with the current name.
        input(screen, "message1", "Living room", "Den");
        // The new name shows only after the app reads the subscription's set-top box accounts
        // again, and the server and the list row then agree.
        Host.idleUntil("the box's new name", () -> "Den".equals(SL.get(app, ServerApiService.class).getAllSubscriptionStbAccounts().get(0).deviceName));
        assertEquals("Den", backend.state.stbAccounts.get(0).get("deviceName").asText());
        assertEquals("Den", rows(list).get(1));

        // another device offers its menu: removed at the server and from the list
        tap(list, 4);
        // A tap on another device opens a menu as the latest AlertDialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Rename, Remove]", items(menu).toString());
        // Item 1 is Remove.
        shadowOf(menu).clickOnItem(1);
        Host.idleUntil("the removal", () -> "Device removed".equals(ShadowToast.getTextOfLatestToast()));
        // The server's device list keeps one entry, and the removed device's row is gone from the
        // app's list.
        assertEquals(1, backend.state.devices.size());
        assertEquals("[Set-top boxes, Den, This device, Other devices, Unnamed device]", rows(list).toString());
    }

    @Test
    public void thisDeviceIsRenamedButNotRemovedAndRowsNeedNoSetTopBox() throws Exception {
        // With no set-top box accounts, the list has no set-top box section, so it starts with
        // this device.
        backend.state.stbAccounts.removeAll();
        // this phone is paired through the link the set-top box shows
        LoginActivity login = Host.launch(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(backend.baseUrl + "/pair?pairing_pin=4321")));
        // Sign-in starts from a pairing link, not from a main intent.
        Host.signIn(login, "demo", "demo");
        Host.idleUntil("sign-in", login::isFinishing);
        MainActivity main = (MainActivity) Host.launchNext(login);
        Host.idleUntil("the session to load", ProjectBaseActivity::isLoadedAfterStart);
        PhoneDetailActivity screen = open(main, R.id.menu_devices);
        // Five rows: two separators and three devices.
        ListView list = devices(screen, 5);
        assertEquals("[This device, robolectric, Other devices, Kitchen tablet, Unnamed device]", rows(list).toString());

        // this device: a tap renames it at once, its menu has no removal
        tap(list, 1);
        input(screen, "message1", "robolectric", "My phone");
        // This device is entry 2 in the server's device list.
        Host.idleUntil("the new name", () -> "My phone".equals(backend.state.devices.get(2).get("deviceName").asText()));
        // A long click opens the device's menu instead of the rename dialog.
        list.getChildAt(1).performLongClick();
        assertEquals("[Rename]", items(ShadowAlertDialog.getLatestAlertDialog()).toString());
        // Dismissed so that the next latest dialog is a new one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the first other device right after this one offers its menu
        tap(list, 3);
        assertEquals("[Rename, Remove]", items(ShadowAlertDialog.getLatestAlertDialog()).toString());
    }

    @Test
    public void theLockTogglesWithThePinAndReengagesAfterTheAutoLockTime() throws Exception {
        MainActivity main = Host.signInToMain();
        // the subscriber's choice in the parental settings: lock again after 5 minutes
        settings().setParentAutoLock("5");
        // the channels tab: the locked channel shows its lock
        Host.focus(main);
        // Tab 2 is the channels list.
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        Host.idleUntil("the TV tab", () -> main.findViewById(R.id.fragment_basic_list_listview) != null);
        ListView channels = (ListView) main.findViewById(R.id.fragment_basic_list_listview);
        // The list shows eight channels.
        Host.idleUntil("the channels", () -> channels.getCount() == 8);
        // Selecting row 6 scrolls the locked channel into view, and the short idle lets the list
        // lay it out.
        channels.setSelection(6);
        Host.idle(50);
        assertEquals(View.VISIBLE, cinemaLock(channels));

        // unlocking asks for the PIN: a wrong one is refused
        menu(main, R.id.menu_parental_lock);
        // While locked, the menu item asks for the PIN.
        AlertDialog pin = pinDialog(main);
        ((EditText) pin.findViewById(R.id.password1)).setText("0000");
        // A wrong PIN leaves the lock on: the confirm click keeps the dialog open and shows the
        // error image.
        Host.idle(600);
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pin.isShowing());
        assertEquals(View.VISIBLE, pin.findViewById(R.id.passwordImage1).getVisibility());
        assertTrue(locked());
        ((EditText) pin.findViewById(R.id.password1)).setText("1234");
        // The right PIN unlocks as soon as it is typed, with no button press, and closes the
        // dialog.
        Host.idleUntil("the unlock", () -> !locked());
        assertFalse(pin.isShowing());
        Host.idleUntil("the channels shown again", () -> cinemaLock(channels) == View.GONE);

        // locking needs no PIN
        menu(main, R.id.menu_parental_lock);
        // Locking takes effect at once and opens no PIN dialog.
        assertTrue(locked());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("passwordDialog-0"));
        Host.idleUntil("the channels locked again", () -> cinemaLock(channels) == View.VISIBLE);

        // unlocked again, the lock comes back five minutes after the last use
        menu(main, R.id.menu_parental_lock);
        ((EditText) pinDialog(main).findViewById(R.id.password1)).setText("1234");
        Host.idleUntil("the unlock", () -> !locked());
        // With a 5-minute lock the timing runs like this. After 4 idle minutes the tab change
        // counts as use, so another 4 minutes leave it unlocked. Two more make 6 minutes since the
        // last use, and the lock is on again.
        unused(4);
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(0));
        unused(4);
        assertFalse(locked());
        unused(2);
        assertTrue(locked());
        // Once locked, the menu item shows the lock title again.
        assertEquals(app.getString(R.string.parental_lock), main.mMenu.findItem(R.id.menu_parental_lock).getTitle().toString());
    }

    @Test
    public void parentalSettingsAreSavedToTheServerAndTheNewPinUnlocks() throws Exception {
        // The settings screen opens only after the PIN dialog is answered.
        PhoneDetailActivity screen = open(Host.signInToMain(), R.id.menu_parental_config);
        // the screen asks for the PIN first
        ((EditText) pinDialog(screen).findViewById(R.id.password1)).setText("1234");
        // The settings list exists once the PIN dialog fragment is gone.
        Host.idleUntil("the settings", () -> screen.getSupportFragmentManager().findFragmentByTag("passwordDialog-0") == null);
        ListView list = (ListView) screen.getCurrentFragment().getView().findViewById(android.R.id.list);

        // listing audience: the playback choices reach up to it
        pick(list, "Show content for", 1);
        // Choosing listing audience 1 saves OVER_12 for listing and also lowers playback to
        // OVER_12 at the server.
        Host.idleUntil("the audiences saved", () -> "OVER_12".equals(backend.state.listingAudience));
        assertEquals("OVER_12", backend.state.playbackAudience);
        ListPreference playback = (ListPreference) preference(list, "Play without PIN");
        assertEquals("Up to 12 years", playback.getSummary());
        // Playback offers two entries, none above the listing audience.
        assertEquals(2, playback.getEntries().length);
        // Choice 0 is NOT_RATED.
        pick(list, "Play without PIN", 0);
        // the app keeps it once the server took it
        Host.idleUntil("the playback audience saved", () -> "NOT_RATED".equals(backend.state.playbackAudience)
                && "NOT_RATED".equals(settings().getParentalPlaybackAudience()));
        assertEquals("NOT_RATED", settings().getParentalPlaybackAudience());

        // Tapping the checkbox row turns on hiding locked content entirely.
        tap(list, position(list, "Hide locked content"));
        assertTrue(settings().getParentalDontShowLocksHideEntirely());
        // Choice 1 is 5 minutes, stored as 5 × 60 × 1000 = 300000 ms.
        pick(list, "Lock again after", 1);
        assertEquals(5 * 60 * 1000, settings().getParentalAutoLockTimeInMs());

        // a new PIN, typed twice
        tap(list, position(list, "Change PIN"));
        // The change dialog has its own tag, separate from the unlock dialog's.
        AlertDialog change = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("passwordChangeDialog-0")).getDialog();
        ((EditText) change.findViewById(R.id.password1)).setText("5678");
        ((EditText) change.findViewById(R.id.password2)).setText("5678");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast confirms that the server accepted the new PIN.
        Host.idleUntil("the PIN changed", () -> "PIN changed".equals(ShadowToast.getTextOfLatestToast()));

        // the next unlock takes the new PIN only
        menu(screen, R.id.menu_parental_lock);
        // Unlocking compares against the stored hash, so the test waits until the new PIN's MD5 is
        // stored before typing.
        AlertDialog pin = pinDialog(screen);
        // the app keeps the new PIN once the server took it
        Host.idleUntil("the new PIN", () -> HashUtils.md5("5678").equals(settings().getParentalPinHash()));
        ((EditText) pin.findViewById(R.id.password1)).setText("1234");
        // The old PIN no longer unlocks, even after waiting.
        Host.idle(600);
        assertTrue(locked());
        ((EditText) pin.findViewById(R.id.password1)).setText("5678");
        Host.idleUntil("the unlock", () -> !locked());
    }

    @Test
    public void userSettingsKeepTheConnectionWarningAndShowTheVersion() throws Exception {
        MainActivity main = Host.signInToMain();
        // The build time becomes the time of the fake package file's dex entry, which the version
        // summary reads.
        installedApk(new GregorianCalendar(2026, Calendar.MARCH, 14, 12, 0).getTimeInMillis());
        PhoneDetailActivity screen = open(main, R.id.menu_user_settings);
        ListView list = (ListView) screen.getCurrentFragment().getView().findViewById(android.R.id.list);
        // The summary is the version name, a hyphen, and the dex entry's day as day.month.year.
        assertEquals("1.0-14.03.2026", preference(list, "Version").getSummary().toString());
        String warning = app.getString(R.string.pref_connection_warning);
        // The connection warning is on at first, and a tap clears it in the settings service.
        assertTrue(((CheckBoxPreference) preference(list, warning)).isChecked());
        tap(list, position(list, warning));
        assertFalse(settings().getConnectionChangedWarning());

        // kept when the screen opens again
        screen.finish();
        // The old screen is finished and left, so the next open builds the settings anew from what
        // was stored.
        Host.leave(screen);
        screen = open(main, R.id.menu_user_settings);
        list = (ListView) screen.getCurrentFragment().getView().findViewById(android.R.id.list);
        assertFalse(((CheckBoxPreference) preference(list, warning)).isChecked());
    }

    @Test
    public void aNewPinNeedsTheServersOldOneAndTwoEqualEntriesOfDigits() throws Exception {
        // The app knows PIN 1234, while the server now holds a different hash.
        PhoneDetailActivity screen = open(Host.signInToMain(), R.id.menu_parental_config);
        // meanwhile the PIN was changed on the set-top box: the app still knows the old one
        backend.state.parentalPinHash = HashUtils.md5("4321");
        ((EditText) pinDialog(screen).findViewById(R.id.password1)).setText("1234");
        // The app's stored PIN still opens the settings screen.
        Host.idleUntil("the settings", () -> screen.getSupportFragmentManager().findFragmentByTag("passwordDialog-0") == null);
        ListView list = (ListView) screen.getCurrentFragment().getView().findViewById(android.R.id.list);
        tap(list, position(list, "Change PIN"));
        AlertDialog change = (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("passwordChangeDialog-0")).getDialog();
        // Each entry is a new PIN, its repeat, and the error the dialog must show: too short, not
        // digits, not matching.
        Object[][] refused = {{"12", "12", R.string.passwordTooShort}, {"12a4", "12a4", R.string.passwordNotNumber},
                {"5678", "5679", R.string.passwordsNotMatching}};
        for (Object[] entry : refused) {
            ((EditText) change.findViewById(R.id.password1)).setText((String) entry[0]);
            ((EditText) change.findViewById(R.id.password2)).setText((String) entry[1]);
            // A refused entry keeps the dialog open and sets the error text.
            change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(change.isShowing());
            assertEquals(app.getString((Integer) entry[2]), ((TextView) change.findViewById(R.id.passwordErrorMsg)).getText().toString());
        }
        ((EditText) change.findViewById(R.id.password2)).setText("5678");
        // password1 still holds 5678 from the last entry, so the pair now matches and goes to the
        // server, which refuses it because it holds the other PIN.
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil("the refusal", () -> "Changing the PIN failed".equals(ShadowToast.getTextOfLatestToast()));
        // The server's PIN is unchanged.
        assertEquals(HashUtils.md5("4321"), backend.state.parentalPinHash);

        // unlocking reads the server's PIN first
        menu(screen, R.id.menu_parental_lock);
        AlertDialog pin = pinDialog(screen);
        // Opening the unlock dialog makes the app read the server's PIN hash, after which that PIN
        // unlocks.
        Host.idleUntil("the server's PIN", () -> HashUtils.md5("4321").equals(settings().getParentalPinHash()));
        ((EditText) pin.findViewById(R.id.password1)).setText("4321");
        Host.idleUntil("the unlock", () -> !locked());
    }

    @Test
    public void aPinOfTheLengthThatTheServerSetsUnlocks() throws Exception {
        ((ObjectNode) backend.state.data.get("configuration")).put("parentalPinLength", 6);
        // The configuration is changed before sign-in so the app picks up the six-digit length; a
        // six-digit PIN then unlocks on typing.
        backend.state.parentalPinHash = HashUtils.md5("123456");
        MainActivity main = Host.signInToMain();
        menu(main, R.id.menu_parental_lock);
        ((EditText) pinDialog(main).findViewById(R.id.password1)).setText("123456");
        Host.idleUntil("the unlock", () -> !locked());
    }

    @Test
    public void itemsAreLockedAboveTheAudiencesAndNothingIsBeforeTheyAreKnown() throws Exception {
        MovieEntity adult = new MovieEntity();
        adult.audience = "OVER_18";
        MovieEntity teen = new MovieEntity();
        teen.audience = "OVER_15";
        // no subscription configuration yet
        assertFalse(ParentalControl.checkEntityForPlay(app, adult));
        // Before any sign-in, both checks return false for an OVER_18 item.
        assertFalse(ParentalControl.checkEntity(app, adult));

        // the demo subscriber: everything listed, played without the PIN up to 15 years
        Host.signInToMain();
        // For the demo subscriber, listing locks nothing. The play check is true for OVER_18 but
        // false for OVER_15, which is within the playback audience.
        assertFalse(ParentalControl.checkEntity(app, adult));
        assertTrue(ParentalControl.checkEntityForPlay(app, adult));
        assertFalse(ParentalControl.checkEntityForPlay(app, teen));
    }

    // ---- helpers

    /** The system's part: the installed package file, its classes.dex built at this time. */
    private void installedApk(long built) throws IOException {
        // Removed when the JVM exits.
        File apk = File.createTempFile("installed", ".apk");
        apk.deleteOnExit();
        // A zip holding one empty classes.dex entry whose time is the given build time.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry dex = new ZipEntry("classes.dex");
            dex.setTime(built);
            zip.putNextEntry(dex);
            zip.closeEntry();
        }
        // The shadow package info then points the app's source directory at this file.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
    }

    /**
     * Selecting the menu item starts the next activity, which Host.launchNext brings up.
     */
    private static PhoneDetailActivity open(MainActivity main, int menuItem) throws Exception {
        menu(main, menuItem);
        return (PhoneDetailActivity) Host.launchNext(main);
    }

    /**
     * Waits until the activity has its menu field, then selects the item directly; the short idle
     * lets posted work run.
     */
    private static void menu(ProjectBaseActivity activity, int item) {
        Host.idleUntil("the menu", () -> activity.mMenu != null);
        activity.onOptionsItemSelected(activity.mMenu.findItem(item));
        Host.idle(50);
    }

    private static AlertDialog pinDialog(FragmentActivity activity) {
        // The unlock dialog is the fragment tagged "passwordDialog-0"; its AlertDialog holds the
        // fields and buttons.
        Host.idleUntil("the PIN dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("passwordDialog-0") != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("passwordDialog-0")).getDialog();
    }

    /**
     * Minutes pass without use. The app measures them on the wall clock, which a test can't move:
     * its last-use stamp is moved back as far instead, while its timers run on the looper's clock.
     */
    private void unused(int minutes) {
        // Mode 0 is private. The stamp moves back by minutes × 60000 ms, for example 240000 ms for
        // 4 minutes; a missing stamp counts as 0.
        android.content.SharedPreferences config = app.getSharedPreferences("config", 0);
        config.edit().putLong("cfg_lastUseTimestamp", config.getLong("cfg_lastUseTimestamp", 0) - minutes * 60000L).commit();
        // Advancing the looper's clock fires the app's timers that are due within these minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private boolean locked() {
        return settings().isParentalLockLocked();
    }

    private AppSettingsService settings() {
        return SL.get(app, AppSettingsService.class);
    }

    /**
     * Row 6 must be the cinema channel and on screen. Its child index is 6 minus the first visible
     * position, for example 3 when row 3 is the first visible.
     */
    private static int cinemaLock(ListView channels) {
        int at = 6 - channels.getFirstVisiblePosition();
        assertEquals("cinema", ((MovieEntity) channels.getItemAtPosition(6)).channelKey);
        return channels.getChildAt(at).findViewById(R.id.channelLock).getVisibility();
    }

    private static ListView devices(PhoneDetailActivity screen, int rows) {
        ListView list = (ListView) screen.getCurrentFragment().getView().findViewById(android.R.id.list);
        // Waits for the adapter and the expected row count, since the rows come in after the
        // screen opens.
        Host.idleUntil("the devices", () -> list.getAdapter() != null && list.getCount() == rows);
        return list;
    }

    /** The texts the device rows show: a separator's caption, a device's name. */
    private static List<String> rows(ListView list) {
        // Each row is built fresh from the adapter with no view to reuse, so off-screen rows are
        // read too. A device row has device_name; otherwise the separator text is used.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.device_name);
            texts.add((name != null ? name : (TextView) row.findViewById(R.id.separator)).getText().toString());
        }
        return texts;
    }

    private static void tap(ListView list, int position) {
        // The clicked view is the on-screen child for the adapter position, offset by the first
        // visible position.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        Host.idle(50);
    }

    private static void input(FragmentActivity activity, String tag, String shown, String typed) {
        // Checks the prefilled text before typing and confirming, so a wrong starting value fails
        // here.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        EditText input = (EditText) dialog.findViewById(R.id.message_dialog_input);
        assertEquals(shown, input.getText().toString());
        input.setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
    }

    /**
     * The menu's item titles in order, read through the dialog's list view.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            titles.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    /**
     * The first Preference whose title equals the text; contentEquals compares the CharSequence
     * title. A missing title fails the test with an AssertionError.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Preference && title.contentEquals(((Preference) list.getItemAtPosition(i)).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    private static Preference preference(ListView list, String title) {
        return (Preference) list.getItemAtPosition(position(list, title));
    }

    /** Taps a list setting and the choice at this index in its dialog. */
    private static void pick(ListView list, String title, int choice) {
        // The choice index is the choice's position in the list dialog that the tap opened.
        tap(list, position(list, title));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Host.idle(50);
    }
}
