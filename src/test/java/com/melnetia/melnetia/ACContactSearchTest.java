/*
 * Checks that the contact search finds a climber by name on the server and that picking her leads
 * on to her profile. The search is started from ACChats's menu and searched on the server. Its
 * result is handed back to ACChats, which must then start ACUserProfile for c3.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ACContactSearchTest {

    @Test
    public void findsAClimberOnTheServerAndStartsAChatWithHer() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        ACChats chats = Robolectric.buildActivity(ACChats.class).setup().get();
        // The search menu item starts ACContactSearch for a result.
        shadowOf(chats).clickMenuItem(R.id.chat_action_search);
        ShadowActivity.IntentForResult search = ACChatViewTest.startedForResult(chats, ACContactSearch.class);
        ACContactSearch contacts = Robolectric.buildActivity(ACContactSearch.class, search.intent).setup().get();
        ((EditText) contacts.findViewById(R.id.search_contact_text)).setText("cle");
        ListView list = contacts.findViewById(R.id.contact_list);
        // Before any server search, typing "cle" lists a single row.
        assertEquals(1, list.getCount());
        // The last row searches the server.
        list.performItemClick(null, 0, 0);
        // Afterwards, cleo comes first out of two rows.
        assertTrue(StubHost.runUntil(() -> list.getCount() == 2 && "cleo".equals(ACChatsTest.text(list, 0, R.id.contact_name))));
        // Tapping cleo sets c3 as the search screen's result.
        list.performItemClick(null, 0, 0);
        assertEquals("c3", shadowOf(contacts).getResultIntent().getStringExtra("climberid"));

        // Hands the search screen's result code and data back to ACChats by hand.
        shadowOf(chats).receiveResult(search.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Intent profile = ACChatViewTest.started(chats, ACUserProfile.class);
        assertEquals("c3", profile.getStringExtra("userid"));
    }
}
