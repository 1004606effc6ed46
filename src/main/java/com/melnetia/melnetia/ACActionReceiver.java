package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

public class ACActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String chat_hash = intent.getStringExtra("chat_hash");
        Bundle remoteInput =  RemoteInput.getResultsFromIntent(intent);

        if(remoteInput == null) return;

        SyncRequests sr = new SyncRequests(context, RouteUtils.baseUrl, 0);
        NetworkChecker check = new NetworkChecker(context);

        if(check.isConnected()) {
            sr.requestMessageSync();
        }

        CharSequence chatText = remoteInput.getCharSequence("text");
        NewsItem item = new NewsItem(context, chat_hash);
        ChatMessage m = new ChatMessage(chatText.toString(), item);
        m.status = 0;
        m.save(context, false);

        check = new NetworkChecker(context);
        if(check.isConnected()) {
            sr = new SyncRequests(context, RouteUtils.baseUrl, 0);
            sr.uploadChats();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(chat_hash.hashCode());

        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = sharedPref.edit();
        pe.putInt(chat_hash, 0);
        pe.putInt(chat_hash + "_N", 0);
        pe.commit();

        RouteUtils.chatNotifications.remove(Integer.valueOf(chat_hash.hashCode()));

        if(RouteUtils.chatNotifications.size() == 0)
            nm.cancelAll();
        else if(RouteUtils.chatNotifications.size() == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            nm.cancel(-100);

        // Chats still pending: show or update the summary notification where the messaging
        // service posts one (several chats, or any on Android 7 and later)
        if(RouteUtils.chatNotifications.size() > 1 || (RouteUtils.chatNotifications.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            Intent i = new Intent(context, ACChats.class);
            PendingIntent pi = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String channelId = "summary_channel_id____";

            RouteUtils.summaryNotification = new NotificationCompat.Builder(context, channelId);
            RouteUtils.summaryNotification.setContentTitle("MelneTia");
            RouteUtils.summaryNotification.setContentText(Integer.toString(RouteUtils.chatNotifications.size()) + " new messages");
            RouteUtils.summaryNotification.setSmallIcon(R.mipmap.smalllogofornotifications);
            RouteUtils.summaryNotification.setGroup("com.melnetia.melnetia.messaging");
            RouteUtils.summaryNotification.setGroupSummary(true);

            RouteUtils.summaryNotification.setContentIntent(pi);

            try {
                nm.notify(-100, RouteUtils.summaryNotification.build());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        Log.e("ALCTB", "On Action Messages count " + Integer.toString(RouteUtils.chatNotifications.size()));
    }
}
