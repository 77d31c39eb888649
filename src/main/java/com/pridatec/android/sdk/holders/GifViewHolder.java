/*
 * Shows an incoming image or GIF message with an optional caption. onBind fills the caption from
 * the message text, cut just before a fixed marker sequence, and lets a long press copy it. It
 * also tints the bubble, loads the image and opens it full screen on tap. textCaption and bubble
 * are inherited from the chat library's image holder.
 */
package com.pridatec.android.sdk.holders;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.CustomFullScreenImageViewActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.util.ArrayList;

public class GifViewHolder extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    public RelativeLayout rlCaption;
    public ImageView imageView;
    public TextView messageText;
    public TextView messageTextCopy;

    public GifViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.messageText);
        imageView = itemView.findViewById(R.id.image);
        messageTextCopy = itemView.findViewById(R.id.captionsmessageTextCopy);
        rlCaption = itemView.findViewById(R.id.rlCaption);
    }

    /**
     * Cuts the text 5 characters before the first marker, with a floor of 0. Example: a marker at
     * index 20 keeps the first 15 characters. A marker at index 3 gives an empty string. Text
     * without the marker is returned unchanged.
     */
    private String removeSponsoredLink(String text){
        if(text.contains("*\uD83D\uDDE3 ")){
            int pos = Math.max(0, (text.indexOf("*\uD83D\uDDE3 "))-5);
            return text.substring(0,pos);
        }
        else  return text;
    }

    @Override
    public void onBind(final Message message) {
        super.onBind(message);

        // Set only for non-empty text, so an empty message leaves this view's earlier text in
        // place.
        if(messageText != null && message.getText() != null && !message.getText().isEmpty()) {
            messageText.setText(message.getText());
        }

        if(textCaption != null && message.getText() != null && !message.getText().isEmpty()) {
            rlCaption.setVisibility(View.VISIBLE);
            textCaption.setText(removeSponsoredLink(message.getText()).trim());
            // The copy view keeps the trimmed caption, so a long press copies exactly what is
            // shown.
            if (messageTextCopy!=null)messageTextCopy.setText(textCaption.getText().toString());
            textCaption.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) textCaption.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    String text=(messageTextCopy!=null)? messageTextCopy.getText().toString():textCaption.getText().toString();
                    // The clipboard text gets a blank line and a fixed attribution line appended.
                    ClipData clip = ClipData.newPlainText("text", text+"\n\nvia chat.example");
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ViewUtils.getBaseActivity(view), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            Drawable backgroundDrawable = bubble.getBackground();
            if(backgroundDrawable != null) {
                DrawableCompat.setTintList(backgroundDrawable, ContextCompat.getColorStateList(
                        bubble.getContext(), R.color.colorPrimaryBackground));
            }

            textCaption.setTextColor(ContextCompat.getColorStateList(
                    textCaption.getContext(), R.color.colorPrimaryText));
        } else {
            // Without caption text, the whole caption row is hidden.
            rlCaption.setVisibility(View.GONE);
        }

        LogUtils.d("gif", message.getImageUrl());

        getImageLoader().loadImage(imageView, message.getImageUrl(), null);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image URL must be non-null here. The viewer gets a one-item list and starts
                // at position 0.
                if(!message.getImageUrl().isEmpty()) {
                    final Activity activity = ViewUtils.getBaseActivity(view);
                    Intent intent = new Intent(activity, CustomFullScreenImageViewActivity.class);
                    intent.putExtra("URI_LIST_DATA", new ArrayList< String >() {{ add(message.getImageUrl()); }});
                    intent.putExtra("IMAGE_FULL_SCREEN_CURRENT_POS", 0);
                    activity.startActivity(intent);
                }
            }
        });
    }
}
