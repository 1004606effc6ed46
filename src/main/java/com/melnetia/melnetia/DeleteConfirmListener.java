package com.melnetia.melnetia;

/**
 * Marks the message as deleted and stores and uploads it through sendMessage, like a new message.
 */
class DeleteConfirmListener implements f2.f_2.j_2 {

    final ItemLongClickListener listener;
    final ChatMessage message;

    DeleteConfirmListener(ItemLongClickListener listener, ChatMessage message){
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void a(f2.f_2 dialog, f2.b_2 act) {
        this.message.specialStatus= RouteUtils.ChatEvent.DELETED.ordinal();
        listener.chatView.sendMessage(this.message);
    }
}
