package com.evdetor.boysskinsforminecraft.skins;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks if an application is installed on the device.
 */
public class PackageChecker {

    /**
     * Checks if an application is installed.
     * @param context Context
     * @param packageName Name of application's package
     * @return true if installed
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Any Throwable, including NameNotFoundException for an absent package, is reported as not
        // installed.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
