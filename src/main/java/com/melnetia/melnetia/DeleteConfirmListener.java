/*
 * Dialog button callback for deleting an own message: it sets specialStatus to DELETED and passes
 * the message to sendMessage, which saves it, refreshes the list and uploads, after which getView
 * shows the deleted-message text.
 */
package com.melnetia.melnetia;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {

    final ItemLongClickListener listener;
    final ChatMessage message;

    DeleteConfirmListener(ItemLongClickListener listener, ChatMessage message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction act) {
        this.message.specialStatus= RouteUtils.ChatEvent.DELETED.ordinal();
        listener.chatView.sendMessage(this.message);
    }
}
