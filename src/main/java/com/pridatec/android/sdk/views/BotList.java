package com.pridatec.android.sdk.views;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView for bot lists (BotListAdapter logs clicks under this class's name).
 */
public class BotList extends RecyclerView {

    public BotList(Context context) {
        super(context);
    }
}
