// Stand-in for ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst (ren.yale.android:cachewebviewlib
// is not served).
package ren.yale.android.cachewebviewlib;

/**
 * Process-wide holder of the web view cache set up by init.
 */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private volatile WebViewCacheInterceptor interceptor;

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
            interceptor = builder.build();
        }
    }

    /** The cache set up by init, or null before. */
    public WebViewCacheInterceptor getInterceptor() {
        return interceptor;
    }
}
