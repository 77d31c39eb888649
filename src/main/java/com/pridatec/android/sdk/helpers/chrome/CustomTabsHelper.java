package com.pridatec.android.sdk.helpers.chrome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the browser that serves the custom tab, following the approach of Google's
 * custom-tabs helper sample: the user's default browser when it supports custom tabs, else a
 * Chrome channel, else any browser that supports them.
 */
public class CustomTabsHelper {

    /** Chrome channels, preferred in this order. */
    private static final String[] CHROME_PACKAGES = {"com.android.chrome", "com.chrome.beta",
            "com.chrome.dev", "com.google.android.apps.chrome"};

    private static String sPackageNameToUse;

    private CustomTabsHelper() {
    }

    /**
     * The app declares no keep-alive service, so the intent is left as it is.
     */
    public static void addKeepAliveExtra(Context context, Intent intent) {
    }

    /**
     * Package of a browser that handles web links and offers the custom tabs service; null when
     * none does. The answer is cached for the process.
     */
    public static String getPackageNameToUse(Context context) {
        if (sPackageNameToUse != null) {
            return sPackageNameToUse;
        }
        PackageManager pm = context.getPackageManager();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        List<String> supporting = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
            if (info.activityInfo == null) {
                continue;
            }
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                    .setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                supporting.add(info.activityInfo.packageName);
            }
        }
        if (supporting.isEmpty()) {
            return null;
        }

        ResolveInfo defaultHandler = pm.resolveActivity(viewIntent, 0);
        if (defaultHandler != null && defaultHandler.activityInfo != null
                && supporting.contains(defaultHandler.activityInfo.packageName)) {
            sPackageNameToUse = defaultHandler.activityInfo.packageName;
            return sPackageNameToUse;
        }
        for (String chrome : CHROME_PACKAGES) {
            if (supporting.contains(chrome)) {
                sPackageNameToUse = chrome;
                return sPackageNameToUse;
            }
        }
        sPackageNameToUse = supporting.get(0);
        return sPackageNameToUse;
    }
}
