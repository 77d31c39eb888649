/*
 * Renders a message as a column of cards, one per element, each with a title, an optional
 * subtitle, an optional image and a list of buttons. onBind inflates every card asynchronously
 * into the shared messageView and drops results from an older bind by comparing the container's
 * tag with a per-bind token. Each button carries a string tag with a prefix (text:, url:, share:
 * or attachment:). ButtonClickListener parses that tag on tap to broadcast a local intent, open a
 * URL in a custom tab, or request a share or the attachment chooser. ElementClickListener opens
 * the element's action URL when the card itself is tapped.
 */
package com.pridatec.android.sdk.holders;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.util.StringUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.net.URLDecoder;

public class NotificationViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {


    /**
     * Log tag used by ElementClickListener when a card tap is ignored.
     */
    private static final String TAG = "NotificationViewHolder";
    /**
     * Container that receives the inflated element cards; its tag holds the token of the latest
     * bind.
     */
    private ViewGroup messageView;
    private HorizontalScrollView bubble;

    /**
     * Looks up the card container and the bubble once per holder; onBind reuses them for every
     * message bound later.
     */
    public NotificationViewHolder(View itemView) {
        super(itemView);
        if(this.messageView == null) {
            this.messageView = itemView.findViewById(R.id.messageView);
        }
        if(this.bubble == null) {
            this.bubble = itemView.findViewById(R.id.bubble);
        }
    }

