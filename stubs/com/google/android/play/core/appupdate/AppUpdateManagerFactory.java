// Stand-in for com.google.android.play.core.appupdate.AppUpdateManagerFactory (Play app-update). Not the real library.
// Answers: a manager whose getAppUpdateInfo() is a successful Task saying UPDATE_NOT_AVAILABLE (1)
// for the app's package; startUpdateFlowForResult starts nothing and returns false.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    @NonNull
    public static AppUpdateManager create(@NonNull Context context) {
        return new AppUpdateManager() {
            @NonNull
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Tasks.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
            }

            @Override
            public boolean startUpdateFlowForResult(@NonNull AppUpdateInfo appUpdateInfo, int appUpdateType,
                                                    @NonNull Activity activity, int requestCode) {
                // There is no Play Store here to run an update flow.
                return false;
            }
        };
    }
}
