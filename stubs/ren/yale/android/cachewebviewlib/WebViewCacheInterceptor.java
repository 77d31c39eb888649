// Stand-in for ren.yale.android.cachewebviewlib.WebViewCacheInterceptor (ren.yale.android:cachewebviewlib is
// not served).
package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

/**
 * The web view cache settings: cache directories (created when the cache is set up), size limit,
 * network timeouts and cache type.
 */
public class WebViewCacheInterceptor {

    private final Context context;
    private final File cachePath;
    private final File dynamicCachePath;
    private final long cacheSize;
    private final long connectTimeoutSecond;
    private final long readTimeoutSecond;
    private final CacheType cacheType;

    WebViewCacheInterceptor(Builder builder) {
        this.context = builder.context;
        this.cachePath = builder.cachePath;
        this.dynamicCachePath = builder.dynamicCachePath;
        this.cacheSize = builder.cacheSize;
        this.connectTimeoutSecond = builder.connectTimeoutSecond;
        this.readTimeoutSecond = builder.readTimeoutSecond;
        this.cacheType = builder.cacheType;
        makeDirectory(cachePath);
        makeDirectory(dynamicCachePath);
    }

    private static void makeDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("cannot create the web cache directory " + directory);
        }
    }

    public File getCachePath() {
        return cachePath;
    }

    public File getDynamicCachePath() {
        return dynamicCachePath;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getConnectTimeoutSecond() {
        return connectTimeoutSecond;
    }

    public long getReadTimeoutSecond() {
        return readTimeoutSecond;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    /**
     * Settings of the web view cache; the directories default to "cache_path" and
     * "dynamic_webview_cache" under the app's cache directory.
     */
    public static class Builder {

        private final Context context;
        private File cachePath;
        private File dynamicCachePath;
        private long cacheSize = 100L * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheType cacheType = CacheType.NORMAL;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.cachePath = new File(this.context.getCacheDir(), "cache_path");
            this.dynamicCachePath = new File(this.context.getCacheDir(), "dynamic_webview_cache");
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
            if (cacheSize > 1024) {
                this.cacheSize = cacheSize;
            }
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            if (connectTimeoutSecond >= 0) {
                this.connectTimeoutSecond = connectTimeoutSecond;
            }
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            if (readTimeoutSecond >= 0) {
                this.readTimeoutSecond = readTimeoutSecond;
            }
            return this;
        }

        public Builder setCacheType(CacheType cacheType) {
            if (cacheType != null) {
                this.cacheType = cacheType;
            }
            return this;
        }

        public WebViewCacheInterceptor build() {
            return new WebViewCacheInterceptor(this);
        }
    }
}
