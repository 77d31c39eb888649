package com.pridatec.android.sdk.callbacks;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J36: the callback the SDK's initialisation registers with the application reports the app
 * going to the background once per UI-hidden trim. Alone in its class: the application of a
 * later test in the same JVM is not the one the first initialisation registered with.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentCallbackTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int events(String name) {
        int n = 0;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (event.name.equals(name)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void hidingTheUiReportsTheAppInBackgroundOnce() throws Exception {
        SdkTestSupport.prepare(app);
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, events("app_in_background"));

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        app.onLowMemory();
        assertEquals(1, events("app_in_background"));
    }
}
