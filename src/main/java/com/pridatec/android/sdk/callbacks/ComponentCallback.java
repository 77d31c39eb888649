/*
 * Reacts to system memory-trim signals for the SDK by telling apart three cases: the app's UI
 * being hidden, the process going to the background, and the process nearing termination. In the
 * hidden case it logs the SDK's component count and sends an app_in_background analytics event,
 * while the other two cases only log. A low-memory signal goes through the termination branch, so
 * both paths behave the same.
 */
package com.pridatec.android.sdk.callbacks;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

public class ComponentCallback implements ComponentCallbacks2 {

    private static final String TAG = "Pridatec.ComponentCallback";
    /**
     * Kept for the analytics helper, which is looked up from this context on each UI-hidden
     * signal.
     */
    private Context context;

    public ComponentCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels are matched exactly, so any other level passed by the system does nothing.
        if (level == TRIM_MEMORY_UI_HIDDEN) {

            // Application not visible anymore
            LogUtils.d(TAG, "Application not visible anymore");
            LogUtils.d(TAG, "components loaded:" + Pridatec.getStackCounter());
            FirebaseAnalyticsHelper.getInstance(context)
                    .sendEvent("app_in_background");

        } else if (level == TRIM_MEMORY_BACKGROUND) {

            // Application is going in background
            try {
                LogUtils.d(TAG, "Application is going in background");

            } catch (Exception e) {
                LogUtils.e(null, TAG, "error occurred while clean up, message: " + e.getMessage(),
                        "error_clean_up");
            }
        } else if (level == TRIM_MEMORY_COMPLETE) {
            // Application is going to be killed
            try {
                LogUtils.d(TAG, "Application is going to be killed");

            } catch (Exception e) {
                LogUtils.e(null, TAG, "error occurred while clean up, message: " + e.getMessage(),
                        "warn_memory_trim");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }
}
