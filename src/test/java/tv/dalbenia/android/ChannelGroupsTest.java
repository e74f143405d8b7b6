package tv.dalbenia.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.view.ChannelView;

@RunWith(RobolectricTestRunner.class)
public class ChannelGroupsTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
    }

    @Test
    public void groups() throws Exception {
        MainActivity main = Host.signInToMain();
        FragmentActivity groups = openGroups(main);
        enterPin(groups);
        ListView list = (ListView) groups.findViewById(android.R.id.list);
        addGroup(groups, list, "News");
        addGroup(groups, list, "Evening");
        // rename Evening
        list.getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("menu " + menu);
        shadowOf(menu).clickOnItem(0);
        Host.idle(200);
        input(groups, "message2", "Films");
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle(200);
        dump(list, "");
        groups.onBackPressed();
        Host.leave(groups);
        Host.idleUntil("saved", () -> backend.state.prefs.containsKey("dalbenia.userChannelLists"));
        System.out.println("prefs " + backend.state.prefs);
        Host.comeBack(main);

        groups = openGroups(main);
        ListView list2 = (ListView) groups.findViewById(android.R.id.list);
        Host.idleUntil("groups", () -> list2.getCount() == 3);
        list = list2;
        dump(list, "");
        list.performItemClick(list.getChildAt(1), 1, 1);
        FragmentActivity edit = (FragmentActivity) Host.launchNext(groups);
        Host.leave(groups);
        ListView rows = (ListView) edit.findViewById(android.R.id.list);
        Host.idleUntil("channels", () -> rows.getCount() > 3);
        row(rows, "Kids Planet").findViewById(R.id.btnAddToGroup).performClick();
        Host.idle(100);
        row(rows, "Dalbenia One").findViewById(R.id.btnAddToGroup).performClick();
        Host.idle(100);
        rows.setSelection(0);
        Host.idle(100);
        dump(rows, "");
        View dal1 = row(rows, "Dalbenia One"), kids = row(rows, "Kids Planet");
        View handle = dal1.findViewById(R.id.drag_handle);
        int x = handle.getLeft() + handle.getWidth() / 2, y = dal1.getTop() + dal1.getHeight() / 2;
        int to = kids.getTop() + kids.getHeight() / 2;
        touch(rows, MotionEvent.ACTION_DOWN, x, y);
        touch(rows, MotionEvent.ACTION_MOVE, x, y - 20);
        touch(rows, MotionEvent.ACTION_MOVE, x, to);
        touch(rows, MotionEvent.ACTION_UP, x, to);
        Host.idle(100);
        dump(rows, "");
        edit.onBackPressed();
        Host.leave(edit);
        Host.comeBack(groups);
        Host.idle(1000);
        System.out.println("prefs " + backend.state.prefs);
        groups.onBackPressed();
        Host.leave(groups);
        Host.comeBack(main);
        Host.idle(2000);
        System.out.println("prefs " + backend.state.prefs);
        main.getSupportActionBar().setSelectedNavigationItem(2);
        Host.idle(2000);
        Spinner sp = (Spinner) main.findViewById(R.id.spinner_favy_rc);
        System.out.println("spinner " + sp + " " + (sp == null ? "" : sp.getAdapter().getCount() + " " + sp.getAdapter().getItem(sp.getAdapter().getCount() - 1)));
    }

    static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        Host.idle(20);
    }

    static View row(ListView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View c = rows.getChildAt(i);
            if (c instanceof ChannelView && name.equals(((TextView) c.findViewById(R.id.channelName)).getText().toString())) return c;
        }
        throw new AssertionError("no row " + name);
    }

    static FragmentActivity openGroups(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_channels);
        FragmentActivity groups = (FragmentActivity) Host.launchNext(main);
        Host.leave(main);
        Host.idle(500);
        return groups;
    }

    static void enterPin(FragmentActivity a) {
        DialogFragment pin = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("passwordDialog-0");
        AlertDialog d = (AlertDialog) pin.getDialog();
        ((EditText) d.findViewById(R.id.password1)).setText("1234");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
    }

    static void addGroup(FragmentActivity groups, ListView list, String name) {
        list.performItemClick(list.getChildAt(list.getCount() - 1), list.getCount() - 1, 0);
        Host.idle(200);
        input(groups, "message-1", name);
    }

    static void input(FragmentActivity a, String tag, String text) {
        AlertDialog in = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) in.findViewById(R.id.message_dialog_input)).setText(text);
        in.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
    }

    static void dump(View v, String ind) {
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " y=" + v.getTop() + " h=" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
        }
    }

    static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "" + v.getId(); }
    }
}
