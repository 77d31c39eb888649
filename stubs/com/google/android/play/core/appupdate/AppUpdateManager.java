// Stand-in for com.google.android.play.core.appupdate.AppUpdateManager (Play app-update). Not the real library.
// Answers: see AppUpdateManagerFactory: "no update available".
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface AppUpdateManager {

    @NonNull
    Task<AppUpdateInfo> getAppUpdateInfo();

    boolean startUpdateFlowForResult(@NonNull AppUpdateInfo appUpdateInfo, int appUpdateType,
                                     @NonNull Activity activity, int requestCode) throws IntentSender.SendIntentException;
}
