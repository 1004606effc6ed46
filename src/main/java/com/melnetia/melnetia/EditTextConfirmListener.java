/*
 * Applies text confirmed in the edit dialog: non-empty input replaces the message text,
 * specialStatus becomes EDITED, and the message goes back through sendMessage. Empty input leaves
 * the message unchanged.
 */
package com.melnetia.melnetia;

import com.afollestad.materialdialogs.MaterialDialog;

class EditTextConfirmListener implements MaterialDialog.InputCallback {

    final EditMessageListener listener;
    EditTextConfirmListener(EditMessageListener l){
        this.listener = l;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        if ((input.toString() != null) && (!input.toString().isEmpty())) {
            listener.message.message = input.toString();
            listener.message.specialStatus = RouteUtils.ChatEvent.EDITED.ordinal();
            listener.listener.chatView.sendMessage(listener.message);
        }
    }
}
