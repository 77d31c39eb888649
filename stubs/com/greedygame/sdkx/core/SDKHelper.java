// Stand-in for the GreedyGame SDK X internal SDKHelper (no public real name; kept as InitHandler.kt
// names it): where prepared campaigns are stored (set by GreedyGameAds.initWith).
package com.greedygame.sdkx.core;

import java.io.File;

public final class SDKHelper {

    public static final SDKHelper INSTANCE = new SDKHelper();

    private volatile String storageBasePath =
            new File(System.getProperty("java.io.tmpdir"), "greedygame/campaigns").getAbsolutePath();

    private SDKHelper() {
    }

    public String getStorageBasePath() {
        return storageBasePath;
    }

    public void setStorageBasePath(String storageBasePath) {
        this.storageBasePath = storageBasePath;
    }
}
