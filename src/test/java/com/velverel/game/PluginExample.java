/*
 * Wires up what a real start needs under Robolectric: log lines go to standard output, Google
 * Analytics runs dry, and binding to GpDownloaderService is answered by a Robolectric-built
 * instance of that service. It then writes a small expansion file whose size and MD5 are handed to
 * the function 32 plug-in, so that its file check can match. Finally it idles the main looper for
 * about two seconds, so results posted from other threads still print.
 */
package com.velverel.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.vending.expansion.downloader.Helpers;
import com.velverel.lib.MD5;
import com.velverel.lib.StaticUtil;
import com.velverel.lib.WebViewDialog;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.coz2.downloadService.GpDownloaderService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the game engine's part once: starts the app as Android would, sends plug-in commands,
 * opens the web-view dialog and reads the device UUID, printing each result and log line.
 * Run it with: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void play() throws Exception {
        // Sends every log line to standard output, so each plug-in's output shows when the run is
        // watched.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Dry run keeps hits on the device and only logs them.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        // Robolectric has no real service to bind to, so binding to GpDownloaderService is
        // answered with the binder of a locally created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpDownloaderService.class),
                Robolectric.buildService(GpDownloaderService.class).create().get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginUtils.setResultListener((requestCode, resultCode, result) ->
                System.out.println("result: request " + requestCode + ", code " + resultCode + ", " + result));

        PluginUtils plugins = PluginUtils.getInstance();
        plugins.sendCommand(8, 1, 3, "{\"callKey\":0,\"uid\":\"player1\",\"sid\":\"s1\",\"aType\":\"Anonymous\",\"level\":5}");
        plugins.sendCommand(8, 2, 3, "{\"event\":\"PrePurchase\",\"params\":{\"price\":0.99,\"itemId\":\"gems\",\"currency\":\"USD\"}}");
        // eventParams is itself a JSON string inside the JSON, hence the doubled escaping.
        plugins.sendCommand(8, 3, 3, "{\"eventName\":\"sendScreen\",\"eventParams\":\"{\\\"screenName\\\":\\\"Lobby\\\"}\"}");

        // Path of the main expansion file for version 1, as Helpers computes it.
        File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
        obb.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(obb);
        out.write("game data".getBytes("UTF-8"));
        out.close();
        // mainSize 9 is the byte length of "game data" in UTF-8, and the MD5 is read from the file
        // itself, so both values match what was written.
        plugins.changeConfigs(32, "{\"obbVersion\":1,\"mainSize\":9,\"mainMd5\":\"" + MD5.md5sum(obb.getPath()) + "\"}");
        plugins.sendCommand(32, 4, 5, "{}");

        WebViewDialog web = new WebViewDialog(activity, "https://example.invalid/notice", new WebViewDialog.WebViewDialogDelegate() {
            @Override
            public void closeWebView() {
                System.out.println("web view closed");
            }

            @Override
            public boolean checkRedirectUrl(String redirectUrl) {
                return false;
            }
        }, true);
        web.show();
        web.setTitle("Notice");
        System.out.println("web view showing: " + web.isShowing());
        System.out.println("device uuid: " + StaticUtil.getUUID(activity));

        // 100 rounds of 20 ms give background work about two seconds to post its results to the
        // main looper.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
