// Stand-in for the GreedyGame SDK X internal SDKHelper (no public real name; kept as InitHandler.kt
// names it): the base path of prepared campaigns (the stand-in stores none there).
package com.greedygame.sdkx.core;

import java.io.File;

public final class SDKHelper {

    public static final SDKHelper INSTANCE = new SDKHelper();

    private final String storageBasePath =
            new File(System.getProperty("java.io.tmpdir"), "greedygame/campaigns").getAbsolutePath();

    private SDKHelper() {
    }

    public String getStorageBasePath() {
        return storageBasePath;
    }
}
