/*
 * Opens the matching app when the user taps a row of the contact dialog that MapController builds
 * for a sign. The raw value behind the tapped row is read from controller.contactOptions and
 * compared in turn with the selected item's phone, url and email. Each match starts a dial,
 * browser or mail intent, and the dialog is dismissed afterwards whether or not anything matched.
 */
package com.melnetia.melnetia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

class ContactDialogListener implements MaterialDialog.ListCallback {

    final MapController controller;

    ContactDialogListener(MapController controller) {
        this.controller = controller;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // buildContactOptions writes the raw values into contactOptions in the same order as the
        // dialog rows, so the row position indexes the value shown in that row.
        if (controller.contactOptions[position].equals(controller.selectedItem.phone)) {
            Intent intent = new Intent("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:" + controller.selectedItem.phone));
            controller.context.startActivity(intent);
        }
        if (controller.contactOptions[position].equals(controller.selectedItem.url)) {
            Intent i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse(controller.selectedItem.url));
            try {
                controller.context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Intent httpIntent = new Intent("android.intent.action.VIEW").setData(Uri.parse("http://" + controller.selectedItem.url));
                try {
                    controller.context.startActivity(httpIntent);
                } catch (ActivityNotFoundException e2) {
                    e2.printStackTrace();
                }
            }
        }
        if (this.controller.contactOptions[position].equals(controller.selectedItem.email)) {
            Intent emailIntent = new Intent("android.intent.action.VIEW");
            emailIntent.setData(Uri.parse(controller.getMailtoUri(controller.selectedItem)));
            controller.context.startActivity(emailIntent);
        }
        dialog.dismiss();
    }
}
