package com.pridatec.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView for bot lists (BotListAdapter logs clicks under this class's name).
 */
public class BotList extends RecyclerView {

    public BotList(@NonNull Context context) {
        super(context);
    }

    public BotList(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BotList(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
