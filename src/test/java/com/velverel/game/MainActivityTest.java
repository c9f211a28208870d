/*
 * Starts MainActivity under Robolectric and checks, by counting log lines under the TalkingData
 * and QianxunSdk tags, that a command reaches only the plug-ins whose function code matches. It
 * also checks that a result posted from another thread reaches the listener only once the main
 * looper runs, and that pausing is relayed.
 */
package com.velverel.game;

import static com.velverel.Wait.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startHandsCommandsLifecycleAndResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // setup() runs create, start and resume, so the single init and onResume lines below come
        // from this one start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(controller.get(), PluginUtils.getInstance().getMainActivity());
        assertEquals(1, logs("TalkingData", "init"));
        assertEquals(1, logs("TalkingData", "onResume"));

        PluginUtils.getInstance().sendCommand(8, 1, 3, "{\"callKey\":1,\"number\":5,\"reason\":\"quest\"}");
        assertEquals(1, logs("TalkingData", "onReward 5.0 quest"));
        assertEquals(0, logs("QianxunSdk", ""));
        // Function 32 reaches a different plug-in; the onReward count staying at 1 shows the
        // function 8 plug-ins were not called again.
        PluginUtils.getInstance().sendCommand(32, 2, 7, "{}");
        assertEquals(1, logs("QianxunSdk", "QianxunSdkSendCommand7"));
        assertEquals(1, logs("TalkingData", "onReward"));

        final List<String> results = new ArrayList<String>();
        PluginUtils.setResultListener(new PluginUtils.PluginResultListener() {
            @Override
            public void onPluginResult(int requestCode, int resultCode, String result) {
                // Fails the run if the result arrives on any thread but the main one.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                results.add(requestCode + "/" + resultCode + "/" + result);
            }
        });
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                PluginUtils.onPluginResultAsync(3, 0, "done");
            }
        });
        worker.start();
        worker.join();
        // The worker only posted to the main looper, so nothing is heard until the looper is idled
        // on the next line.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/0/done", results.get(0));

        // Pausing the controller goes through MainActivity.onPause, which relays Pause to the
        // plug-ins.
        controller.pause();
        assertEquals(1, logs("TalkingData", "onPause"));
    }
}
