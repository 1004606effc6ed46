package com.melnetia.melnetia;

import android.text.InputType;
import android.widget.EditText;

/**
 * Opens an input dialog prefilled with the message text. The edit field shows 3 lines and grows to
 * at most 4, with multi-line input, auto-correct and capitalised sentences. The confirmed text
 * goes to EditTextConfirmListener.
 */
class EditMessageListener implements f2.f_2.j_2 {

    final ItemLongClickListener listener;
    final ChatMessage message;

    EditMessageListener(ItemLongClickListener listener, ChatMessage message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void a(f2.f_2 dialog, f2.b_2 act) {
        f2.f_2.d_2 dialogBuilder = new f2.f_2.d_2(listener.chatView.context);

        // input dialog prefilled with the current message text
        dialogBuilder.m(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        dialogBuilder.k("", this.message.message, new EditTextConfirmListener(this));

        f2.f_2 md = dialogBuilder.a();
        EditText e = md.i();
        e.setText(this.message.message);
        e.setSingleLine(false);
        e.setLines(3);
        e.setMaxLines(4);
        e.setHorizontalScrollBarEnabled(false);
        e.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        md.show();
    }
}
