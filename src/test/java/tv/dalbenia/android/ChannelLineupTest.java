/*
 * Drives the channel line-up screen end to end against a backend started by Host.boot. After the
 * PIN, it drags rows into a new order, locks a channel and leaves the screen. It then checks the
 * channel numbers and parental flags the server received. With the parental lock turned on again,
 * it checks that the TV tab masks the locked channel and asks for the PIN on a tap. The programme
 * guide must stack channel headers in the new order, with the locked one hidden. The helpers read
 * the shown rows, the adapter's cursor, the server's subscription records and the guide's headers.
 */
package tv.dalbenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalbenia.android.ChannelGroupsTest.drag;
import static tv.dalbenia.android.ChannelGroupsTest.row;

import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import tv.dalbenia.android.api.model.MovieEntity;
import eu.inmite.android.widgets.ScrollGrid;
import tv.dalbenia.android.host.Host;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.view.ProgramChannelHeader;

/** The channel line-up (menu channels, "All channels"): the channels' order and their parental locks. */
@RunWith(RobolectricTestRunner.class)
public class ChannelLineupTest {

    /**
     * Recreated for every test in setUp; its state records what the app sent to the server.
     */
    private BackendServer backend;

    @Rule
    public final TestRule end = Host.end();

    @Before
    public void setUp() throws Exception {
        backend = Host.boot();
    }

    @Test
    public void channelsAreReorderedAndLockedThenShownSoInTheGuide() throws Exception {
        MainActivity main = Host.signInToMain();
        FragmentActivity groups = ChannelGroupsTest.openGroups(main);
        ChannelGroupsTest.enterPin(groups, "1234");
        FragmentActivity all = ChannelGroupsTest.openLineup(groups);
        ListView rows = (ListView) all.findViewById(android.R.id.list);
        // The starting order from the backend; names caps the comparison at the first six shown
        // rows.
        assertEquals(List.of("Dalbenia One", "Dalbenia Two", "News 24", "Sport Arena", "Kids Planet", "Planet Docs"), names(rows));
        // Cinema Club lies beyond the six names compared but is still a shown row; its lock starts
        // ticked.
        assertTrue(((CheckBox) row(rows, "Cinema Club").findViewById(R.id.btnLock)).isChecked());

        // a long press picks a row up: News 24 to the top, then Dalbenia One down onto Sport Arena
        drag(rows, row(rows, "News 24"), rows.getChildAt(0), 700);
        // The 700 ms hold is the long press that picks a row up. Dropping News 24 on the first row
        // shifts Dalbenia One and Two down by one.
        Host.idleUntil("the new order", () -> names(rows).subList(0, 3).equals(List.of("News 24", "Dalbenia One", "Dalbenia Two")));
        // From News 24, Dalbenia One, Dalbenia Two, Sport Arena, Kids Planet, moving Dalbenia One
        // onto Sport Arena gives News 24, Dalbenia Two, Sport Arena, Dalbenia One, Kids Planet.
        drag(rows, row(rows, "Dalbenia One"), row(rows, "Sport Arena"), 700);
        // the screen reads the new order back from the database and shows its rows from what it
        // read: a lock tapped before that read came back would be shown from the older read
        List<String> reordered = List.of("News 24", "Dalbenia Two", "Sport Arena", "Dalbenia One", "Kids Planet");
        Host.idleUntil("the new order", () -> names(rows).subList(0, 5).equals(reordered) && stored(rows).subList(0, 5).equals(reordered));
        row(rows, "Kids Planet").findViewById(R.id.btnLock).performClick();
        Host.idle(100);
        // The tick holds because the rows were already built from the latest read before the tap.
        assertTrue(((CheckBox) row(rows, "Kids Planet").findViewById(R.id.btnLock)).isChecked());

        // closing the screen sends the line-up to the server
        all.onBackPressed();
        Host.leave(all);
        // news24 gets number 1 only once the new line-up reaches the server, so that is the signal
        // to wait for.
        Host.idleUntil("the line-up sent", () -> number("news24") == 1);
        // Numbers count from 1 in the dragged order, matching the reordered list above.
        assertEquals(List.of(1, 2, 3, 4, 5), List.of(number("news24"), number("dal2"), number("sport"), number("dal1"), number("kids")));
        // parentalControl mirrors the locks: Kids Planet was just locked, Sport Arena never was.
        assertTrue(subscribed("kids").get("parentalControl").asBoolean());
        assertFalse(subscribed("sport").get("parentalControl").asBoolean());

        // with the lock on again, the guide lists the channels in the new order and masks Kids Planet
        Host.comeBack(groups);
        // Backs out of the groups screen so the main screen is in front for the menu click.
        groups.onBackPressed();
        Host.leave(groups);
        Host.comeBack(main);
        shadowOf(main).clickMenuItem(R.id.menu_parental_lock);
        ChannelGroupsTest.openTvTab(main);
        // the TV tab masks Kids Planet at once, and a tap on it asks for the PIN
        ListView channels = (ListView) main.findViewById(R.id.fragment_basic_list_listview);
        // The TV tab lists all eight channels, unlike names, which looks at six at most.
        Host.idleUntil("the TV tab's channels", () -> channels.getCount() == 8);
        // Scans adapter items rather than shown rows, so the match on the kids key does not depend
        // on scrolling.
        int kids = 0;
        while (!"kids".equals(((MovieEntity) channels.getItemAtPosition(kids)).channelKey)) {
            kids++;
        }
        // Builds the row straight from the adapter, so its lock icon and play button reflect the
        // adapter's state for that item.
        View kidsRow = channels.getAdapter().getView(kids, null, channels);
        assertEquals(View.VISIBLE, kidsRow.findViewById(R.id.channelLock).getVisibility());
        assertFalse(kidsRow.findViewById(R.id.btnPlay).isEnabled());
        channels.performItemClick(kidsRow, kids, kids);
        // Dismissing the PIN dialog leaves the lock on for the guide checks that follow.
        Host.dialog(main, "passwordDialog-0").dismiss();
        main.findViewById(R.id.btn_epg_grid).performClick();
        PhoneDetailActivity guide = (PhoneDetailActivity) Host.launchNext(main);
        ScrollGrid grid = (ScrollGrid) guide.findViewById(R.id.grid);
        // Waits until the grid has laid out a header for kids; header returns null until then.
        Host.idleUntil("the guide's channels", () -> header(grid, "kids") != null);
        // A smaller top means higher in the grid, so these comparisons check the vertical order.
        assertTrue(header(grid, "news24").getTop() < header(grid, "dal2").getTop());
        assertTrue(header(grid, "dal1").getTop() < header(grid, "kids").getTop());
        // Only the locked channel is masked in the guide; Sport Arena, never locked, is shown.
        assertTrue(header(grid, "kids").getChannelHidden());
        assertFalse(header(grid, "sport").getChannelHidden());
    }

