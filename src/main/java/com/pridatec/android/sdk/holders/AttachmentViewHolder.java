/*
 * Renders an incoming chat message whose elements become a set of cards, each with a title, an
 * optional subtitle, an image and action buttons, inside a horizontally scrolling bubble. onBind
 * clears the recycled holder and inflates one card per element. It fills each card's button list
 * either through getElementButton or, for two or more buttons, through addDynamicLayout, which
 * puts the first button in an expansion header and the rest in a collapsible section. Each button
 * carries a string tag that ButtonClickListener parses on click to send a local broadcast, open a
 * link or start an activity. The buttonListView field is shared state: onBind sets it for each
 * card before addDynamicLayout writes into it.
 */
package com.pridatec.android.sdk.holders;

import android.content.Context;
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
import com.pridatec.android.sdk.activities.AbstractViewActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.net.URLDecoder;
import java.util.List;

import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;

import com.github.florent37.expansionpanel.viewgroup.ExpansionLayoutCollection;

/**
 * Extends the chat library's incoming holder, so the base onBind and getImageLoader come from
 * there. One instance is reused across messages as the list recycles it.
 */
public class AttachmentViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {

    private static final String TAG = "AttachmentViewHolder";

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * holder. onBind cancels everything queued here before each bind.
     */
    private Handler mHandler = new Handler();

    private HorizontalScrollView bubble;

    private ViewGroup messageView;

    private ViewGroup buttonListView;

    /**
     * A new collection is made for each card with two or more buttons, so it only ever holds that
     * card's expansion layout.
     */
    private ExpansionLayoutCollection expansionsCollection;

