/*
 * Handles long presses on chat rows. Only messages whose status ordinal is below DELETED react:
 * for own messages it builds a MaterialDialog with delete, copy and edit texts and listeners, and
 * others' messages are copied to the clipboard directly.
 */
package com.melnetia.melnetia;

import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ACChatView chatView;

    ItemLongClickListener(ACChatView chatView) {
        this.chatView = chatView;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapter, View v, int p, long id) {

        // p indexes chatView.messages, which has to stay in the same order as the adapter's rows.
        ChatMessage message = chatView.messages.get(p);
        if (message.specialStatus < RouteUtils.ChatEvent.DELETED.ordinal()) {

            if (message.isOwn) {
                // dialog offering delete, copy and edit for own messages
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(chatView.context);
                dialogBuilder.content(R.string.modify_message_text);

                dialogBuilder.positiveText(R.string.delete);

                dialogBuilder.negativeText(R.string.COPY);

                dialogBuilder.neutralText(R.string.edit);

                dialogBuilder.onPositive(new DeleteConfirmListener(this, message)).show();
                dialogBuilder.onNegative(new CopyMessageListener(this, message));

                dialogBuilder.onNeutral(new EditMessageListener(this, message));
            } else{
                chatView.copyMessage(message);
            }
        }

        // Consumed, so the row's click action does not also run.
        return true;
    }
}
