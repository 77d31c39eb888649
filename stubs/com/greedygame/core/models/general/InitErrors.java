// Stand-in for the GreedyGame SDK X init error type (the SDK is not served).
package com.greedygame.core.models.general;

public enum InitErrors {
    /** AppConfig without an app id */
    INVALID_APP_ID
}
