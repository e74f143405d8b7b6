package tv.dalbenia.android.core.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.List;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Keeps an alarm at the start of every future reminder. The alarm goes to ReminderAlarmReceiver,
 * which shows the notification. Alarms are told apart by the entity id.
 */
public class ReminderAlarmManager {

	private final Context mContext;

	public ReminderAlarmManager(Context context) {
		mContext = context;
	}

	/**
	 * @param reminders   all reminders; null loads them from the server (call off the main thread)
	 * @param changedItem a reminder just changed; its alarm is cancelled when it is no longer in
	 *                    the reminders
	 */
	public void schedule(List<MovieEntity> reminders, MovieEntity changedItem) {
		if (reminders == null) {
			try {
				reminders = SL.get(mContext, ServerApiService.class).getMyReminders();
			} catch (ApiException e) {
				DebugLog.w("ReminderAlarmManager.schedule() - loading reminders failed", e);
			}
		}
		AlarmManager alarmManager = SL.get(mContext, AlarmManager.class);
		long now = System.currentTimeMillis();
		if (reminders != null) {
			for (MovieEntity me : reminders) {
				if (me.getStartTimeStamp() > now) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, me.getStartTimeStamp(), getAlarmIntent(me));
				}
			}
		}
		if (changedItem != null && reminders != null && !reminders.contains(changedItem)) {
			alarmManager.cancel(getAlarmIntent(changedItem));
		}
	}

	private PendingIntent getAlarmIntent(MovieEntity me) {
		Intent intent = new Intent(mContext, ReminderAlarmReceiver.class);
		intent.putExtra(ReminderAlarmReceiver.EXTRA_ENTITY_ID, me.getId());
		intent.putExtra(ReminderAlarmReceiver.EXTRA_ENTITY_TYPE, me.getEntityType());
		intent.putExtra(ReminderAlarmReceiver.EXTRA_TITLE, me.title);
		intent.putExtra(ReminderAlarmReceiver.EXTRA_START, me.getStartTimeStamp());
		return PendingIntent.getBroadcast(mContext, me.getId(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
