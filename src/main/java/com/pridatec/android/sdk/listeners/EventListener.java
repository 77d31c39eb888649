package com.pridatec.android.sdk.listeners;

import android.content.Context;
import android.content.Intent;

/**
 * Events a screen receives from the SDK: initialisation finished, a sync started or ended, and a
 * message that arrived while the screen was in front.
 */
public interface EventListener {

    void onInitialized(boolean status);

    void onSyncStart(Context context, Intent intent);

    void onSyncEnd(Intent intent, int numberOfMessagesSynced);

    void onMessageAsyncRequest(Context context, Intent intent);
}
