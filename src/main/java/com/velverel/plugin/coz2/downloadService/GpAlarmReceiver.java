/*
 * Receives the periodic alarm broadcast and passes it to the expansion downloader library, naming
 * GpDownloaderService as the service to start.
 */
package com.velverel.plugin.coz2.downloadService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * 用来接收来自Alarm的定期唤醒，以使下载服务
 * 在必要的时候自动重新连接下载服务端
 */
public class GpAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
	        // The library decides from the intent whether a start is needed; a missing package is
	        // only logged.
	        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, 
	                GpDownloaderService.class);
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	}
}
