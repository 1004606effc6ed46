package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ACNotificationDelete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String chatHash = intent.getStringExtra("chat_hash");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RouteUtils.routeImages.remove(Integer.valueOf(chatHash.hashCode()));

        if (RouteUtils.routeImages.size() == 0) notificationManager.cancelAll();

        // more than one pending message: show a summary notification
        if (RouteUtils.routeImages.size() > 1) {
            Intent listIntent = new Intent(context, ACChats.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, listIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RouteUtils.mapSettings = new NotificationCompat.Builder(context, "summary_channel_id____");
            RouteUtils.mapSettings.setContentTitle("MelneTia").setContentText(Integer.toString(RouteUtils.routeImages.size()) + " new messages")
                    .setSmallIcon(R.mipmap.smalllogofornotifications);

            RouteUtils.mapSettings.setGroup("com.melnetia.melnetia.messaging").
                    setGroupSummary(true)
                    .setContentIntent(pendingIntent);

            try {
                notificationManager.notify(-100, RouteUtils.mapSettings.build());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        Log.e("ALCTB", "On Dismiss Messages count " + Integer.toString(RouteUtils.routeImages.size()));
    }

}
