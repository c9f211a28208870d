/*
 * Stand-in for the Play APK expansion downloader library (not served by any registry here): the
 * file-name and size helpers that the project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /**
     * "main.<version>.<package>.obb", or "patch..." for a patch file.
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * The file's path in the app's folder under Android/obb on external storage.
     */
    public static String generateSaveFileName(Context c, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(dir, fileName).getPath();
    }

    /**
     * True when the file is there with exactly this length; a file of another length is deleted
     * if deleteFileOnMismatch is set.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists()) {
            return false;
        }
        if (file.length() == fileSize) {
            return true;
        }
        if (deleteFileOnMismatch) {
            file.delete();
        }
        return false;
    }

    /**
     * The two sizes in MB, as "1.50MB / 3.00MB".
     */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }
}
