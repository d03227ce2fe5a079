/*
 * Builds version strings for the app and the OS, each as two parts joined by a slash.
 */
package ch.galmevel.windoo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class WindooSystemInfo {

    public static String getVersionApp(Context context) {

        String version = "";
        int versionCode = 0;
        try {
            version = context.getPackageManager().getPackageInfo(WindooFileManager.APP_PATH, 0 ).versionName;
            versionCode = context.getPackageManager().getPackageInfo(WindooFileManager.APP_PATH, 0 ).versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            // versionCode stays 0 here, so a failed lookup yields error-get-version/0.
            version = "error-get-version";
        }

        return version + "/" + versionCode;
    }

    public static String getVersionOS() {
        // For example, SDK level 23 with release 6.0 gives 23/6.0.
        return Build.VERSION.SDK_INT + "/" +android.os.Build.VERSION.RELEASE;
    }
}
