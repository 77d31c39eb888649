/*
 * Shows one bot's chat history from the local message store and sends new messages through local
 * broadcasts. The bot token is settled in onCreate from setBot, the arguments, the bot object or
 * the single-bot API token; every store query filters on it together with category "chat".
 * reinitialize builds the MessagesListAdapter once a sender id exists, loadLatest fills the first
 * page and loadOlder continues on scroll, while showNewMessages and showMessage add later messages
 * at the newest end. shownIds and oldestLoaded are shared by all of these and keep each message
 * shown once. Receivers live from onCreate to onDestroy, longer than the view, so their UI work
 * checks the view fields for null.
 */
package com.pridatec.android.sdk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.holders.AttachmentViewHolder;
import com.pridatec.android.sdk.holders.GifViewHolder;
import com.pridatec.android.sdk.holders.NotExpandedAttachmentViewHolder;
import com.pridatec.android.sdk.holders.TextViewHolder;
import com.pridatec.android.sdk.listeners.ChatListener;
import com.pridatec.android.sdk.listeners.QuickReplyClickListener;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.QuickReply;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.dizitart.no2.Document;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.ObjectFilter;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.dizitart.no2.util.StringUtils;
import org.joda.time.DateTime;

/**
 * The chat tab of a bot screen: the stored "chat" messages of one bot, newest at the bottom and
 * older pages loaded while scrolling up, the bot's quick replies, a composer, and the local
 * broadcasts of a conversation: "send.message" (the one place an outgoing message is stored and
 * handed to {@link BaseActivity#sendSilentMessage}), "com.pridatec.message.received" (incoming
 * messages, typing, alerts about other bots), "message.chat.received", "message.status",
 * "message.clear", "message.share" and "attachment.chooser".
 */
public class SingleBotFragment extends Fragment {

    private static final String TAG = SingleBotFragment.class.getSimpleName();

    /**
     * "chat": stored as the category of chat messages and used to build the
     * "message.chat.received" action.
     */
    private static final String CHAT = Constants.Category.CHAT.name().toLowerCase();

    /**
     * Page size for both the first and the older pages. A page shorter than this marks the history
     * as fully loaded.
     */
    private static final int SCROLL_SIZE = 20;

    /**
     * How long the typing indicator stays up when no message follows it.
     */
    private static final long TYPING_TIMEOUT_MS = 10000;

    /**
     * Content types given to MessageHolders: one element is a full-width card, several elements
     * are a carousel of expandable cards.
     */
    private static final byte CONTENT_TYPE_CARD = 1;

    /**
     * Messages without elements match neither type and use the text or image holders.
     */
    private static final byte CONTENT_TYPE_CAROUSEL = 2;

    /**
     * Set by setBot, the arguments or a store lookup, and may stay null. While it is null the
     * composer stays visible.
     */
    private Bot bot;

    /**
     * Key for every store query and for filtering broadcasts. Messages for other tokens are
     * ignored or raised as an alert.
     */
    private String botToken;

    private ChatListener chatListener;

    private MessagesListAdapter<Message> adapter;

    private MessagesList messagesList;

    private View emptyView;

    private TextView typingIndicator;

    private TextView alertView;

    private View quickRepliesView;

    private ViewGroup quickRepliesContainer;

    private View composer;

    private EditText input;

    private View sendButton;

    /**
     * createdAt of the oldest message shown; the next page loads messages older than it.
     */
    private Date oldestLoaded;

    /**
     * Set while an older page is read and kept until that page is added on the main thread. The
     * load-more listener skips calls while it is set.
     */
    private boolean loadingOlder = false;

    /**
     * Becomes true once a page comes back short or the conversation is cleared, and stops further
     * loadOlder calls.
     */
    private boolean allLoaded = false;

    /**
     * Ids currently in the adapter. They decide between add and update, and which stored messages
     * count as new.
     */
    private final Set<String> shownIds = new HashSet<>();

