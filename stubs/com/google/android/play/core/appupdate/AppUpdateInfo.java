// Stand-in for com.google.android.play.core.appupdate.AppUpdateInfo (Play app-update). Not the real library.
// Answers: whether an update is available (the stand-in says UPDATE_NOT_AVAILABLE) and whether an
// update type is allowed (never, without an update).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {

    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