    public AttachmentViewHolder(View itemView) {
        super(itemView);
        if(messageView == null)
            this.messageView = itemView.findViewById(R.id.messageView);
        if(bubble == null) {
            this.bubble = itemView.findViewById(R.id.bubble);

            // Keeps horizontal swipes inside the bubble from reaching the parent pager
            bubble.setOnTouchListener(new View.OnTouchListener() {

                // Screen x of the press that started the gesture, kept across events so MOVE can
                // measure distance from it. It is reset to 0 on release or cancel.
                public float rawX;

                // Read once when the listener is built. A move farther than this many pixels from
                // the press counts as a drag.
                public int mTouchSlop = ViewConfiguration.get(ViewUtils.getBaseActivity(bubble)).getScaledTouchSlop();

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Looked up in the host activity on each event. If no pager is found, or it is
                    // not a ViewPager2, the listener does nothing and returns false.
                    final ViewGroup pager = ViewUtils.getBaseActivity(v).findViewById(R.id.pager);

                    ViewPager2 viewPager2 = pager instanceof ViewPager2 ? (ViewPager2) pager : null;

                    if(viewPager2 != null) {
                        // Pager input is switched off at the start of every event, including MOVE,
                        // and only UP or CANCEL switch it back on, so the pager stays locked for
                        // the whole gesture.
                        viewPager2.setUserInputEnabled(false);
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                rawX = event.getRawX();
                                LogUtils.d(TAG, "disabled bubbled pager touch event: rawX: " + rawX);
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // Example: a press at rawX 100 with a slop of 16 px, then a move
                                // to 120, gives a distance of 20 > 16, so the parent is again told
                                // not to intercept.
                                if (Math.abs(rawX - event.getRawX()) > mTouchSlop) {
                                    bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                    return false;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                LogUtils.d(TAG, "enabled bubbled pager touch event");
                                // On release or cancel, the parent may intercept again, and rawX
                                // is cleared so the next gesture measures from its own press.
                                // The pager takes swipes again.
                                bubble.getParent().requestDisallowInterceptTouchEvent(false);
                                viewPager2.setUserInputEnabled(true);
                                rawX = 0;
                                break;
                            default:
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the scroll view still
                        // scrolls itself.
                        return false;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);
        LogUtils.d(TAG, "starting bind for message id: " + message.getId());

        // Binds only when there is at least one element and both views were found. Otherwise the
        // holder keeps whatever cards it showed before.
        if(message.getElements() != null && !message.getElements().isEmpty() &&
                bubble != null && messageView!= null && messageView.getContext() != null) {
            final List<Element> elements = message.getElements();

            // The holder is recycled, so cards from the previous message must be cleared before
            // new ones go in, and cards an earlier bind posted but did not add yet are dropped.
            mHandler.removeCallbacksAndMessages(null);
            if(messageView != null && messageView.getChildCount() > 0) {
                messageView.removeAllViews();
            }

            final LayoutInflater inflater = LayoutInflater.from(messageView.getContext());

            for(Element element: elements) {
                // Inflated with attachToRoot false, so the card can be added later, either right
                // away or from the handler queue.
                final View view = inflater.inflate(R.layout.sdp_new_incoming_element_card,
                        messageView, false);
                try {
                    MaterialCardView cardView = view.findViewById(R.id.cardView);
                    cardView.setCardBackgroundColor(ContextCompat.getColorStateList(messageView.getContext(),
                            R.color.colorPrimaryBackground));
                    TextView cardTitle = view.findViewById(R.id.cardTitle);
                    cardTitle.setText(element.getTitle());

                    // buttonList is tried first and cardViewList is the fallback. addDynamicLayout
                    // relies on this field being set here first.
                    buttonListView = view.findViewById(R.id.buttonList);

                    if(buttonListView == null) {
                        buttonListView = view.findViewById(R.id.cardViewList);
                    }

                    TextView cardSubTitle = view.findViewById(R.id.cardSubTitle);
                    if(element.getSubtitle() != null && !element.getSubtitle().isEmpty()) {
                        cardSubTitle.setVisibility(View.VISIBLE);
                        cardSubTitle.setText(element.getSubtitle());
                    } else {
                        cardSubTitle.setText("");
                        cardSubTitle.setVisibility(View.GONE);
                        // Without a subtitle the title may take two lines.
                        cardTitle.setMaxLines(2);
                    }

                    ImageView cardImage = view.findViewById(R.id.cardImage);
                    cardImage.setVisibility(View.VISIBLE);
                    // Example: with three elements and no image URL, the image view stays visible
                    // but empty. Only a single element without a URL hides it.
                    if(!StringUtils.isNullOrEmpty(element.getImageUrl())) {
                        cardImage.setVisibility(View.VISIBLE);
                        getImageLoader().loadImage(cardImage, element.getImageUrl(), null);
                    } else if(message.getElements().size() == 1) {
                        cardImage.setVisibility(View.GONE);
                    }

                    // Stays 0 when the element has no button list.
                    int size = 0;

                    if(element.getButtons() != null){
                        size = element.getButtons().size();
                    }

                    ExpansionLayout expansionLayout = null;

                    if(buttonListView instanceof LinearLayout) {
                        LinearLayout ll = (LinearLayout) buttonListView;
                        ll.setOrientation(LinearLayout.VERTICAL);
                        // A lone button is centered and, through the MATCH_PARENT width it gets in
                        // getElementButton, spans the list.
                        if(size == 1) {
                            ll.setGravity(Gravity.CENTER_HORIZONTAL);
                        }
                    }


                    // Two or more buttons go into an expansion panel. One button is added
                    // directly, and zero buttons add nothing.
                    if (size > 1) {

                        expansionsCollection = new ExpansionLayoutCollection();

                        expansionLayout = addDynamicLayout(messageView.getContext(), element.getButtons(), true, size);
                        expansionLayout.addListener(new ExpansionLayout.Listener() {
                            @Override
                            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                                LogUtils.d(TAG, "on expanded: " + expanded);
                            }
                        });
                        expansionsCollection.add(expansionLayout);

                    } else {

                        if(element.getButtons() != null) {
                            for(Button button: element.getButtons()) {
                                final android.widget.Button elementButton =
                                        getElementButton(messageView.getContext(), button, true, size, null);
                                buttonListView.addView(elementButton);
                            }
                        }

                    }

                    // expansionLayout is still null here when the card has fewer than two buttons,
                    // so a card click can then only open the action URL.
                    view.setOnClickListener(new ElementClickListener(view, element, expansionLayout));

                    // Cards of the holder at layout position 0 are queued on the handler and added
                    // with a slide-up animation of the bubble. Every other position adds its cards
                    // at once, without animation. The queued runnables run after onBind returns,
                    // in element order.
                    if(getLayoutPosition() == 0) {
                        mHandler.post(() -> {

                            LogUtils.d(TAG, "processed through handler queue");

                            messageView.addView(view);

                            Animation anim = AnimationUtils.loadAnimation(ViewUtils.getBaseActivity(bubble),
                                    R.anim.slide_up);
                            anim.setStartOffset(0);
                            bubble.startAnimation(anim);
                            // translationY animates to 0 over the system animation duration, so
                            // the bubble ends at its laid-out place.
                            bubble.animate().translationY(0).setDuration(Pridatec.getSystemAnimationTime(ViewUtils.getBaseActivity(bubble))).start();
                        });
                    } else {
                        LogUtils.d(TAG, "processed through normal UI thread");
                        messageView.addView(view);
                    }

                } catch(Exception e) {
                    // A failure on one element is logged and that card is skipped. The loop goes
                    // on with the next element.
                    LogUtils.e(ViewUtils.getBaseActivity(messageView),
                            TAG, e.getMessage(), "attachment_load_error");
                }
            }
        }
        LogUtils.d(TAG, "ending bind for message id: " + message.getId());
    }

    /**
     * Builds the clickable header row: a RelativeLayout with the given button at the start edge
     * and an indicator icon at the end edge, both vertically centered. The icon is registered as
     * the header indicator, and addDynamicLayout links the header to its layout.
     */
    @NonNull
    private ExpansionHeader createExpansionHeader(Context context, Button button, boolean isCard, int size) {

        final ExpansionHeader expansionHeader = new ExpansionHeader(context);

        final RelativeLayout relativeLayout = new RelativeLayout(context);
        expansionHeader.addView(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView imageView = new AppCompatImageView(context);
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expansion_header_indicator_grey_24dp));

        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(imageView, imageLayoutParams);

        final RelativeLayout.LayoutParams buttonLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_START);
        buttonLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

        // buttonLayoutParam is passed in so that getElementButton keeps these RelativeLayout rules
        // instead of making LinearLayout params.
        final android.widget.Button elementButton =
                getElementButton(context, button, isCard, size, buttonLayoutParam);

        relativeLayout.addView(elementButton, buttonLayoutParam);

        expansionHeader.setExpansionHeaderIndicator(imageView);

        return expansionHeader;
    }

    /**
     * Wraps every button after the first in a vertical, start-aligned LinearLayout. Example: with
     * buttons A, B and C, the header shows A and this layout holds B then C.
     */
    @NonNull
    private ExpansionLayout createExpansionLayout(Context context, List<Button> buttons, boolean isCard, int size) {
        final ExpansionLayout expansionLayout = new ExpansionLayout(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.START);

        int i = 0;

        // The first button lives in the header, the rest go into the expandable part
        for (Button button : buttons) {

            if (i > 0) {

                final android.widget.Button elementButton =
                        getElementButton(context, button, isCard, size, null);

                linearLayout.addView(elementButton);
            }
            ++i;
        }

        expansionLayout.addView(linearLayout);
        return expansionLayout;
    }

    /**
     * Precondition: buttons has at least one entry and buttonListView is set. onBind calls this
     * only when size > 1. The header and the layout are appended to buttonListView in that order,
     * both full width. The layout is returned so the caller can attach a listener and the card
     * click can expand it.
     */
    public ExpansionLayout addDynamicLayout(Context context, List<Button> buttons, boolean isCard, int size) {
        ExpansionHeader expansionHeader = createExpansionHeader(context, buttons.get(0), isCard, size);
        ExpansionLayout expansionLayout = createExpansionLayout(context, buttons, isCard, size);
        expansionHeader.setExpansionLayout(expansionLayout);

        buttonListView.addView(expansionHeader, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonListView.addView(expansionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return expansionLayout;
    }

    private int dp_to_px(Context context, int sdp_size) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (context.getResources().getDimensionPixelSize(sdp_size) * scale + 0.5f);
    }

    /**
     * Builds one styled action button and encodes its action in the view tag for
     * ButtonClickListener. Precondition: the button's payload, URL and type are non-null, since
     * each is checked with isEmpty or equalsIgnoreCase. A throw here lands in onBind's per-element
     * catch.
     */
    private android.widget.Button getElementButton(final Context context, final Button button, boolean isCard, int size, final ViewGroup.LayoutParams parentLayoutParams) {
        android.widget.Button elementButton;

        if(isCard) {
            elementButton = new MaterialButton(context, null,
                    R.attr.borderlessButtonStyle);
        } else {
            elementButton = new MaterialButton(
                    messageView.getContext());

        }
        ViewGroup.LayoutParams layoutParam;

        // Without parent params, a LinearLayout param with weight 1 is made: full width for a
        // single button, wrap content otherwise.
        if(parentLayoutParams == null) {
            layoutParam = new LinearLayout.LayoutParams(
                    size == 1 ? ViewGroup.LayoutParams.MATCH_PARENT: ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        } else {
            layoutParam = parentLayoutParams;
        }

        // Card buttons get the primary text color on their borderless style. Other buttons get
        // white text on the normal button tint.
        int color = R.color.white;

        if(isCard) {
            color = R.color.colorPrimaryText;
        } else {
            elementButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorButtonNormal));
        }

        if(size > 1) {
            elementButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        int hSpace =
                context.getResources().getDimensionPixelSize(R.dimen._2sdp);

        int vSpace = context.getResources().getDimensionPixelSize(R.dimen._6sdp);

        elementButton.setPadding(hSpace, vSpace, hSpace, vSpace);

        elementButton.setTextColor(ContextCompat.getColorStateList(context, color));
        elementButton.setLayoutParams(layoutParam);
        elementButton.setText(button.getTitle());
        elementButton.setMaxLines(1);
        elementButton.setEllipsize(TextUtils.TruncateAt.END);
        elementButton.setAllCaps(false);

        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns scaled pixels.
        elementButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen._11ssp));

        // The action type sits under its own key, so the plain setTag calls below do not overwrite
        // it.
        elementButton.setTag(R.id.ACTION_TYPE_KEY, "postback");
        elementButton.setIncludeFontPadding(false);
        elementButton.setMinWidth(0);
        elementButton.setMinHeight(0);

        elementButton.setMinimumHeight(0);
        elementButton.setMinimumWidth(0);

        // Each later setTag replaces the earlier one, so the last matching rule wins. Example:
        // payload p, URL u and type share give text:p, then url:u, then share:u. Type
        // element_share skips the url tag, and type element_attachment always ends as attachment:.
        if(!button.getPayload().isEmpty()) {
            elementButton.setTag("text:" + button.getPayload());
        }

        if(!button.getUrl().isEmpty() &&
                !button.getType().equalsIgnoreCase("element_share")) {
            elementButton.setTag("url:" + button.getUrl());
        }

        if(!button.getUrl().isEmpty() && !button.getType().isEmpty() &&
                (button.getType().equalsIgnoreCase("element_share") ||
                button.getType().equalsIgnoreCase("share"))) {
            elementButton.setTag("share:" + button.getUrl());
        }

        if(!button.getType().isEmpty() &&
                button.getType().equalsIgnoreCase("element_attachment")) {
            elementButton.setTag("attachment:");
        }

        elementButton.setOnClickListener(new ButtonClickListener(elementButton));
        return elementButton;
    }

