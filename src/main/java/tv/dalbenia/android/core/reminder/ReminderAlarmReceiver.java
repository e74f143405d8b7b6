/*
 * Turns a fired reminder alarm into a status-bar notification. It reads the extras that
 * ReminderAlarmManager put on the alarm intent and falls back to the app name when the title is
 * empty. It then builds a notification that opens MainActivity with the entity id and type when
 * tapped.
 */
package tv.dalbenia.android.core.reminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import eu.inmite.android.fw.SL;

import java.util.Date;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;

/**
 * Shows the notification of a reminder whose alarm went off. Tapping it opens MainActivity on the
 * entity's detail.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

	/**
	 * Keys written by ReminderAlarmManager when it builds the alarm intent; both sides must use
	 * these same strings.
	 */
	static final String EXTRA_ENTITY_ID = "entityId";
	static final String EXTRA_ENTITY_TYPE = "entityType";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_START = "startTimestamp";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id gives -1, which is then used as both the request code and the notification
		// id.
		int entityId = intent.getIntExtra(EXTRA_ENTITY_ID, -1);
		long start = intent.getLongExtra(EXTRA_START, 0);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.app_name);
		}

		// MainActivity.onResume opens the detail from these extras
		Intent open = new Intent(context, MainActivity.class);
		open.putExtra("entityId", entityId);
		open.putExtra("entityType", intent.getStringExtra(EXTRA_ENTITY_TYPE));
		// NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP reuses a
		// MainActivity already in the task instead of stacking another.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// setWhen shows the programme start rather than the time of posting. The entity id as
		// request code, with FLAG_UPDATE_CURRENT, gives each entity its own pending intent whose
		// extras a later alarm refreshes.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(context.getString(R.string.reminder_notification_text,
						DateFormat.getTimeFormat(context).format(new Date(start))))
				.setWhen(start)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, entityId, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// Using the entity id as notification id makes a second alarm for the same entity replace
		// the shown notification instead of adding one.
		SL.get(context, NotificationManager.class).notify(entityId, builder.getNotification());
	}
}
