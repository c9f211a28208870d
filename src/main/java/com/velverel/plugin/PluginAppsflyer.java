/*
 * Passes the game's analytics calls on to the AppsFlyer SDK. The app id comes from resources and
 * can be replaced by changeConfigs. On the Create lifecycle event, the plugin turns on uninstall
 * tracking, initializes the SDK with that id and starts tracking, so an id change must arrive
 * before Create to take effect. Command 3 carries a JSON message. A callKey of 0 sets the customer
 * user id, and 5 logs a named event with its params. Without a callKey, an "event" name is turned
 * into a purchase event, dropped for the listed Pre names, or forwarded with its params unchanged.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.velverel.plugin.helper.MoYuLog;
import com.valrelin.clashofwars.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAppsflyer implements InterfacePlugin {
    private static final String TAG_APPSFLYER = "PluginAppsflyer";
    private Activity mContext = null;
    private String appId = null;
    private boolean inited = false;
    private int curRequestCode = -1;

    @Override
    public void changeConfigs(JSONObject m) {
        // The id is replaced only when the key is present; otherwise the resource value stays.
        if(m.has("appId")){
            this.appId = m.optString("appId");
        }
    }

    public PluginAppsflyer() {
        mContext = PluginUtils.getInstance().getMainActivity();
        // Needs the main activity to be set in PluginUtils before this plugin is constructed.
        appId = mContext.getResources().getString(R.string.af_app_id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setDebugMode(boolean isDebug) {

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
        switch (lifeCycle) {
            case Create: {
                MoYuLog.i("PluginTalkingDataInit");
                // Every callback is empty, so conversion and attribution results are received but
                // ignored.
                AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    }

                    public void onInstallConversionFailure(String error) {
                    }

                    public void onAppOpenAttribution(Map<String, String> attributionData) {
                    }

                    public void onAttributionFailure(String error) {
                    }
                };
                // Uninstall tracking is set up before init, and tracking starts after it. Any
                // failure is printed and swallowed, so the game keeps running without analytics.
                try {
                    AppsFlyerLib.getInstance().enableUninstallTracking(mContext.getResources().getString(R.string.af_sender_id));
                    AppsFlyerLib.getInstance().init(appId, conversionListener);
                    AppsFlyerLib.getInstance().startTracking(mContext.getApplication());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void sendCommand(final int requestCode, final int commandId, final JSONObject m) {
        switch (commandId) {
            case 3: {
                try {
                    // callKey takes precedence over event. A callKey other than 0 or 5 does
                    // nothing.
                    if (m.has("callKey")) {
                        int callKey = m.getInt("callKey");
                        switch (callKey) {
                            case 0:
                                setUserInfos(m);
                                break;
                            case 5:
                                onEvent(m);
                                break;
                        }
                    } else if (m.has("event")) {
                        String eventType = m.getString("event");
                        Map<String, Object> event = new HashMap<String, Object>();
                        int caseNo = -1;
                        // Maps the known names to numbers so that the next switch can group them.
                        // Unknown names keep -1 and fall to its default branch.
                        switch (eventType) {
                            case "PrePurchase":
                                caseNo = 0;
                                break;
                            case "PreUserLevel":
                                caseNo = 1;
                                break;
                            case "PreTutorial":
                                caseNo = 2;
                                break;
                            case "PreAchievement":
                                caseNo = 3;
                                break;
                            case "PrePaymentInfo":
                                caseNo = 4;
                                break;
                            case "PreRegister":
                                caseNo = 5;
                                break;
                            default:
                                break;
                        }
                        switch (caseNo) {
                            // For example,
                            // {"event":"PrePurchase","params":{"price":0.99,"itemId":"gem","currency":"USD"}}
                            // becomes a purchase event with revenue 0.99. A missing price gives
                            // NaN through optDouble.
                            case 0: {
                                JSONObject params = m.getJSONObject("params");
                                event.put(AFInAppEventParameterName.REVENUE, params.optDouble("price"));
                                event.put(AFInAppEventParameterName.CONTENT_ID, params.optString("itemId"));
                                event.put(AFInAppEventParameterName.CURRENCY, params.optString("currency"));
                                AppsFlyerLib.getInstance().trackEvent(mContext, AFInAppEventType.PURCHASE, event);
                                break;
                            }
                            // These names are accepted, but no event is sent for them.
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                break;
                            // Any other name, such as "level_up", is sent under its own name with
                            // all params copied. A missing params object throws and nothing is
                            // sent.
                            default: {
                                JSONObject params = m.getJSONObject("params");
                                Iterator it = params.keys();
                                while (it.hasNext()) {
                                    String key = (String) it.next();
                                    event.put(key, params.get(key));
                                }
                                AppsFlyerLib.getInstance().trackEvent(mContext, eventType, event);
                                break;
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    // 设置用户id
    public void setUserInfos(JSONObject m) {
        // A missing uid becomes an empty string through optString.
        AppsFlyerLib.getInstance().setCustomerUserId(m.optString("uid"));
    }

    // 记录注册等事件
    public void onEvent(JSONObject m) {
        // A missing eventId leaves this null, and no event is sent.
        String eventId = null;
        try {
            eventId = m.getString("eventId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> map = null;
        // If params is missing, the map stays empty and the event is still sent. A failure partway
        // keeps the keys already copied.
        try {
            map = new HashMap<String, Object>();
            JSONObject params = m.getJSONObject("params");
            Iterator it = params.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                map.put(key, params.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (eventId!=null){
            AppsFlyerLib.getInstance().trackEvent(mContext, eventId, map);
        }
    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public String getPluginInfo() {
        return TAG_APPSFLYER;
    }
}
