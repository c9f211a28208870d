/*
 * Started service that runs one background SelfDownloadThread and relays its results as app-wide
 * broadcasts. An ACTION_DOWNLOAD_UPDATE intent decodes the JSON file list and starts a thread if
 * none exists. Error and progress intents are rebroadcast with the shorter extra keys "reason",
 * "total" and "finish". An error clears the thread reference and stops the service, while a
 * progress report stops it only once that reference is null.
 */
package com.velverel.plugin.coz2.downloadService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class SelfDownloadService extends Service {
	public static final String ACTION_DOWNLOAD_UPDATE = "ACTION_DOWNLOAD_UPDATE";
	public static final String ACTION_DOWNLOAD_ERROR = "ACTION_DOWNLOAD_ERROR";
	public static final String ACTION_DOWNLOAD_PROGRESS = "ACTION_DOWNLOAD_PROGRESS";
	
	public static final String EXTRA_DOWNLOAD_FILES = "EXT_DOWNLOAD_FILES";
	public static final String EXTRA_PENDING_INTENT = "EXT_PENDING_INTENT";
	public static final String EXTRA_DOWNLOAD_TOTAL = "EXTRA_DOWNLOAD_TOTAL";
	public static final String EXTRA_DOWNLOAD_FINISHED = "EXTRA_DOWNLOAD_FINISHED";
	
	public static final String EXTRA_ERROR_REASON = "EXTRA_ERROR_REASON";
	
	private List<DownloaderFile> mDownloadFiles = null;
	SelfDownloadThread mThread = null;
	
	@Override
    public IBinder onBind(Intent intent) {
       return null;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getAction().equals(ACTION_DOWNLOAD_UPDATE) == true) {
			mDownloadFiles = DownloaderFile.decodeFiles(intent.getStringExtra(EXTRA_DOWNLOAD_FILES));
	        if (mDownloadFiles != null && mDownloadFiles.size() > 0) {
	        	// A second update while a thread exists only replaces mDownloadFiles; the running
	        	// thread keeps the list it was given.
	        	if (mThread == null) {
	        		mThread = new SelfDownloadThread(this, mDownloadFiles);
	        		mThread.start();
	        	}
	        }
		}
		
		if (intent.getAction().equals(ACTION_DOWNLOAD_ERROR) == true) {
			String reason = intent.getStringExtra(EXTRA_ERROR_REASON);
			Intent msg = new Intent(ACTION_DOWNLOAD_ERROR);
			msg.putExtra("reason", reason);
			this.getApplicationContext().sendBroadcast(msg);
			// Dropping the reference lets a later update start a new thread and keeps onDestroy
			// from sending its own error broadcast.
			if (mThread != null)
				mThread = null;
			stopSelf();
		}
		
		if (intent.getAction().equals(ACTION_DOWNLOAD_PROGRESS) == true) {
			int total = intent.getIntExtra(EXTRA_DOWNLOAD_TOTAL, 0);
	        int finished = intent.getIntExtra(EXTRA_DOWNLOAD_FINISHED, 0);
	        Intent msg = new Intent(ACTION_DOWNLOAD_PROGRESS);
	        msg.putExtra("total", total);
	        msg.putExtra("finish", finished);
	        this.getApplicationContext().sendBroadcast(msg);
	        // While mThread is set, progress reports keep the service running.
	        if (mThread == null) {
        		stopSelf();
        	}
		}
		
		// With START_NOT_STICKY the system does not recreate the service after its process is
		// killed, so work resumes only when a new update intent arrives.
		return Service.START_NOT_STICKY;
	}
	
	@Override
    public void onDestroy() {
        // A thread still set at destroy time means the service stopped mid-download, so listeners
        // get an error broadcast.
        if (mThread != null) {
        	Intent msg = new Intent(ACTION_DOWNLOAD_ERROR);
        	msg.putExtra("reason", "Service stoped!");
        	this.getApplicationContext().sendBroadcast(msg);
        }
    }
}
