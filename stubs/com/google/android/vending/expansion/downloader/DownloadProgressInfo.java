/*
 * Stand-in for the Play APK expansion downloader library (not served by any registry here): the
 * progress the download service reports, in bytes.
 */
package com.google.android.vending.expansion.downloader;

/**
 * There are no speed or time-remaining fields, unlike the real class.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
