package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import util.NetworkChecker;

import z.y_2;

public class ACActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String chat_hash = intent.getStringExtra("chat_hash");
        Bundle remoteInput =  y_2.j(intent);

        if(remoteInput == null) return;

        SyncRequests sr = new SyncRequests(context, RouteUtils.baseUrl, 0);
        NetworkChecker check = new NetworkChecker(context);

        if(check.isOnline()) {
            sr.prepareSync();
        }

        CharSequence chatText = remoteInput.getCharSequence("text");
        NewsItem item = new NewsItem(context, chat_hash);
        ChatMessage m = new ChatMessage(chatText.toString(), item);
        m.state = 0;
        m.save(context, false);

        check = new NetworkChecker(context);
        if(check.isOnline()) {
            sr = new SyncRequests(context, RouteUtils.baseUrl, 0);
            sr.syncMessages();
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(chat_hash.hashCode());

        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = sharedPref.edit();
        pe.putInt(chat_hash, 0);
        pe.putInt(chat_hash + "_N", 0);
        pe.commit();

        RouteUtils.routeImages.remove(Integer.valueOf(chat_hash.hashCode()));

        if(RouteUtils.routeImages.size() == 0)
            nm.cancelAll();

        // Several chats still pending: show a summary notification
        if(RouteUtils.routeImages.size() > 1) {
            Intent i = new Intent(context, ACChats.class);
            PendingIntent pi = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = "summary_channel_id____";

            RouteUtils.mapSettings = new z.r_2.e_2(context, channelId);
            RouteUtils.mapSettings.k("MelneTia");
            RouteUtils.mapSettings.j(Integer.toString(RouteUtils.routeImages.size()) + " new messages");
            RouteUtils.mapSettings.z(R.mipmap.smalllogofornotifications);
            RouteUtils.mapSettings.o("com.melnetia.melnetia.messaging");
            RouteUtils.mapSettings.q(true);

            RouteUtils.mapSettings.i(pi);

            try {
                nm.notify(-100, RouteUtils.mapSettings.c());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        Log.e("ALCTB", "On Action Messages count " + Integer.toString(RouteUtils.routeImages.size()));
    }
}
