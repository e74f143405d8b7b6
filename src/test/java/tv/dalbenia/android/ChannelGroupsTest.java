package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.view.ChannelView;

/** Favourite channel groups (menu channels) and the PIN in front of the channel settings. */
@RunWith(RobolectricTestRunner.class)
public class ChannelGroupsTest {

    static final String GROUPS_PREF = "dalbenia.userChannelLists";

    private BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
    }

    @Test
    public void groupsAreMadeEditedAndSavedForTheTvScreens() throws Exception {
        MainActivity main = Host.signInToMain();
        // the app's word that a save of the groups reached the server, and what the watched list showed then
        ListView[] watched = new ListView[1];
        List<Object> shownAtSave = new ArrayList<>();
        Handler.Callback saved = message -> {
            shownAtSave.add(watched[0].getAdapter());
            return false;
        };
        SL.get(main, GlobalHandlerService.class).addListener(R.id.app_message_update_favorite_channels_list, saved);
        Spinner tvGroups = openTvTab(main);
        Host.idleUntil("the TV tab's groups", () -> items(tvGroups).equals(List.of("All channels")));

        // the settings are locked: the PIN first, then the list with its two fixed rows
        FragmentActivity groups = openGroups(main);
        ListView list = (ListView) groups.findViewById(android.R.id.list);
        unlock(groups, list, 2);
        addGroup(groups, list, "News");
        addGroup(groups, list, "Evening");
        contextMenu(list, 2, "Rename");
        input(groups, "message2", "Films");

        // the group just made is filled in the same visit: ticked channels first, in the order they are dragged to
        list.performItemClick(list.getChildAt(2), 2, 2);
        FragmentActivity edit = (FragmentActivity) Host.launchNext(groups);
        ListView rows = (ListView) edit.findViewById(android.R.id.list);
        watched[0] = rows;
        Host.cover(groups);
        assertEquals("Films", edit.getTitle().toString());
        awaitReload(shownAtSave, 1, rows);
        Host.idleUntil("the channels", () -> rows.getCount() == 10);
        row(rows, "Kids Planet").findViewById(R.id.btnAddToGroup).performClick();
        row(rows, "Dalbenia One").findViewById(R.id.btnAddToGroup).performClick();
        Host.idle(100);
        assertEquals(List.of("Channels in group", "Kids Planet", "Dalbenia One", "Other channels"), items(rows).subList(0, 4));
        drag(rows, row(rows, "Dalbenia One").findViewById(R.id.drag_handle), row(rows, "Kids Planet"), 0);
        assertEquals(List.of("Channels in group", "Dalbenia One", "Kids Planet", "Other channels"), items(rows).subList(0, 4));
        watched[0] = list;
        edit.onBackPressed();
        Host.leave(edit);
        Host.comeBack(groups);
        awaitReload(shownAtSave, 2, list);
        // a new group under a name already taken leaves that group and its channels as they are
        addGroup(groups, list, "Films");

        // a delete back on the groups screen keeps the channels just ticked; the TV tab shows the group
        contextMenu(list, 1, "Delete");
        assertEquals(List.of("All channels", "Films", "Add new group…"), items(list));
        groups.onBackPressed();
        Host.leave(groups);
        Host.idleUntil("the groups saved", () -> !backend.state.prefs.get(GROUPS_PREF).contains("News"));
        assertEquals("{\"userChannelLists\":{\"Films\":[\"dal1\",\"kids\"]}}", backend.state.prefs.get(GROUPS_PREF));
        Host.comeBack(main);
        Host.idleUntil("the TV tab's groups", () -> items(tvGroups).equals(List.of("All channels", "Films")));
        SL.get(main, GlobalHandlerService.class).removeListener(R.id.app_message_update_favorite_channels_list, saved);
    }

    /** Waits for the app's word of the n-th save of the groups, then for the list to show the lists loaded after it. */
    private static void awaitReload(List<Object> shownAtSave, int n, ListView list) {
        Host.idleUntil("save " + n + " of the groups", () -> shownAtSave.size() == n);
        Host.idleUntil("the lists loaded afresh", () -> list.getAdapter() != shownAtSave.get(n - 1));
    }

    @Test
    public void theLockedSettingsAndAChannelsLockWantThePin() throws Exception {
        MainActivity main = Host.signInToMain();
        AppSettingsService settings = SL.get(main, AppSettingsService.class);

        // a wrong PIN keeps the dialog and the lock; cancelling leaves the screen
        FragmentActivity groups = openGroups(main);
        AlertDialog pin = enterPin(groups, "9999");
        assertTrue(pin.isShowing());
        assertTrue(settings.isParentalLockLocked());
        pin.cancel();
        Host.idle(100);
        assertTrue(groups.isFinishing());
        Host.leave(groups);

        // once unlocked the line-up opens; when the lock engages again, a channel's lock asks for the PIN
        Host.comeBack(main);
        groups = openGroups(main);
        enterPin(groups, "1234");
        assertFalse(settings.isParentalLockLocked());
        FragmentActivity all = openLineup(groups);
        ListView rows = (ListView) all.findViewById(android.R.id.list);
        shadowOf(all).clickMenuItem(R.id.menu_parental_lock);
        Host.idle(100);
        assertTrue(settings.isParentalLockLocked());
        CheckBox lock = (CheckBox) row(rows, "Sport Arena").findViewById(R.id.btnLock);
        lock.performClick();
        Host.idle(100);
        assertFalse(lock.isChecked());
        assertNotNull(all.getSupportFragmentManager().findFragmentByTag("passwordDialog-0"));
        assertFalse(SL.get(main, tv.dalbenia.android.services.ChannelInfoService.class).getLockedChannels().contains("sport"));
    }

    @Test
    public void anEditKeepsOnlyKnownTickedChannelsAndAFailedSaveIsShown() throws Exception {
        backend.state.prefs.put(GROUPS_PREF, "{\"userChannelLists\":{\"Films\":[\"gone\",\"kids\",\"dal1\"]}}");
        MainActivity main = Host.signInToMain();
        FragmentActivity groups = openGroups(main);
        ListView list = (ListView) groups.findViewById(android.R.id.list);
        Object unlocked = unlock(groups, list, 3);
        list.performItemClick(list.getChildAt(1), 1, 1);
        FragmentActivity edit = (FragmentActivity) Host.launchNext(groups);
        Host.cover(groups);
        ListView rows = (ListView) edit.findViewById(android.R.id.list);
        Host.idleUntil("the channels", () -> rows.getCount() == 10);
        assertEquals(List.of("Channels in group", "Kids Planet", "Dalbenia One", "Other channels"), items(rows).subList(0, 4));
        row(rows, "Kids Planet").findViewById(R.id.btnAddToGroup).performClick();
        Host.idle(100);
        edit.onBackPressed();
        Host.leave(edit);
        Host.idleUntil("the group saved", () -> !backend.state.prefs.get(GROUPS_PREF).contains("kids"));
        assertEquals("{\"userChannelLists\":{\"Films\":[\"dal1\"]}}", backend.state.prefs.get(GROUPS_PREF));

        // the server is gone: the new group is not saved and the user is told
        Host.comeBack(groups);
        Host.idleUntil("the groups loaded after the save", () -> list.getAdapter() != unlocked);
        backend.stop();
        addGroup(groups, list, "Late");
        groups.onBackPressed();
        Host.leave(groups);
        Host.idleUntil("the toast", () -> "Saving the channel groups failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The TV tab of a phone: the channel list with its group spinner. */
    static Spinner openTvTab(MainActivity main) {
        Host.focus(main);
        main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
        Host.idleUntil("the TV tab", () -> main.findViewById(R.id.spinner_favy_rc) != null);
        return (Spinner) main.findViewById(R.id.spinner_favy_rc);
    }

    /** Menu "channels": the groups screen, in front of the main screen. */
    static FragmentActivity openGroups(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_channels);
        FragmentActivity groups = (FragmentActivity) Host.launchNext(main);
        Host.cover(main);
        return groups;
    }

    /** The line-up: the groups screen's first row opens it in front, with its channels shown. */
    static FragmentActivity openLineup(FragmentActivity groups) throws Exception {
        ListView list = (ListView) groups.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FragmentActivity all = (FragmentActivity) Host.launchNext(groups);
        Host.cover(groups);
        ListView rows = (ListView) all.findViewById(android.R.id.list);
        Host.idleUntil("the channels", () -> rows.getCount() == 8);
        return all;
    }

    /**
     * The right PIN, once the locked screen shows its groups; the unlock loads them again.
     * Returns what the list shows then.
     */
    private static Object unlock(FragmentActivity groups, ListView list, int rows) {
        Host.idleUntil("the groups", () -> list.getCount() == rows);
        Object locked = list.getAdapter();
        enterPin(groups, "1234");
        Host.idleUntil("the groups loaded again", () -> list.getAdapter() != locked);
        return list.getAdapter();
    }

    static AlertDialog enterPin(FragmentActivity activity, String pin) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("passwordDialog-0");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((EditText) d.findViewById(R.id.password1)).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        return d;
    }

    static void addGroup(FragmentActivity groups, ListView list, String name) {
        int add = list.getCount() - 1;
        list.performItemClick(list.getChildAt(add - list.getFirstVisiblePosition()), add, add);
        Host.idle(100);
        input(groups, "message-1", name);
    }

    static void input(FragmentActivity activity, String tag, String text) {
        AlertDialog d = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) d.findViewById(R.id.message_dialog_input)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    /** A long press on a row and a choice in the context menu it opens. */
    static void contextMenu(ListView list, int position, String choice) {
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> choices = items(menu.getListView());
        shadowOf(menu).clickOnItem(choices.indexOf(choice));
        Host.idle(100);
    }

    /** The user's finger: down on a row (or its handle), held for longPressMs, moved onto another row, up. */
    static void drag(ListView list, View grip, View onto, long longPressMs) {
        View row = grip;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int x = row.getLeft() + (grip == row ? 0 : grip.getLeft()) + grip.getWidth() / 2;
        int y = row.getTop() + row.getHeight() / 2;
        int to = onto.getTop() + onto.getHeight() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        Host.idle(longPressMs);
        touch(list, MotionEvent.ACTION_MOVE, x, (y + to) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
        Host.idle(100);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        Host.idle(20);
    }

    /** The shown channel row with this name. */
    static View row(ListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            if (v instanceof ChannelView && name.contentEquals(((TextView) v.findViewById(R.id.channelName)).getText())) {
                return v;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** What the rows of a list or spinner say (a channel row: its name). */
    static List<String> items(android.widget.AdapterView<?> view) {
        List<String> items = new ArrayList<>();
        Adapter adapter = view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            items.add(item instanceof tv.dalbenia.android.model.Channel ? ((tv.dalbenia.android.model.Channel) item).name : String.valueOf(item));
        }
        return items;
    }
}