    /**
     * Bound to the main looper. The typing timeout and the deferred add of an older page run on
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable hideTyping = () -> {
        if (typingIndicator != null) {
            typingIndicator.setVisibility(View.GONE);
        }
    };

    /**
     * Prevents double registration, and lets unregisterReceivers skip when nothing is registered.
     */
    private boolean receiversRegistered = false;

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<String> attachmentChooser =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onAttachmentChosen);

    final private MessageHolders.ContentChecker<Message> contentChecker = new MessageHolders.ContentChecker<Message>() {
        @Override
        public boolean hasContentFor(Message message, byte type) {
            // A null element list counts as zero elements.
            int elements = message.getElements() == null ? 0 : message.getElements().size();
            switch (type) {
                case CONTENT_TYPE_CARD:
                    return elements == 1;
                case CONTENT_TYPE_CAROUSEL:
                    return elements > 1;
            }
            return false;
        }
    };

    /**
     * Arguments follow CategoryFragment's keys: "bot" (Serializable, when given) and "botToken".
     */
    public static SingleBotFragment getInstance(final Bot bot, final String botToken) {
        SingleBotFragment fragment = new SingleBotFragment();
        Bundle args = new Bundle();
        if (bot != null) {
            args.putSerializable("bot", bot);
        }
        // With no token given, the bot's own token is used. If both are null, the argument stays
        // null and onCreate resolves the token.
        args.putString("botToken", botToken != null ? botToken : (bot != null ? bot.getToken() : null));
        fragment.setArguments(args);
        return fragment;
    }

    public void setChatCallback(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    /**
     * A bot given by the host wins over the arguments; a different bot resets the conversation.
     */
    public void setBot(final Bot bot) {
        if (bot == null) {
            return;
        }
        // Only a switch between two known and different tokens counts as a change. The first bot
        // set, or a bot without a token, triggers no reload.
        boolean changed = this.botToken != null && bot.getToken() != null && !bot.getToken().equals(this.botToken);
        this.bot = bot;
        if (!StringUtils.isNullOrEmpty(bot.getToken())) {
            this.botToken = bot.getToken();
        }
        updateComposer();
        // Without an adapter nothing is shown yet, so there is nothing to reset; reinitialize will
        // later load the new bot's messages.
        if (changed && adapter != null) {
            LogUtils.d(TAG, "bot changed, reloading the conversation");
            resetList();
            loadLatest();
        }
    }

    /**
     * Builds the message adapter once a sender id exists (after the SDK initialised, or after the
     * user started the bot) and loads the latest messages; later calls only refresh.
     */
    public void reinitialize() {
        // The adapter needs the sender id to tell outgoing from incoming messages, so nothing is
        // built without it.
        if (StringUtils.isNullOrEmpty(Pridatec.getSenderId())) {
            LogUtils.w(TAG, "not reinitializing the chat - no sender id yet");
            return;
        }
        if (adapter == null) {
            buildAdapter();
        }
        // Attached once, with reverse layout, so the newest message sits at the bottom.
        if (messagesList != null && messagesList.getAdapter() == null) {
            messagesList.setAdapter(adapter, true);
        }
        updateComposer();
        if (getContext() == null) {
            return;
        }
        // An empty shownIds means nothing has been shown yet, so the first page loads. Otherwise
        // only messages stored since then are added.
        if (shownIds.isEmpty()) {
            loadLatest();
        } else {
            showNewMessages();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A bot and token set through setBot before onCreate take precedence over the
            // arguments.
            if (getArguments().containsKey("bot") && bot == null) {
                bot = (Bot) getArguments().getSerializable("bot");
            }
            final String token = getArguments().getString("botToken");
            if (StringUtils.isNullOrEmpty(botToken) && !StringUtils.isNullOrEmpty(token)) {
                botToken = token;
            }
        }
        if (StringUtils.isNullOrEmpty(botToken) && bot != null) {
            botToken = bot.getToken();
        }
        // In single-bot mode, the app's API token names the bot when nothing else did. In
        // multi-bot mode the token can stay empty; loads then do nothing and sends get the "still
        // connecting" toast.
        if (StringUtils.isNullOrEmpty(botToken) && !Pridatec.getMulti()) {
            botToken = Pridatec.getApiToken(requireContext());
        }
        if (bot == null && !StringUtils.isNullOrEmpty(botToken)) {
            try {
                // firstOrDefault returns null for a bot that is not stored, so bot may still be
                // null after this.
                bot = Pridatec.getBotRepository(requireContext()).find(ObjectFilters.eq("token", botToken)).firstOrDefault();
            } catch (Exception e) {
                LogUtils.w(TAG, "bot lookup failed: " + e.getMessage());
            }
        }
        // Registered for the fragment's whole life, so buttons on the other tabs (alerts) still
        // reach the one "send.message" receiver.
        registerReceivers();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_single_bot, container, false);
        messagesList = view.findViewById(R.id.chatMessagesList);
        emptyView = view.findViewById(R.id.chatEmptyView);
        typingIndicator = view.findViewById(R.id.chatTypingIndicator);
        alertView = view.findViewById(R.id.chatAlert);
        quickRepliesView = view.findViewById(R.id.chatQuickReplies);
        quickRepliesContainer = view.findViewById(R.id.chatQuickRepliesContainer);
        composer = view.findViewById(R.id.chatComposer);
        input = view.findViewById(R.id.chatInput);
        sendButton = view.findViewById(R.id.chatSendButton);

        sendButton.setOnClickListener(v -> sendTypedText());
        input.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's send action sends just like the button. Returning false leaves other
            // actions to their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedText();
                return true;
            }
            return false;
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before reinitialize, so the composer matches the bot even when reinitialize returns
        // early for lack of a sender id.
        updateComposer();
        reinitialize();
        updateEmptyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sender id may have arrived while paused, so a missing adapter is retried. Otherwise,
        // messages stored while away are added.
        if (adapter == null) {
            reinitialize();
        } else {
            showNewMessages();
        }
        markAsRead();
    }

    @Override
    public void onDestroyView() {
        // A pending hide would touch a view that is going away. The view fields are nulled so
        // receivers, which outlive the view, skip their UI work.
        handler.removeCallbacks(hideTyping);
        messagesList = null;
        emptyView = null;
        typingIndicator = null;
        alertView = null;
        quickRepliesView = null;
        quickRepliesContainer = null;
        composer = null;
        input = null;
        sendButton = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate.
        unregisterReceivers();
        super.onDestroy();
    }

    // ------------------------------------------------------------------------------ list

    private void buildAdapter() {
        // Text messages use TextViewHolder in both directions, and incoming images use
        // GifViewHolder. Messages with elements get the card or carousel holder, as contentChecker
        // decides.
        MessageHolders holders = new MessageHolders()
                .setIncomingTextLayout(R.layout.chat_incoming_text_message)
                .setIncomingTextHolder(TextViewHolder.class)
                .setOutcomingTextLayout(R.layout.chat_outcoming_text_message)
                .setOutcomingTextHolder(TextViewHolder.class)
                .setIncomingImageLayout(R.layout.chat_incoming_image_message)
                .setIncomingImageHolder(GifViewHolder.class)
                .registerContentType(
                        CONTENT_TYPE_CARD,
                        NotExpandedAttachmentViewHolder.class,
                        R.layout.chat_incoming_attachment_message,
                        NotExpandedAttachmentViewHolder.class,
                        R.layout.chat_incoming_attachment_message,
                        contentChecker)
                .registerContentType(
                        CONTENT_TYPE_CAROUSEL,
                        AttachmentViewHolder.class,
                        R.layout.chat_incoming_attachment_message,
                        AttachmentViewHolder.class,
                        R.layout.chat_incoming_attachment_message,
                        contentChecker);

        // Messages whose author id is the sender id are drawn as outgoing.
        adapter = new MessagesListAdapter<>(
                Pridatec.getSenderId(),
                holders,
                new ImageLoader() {
                    @Override
                    public void loadImage(ImageView imageView, String url, Object payload) {
                        // Images whose view has no BaseActivity behind it are not loaded.
                        if (imageView != null && ViewUtils.getBaseActivity(imageView) != null) {
                            GlideApp.with(ViewUtils.getBaseActivity(imageView)).load(url).into(imageView);
                        }
                    }
                });
        // The list is drawn newest first from the bottom; scrolling up to its end loads an older page.
        adapter.setLoadMoreListener((page, totalItemsCount) -> {
            // loadingOlder keeps a single older page in flight. allLoaded stops requests after a
            // short page or a clear.
            if (!loadingOlder && !allLoaded) {
                loadOlder();
            }
        });
    }

    /**
     * Every list query uses this filter, so the same bot's notification messages never appear
     * here.
     */
    private ObjectFilter chatFilter() {
        return ObjectFilters.and(ObjectFilters.eq("botToken", botToken), ObjectFilters.eq("category", CHAT));
    }

    /**
     * Clears the dedupe set and the paging cursor along with the rows, so the next loadLatest
     * starts as if the fragment were new.
     */
    private void resetList() {
        shownIds.clear();
        oldestLoaded = null;
        allLoaded = false;
        if (adapter != null) {
            adapter.clear();
        }
        showQuickReplies(null);
        updateEmptyView();
    }

    /**
     * First page: the newest SCROLL_SIZE chat messages of this bot.
     */
    private void loadLatest() {
        if (adapter == null || getContext() == null || StringUtils.isNullOrEmpty(botToken)) {
            return;
        }
        try {
            // Sorted newest first and capped at SCROLL_SIZE. With 45 stored messages, this reads
            // the 20 newest.
            List<Message> page = Pridatec.getMessageRepository(getContext())
                    .find(chatFilter(), FindOptions.sort("createdAt", SortOrder.Descending).thenLimit(0, SCROLL_SIZE))
                    .toList();
            LogUtils.d(TAG, "loaded " + page.size() + " latest messages");
            addPage(page);
            // The quick replies of the newest message stay offered until the user answers.
            showQuickReplies(page.isEmpty() ? null : page.get(0));
        } catch (Exception e) {
            LogUtils.e(getContext(), TAG, "error loading messages: " + e.getMessage(), "chat_load_error");
        }
        updateEmptyView();
        // Messages just put on screen count as read.
        markAsRead();
    }

    /**
     * Next page: SCROLL_SIZE messages older than the oldest shown.
     */
    private void loadOlder() {
        // Without oldestLoaded there is no cursor, for example when nothing has been shown yet, so
        // no older page is requested.
        if (adapter == null || getContext() == null || oldestLoaded == null) {
            return;
        }
        loadingOlder = true;
        try {
            // lt excludes the oldest shown message itself. With 45 stored messages, the second
            // page reads the 21st to 40th newest.
            List<Message> page = Pridatec.getMessageRepository(getContext())
                    .find(ObjectFilters.and(chatFilter(), ObjectFilters.lt("createdAt", oldestLoaded)),
                            FindOptions.sort("createdAt", SortOrder.Descending).thenLimit(0, SCROLL_SIZE))
                    .toList();
            LogUtils.d(TAG, "loaded " + page.size() + " older messages");
            // The store read is synchronous. The add is posted, so the adapter changes after the
            // listener call returns, and loadingOlder stays true until then.
            handler.post(() -> {
                addPage(page);
                loadingOlder = false;
            });
        } catch (Exception e) {
            loadingOlder = false;
            LogUtils.e(getContext(), TAG, "error loading older messages: " + e.getMessage(), "chat_load_error");
        }
    }

    /**
     * Appends a page (newest first) at the old end of the list.
     */
    private void addPage(List<Message> page) {
        // The short-page check uses the page before dedupe, so a full page of already-shown
        // messages still allows another request.
        if (page.size() < SCROLL_SIZE) {
            allLoaded = true;
        }
        List<Message> fresh = new ArrayList<>();
        for (Message message : page) {
            // A message without an id is never shown, because the id is the dedupe key.
            if (message.getId() != null && shownIds.add(message.getId())) {
                fresh.add(message);
            }
        }
        if (!fresh.isEmpty()) {
            // addToEnd puts messages at the old end, the top in reverse layout. The last fresh
            // message is the oldest because the page is sorted newest first.
            adapter.addToEnd(fresh, false);
            Date oldest = fresh.get(fresh.size() - 1).getCreatedAt();
            // The cursor only moves back in time, for example from 10:05 to 10:01, never forward.
            if (oldest != null && (oldestLoaded == null || oldest.before(oldestLoaded))) {
                oldestLoaded = oldest;
            }
        }
    }

    /**
     * Adds stored chat messages of this bot that are not shown yet, oldest first, at the start.
     */
    private void showNewMessages() {
        if (adapter == null || getContext() == null || StringUtils.isNullOrEmpty(botToken)) {
            return;
        }
        try {
            // Re-reads the newest page and keeps only the messages shownIds lacks.
            List<Message> latest = Pridatec.getMessageRepository(getContext())
                    .find(chatFilter(), FindOptions.sort("createdAt", SortOrder.Descending).thenLimit(0, SCROLL_SIZE))
                    .toList();
            List<Message> fresh = new ArrayList<>();
            for (Message message : latest) {
                if (message.getId() != null && !shownIds.contains(message.getId())) {
                    fresh.add(message);
                }
            }
            // Reversed to oldest first, because each addToStart puts a message at the newest end.
            // Fresh [c, b] is added as b, then c, leaving c newest.
            Collections.reverse(fresh);
            for (Message message : fresh) {
                showMessage(message);
            }
        } catch (Exception e) {
            LogUtils.e(getContext(), TAG, "error refreshing messages: " + e.getMessage(), "chat_load_error");
        }
    }

    private void showMessage(Message message) {
        if (adapter == null || message == null || message.getId() == null) {
            return;
        }
        // A known id updates its row in place, for example after a status change. A new id goes to
        // the newest end and scrolls there.
        if (shownIds.add(message.getId())) {
            adapter.addToStart(message, true);
            // When the list was empty, the first message shown also starts the paging cursor.
            if (oldestLoaded == null) {
                oldestLoaded = message.getCreatedAt();
            }
        } else {
            adapter.update(message);
        }
        // A message from the bot hides the typing indicator at once and replaces the quick replies
        // with its own.
        if (!isOutgoing(message)) {
            handler.removeCallbacks(hideTyping);
            hideTyping.run();
            showQuickReplies(message);
        }
        updateEmptyView();
        // Only a visible chat marks messages read. Messages arriving while paused stay unread
        // until onResume.
        if (isResumed()) {
            markAsRead();
        }
    }

    private boolean isOutgoing(Message message) {
        // Compared case-insensitively with the sender id. A message without an author id counts as
        // incoming.
        return message.getAuthor() != null && message.getAuthor().getId() != null
                && message.getAuthor().getId().equalsIgnoreCase(Pridatec.getSenderId());
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // With no adapter yet, the list counts as empty.
            emptyView.setVisibility(adapter == null || adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shown chat messages of this bot are read: unread becomes false in the store.
     */
    private void markAsRead() {
        if (getContext() == null || StringUtils.isNullOrEmpty(botToken) || adapter == null) {
            return;
        }
        try {
            // A single bulk update sets unread to false on every matching chat message of this
            // bot, whether or not its row is on screen.
            Pridatec.getMessageRepository(getContext()).update(
                    ObjectFilters.and(chatFilter(), ObjectFilters.eq("unread", true)),
                    Document.createDocument("unread", false));
        } catch (Exception e) {
            LogUtils.w(TAG, "couldn't mark the messages as read: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------ composer

    private void updateComposer() {
        if (composer == null) {
            return;
        }
        // A null bot keeps the composer visible.
        boolean disabled = bot != null && bot.isComposerDisabled();
        composer.setVisibility(disabled ? View.GONE : View.VISIBLE);
        // Input is enabled once a sender id exists or an adapter has been built.
        boolean ready = adapter != null || !StringUtils.isNullOrEmpty(Pridatec.getSenderId());
        input.setEnabled(ready);
        sendButton.setEnabled(ready);
    }

    private void sendTypedText() {
        if (input == null) {
            return;
        }
        // Surrounding whitespace is dropped. Blank input sends nothing and leaves the field as it
        // was.
        final String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // Broadcast so typed text takes the same path as every other sender of "send.message":
        // sendReceiver stores it and sends it.
        Intent intent = new Intent("send.message");
        intent.putExtra("text", text);
        intent.putExtra("payload", text);
        intent.putExtra("action_type", "text");
        intent.putExtra("dialog", false);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        // The text is already in the intent, so clearing the field does not affect what is sent.
        input.setText("");
    }

    /**
     * One button per quick reply of an incoming message, tagged the way QuickReplyClickListener
     * reads it: "url:" for links, "share:" for share replies, else "text:" with the payload.
     */
    private void showQuickReplies(Message message) {
        if (quickRepliesView == null || quickRepliesContainer == null) {
            return;
        }
        quickRepliesContainer.removeAllViews();
        // Outgoing messages never offer quick replies. Passing null or an outgoing message hides
        // the bar.
        List<QuickReply> replies = message == null || isOutgoing(message) ? null : message.getQuick_replies();
        if (replies == null || replies.isEmpty()) {
            quickRepliesView.setVisibility(View.GONE);
            return;
        }
        for (QuickReply reply : replies) {
            // Replies without a title are skipped. If every reply is skipped, the bar stays
            // hidden.
            if (reply == null || StringUtils.isNullOrEmpty(reply.getTitle())) {
                continue;
            }
            MaterialButton button = new MaterialButton(quickRepliesContainer.getContext(), null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setAllCaps(false);
            button.setText(reply.getTitle());
            // A reply with no payload sends its title instead.
            String payload = StringUtils.isNullOrEmpty(reply.getPayload()) ? reply.getTitle() : reply.getPayload();
            // A "share" reply with a url is tagged as a share rather than a link. The url is
            // percent-encoded after the prefix.
            if ("share".equalsIgnoreCase(reply.getContent_type()) && !StringUtils.isNullOrEmpty(reply.getUrl())) {
                button.setTag("share:" + Uri.encode(reply.getUrl()));
            } else if (!StringUtils.isNullOrEmpty(reply.getUrl())) {
                button.setTag("url:" + Uri.encode(reply.getUrl()));
            } else {
                button.setTag("text:" + payload);
            }
            button.setOnClickListener(new QuickReplyClickListener(button));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 6dp converted to pixels; on a density-3 screen that is 18 px.
            params.setMarginEnd((int) (6 * button.getResources().getDisplayMetrics().density));
            quickRepliesContainer.addView(button, params);
        }
        quickRepliesView.setVisibility(quickRepliesContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------------------ receivers

    private void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        // Called from onCreate, where requireContext has a context.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(requireContext());
        manager.registerReceiver(sendReceiver, new IntentFilter("send.message"));
        IntentFilter received = new IntentFilter("com.pridatec.message.received");
        // Builds "message.chat.received".
        received.addAction("message." + CHAT + ".received");
        manager.registerReceiver(messageReceiver, received);
        manager.registerReceiver(statusReceiver, new IntentFilter("message.status"));
        manager.registerReceiver(clearReceiver, new IntentFilter("message.clear"));
        manager.registerReceiver(shareReceiver, new IntentFilter("message.share"));
        manager.registerReceiver(attachmentReceiver, new IntentFilter("attachment.chooser"));
        receiversRegistered = true;
    }

    private void unregisterReceivers() {
        // Without a context the manager cannot be fetched, so nothing is unregistered.
        if (!receiversRegistered || getContext() == null) {
            return;
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(requireContext());
        manager.unregisterReceiver(sendReceiver);
        manager.unregisterReceiver(messageReceiver);
        manager.unregisterReceiver(statusReceiver);
        manager.unregisterReceiver(clearReceiver);
        manager.unregisterReceiver(shareReceiver);
        manager.unregisterReceiver(attachmentReceiver);
        receiversRegistered = false;
    }

    /**
     * The one receiver of "send.message": stores the outgoing message (status 0, sending; -2 when
     * too soon), shows it, and hands the intent, now carrying the message id, to the activity's sender.
     */
    private final BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String senderId = Pridatec.getSenderId();
            final String text = intent.getStringExtra("text");
            final String payload = intent.getStringExtra("payload");
            // Either text or payload is enough. A payload-only message uses its payload as the
            // text.
            if (StringUtils.isNullOrEmpty(text) && StringUtils.isNullOrEmpty(payload)) {
                LogUtils.w(TAG, "ignoring an empty message");
                return;
            }
            if (StringUtils.isNullOrEmpty(senderId) || StringUtils.isNullOrEmpty(botToken)) {
                LogUtils.w(TAG, "cannot send yet - sender id or bot token missing");
                Toast.makeText(context, "Please wait, the chat is still connecting", Toast.LENGTH_SHORT).show();
                return;
            }
            // Sending is done by BaseActivity, so any other host stores and sends nothing.
            if (!(getActivity() instanceof BaseActivity)) {
                LogUtils.w(TAG, "cannot send - the host is not a BaseActivity");
                return;
            }
            // A random UUID is set before storing, so later status broadcasts can find the row by
            // id.
            Message message = new Message(UUID.randomUUID().toString());
            Author author = new Author();
            author.setId(senderId);
            message.setAuthor(author);
            message.setBotToken(botToken);
            message.setText(StringUtils.isNullOrEmpty(text) ? payload : text);
            message.setPayload(payload == null ? "" : payload);
            // BaseActivity.sendOutgoing refuses a send within a second of the last one (the "calm
            // down" toast) and posts nothing, so such a message is shown failed (-2).
            DateTime last = Pridatec.getLastSentDate();
            // Say the last send was at 12:00:00.500 and it is now 12:00:01.200. The last send is
            // not before 12:00:00.200, so the status is -2; had it been 1.5 s ago, the status
            // would be 0.
            message.setStatus(last != null && !last.isBefore(new DateTime().minusSeconds(1)) ? -2 : 0);
            message.setCreatedAt(new Date());
            message.setCategory(CHAT);
            try {
                // A failed insert is only logged; the message is still shown and sent.
                Pridatec.getMessageRepository(context).insert(message);
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error storing the outgoing message: " + e.getMessage(), "store_outgoing_error");
            }
            // With no adapter yet, reinitialize builds one and loads the latest page, which by now
            // holds this message.
            if (adapter == null) {
                reinitialize();
            } else {
                showMessage(message);
            }
            // Answering hides the quick replies that were on offer.
            showQuickReplies(null);

            // The id is added to the same intent, so the sender can report status back for this
            // row.
            intent.putExtra("id", message.getId());
            // A text-only broadcast gets the message's empty payload added.
            if (!intent.hasExtra("payload")) {
                intent.putExtra("payload", message.getPayload());
            }
            ((BaseActivity) getActivity()).sendSilentMessage(getActivity(), intent);
        }
    };

    /**
     * Incoming messages. For this bot: typing indicator, or show (once stored by the activity).
     * For another bot in multi-bot mode: an alert whose tap opens that bot.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The only other action registered here is "message.chat.received".
            if (!"com.pridatec.message.received".equals(intent.getAction())) {
                // "message.chat.received": a message was stored elsewhere.
                showNewMessages();
                return;
            }
            final String token = intent.getStringExtra("bot_token");
            // A broadcast without a bot token is taken to be for this bot.
            final boolean forThisBot = StringUtils.isNullOrEmpty(token) || token.equals(botToken);
            // sender_action broadcasts carry no message. typing_on shows the indicator and any
            // other action hides it; those for other bots are dropped.
            if (intent.hasExtra("sender_action")) {
                if (forThisBot && "typing_on".equalsIgnoreCase(intent.getStringExtra("sender_action"))) {
                    showTyping();
                } else if (forThisBot) {
                    handler.removeCallbacks(hideTyping);
                    hideTyping.run();
                }
                return;
            }
            if (forThisBot) {
                // The message is read back from the store, so it appears only after the activity
                // has stored it.
                showNewMessages();
            } else if (Pridatec.getMulti()) {
                // In single-bot mode, messages for another token are ignored.
                showAlert(context, token);
            }
        }
    };

    private Message findStored(Context context, String id) {
        if (StringUtils.isNullOrEmpty(id)) {
            return null;
        }
        try {
            // Any store error is treated as not found.
            return Pridatec.getMessageRepository(context).find(ObjectFilters.eq("id", id)).firstOrDefault();
        } catch (Exception e) {
            return null;
        }
    }

    private void showTyping() {
        if (typingIndicator == null) {
            return;
        }
        typingIndicator.setVisibility(View.VISIBLE);
        // Each typing_on restarts the timeout, so the indicator hides 10 s after the last one
        // unless a message arrives first.
        handler.removeCallbacks(hideTyping);
        handler.postDelayed(hideTyping, TYPING_TIMEOUT_MS);
    }

    private void showAlert(Context context, String otherToken) {
        if (alertView == null || StringUtils.isNullOrEmpty(otherToken)) {
            return;
        }
        final Bot otherBot;
        try {
            otherBot = Pridatec.getBotRepository(context).find(ObjectFilters.eq("token", otherToken)).firstOrDefault();
        } catch (Exception e) {
            LogUtils.w(TAG, "alert skipped, bot lookup failed: " + e.getMessage());
            return;
        }
        if (otherBot == null) {
            LogUtils.w(TAG, "alert skipped, bot not stored: " + otherToken);
            return;
        }
        // The display name is preferred, with the plain name used when it is empty.
        String name = StringUtils.isNullOrEmpty(otherBot.getDisplayName()) ? otherBot.getName() : otherBot.getDisplayName();
        alertView.setText(getString(R.string.chat_alert_other_bot, name));
        alertView.setVisibility(View.VISIBLE);
        // The alert view is reused: each new alert replaces its text and click target. A tap hides
        // it before handing the bot to the listener.
        alertView.setOnClickListener(v -> {
            v.setVisibility(View.GONE);
            if (chatListener != null) {
                chatListener.onAlertClick(otherBot);
            }
        });
    }

    /**
     * PridatecSendService reports a new status (1 sent, -1 pending, -2 error) of a stored message.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            // Only rows on screen are refreshed, and the new status is read from the store rather
            // than from the intent.
            if (adapter == null || id == null || !shownIds.contains(id)) {
                return;
            }
            Message stored = findStored(context, id);
            if (stored != null) {
                adapter.update(stored);
            }
        }
    };

    /**
     * "message.clear" {bot_token}: removes this bot's messages, remembers the clear date (sync
     * skips older rows) and empties the list.
     */
    private final BroadcastReceiver clearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("bot_token");
            // Only this fragment's bot is cleared; clear broadcasts for other tokens are ignored.
            if (StringUtils.isNullOrEmpty(token) || !token.equals(botToken)) {
                return;
            }
            try {
                // Removes every stored message of this token, whatever its category.
                Pridatec.getMessageRepository(context).remove(ObjectFilters.eq("botToken", token));
                Pridatec.setClearConvoDate(new DateTime());
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error clearing messages: " + e.getMessage(), "clear_messages_error");
            }
            resetList();
            // Set after resetList, which clears it, so scrolling does not query the now-empty
            // history.
            allLoaded = true;
        }
    };

    /**
     * "message.share" {url}: the system share sheet with the url as text.
     */
    private final BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            if (StringUtils.isNullOrEmpty(url) || getActivity() == null) {
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, url);
            try {
                // A failure to start the chooser is only logged.
                startActivity(Intent.createChooser(send, getString(R.string.chat_share_via)));
            } catch (Exception e) {
                LogUtils.e(context, TAG, "no share target: " + e.getMessage(), "share_error");
            }
        }
    };

    /**
     * "attachment.chooser": the system picker for any file; the choice is sent as a message.
     */
    private final BroadcastReceiver attachmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any MIME type can be picked. The result comes back to onAttachmentChosen.
                attachmentChooser.launch("*/*");
            } catch (Exception e) {
                LogUtils.e(context, TAG, "no file chooser: " + e.getMessage(), "attachment_chooser_error");
            }
        }
    };

    private void onAttachmentChosen(Uri uri) {
        // A cancelled pick delivers null, and nothing is sent.
        if (uri == null || getContext() == null) {
            return;
        }
        // The last path segment becomes the visible text, falling back to the whole uri. The full
        // uri travels in the payload after "attachment:".
        String name = uri.getLastPathSegment() == null ? uri.toString() : uri.getLastPathSegment();
        Intent intent = new Intent("send.message");
        intent.putExtra("text", name);
        intent.putExtra("payload", "attachment:" + uri);
        intent.putExtra("action_type", "attachment");
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }
}
