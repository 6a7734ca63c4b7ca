/*
 * Keeps a per-brand count of received pushes in one shared, synchronized instance. When asked, it
 * shows them as a single notification that opens the host app's launch activity with the
 * EXTRA_IS_LP_PUSH_MESSAGE flag set. Every call bumps the count before checking display, so pushes
 * that are not shown still raise the number on the next one that is.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import push.PushMessage;

/**
 * Counts the unread messaging pushes per brand and shows them as one notification, which opens
 * the app marked with EXTRA_IS_LP_PUSH_MESSAGE.
 */
public final class UnreadNotificationManager {
    public static final UnreadNotificationManager instance = new UnreadNotificationManager();

    /**
     * Every notification is posted under this one id, so each new notification replaces the one
     * before it instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1000;
    private static final String CHANNEL_ID = "messaging";

    private final Map<String, Integer> unread = new HashMap<>();

    public synchronized void addMessageAndDisplayNotification(Context context, String brand, PushMessage message,
                                                              boolean display, int icon) {
        Integer count = unread.get(brand);
        // A brand seen for the first time starts at 1; a stored 2 becomes 3, and that 3 is what
        // setNumber shows.
        int total = count == null ? 1 : count + 1;
        unread.put(brand, total);
        if (!display) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; creating a channel again with the
        // same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("EXTRA_IS_LP_PUSH_MESSAGE", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications
        // and refreshes its extras, while FLAG_IMMUTABLE keeps the receiver from altering it.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentText(message.getMessage())
                .setNumber(total)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
