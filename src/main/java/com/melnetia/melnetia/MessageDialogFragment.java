/*
 * Shows a one-button alert holding a given message. showMessage puts the text in the fragment's
 * arguments, and onCreateDialog reads it back from there, so a rebuilt dialog shows the same
 * message.
 */
package com.melnetia.melnetia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class MessageDialogFragment extends DialogFragment {
    static void showMessage(Context context, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        // The cast requires context to be a FragmentActivity; any other Context fails with
        // ClassCastException.
        fragment.show(((FragmentActivity) context).getSupportFragmentManager(), "message");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on OK means the button only dismisses the dialog.
        return new AlertDialog.Builder(requireContext()).setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.ok, null).create();
    }
}
