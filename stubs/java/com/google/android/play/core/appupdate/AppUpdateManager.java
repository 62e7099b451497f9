// Stand-in for Play Core in-app updates (com.google.android.play.core.appupdate): there is no store
// here. The store's version code is system property standin.store.versionCode, by default the
// installed one, so an update is available only when a run or test sets a higher one.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        String packageName = context.getPackageName();
        try {
            int installed = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            int available = Integer.getInteger("standin.store.versionCode", installed);
            int availability = (available > installed) ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            return Task.forResult(new AppUpdateInfo(packageName, availability));
        } catch (PackageManager.NameNotFoundException e) {
            Task<AppUpdateInfo> failed = new Task<>();
            failed.complete(null, e);
            return failed;
        }
    }
}
