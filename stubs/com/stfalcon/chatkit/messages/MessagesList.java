// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesList (com.github.stfalcon:chatkit is not served).
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

/**
 * A RecyclerView that shows a MessagesListAdapter in a vertical LinearLayoutManager.
 */
public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        super(context);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessagesList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only a MessagesListAdapter can be shown: use {@link #setAdapter(MessagesListAdapter, boolean)}.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        throw new UnsupportedOperationException("You can't set adapter to MessagesList. Use #setAdapter(MessagesListAdapter) instead.");
    }

    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter) {
        setAdapter(adapter, true);
    }

    /**
     * Shows the adapter with a vertical LinearLayoutManager; {@code reverseLayout} puts position 0
     * (the newest message) at the bottom.
     */
    public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter, boolean reverseLayout) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, reverseLayout);
        setLayoutManager(layoutManager);
        adapter.setLayoutManager(layoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (getAdapter() == adapter) {
                    adapter.onScrolledTo(layoutManager.findLastVisibleItemPosition());
                }
            }
        });
        super.setAdapter(adapter);
    }
}
