/*
 * Posts a notification with the app icon as both small and large icon, a tap intent, sound and a
 * vibration pattern. Each call gets a fresh random id, so earlier notifications stay instead of
 * being replaced.
 */
package cn.com.fennetec.smartplus.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import cn.com.fennetec.smartplus.R;

import java.util.Random;

public class BLNotificationUtils {

    public static void showNotification(Context context, String title, String content, PendingIntent intent) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(intent).setContentTitle(title)
                .setContentText(content).setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon)).build();

        // Plain assignment replaces any flags the builder set with FLAG_AUTO_CANCEL alone, so
        // tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        // Vibration patterns alternate wait and vibrate: wait 0 ms, vibrate 100 ms, pause 200 ms,
        // vibrate 300 ms.
        long[] vibrates = {0, 100, 200, 300};
        notification.vibrate = vibrates;
        Random random = new Random(System.currentTimeMillis());
        // Ids fall between 0 and Integer.MAX_VALUE - 1. Two calls share an id only by chance, and
        // in that case the later notification replaces the earlier one.
        int notifyId = random.nextInt(Integer.MAX_VALUE);
        mNotificationManager.notify(notifyId, notification);
    }

}
