/*
 * Runs when a reminder's alarm fires: it skips the notification if reminders are off or the id was
 * dismissed, otherwise posts the notification carried in the intent.
 */
package de.torvorio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives a reminder's alarm and posts its notification.
 */
public class NotificationPublisher extends BroadcastReceiver {
	static final String NOTIFICATION_ID = "notification-id";
	static final String NOTIFICATION = "notification";
	private static final String CHANNEL_ID = "reminders";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra reads as 0.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		AppSettings settings = AppSettings.getInstance(context);
		if (!settings.isNotificationsEnabled() || settings.isDismissed(id)) {
			return;
		}
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Recreating the channel on each receive is allowed; an existing channel with this id
			// is kept.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
			// Rebuilt with the channel id, which posting needs from Android 8 on.
			notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(CHANNEL_ID).build();
		}
		// The appointment id is the notification id, so a later post for the same appointment
		// replaces this one.
		manager.notify(id, notification);
	}
}
