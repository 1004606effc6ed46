/*
 * Drives the chat details screen against the stub server. A chat with c3 is opened from ACChats,
 * and a first message is sent. The details screen then adds c2 through the contact search and
 * renames the chat, and the rename reaches the server once the chat screen resumes. members()
 * reads a chat's participants back from the server as a sorted set, and find() locates a view by
 * its shown text.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ACChatDetailsTest {

    @Test
    public void addsAMemberAndRenamesTheChatOnTheServer() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        // Opening ACChats with climber_id leads to a chat with c3; started() picks up that
        // ACChatView launch.
        ACChats chats = Robolectric.buildActivity(ACChats.class,
                new Intent(RuntimeEnvironment.getApplication(), ACChats.class).putExtra("climber_id", "c3")).setup().get();
        ActivityController<ACChatView> chat = Robolectric.buildActivity(ACChatView.class, ACChatViewTest.started(chats, ACChatView.class)).setup();
        ACChatView view = chat.get();
        String hash = view.getIntent().getStringExtra("chat_hash");
        ((EditText) view.findViewById(R.id.message_input_block).findViewById(R.id.message_text)).setText("Hi cleo");
        view.findViewById(R.id.message_send).performClick();
        // The chat shows up on the server only after the message is sent; members sorts the
        // participants, so their order on the server does not matter.
        assertTrue(StubHost.runUntil(() -> members(hash).equals("[c1, c3]")));

        view.getSupportActionBar().getCustomView().findViewById(R.id.chat_header_options).performClick();
        ACChatDetails details = Robolectric.buildActivity(ACChatDetails.class,
                ACChatViewTest.startedForResult(view, ACChatDetails.class).intent).setup().get();
        EditText name = details.findViewById(R.id.chat_details_name);
        // The name field starts disabled; the later assertion expects it enabled once the member
        // has been added.
        assertFalse(name.isEnabled());
        find(details, details.getString(R.string.add)).performClick();
        ShadowActivity.IntentForResult search = ACChatViewTest.startedForResult(details, ACContactSearch.class);
        assertTrue(search.intent.getBooleanExtra("REQUESTMEMBER", false));
        // Fakes the contact search returning c2, then confirms the dialog that follows.
        shadowOf(details).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("climberid", "c2"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Also waits until the stored chat item for hash reports dirty 0.
        assertTrue(StubHost.runUntil(() -> members(hash).equals("[c1, c2, c3]") && new NewsItem(details, hash).dirty == 0));

        assertTrue(name.isEnabled());
        // Typing focuses the field (Robolectric's activity reports the focus only when told).
        shadowOf(details).setCurrentFocus(name);
        name.setText("Crag crew");
        details.onBackPressed();
        // Back in the chat, which uploads what changed.
        chat.pause().resume();
        assertTrue(StubHost.runUntil(() -> "Crag crew".equals(StubHost.server.row("chat", "hash", hash).optString("name"))));
    }

    static String members(String hash) {
        JSONObject c = StubHost.server.row("chat", "hash", hash);
        // A missing chat gives ""; otherwise participants is split on spaces and sorted, e.g. "c3
        // c1" becomes "[c1, c3]".
        return c == null ? "" : new TreeSet<>(Arrays.asList(c.optString("participants").split(" "))).toString();
    }

    static View find(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text.
        return found.get(0);
    }
}
