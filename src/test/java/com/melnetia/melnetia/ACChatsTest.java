/*
 * Signs in as c1 and opens the chat list with no extras. It then waits until a row is named after
 * ben, the other climber in a two-person chat on the server. text() reads a TextView from a
 * freshly built row and is reused by other tests.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACChatsTest {

    @Test
    public void aChatOfTwoClimbersOnTheServerIsListedUnderTheOtherClimbersNick() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        // Started without extras, as the notification summary starts it.
        ACChats chats = Robolectric.buildActivity(ACChats.class).setup().get();
        ListView list = chats.findViewById(R.id.chats_list);
        assertTrue(StubHost.runUntil(() -> {
            // Polls each row's chat_name until one of them reads ben.
            for (int i = 0; i < list.getCount(); i++) if ("ben".equals(text(list, i, R.id.chat_name))) return true;
            return false;
        }));
    }

    static String text(ListView list, int row, int id) {
        // Builds the row for that position afresh and reads the TextView with the given id.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
