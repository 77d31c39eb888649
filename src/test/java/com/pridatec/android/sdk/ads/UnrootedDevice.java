package com.pridatec.android.sdk.ads;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The test device is not rooted. RootBeer would otherwise look at the host JVM's machine (for
 * instance a `su` binary on the PATH) and call it rooted. Needs
 * {@code instrumentedPackages = "com.scottyab.rootbeer"}.
 */
@Implements(RootBeer.class)
public class UnrootedDevice {

    @Implementation
    protected boolean isRooted() {
        return false;
    }
}
