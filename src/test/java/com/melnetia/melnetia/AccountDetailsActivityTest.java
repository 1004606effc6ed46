/*
 * Robolectric tests of the account screen against the stub server. The first registers an email,
 * sets a password, logs in from a second anonymous client, and deletes the account. The second
 * signs in again as an existing climber and expects the stored nickname to appear. The requests
 * finish asynchronously, so each step polls either the server's climber row (through climber) or
 * the latest toast with StubHost.runUntil.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailsActivityTest {

    @Test
    public void registersAnEmailSetsAPasswordLogsInAndDeletesTheAccount() throws Exception {
        StubHost.loadGuide();
        Application app = RuntimeEnvironment.getApplication();
        // A second SyncRequests on the same base URL plays the other install; its
        // createAnonymousClient below replaces RouteUtils.sessionToken.
        SyncRequests requests = new SyncRequests(app, RouteUtils.baseUrl, 0);
        // After loading the guide, the session token is Ann's climber id, which the name field
        // must show.
        String ann = RouteUtils.sessionToken;
        AccountDetailsActivity screen = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        assertEquals(ann, ((TextView) screen.findViewById(R.id.account_name)).getText().toString());

        type(screen, R.id.account_email, "ann@example.org");
        screen.findViewById(R.id.account_register).performClick();
        // Registration is checked on the server: Ann's climber row must gain the email.
        assertTrue(StubHost.runUntil(() -> "ann@example.org".equals(climber(ann).optString("email"))));
        type(screen, R.id.account_password, "secret");
        screen.findViewById(R.id.account_set_password).performClick();
        // The stub row's passhash is expected to equal the plain text typed, so it is compared
        // with "secret" directly.
        assertTrue(StubHost.runUntil(() -> "secret".equals(climber(ann).optString("passhash"))));

        // Another install logs in as Ann: a wrong password is refused, the right one signs in.
        assertTrue(requests.createAnonymousClient(false, null));
        // This client's id must survive the refused login below.
        String other = RouteUtils.sessionToken;
        type(screen, R.id.account_email, "ann@example.org");
        type(screen, R.id.account_password, "wrong");
        screen.findViewById(R.id.account_login).performClick();
        // A wrong password yields the request_error toast and leaves the session on the other
        // client.
        assertTrue(StubHost.runUntil(() -> app.getString(R.string.request_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(other, RouteUtils.sessionToken);
        type(screen, R.id.account_email, "ann@example.org");
        type(screen, R.id.account_password, "secret");
        screen.findViewById(R.id.account_login).performClick();
        assertTrue(StubHost.runUntil(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
        // A successful login writes Ann's id back to the account preference and refills her email.
        assertEquals(ann, app.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).getString("account", ""));
        assertEquals("ann@example.org", ((EditText) screen.findViewById(R.id.account_email)).getText().toString());

        screen.findViewById(R.id.account_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deletion removes Ann's server row and moves the session to a new token; the next wait
        // checks that the name field follows it, and the server must then hold a row for that
        // token.
        assertTrue(StubHost.runUntil(() -> climber(ann) == null && !ann.equals(RouteUtils.sessionToken)));
        assertTrue(StubHost.runUntil(() -> RouteUtils.sessionToken.equals(((TextView) screen.findViewById(R.id.account_name)).getText().toString())));
        assertNotNull(climber(RouteUtils.sessionToken));
    }

    @Test
    public void signingInAgainAsTheSameClimberKeepsTheirDetails() throws Exception {
        StubHost.loadGuide();
        StubHost.signIn("c1");
        Application app = RuntimeEnvironment.getApplication();
        AccountDetailsActivity screen = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        type(screen, R.id.account_email, "ana@example.org");
        type(screen, R.id.account_password, "any");
        screen.findViewById(R.id.account_login).performClick();
        assertTrue(StubHost.runUntil(() -> app.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
        // The nick field reads ana after login, so the screen loads the stored climber's details
        // instead of clearing them.
        assertEquals("ana", ((EditText) screen.findViewById(R.id.account_nick)).getText().toString());
    }

    private static void type(AccountDetailsActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the stub server's climber row for this id; the waits above treat null as deleted.
     */
    private static JSONObject climber(String id) {
        return StubHost.server.row("climber", "climberid", id);
    }
}
