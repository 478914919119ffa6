/*
 * Reports whether a package is installed by asking the package manager for that package's info.
 */
package com.talbevia.gameutils.mutil;

import android.content.Context;
import android.content.pm.PackageManager;

public class UtilDv {
    public static boolean isAppInstall(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
