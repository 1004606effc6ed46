package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RouteUtils.mapSettings = new z.r_2.e_2(context, "summary_channel_id____");
            RouteUtils.mapSettings.k("MelneTia").j(Integer.toString(RouteUtils.routeImages.size()) + " new messages")
                    .z(R.mipmap.smalllogofornotifications);

            RouteUtils.mapSettings.o("com.melnetia.melnetia.messaging").
                    q(true)
                    .i(pendingIntent);

            try {
                notificationManager.notify(-100, RouteUtils.mapSettings.c());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        Log.e("ALCTB", "On Dismiss Messages count " + Integer.toString(RouteUtils.routeImages.size()));
    }

}
