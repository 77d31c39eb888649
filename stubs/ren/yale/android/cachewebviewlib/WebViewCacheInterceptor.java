// Stand-in for ren.yale.android.cachewebviewlib.WebViewCacheInterceptor (ren.yale.android:cachewebviewlib is
// not served).
package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

/**
 * The web view cache: its directories are created when the cache is set up. Size limit, network
 * timeouts and cache type are taken and not used.
 */
public class WebViewCacheInterceptor {

    WebViewCacheInterceptor(Builder builder) {
        makeDirectory(builder.cachePath);
        makeDirectory(builder.dynamicCachePath);
    }

    private static void makeDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cannot create the web cache directory " + directory);
        }
    }

    /**
     * Settings of the web view cache; the directories default to "cache_path" and
     * "dynamic_webview_cache" under the app's cache directory.
     */
    public static class Builder {

        private File cachePath;
        private File dynamicCachePath;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            this.cachePath = new File(context.getCacheDir(), "cache_path");
            this.dynamicCachePath = new File(context.getCacheDir(), "dynamic_webview_cache");
        }

        public Builder setCachePath(File file) {
            if (file != null) {
                this.cachePath = file;
            }
            return this;
        }

        public Builder setDynamicCachePath(File file) {
            if (file != null) {
                this.dynamicCachePath = file;
            }
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            return this;
        }

        public Builder setCacheType(CacheType cacheType) {
            return this;
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
