/*
 * Turns incoming Firebase data messages into per-chat notifications and asks the server for a
 * message sync after each one. onMessageReceived reads the sender, body, chat and message hashes,
 * sender name and status from the payload. It posts a notification only when the chat isn't open,
 * the status isn't 1 or 2 and the sender isn't the stored account. Each chat's builder, title and
 * body are kept in shared RouteUtils maps, which feed a grouped summary notification with the
 * fixed id -100. onNewToken stores a refreshed registration token and sends it to the server when
 * an account is saved and the network is up.
 */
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
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ACFireBaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MELNETIA FCM", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MELNETIA FCM", "Message data payload: " + remoteMessage.getData());
            String sender = remoteMessage.getData().get("sender").toString();
            String body = remoteMessage.getData().get("body").toString();
            String chathash = remoteMessage.getData().get("chathash").toString();
            String messageHash = remoteMessage.getData().get("messagehash").toString();
            String sendername = remoteMessage.getData().get("sendername").toString();
            // The status field must parse as a decimal integer; it is compared against 1 and 2
            // below.
            int highestmessage = Integer.parseInt(remoteMessage.getData().get("status"));
            // The stored account, or RouteUtils.sessionToken when none is saved, identifies the
            // user's own messages.
            SharedPreferences sharedPreferences =
                    this.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Notify only for messages from other accounts whose status is neither 1 nor 2.
            if (!RouteUtils.openChatHash.equals(chathash) &&
                    highestmessage != 1 && highestmessage != 2 &&
                    !sender.equals(sharedPreferences.getString("account", RouteUtils.sessionToken))) {
                Intent notificationIntent = new Intent(this, ACChats.class);
                notificationIntent.putExtra("chat_hash", chathash);
                // Request codes come from the chat hash with offset 11 here, 0 for reply and 111
                // for delete, so each chat gets its own PendingIntents and FLAG_UPDATE_CURRENT
                // refreshes their extras. FLAG_MUTABLE is given on Android 12 and later, where a
                // mutability flag is required.
                PendingIntent pendingIntent;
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

                // The nick is loaded from the local database when the lookup by id left it null;
                // if it is still null, the highlighting is skipped.
                ClimberInfo sender_climber = new ClimberInfo(this, sender);
                if (sender_climber.nick == null)
                    sender_climber.loadFromDatabase(this);

                // Highlight the sender's name in the message body.
                Spanned spanned_body = null;
                if (sender_climber.nick != null && !sender_climber.nick.isEmpty() &&
                        body.contains(sender_climber.nick)) {
                    // The quoted pattern matches the literal 'nick: '. replaceFirst removes its
                    // first occurrence, and the rest is rebuilt with the nick part in bold.
                    // Example: nick Ann and body 'Ann: see you' give '<strong>Ann: </strong>see
                    // you'. Both pieces are HTML-escaped, so characters in the message add no
                    // markup.
                    Pattern my_nick_pattern = Pattern.compile("(" + Pattern.quote(sender_climber.nick) + ": )");
                    Matcher my_nick_match = my_nick_pattern.matcher(body);
                    if (my_nick_match.find())
                        spanned_body = Html.fromHtml(
                                String.format(
                                        Locale.getDefault(),
                                        "<strong>%s</strong>%s",
                                        TextUtils.htmlEncode(sender_climber.nick + ": "),
                                        TextUtils.htmlEncode(my_nick_match.replaceFirst(""))));
                }
                // When the chat has no stored name, its data is requested from the server; the
                // name itself isn't used in this notification.
                String chatName = new NewsItem(this, chathash).text;
                if (chatName == null || chatName.isEmpty()) {
                    SyncRequests syncRequests = new SyncRequests(this, RouteUtils.baseUrl, 0);
                    syncRequests.fetchChat(chathash, 0L);
                }
                // This builder starts without a channel; setChannelId below assigns one.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                if (spanned_body != null)
                    notificationBuilder.setContentText(spanned_body);
                else
                    notificationBuilder.setContentText(body);
                notificationBuilder.setLargeIcon(sender_climber.getAvatarThumbnail(this));
                int newMessages;
                // A per-chat unread counter is kept in preferences under '<chathash>_N',
                // incremented and committed before the title is built. Example: a stored 2 becomes
                // 3, and the title is the sender name, then ' (3 ', the plural new_messages string
                // and ')'. At 1 the singular new_message string is used.
                newMessages = 1 + sharedPreferences.getInt(chathash + "_N", 0);
                editor.putInt(chathash + "_N", newMessages);
                editor.commit();
                String newMessagesTitle = getResources().getString(R.string.new_message);
                String newMessage = newMessagesTitle;
                if (newMessages > 1)
                    newMessage = getResources().getString(R.string.new_messages);
                String notificationTitle = sendername + " (" + Integer.toString(newMessages) +
                        " " + newMessage + ")";
                notificationBuilder.setContentTitle(notificationTitle);
                notificationBuilder.setSmallIcon(R.mipmap.smalllogofornotifications);
                notificationBuilder.setAutoCancel(true);

                // The inline reply action needs Android 7.0. Its RemoteInput result key is 'text',
                // and its broadcast carries chat_hash and message_hash to ACActionReceiver.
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
                    RemoteInput replyBuilder =
                            new RemoteInput.Builder("text").setLabel(
                                    getResources().getString(R.string.reply)).build();
                    NotificationCompat.Action.Builder replyActionBuilder =
                            new NotificationCompat.Action.Builder(
                                    R.mipmap.smalllogofornotifications,
                                    getResources().getString(R.string.reply),
                                    replyPendingIntent);
                    notificationBuilder.addAction(
                            replyActionBuilder.addRemoteInput(replyBuilder).build());
                }

                // Dismissing the notification broadcasts this chat's hash to ACNotificationDelete.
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

                notificationBuilder.setDeleteIntent(deletePendingIntent);
                notificationBuilder.setContentIntent(pendingIntent);
                // 3 combines DEFAULT_SOUND and DEFAULT_VIBRATE.
                notificationBuilder.setDefaults(3);
                notificationBuilder.setChannelId("default_channel_id__");

                // chatNotifications keeps the latest builder per chat, keyed by chathash.hashCode(),
                // so its size is the number of chats with a notification. notificationTitles and
                // notificationTexts hold title and body under the builder's hashCode for the summary
                // lines.
                RouteUtils.chatNotifications.put(chathash.hashCode(), notificationBuilder);
                RouteUtils.notificationTitles.put(notificationBuilder.hashCode(), notificationTitle);
                RouteUtils.notificationTexts.put(notificationBuilder.hashCode(), body);

                // On Android 8.0 and later both channels must exist before posting. Each is
                // created only when absent, so an existing channel's settings are left as they
                // are.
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
                // The chat notifications and the summary share this group key so the system can
                // bundle them.
                notificationBuilder.setGroup("com.melnetia.melnetia.messaging");

                // Post the notification.
                try {
                    // The id is the chat hash, so a new message replaces that chat's earlier
                    // notification instead of adding another. A SecurityException from posting is
                    // logged, and processing goes on to the summary.
                    notificationManager.notify(chathash.hashCode(),
                            notificationBuilder.build());
                } catch (SecurityException secExc) {
                    secExc.printStackTrace();
                }

                // Display the summary.
                Log.e("ALCTB", "On Create Messages count " +
                        Integer.toString(RouteUtils.chatNotifications.size()));
                // A summary is posted when notifications for more than one chat are tracked, and
                // on every message from Android 7.0 on.
                if (RouteUtils.chatNotifications.size() > 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Update the notification settings.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        // Below Android 7.0 the other chats' stored builders are reposted into the
                        // group with defaults 0, so reposting them doesn't play sound or vibrate
                        // again.
                        for (Integer notification_id : (Set<Integer>) RouteUtils.chatNotifications.keySet()) {
                            if (notification_id != chathash.hashCode()) {
                                ((NotificationCompat.Builder) RouteUtils.chatNotifications.get(notification_id)).setGroup("com.melnetia.melnetia.messaging");
                                ((NotificationCompat.Builder) RouteUtils.chatNotifications.get(notification_id)).setDefaults(0);
                                ((NotificationCompat.Builder) RouteUtils.chatNotifications.get(notification_id)).setGroupAlertBehavior(2);
                                try {
                                    notificationManager.notify(notification_id,
                                            ((NotificationCompat.Builder) RouteUtils.chatNotifications.get(notification_id)).build());
                                } catch (SecurityException secExc) {
                                    secExc.printStackTrace();
                                }
                            }
                        }
                    }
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
                    // The summary counts chats, not messages: three tracked chats give '3 '
                    // followed by the new_messages string.
                    String contentText = Integer.toString(RouteUtils.chatNotifications.size()) +
                            " " + newMessagesT;

                    // The summary is rebuilt on each message and kept in
                    // RouteUtils.summaryNotification. The fixed id -100 makes each post replace
                    // the previous summary.
                    RouteUtils.summaryNotification = new NotificationCompat.Builder(this,
                            "summary_channel_id____");
                    RouteUtils.summaryNotification.setContentTitle("MelneTia")
                            .setContentText(contentText)
                            .setSmallIcon(R.mipmap.smalllogofornotifications);
                    RouteUtils.summaryNotification.setGroupSummary(true);
                    RouteUtils.summaryNotification.setGroup("com.melnetia.melnetia.messaging");
                    RouteUtils.summaryNotification.setGroupAlertBehavior(1);
                    RouteUtils.summaryNotification.setContentIntent(summaryPendingIntent);
                    // Below Android 7.0 the summary itself carries one inbox line per chat, title
                    // then body, looked up by each builder's hashCode in the maps filled above.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        NotificationCompat.InboxStyle eventListSummary = new NotificationCompat.InboxStyle();
                        for (NotificationCompat.Builder builder : (Collection<NotificationCompat.Builder>) RouteUtils.chatNotifications.values())
                            eventListSummary.addLine(RouteUtils.notificationTitles.get(builder.hashCode()) +
                                    " " + RouteUtils.notificationTexts.get(builder.hashCode()));
                        eventListSummary.setSummaryText(contentText);
                        RouteUtils.summaryNotification.setStyle(eventListSummary);
                    }
                    // Sound and vibration are set on the summary only up to Android 7.0.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
                        RouteUtils.summaryNotification.setDefaults(3);
                    try {
                        notificationManager.notify(-100,
                                RouteUtils.summaryNotification.build());
                    } catch (SecurityException secExc) {
                        secExc.printStackTrace();
                    }
                }
            }
            // A sync request goes out for every data message, whether or not a notification was
            // posted.
            syncWithServer();
        }

        // A notification payload is only logged.
        if (remoteMessage.getNotification() != null)
            Log.d("MELNETIA FCM", "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }


    @Override
    public void onNewToken(String token) {
        Log.d("ALLCFCM", "Refreshed token");

        // Save the FCM registration token and send it to the server.
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The token is committed under firebaseid first, so it is kept even when it can't be sent
        // now.
        editor.putString("firebaseid", token);
        editor.commit();
        // RouteUtils.sessionToken is reset from the stored account and becomes empty when none is
        // saved. The server update is skipped in that case or when offline.
        RouteUtils.sessionToken = sharedPreferences.getString("account", "");
        if (!RouteUtils.sessionToken.isEmpty()) {
            NetworkChecker networkChecker = new NetworkChecker(this);
            if (networkChecker.isConnected()) {
                SyncRequests syncRequests = new SyncRequests(this, RouteUtils.baseUrl, 0);
                syncRequests.updateFcmToken(token);
            }
        }
    }


    /**
     * Asks the server for a message sync only when NetworkChecker reports a connection; otherwise
     * it does nothing.
     */
    private void syncWithServer() {
        SyncRequests syncRequests = new SyncRequests(this, RouteUtils.baseUrl, 0);
        NetworkChecker networkChecker = new NetworkChecker(this);
        if (networkChecker.isConnected())
            syncRequests.requestMessageSync();
    }
}
