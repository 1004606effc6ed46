package com.melnetia.melnetia;

import android.content.Context;
import android.content.Intent;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Tells a user without a nick to set one or log in; OK opens the account screen.
 */
class LoginPrompt extends MaterialDialog.Builder {
    LoginPrompt(Context context) {
        super(context);
        title(R.string.login_required);
        content(R.string.login_required_description);
        positiveText(R.string.ok);
        negativeText(R.string.cancel);
        onPositive((dialog, which) -> context.startActivity(new Intent(context, AccountDetailsActivity.class)));
    }
}
