package com.velverel.plugin;

/**
 * The main activity's lifecycle events, as PluginUtils hands them to the plug-ins.
 */
public enum ActivityLifeCycle {
    /**
     * PluginUtils passes every value to every plug-in, whatever its function.
     */
    Create,
    Resume,
    Pause,
    Destroy
}
