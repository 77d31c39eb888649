// Stand-in for the auto-start helper the code imports as autostart.AutoStartHelper (a Kotlin object, library not
// served; probably judemanutd's AutoStartPermissionHelper, not confirmed), so the stand-in keeps the name the
// code uses.
package autostart;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Knows the auto-start settings screens of the device makers that have one, and opens the one
 * installed on this device.
 */
public final class AutoStartHelper {

    public static final AutoStartHelper INSTANCE = new AutoStartHelper();

    private AutoStartHelper() {
    }

    /**
     * Whether this device's maker has a known auto-start screen; with {@code onlyIfSupported},
     * only when one of its screens is installed on this device.
     */
    public boolean isAutoStartAvailable(Context context, boolean onlyIfSupported) {
        List<ComponentName> screens = screensFor(Build.MANUFACTURER, Build.BRAND);
        if (screens.isEmpty()) {
            return false;
        }
        return !onlyIfSupported || findInstalled(context, screens) != null;
    }

    /**
     * Opens the maker's auto-start screen when {@code open} is true; answers whether one is
     * installed (and, when opening, whether it was started).
     */
    public boolean openAutoStartSettings(Context context, boolean open) {
        ComponentName screen = findInstalled(context, screensFor(Build.MANUFACTURER, Build.BRAND));
        if (screen == null) {
            return false;
        }
        if (!open) {
            return true;
        }
        Intent intent = new Intent().setComponent(screen);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private static ComponentName findInstalled(Context context, List<ComponentName> screens) {
        PackageManager pm = context.getPackageManager();
        for (ComponentName screen : screens) {
            Intent intent = new Intent().setComponent(screen);
            if (!pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                return screen;
            }
        }
        return null;
    }

    static List<ComponentName> screensFor(String manufacturer, String brand) {
        String maker = ((manufacturer == null ? "" : manufacturer) + " " + (brand == null ? "" : brand))
                .toLowerCase(Locale.ROOT);
        List<ComponentName> screens = new ArrayList<>();
        if (maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco")) {
            screens.add(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        }
        if (maker.contains("oppo") || maker.contains("realme")) {
            screens.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            screens.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
            screens.add(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        }
        if (maker.contains("vivo") || maker.contains("iqoo")) {
            screens.add(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            screens.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        }
        if (maker.contains("huawei") || maker.contains("honor")) {
            screens.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            screens.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        }
        if (maker.contains("letv")) {
            screens.add(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        }
        if (maker.contains("asus")) {
            screens.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"));
            screens.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));
        }
        if (maker.contains("oneplus")) {
            screens.add(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
        }
        if (maker.contains("samsung")) {
            screens.add(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        }
        if (maker.contains("nokia") || maker.contains("hmd")) {
            screens.add(new ComponentName("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"));
        }
        return screens;
    }
}
