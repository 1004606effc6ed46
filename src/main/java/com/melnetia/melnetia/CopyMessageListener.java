package com.melnetia.melnetia;

/**
 * Copies the long-pressed message to the clipboard through the chat view.
 */
class CopyMessageListener implements f2.f_2.j_2 {
    final ItemLongClickListener listener;
    final ChatMessage message;

    CopyMessageListener(ItemLongClickListener listener, ChatMessage message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void a(f2.f_2 dialog, f2.b_2 act) {
        listener.chatView.copyMessage(this.message);
    }
}
