/*
 * Stand-in for the Play APK expansion downloader library (not served by any registry here):
 * starts the download service and carries its messages to the client.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_NEW_STATE = "newState";
    public static final String PARAM_OVERALL_TOTAL = "overallTotal";
    public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Starts the download service. It downloads only what Google Play's licence check names, and
     * this stand-in never gets an answer from that check, so no download has ever completed and
     * one is always required.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return start(context, notificationClient, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return start(context, notificationClient, serviceClass);
    }

    private static int start(Context context, Parcelable notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        // The service downloads for this package's installed version.
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        // The real call returns NO_DOWNLOAD_REQUIRED, 0, once its records show the files complete;
        // this stub always returns 2.
        return DOWNLOAD_REQUIRED;
    }

    /**
     * The client's end: its Messenger hands the service's state and progress messages to the
     * client on the main thread, and connect binds the service.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    client.onDownloadProgress(new DownloadProgressInfo(
                            data.getLong(PARAM_OVERALL_TOTAL), data.getLong(PARAM_OVERALL_PROGRESS)));
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            private boolean mBound;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(connection);
                    mBound = false;
                }
            }
        };
    }
}
