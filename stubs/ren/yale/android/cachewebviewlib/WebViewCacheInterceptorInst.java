// Stand-in for ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst (ren.yale.android:cachewebviewlib
// is not served).
package ren.yale.android.cachewebviewlib;

/**
 * Process-wide entry to the web view cache.
 */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    /**
     * Sets up the cache from the builder's settings (creating its directories).
     */
    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            builder.build();
        }
    }
}
