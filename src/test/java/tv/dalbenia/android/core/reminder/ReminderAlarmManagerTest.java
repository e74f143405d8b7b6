/*
 * Exercises ReminderAlarmManager against Robolectric's shadow alarm and notification managers.
 * schedule takes the current reminders plus one removed entity, which may be null. The first test
 * checks that only future programmes get an alarm at their start and that a removed one's alarm
 * goes. The second fires the alarm and inspects the notification it posts and the activity intent
 * behind it. All times are offsets from mNow, taken once per test in setUp.
 */
package tv.dalbenia.android.core.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import eu.inmite.android.fw.SL;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.api.model.MovieEntity;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmManagerTest {

	private Application mApp;
	private ShadowAlarmManager mAlarms;
	private long mNow;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// The shadow records every alarm set on the application's AlarmManager, so the tests read
		// scheduled alarms from it.
		mAlarms = shadowOf(SL.get(mApp, AlarmManager.class));
		mNow = System.currentTimeMillis();
	}

	/**
	 * Builds an hour-long programme on one fixed channel, titled after its epgId: 21 gives
	 * "Programme 21", the title checked in the second test.
	 */
	private static MovieEntity programme(int epgId, long start) {
		MovieEntity me = new MovieEntity();
		me.epgId = epgId;
		me.channelKey = "ct1";
		me.title = "Programme " + epgId;
		me.startTimestamp = start;
		me.endTimestamp = start + 3600000L;
		return me;
	}

	@Test
	public void setsOneAlarmPerFutureReminderAndCancelsARemovedOne() {
		// past started an hour ago and must get no alarm, so three programmes yield 2 alarms.
		MovieEntity past = programme(10, mNow - 3600000L);
		MovieEntity first = programme(11, mNow + 3600000L);
		MovieEntity second = programme(12, mNow + 7200000L);
		ReminderAlarmManager manager = new ReminderAlarmManager(mApp);

		manager.schedule(Arrays.asList(past, first, second), null);
		assertEquals(2, mAlarms.getScheduledAlarms().size());
		// peekNextScheduledAlarm yields the earliest alarm, so it must be first's start one hour
		// ahead, not second's two hours ahead.
		assertEquals(first.getStartTimeStamp(), mAlarms.peekNextScheduledAlarm().getTriggerAtMs());

		// first is passed as the removed entity while only second stays listed, so exactly one
		// alarm must remain.
		manager.schedule(Collections.singletonList(second), first);
		assertEquals(1, mAlarms.getScheduledAlarms().size());
		assertEquals(second.getStartTimeStamp(), mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void alarmShowsNotificationOpeningTheDetail() {
		MovieEntity reminder = programme(21, mNow + 600000L);
		new ReminderAlarmManager(mApp).schedule(Collections.singletonList(reminder), null);

		mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
		// Idling the main looper lets the fired alarm's work run before the notification is looked
		// up.
		shadowOf(mApp.getMainLooper()).idle();

		// The notification is looked up under the programme's epgId, 21 here.
		Notification notification = shadowOf(SL.get(mApp, NotificationManager.class)).getNotification(21);
		assertEquals("Programme 21", shadowOf(notification).getContentTitle().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(21, open.getIntExtra("entityId", -1));
		assertEquals(MovieEntity.TYPE_EPG, open.getStringExtra("entityType"));
		assertTrue(shadowOf(notification.contentIntent).isActivity());
	}
}