    /**
     * Reads the clicked button's tag prefix and acts on it. The stored button only supplies the
     * Context for broadcasts, toasts and activity starts.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private android.widget.Button button;

        public ButtonClickListener(android.widget.Button button) {
            this.button = button;
        }

        @Override
        public void onClick(View view) {

            android.widget.Button clicked = (android.widget.Button) view;
            String[] parts = null;
            // Prefixes are checked in the order text, url, share, attachment. A button with no tag
            // does nothing.
            if(clicked.getTag() != null) {
                if(clicked.getTag().toString().contains("text:")) {
                    parts = clicked.getTag().toString().split("text:");
                    // split drops trailing empty parts and splits again at every later occurrence.
                    // So a value that contains the prefix again yields more than two parts, and
                    // the click is then ignored.
                    if(parts.length == 2) {
                        try {
                            Intent intent = new Intent("send.message");
                            // The visible label goes out as text and the tag value as payload,
                            // along with the postback action type.
                            intent.putExtra("text", clicked.getText().toString());
                            intent.putExtra("payload", parts[1]);

                            String actionType = "";

                            if(clicked.getTag(R.id.ACTION_TYPE_KEY) != null) {
                                actionType = String.valueOf(clicked.getTag(R.id.ACTION_TYPE_KEY));
                            }

                            if(!StringUtils.isNullOrEmpty(actionType)  ) {
                                intent.putExtra("action_type", actionType);
                            }

                            LocalBroadcastManager.getInstance(button.getContext()).sendBroadcast(intent);
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                } else if(clicked.getTag().toString().contains("url:")) {
                    parts = clicked.getTag().toString().split("url:");
                    if(parts.length == 2) {
                        try {
                            LogUtils.d("AttachmentViewHolder", parts[1]);
                            // The tag value is URL-decoded once before matching.
                            String text = URLDecoder.decode(parts[1], "UTF-8");
                            // Matching links take their target from the url= value in the text
                            // before the first &. That value is decoded a second time and its
                            // tracking query is replaced with .json. Example: a decoded value of
                            // site/p followed by that query reaches AbstractViewActivity as
                            // site/p.json.
                            if((text.contains("vendor.example/_c/") || text.contains("vendor.example/b/"))
                                    && text.contains("utm_source=chat.example")) {

                                String[] urlParts = text.split("&")[0].split("url=");
                                urlParts[1] = URLDecoder.decode(urlParts[1], "UTF-8");
                                urlParts[1] = urlParts[1].replace("?utm_source=chat.example", ".json");
                                final Intent intent = new Intent(button.getContext(), AbstractViewActivity.class);
                                intent.putExtra("url", urlParts[1]);
                                button.getContext().startActivity(intent);
                            } else {

                                // Every other link opens in a custom tab, with sharing offered
                                // only when the link contains the path checked here.
                                final boolean canShare = text.contains("chat.example/");

                                ChromeTabUtils
                                        .getInstance(ViewUtils.getBaseActivity(button))
                                        .open(view, text, canShare);
                            }
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                            Toast.makeText(button.getContext(), "Error happened in loading the " + clicked.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if(clicked.getTag().toString().contains("share:")) {
                    parts = clicked.getTag().toString().split("share:");
                    if(parts.length == 2) {
                        try {
                            // The shared link is decoded and broadcast for a listener of
                            // message.share to handle.
                            String url = URLDecoder.decode(parts[1], "UTF-8");
                            Intent intent = new Intent("message.share");
                            intent.putExtra("url", url);
                            LocalBroadcastManager.getInstance(button.getContext()).sendBroadcast(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(button.getContext(), "Error happened in loading the " + clicked.getText(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if(clicked.getTag().toString().contains("attachment:")) {
                    // Only asks for the attachment chooser; the broadcast carries no extras.
                    Intent intent = new Intent("attachment.chooser");
                    LocalBroadcastManager.getInstance(button.getContext()).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Handles a tap on a whole card. An action URL takes priority and opens through
     * ChromeTabUtils. Otherwise a card with two or more buttons expands its panel.
     */
    public class ElementClickListener implements View.OnClickListener {

