/*
 * Forwards analytics calls from the plugin command channel to a Google Analytics Tracker, which
 * the constructor takes from the application. sendCommand accepts only command flag 3. It reads an
 * event name and a JSON text of parameters, then dispatches to one private sender that builds a
 * single hit with HitBuilders and sends it. The Create lifecycle step runs init, which installs
 * uncaught exception reporting and turns on advertising id and activity tracking. Screen name and
 * user id are set on the shared tracker, so they stay on later hits from any sender. Each sender
 * catches JSONException from a missing key and then sends no hit.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.game.MultiLinkedApplication;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import org.json.JSONException;
import org.json.JSONObject;

// 谷歌统计
public class PluginGoogleAnalytics implements InterfacePlugin {
    /**
     * The main activity, used as the context for the exception reporter and the exception parser.
     */
    private Activity mContext;
    /**
     * Shared by all senders and by init; of the senders, only sendEvent checks it for null.
     */
    private Tracker mTracker;

    /**
     * The main activity must already exist, and its application must be a MultiLinkedApplication,
     * or the cast below throws ClassCastException while the plugin is being built.
     */
    public PluginGoogleAnalytics(){
        mContext = PluginUtils.getInstance().getMainActivity();
        // Get tracker.
        mTracker = ((MultiLinkedApplication)mContext.getApplication()).getDefaultTracker();
    }

    @Override
    public void setDebugMode(boolean debugMode) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void changeConfigs(JSONObject params) {

    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public String getPluginInfo() {
        return "PluginGoogleAnalytics";
    }

    @Override
    public void sendCommand(int requestCode, int commandFlag, JSONObject args) {
        // Any other command flag is ignored, and requestCode is not used at all.
        if (commandFlag == 3) {
            try {
                // Without an eventName key the command is silently dropped.
                if (args.has("eventName")) {
                    String eventName = args.getString("eventName");
                    // eventParams is read as text and parsed a second time. For example, the text
                    // {"screenName":"Main"} becomes an object whose screenName is Main. If the key
                    // is missing or the text is not valid JSON, the JSONException is caught below
                    // and nothing is sent.
                    String eventParamsStr = args.getString("eventParams");
                    JSONObject paramsObj = new JSONObject(eventParamsStr);

                    // 按 eventName 分发到对应的统计方法
                    switch (eventName) {
                        // Names must match exactly, including case and the spelling
                        // sentNonInteractionEvent; a name that matches no case sends nothing.
                        case "sendAdvertise":
                            sendAdvertise(paramsObj);
                            break;
                        case "sendExceptionOne":
                            sendExceptionOne(paramsObj);
                            break;
                        case "sendExceptionTwo":
                            sendExceptionTwo(paramsObj);
                            break;
                        case "customDimension":
                            customDimension(paramsObj);
                            break;
                        case "customMetric":
                            customMetric(paramsObj);
                            break;
                        case "sendEvent":
                            sendEvent(paramsObj);
                            break;
                        case "sentNonInteractionEvent":
                            sentNonInteractionEvent(paramsObj);
                            break;
                        case "sendScreen":
                            sendScreen(paramsObj);
                            break;
                        case "sendSocialIntercourse":
                            sendSocialIntercourse(paramsObj);
                            break;
                        case "sendUserId":
                            sendUserId(paramsObj);
                            break;
                        case "sendUserTiming":
                            sendUserTiming(paramsObj);
                            break;
                        case "sendPurchase":
                            sendPurchase(paramsObj);
                            break;
                    }
                }
            } catch (JSONException e) {
                // The printed stack trace is the only sign that a command was dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle state, Bundle params) {
        // Only Create does work; Destroy and any other state are no-ops here.
        switch (state){
            case Create:
                init();
                break;
            case Destroy:
                break;
        }
    }

    /**
     * The current default handler is read before it is replaced, so the ExceptionReporter chains
     * to it and the earlier handler still receives the crash after it is reported. This runs only
     * when onLifeCycle gets Create.
     */
    private void init() {
        // This interface is used to report automatic uncaught exception tracking.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                mTracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                mContext);

        // Make myHandler the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);

        // Enable advertising id collection.
        mTracker.enableAdvertisingIdCollection(true);

        // Enable auto activity tracking.
        mTracker.enableAutoActivityTracking(true);
    }

    /**
     * 发送广告信息。
     */
    private void sendAdvertise(JSONObject paramsObj) {
        // The screen name is set on the tracker before campaignUrl is read. If campaignUrl is
        // missing, the screen name stays changed but no hit is sent.
        try {
            // Setting Screen Name and Sending a pageview
            mTracker.setScreenName(paramsObj.getString("screenName"));
            String campaignParamsFromUrl = paramsObj.getString("campaignUrl");
            // Campaign parameters are parsed out of the given URL and attached to this one screen
            // view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(campaignParamsFromUrl).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送异常报告(传入异常描述和是否为有害异常)。
     */
    private void sendExceptionOne(JSONObject paramsObj) {
        try {
            String description = paramsObj.getString("description");
            // parseBoolean yields true only for the text "true", in any case. "1" or "yes"
            // therefore reports a non-fatal exception.
            boolean isFatal = Boolean.parseBoolean(paramsObj.getString("isFatal"));
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(description)
                    .setFatal(isFatal)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送异常报告(传入异常对象)。
     */
    private void sendExceptionTwo(JSONObject paramsObj) {
        try {
            // JSON cannot carry a Java Exception, so one is made from the text given.
            Exception exception = new Exception(paramsObj.getString("exception"));
            // The parser builds the description from the current thread name and the made
            // exception. The hit is always sent as non-fatal, whatever the caller meant.
            mTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new StandardExceptionParser(mContext, null) // Context and optional collection of package names to be used in reporting the exception.
                            .getDescription(Thread.currentThread().getName(), // Current thread name.
                                    exception // The exception.
                            )).setFatal(false).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义维度信息。
     */
    private void customDimension(JSONObject paramsObj) {
        try {
            String screenName = paramsObj.getString("screenName");
            // The index arrives as text and is parsed, so "3" becomes slot 3.
            int dimensionIndex = Integer.parseInt(paramsObj.getString("dimensionIndex"));
            String dimensionName = paramsObj.getString("dimensionName");
            mTracker.setScreenName(screenName);
            // dimensionName is the value placed in that dimension slot. The screen view carries
            // the screen name set just above.
            mTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(dimensionIndex, dimensionName).build());
            MoYuLog.i("customDimension");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义指标信息。
     */
    private void customMetric(JSONObject paramsObj) {
        try {
            String screenName = paramsObj.getString("screenName");
            // Both index and value arrive as text and are parsed to int; for example, "5" becomes
            // 5.
            int metricIndex = Integer.parseInt(paramsObj.getString("metricIndex"));
            int metricValue = Integer.parseInt(paramsObj.getString("metricValue"));
            mTracker.setScreenName(screenName);
            // 构建并发送
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomMetric(metricIndex, metricValue).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送交互事件。
     */
    private void sendEvent(JSONObject paramsObj) {
        // If the tracker is null, the event is skipped with no log and no exception.
        if (mTracker != null) {
            try {
                String categoryId = paramsObj.getString("category");
                String actionId = paramsObj.getString("action");
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                        .setCategory(categoryId)
                        .setAction(actionId);
                // Label and value are optional. has() is checked first, so an absent key leaves
                // that field unset instead of sending an empty label.
                if (paramsObj.has("label")) {
                    String label = paramsObj.optString("label");
                    eventBuilder.setLabel(label);
                }
                if (paramsObj.has("value")) {
                    String valueStr = paramsObj.optString("value");
                    // The text is parsed as a whole number, so "42" becomes 42L.
                    long value = Long.parseLong(valueStr);
                    eventBuilder.setValue(value);
                }
                mTracker.send(eventBuilder.build());
                MoYuLog.i("sendEvent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送非交互事件。
     */
    private void sentNonInteractionEvent(JSONObject paramsObj) {
        // Reads categoryId and actionId, not the category and action keys used by sendEvent.
        // Callers must use these names.
        try {
            // Building a non-interaction event hit.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(paramsObj.getString("categoryId"))
                    .setAction(paramsObj.getString("actionId"))
                    .setNonInteraction(true)
                    .build());
            MoYuLog.i("sentNonInteractionEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送屏幕统计信息。
     */
    private void sendScreen(JSONObject paramsObj) {
        try {
            // The screen name stays on the tracker, so it also applies to later hits from other
            // senders.
            String screenName = paramsObj.getString("screenName");
            // Set screen name.
            mTracker.setScreenName(screenName);
            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            MoYuLog.i("sendScreen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送社交互动信息。
     */
    private void sendSocialIntercourse(JSONObject paramsObj) {
        try {
            HitBuilders.SocialBuilder socialBuilder = new HitBuilders.SocialBuilder()
                    .setNetwork(paramsObj.getString("socialNetwork")).setAction(paramsObj.getString("socialAction"));
            // Network and action are required; the target is added only when its key is present.
            if (paramsObj.has("socialTarget")) {
                String target = paramsObj.optString("socialTarget");
                socialBuilder.setTarget(target);
            }
            mTracker.send(socialBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送用户Id。
     */
    private void sendUserId(JSONObject paramsObj) {
        try {
            // The user id is set on the tracker before the event is built, so this event and every
            // later hit carry it. It stays set even if category or action is missing and no event
            // is sent.
            mTracker.set("&uid", paramsObj.getString("userId"));
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(paramsObj.getString("category")) // Event category (required)
                    .setAction(paramsObj.getString("action")) // Event action (required)
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送用户计时信息。
     */
    private void sendUserTiming(JSONObject paramsObj) {
        try {
            // Category, value and variable are required; value is text parsed to long, so "1500"
            // becomes 1500L.
            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder()
                    .setCategory(paramsObj.getString("category"))
                    .setValue(Long.parseLong(paramsObj.getString("value")))
                    .setVariable(paramsObj.getString("variable"));
            // The label is optional and is attached only when present.
            if (paramsObj.has("label")) {
                String label = paramsObj.optString("label");
                timingBuilder.setLabel(label);
            }
            mTracker.send(timingBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送购买信息。
     */
    private void sendPurchase(JSONObject paramsObj) {
        try {
            String productName = paramsObj.getString("name");
            // The price arrives as text, so "9.99" becomes 9.99.
            Double productPrice = Double.valueOf(paramsObj.getString("price"));
            String transactionId = paramsObj.getString("transactionId");

            String categoryId = paramsObj.getString("category");
            String actionId = paramsObj.getString("action");

            // All five keys must be present. One missing key aborts the whole purchase before
            // anything is sent.
            Product product = new Product()
                    .setName(productName)
                    .setPrice(productPrice);
            // Purchase action with the transaction ID.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(transactionId);

            // Add the product and the purchase action to the event hit.
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(categoryId).setAction(actionId)
                    .addProduct(product).setProductAction(productAction);

            // Send the transaction data with the event.
            mTracker.send(eventBuilder.build());
            // The product and the purchase action travel on an event hit, under the given category
            // and action, not on a separate transaction hit.
            MoYuLog.i("sendPurchase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
