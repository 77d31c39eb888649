/*
 * Renders a chat message's elements as a column of cards, one card per element, each with a title,
 * an optional subtitle, an optional image and one button per element button. onBind first clears
 * cards from the previous bind. It then inflates each card, builds its buttons with
 * getThemedButton and adds the card either at once or, at layout position 0, through a Handler
 * post with a slide-up animation. Each button carries its action as a prefixed string tag
 * ("text:", "earn:", "url:", "share:", "attachment:", "input:"), which ButtonClickListener decodes
 * on click into a local broadcast, a Chrome tab or a rewarded-ad request. The buttonListView field
 * is shared state: onBind points it at each card's button list in turn, and addDynamicLayout
 * appends to whatever it points at. A touch listener on the bubble turns off the enclosing
 * ViewPager2's swiping while a gesture is under way.
 */
package com.pridatec.android.sdk.holders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import org.dizitart.no2.util.StringUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;

public class NotExpandedAttachmentViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {
    private static final String TAG = "NotExpandedAttachmentViewHolder";
    /**
     * Its start margin is set on every bind that has elements, from the element count.
     */
    private TextView creditsText;
    /**
     * Container that receives the cards; its context also supplies colors and the inflater.
     */
    private ViewGroup messageView;
    /**
     * Horizontally scrolling wrapper around the cards; it is both the touch-listener target and
     * the view that is animated when a card is posted.
     */
    private HorizontalScrollView bubble;
    /**
     * Reassigned to the current card's button list for each element in onBind, so after a bind it
     * refers to the last card's list.
     */
    private ViewGroup buttonListView;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the holder; posts
     * deferred at position 0 run on it, and onBind clears its queue.
     */
    private Handler mHandler = new Handler();

