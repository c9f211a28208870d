/*
 * Entry activity: registers four plug-ins with the shared PluginUtils and relays its lifecycle
 * events and activity results to them, while permission results go to StaticUtil. Resume is
 * relayed after the framework call, and Pause and Destroy before it, so plug-ins act while the
 * activity is still live.
 */
package com.velverel.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lib.StaticUtil;
import com.velverel.plugin.ActivityLifeCycle;
import com.velverel.plugin.PluginApkObb;
import com.velverel.plugin.PluginAppsflyer;
import com.velverel.plugin.PluginGoogleAnalytics;
import com.velverel.plugin.PluginTalkingData;
import com.velverel.plugin.PluginUtils;

/**
 * The launcher: owns the plug-ins and forwards its lifecycle to them. The game engine draws the
 * screen and sends its commands through PluginUtils.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginUtils plugins = PluginUtils.getInstance();
        // setMainActivity empties the plug-in list, so it must come before the adds; a re-created
        // activity then holds four plug-ins, not eight.
        plugins.setMainActivity(this);
        plugins.addPlugin(new PluginApkObb());
        plugins.addPlugin(new PluginAppsflyer());
        plugins.addPlugin(new PluginGoogleAnalytics());
        plugins.addPlugin(new PluginTalkingData());
        // Create is relayed only after all plug-ins are added, so each of them hears it; the
        // bundle is null on a first start.
        plugins.onLifeCycle(ActivityLifeCycle.Create, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Pause, null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Destroy, null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every plug-in hears every result, whatever its function, so each has to pick out its own
        // request codes.
        PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
