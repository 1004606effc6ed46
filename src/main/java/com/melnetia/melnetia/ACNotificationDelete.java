/*
 * Runs when a chat notification is dismissed. It removes that chat, keyed by the hash code of its
 * "chat_hash" extra, from RouteUtils.chatNotifications. It then cancels all notifications if none
 * remain, or rebuilds the group summary with ID -100 showing the remaining count. The extra must
 * be present, since a null value throws at hashCode.
 */
package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ACNotificationDelete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String chatHash = intent.getStringExtra("chat_hash");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RouteUtils.chatNotifications.remove(Integer.valueOf(chatHash.hashCode()));

        // Below Android 7 a single remaining chat gets no summary, so the old summary is
        // cancelled. For example, on Android 6, two chats left update the summary to "2 new
        // messages" and one left cancels it; on Android 7 or later, one left shows "1 new
        // messages".
        if (RouteUtils.chatNotifications.size() == 0) notificationManager.cancelAll();
        else if (RouteUtils.chatNotifications.size() == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) notificationManager.cancel(-100);

        // pending messages remain: show or update the summary notification where the messaging
        // service posts one (several chats, or any on Android 7 and later)
        if (RouteUtils.chatNotifications.size() > 1 || (RouteUtils.chatNotifications.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            Intent listIntent = new Intent(context, ACChats.class);
            // FLAG_IMMUTABLE is required on Android 12 and later. FLAG_UPDATE_CURRENT refreshes an
            // existing pending intent with request code 1.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, listIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RouteUtils.summaryNotification = new NotificationCompat.Builder(context, "summary_channel_id____");
            RouteUtils.summaryNotification.setContentTitle("MelneTia").setContentText(Integer.toString(RouteUtils.chatNotifications.size()) + " new messages")
                    .setSmallIcon(R.mipmap.smalllogofornotifications);

            RouteUtils.summaryNotification.setGroup("com.melnetia.melnetia.messaging").
                    setGroupSummary(true)
                    .setContentIntent(pendingIntent);

            try {
                // Posting can throw SecurityException; it is printed and the summary is skipped.
                notificationManager.notify(-100, RouteUtils.summaryNotification.build());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        Log.e("ALCTB", "On Dismiss Messages count " + Integer.toString(RouteUtils.chatNotifications.size()));
    }

}