        private ExpansionLayout expansion;
        private Element element;

        private View view;

        public ElementClickListener(View view, Element element, ExpansionLayout expansion) {
            this.view = view;
            this.element = element;
            this.expansion = expansion;
        }

        @Override
        public void onClick(View v) {
            if(element != null && element.getActionUrl() != null && !element.getActionUrl().isEmpty()) {
                String url =  element.getActionUrl();

                ChromeTabUtils
                        .getInstance(ViewUtils.getBaseActivity(v))
                        .openWithAbstract(v, url, false);
            } else if(element != null && element.getButtons() != null && element.getButtons().size() > 1
                    && expansion != null) {

                try {

                    // expand(true) animates. The analytics event is sent only when the layout
                    // reports itself expanded afterwards.
                    expansion.expand(true);

                    if(expansion.isExpanded()) {
                        FirebaseAnalyticsHelper.getInstance(ViewUtils.getBaseActivity(v))
                                .sendEvent("user_element_toogle", null);
                    }

                } catch (Exception error) {
                    // Errors while expanding are logged, and the click otherwise has no effect.
                    LogUtils.e(ViewUtils.getBaseActivity(v),
                            TAG, "error while toggling the element", "toggle_element_error");
                }

            } else {
                LogUtils.d(TAG, "skipping any non relevant click");
            }
        }
    }

    public interface ShareButtonListener {
        void onShareClick(String url);
    }
}
