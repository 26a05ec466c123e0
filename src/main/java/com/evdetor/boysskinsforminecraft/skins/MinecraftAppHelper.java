package com.evdetor.boysskinsforminecraft.skins;

import android.app.ActivityManager;
import android.content.Context;

import com.evdetor.boysskinsforminecraft.R;

/**
 * Checks if the Minecraft application is installed on the device, or kills it.
 */
public class MinecraftAppHelper {

    /**
     * Checks if Minecraft is installed.
     * @param context Context
     * @return true if Minecraft app is installed
     */
    public static boolean isMinecraftInstalled(Context context) {
        // The package name comes from a string resource; killMinecraft uses the same resource.
        if (PackageChecker.isPackageInstalled(context, context.getString(R.string.minecraft_package))) {
            return true;
        }
        return false;
    }

    /**
     * Kills Minecraft's background processes.
     * @param context Context
     */
    public static void killMinecraft(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only background processes of that package are affected. The call needs the
        // KILL_BACKGROUND_PROCESSES permission.
        activityManager.killBackgroundProcesses(context.getString(R.string.minecraft_package));
    }
}
