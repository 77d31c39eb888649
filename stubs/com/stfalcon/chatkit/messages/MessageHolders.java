// Stand-in for ChatKit's com.stfalcon.chatkit.messages.MessageHolders (com.github.stfalcon:chatkit is not served),
// including the fork's IncomingImageMessageViewHolder fields `bubble` and `textCaption`.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Which holder class and row layout render each kind of message (text, image, registered content
 * types), for incoming and outgoing messages. MessagesListAdapter asks it for view types, creates
 * holders through it and binds them.
 */
public class MessageHolders {

    static final int VIEW_TYPE_TEXT_MESSAGE = 131;
    static final int VIEW_TYPE_IMAGE_MESSAGE = 132;
    private static final int VIEW_TYPE_CUSTOM_BASE = 1000;

    private final HolderConfig incomingText = new HolderConfig(IncomingTextMessageViewHolder.class);
    private final HolderConfig outcomingText = new HolderConfig(OutcomingTextMessageViewHolder.class);
    private final HolderConfig incomingImage = new HolderConfig(IncomingImageMessageViewHolder.class);
    private final HolderConfig outcomingImage = new HolderConfig(OutcomingImageMessageViewHolder.class);
    private final List<ContentTypeConfig> customContentTypes = new ArrayList<>();

    public MessageHolders() {
    }

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder) {
        incomingText.holder = checkHolder(holder);
        return this;
    }

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingText.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder) {
        outcomingText.holder = checkHolder(holder);
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        outcomingText.layout = layout;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder) {
        incomingImage.holder = checkHolder(holder);
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        incomingImage.layout = layout;
        return this;
    }

    /**
     * Registers a content type: messages for which {@code contentChecker.hasContentFor(message, type)}
     * answers true are shown with these holders and layouts. Types are tried in registration order,
     * before the image and text kinds.
     */
    public <TYPE extends MessageContentType> MessageHolders registerContentType(
            byte type,
            Class<? extends BaseMessageViewHolder<TYPE>> incomingHolder, int incomingLayout,
            Class<? extends BaseMessageViewHolder<TYPE>> outcomingHolder, int outcomingLayout,
            ContentChecker contentChecker) {
        if (type == 0) {
            throw new IllegalArgumentException("content type must be greater or less than '0'!");
        }
        if (contentChecker == null) {
            throw new IllegalArgumentException("contentChecker must not be null");
        }
        for (ContentTypeConfig config : customContentTypes) {
            if (config.type == type) {
                throw new IllegalArgumentException("content type " + type + " is already registered");
            }
        }
        HolderConfig incoming = new HolderConfig(checkHolder(incomingHolder));
        incoming.layout = incomingLayout;
        HolderConfig outcoming = new HolderConfig(checkHolder(outcomingHolder));
        outcoming.layout = outcomingLayout;
        customContentTypes.add(new ContentTypeConfig(type, incoming, outcoming, contentChecker));
        return this;
    }

    private static Class<?> checkHolder(Class<?> holder) {
        if (holder == null) {
            throw new IllegalArgumentException("holder class must not be null");
        }
        return holder;
    }

    // ---------------------------------------------------------------- used by MessagesListAdapter

    /**
     * View type of a message: positive for incoming, negative for outgoing.
     */
    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        // A message whose user or user id is null counts as incoming here, and a null sender id is
        // compared as an empty string; ChatKit calls getUser().getId().contentEquals(senderId)
        // without these null checks.
        boolean outgoing = message.getUser() != null && message.getUser().getId() != null
                && message.getUser().getId().contentEquals(senderId == null ? "" : senderId);
        int type;
        // Registered kinds are asked before the image kind here, so a message that has an image
        // url and that a checker accepts is shown with the custom holders; ChatKit checks for an
        // image url first.
        ContentTypeConfig custom = findContentType(message);
        if (custom != null) {
            // A custom kind gets view type 1000 plus its byte read unsigned, so type 5 gives 1005
            // and type -1 gives 1255, and it can never equal 131 or 132. ChatKit uses the
            // registered byte itself as the view type.
            type = VIEW_TYPE_CUSTOM_BASE + (custom.type & 0xFF);
        } else if (message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            type = VIEW_TYPE_IMAGE_MESSAGE;
        } else {
            type = VIEW_TYPE_TEXT_MESSAGE;
        }
        return outgoing ? -type : type;
    }

    @SuppressWarnings("unchecked")
    private ContentTypeConfig findContentType(IMessage message) {
        if (!(message instanceof MessageContentType)) {
            return null;
        }
        for (ContentTypeConfig config : customContentTypes) {
            if (config.checker.hasContentFor(message, config.type)) {
                return config;
            }
        }
        return null;
    }

    RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        boolean outgoing = viewType < 0;
        int type = Math.abs(viewType);
        HolderConfig config;
        if (type == VIEW_TYPE_TEXT_MESSAGE) {
            config = outgoing ? outcomingText : incomingText;
        } else if (type == VIEW_TYPE_IMAGE_MESSAGE) {
            config = outgoing ? outcomingImage : incomingImage;
        } else {
            config = null;
            for (ContentTypeConfig custom : customContentTypes) {
                if (VIEW_TYPE_CUSTOM_BASE + (custom.type & 0xFF) == type) {
                    config = outgoing ? custom.outcoming : custom.incoming;
                    break;
                }
            }
            if (config == null) {
                throw new IllegalStateException("no holder registered for view type " + viewType);
            }
        }
        View view;
        // Layout 0 is the default for the text and image kinds, and in that case the row is built
        // in code. ChatKit instead defaults these kinds to its own XML item layouts.
        if (config.layout != 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        } else {
            view = defaultRow(parent.getContext(), type == VIEW_TYPE_IMAGE_MESSAGE, outgoing);
        }
        return newHolder(config, view);
    }

    private static RecyclerView.ViewHolder newHolder(HolderConfig config, View view) {
        try {
            Constructor<?> constructor;
            Object holder;
            try {
                constructor = config.holder.getDeclaredConstructor(View.class, Object.class);
                constructor.setAccessible(true);
                holder = constructor.newInstance(view, config.payload);
            } catch (NoSuchMethodException e) {
                constructor = config.holder.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                holder = constructor.newInstance(view);
            }
            return (RecyclerView.ViewHolder) holder;
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("cannot create " + config.holder.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + config.holder.getName()
                    + ": it needs a public (View) or (View, Object) constructor", e);
        }
    }

    @SuppressWarnings("unchecked")
    void bind(RecyclerView.ViewHolder holder, IMessage message, ImageLoader imageLoader) {
        if (holder instanceof BaseMessageViewHolder) {
            BaseMessageViewHolder<IMessage> messageHolder = (BaseMessageViewHolder<IMessage>) holder;
            messageHolder.imageLoader = imageLoader;
            messageHolder.onBind(message);
        }
    }

    /**
     * Row used when no layout was given for a kind: a bubble with the text (or the image and its
     * caption) and the time, using the same view ids as the app's rows.
     */
    private static View defaultRow(Context context, boolean image, boolean outgoing) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setGravity(outgoing ? Gravity.END : Gravity.START);

        LinearLayout bubble = new LinearLayout(context);
        bubble.setId(id(context, "bubble"));
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setBackgroundColor(outgoing ? Color.rgb(0xDC, 0xF8, 0xC6) : Color.rgb(0xF0, 0xF0, 0xF0));
        row.addView(bubble, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (image) {
            FrameLayout frame = new FrameLayout(context);
            ImageView imageView = new ImageView(context);
            imageView.setId(id(context, "image"));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(imageView, new FrameLayout.LayoutParams((int) (200 * density), (int) (200 * density)));
            View overlay = new View(context);
            overlay.setId(id(context, "imageOverlay"));
            frame.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            bubble.addView(frame);
            TextView caption = new TextView(context);
            caption.setId(id(context, "textCaption"));
            bubble.addView(caption);
        } else {
            TextView text = new TextView(context);
            text.setId(id(context, "messageText"));
            bubble.addView(text);
        }
        TextView time = new TextView(context);
        time.setId(id(context, "messageTime"));
        time.setTextSize(11);
        bubble.addView(time);
        return row;
    }

    private static final Map<String, Integer> IDS = new HashMap<>();

    /**
     * The id named {@code name} in the app's resources (0 when the app has none).
     */
    static int id(Context context, String name) {
        String key = context.getPackageName() + ":" + name;
        synchronized (IDS) {
            Integer id = IDS.get(key);
            if (id == null) {
                // getIdentifier gives 0 for a name the app does not define, and that 0 is cached,
                // so find returns null and these holders leave the view unbound. ChatKit's holders
                // look up their views by the library's own resource ids instead.
                id = context.getResources().getIdentifier(name, "id", context.getPackageName());
                IDS.put(key, id);
            }
            return id;
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View itemView, String name) {
        int id = id(itemView.getContext(), name);
        return id == 0 ? null : (T) itemView.findViewById(id);
    }

    private static final class HolderConfig {
        Class<?> holder;
        int layout;
        Object payload;

        HolderConfig(Class<?> holder) {
            this.holder = holder;
        }
    }

    private static final class ContentTypeConfig {
        final byte type;
        final HolderConfig incoming;
        final HolderConfig outcoming;
        final ContentChecker checker;

        ContentTypeConfig(byte type, HolderConfig incoming, HolderConfig outcoming, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.outcoming = outcoming;
            this.checker = checker;
        }
    }

    // ---------------------------------------------------------------- nested API

    /**
     * Tells whether a message has the content of a registered type.
     */
    public interface ContentChecker<MESSAGE extends IMessage> {

        boolean hasContentFor(MESSAGE message, byte type);
    }

    /**
     * Base of every message holder: keeps the optional payload given at registration and the
     * adapter's image loader.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {

        protected Object payload;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
        }

        public abstract void onBind(MESSAGE message);

        public ImageLoader getImageLoader() {
            return imageLoader;
        }

        public Object getPayload() {
            return payload;
        }

        static String formatTime(java.util.Date date) {
            return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        }
    }

    /**
     * Incoming message: binds {@code time} (id messageTime) and the optional avatar (id
     * messageUserAvatar).
     */
    public static class BaseIncomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;
        protected ImageView userAvatar;

        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        public BaseIncomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            init(itemView);
        }

        private void init(View itemView) {
            time = find(itemView, "messageTime");
            userAvatar = find(itemView, "messageUserAvatar");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(formatTime(message.getCreatedAt()));
            }
            if (userAvatar != null) {
                String avatar = message.getUser() != null ? message.getUser().getAvatar() : null;
                boolean shown = imageLoader != null && avatar != null && !avatar.isEmpty();
                userAvatar.setVisibility(shown ? View.VISIBLE : View.GONE);
                if (shown) {
                    imageLoader.loadImage(userAvatar, avatar, null);
                }
            }
        }
    }

    /**
     * Outgoing message: binds {@code time} (id messageTime).
     */
    public static class BaseOutcomingMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {

        protected TextView time;

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
            time = find(itemView, "messageTime");
        }

        public BaseOutcomingMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            time = find(itemView, "messageTime");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null) {
                time.setText(formatTime(message.getCreatedAt()));
            }
        }
    }

    /**
     * Incoming text: {@code bubble} (id bubble) and {@code text} (id messageText).
     */
    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ViewGroup bubble;
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            init(itemView);
        }

        private void init(View itemView) {
            bubble = find(itemView, "bubble");
            text = find(itemView, "messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /**
     * Outgoing text: {@code bubble} (id bubble) and {@code text} (id messageText).
     */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ViewGroup bubble;
        protected TextView text;

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            init(itemView);
        }

        private void init(View itemView) {
            bubble = find(itemView, "bubble");
            text = find(itemView, "messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /**
     * Incoming image: {@code image} (id image), {@code imageOverlay}, and the fork's {@code bubble}
     * and {@code textCaption}. Loads the image url with the adapter's image loader.
     */
    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseIncomingMessageViewHolder<MESSAGE> {

        protected ImageView image;
        protected View imageOverlay;
        protected View bubble;
        protected TextView textCaption;

        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            init(itemView);
        }

        private void init(View itemView) {
            image = find(itemView, "image");
            imageOverlay = find(itemView, "imageOverlay");
            bubble = find(itemView, "bubble");
            textCaption = find(itemView, "textCaption");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }

    /**
     * Outgoing image: {@code image} (id image) and {@code imageOverlay}.
     */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseOutcomingMessageViewHolder<MESSAGE> {

        protected ImageView image;
        protected View imageOverlay;

        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
            init(itemView);
        }

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            init(itemView);
        }

        private void init(View itemView) {
            image = find(itemView, "image");
            imageOverlay = find(itemView, "imageOverlay");
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), null);
            }
        }
    }
}
