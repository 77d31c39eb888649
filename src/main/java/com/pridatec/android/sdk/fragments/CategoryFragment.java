/*
 * Shows one category of a bot's stored messages in a chatkit message list, reading them from the
 * local Nitrite message repository by author id and category. onCreate resolves the bot token, the
 * category and the Bot from the arguments or from the bot repository. onCreateView inflates a
 * layout picked by category name and finds the list, the empty view, the pager and the tab bar.
 * onResume builds the adapter once a sender id exists, registers a local broadcast receiver for
 * "message.<category>.received", and calls reload, which marks unread notification messages read,
 * clears the last tab's badge and loads messages. loadDate is the shared state that splits the
 * first page from later incremental loads, and onPause unregisters the receiver.
 */
package com.pridatec.android.sdk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.viewpager2.widget.ViewPager2;

import org.dizitart.no2.util.StringUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.holders.NotificationViewHolder;
import com.pridatec.android.sdk.holders.TextViewHolder;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.Date;
import java.util.List;

import org.dizitart.no2.Document;
import org.dizitart.no2.SortOrder;
import org.jetbrains.annotations.NotNull;

import org.dizitart.no2.FindOptions;
import org.dizitart.no2.RecordIterable;
import org.dizitart.no2.WriteResult;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class CategoryFragment extends Fragment {

    private static final String TAG = CategoryFragment.class.getSimpleName();

    /**
     * Built once in onResume, and only when a sender id is set. Until then it stays null, so
     * loadMessages adds nothing and onCreateView attaches it only if it already exists.
     */
    private MessagesListAdapter<Message> adapter;

    /**
     * Source of the author id used to filter messages. It is set from a "bot" argument, looked up
     * in the bot repository by token, or given through setBot.
     */
    private Bot bot;

    /**
     * Page size for the first load only; later loads fetch every newer message with no limit.
     */
    private static final int SCROLL_SIZE = 10;

    private MessagesList messagesList;

    private TabLayout tabLayout;

    private ViewPager2 pager;

    /**
     * Used by markAsRead to match the "botToken" field and by onCreate to look up the bot.
     */
    private String botToken;

    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Picks the layout fragment_<category>, filters stored messages and forms the broadcast
     * action, so a null value skips receiver registration.
     */
    private String category;

    private View emptyView;

    /**
     * Null means nothing has been loaded yet. After a non-empty load it holds the time of that
     * load, not the newest message's createdAt.
     */
    public Date loadDate = null;

    private static final byte CONTENT_TYPE_ATTACHMENT = 1;

    private static final byte CONTENT_TYPE_GIF = 2;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * created the fragment.
     */
    private Handler handler = new Handler();

    /**
     * Chatkit calls this per message and type byte. Attachment content means a non-null, non-empty
     * elements list. GIF content means a non-empty image URL containing ".gif": "a/b.gif?x=1"
     * matches and "a/b.png" does not.
     */
    final private MessageHolders.ContentChecker<Message> contentChecker = new MessageHolders.ContentChecker<Message>() {

        @Override
        public boolean hasContentFor(final Message message, byte type) {
            switch (type) {
                case CONTENT_TYPE_ATTACHMENT:
                    return message.getElements() != null && !message.getElements().isEmpty();
                case CONTENT_TYPE_GIF:
                    return message.getImageUrl() != null && !message.getImageUrl().isEmpty()
                            && message.getImageUrl().contains(".gif");
            }
            // Any other type byte falls through to no content.
            return false;
        }
    };


    /**
     * Stores "botToken" and "category" arguments. When both a bot and a non-empty botToken are
     * given, the explicit token wins because it is written second. A null category is stored as
     * given.
     */
    public static CategoryFragment getInstance(final Bot bot, final String botToken, final String category) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        if(bot != null) {
            args.putString("botToken", bot.getToken());
        }
        if(!StringUtils.isNullOrEmpty(botToken)) {
            args.putString("botToken", botToken);
        }
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Loads messages for this bot and category. The first call, with loadDate null, takes the
     * SCROLL_SIZE (10) newest in descending createdAt order and appends them. Later calls take
     * every message after loadDate, sort by ascending createdAt and add each one to the start. Any
     * exception, including one from a null bot or a missing view, is printed and swallowed.
     */
    private void loadMessages() {
        try {
            final String senderId = this.bot.getToken();
            RecordIterable<Message> messages;

            if(loadDate == null) {
                LogUtils.d(TAG, "populating latest messages for bot, " + SCROLL_SIZE+" messages");
                // Descending sort with limit 0..SCROLL_SIZE returns the ten newest, newest first.
                // The author filter compares author.id against the bot's token.
                messages = Pridatec.getMessageRepository(getContext()).find(ObjectFilters.and(ObjectFilters.eq("author.id", senderId),
                        ObjectFilters.eq("category", this.category)),
                        FindOptions.sort("createdAt", SortOrder.Descending).thenLimit(0, SCROLL_SIZE));
            } else {
                LogUtils.d(TAG, "populating messages for bot, history from "+loadDate.toString());
                // gt is strict, so a message whose createdAt equals loadDate is not fetched.
                messages = Pridatec.getMessageRepository(getContext()).find(ObjectFilters.and(ObjectFilters.eq("author.id", senderId),
                        ObjectFilters.eq("category", this.category),
                        ObjectFilters.gt("createdAt", loadDate)),
                        FindOptions.sort("createdAt", SortOrder.Ascending));
            }

            final List<Message> messageList = messages.toList();

            if(!messageList.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                messagesList.setVisibility(View.VISIBLE);

                if(messagesList != null && adapter != null) {
                    if(loadDate == null) {
                        // The first page goes in as one posted batch. The false argument is
                        // chatkit's reverse flag, so the descending query order is kept.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.d(TAG, "loading "+messageList.size()+" into category fragment");
                                adapter.addToEnd(messageList, false);
                            }
                        });
                    } else {
                        LogUtils.d(TAG, "post loading "+messageList.size()+" into category fragment");
                        // With ascending order and addToStart, each newer message is placed before
                        // the previous one, so the newest ends up first. Every add is posted
                        // separately and followed by a full refresh.
                        for(Message msg : messageList) {
                            handler.post(()-> {
                                adapter.addToStart(msg, false);
                                adapter.notifyDataSetChanged();
                            });
                        }
                    }
                    // The next call fetches only messages created after this moment.
                    loadDate = new Date();
                } else {
                    LogUtils.w(TAG, "invalid initialization state");
                }

            } else {
                //handle empty view
                if(loadDate == null) {
                    messagesList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets unread to false on every message matching botToken, the given category and unread true.
     * The count query first skips the update when none match. An update failure is logged, not
     * rethrown. Without a token nothing is updated and an error is logged. In every case the badge
     * is then cleared.
     */
    private void markAsRead(final String category) {
        if(!StringUtils.isNullOrEmpty(botToken)) {
            ObjectRepository<Message> messageRepository = Pridatec.getMessageRepository(getContext());

            if(messageRepository.find(
                    ObjectFilters.and(ObjectFilters.eq("botToken", botToken), ObjectFilters.eq("category", category), ObjectFilters.eq("unread", true))).size() > 0) {
                try {
                    // The update document holds only the unread field.
                    Document markedRead = Document.createDocument("unread", false);
                    WriteResult wr = Pridatec.getMessageRepository(getContext()).update(ObjectFilters.and(
                            ObjectFilters.eq("botToken", botToken), ObjectFilters.eq("category", category), ObjectFilters.eq("unread", true)
                    ), markedRead);

                    LogUtils.d(TAG, "messages updated - "+wr.getAffectedCount());

                } catch (Exception e) {
                    e.printStackTrace();

                    Log.e(TAG, "couldn't mark the messages as read");
                }
            }
        } else {
            LogUtils.e(getContext(), TAG, "empty bot token detected", "empty_bot_token");
        }
        this.setBadge(0);
    }

    /**
     * Called on resume and on each category broadcast. It always marks the notifications category
     * read, whatever category this fragment shows, before loading new messages.
     */
    private void reload() {
        LogUtils.d(TAG, "reloading the fragment");
        markAsRead(Constants.Category.NOTIFICATIONS.name().toLowerCase());
        loadMessages();
    }

    /**
     * Works on the last tab of the activity's tab bar, not on a tab tied to this category. A
     * positive count shows the number, creating the badge if needed, while zero or less removes
     * any badge. It does nothing before the tab layout is found, or with no tabs, since
     * getTabAt(-1) returns null.
     */
    private void setBadge(int count) {
        if(this.tabLayout != null) {
            final int position = this.tabLayout.getTabCount() - 1;
            final TabLayout.Tab tab = this.tabLayout.getTabAt(position);

            if(tab != null) {
                LogUtils.d(TAG, "setting badge count for tab: "+position+", count: " + count);
                // If tab already has a badge, then use it.
                if (count > 0) {
                    BadgeDrawable badgeDrawable = tab.getOrCreateBadge();

                    // You can show a number for the current count of messages.
                    badgeDrawable.setNumber(count);
                } else {
                    if(tab.getBadge() != null) {
                        // Remove the badge.
                        LogUtils.d(TAG, "removing badge");
                        tab.removeBadge();
                    }
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token is kept only when already set and multi mode is on. Otherwise it comes from
        // the "botToken" argument when that key exists, and stays unchanged if it is empty.
        // Without the key, the configured API token is used.
        if(this.botToken == null || this.botToken.isEmpty() || !Pridatec.getMulti()) {
            if (getArguments() != null && getArguments().containsKey("botToken")) {
                final String token = getArguments().getString("botToken");
                if (!StringUtils.isNullOrEmpty(token))
                    this.botToken = token;
            } else {
                this.botToken = Pridatec.getApiToken(requireContext());
            }
        }

        // Without this argument the category stays null.
        if (getArguments() != null && getArguments().containsKey("category")) {
            this.category = getArguments().getString("category");
        }

        LogUtils.d(TAG, "loading with token set: "+(this.botToken != null)+", with config token set: " +
                (Pridatec.getApiToken(requireContext()) != null) + ", multi: " + Pridatec.getMulti());

        // A "bot" argument takes precedence. Otherwise the bot is looked up by token, taking the
        // first match or null.
        if (getArguments() != null && getArguments().containsKey("bot")) {
            bot = (Bot) getArguments().get("bot");
        }

        if (bot == null && !StringUtils.isNullOrEmpty(botToken)) {
            bot = Pridatec.getBotRepository(getContext()).find(ObjectFilters.eq("token", botToken)).firstOrDefault();
        }

    }

    /**
     * getIdentifier returns 0 when no layout named fragment_<category> exists (for example,
     * category "offers" with no fragment_offers), and the notifications layout is then used. The
     * chosen layout needs a messagesList view, which is used below without a null check.
     */
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(getActivity() != null) {
            pager = getActivity().findViewById(R.id.pager);
        }
        int layoutId = 0;
        if (getContext() != null) {
            try {
                layoutId = getResources().getIdentifier(
                        "fragment_" + category, "layout", getContext().getPackageName());
            } catch (Exception e) {
                LogUtils.e(getContext(), TAG, e.getMessage(), "error_fragment_not_found");
            }
        }

        final View view;

        if(layoutId > 0) {
            view = inflater.inflate(layoutId, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_notifications, container, false);
        }

        this.emptyView = view.findViewById(R.id.emptyView);
        this.messagesList = view.findViewById(R.id.messagesList);
        // When the view is recreated after the adapter exists, the adapter is reattached here,
        // because onResume builds it only once.
        if(adapter != null) {
            messagesList.setAdapter(adapter, false);
        }

        if(this.getActivity() != null) {
            this.tabLayout = this.getActivity().findViewById(R.id.tab_layout);
        }

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(
                messagesList.getContext(),
                DividerItemDecoration.VERTICAL );

        messagesList.addItemDecoration(dividerDecoration);

        return view;
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG, "unregistering category message receiver");
        // Pairs with the registration in onResume, so broadcasts are not handled while paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCategoryMessageReceived);
        super.onPause();
    }

    /**
     * Any broadcast with this category's action triggers reload, which fetches only messages newer
     * than loadDate.
     */
    private BroadcastReceiver mCategoryMessageReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "received intent: "+ intent.toString());
            reload();
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // The adapter is built once. Its sender id is what chatkit uses to tell outgoing messages
        // from incoming ones.
        if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty() && adapter == null) {
            MessageHolders holders = new MessageHolders();
            holders.setIncomingTextLayout(R.layout.item_custom_incoming_text_message);
            holders.setIncomingTextHolder(TextViewHolder.class);
            holders.setIncomingImageLayout(R.layout.item_custom_incoming_gif_message);
            holders.setIncomingImageHolder(GifViewHolder.class);
            // Messages with non-empty elements use NotificationViewHolder for both directions,
            // with separate incoming and outgoing layouts.
            holders.registerContentType(
                    CONTENT_TYPE_ATTACHMENT,
                    NotificationViewHolder.class,
                    R.layout.sdp_incoming_attachment_message,
                    NotificationViewHolder.class,
                    R.layout.sdp_outcoming_text_message,
                    contentChecker);
            holders.setOutcomingTextHolder(TextViewHolder.class);

            adapter = new MessagesListAdapter<>(
                    Pridatec.getSenderId(),
                    holders,
                    new ImageLoader() {
                        @Override
                        public void loadImage(ImageView imageView, String url, Object payload) {
                            // An image loads only when a base activity can be found for the view,
                            // and the Glide request is bound to that activity.
                            if(imageView != null && ViewUtils.getBaseActivity(imageView) != null) {
                                GlideApp.with(ViewUtils.getBaseActivity(imageView)).load(url).into(imageView);
                            }
                        }
                    });

            if(messagesList != null && messagesList.getAdapter() == null) {
                messagesList.setAdapter(adapter, false);
            }


        } else {
            LogUtils.w(TAG, "invalid attempt at adapter initialization for - empty sender: " +
                    (Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty()) + ", adapter initialized: " + (adapter != null));
        }

        if(mCategoryMessageReceived != null) {
            if(this.category != null && !this.category.isEmpty()) {
                LogUtils.d(TAG, "category receiver registering for category: " + this.category);
                // The action lowercases the category: "Offers" listens for
                // message.offers.received.
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                        mCategoryMessageReceived,
                        new IntentFilter("message." + this.category.toLowerCase() + ".received"));
            }
        }
        if (pager != null) {
            LogUtils.d(TAG, "enabling swipe pager input");
            // Re-enables swiping in the activity's pager whenever this page resumes.
            pager.setUserInputEnabled(true);
        }
        reload();
    }

    /**
     * onCreate replaces this only with a "bot" argument, or by lookup when the value is still
     * null.
     */
    public void setBot(final Bot bot) {
        this.bot = bot;
    }
}
