/*
 * Stand-in for the Play APK expansion downloader library (not served by any registry here): the
 * download service. The real one asks Google Play's licence server for the expansion files' URLs;
 * that server can't be had, so here the licence check always refuses: clients hear
 * STATE_FAILED_UNLICENSED and nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String LOG_TAG = "DownloaderService";
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                notifyState();
            }
        }
    });

    /**
     * The app's licensing key, for the licence check.
     */
    public abstract String getPublicKey();

    /**
     * This stub never reads the key, the salt or the receiver name; the real service uses them for
     * the licence check and the resume alarm.
     */
    public abstract byte[] getSALT();

    /**
     * The receiver that the alarm wakes to resume a download.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mState = IDownloaderClient.STATE_FETCHING_URL;
        notifyState();
        Log.w(LOG_TAG, "licence check refused: no expansion file URLs");
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        notifyState();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void notifyState() {
        if (mClient == null) {
            return;
        }
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle data = new Bundle();
        data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        msg.setData(data);
        try {
            mClient.send(msg);
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