    @Override
    public void onBind(Message message) {

        super.onBind(message);

        // Holders are reused, so cards from the previously bound message are cleared before new
        // ones are inflated, and cards still inflating for an earlier bind are dropped when done.
        this.messageView.removeAllViews();
        // A fresh object per bind; the inflate callback compares it by reference, so only cards
        // inflated for the latest bind get through.
        final Object bind = new Object();
        this.messageView.setTag(bind);

        if (!message.getElements().isEmpty()) {

            for (final Element element : message.getElements()) {

                // Inflation runs off the main thread and the listener below runs on the main
                // thread, so cards are appended as each inflation finishes, not inside this loop.
                AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(this.messageView.getContext());
                asyncLayoutInflater.inflate(R.layout.item_custom_notification_element_card,
                        messageView, new AsyncLayoutInflater.OnInflateFinishedListener() {
                    @Override
                    public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                        if (messageView.getTag() != bind) {
                            return;
                        }

                        MaterialCardView cardView = view.findViewById(R.id.cardView);
                        cardView.setCardBackgroundColor(ContextCompat.
                                getColorStateList(messageView.getContext(), R.color.colorPrimaryBackground));

                        TextView cardTitle = view.findViewById(R.id.cardTitle);
                        cardTitle.setText(element.getTitle());

                        ViewGroup cardViewList = view.findViewById(R.id.cardViewList);
                        TextView cardSubTitle = view.findViewById(R.id.cardSubTitle);
                        // A null or empty subtitle hides the subtitle row so the card shows no
                        // blank line.
                        if (element.getSubtitle() == null || element.getSubtitle().isEmpty()) {
                            cardSubTitle.setVisibility(View.GONE);
                        } else {
                            cardSubTitle.setVisibility(View.VISIBLE);
                            cardSubTitle.setText(element.getSubtitle());
                        }


                        ImageView cardImage = view.findViewById(R.id.cardImage);
                        cardImage.setVisibility(View.VISIBLE);

                        if (!StringUtils.isNullOrEmpty(element.getImageUrl())) {
                            cardImage.setVisibility(View.VISIBLE);
                            // Loads through the ChatKit holder's image loader with no extra
                            // payload.
                            getImageLoader().loadImage(cardImage, element.getImageUrl(), null);
                        } else {
                            // Without an image URL the image view is hidden only for a
                            // single-element message; with two or more elements an image-less card
                            // keeps its image view visible.
                            if(message.getElements().size() == 1) {
                                cardImage.setVisibility(View.GONE);
                            }
                        }

                        // Tapping anywhere on the card goes to ElementClickListener.
                        ElementClickListener clickListener = new ElementClickListener(view, element);
                        view.setOnClickListener(clickListener);

                        for (Button button : element.getButtons()) {
                            MaterialButton buttonView = new MaterialButton(messageView.getContext());

                            // Full-width buttons stacked in cardViewList, with 10-pixel side
                            // margins.
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.leftMargin = 10;
                            layoutParams.rightMargin = 10;

                            buttonView.setBackgroundTintList(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorButtonNormal));
                            buttonView.setTextColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.white));
                            buttonView.setLayoutParams(layoutParams);
                            buttonView.setGravity(Gravity.CENTER);
                            buttonView.setText(button.getTitle());
                            buttonView.setAllCaps(false);
                            // The action type sits under its own key, apart from the plain tag
                            // that holds the routing strings below; the listener forwards it as
                            // action_type only for text: buttons.
                            buttonView.setTag(R.id.ACTION_TYPE_KEY, "postback");
                            // Each later setTag overwrites the plain tag, so when several
                            // conditions hold the last one wins: attachment beats share, share
                            // beats url, url beats text. Example: payload "p", url "u", type
                            // "share" gives "text:p", then "url:u", then "share:u", and the button
                            // ends up tagged "share:u".
                            if (!button.getPayload().isEmpty()) {
                                buttonView.setTag("text:" + button.getPayload());
                            }

                            // A URL opens in a custom tab unless the type is element_share, which
                            // is routed to the share branch instead.
                            if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share")) {
                                buttonView.setTag("url:" + button.getUrl());
                            }

                            if (!button.getUrl().isEmpty() &&
                                    ((!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_share")) ||
                                    (button.getType().equalsIgnoreCase("share")))) {
                                buttonView.setTag("share:" + button.getUrl());
                            }

                            // An element_attachment button always ends up tagged "attachment:",
                            // whatever its payload or URL.
                            if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_attachment")) {
                                buttonView.setTag("attachment:");
                            }

                            ButtonClickListener buttonClickListener = new ButtonClickListener(buttonView);
                            buttonView.setOnClickListener(buttonClickListener);
                            cardViewList.addView(buttonView);

                        }

                        // parent is messageView; the inflater returns the card unattached, so it
                        // is added only after it is fully filled.
                        parent.addView(view);

                    }
                });
            }
        }
    }

    /**
     * Routes a tap by the prefix in the button's plain tag, checked with contains in the order
     * text, url, share, attachment, so the first marker found anywhere in the tag picks the
     * branch.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        public ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {

            android.widget.Button b = ((android.widget.Button) v);

            if (b.getTag() != null) {

                if (b.getTag().toString().contains("text:")) {
                    // Splitting "text:abc" gives ["", "abc"]; the branch acts only when exactly
                    // two parts result, so an empty value or a value that itself contains the
                    // marker does nothing.
                    String payloads[] = b.getTag().toString().split("text:");
                    if (payloads.length == 2) {
                        try {
                            // Broadcasts the button label as text and the value as payload to a
                            // local receiver of "send.message".
                            Intent intent = new Intent("send.message");
                            intent.putExtra("text", b.getText().toString());
                            intent.putExtra("payload", payloads[1]);

                            String actionType = b.getTag(R.id.ACTION_TYPE_KEY) != null ?
                                    String.valueOf(b.getTag(R.id.ACTION_TYPE_KEY)) : "";

                            if (!StringUtils.isNullOrEmpty(actionType)) {
                                intent.putExtra("action_type", actionType);
                            }

                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (b.getTag().toString().contains("url:")) {
                    String payloads[] = b.getTag().toString().split("url:");
                    if (payloads.length == 2) {

                        try {

                            LogUtils.d("AttachmentViewHolder", payloads[1]);
                            // Decodes the value as UTF-8; malformed percent escapes throw and land
                            // in the catch, which shows a toast naming the button.
                            String url = URLDecoder.decode(payloads[1], "UTF-8");

                            ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(button)).openWithAbstract(this.button, url, false);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(this.button.getContext(), "Error happened in loading the " + b.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (b.getTag().toString().contains("share:")) {
                    String payloads[] = b.getTag().toString().split("share:");
                    if (payloads.length == 2) {
                        try {
                            String url = URLDecoder.decode(payloads[1], "UTF-8");
                            // The share itself is not done here; the decoded URL is broadcast as
                            // "message.share" to a local receiver.
                            Intent intent = new Intent("message.share");
                            intent.putExtra("url", url);
                            LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Toast toast =
                                    Toast.makeText(this.button.getContext(),
                                            "Error happened in loading the " + b.getText(),
                                            Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } else if (b.getTag().toString().contains("attachment:")) {
                    // Asks a local receiver to open the attachment chooser; the tag carries no
                    // value.
                    Intent intent = new Intent("attachment.chooser");
                    LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                }
            }

        }
    }

    /**
     * Holds the card's element so a tap can open its action URL in a custom tab; a null element or
     * a null or empty URL only logs a warning.
     */
    public class ElementClickListener implements View.OnClickListener {

        private View view;
        private Element element;

        public ElementClickListener(View view, Element element) {
            this.view = view;
            this.element = element;
        }

        @Override
        public void onClick(View v) {

            if (element != null &&
                    element.getActionUrl() != null &&
                    !element.getActionUrl().isEmpty()) {

                String url = element.getActionUrl();
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, false);

            } else {
                LogUtils.w(TAG, "ignoring not relevant click");
            }

        }
    }


    /**
     * Callback for a share action, receiving the URL to share.
     */
    public interface ShareButtonListener {
        void onShareClick(String url);
    }
}
