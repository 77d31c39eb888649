// Stand-in for FinestWebView's builder (com.thefinestartist:finestwebview is not served). The code calls the
// builder as `new FinestWebView(ctx)` with minified member names whose real names are not known, so
// this stand-in keeps the names the code calls.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Collects the options of a web view screen and shows a url in FinestWebViewActivity.
 */
public class FinestWebView {

    static final String EXTRA_URL = "FinestWebView.url";
    static final String EXTRA_THEME = "FinestWebView.theme";
    static final String EXTRA_TITLE_RES = "FinestWebView.titleRes";
    static final String EXTRA_OPTION_PREFIX = "FinestWebView.option.";

    private final Context context;
    private final Intent options = new Intent();

    public FinestWebView(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.context = context;
    }

    /** Theme (style resource) of the web view screen. */
    public FinestWebView a0(int theme) {
        options.putExtra(EXTRA_THEME, theme);
        return this;
    }

    /** Default title (string resource) of the web view screen. */
    public FinestWebView h0(int titleRes) {
        options.putExtra(EXTRA_TITLE_RES, titleRes);
        return this;
    }

    public FinestWebView b0(boolean value) {
        return option("b0", value);
    }

    public FinestWebView i0(boolean value) {
        return option("i0", value);
    }

    public FinestWebView n0(boolean value) {
        return option("n0", value);
    }

    public FinestWebView r0(boolean value) {
        return option("r0", value);
    }

    public FinestWebView v0(boolean value) {
        return option("v0", value);
    }

    public FinestWebView y0(boolean value) {
        return option("y0", value);
    }

    public FinestWebView m0(int value) {
        options.putExtra(EXTRA_OPTION_PREFIX + "m0", value);
        return this;
    }

    private FinestWebView option(String name, boolean value) {
        options.putExtra(EXTRA_OPTION_PREFIX + name, value);
        return this;
    }

    /**
     * Shows {@code url} in FinestWebViewActivity with the collected options.
     */
    public void d0(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("url must not be empty");
        }
        Intent intent = new Intent(context, FinestWebViewActivity.class);
        intent.putExtras(options);
        intent.putExtra(EXTRA_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
