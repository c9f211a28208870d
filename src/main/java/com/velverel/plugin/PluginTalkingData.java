/*
 * Forwards game telemetry to the TalkingData game analytics SDK. The constructor reads an app id
 * and a channel id from string resources. The Create lifecycle step starts the SDK once with them,
 * and Pause and Resume are passed on to it. sendCommand handles only command 3 and routes on an
 * integer callKey from 0 to 5 to reporters for the account, currency rewards, item purchase and
 * use, missions and custom events. The account is created on the first setUserInfos call and kept,
 * so later calls only update its level.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.valrelin.clashofwars.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin {
    private static final String TAG_TALKING_DATA = "PluginTalkingData";
    private Activity mContext;
    private String appId;
    private String channelId;
    /**
     * Set on the first init so that repeated Create steps start the SDK only once.
     */
    private boolean inited = false;
    /**
     * Holds the account made by the first setUserInfos call; later calls reuse it.
     */
    private TDGAAccount mAccount = null;
    private int curRequestCode = -1;


    /**
     * The main activity must exist before this plugin is constructed, because its resources supply
     * both ids.
     */
    public PluginTalkingData() {
        mContext = PluginUtils.getInstance().getMainActivity();
        appId = mContext.getResources().getString(R.string.talking_data_app_id);
        channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
    }

    /**
     * Calling this more than once starts the SDK only once.
     */
    public void PluginTalkingDataInit() {
        if(!inited) {
            inited = true;
            TalkingDataGA.init(mContext, appId, channelId);

        }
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
        return TAG_TALKING_DATA;
    }

    @Override
    public void sendCommand(int requestCode, int command, JSONObject arguments) {

        if (command == 3) {

            try {
                // callKey must be an integer. If it is missing, the JSONException is caught and
                // nothing is dispatched; an unknown value falls to the default and does nothing.
                int key = arguments.getInt("callKey");

                switch (key) {

                    case 0:
                        setUserInfos(arguments);
                        break;

                    case 1:
                        onReward(arguments);
                        break;

                    case 2:
                        onPurchase(arguments);
                        break;
                    case 3:
                        onUse(arguments);
                        break;

                    case 4:
                        onGameTask(arguments);
                        break;

                    case 5:
                        onEvent(arguments);
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void setUserInfos(JSONObject arguments) {

        String uid = null;
        String sid = null;
        // If the "aType" key is missing, aType keeps this fallback, which maps to TYPE7.
        String aType = "type7";
        int level = 0;

        try {
            // optString gives an empty string when uid or sid is missing.
            uid = arguments.optString("uid");
            sid = arguments.optString("sid");
            aType = arguments.optString("aType", aType);
            // level is the only required key. If it is missing, the exception is caught after uid,
            // sid and aType are read, and the account is still handled with level 0.
            level = arguments.getInt("level");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TDGAAccount account = mAccount;
        // Only the first call creates the account. On later calls the uid, sid and aType passed in
        // are ignored.
        if (account == null) {
            account = TDGAAccount.setAccount(uid);
            mAccount = account;
            account.setGameServer(sid);
            //这里根据引入的各种渠道的sdk做相应的判断。
            switch (aType) {
                // The input text does not match the enum name: for example, "type3" maps to TYPE4
                // and "Anonymous" to TYPE3. Matching is case-sensitive, and an unmatched text
                // leaves the account type unset.
                case "Anonymous":
                    account.setAccountType(TDGAAccount.AccountType.TYPE3);
                    break;

                case "facebook":
                    account.setAccountType(TDGAAccount.AccountType.TYPE1);
                    break;

                case "gamecenter":
                    account.setAccountType(TDGAAccount.AccountType.TYPE2);
                    break;

                case "type3":
                    account.setAccountType(TDGAAccount.AccountType.TYPE4);
                    break;

                case "type4":
                    account.setAccountType(TDGAAccount.AccountType.TYPE5);
                    break;

                case "type5":
                    account.setAccountType(TDGAAccount.AccountType.TYPE6);
                    break;

                case "type7":
                    account.setAccountType(TDGAAccount.AccountType.TYPE7);
                    break;

                default:
                    break;
            }

        }
        // Runs on every call, so this is how later calls update the level.
        account.setLevel(level);

    }

    public void onReward(JSONObject arguments) {

        try {
            // Both keys are required; a missing one sends no reward.
            double number = arguments.getDouble("number");
            String reason = arguments.getString("reason");
            TDGAVirtualCurrency.onReward(number, reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onPurchase(JSONObject arguments) {

        try {
            String item = arguments.getString("item");
            // Item, count and price are all required; the count must be an integer.
            int itemNumber = arguments.getInt("itemNumber");
            double itemPrice = arguments.getDouble("itemPrice");
            TDGAItem.onPurchase(item, itemNumber, itemPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onUse(JSONObject arguments) {
        try {
            TDGAItem.onUse(arguments.getString("item"), arguments.getInt("itemNumber"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onGameTask(JSONObject params) {
        try {
            String taskType = params.getString("taskType");
            // Unlisted task types do nothing. "Failed" also needs a cause, and without one no
            // failure is reported.
            switch (taskType) {
                case "Begin":
                    // A missing missionId is passed on as an empty string.
                    TDGAMission.onBegin(params.optString("missionId"));
                    break;

                case "Completed":
                    TDGAMission.onCompleted(params.optString("missionId"));
                    break;

                case "Failed":
                    TDGAMission.onFailed(params.optString("missionId"), params.getString("cause"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onEvent(JSONObject arguments) {
        String eventId = null;
        try {
            eventId = arguments.getString("eventId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> ev = null;
        try {
            // The map is made before params is read. A missing params object therefore still sends
            // the event, with an empty map.
            ev = new HashMap<String, Object>();
            JSONObject jsonParams = arguments.getJSONObject("params");
            Iterator<String> keysItr = jsonParams.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jsonParams.get(key);
                ev.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If eventId is missing, the event is dropped even when params were read.
        if (eventId != null)
            TalkingDataGA.onEvent(eventId, ev);

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle state, Bundle params) {
        // Create must come first for the SDK to be started. Destroy and other states are ignored.
        switch (state) {
            case Create:
                PluginTalkingDataInit();
                MoYuLog.i("PluginTalkingDataInit");
                break;

            case Pause:
                TalkingDataGA.onPause(mContext);
                MoYuLog.i("TalkingDataGA.onPause(mContext);");
                break;
            case Resume:
                TalkingDataGA.onResume(mContext);
                MoYuLog.i("TalkingDataGA.onResume(mContext);");
                break;
        }
    }
}
