/*
 * Dialog button callback that copies the long-pressed message to the clipboard through the chat
 * view's copyMessage.
 */
package com.melnetia.melnetia;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class CopyMessageListener implements MaterialDialog.SingleButtonCallback {
    final ItemLongClickListener listener;
    final ChatMessage message;

    CopyMessageListener(ItemLongClickListener listener, ChatMessage message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction act) {
        listener.chatView.copyMessage(this.message);
    }
}
