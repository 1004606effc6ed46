package com.melnetia.melnetia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import util.NetworkChecker;
import app.net.NotificationChannels;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import z.y_2;

/**
 * Shows one notification per chat for incoming data messages, keeps a group summary, and syncs
 * messages with the server.
 */
public class ACFireBaseMessagingService extends FirebaseMessagingService {


    @Override
    public void p(com.google.firebase.messaging.r0_2 remoteMessage) {
        Log.d("MELNETIA FCM", "From: " + remoteMessage.h());

        // Check if message contains a data payload.
        if (remoteMessage.a().size() > 0) {
            Log.d("MELNETIA FCM", "Message data payload: " + remoteMessage.a());
            // Each of sender, body, chathash, messagehash, sendername and status must be present,
            // and status must parse as an int, or this method throws before anything is shown.
            String sender = remoteMessage.a().get("sender").toString();
            String body = remoteMessage.a().get("body").toString();
            String chathash = remoteMessage.a().get("chathash").toString();
            String messageHash = remoteMessage.a().get("messagehash").toString();
            String sendername = remoteMessage.a().get("sendername").toString();
            int highestmessage = Integer.parseInt(remoteMessage.a().get("status"));
            // The stored account, or ApiConfig.sessionToken when none is saved, identifies the
            // user's own messages.
            SharedPreferences sharedPreferences =
                    this.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Notify only for messages from other accounts whose status is neither 1 nor 2.
            if (!ApiConfig.statusMessage.equals(chathash) &&
                    highestmessage != 1 && highestmessage != 2 &&
                    !sender.equals(sharedPreferences.getString("account", ApiConfig.sessionToken))) {
                Intent notificationIntent = new Intent(this, ACChats.class);
                notificationIntent.putExtra("chat_hash", chathash);
                PendingIntent pendingIntent;
                // Each chat gets its own request codes: hashCode plus 11 to open the chat,
                // hashCode for reply and hashCode plus 111 for delete. Different codes keep the
                // three PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes their extras for
                // the same chat. Android 12 and later require a mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(
                            this, chathash.hashCode() + 11, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(
                            this, chathash.hashCode() + 11, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);

                ClimberInfo sender_climber = new ClimberInfo(this, sender);
                // Falls back to the database only when the nick is still null.
                if (sender_climber.nick == null)
                    sender_climber.loadFromDatabase(this);

                // Highlight the sender's name in the message body.
                Spanned spanned_body = null;
                // Moves the first "nick: " match to the front in bold; Pattern.quote keeps the
                // nick literal. Example: nick "Ann", body "Ann: see you" gives "<strong>Ann:
                // </strong>see you". Without a match the plain body is used.
                if (sender_climber.nick != null && !sender_climber.nick.isEmpty() &&
                        body.contains(sender_climber.nick)) {
                    Pattern my_nick_pattern = Pattern.compile("(" + Pattern.quote(sender_climber.nick) + ": )");
                    Matcher my_nick_match = my_nick_pattern.matcher(body);
                    if (my_nick_match.find())
                        spanned_body = Html.fromHtml(
                                String.format(
                                        Locale.getDefault(),
                                        "<strong>%s</strong>%s",
                                        sender_climber.nick + ": ",
                                        my_nick_match.replaceFirst("")));
                }
                // An unknown chat name only triggers a fetch; the notification is posted without
                // waiting for it.
                String chatName = new NewsItem(this, chathash).text;
                if (chatName == null || chatName.isEmpty()) {
                    SyncRequests syncRequests = new SyncRequests(this, ApiConfig.baseUrl, 0);
                    syncRequests.fetchChat(chathash, 0);
                }
                z.r_2.e_2 notificationBuilder = new z.r_2.e_2(this);
                if (spanned_body != null)
                    notificationBuilder.j(spanned_body);
                else
                    notificationBuilder.j(body);
                notificationBuilder.r(sender_climber.getAvatarThumbnail(this));
                int newMessages;
                // The unread count per chat is kept under chathash + "_N" and committed
                // synchronously. Example: a stored 2 becomes 3 and the title reads the sender
                // name, then "(3 " plus the plural string and ")". The singular string is used
                // only for the first message.
                newMessages = 1 + sharedPreferences.getInt(chathash + "_N", 0);
                editor.putInt(chathash + "_N", newMessages);
                editor.commit();
                String newMessagesTitle = getResources().getString(R.string.new_message);
                String newMessage = newMessagesTitle;
                if (newMessages > 1)
                    newMessage = getResources().getString(R.string.new_messages);
                String notificationTitle = sendername + " (" + Integer.toString(newMessages) +
                        " " + newMessage + ")";
                notificationBuilder.k(notificationTitle);
                notificationBuilder.z(R.mipmap.smalllogofornotifications);
                notificationBuilder.f(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent replyIntent = new Intent(this, ACActionReceiver.class);
                    replyIntent.putExtra("chat_hash", chathash);
                    replyIntent.putExtra("message_hash", messageHash);
                    PendingIntent replyPendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        replyPendingIntent = PendingIntent.getBroadcast(
                                this, chathash.hashCode(), replyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    } else {
                        replyPendingIntent = PendingIntent.getBroadcast(
                                this, chathash.hashCode(), replyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    y_2 replyBuilder =
                            new y_2.d_2("text").b(
                                    getResources().getString(R.string.reply)).a();
                    z.r_2.a_2.a_3 replyActionBuilder =
                            new z.r_2.a_2.a_3(
                                    R.mipmap.smalllogofornotifications,
                                    getResources().getString(R.string.reply),
                                    replyPendingIntent);
                    notificationBuilder.b(
                            replyActionBuilder.a(replyBuilder).b());
                }

                Intent deleteIntent = new Intent(this, ACNotificationDelete.class);
                deleteIntent.putExtra("chat_hash", chathash);
                deleteIntent.setAction("notification_delete");

                PendingIntent deletePendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    deletePendingIntent =
                            PendingIntent.getBroadcast(
                                    this, chathash.hashCode() + 111,
                                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                                            PendingIntent.FLAG_MUTABLE);
                } else {
                    deletePendingIntent =
                            PendingIntent.getBroadcast(
                                    this, chathash.hashCode() + 111,
                                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder.m(deletePendingIntent);
                notificationBuilder.i(pendingIntent);
                notificationBuilder.l(3);
                notificationBuilder.g("default_channel_id__");

                // routeImages keeps the latest builder per chat, keyed by chathash.hashCode(), so
                // its size is the number of chats with a notification. routeNames and routeLookup
                // hold title and body under the builder's hashCode for the summary lines.
                ApiConfig.routeImages.put(chathash.hashCode(), notificationBuilder);
                ApiConfig.routeNames.put(notificationBuilder.hashCode(), notificationTitle);
                ApiConfig.routeLookup.put(notificationBuilder.hashCode(), body);

                // Channels are created only when missing, on Android 8 and later: the chat channel
                // with high importance, the summary channel with low.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = notificationManager.getNotificationChannel(
                            "default_channel_id__");
                    NotificationChannel summary_channel = notificationManager.getNotificationChannel(
                            "summary_channel_id____");
                    if (channel == null) {
                        channel = NotificationChannels.createChannel(
                                "default_channel_id__",
                                "Default Channel",
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.enableLights(true);
                        channel.setLightColor(Color.BLUE);
                        channel.enableVibration(true);
                        notificationManager.createNotificationChannel(channel);
                    }
                    if (summary_channel == null) {
                        summary_channel = NotificationChannels.createChannel(
                                "summary_channel_id____",
                                "Summary Channel",
                                NotificationManager.IMPORTANCE_LOW);
                        notificationManager.createNotificationChannel(summary_channel);
                    }
                }
                notificationBuilder.o("com.melnetia.melnetia.messaging");

                // Post the notification.
                try {
                    // Using the chat hash as the id makes a new message replace that chat's
                    // notification. A SecurityException is printed so the summary and the sync
                    // still run.
                    notificationManager.notify(chathash.hashCode(),
                            notificationBuilder.c());
                } catch (SecurityException secExc) {
                    secExc.printStackTrace();
                }

                // Display the summary.
                Log.e("ALCTB", "On Create Messages count " +
                        Integer.toString(ApiConfig.routeImages.size()));
                // On Android 7 and later the summary is always posted; below that only once more
                // than one chat has a notification.
                if (ApiConfig.routeImages.size() > 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Update the notification settings.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // Below Android 7 the other chats' stored builders are posted again with
                        // changed settings; the current chat was just posted above.
                        for (Integer notification_id : (Set<Integer>) ApiConfig.routeImages.keySet()) {
                            if (notification_id != chathash.hashCode()) {
                                ((z.r_2.e_2) ApiConfig.routeImages.get(notification_id)).o("com.melnetia.melnetia.messaging");
                                ((z.r_2.e_2) ApiConfig.routeImages.get(notification_id)).l(0);
                                ((z.r_2.e_2) ApiConfig.routeImages.get(notification_id)).p(2);
                                try {
                                    notificationManager.notify(notification_id,
                                            ((z.r_2.e_2) ApiConfig.routeImages.get(notification_id)).c());
                                } catch (SecurityException secExc) {
                                    secExc.printStackTrace();
                                }
                            }
                        }
                    }
                    // The fixed request code 1 and id -100 keep a single summary that each message
                    // replaces.
                    Intent summaryIntent = new Intent(this, ACChats.class);
                    PendingIntent summaryPendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        summaryPendingIntent = PendingIntent.getActivity(
                                this, 1, summaryIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    } else {
                        summaryPendingIntent = PendingIntent.getActivity(
                                this, 1, summaryIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String newMessagesT = getResources().getString(R.string.new_messages);
                    // Example: notifications for 3 chats give "3 " plus the plural string.
                    String contentText = Integer.toString(ApiConfig.routeImages.size()) +
                            " " + newMessagesT;

                    ApiConfig.mapSettings = new z.r_2.e_2(this,
                            "summary_channel_id____");
                    ApiConfig.mapSettings.k("MelneTia")
                            .j(contentText)
                            .z(R.mipmap.smalllogofornotifications);
                    ApiConfig.mapSettings.q(true);
                    ApiConfig.mapSettings.o("com.melnetia.melnetia.messaging");
                    ApiConfig.mapSettings.p(1);
                    ApiConfig.mapSettings.i(summaryPendingIntent);
                    // Below Android 7 the summary lists one line per chat, its title then its
                    // body.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        z.r_2.f_2 eventListSummary = new z.r_2.f_2();
                        for (z.r_2.e_2 builder : (Collection<z.r_2.e_2>) ApiConfig.routeImages.values())
                            eventListSummary.h(ApiConfig.routeNames.get(builder.hashCode()) +
                                    " " + ApiConfig.routeLookup.get(builder.hashCode()));
                        eventListSummary.i(contentText);
                        ApiConfig.mapSettings.B(eventListSummary);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
                        ApiConfig.mapSettings.l(3);
                    try {
                        notificationManager.notify(-100,
                                ApiConfig.mapSettings.c());
                    } catch (SecurityException secExc) {
                        secExc.printStackTrace();
                    }
                }
            }
            // Runs for every data message, including ones that raise no notification.
            syncWithServer();
        }

        if (remoteMessage.j() != null)
            Log.d("MELNETIA FCM", "Message Notification Body: " + remoteMessage.j().a());
    }


    @Override
    public void r(String token) {
        Log.d("ALLCFCM", "Refreshed token");

        // Save the FCM registration token and send it to the server.
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("firebaseid", token);
        editor.commit();
        ApiConfig.sessionToken = sharedPreferences.getString("account", "");
        if (!ApiConfig.sessionToken.isEmpty()) {
            NetworkChecker networkChecker = new NetworkChecker(this);
            if (networkChecker.isOnline()) {
                SyncRequests syncRequests = new SyncRequests(this, ApiConfig.baseUrl, 0);
                syncRequests.updateFcmToken(token);
            }
        }
    }


    private void syncWithServer() {
        SyncRequests syncRequests = new SyncRequests(this, ApiConfig.baseUrl, 0);
        NetworkChecker networkChecker = new NetworkChecker(this);
        if (networkChecker.isOnline())
            syncRequests.requestMessageSync();
    }
}
