/*
 * Callback that receives the quick-reply key of a clicked item.
 */
package com.pridatec.android.sdk.callbacks;

public interface AdapterItemClickCallback {
    void onClicked(String quickReplyKey);
}
