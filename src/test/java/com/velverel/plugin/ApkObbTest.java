/*
 * Tests, under Robolectric, how a plugin command checks expansion (OBB) files and falls back to
 * the download service when they fail. setUp grants network permissions, creates the download
 * service and routes binds to its binder, launches the main activity, and records every plugin
 * result as "requestCode/resultCode/result" in the shared results list. Each test writes files
 * where Helpers places expansion files, pushes a config with changeConfigs, sends a command, then
 * polls with until for a result or for a started download.
 */
package com.velverel.plugin;

import static com.velverel.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.velverel.game.MainActivity;
import com.velverel.lib.GpObbDialog;
import com.velverel.plugin.coz2.downloadService.GpAlarmReceiver;
import com.velverel.plugin.coz2.downloadService.GpDownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkObbTest {
    /**
     * The two %d slots take the OBB version and the patch size; configure swaps the single quotes
     * for double ones so the text parses as JSON. mainSize 9 matches the nine bytes of "expansion"
     * that the tests write.
     */
    private static final String CONFIG = "{'obbVersion':%d,'mainSize':9,'mainMd5':'1180A13C0273C83A6E0B2DCD9A7A6F62','patchSize':%d,'patchMd5':'e5c5e6dae38b284e8cf0bd1fb0efac03'}";
    private Application app;
    private ServiceController<GpDownloaderService> service;
    private final List<String> results = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The host's part: binding reaches the download service.
        service = Robolectric.buildService(GpDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpDownloaderService.class), service.get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        PluginUtils.setResultListener((requestCode, resultCode, result) -> results.add(requestCode + "/" + resultCode + "/" + result));
    }

    private void configure(int version, int patchSize) {
        // The same first argument, 32, goes to sendCommand, so the command reads this config.
        PluginUtils.getInstance().changeConfigs(32, String.format(CONFIG, version, patchSize).replace('\'', '"'));
    }

    private String write(boolean main, int version, String text) throws Exception {
        // For main=true and version 7 this is "<external
        // storage>/Android/obb/<package>/main.7.<package>.obb", the path the command is expected
        // to report.
        File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, main, version)));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    /**
     * The download service's start; binding it is recorded among the starts too, without the extra.
     */
    private Intent startedDownload() {
        // Returns the first match or null, so callers can poll it with until until the start shows
        // up.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (GpDownloaderService.class.getName().equals(intent.getComponent().getClassName())
                    && intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void goodFilesAreReportedWithTheirPaths() throws Exception {
        String main = write(true, 7, "expansion");
        String patch = write(false, 7, "patch");
        // Patch size 5 is the length of "patch", so both size checks pass.
        configure(7, 5);
        PluginUtils.getInstance().sendCommand(32, 11, 5, "{}");
        until(() -> !results.isEmpty());
        // The limit of 3 keeps the slashes inside the JSON paths in the third part: "11/0/{...}"
        // splits into "11", "0" and the whole JSON.
        String[] result = results.get(0).split("/", 3);
        assertEquals("11", result[0]);
        assertEquals("0", result[1]);
        JSONObject paths = new JSONObject(result[2]);
        assertEquals(main, paths.getString("main"));
        assertEquals(patch, paths.getString("patch"));

        // A patch of another MD5 fails the check: the download starts instead.
        configure(7, 5);
        // "PATCH" is also 5 bytes, so the size still matches and only the MD5 differs.
        write(false, 7, "PATCH");
        PluginUtils.getInstance().sendCommand(32, 12, 5, "{}");
        until(() -> startedDownload() != null);
        // The failed check for request 12 reports nothing; the only result is still request 11's.
        assertEquals(1, results.size());
    }

    @Test
    public void missingFileIsDownloadedThenValidated() throws Exception {
        // No file is written for version 8, so the main file is absent and a download has to
        // start.
        configure(8, 0);
        PluginUtils.getInstance().sendCommand(32, 21, 5, "{}");
        until(() -> startedDownload() != null);
        Intent started = startedDownload();
        GpObbDialog dialog = (GpObbDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(com.google.android.gms.R.id.progressBar).getVisibility());

        // Google Play's licence server refuses: the dialog waits, paused, and nothing is reported.
        service.withIntent(started).startCommand(0, 1);
        // mState and mStatePaused are private, so they are read by reflection.
        until(() -> ReflectionHelpers.<Integer>getField(dialog, "mState") == IDownloaderClient.STATE_FAILED_UNLICENSED);
        assertTrue(ReflectionHelpers.<Boolean>getField(dialog, "mStatePaused"));
        assertTrue(results.isEmpty());

        // With the main file still absent, a completed state gives result code 4 and an empty
        // result, and the dialog closes.
        dialog.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        until(() -> !results.isEmpty());
        assertEquals("21/4/", results.get(0));
        assertFalse(dialog.isShowing());

        write(true, 8, "expansion");
        // The dialog checks the files again on each completed state; now the 9-byte main file
        // passes and result code 0 carries the paths.
        dialog.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        until(() -> results.size() == 2);
        assertTrue(results.get(1), results.get(1).startsWith("21/0/{\"main\":"));
    }

    @Test
    public void alarmStartsTheDownloadService() {
        // Any intent will do: the receiver starts the download service with the pending-intent
        // extra.
        new GpAlarmReceiver().onReceive(app, new Intent());
        assertTrue(startedDownload() != null);
    }
}
