/*
 * Keeps one Notifier per application context. getNotifier is synchronized and replaces the
 * instance only when given a different application context. Construction registers four channels
 * on Android O and later. Both queries read the system's current settings on each call, so changes
 * the user makes in system settings show at once.
 */
package com.solrelia.laundrycat.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.solrelia.laundrycat.R;

/**
 * Creates the app's notification channels once and answers whether notifications, and each
 * channel, are enabled.
 */
public class Notifier {
    private static Notifier notifier;
    private final Context context;

    private Notifier(Context context) {
        // Holds the application context, so the static instance keeps no activity alive.
        this.context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = this.context.getSystemService(NotificationManager.class);
            createChannel(manager, "machine_status_notification_channel", R.string.machine_status_notifications);
            createChannel(manager, "messaging_notification_channel", R.string.messaging_notifications);
            createChannel(manager, "account_status_notification_channel", R.string.account_status_notifications);
            createChannel(manager, "promotion_notification_channel", R.string.promotion_notifications);
        }
    }

    public static synchronized Notifier getNotifier(Context context) {
        if (notifier == null || notifier.context != context.getApplicationContext()) {
            notifier = new Notifier(context);
        }
        return notifier;
    }

    private void createChannel(NotificationManager manager, String channelId, int nameRes) {
        // Every channel gets default importance; recreating an existing channel id does not reset
        // the user's changes to that channel.
        manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT));
    }

    public boolean notificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean notificationChannelEnabled(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before O there are no channels, so each counts as enabled and only the app-wide
            // switch applies.
            return true;
        }
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(channelId);
        // An id that was never created counts as disabled, as does a channel the user set to no
        // importance.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
