package com.velverel.lib;

import com.velverel.plugin.coz2.downloadService.DownloaderFile;

public class MD5 {
    /**
     * The lower-case hex MD5 of the file, or null if it can't be read.
     */
    public static String md5sum(String path) {
        return DownloaderFile.md5sum(path);
    }

    /**
     * True when the file can be read and its MD5 equals md5, in either case of hex digits.
     */
    public static boolean checkMD5Sum(String path, String md5) {
        String sum = md5sum(path);
        // A file that can't be read never matches, and neither does a null md5.
        return sum != null && sum.equalsIgnoreCase(md5);
    }
}