    /**
     * Looks up the child views once; they are reused across every later bind of this recycled
     * holder.
     */
    public NotExpandedAttachmentViewHolder(View itemView) {
        super(itemView);
        if (messageView == null) {
            messageView = itemView.findViewById(R.id.messageView);
        }
        if (creditsText == null) {
            creditsText = itemView.findViewById(R.id.creditsText);
        }
        if (bubble == null) {
            bubble = itemView.findViewById(R.id.bubble);
            // Keeps horizontal swipes inside the bubble from paging the surrounding ViewPager2. It
            // only acts when the hosting activity has a ViewPager2 with id pager. Pager input is
            // switched off on every event that reaches the bubble, and back on when the gesture
            // ends.
            bubble.setOnTouchListener(new View.OnTouchListener() {
                // Screen-space x of the ACTION_DOWN that starts a gesture; it is reset to 0 on up
                // or cancel.
                public float rawX;
                // Minimum travel in pixels before a move counts as a drag; it is read once, from
                // the bubble's activity, when the listener is created.
                private int mTouchSlop = ViewConfiguration.get(ViewUtils.getBaseActivity(bubble)).getScaledTouchSlop();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The activity is looked up again on every event, so the listener follows
                    // whichever activity hosts the view.
                    Activity root = ViewUtils.getBaseActivity(v);

                    ViewGroup viewPager = root.findViewById(R.id.pager);
                    ViewPager2 viewPager2 = null;
                    // If the activity has no view with id pager, or that view is not a ViewPager2,
                    // the listener does nothing and only returns false.
                    if (viewPager instanceof ViewPager2) {
                        viewPager2 = (ViewPager2) viewPager;
                    }
                    if (viewPager2 != null) {
                        // Runs before the switch, so pager input is turned off on every event,
                        // including moves and outside events, and is turned back on only by up or
                        // cancel.
                        viewPager2.setUserInputEnabled(false);
                        int action = event.getActionMasked();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Stops ancestors from taking the gesture from its first event, so
                                // a horizontal drag goes to the bubble.
                                bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                rawX = event.getRawX();
                                LogUtils.d(TAG, "disabled bubbled pager touch event: rawX: " + rawX);
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // Example: with a slop of 16 px, a down at rawX 100 and a move to
                                // 120 gives 20 > 16, so interception is blocked again; a move to
                                // 110 leaves it unchanged.
                                if (Math.abs(rawX - event.getRawX()) > mTouchSlop) {
                                    bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;

                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                LogUtils.d(TAG, "enabled bubbled pager touch event");
                                // Ending the gesture gives interception back to the parents and
                                // restores pager swiping.
                                bubble.getParent().requestDisallowInterceptTouchEvent(false);
                                viewPager2.setUserInputEnabled(true);
                                rawX = 0f;
                                break;
                            case MotionEvent.ACTION_OUTSIDE:
                                LogUtils.d(TAG, "igoring outside event, " + rawX);
                                break;
                        }
                    }
                    // Returning false lets the HorizontalScrollView still handle the event itself,
                    // so scrolling keeps working.
                    return false;
                }
            });
        }
    }

    public interface ShareButtonListener {
        public void onShareClick(String text);
    }

    /**
     * Handles a tap on a whole card. An action URL takes priority over the element's buttons, and
     * the buttons are offered only when there is no URL.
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
            // The analytics event is sent on every tap, even when the tap then does nothing.
            FirebaseAnalyticsHelper.getInstance(v.getContext()).sendEvent("element_clicked");
            if (element != null && element.getActionUrl() != null && !element.getActionUrl().isEmpty()) {
                String actionUrl = element.getActionUrl();
                // Case-insensitive check: a title such as "Ad: Shoes" gives true, and the flag is
                // passed on to the Chrome tab helper.
                boolean isAd = element.getTitle() != null && element.getTitle().toLowerCase().contains("ad:");
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, actionUrl, isAd);
            } else if (element != null && element.getButtons() != null && !element.getButtons().isEmpty()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                        .setTitle(element.getTitle());

                List<String> buttonTitles = new ArrayList<>();
                List<Button> filteredButtons = new ArrayList<>();
                // Keeps only postback and web_url buttons and drops repeated titles, so the first
                // button with a title wins. Example: two "Buy" postbacks give one entry. Each
                // button's type must be non-null, because isEmpty is called on it.
                for (Button button : element.getButtons()) {
                    if (!buttonTitles.contains(button.getTitle()) && !button.getType().isEmpty() && (button.getType().equalsIgnoreCase("postback") || button.getType().equalsIgnoreCase("web_url"))) {
                        buttonTitles.add(button.getTitle());
                        filteredButtons.add(button);
                    }
                }

                // Dialog indexes line up with filteredButtons because both lists grow together in
                // the loop above.
                builder.setItems(buttonTitles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.d(TAG, "clicked: " + which);
                        if (filteredButtons.size() > which) {
                            Button button = filteredButtons.get(which);
                            // A non-empty payload wins over a URL; the broadcast marks the source
                            // as a dialog element click.
                            if (button.getPayload() != null && !button.getPayload().isEmpty()) {
                                Intent intent = new Intent("send.message");
                                intent.putExtra("text", button.getTitle());
                                intent.putExtra("payload", button.getPayload());
                                intent.putExtra("action_type", "element_click");
                                intent.putExtra("dialog", true);
                                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                            } else if (button.getUrl() != null && !button.getUrl().isEmpty()) {
                                try {
                                    String url = URLDecoder.decode(button.getUrl(), "UTF-8");
                                    ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, false);
                                } catch (Exception e) {
                                    // A decoding or opening failure is logged under the code
                                    // "error_in_open_url", and the dialog simply closes.
                                    LogUtils.e(ViewUtils.getBaseActivity(v), TAG, e.getMessage(), "error_in_open_url");
                                }
                            }
                        }
                    }
                });
                builder.show();
            } else {
                // With no action URL and no buttons, the tap is only logged.
                LogUtils.d(TAG, "skipping any non relevant click");
            }
        }
    }

    /**
     * Decodes a button's string tag, as built by getElementButton or getThemedButton, into one
     * action. The prefixes are tested with contains, in the order shown, and the first match wins.
     */
    public class ButtonClickListener implements View.OnClickListener {
        /**
         * Passed to the Chrome tab helper only for "url:" tags.
         */
        private boolean isAd;
        /**
         * The button this listener was built for; its context is used for the broadcasts and
         * toasts, while the tag is read from the clicked view.
         */
        private android.widget.Button button;

        public ButtonClickListener(android.widget.Button button, boolean isAd) {
            this.button = button;
            this.isAd = isAd;
        }

        @Override
        public void onClick(View v) {
            android.widget.Button button = (android.widget.Button) v;
            if (button.getTag() != null) {
                LogUtils.d(TAG, "tag to process: " + button.getTag().toString());
                    if (button.getTag().toString().contains("text:")) {
                        // Example: "text:abc" splits into ["", "abc"], so "abc" becomes the
                        // payload. "text:" alone splits into one element, so nothing is sent, and
                        // a payload that contains "text:" again also gives no message.
                        String[] split = button.getTag().toString().split("text:");
                        if (split.length == 2) {
                            try {
                                Intent intent = new Intent("send.message");
                                // The visible button text travels as the message text, and the
                                // part after the prefix travels as the payload.
                                intent.putExtra("text", button.getText().toString());
                                intent.putExtra("payload", split[1]);
                                String actionType = "";
                                // The action type comes from the separate keyed tag, which both
                                // button builders set to "postback"; it is added to the intent
                                // only when it is non-empty.
                                if (button.getTag(R.id.ACTION_TYPE_KEY)!= null) {
                                    actionType = String.valueOf(button.getTag(R.id.ACTION_TYPE_KEY));
                                }
                                if(!StringUtils.isNullOrEmpty(actionType)) {
                                    intent.putExtra("action_type", actionType);
                                }

                                LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else if (button.getTag().toString().contains("earn:")) {
                        // The rewarded ad is only requested when the button lives in a
                        // SingleBotActivity. If nothing follows "earn:", the URL stays empty and
                        // nothing happens.
                        if (ViewUtils.getBaseActivity(this.button) instanceof SingleBotActivity) {
                            //load rewarded video ad
                            String url = "";
                            // Example: "earn:abc" yields "abc" as the URL passed to
                            // requestRewardedAd.
                            String[] split = button.getTag().toString().split("earn:");
                            if (split.length == 2) {
                                url = split[1];
                            }
                            if (!url.isEmpty()) {
                                ((SingleBotActivity) ViewUtils.getBaseActivity(this.button)).requestRewardedAd(url);
                            }
                        }
                    } else if (button.getTag().toString().contains("url:")) {
                        // Same single-occurrence rule as "text:"; the part after the prefix is
                        // percent-decoded before it is opened.
                        String[] split = button.getTag().toString().split("url:");
                        if (split.length == 2) {
                            try {
                                LogUtils.d("AttachmentViewHolder", split[1]);
                                String url = URLDecoder.decode(split[1], "UTF-8");
                                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, isAd);

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A decoding or opening failure shows a short toast naming the
                                // button text.
                                Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (button.getTag().toString().contains("share:")) {
                        // The decoded URL is broadcast as "message.share" for a receiver to share,
                        // rather than being opened here.
                        String[] split = button.getTag().toString().split("share:");
                        if (split.length == 2) {
                            try {
                                String sharableUrl = URLDecoder.decode(split[1], "UTF-8");
                                Intent intent = new Intent("message.share");
                                intent.putExtra("url", sharableUrl);
                                LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(this.button.getContext(), "Error happened in loading the " + button.getText(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (button.getTag().toString().contains("attachment:")) {
                        // Asks a receiver to open the attachment chooser; no data from the tag is
                        // sent.
                        Intent intent = new Intent("attachment.chooser");
                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);

                    } else if (button.getTag().toString().contains("input:")) {
                        // input buttons trigger no action here
                    }
            }

        }
    }

    /**
     * Reads a dimension that is already in pixels, scales it again by screen density and rounds.
     * Example: at density 2, a 10 px dimension gives 10 * 2 + 0.5 = 20.5, which truncates to 20.
     */
    private int dp_to_px(Context context, int pxId) {
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (context.getResources().getDimensionPixelSize(pxId) * scale + 0.5f);
        return dpAsPixels;
    }

    @NonNull
    private ExpansionHeader createExpansionHeader(Context context, Button b, boolean isBorderlessType, int totalButtons, boolean isAd) {
        ExpansionHeader header = new ExpansionHeader(context);
        ViewGroup headerRootLayout = new RelativeLayout(context);
        header.addView(headerRootLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Header expansion indicator
        AppCompatImageView expansionIndicator = new AppCompatImageView(
                context);
        expansionIndicator.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_expansion_header_indicator_grey_24dp));
        RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        indicatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headerRootLayout.addView(expansionIndicator, indicatorLayoutParams);

        // Header title
        RelativeLayout.LayoutParams headerTitleLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        headerTitleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The RelativeLayout params are handed to getElementButton so it uses them instead of
        // making its own LinearLayout params, and the same object is used when the button is
        // added.
        headerRootLayout.addView(getElementButton(context, b, isBorderlessType, totalButtons, headerTitleLayoutParams, isAd), headerTitleLayoutParams);

        // Registers the indicator view with the header so the expansion library can use it.
        header.setExpansionHeaderIndicator(expansionIndicator);
        return header;
    }

    @NonNull
    private ExpansionLayout createExpansionLayout(Context context, List<Button> buttons, boolean isBorderlessType, int totalButtons, boolean isAd) {
        ExpansionLayout expansionLayout = new ExpansionLayout(context);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.START);

        int counter = 0;
        for (Button b : buttons) {
            if (counter > 0) {
                // Null params make getElementButton create weighted LinearLayout params that suit
                // this vertical list.
                linearLayout.addView(getElementButton(context, b, isBorderlessType, totalButtons, null, isAd));
            }
            counter++;
        }
        expansionLayout.addView(linearLayout);
        return expansionLayout;
    }

    /**
     * Requires a non-empty button list, since get(0) is called. It adds to buttonListView, which
     * points at the list of the card bound most recently in onBind.
     */
    public ExpansionLayout addDynamicLayout(Context context, List<Button> buttons, boolean isBorderlessType, int totalButtons, boolean isAd) {
        ExpansionHeader header = createExpansionHeader(context, buttons.get(0), isBorderlessType, totalButtons, isAd);
        ExpansionLayout expansionLayout = createExpansionLayout(context, buttons, isBorderlessType, totalButtons, isAd);
        // Links the header to its body before both are added, header first so it sits above the
        // body.
        header.setExpansionLayout(expansionLayout);
        buttonListView.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonListView.addView(expansionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return expansionLayout;
    }

    /**
     * Creates one button for the expandable layout. Its action goes into the plain tag, built by a
     * series of checks in which each later match replaces an earlier tag. The button's payload,
     * URL and type must be non-null, since isEmpty or equalsIgnoreCase is called on each.
     */
    private android.widget.Button getElementButton(Context context, Button button, boolean isBorderlessType, int totalButtons, ViewGroup.LayoutParams layoutParams, boolean isAd) {
        android.widget.Button elementButton;
        if (isBorderlessType) {
            // Borderless buttons get their style from the borderlessButtonStyle theme attribute;
            // the others use default MaterialButton styling from messageView's context.
            elementButton = new MaterialButton(context, null, R.attr.borderlessButtonStyle);
        } else {
            elementButton = new MaterialButton(messageView.getContext());
        }

        if (layoutParams == null) {
            // A single button fills the width; with several, each wraps its text, and all share
            // the row with weight 1.
            layoutParams = new LinearLayout.LayoutParams(
                    totalButtons == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        }
        // White text on the tinted background; primary text color when there is no background.
        int textColor = R.color.white;
        if (isBorderlessType) {
            textColor = R.color.colorPrimaryText;
        }
        if (!isBorderlessType) {
            elementButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorButtonNormal));
        }

        if (totalButtons > 1) {
            // With several buttons, the text is aligned to the start instead of being centered.
            elementButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        int horizPadding = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        int vertPadding = context.getResources().getDimensionPixelSize(R.dimen._6sdp);
        elementButton.setPadding(horizPadding, vertPadding, horizPadding, vertPadding);

        elementButton.setTextColor(ContextCompat.getColorStateList(context, textColor));
        elementButton.setLayoutParams(layoutParams);
        elementButton.setText(button.getTitle());
        elementButton.setMaxLines(1);
        elementButton.setEllipsize(TextUtils.TruncateAt.END);

        elementButton.setAllCaps(false);
        // The scaled-size dimension is read in pixels and applied as a pixel size, so no further
        // scaling happens.
        elementButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen._11ssp));

        // The keyed tag is separate from the plain tag, so the action tags set below do not
        // replace it.
        elementButton.setTag(R.id.ACTION_TYPE_KEY, "postback");
        elementButton.setIncludeFontPadding(false);
        elementButton.setMinWidth(0);
        elementButton.setMinHeight(0);
        elementButton.setMinimumHeight(0);
        elementButton.setMinimumWidth(0);
        // later tags override earlier ones
        if (!button.getPayload().isEmpty()) {
            if (button.getType().equalsIgnoreCase("earn")) {
                elementButton.setTag("earn:" + button.getPayload());
            } else {
                elementButton.setTag("text:" + button.getPayload());
            }
        }

        if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share")) {
            elementButton.setTag("url:" + button.getUrl());
        }

        // A "share" or "element_share" type is tagged share only with a URL. For a "share" type,
        // the url tag set just above is replaced here.
        if (!button.getUrl().isEmpty() && !button.getType().isEmpty() && (button.getType().equalsIgnoreCase("element_share") || button.getType().equalsIgnoreCase("share"))) {
            elementButton.setTag("share:" + button.getUrl());
        }

        // An element_attachment type replaces any earlier tag. Unlike getThemedButton, an "input"
        // type gets no input tag here and keeps whatever tag applied before.
        if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_attachment")) {
            elementButton.setTag("attachment:");
        }

        elementButton.setOnClickListener(new ButtonClickListener(elementButton, isAd));
        return elementButton;
    }

    /**
     * Builds the full-width button that onBind adds to each card's button list, with 2sdp margins
     * on all sides and a 4sdp corner radius.
     */
    private android.widget.Button getThemedButton(Context context, Button button, boolean isAd) {
        MaterialButton materialButton = new MaterialButton(context, null, R.attr.materialButtonToggleGroupStyle);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);

        materialButton.setElevation(2.0f);
        materialButton.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen._4sdp));
        // Colors are resolved through messageView's context, not through the context passed in.
        materialButton.setBackgroundTintList(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorButtonNormal));
        materialButton.setTextColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.white));
        materialButton.setLayoutParams(params);
        materialButton.setGravity(Gravity.CENTER);
        materialButton.setText(button.getTitle());

        materialButton.setAllCaps(false);

        materialButton.setTag(R.id.ACTION_TYPE_KEY, "postback");

        // Same tag chain as getElementButton: each later matching check replaces the earlier plain
        // tag, and payload, URL and type must be non-null.
        if (!button.getPayload().isEmpty()) {
            if (button.getType().equalsIgnoreCase("earn")) {
                materialButton.setTag("earn:" + button.getPayload());
            } else {
                materialButton.setTag("text:" + button.getPayload());
            }
        }

        if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share")) {
            materialButton.setTag("url:" + button.getUrl());
        }

        if (!button.getUrl().isEmpty() && !button.getType().isEmpty() && (button.getType().equalsIgnoreCase("element_share") || button.getType().equalsIgnoreCase("share"))) {
            materialButton.setTag("share:" + button.getUrl());
        }

        if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_attachment")) {
            materialButton.setTag("attachment:");
        }

        // Checked last, so an "input" type replaces any earlier tag and the click listener then
        // does nothing for it.
        if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("input")) {
            materialButton.setTag("input:");
        }

        // Sets a floor on the height so short titles still give a tappable button.
        materialButton.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen._24sdp));
        materialButton.setOnClickListener(new ButtonClickListener(materialButton, isAd));
        return materialButton;
    }

    @Override
    public void onBind(Message attachment) {
        // Lets the base holder bind its own views before the cards are built.
        super.onBind(attachment);

        LogUtils.d(TAG, "starting bind for message id: " + attachment.getId());

        // Removing the old cards happens inside this check, so a message with no elements leaves
        // the previous bind's cards in place.
        if (attachment.getElements() != null && !attachment.getElements().isEmpty() && bubble != null
                && messageView != null && messageView.getContext() != null) {

            List<Element> elements = attachment.getElements();

            if (messageView != null) {
                // Holders are recycled, so cards from the previous bind must be removed before new
                // ones are added, and cards it posted but did not add yet are dropped.
                mHandler.removeCallbacksAndMessages(null);
                messageView.removeAllViews();
            }

            if (elements.size() == 1) {
                //set credit text start margin to 150
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) creditsText.getLayoutParams();
                // Start margins are in raw pixels, because setMarginStart takes pixels.
                layoutParams.setMarginStart(150);
                creditsText.setLayoutParams(layoutParams);
            } else {
                //set credit text start margin to 30
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) creditsText.getLayoutParams();
                layoutParams.setMarginStart(30);
                creditsText.setLayoutParams(layoutParams);
            }

            LayoutInflater inflater = LayoutInflater.from(messageView.getContext());

            for (Element element : elements) {
                // The card is inflated against messageView for its layout params but not attached;
                // it is added later, either at once or through the handler.
                View cardView = inflater.inflate(R.layout.item_custom_not_expanded_element_card, messageView, false);
                try {

                    // Same rule as in ElementClickListener: a title containing "ad:" in any case
                    // marks the card's buttons as ads.
                    boolean isAd = false;
                    if (element.getTitle() != null) {
                        isAd = element.getTitle().toLowerCase().contains("ad:");
                    }

                    MaterialCardView materialCardView = cardView.findViewById(R.id.cardView);
                    materialCardView.setCardBackgroundColor(ContextCompat.getColorStateList(messageView.getContext(), R.color.colorPrimaryBackground));

                    TextView title = cardView.findViewById(R.id.cardTitle);
                    title.setText(element.getTitle());

                    // Falls back to the cardViewList id when the layout has no buttonList.
                    buttonListView = cardView.findViewById(R.id.buttonList);
                    if (buttonListView == null) {
                        buttonListView = cardView.findViewById(R.id.cardViewList);
                    }

                    TextView subTitle = cardView.findViewById(R.id.cardSubTitle);
                    // With no subtitle, the subtitle is hidden and the title may take two lines.
                    if (element.getSubtitle() == null || element.getSubtitle().isEmpty()) {
                        subTitle.setText("");
                        subTitle.setVisibility(View.GONE);
                        title.setMaxLines(2);
                    } else {
                        subTitle.setVisibility(View.VISIBLE);
                        subTitle.setText(element.getSubtitle());
                    }

                    ImageView imageView = cardView.findViewById(R.id.cardImage);
                    imageView.setVisibility(View.VISIBLE);
                    // The image is hidden only when its URL is missing or empty and there is
                    // just one element. With several elements, an empty image view
                    // stays visible.
                    if (!StringUtils.isNullOrEmpty(element.getImageUrl())) {
                        imageView.setVisibility(View.VISIBLE);
                        getImageLoader().loadImage(imageView, element.getImageUrl(), null);
                    } else {
                        if (attachment.getElements().size() == 1) {
                            imageView.setVisibility(View.GONE);
                        }
                    }

                    // The button count here only decides whether a LinearLayout list centers its
                    // content.
                    int totalButtons = 0;
                    if (element.getButtons() != null) {
                        totalButtons = element.getButtons().size();
                    }

                    // Orientation and gravity are set only when the list is a LinearLayout; other
                    // containers keep their layout's settings.
                    if (buttonListView instanceof LinearLayout) {
                        ((LinearLayout) buttonListView).setOrientation(LinearLayout.VERTICAL);
                        if (totalButtons == 1) {
                            ((LinearLayout) buttonListView).setGravity(Gravity.CENTER_HORIZONTAL);
                        }
                    }
                    // Buttons are built with getThemedButton, not the expandable header layout.
                    if (element.getButtons() != null) {
                        for (Button b : element.getButtons()) {
                            buttonListView.addView(getThemedButton(messageView.getContext(), b, isAd));
                        }
                    }

                    // The whole card also responds to taps, separately from its buttons.
                    cardView.setOnClickListener(new ElementClickListener(cardView, element));


                    //at layout position 0 the card is added through the handler with a slide-up animation
                    if (getLayoutPosition() == 0) {
                        // Each element at position 0 posts its own runnable, so with three
                        // elements the card is added and the bubble animation restarts three
                        // times. A rebind before they run drops them through
                        // removeCallbacksAndMessages.
                        mHandler.post(() -> {
                            LogUtils.d(TAG, "processed through handler queue");
                            messageView.addView(cardView);
                            Animation animation = AnimationUtils.loadAnimation(ViewUtils.getBaseActivity(bubble), R.anim.slide_up);
                            animation.setStartOffset(0);
                            bubble.startAnimation(animation);
                            // Animates the bubble's vertical offset back to 0 over the system
                            // animation time.
                            bubble.animate()
                                    .translationY(0f)
                                    .setDuration(Pridatec.getSystemAnimationTime(ViewUtils.getBaseActivity(bubble)))
                                    .start();
                        });
                    } else {
                        LogUtils.d(TAG, "processed through normal UI thread");
                        messageView.addView(cardView);
                    }

                } catch (Exception e) {
                    LogUtils.e(ViewUtils.getBaseActivity(messageView), TAG, e.getMessage(), "attachment_load_error");
                }
            }
        }
        LogUtils.d(TAG, "ending bind for message id: " + attachment.getId());
    }
}
