/*
 * Checks that the subscribed-channels loader returns only purchased channels, ordered by channel
 * number whatever the insertion order. Channels are written through DbService, then read back by
 * running the CursorLoader that the channel lists use, synchronously on the test thread.
 */
package tv.dalbenia.android.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import eu.inmite.android.fw.SL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.DbService;

@RunWith(RobolectricTestRunner.class)
public class DbContentProviderTest {

	/**
	 * Writes one channel row under its key. The key doubles as the channel name, and purchased is
	 * stored as 1 or 0.
	 */
	private static void addChannel(DbService db, String key, int number, boolean purchased) {
		ContentValues cv = new ContentValues();
		cv.put(ChannelColumns.channelNumber.toString(), number);
		cv.put(ChannelColumns.purchased.toString(), purchased ? 1 : 0);
		cv.put(ChannelColumns.channelName.toString(), key);
		db.updateOrAddChannelItem(key, cv);
	}

	@Test
	public void subscribedChannelsComeInChannelOrder() {
		Application app = RuntimeEnvironment.getApplication();
		DbService db = SL.get(app, DbService.class);
		// The channels go in out of order (3, 1, 0, 2), so the assertion holds only if the loader
		// sorts them. "free" has purchased 0 and must not come back.
		addChannel(db, "ct3", 3, true);
		addChannel(db, "ct1", 1, true);
		addChannel(db, "free", 0, false);
		addChannel(db, "ct2", 2, true);

		// the loader the channel lists use
		CursorLoader loader = (CursorLoader) new ContentLoaders(app, null)
				.onCreateLoader(R.id.loader_subscribed_channels_list, null);
		// loadInBackground runs the query directly on this thread, so no loader manager or looper
		// has to run.
		Cursor c = loader.loadInBackground();
		List<String> keys = new ArrayList<String>();
		while (c.moveToNext()) {
			keys.add(c.getString(c.getColumnIndex(ChannelColumns.channelKey.toString())));
		}
		c.close();
		assertEquals(Arrays.asList("ct1", "ct2", "ct3"), keys);
	}
}
