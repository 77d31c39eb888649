// Stand-in for the GreedyGame SDK X ad error type (the SDK is not served).
package com.greedygame.core.models.general;

public enum AdErrors {
    /** initWith has not succeeded yet */
    SDK_NOT_INITIALIZED,
    /** the unit id is empty */
    INVALID_UNIT_ID,
    /** the ad server had no (valid, fillable) ad for the unit */
    NO_FILL,
    /** the ad server could not be reached or answered an error */
    LOAD_FAILED
}
