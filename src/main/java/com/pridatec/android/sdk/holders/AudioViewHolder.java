/*
 * Holds an incoming audio message in the chat list, with binding and the constructor payload both
 * passed unchanged to the chat library's base holder.
 */
package com.pridatec.android.sdk.holders;

import android.view.View;

import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class AudioViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {

    private View playButton;

    @Override
    public void onBind(Message message) {
        super.onBind(message);
    }

    public AudioViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }
}
