package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.function.BooleanSupplier;

/**
 * The account: nick, e-mail registration, log in, password and deletion (a new anonymous account replaces it).
 */
public class AccountDetailsActivity extends AppCompatActivity {
    private EditText nickEdit, emailEdit, passwordEdit;
    private SyncRequests syncRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);
        syncRequests = new SyncRequests(this, RouteUtils.baseUrl, 0);
        nickEdit = findViewById(R.id.account_nick);
        emailEdit = findViewById(R.id.account_email);
        passwordEdit = findViewById(R.id.account_password);
        showAccount();
        findViewById(R.id.account_save_nick).setOnClickListener(v -> saveNick());
        findViewById(R.id.account_register).setOnClickListener(v -> {
            String email = emailEdit.getText().toString();
            run(() -> "1".equals(syncRequests.preregisterEmail(email)));
        });
        findViewById(R.id.account_login).setOnClickListener(v -> {
            ContentValues values = new ContentValues();
            values.put("climberid", emailEdit.getText().toString());
            String password = passwordEdit.getText().toString();
            run(() -> {
                StatusHolder status = syncRequests.authenticateClient(values, password);
                return status != null && !status.text.isEmpty();
            });
        });
        findViewById(R.id.account_set_password).setOnClickListener(v -> {
            String password = passwordEdit.getText().toString();
            run(() -> syncRequests.setPassword(password));
        });
        findViewById(R.id.account_reset_password).setOnClickListener(v -> run(syncRequests::resetPassword));
        findViewById(R.id.account_delete).setOnClickListener(v -> new MaterialDialog.Builder(this)
                .title(R.string.delete_account)
                .content(R.string.delete_account_text)
                .positiveText(R.string.delete)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> run(() -> syncRequests.createAnonymousClient(true, RouteUtils.sessionToken)))
                .show());
    }

    private void showAccount() {
        ((TextView) findViewById(R.id.account_name)).setText(RouteUtils.sessionToken);
        String nick = "", email = "";
        Cursor cursor = getContentResolver().query(ACContentProvider.CLIMBERS_URI, null, "climberid = ?",
                new String[]{RouteUtils.sessionToken}, null);
        if (cursor.moveToFirst()) {
            nick = cursor.getString(cursor.getColumnIndexOrThrow("climbernick"));
            email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        }
        cursor.close();
        nickEdit.setText(nick);
        emailEdit.setText(email);
    }

    // uploadAccount sends the session's CLIMBERS row while its dirty is 0; the reply stores the server's update time there.
    private void saveNick() {
        String nick = nickEdit.getText().toString();
        ContentValues values = new ContentValues();
        values.put("climbernick", nick);
        values.put("dirty", 0);
        ContentResolver cr = getContentResolver();
        if (cr.update(ACContentProvider.CLIMBERS_URI, values, "climberid = ?", new String[]{RouteUtils.sessionToken}) == 0) {
            values.put("climberid", RouteUtils.sessionToken);
            cr.insert(ACContentProvider.CLIMBERS_URI, values);
        }
        getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", MODE_PRIVATE).edit()
                .putInt("userhasnick", nick.isEmpty() ? 0 : 1).apply();
        syncRequests.uploadAccount();
    }

    // The account requests answer synchronously, so they run off the UI thread; the screen then shows the account again.
    private void run(BooleanSupplier request) {
        new Thread(() -> {
            boolean ok = request.getAsBoolean();
            runOnUiThread(() -> {
                showAccount();
                Toast.makeText(this, ok ? R.string.success : R.string.request_error, Toast.LENGTH_LONG).show();
            });
        }).start();
    }
}
