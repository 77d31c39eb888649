/*
 * Binds a text message bubble: it tints the bubble, renders the text as markdown with tables and
 * soft breaks as new lines, and for the current sender's own messages shows a delivery status
 * symbol and keeps the payload in the text view's tag. Tapping the text, bubble or time resends
 * that payload, and a long press copies the unrendered text to the clipboard. Buttons attached to
 * the message are rebuilt on each bind. ButtonClickListener turns a tap into a "send.message"
 * broadcast, a rewarded-ad or credit-purchase request, a custom tab, a text input dialog, or a
 * single- or multi-choice option dialog. mSelectedItems is holder state shared by the multi-choice
 * dialog's listeners.
 */
package com.pridatec.android.sdk.holders;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.util.StringUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.CreditsBottomSheetDialogFragment;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;
import com.stfalcon.chatkit.messages.MessageHolders;

import io.noties.markwon.Markwon;

import io.noties.markwon.ext.tables.TablePlugin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import io.noties.markwon.SoftBreakAddsNewLinePlugin;

public class TextViewHolder extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    private final String TAG = "TextViewHolder";
    public TextView messageText;
    public TextView messageTextCopy;
    public ViewGroup textButtonView;
    /**
     * Indices checked in the current multi-choice dialog, in the order they were checked; replaced
     * with a new list on every button tap.
     */
    private ArrayList<Integer> mSelectedItems;

    public TextViewHolder(View itemView) {
        super(itemView);

        this.textButtonView = itemView.findViewById(R.id.textButtonView);
        this.messageText = itemView.findViewById(R.id.messageText);
        this.messageTextCopy = itemView.findViewById(R.id.messageTextCopy);

        // The text, bubble and time share one tap handler.
        this.messageText.setOnClickListener(view -> click(view));
        this.bubble.setOnClickListener(view -> click(view));
        this.time.setOnClickListener(view -> click(view));

        this.messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager)
                        messageText.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                // Prefers the copy view, which onBind fills before markdown is applied, so the
                // clipboard gets the markdown source and not the rendered spans.
                String text = messageTextCopy != null ? messageTextCopy.getText().toString() : messageText.getText().toString();

                // The sponsored block is cut off, surrounding whitespace trimmed, and a fixed
                // attribution line appended.
                ClipData clip = ClipData.newPlainText("text", removeSponsoredLink(text).trim() + "\n\nvia chatapp.example");
                clipboard.setPrimaryClip(clip);

                Toast.makeText(ViewUtils.getBaseActivity(v), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();

                Log.d(TAG, "Message copied");

                // Returning true consumes the long press so the tap handler does not also run.
                return true;
            }
        });
    }

    /**
     * Resends the tagged payload as a new message. Only a tag set by onBind counts, and a tag
     * containing a colon is skipped: "HELLO" is sent, "ASK:hello" is not.
     */
    private void click(View view) {

        if (this.messageText.getTag() != null && !this.messageText.getTag().toString().isEmpty() &&
                !this.messageText.getTag().toString().contains(":")) {

            Intent intent = new Intent("send.message");
            intent.putExtra("text", this.messageText.getText().toString());
            intent.putExtra("payload", this.messageText.getTag().toString());
            // The checked value is a non-empty literal, so action_type is always "prev_message".
            if(!StringUtils.isNullOrEmpty("prev_message")) {
                intent.putExtra("action_type", "prev_message");
            }
            LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
        }

    }

    private String removeSponsoredLink(String content) {
        // Strips the trailing sponsored block that starts with the speaking-head marker
        int linkPosition = content.indexOf("*\uD83D\uDDE3 ");
        // Also drops the five characters before the marker. Example: a marker at index 20 keeps
        // indices 0 to 14. A marker at index 5 or lower, or no marker (-1), leaves the text
        // unchanged.
        content =  linkPosition > 5 ? content.substring(0, linkPosition - 5) : content;
        return content;
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);

        Linkify.addLinks(messageText, Linkify.ALL);

        Drawable bubbleDrawable = bubble.getBackground();
        if (bubbleDrawable != null) {
            DrawableCompat.setTintList(bubbleDrawable, ContextCompat.getColorStateList(bubble.getContext(), R.color.colorPrimaryBackground));
        }
        this.messageText.setTextColor(ContextCompat.getColorStateList(messageText.getContext(), R.color.colorPrimaryText));

        // Time is shown on every bind because the status branch below writes into it.
        this.time.setVisibility(View.VISIBLE);

        // The status marker and the resend payload tag are set only on messages whose author id
        // matches the sender id, compared ignoring case; other messages clear the tag.
        if (message.getAuthor() != null && message.getAuthor().getId().equalsIgnoreCase(Pridatec.getSenderId())) {
            this.messageText.setTag(message.getPayload());

            // Statuses 0, 1, -1 and -2 are logged as sending, sent, pending and error, and each
            // gets its own symbol; any other status leaves the time text as the base class set it.
            if (message.getStatus() == 0) {
                LogUtils.d("textview_holder", "setting sending");
                this.time.setText("\u231b");
            } else if (message.getStatus() == 1) {
                LogUtils.d("textview_holder", "setting sent");
                this.time.setText("\u2705\ufe0f");
            } else if (message.getStatus() == -1) {
                LogUtils.d("textview_holder", "setting pending");
                this.time.setText("\ufe0f\u23f2\ufe0f");
            } else if (message.getStatus() == -2) {
                LogUtils.d("textview_holder", "setting error");
                this.time.setText("\ufe0f\u26d4");
            }
        } else {
            // Clearing the tag keeps taps on this reused holder from resending the payload of a
            // previously bound message.
            this.messageText.setTag(null);
            LogUtils.w(TAG, "no status required for incoming message");
        }

        if (this.textButtonView != null) {
            // Holders are reused, so buttons from the previous message are removed before new ones
            // are added.
            this.textButtonView.removeAllViews();
        }

        if (this.messageTextCopy != null) {
            // Captured before setMarkdown below replaces the text with rendered spans; the
            // long-press copy reads it.
            this.messageTextCopy.setText(this.messageText.getText().toString());
        }

        // Builds a new renderer on each bind; the markdown source is whatever text the base class
        // put into messageText.
        final Markwon md = Markwon
                .builder(this.messageText.getContext())
                .usePlugin(TablePlugin.create(this.messageText.getContext())) // use TablePlugin to correctly render markdown tables
                .usePlugin(SoftBreakAddsNewLinePlugin.create())
                .build();

        String text = this.messageText.getText().toString();
        md.setMarkdown(this.messageText, text);

        if (this.textButtonView != null && (message.getButtons() != null && !message.getButtons().isEmpty())) {

            final LinearLayout linearLayout = new LinearLayout(this.textButtonView.getContext());
            linearLayout.setTag(message.getId());
            this.textButtonView.setVisibility(View.VISIBLE);

            int pos = 0;
            for (final Button button : message.getButtons()) {

                MaterialButton buttonView = new MaterialButton(this.textButtonView.getContext());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 10;

                // Padding comes from the _10sdp dimension, while the side margins above are 10 raw
                // pixels.
                int padding = this.textButtonView.getContext().getResources().getDimensionPixelSize(R.dimen._10sdp);

                buttonView.setPadding(padding, padding, padding, padding);
                buttonView.setBackgroundTintList(ContextCompat.getColorStateList(this.textButtonView.getContext(), R.color.colorButtonNormal));
                buttonView.setTextColor(ContextCompat.getColorStateList(this.textButtonView.getContext(), R.color.white));
                buttonView.setLayoutParams(layoutParams);
                buttonView.setGravity(Gravity.CENTER);
                buttonView.setText(button.getTitle());
                buttonView.setAllCaps(false);
                // The tag holds the button's index; ButtonClickListener only checks that it parses
                // as an int and reads the model from its own field.
                buttonView.setTag(pos);

                ButtonClickListener buttonClickListener = new ButtonClickListener(button);
                buttonView.setOnClickListener(buttonClickListener);

                // Clearing the minimum sizes lets each button shrink to its text plus padding.
                buttonView.setMinWidth(0);
                buttonView.setMinHeight(0);
                buttonView.setMinimumHeight(0);
                buttonView.setMinimumWidth(0);

                pos++;
                this.textButtonView.addView(buttonView);
            }
        }
    }

    /**
     * Dispatches on the model button's type, compared ignoring case. A type not listed here with
     * null options does nothing. An exception thrown before a dialog is shown is caught and
     * printed.
     */
    public class ButtonClickListener implements View.OnClickListener {

        private Button button;

        public ButtonClickListener(Button button) {
            this.button = button;
        }

        @Override
        public void onClick(final View v) {

            final android.widget.Button clicked = ((android.widget.Button) v);
            // Starts a fresh selection list for this tap, so indices from an earlier dialog do not
            // carry over.
            mSelectedItems = new ArrayList<>();

            if (clicked.getTag() != null) {

                try {
                    // A tag that is not an integer throws here and the catch below drops the tap.
                    int pos = Integer.parseInt(String.valueOf(clicked.getTag()));

                    // Postback sends the button title as text and its payload, with action_type
                    // "postback".
                    if (this.button.getType().equalsIgnoreCase("postback")) {
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", this.button.getTitle());
                        intent.putExtra("payload", this.button.getPayload());
                        intent.putExtra("action_type", "postback");
                        LocalBroadcastManager.getInstance(clicked.getContext()).sendBroadcast(intent);
                    } else if (this.button.getType().equalsIgnoreCase("earn")) {
                        // "earn" works only when the view's activity is a SingleBotActivity and the
                        // payload is non-empty. Otherwise the tap does nothing.
                        if(ViewUtils.getBaseActivity(v) instanceof SingleBotActivity && !this.button.getPayload().isEmpty()) {
                            ((SingleBotActivity) ViewUtils.getBaseActivity(v)).requestRewardedAd(this.button.getPayload()) ;
                        }
                    } else if (this.button.getType().equalsIgnoreCase("buy")) {
                        // Shows the credits sheet only when billing is enabled; it casts the
                        // button container's context to SingleBotActivity, and a context of
                        // another type throws into the catch below.
                        if(Pridatec.isBillingEnabled()) {
                            CreditsBottomSheetDialogFragment bottomSheetDialogFragment = new CreditsBottomSheetDialogFragment();
                            bottomSheetDialogFragment.show(((SingleBotActivity) textButtonView.getContext()).getSupportFragmentManager(), "bottom_sheet_add_credits_view");
                        } else {
                            Toast.makeText(textButtonView.getContext(), "Oops, Buying Credits is not available at the moment", Toast.LENGTH_SHORT).show();
                        }
                    } else if (this.button.getType().equalsIgnoreCase("web_url")) {

                        // The URL is decoded as UTF-8 before opening; a malformed escape throws
                        // into the catch below.
                        String url = URLDecoder.decode(this.button.getUrl(),"UTF-8");

                        ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(clicked)).open(v, url, false);

                    } else if (this.button.getType().equalsIgnoreCase("input")) {

                        // Text dialog whose input must be 10 to 100 characters long; its show
                        // listener sends an analytics event.
                        final MaterialDialog.Builder builder = new MaterialDialog.Builder(clicked.getContext())
                                .title(this.button.getTitle())
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .inputRange(10, 100)
                                .showListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        FirebaseAnalyticsHelper
                                                .getInstance(messageText.getContext())
                                                .sendEvent("input_button_show");
                                    }
                                });


                        // requireNonNull turns a missing colour into an exception caught below, so
                        // the dialog is not shown.
                        ColorStateList positive = Objects.requireNonNull(ContextCompat.getColorStateList(messageText.getContext(), R.color.colorDialogPositiveButton));
                        ColorStateList negative = Objects.requireNonNull(ContextCompat.getColorStateList(messageText.getContext(), R.color.colorDialogNegativeButton));

                        // Input hint "Example", prefilled with "your photo"; empty input is not
                        // allowed.
                        builder.positiveColor(positive)
                                .negativeColor(negative)
                                .positiveText("Send")
                                .negativeText("Cancel")
                                .input("Example", "your photo", false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {

                                        // Joins the button payload and the typed text with a
                                        // colon: payload "ASK" and input "hello world" give
                                        // "ASK:hello world", sent with the typed text as text and
                                        // the button type as action_type.
                                        String payload = button.getPayload() + ":" + input.toString();

                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", input.toString());
                                        intent.putExtra("payload", payload);
                                        intent.putExtra("action_type", button.getType());

                                        LogUtils.d(TAG, "sending: " + payload);
                                        LocalBroadcastManager.getInstance(clicked.getContext()).sendBroadcast(intent);
                                    }
                                })
                                .show();

                    } else if (this.button.getOptions() != null) {


                        // Prepare the alert dialog builder for the option choices.
                        AlertDialog.Builder builder = new AlertDialog.Builder(clicked.getContext())
                                .setTitle(messageText.getText());

                        // Options are de-duplicated by title, keeping the first option of each
                        // title: titles A, B, A give list [A, B] and filteredOptions holds the
                        // first A and B, so dialog indices map straight into filteredOptions.
                        final List<String> list = new ArrayList<>();
                        final List<Option> filteredOptions = new ArrayList<>();

                        for (Option option : this.button.getOptions()) {
                            if (!list.contains(option.getTitle())) {
                                list.add(option.getTitle());
                                filteredOptions.add(option);
                            }
                        }

                        // Single selection with the first item pre-checked.
                        if (this.button.getType().equalsIgnoreCase("choice")) {
                            builder.setSingleChoiceItems(list.toArray(new String[0]), 0, null);

                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {

                                    int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                    LogUtils.d(TAG, "Ok pressed - " + checkedPosition);

                                    // The chosen option's payload is appended to the button
                                    // payload with no separator: "COLOR_" and "RED" give
                                    // "COLOR_RED"; the option title is the message text.
                                    if (filteredOptions.size() > checkedPosition) {

                                        Option value = filteredOptions.get(checkedPosition);

                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", value.getTitle());
                                        intent.putExtra("payload", button.getPayload() + value.getPayload());

                                        LocalBroadcastManager.getInstance(clicked.getContext()).sendBroadcast(intent);
                                    }
                                }
                            });

                            builder.show();
                        }

                        if (this.button.getType().equalsIgnoreCase("select")) {

                            // All items start unchecked; each check or uncheck adds or removes its
                            // index in mSelectedItems.
                            boolean[] checkedItems = new boolean[list.size()];

                            // Here is where we specify the click event.
                            builder.setMultiChoiceItems(list.toArray(new String[0]), checkedItems,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which,
                                                            boolean isChecked) {
                                            if (isChecked) {
                                                // If the user checked the item, add it to the selected items
                                                mSelectedItems.add(which);
                                            } else if (mSelectedItems.contains(which)) {
                                                // Else, if the item is already in the array, remove it
                                                mSelectedItems.remove(Integer.valueOf(which));
                                            }
                                        }
                                    });

                            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    if (button.getOptions() != null) {

                                        List<String> values = new ArrayList<>();
                                        Option value;

                                        // Payloads follow the order items were checked, and empty
                                        // ones are skipped. Example: checking index 2 (payload
                                        // "x") then index 0 (payload "y") appends "x,y" to the
                                        // button payload. With nothing checked the payload is the
                                        // button payload alone; the text is always "Confirm".
                                        final Iterator<Integer> items = mSelectedItems.iterator();
                                        while (items.hasNext()) {
                                            try {
                                                // An out-of-range index throws and is caught here,
                                                // skipping only that item.
                                                value = filteredOptions.get(items.next());

                                                if (value != null && !StringUtils.isNullOrEmpty(value.getPayload())) {
                                                    values.add(value.getPayload());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        Intent intent = new Intent("send.message");
                                        intent.putExtra("text", "Confirm");
                                        intent.putExtra("payload", button.getPayload() + TextUtils.join(",", values));

                                        LocalBroadcastManager.getInstance(clicked.getContext()).sendBroadcast(intent);
                                    }
                                }
                            });

                            builder.show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