    /**
     * Reads the names of the child rows currently laid out, in screen order.
     */
    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            names.add(((TextView) v.findViewById(R.id.channelName)).getText().toString());
        }
        // Capped at six so the comparisons do not depend on how many rows fit on screen.
        return names.subList(0, Math.min(6, names.size()));
    }

    /** The channels in the order of the line-up the screen last read from the database. */
    private static List<String> stored(ListView rows) {
        List<String> names = new ArrayList<>();
        Cursor c = ((CursorAdapter) rows.getAdapter()).getCursor();
        // moveToPosition returns false past the last row, which ends the loop at the cursor's
        // count.
        for (int i = 0; c.moveToPosition(i); i++) {
            names.add(c.getString(c.getColumnIndex(ChannelColumns.channelName.toString())));
        }
        return names;
    }

    /**
     * Finds the server's record of a subscribed channel by key; an unknown key fails the test with
     * that key as message.
     */
    private ObjectNode subscribed(String channelKey) {
        for (ObjectNode c : backend.state.subscriptionChannels) {
            if (channelKey.equals(c.get("channelKey").asText())) {
                return c;
            }
        }
        throw new AssertionError(channelKey);
    }

    /**
     * The channel number as the server last stored it.
     */
    private int number(String channelKey) {
        return subscribed(channelKey).get("channelNumber").asInt();
    }

    /**
     * Returns the laid-out header for a channel key, or null when there is none yet, which the
     * idle wait above relies on.
     */
    private static ProgramChannelHeader header(ScrollGrid grid, String channelKey) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (v instanceof ProgramChannelHeader && channelKey.equals(((ProgramChannelHeader) v).getChannelKey())) {
                return (ProgramChannelHeader) v;
            }
        }
        return null;
    }
}
