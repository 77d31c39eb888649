/*
 * Sends analytics events to Firebase Analytics with the SDK's user, sender, version and language
 * fields added. getInstance keeps one shared helper, built from the application context's
 * FirebaseAnalytics, and rebuilds it if absent. updateUserId sets the Firebase user id on that
 * shared helper. Failures are caught and logged as warnings, so callers never see an exception.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;

import java.lang.ref.WeakReference;

public class FirebaseAnalyticsHelper {

    private static final String TAG = "FirebaseAnalyticsHelper";

    private  final FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseAnalyticsHelper singleton;
    /**
     * Held weakly; it is read only for the system-language fallback in sendEvent.
     */
    private final WeakReference<Context> mContext;

    public FirebaseAnalyticsHelper(FirebaseAnalytics firebaseAnalytics, Context context) {
        mFirebaseAnalytics = firebaseAnalytics;
        mContext = new WeakReference<>(context);
    }

    /**
     * Creates the shared instance lazily; later calls ignore their context argument and return the
     * existing one.
     */
    public static FirebaseAnalyticsHelper getInstance(Context context) {
        if (singleton == null || singleton.mFirebaseAnalytics == null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
            singleton = new FirebaseAnalyticsHelper(firebaseAnalytics, context);
        }
        return singleton;
    }

    public void sendEvent(String event) {
        sendEvent(event,null);
    }

    /**
     * Acts on the shared singleton rather than on this instance. Returns true only when a
     * non-empty id was passed to Firebase, and false for a null or empty id, a missing singleton,
     * or an error.
     */
    public boolean updateUserId(String userId) {

        try {
            boolean willSend = userId != null && !userId.isEmpty()
                    && singleton != null
                    && singleton.mFirebaseAnalytics != null;

            if (willSend) {
                singleton.mFirebaseAnalytics.setUserId(userId);
                return true;
            }

            LogUtils.w(TAG, "ignoring invalid update user id req, fa");
        }
        catch (Exception ex) {
            LogUtils.w(TAG, "error setting user id, contact support@vendor.example");
        }

        return false;
    }

    public void sendEvent(String event, Bundle bundle) {
        try {
            // A null bundle is replaced, so the one-argument overload still gets the common
            // fields; a bundle passed in is changed in place.
            if (bundle == null) {
                bundle = new Bundle();
            }

            if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty())
                bundle.putString("userId", Pridatec.getUserId());

            if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty())
                bundle.putString("senderId", Pridatec.getSenderId());

            // Overwrites any sdk value already in the bundle, including the long that LogUtils
            // puts there.
            bundle.putString("sdk", String.valueOf(1387L));
            String lang = Pridatec.getLanguage();
            if (lang == null || lang.isEmpty()) {
                // Falls back to the device language when none is stored. It is saved to Pridatec
                // only for a known user, so in other cases every call looks it up again.
                lang = Pridatec.getSystemLanguage(mContext.get());
                // set for faster subsequent loading
                if (Pridatec.getUserId() != null
                        && !Pridatec.getUserId().isEmpty()
                        && !lang.isEmpty())
                {
                    LogUtils.d(TAG, "setting lang for faster load time");
                    Pridatec.setLanguage(lang);
                }
            }

            if (lang != null && !lang.isEmpty()) {
                bundle.putString("lang", lang);
            }

            // Without a FirebaseAnalytics instance the event is dropped with a warning.
            if (mFirebaseAnalytics != null) {
                LogUtils.d(TAG, "sending " + event + " to firebase, bundle: " + bundle);
                mFirebaseAnalytics.logEvent(event, bundle);
            } else {
                LogUtils.w(TAG, "could not send " + event + " to firebase");
            }
        } catch (Exception e) {
            LogUtils.w(TAG, e.getMessage());
        }
    }
}
