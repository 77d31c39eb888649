// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessagesListAdapter (com.github.stfalcon:chatkit is not served).
package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The messages of a MessagesList, newest first (position 0). A message is outgoing when its
 * author id equals the sender id; its holder and layout come from the MessageHolders.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private OnLoadMoreListener loadMoreListener;
    private int loadMoreRequestedAt = -1;
    private int loadMorePage = 0;

    /**
     * Asked for older messages when the list is scrolled near its end (the oldest message).
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this(senderId, new MessageHolders(), imageLoader);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holders.bind(holder, items.get(position), imageLoader);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    /**
     * Adds a (newer) message at the start of the list; scrolls to it when {@code scroll} is true.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /**
     * Adds (older) messages at the end of the list, in the given order, or reversed when
     * {@code reverse} is true. The caller's list is not changed.
     */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        List<MESSAGE> added = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(added);
        }
        int start = items.size();
        items.addAll(added);
        notifyItemRangeInserted(start, added.size());
    }

    /**
     * Replaces the message with the same id; false when there is none.
     */
    public boolean update(MESSAGE message) {
        return update(message.getId(), message);
    }

    /**
     * Replaces the message whose id is {@code oldId}; false when there is none.
     */
    public boolean update(String oldId, MESSAGE newMessage) {
        int position = getMessagePositionById(oldId);
        if (position < 0) {
            return false;
        }
        items.set(position, newMessage);
        notifyItemChanged(position);
        return true;
    }

    public void delete(MESSAGE message) {
        deleteById(message.getId());
    }

    public void delete(List<MESSAGE> messages) {
        for (MESSAGE message : messages) {
            delete(message);
        }
    }

    public void deleteById(String id) {
        int position = getMessagePositionById(id);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void clear() {
        items.clear();
        loadMoreRequestedAt = -1;
        loadMorePage = 0;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    private int getMessagePositionById(String id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Called by MessagesList on scroll: asks the listener for more once per list size when the
     * last shown position is within 5 of the end.
     */
    void onScrolledTo(int lastVisiblePosition) {
        int count = getItemCount();
        if (loadMoreListener != null && count > 0 && lastVisiblePosition >= count - 1 - 5
                && loadMoreRequestedAt != count) {
            loadMoreRequestedAt = count;
            loadMoreListener.onLoadMore(++loadMorePage, count);
        }
    }

    void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
