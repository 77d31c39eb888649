/*
 * Handles taps on quick-reply buttons by reading a prefixed command from the clicked button's tag
 * and acting on it. A text: payload is broadcast locally together with the button label. A url:
 * value is URL-decoded and handed to a FinestWebView built on the host activity. A share: value is
 * decoded and broadcast for sharing. The button given to the constructor supplies the Context and
 * activity, while the tag and label come from the clicked view.
 */
package com.pridatec.android.sdk.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.thefinestartist.finestwebview.FinestWebView;

import java.net.URLDecoder;

public class QuickReplyClickListener implements View.OnClickListener {

    /**
     * Used only for its Context and host activity; the view passed to onClick supplies the tag and
     * label and need not be this same button.
     */
    private Button btn_quickReply;

    public QuickReplyClickListener(Button btn_quickReply) {
        this.btn_quickReply = btn_quickReply;
    }

    @Override
    public void onClick(View v) {

        // The cast assumes the listener is attached only to Button views; any other View would
        // throw ClassCastException here, outside the try blocks.
        final Button quickReplyBtn = (Button) v;
        if (quickReplyBtn.getTag() != null) {
            // send the payload back as a quick reply message
            if (quickReplyBtn.getTag().toString().contains("text:")) {
                // Prefixes are matched anywhere in the tag and tested in the order text, url,
                // share. So a tag like url:text:x takes this branch, splits into url: and x, and
                // sends x as the payload. A tag that does not split into exactly two parts, such
                // as one holding the prefix twice, is ignored without feedback.
                String[] text = quickReplyBtn.getTag().toString().split("text:");
                if (text.length == 2) {
                    try {
                        Intent intent = new Intent("send.message");
                        intent.putExtra("text", quickReplyBtn.getText().toString());
                        intent.putExtra("payload", text[1]);
                        intent.putExtra("action_type", "quick_reply");
                        LocalBroadcastManager.getInstance(this.btn_quickReply.getContext()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (quickReplyBtn.getTag().toString().contains("url:")) {
                String[] link = quickReplyBtn.getTag().toString().split("url:");
                if (link.length == 2) {
                    // open url in webView
                    try {
                        // Decoding turns %2F into / and + into a space. A malformed escape throws
                        // IllegalArgumentException, which the catch below reports with a toast
                        // naming the button label.
                        String url = URLDecoder.decode(link[1], "UTF-8");
                        new FinestWebView(ViewUtils.getBaseActivity(this.btn_quickReply)).a0(R.style.FinestWebViewTheme)
                                .d0(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this.btn_quickReply.getContext(), "Error happened in loading the " + quickReplyBtn.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (quickReplyBtn.getTag().toString().contains("share:")) {
                String[] link = quickReplyBtn.getTag().toString().split("share:");
                if (link.length == 2) {
                    // share url
                    try {
                        String url = URLDecoder.decode(link[1], "UTF-8");
                        Intent intent = new Intent("message.share");
                        intent.putExtra("url", url);
                        LocalBroadcastManager.getInstance(this.btn_quickReply.getContext()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this.btn_quickReply.getContext(), "Error happened in loading the " + quickReplyBtn.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

}
