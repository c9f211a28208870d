/*
 * Shows a full-screen translucent dialog that spins an image while expansion files are checked,
 * then shows download progress reported by the Google Play expansion downloader library. onCreate
 * builds the views and the client stub, and realStartDownload asks the library to start
 * GpDownloaderService, switching to the progress view when a download is needed. onStart and
 * onStop connect and disconnect the stub; once connected, the service pushes state changes and
 * progress back through this class. On completion the files are checked off the main thread, the
 * continueGame or showDialog callback runs, and the dialog dismisses itself.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velverel.plugin.coz2.downloadService.GpDownloaderService;
import com.velverel.plugin.PluginApkObb;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.valrelin.clashofwars.R;

public class GpObbDialog extends Dialog implements IDownloaderClient {
	private ProgressBar mPB;

	private TextView mProgressFraction;
	private ImageView imgRotation; // update image
	private ImageView img_back;
	private static final String LOG_TAG = "LVLDownloader";
	private int mState;
	private boolean mStatePaused;

	private IDownloaderService mRemoteService;

	private TextView mLD;

	private IStub mDownloaderClientStub;
	private static final float SMOOTHING_FACTOR = 0.005f;

	private Activity mContext;
	private boolean mCancelValidation;
	private PluginApkObb obbManager;
	private PluginApkObb.XAPKFile[] xAPKS;
	/**
	 * Set only after the library accepts the start request, so repeated calls to realStartDownload
	 * do nothing, while a call that threw can be tried again.
	 */
	private boolean started;

	private Runnable continueGame;
	private Runnable quitGame;
	private Runnable showDialog;

	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
		}
	}

	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
	}

	public GpObbDialog(Activity context, Runnable continueGame, Runnable showDialog, Runnable quitGame) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		obbManager = PluginApkObb.getInstance();
		this.continueGame = continueGame;
		this.showDialog = showDialog;
		this.quitGame = quitGame;
		started = false;
	}

	private void onClose(){
		dismiss();
	}


	private void onBack() {
		onClose();
	}

	/**
	 * Needs onCreate to have run first, because initializeDownloadUI touches views that are only
	 * looked up there.
	 */
	public void realStartDownload() {
		if (started) {
			return;
		}
		try {
			Intent launchIntent = mContext.getIntent();
			// The notification intent copies the launch intent's action and categories so that
			// tapping the download notification brings back the same host activity; CLEAR_TOP
			// closes anything stacked above an existing instance of it.
			Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mContext.getClass());
			intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
			}
			// Build PendingIntent used to open this activity from
			// Notification
			PendingIntent pendingIntent = PendingIntent.getActivity(
					mContext, 0, intentToLaunchThisActivityFromNotification,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Request to start the download
			int startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(mContext, pendingIntent,
							GpDownloaderService.class);
			started = true;
			// 0 is the library's result for no download being required, so the check view with the
			// spinning image stays; any other value means the service was started and the progress
			// bar takes over.
			if (startResult != 0) {
				initializeDownloadUI();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are created before initializeCheckUI hides the progress widgets, so the dialog
		// opens in its checking state.
		xAPKS = PluginApkObb.getXapks();
		initializeUI();
		initializeCheckUI();
	}

	public IDownloaderService getmRemoteService() {
		return mRemoteService;
	}

	public void setmRemoteService(IDownloaderService mRemoteService) {
		this.mRemoteService = mRemoteService;
	}

	void validateXAPKZipFiles() {
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// Runs on a worker thread; only the Boolean result comes back to the main thread
				// in onPostExecute.
				return obbManager.fileIsOk();
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				if (result) {
					validationFinish(1);
				} else {
					validationFinish(2);
				}

				super.onPostExecute(result);
			}

		};
		validationTask.execute(new Object());
	}

	/**
	 * Flag 1 runs continueGame and any other flag runs showDialog; in both cases the dialog is
	 * dismissed afterwards, which also reaches onStop and disconnects the stub.
	 */
	private void validationFinish(int flag ){
		if(flag == 1){
			continueGame.run();
		}else{
			showDialog.run();
		}
		onClose();
	}

	private void initializeCheckUI(){
		mPB.setVisibility(View.INVISIBLE);
		mProgressFraction.setVisibility(View.INVISIBLE);
		mLD.setVisibility(View.INVISIBLE);
		startRotate();//start rotate 
	}
	/**
	 * initialize download state view
	 */
	private void initializeDownloadUI() {
		mPB.setVisibility(View.VISIBLE);
		mProgressFraction.setVisibility(View.VISIBLE);
		mLD.setVisibility(View.INVISIBLE);
		stopRotate();//stop rotate
	}

	private void initializeUI() {
		// The stub is created here so that onStart, which runs after onCreate, has something to
		// connect; requestWindowFeature must come before setContentView, or Android throws.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,GpDownloaderService.class);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mPB = findViewById(com.google.android.gms.R.id.progressBar);
		mLD = findViewById(R.id.loading);
		mProgressFraction = findViewById(R.id.progressAsFraction);
		imgRotation = findViewById(R.id.update_image);
		img_back = findViewById(R.id.img_back);
	}

	/**
	 * rotate the download background image
	 */
	private void startRotate() {
		if (imgRotation != null) {
			Animation animationRotation = AnimationUtils.loadAnimation(mContext, R.anim.img_animation);
			animationRotation.setInterpolator(new LinearInterpolator());
			imgRotation.startAnimation(animationRotation);
		}
	}

	/**
	 * stop image rotate
	 */
	private void stopRotate() {
		// Clearing imgRotation makes this a one-time switch: later startRotate or stopRotate calls
		// find null and do nothing.
		if (imgRotation != null) {
			imgRotation.setVisibility(View.INVISIBLE);
			img_back.setVisibility(View.INVISIBLE);
			imgRotation.clearAnimation();
			imgRotation = null;
		}
	}

	@Override
	protected void onStart() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(mContext);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(mContext);
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Hands the service this client's messenger so it can send state changes and progress back
		// here.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		setState(newState);
		Log.e("down","wo");

		boolean paused;
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
		case IDownloaderClient.STATE_CONNECTING:
		case IDownloaderClient.STATE_FETCHING_URL:
		case IDownloaderClient.STATE_DOWNLOADING:
			paused = false;
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			paused = true;
			break;
		case IDownloaderClient.STATE_FAILED:
			paused = true;
			break;
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			paused = true;
			break;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			paused = true;
			break;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			paused = true;
			break;

		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			paused = true;
			break;

		case IDownloaderClient.STATE_PAUSED_ROAMING:
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			paused = true;
			break;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
			paused = true;
			break;
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			paused = true;
			break;
		case IDownloaderClient.STATE_COMPLETED:
			Log.w("com","completed");
			validateXAPKZipFiles();
			return;
		default:
			paused = true;
			break;
		}
		setButtonPausedState(paused);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Byte counts are long but ProgressBar takes int, so both are shifted right by 8 (divided
		// by 256) to keep the same ratio inside int range. Example: a total of 3,000,000,000 bytes
		// exceeds Integer.MAX_VALUE and becomes 11,718,750, and progress of 1,500,000,000 becomes
		// 5,859,375, half the bar.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		mProgressFraction
				.setText(Helpers.getDownloadProgressString(
						progress.mOverallProgress, progress.mOverallTotal));
	}
}
