package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.net.Uri;

import java.net.URLDecoder;
import java.util.Locale;

/**
 * Text helpers for links (not android.text.TextUtils).
 */
public class TextUtils {

    private static final String TAG = TextUtils.class.getSimpleName();

    /**
     * The real destination of a tracking or redirect link: the http(s) url carried in its "url"
     * query parameter, URL-decoded. Any other url is returned unchanged; never null.
     */
    public static String decodeTrackingUrl(Context context, String url) {
        if (url == null) {
            return "";
        }
        try {
            Uri uri = Uri.parse(url);
            String target = uri.isHierarchical() ? uri.getQueryParameter("url") : null;
            if (target != null) {
                // getQueryParameter decodes once; a doubly encoded target is decoded again.
                if (target.startsWith("http%3A") || target.startsWith("https%3A")) {
                    target = URLDecoder.decode(target, "UTF-8");
                }
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    return target;
                }
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "could not decode url: " + url + ", " + e.getMessage());
        }
        return url;
    }

    /**
     * Lower-case slug of a text: every run of characters other than a-z and 0-9 becomes a single
     * "-", without leading or trailing "-".
     */
    public static String makeSlug(String text) {
        if (text == null) {
            return "";
        }
        String slug = text.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-");
        return slug.replaceAll("^-+", "").replaceAll("-+$", "");
    }
}
