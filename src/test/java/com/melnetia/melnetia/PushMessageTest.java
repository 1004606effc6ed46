/*
 * Tests ACFireBaseMessagingService and the chat notifications for a signed-in climber on the
 * stub's guide. A new token must reach the server. A push must raise one notification per chat and
 * sync its message. A notification's reply action must send an answer and clear that notification,
 * and a summary notification counts the chats that still have one. Both tests reset RouteUtils'
 * static open-chat hash, and the second also resets its notification list, since statics outlive a
 * test.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void aPushedMessageIsNotifiedSyncedAndAnsweredFromTheNotification() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        RouteUtils.openChatHash = ""; // no chat is open: an earlier test may have left one
        Application app = RuntimeEnvironment.getApplication();
        ACFireBaseMessagingService service = Robolectric.buildService(ACFireBaseMessagingService.class).create().get();
        // The token must land in the climber row's fcmtoken field on the stub.
        service.onNewToken("token-1");
        assertTrue(StubHost.runUntil(() -> "token-1".equals(StubHost.server.row("climber", "climberid", "c1").optString("fcmtoken"))));

        // The server stores ben's message and FCM hands its data keys to the service.
        StubHost.server.put("message", new JSONObject().put("hash", "push1").put("text", "See you at the crag").put("author", "c2")
                .put("chathash", "ch1").put("status", 1).put("special_status", 0).put("date", System.currentTimeMillis()));
        // The data keys name the sender, chat, message hash and status as FCM would pass them; the
        // message itself is already stored on the stub above.
        service.onMessageReceived(new RemoteMessage.Builder("c1@fcm.googleapis.com").addData("sender", "c2")
                .addData("body", "ben: See you at the crag").addData("chathash", "ch1").addData("messagehash", "push1")
                .addData("sendername", "ben").addData("status", "0").build());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Each chat's notification id is its chat hash's hashCode, so one chat has one
        // notification.
        Notification n = shadowOf(nm).getNotification("ch1".hashCode());
        // The title starts with the sender's name followed by a count of one.
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("ben (1 "));
        // The message text arrives locally only through the sync the push sets off, so the test
        // polls for it by hash.
        assertTrue(StubHost.runUntil(() -> "See you at the crag".equals(new ChatMessage(app, "push1").message)));

        // The first action is the reply; its RemoteInput result is filled under the key "text", as
        // typing into it would.
        Notification.Action reply = n.actions[0];
        Bundle text = new Bundle();
        text.putCharSequence("text", "Leaving now");
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, text);
        // Sends the action's PendingIntent with the filled intent merged in.
        reply.actionIntent.send(app, 0, fill);
        assertTrue(StubHost.runUntil(() -> {
            JSONObject m = StubHost.server.row("message", "text", "Leaving now");
            return m != null && m.optString("author").equals("c1") && m.optString("chathash").equals("ch1");
        }));
        // Once answered, the chat's notification is removed.
        assertNull(shadowOf(nm).getNotification("ch1".hashCode()));
    }

    @Test
    public void dismissingOrAnsweringOneOfTwoChatsLeavesASummaryOfOne() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        RouteUtils.openChatHash = "";
        RouteUtils.chatNotifications.clear(); // an earlier test's notifications
        Application app = RuntimeEnvironment.getApplication();
        ACFireBaseMessagingService service = Robolectric.buildService(ACFireBaseMessagingService.class).create().get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Two chats each get a notification, so the summary counts two.
        push(service, "ch1", "push2");
        push(service, "ch2", "push3");
        assertTrue(summary(nm).startsWith("2 "));

        // Dismissing ch2 through the delete receiver takes it out of the count.
        new ACNotificationDelete().onReceive(app, new Intent().putExtra("chat_hash", "ch2"));
        assertTrue(summary(nm).startsWith("1 "));

        // ch2 is pushed again, bringing the count back to two; answering ch1 must then leave one.
        push(service, "ch2", "push4");
        Bundle text = new Bundle();
        text.putCharSequence("text", "Coming too");
        Intent fill = new Intent();
        Notification.Action reply = shadowOf(nm).getNotification("ch1".hashCode()).actions[0];
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fill, text);
        reply.actionIntent.send(app, 0, fill);
        // Runs the reply's queued work so the summary is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(summary(nm).startsWith("1 "));
    }

    /** FCM hands ben's message in chat to the service. */
    private static void push(ACFireBaseMessagingService service, String chat, String hash) {
        service.onMessageReceived(new RemoteMessage.Builder("c1@fcm.googleapis.com").addData("sender", "c2")
                .addData("body", "ben: Hi").addData("chathash", chat).addData("messagehash", hash)
                .addData("sendername", "ben").addData("status", "0").build());
    }

    private static String summary(NotificationManager nm) {
        // The summary is read from id -100, and its EXTRA_TEXT starts with the chat count.
        return shadowOf(nm).getNotification(-100).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
