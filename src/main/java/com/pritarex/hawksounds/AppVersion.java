/*
 * Looks up the installed package's version name through the package manager; a failed lookup
 * yields an empty string.
 */
package com.pritarex.hawksounds;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppVersion {
    private AppVersion() {
    }

    /**
     * The manifest's versionName, "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            // Flags 0 fetch only the basic package info, which is enough for versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
