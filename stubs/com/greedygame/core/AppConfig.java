// Stand-in for the GreedyGame SDK X com.greedygame.core.AppConfig (the SDK is not served): the
// publisher's app id given to GreedyGameAds.initWith (crash reporting and install tracking are
// taken and not used).
package com.greedygame.core;

import android.content.Context;

public final class AppConfig {

    /** seconds an ad request may take before the unit gives up (InitHandler's timer) */
    static final int DEFAULT_AD_REQUEST_TIMEOUT = 10;

    private final Context context;
    private final String appId;

    private AppConfig(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public int getAdRequestTimeout() {
        return DEFAULT_AD_REQUEST_TIMEOUT;
    }

    public static final class Builder {
        private final Context context;
        private String appId = "";

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder withAppId(String appId) {
            this.appId = appId == null ? "" : appId;
            return this;
        }

        public Builder enableCrashReporting(boolean enable) {
            return this;
        }

        public Builder enableInstallTracking(boolean enable) {
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }
    }
}
