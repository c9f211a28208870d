/*
 * Checks that the expansion (OBB) files for the app are present and intact, and reports their
 * paths back through PluginUtils. Command 5 records the request code and runs doLoad. doLoad shows
 * a GpObbDialog on the UI thread and, on a worker thread, checks each file from getXapks: first
 * that it exists with its exact size, then its MD5. If every check passes, the dialog is dismissed
 * and afterLoad sends a JSON map of file paths with result code 0. Otherwise the dialog is told to
 * start its download, and the three runnables it holds later lead back into afterLoad. The
 * expected versions, sizes and hashes are static, so changeConfigs changes them for all instances.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.GpObbDialog;
import com.velverel.lib.MD5;
import com.google.android.vending.expansion.downloader.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginApkObb implements InterfacePlugin {
    private static final String LOG_TAG = "PluginApkObb";
    private GpObbDialog mDialog;
    /**
     * Holds -1 until sendCommand stores the caller's code, and afterLoad reports under whatever
     * value is stored.
     */
    private int curRequestCode = -1;
    private Activity mContext = null;
    private Runnable continueGame;
    /**
     * These runnables are rebuilt by each doLoad and handed to the dialog, which decides when to
     * run them.
     */
    private Runnable showDialog;
    private Runnable quitGame;

    public String name;
    public String price;
    /**
     * Each constructor overwrites this, so getInstance returns the most recently constructed
     * instance and creates one only when none exists yet.
     */
    private static PluginApkObb mPluginApk;

    protected static boolean bDebug = false;
    /**
     * Errors are always logged. Debug messages are logged only when setDebugMode has turned bDebug
     * on.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }
    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public PluginApkObb() {
        // Every path and file helper below resolves through this activity.
        mContext = PluginUtils.getInstance().getMainActivity();
        mPluginApk = this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {

    }

    @Override
    public void setDebugMode(boolean isDebug) {
        PluginApkObb.bDebug = isDebug;
    }

    /**
     * The expected files, as changeConfigs sets them; getXapks builds the checked list from them.
     */
    private static int obbVersion = 2005;
    private static String mainMd5 = "BBD2703DC381A393CA1FB08AB4165D8C";
    private static long mainSize = 46927742;

    /**
     * By default these are null and 0, so getXapks lists only the main file until changeConfigs
     * supplies both values.
     */
    private static String patchMd5;
    private static long patchSize;

    @Override
    public void changeConfigs(JSONObject m) {
        // Absent keys leave the current values unchanged. A non-numeric value throws, for example
        // obbVersion "abc" makes getInt fail, and the catch then skips every key after it.
        try {
            if (m.has("obbVersion")) {
                obbVersion = m.getInt("obbVersion");
            }

            if (m.has("mainMd5")) {
                mainMd5 = m.optString("mainMd5");
            }

            if (m.has("mainSize")) {
                mainSize = m.getLong("mainSize");
            }

            if (m.has("patchMd5")) {
                patchMd5 = m.optString("patchMd5");
            }

            if (m.has("patchSize")) {
                patchSize = m.getLong("patchSize");
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static PluginApkObb getInstance() {
        if (mPluginApk == null) {
            mPluginApk = new PluginApkObb();
        }
        return mPluginApk;
    }

    /**
     * An immutable description of one expected file. mFileType becomes the key in the JSON that
     * afterLoad returns.
     */
    public static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        public final String mFileType, mFileMd5;
        XAPKFile(boolean isMain, int fileVersion, long fileSize, String type,String md5) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
            mFileType = type;
            mFileMd5 = md5;
        }
    }

    /**
     * The main file, and a patch file when its MD5 and size are configured; each one's version and
     * byte length must match exactly or expansionFilesDelivered reports it missing.
     */
    public static XAPKFile[] getXapks(){
        XAPKFile main = new XAPKFile(true, obbVersion, mainSize, "main", mainMd5);
        // A patch is added only when the MD5 is set and the size is positive; with a patchSize of
        // 0 only the main file is checked.
        if (patchMd5 == null || patchSize <= 0) {
            return new XAPKFile[] {main};
        }
        return new XAPKFile[] {main, new XAPKFile(false, obbVersion, patchSize, "patch", patchMd5)};
    }

    public boolean expansionFilesDelivered() {
        for (XAPKFile xf : getXapks()) {
            String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            // Passing false tells the downloader helper not to delete a file whose length does not
            // match. Here flag means the file is missing or has the wrong size.
            boolean flag = !Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false);
            Log.d("PluginApkObb","fileName:" + fileName + " size:"+xf.mFileSize+flag);
            // Stops at the first missing file, so later files are not checked.
            if (flag){
                return false;
            }
        }
        return true;
    }

    public boolean checkMd5(){
        boolean flag = true;
        // Unlike the size check, this checks every file and stays false once any one fails.
        for (XAPKFile xf : getXapks()) {
            String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            String filePath = Helpers.generateSaveFileName(mContext, fileName);
            boolean md5Flag = MD5.checkMD5Sum(filePath, xf.mFileMd5);
            Log.d("PluginApkObb", "md5:" + xf.mFileMd5 + " md5:" + MD5.md5sum(filePath));
            if(!md5Flag){
                flag =  md5Flag;
            }
        }
        return flag;
    }

    public boolean fileIsOk() {
        // The MD5 is computed only after every file exists with its exact size, so hashing is
        // skipped when a file is plainly missing.
        boolean deliveryFlag = expansionFilesDelivered();
        if(deliveryFlag){
            return checkMd5();
        }
        return deliveryFlag;
    }

    /**
     * op 1 sends code 0 and a map from file type to path, such as {"main": path} or {"main": path,
     * "patch": path}. op 2 sends code 4 with an empty string. Any other op, including the 3 passed
     * by quitGame, sends nothing.
     */
    private void afterLoad(int op) {
        if (op == 1) {
            JSONObject m = new JSONObject();
            for (XAPKFile xf : getXapks()) {
                String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
                String filePath = Helpers.generateSaveFileName(mContext, fileName);
                try {
                    m.put(xf.mFileType, filePath);
                }catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            Log.d("PluginApkObb",m.toString());
            PluginUtils.onPluginResultAsync(curRequestCode, 0,  m.toString());
        } else if (op == 2) {
            PluginUtils.onPluginResultAsync(curRequestCode, 4,  "");
        }
    }

    private void doLoad() {
        this.continueGame =  new Runnable() {
            @Override
            public void run() {
                afterLoad(1);
            }
        };
        this.showDialog = new Runnable() {
            @Override
            public void run() {
                afterLoad(2);
            }
        };
        this.quitGame = new Runnable() {
            @Override
            public void run() {
                afterLoad(3);
            }
        };
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isDestroyed exists only from API 17, so older devices check only isFinishing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (mContext == null || mContext.isDestroyed() || mContext.isFinishing()) {
                        return;
                    }
                } else {
                    if (mContext == null || mContext.isFinishing()) {
                        return;
                    }
                }
                // The dialog is assigned on the UI thread, and the worker thread reads it later
                // through its own UI posts.
                mDialog = new GpObbDialog(mContext, continueGame, showDialog, quitGame);
                mDialog.show();
            }
        });
        // Check to see if the expansion files have been downloaded and validated
        // for this version.
        new Thread(new Runnable() {
            public void run() {
                // Runs off the UI thread because the MD5 check reads whole files.
                boolean flag = fileIsOk();
                Log.d("PluginApkObb", "falg="+flag);
                if (flag) {
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            if(mDialog != null && mDialog.isShowing()){
                                mDialog.dismiss();
                            }
                        }
                    });
                    // The result is sent from the worker thread right away, without waiting for
                    // the posted dismiss to run.
                    afterLoad(1);
                } else {
                    mContext.runOnUiThread(new Runnable() {
                        public void run() {
                            // mDialog is null here only if no dialog was ever created, for example
                            // when the activity was finishing, and then no download starts.
                            if (mDialog != null) {
                                mDialog.realStartDownload();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void sendCommand(int requestCode, int commandId, final JSONObject m) {
        Log.e("QianxunSdk", "QianxunSdkSendCommand" + commandId);
        // Only command 5 is handled; any other id is ignored.
        switch (commandId) {
            case 5:
                curRequestCode = requestCode;
                doLoad();
                break;
        }
    }

    @Override
    public int getPluginFunc() {
        return 32;
    }

    @Override
    public String getPluginInfo() {
        return "Brief:Android PluginQianxun Plugin; PluginVersion:0.1; SDK Version:1.0; Platform:Android; Programmer:jordan";
    }
}
