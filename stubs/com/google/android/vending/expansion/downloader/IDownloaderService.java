/*
 * Stand-in for the Play APK expansion downloader library (not served by any registry here): the
 * download service as its client sees it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The real interface can also pause, resume and abort the download.
 */
public interface IDownloaderService {
    /**
     * Tells the service where to send state and progress; it answers with its current state.
     */
    void onClientUpdated(Messenger clientMessenger);
}
