/*
 * Switches the app to a given language by setting the JVM default locale and updating the
 * context's resource configuration in place.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleHelper {

    public static void changeLocale(Context context, String lang) {
        Configuration config = context.getResources().getConfiguration();
        // The language string is used as given, and the locale has no country part.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.setLocale(locale);
        Resources resources = context.getResources();
        context.getResources().updateConfiguration(config, resources.getDisplayMetrics());
    }

}
