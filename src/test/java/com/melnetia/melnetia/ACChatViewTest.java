/*
 * Exercises the chat screen against the stub server. The tests cover sending a text and a picture,
 * opening a shared GPS place on the map, the date label of a month-old message, and a send that
 * succeeds with no retries left. chatWith seeds a message from ben (c2) and opens chat ch1 through
 * ACChats, as a notification would. The static helpers find started activities, answer the image
 * picker, and read row texts and status marks through the list adapter. Other tests reuse these
 * helpers.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ACChatViewTest {

    @Test
    public void sendsATextAndAPictureAndGetsTheOtherClimbersMessage() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        // A chat not stored yet is fetched by ACChats first, as when a notification opens it.
        ACChats chats = Robolectric.buildActivity(ACChats.class,
                new Intent(RuntimeEnvironment.getApplication(), ACChats.class).putExtra("chat_hash", "ch1")).setup().get();
        // started waits until ACChats launches the chat screen, then hands its intent to
        // Robolectric.
        ACChatView view = Robolectric.buildActivity(ACChatView.class, started(chats, ACChatView.class)).setup().get();
        ListView list = view.findViewById(R.id.messages_list);
        // "Count me in." is a seeded message, so seeing it means the fetch has finished.
        assertTrue(StubHost.runUntil(() -> row(list, "Count me in.") >= 0));

        ((EditText) view.findViewById(R.id.message_input_block).findViewById(R.id.message_text)).setText("On my way");
        view.findViewById(R.id.message_send).performClick();
        // Sent now, it lists after the seeded messages, whose stamps are not ahead of the clock.
        assertTrue(row(list, "On my way") > row(list, "Count me in."));
        // The text must reach the server and its row must show the status mark.
        assertTrue(StubHost.runUntil(() -> StubHost.server.row("message", "text", "On my way") != null && sent(list, row(list, "On my way"))));

        view.findViewById(R.id.message_add_image_button).performClick();
        // Answers the picker that the image button started.
        pickPicture(view);
        view.findViewById(R.id.message_send).performClick();
        assertTrue(StubHost.runUntil(() -> {
            // A picture-only message is stored with a single space as its text, so it is found on
            // the server and in the list by " ".
            JSONObject m = StubHost.server.row("message", "text", " ");
            int r = row(list, " ");
            // The picture must be stored against the message's hash and render as exactly one
            // child in the row.
            return m != null && StubHost.server.row("picture", "tohash", m.optString("hash")) != null && sent(list, r)
                    && ((LinearLayout) list.getAdapter().getView(r, null, list).findViewById(R.id.message_pictures_container)).getChildCount() == 1;
        }));
    }

    @Test
    public void tappingAPlaceSharedWithASouthernLatitudeOpensItOnTheMap() throws Exception {
        // A negative latitude checks that the minus sign survives the reading of the #GPS text.
        ACChatView view = chatWith("#GPS: -33.9, 18.4", 1717301200000L);
        ListView list = view.findViewById(R.id.messages_list);
        shadowOf(list).performItemClick(row(list, "#GPS"));
        Intent map = started(view, MapViewActivity.class);
        assertEquals(-33.9, map.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(18.4, map.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void aMessageFromThisDayLastMonthIsNotDatedToday() throws Exception {
        Calendar monthAgo = Calendar.getInstance();
        // Same day number, previous month: the row must not be labelled today.
        monthAgo.add(Calendar.MONTH, -1);
        ACChatView view = chatWith("Last month", monthAgo.getTimeInMillis());
        ListView list = view.findViewById(R.id.messages_list);
        View row = list.getAdapter().getView(row(list, "Last month"), null, list);
        assertNotEquals(view.getString(R.string.today), ((TextView) row.findViewById(R.id.message_date_separator_text)).getText().toString());
    }

    @Test
    public void aMessageWhoseUploadSucceedsOnTheLastAllowedAttemptShowsAsSent() throws Exception {
        ACChatView view = chatWith("Count me in too", 1717301300000L);
        ListView list = view.findViewById(R.id.messages_list);
        // The limit the screen sets while it fetches a picture, held as its fetches hold it: the first attempt is the last.
        synchronized (RouteUtils.class) {
            RouteUtils.retryLimit = 0;
            ((EditText) view.findViewById(R.id.message_input_block).findViewById(R.id.message_text)).setText("Running late");
            view.findViewById(R.id.message_send).performClick();
            assertTrue(StubHost.runUntil(() -> sent(list, row(list, "Running late"))));
            // Puts the limit back to 2 before the lock is released.
            RouteUtils.retryLimit = 2;
        }
    }

    /** Chat ch1 opened by c1 once ben's message text, sent at date, has arrived in it. */
    static ACChatView chatWith(String text, long date) throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        // The hash is built from the date, e.g. me1717301200000, so each date gives a distinct
        // message.
        StubHost.server.put("message", new JSONObject().put("hash", "me" + date).put("text", text).put("author", "c2")
                .put("chathash", "ch1").put("status", 1).put("special_status", 0).put("date", date));
        ACChats chats = Robolectric.buildActivity(ACChats.class,
                new Intent(RuntimeEnvironment.getApplication(), ACChats.class).putExtra("chat_hash", "ch1")).setup().get();
        ACChatView view = Robolectric.buildActivity(ACChatView.class, started(chats, ACChatView.class)).setup().get();
        ListView list = view.findViewById(R.id.messages_list);
        // Returns only once the seeded text is listed.
        assertTrue(StubHost.runUntil(() -> row(list, text) >= 0));
        return view;
    }

    /** Answers the picker that screen started with a new 64x48 PNG. */
    static void pickPicture(Activity screen) throws Exception {
        File png = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Takes the next intent started for a result as the picker's; if none was started, this
        // throws NullPointerException.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picked file's URI is returned as the result data, with RESULT_OK.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /** The next activity started by from that is of the given type (others, such as permission requests, are passed over). */
    static Intent started(Activity from, Class<?> type) throws Exception {
        // A one-slot array lets the lambda store the match, because lambdas capture only
        // effectively final locals.
        Intent[] found = new Intent[1];
        assertTrue(StubHost.runUntil(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // Each poll consumes one started intent, so intents that don't match are dropped for
            // good.
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        }));
        return found[0];
    }

    /** The next activity started for a result by from that is of the given type. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
        // Drains the queued for-result intents until one matches; unlike started, it does not
        // wait, and it returns null when the queue runs out.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; )
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    /** The row whose shown text starts with text, or -1. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Rows carry one of two text views; a row with neither throws NullPointerException at
            // getText.
            View t = v.findViewById(R.id.message_text) != null ? v.findViewById(R.id.message_text) : v.findViewById(R.id.other_message_text);
            // This is a prefix match, so "#GPS" finds "#GPS: -33.9, 18.4"; the first matching row
            // wins.
            if (((TextView) t).getText().toString().startsWith(text)) return i;
        }
        return -1;
    }

    static boolean sent(ListView list, int row) {
        // A row counts as sent when its status mark is visible; a row of -1 gives false without
        // touching the adapter.
        return row >= 0 && list.getAdapter().getView(row, null, list).findViewById(R.id.message_status).getVisibility() == View.VISIBLE;
    }
}
