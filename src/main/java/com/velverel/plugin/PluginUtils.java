package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in manager: holds the plug-ins of the main activity and hands them the game engine's
 * calls, each to the plug-ins whose getPluginFunc() matches. Results go back to the engine through
 * one listener, always on the main thread.
 */
public class PluginUtils {
    private static final String LOG_TAG = "PluginUtils";

    /**
     * The engine's side of the results.
     */
    public interface PluginResultListener {
        void onPluginResult(int requestCode, int resultCode, String result);
    }

    private static PluginUtils mInstance;
    /**
     * A later listener replaces the earlier one. While it is null, results are dropped.
     */
    private static PluginResultListener mResultListener;
    private Activity mMainActivity;
    private final List<InterfacePlugin> mPlugins = new ArrayList<InterfacePlugin>();

    public static synchronized PluginUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PluginUtils();
        }
        return mInstance;
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    /**
     * The plug-ins belong to one activity, so a new main activity starts with none.
     */
    public void setMainActivity(Activity activity) {
        mMainActivity = activity;
        mPlugins.clear();
    }

    public void addPlugin(InterfacePlugin plugin) {
        mPlugins.add(plugin);
    }

    public static void setResultListener(PluginResultListener listener) {
        mResultListener = listener;
    }

    public void sendCommand(int pluginFunc, int requestCode, int commandId, String json) {
        // Malformed json is logged and dropped: no plug-in hears it and no result goes back.
        JSONObject m = parse(json);
        if (m == null) {
            return;
        }
        // Every matching plug-in gets the same JSONObject, in the order added. A function that no
        // plug-in serves is ignored without a log.
        for (InterfacePlugin plugin : mPlugins) {
            if (plugin.getPluginFunc() == pluginFunc) {
                plugin.sendCommand(requestCode, commandId, m);
            }
        }
    }

    public void changeConfigs(int pluginFunc, String json) {
        JSONObject m = parse(json);
        if (m == null) {
            return;
        }
        for (InterfacePlugin plugin : mPlugins) {
            if (plugin.getPluginFunc() == pluginFunc) {
                plugin.changeConfigs(m);
            }
        }
    }

    public void setDebugMode(int pluginFunc, boolean isDebug) {
        for (InterfacePlugin plugin : mPlugins) {
            if (plugin.getPluginFunc() == pluginFunc) {
                plugin.setDebugMode(isDebug);
            }
        }
    }

    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
        // Unlike commands, lifecycle events and activity results go to every plug-in whatever its
        // function.
        for (InterfacePlugin plugin : mPlugins) {
            plugin.onLifeCycle(lifeCycle, otherParam);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (InterfacePlugin plugin : mPlugins) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * May be called from any thread; the listener hears the result on the main thread.
     */
    public static void onPluginResultAsync(final int requestCode, final int resultCode, final String result) {
        // Posting rather than running means that even a call made on the main thread reaches the
        // listener only after the current message is done.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, not when it was made, so clearing it in
                // between drops the result.
                if (mResultListener != null) {
                    mResultListener.onPluginResult(requestCode, resultCode, result);
                }
            }
        });
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "bad command: " + json, e);
            return null;
        }
    }
}
