// Stand-in for the GreedyGame SDK X ad error type (the SDK is not served).
package com.greedygame.core.models.general;

public enum AdErrors {
    /** initWith has not succeeded yet */
    SDK_NOT_INITIALIZED,
    /** the ad server gave no ready ad for the unit */
    NO_FILL
}
