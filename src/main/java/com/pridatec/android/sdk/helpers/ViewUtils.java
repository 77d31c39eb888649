package com.pridatec.android.sdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * The activity hosting a view: its context is unwrapped (theme overlays, tint wrappers) until an
     * Activity is found. Null when the view is not attached to an activity context.
     */
    public static Activity getBaseActivity(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
