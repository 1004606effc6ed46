/*
 * Opens a second dialog for editing an own message, with a multi-line input prefilled with the
 * current text. Confirming goes to EditTextConfirmListener, which applies the change through this
 * listener's message and chat view.
 */
package com.melnetia.melnetia;

import android.text.InputType;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class EditMessageListener implements MaterialDialog.SingleButtonCallback {

    final ItemLongClickListener listener;
    final ChatMessage message;

    EditMessageListener(ItemLongClickListener listener, ChatMessage message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction act) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(listener.chatView.context);

        // input dialog prefilled with the current message text
        dialogBuilder.inputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        // The input callback holds this listener so it can reach the message and the chat view.
        dialogBuilder.input("", this.message.message, new EditTextConfirmListener(this));

        MaterialDialog md = dialogBuilder.build();
        // The built dialog's input field is adjusted afterwards: prefilled again, made multi-line
        // with 3 lines shown and up to 4, with no horizontal scrollbar.
        EditText e = md.getInputEditText();
        e.setText(this.message.message);
        e.setSingleLine(false);
        e.setLines(3);
        e.setMaxLines(4);
        e.setHorizontalScrollBarEnabled(false);
        // The raw input type keeps the text class with capitalisation, autocorrect, completion and
        // multi-line flags.
        e.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        md.show();
    }
}
