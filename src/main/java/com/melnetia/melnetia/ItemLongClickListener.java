package com.melnetia.melnetia;

import android.view.View;
import android.widget.AdapterView;

/**
 * Long-press handler for chat rows. Deleted messages, and any status from DELETED's ordinal up,
 * get no action.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ACChatView chatView;

    ItemLongClickListener(ACChatView chatView) {
        this.chatView = chatView;
    }

    @Override
    public boolean onItemLongClick(AdapterView adapter, View v, int p, long id) {

        ChatMessage message = chatView.messages.get(p);
        if (message.specialStatus < RouteUtils.ChatEvent.DELETED.ordinal()) {

            // Own messages get the action dialog, while other people's messages are copied at
            // once.
            if (message.isOwn) {
                // dialog offering delete, copy and edit for own messages
                f2.f_2.d_2 dialogBuilder = new f2.f_2.d_2(chatView.context);
                dialogBuilder.e(R.string.modify_message_text);

                dialogBuilder.x(R.string.delete);

                dialogBuilder.q(R.string.COPY);

                dialogBuilder.s(R.string.edit);

                dialogBuilder.w(new DeleteConfirmListener(this, message)).z();
                dialogBuilder.u(new CopyMessageListener(this, message));

                dialogBuilder.v(new EditMessageListener(this, message));
            } else{
                chatView.copyMessage(message);
            }
        }

        // Returning false reports the long click as not consumed.
        return false;
    }
}
