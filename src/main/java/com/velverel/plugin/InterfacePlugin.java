package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every plug-in offers PluginUtils, which hands it the game engine's calls.
 */
public interface InterfacePlugin {
    /**
     * PluginUtils hands every activity result to every plug-in, whatever the function, so a
     * plug-in sees request codes it did not start.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam);

    void setDebugMode(boolean isDebug);

    void changeConfigs(JSONObject m);

    /**
     * Reached only when getPluginFunc() equals the engine's pluginFunc. m is never null here.
     */
    void sendCommand(int requestCode, int commandId, JSONObject m);

    /**
     * The function this plug-in serves: 8 for analytics, 32 for the expansion files.
     */
    int getPluginFunc();

    String getPluginInfo();
}
