/*
 * Drives the function 8 analytics plug-ins through PluginUtils.sendCommand and checks what each
 * service records. AppsFlyer is checked through its appsflyer-data preferences and its properties,
 * Google Analytics through the dry-run lines logged under GAv4, and TalkingData through its log
 * lines. The last test starts the instance ID listener service and expects the token it produces
 * to land in the AppsFlyer properties.
 */
package com.velverel.plugin;

import static com.velverel.Wait.logs;
import static com.velverel.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.velverel.game.MainActivity;
import com.velverel.plugin.coz2.downloadService.MyInstanceIDListenerService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;
    private SharedPreferences af;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Starting MainActivity registers the plug-ins and relays Create and Resume, so each test
        // begins with them live.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Dry run keeps hits local and logs each one, which hits() reads back.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        af = app.getSharedPreferences("appsflyer-data", 0);
    }

    private static void send(String json) {
        // Every command goes to function 8 with request 1 and command 3; single quotes become
        // double quotes, so the JSON below needs no escaping.
        PluginUtils.getInstance().sendCommand(8, 1, 3, json.replace('\'', '"'));
    }

    private void awaitEvent(String name) throws InterruptedException {
        // AppsFlyer records events off the main thread, so this waits until the last event name it
        // stored matches.
        until(() -> name.equals(af.getString("prev_event_name", null)));
    }

    @Test
    public void appsFlyerSendsUserEventsAndPurchases() throws Exception {
        // callKey 0 sets the AppsFlyer user ID from uid.
        send("{'callKey':0,'uid':'u1'}");
        assertEquals("u1", AppsFlyerProperties.getInstance().getString("AppUserId"));

        // callKey 5 sends the event named by eventId, with params as its value.
        send("{'callKey':5,'eventId':'level_up','params':{'lv':3}}");
        awaitEvent("level_up");
        assertEquals("{\"lv\":3}", af.getString("prev_event_value", null));

        // PrePurchase is sent as af_purchase, with price, itemId and currency mapped to
        // af_revenue, af_content_id and af_currency.
        send("{'event':'PrePurchase','params':{'price':1.99,'itemId':'gem','currency':'USD'}}");
        awaitEvent("af_purchase");
        String purchase = af.getString("prev_event_value", null);
        assertTrue(purchase, purchase.contains("\"af_revenue\":1.99") && purchase.contains("\"af_content_id\":\"gem\"")
                && purchase.contains("\"af_currency\":\"USD\""));

        int count = af.getInt("appsFlyerInAppEventCount", 0);
        send("{'event':'PreTutorial','params':{'step':1}}");
        send("{'event':'Boss','params':{'hp':9}}");
        awaitEvent("Boss");
        assertEquals("{\"hp\":9}", af.getString("prev_event_value", null));
        // Only one of the two sends counts as an in-app event: Boss is recorded, PreTutorial is
        // not.
        assertEquals(count + 1, af.getInt("appsFlyerInAppEventCount", 0));
    }

    /**
     * The hits sent in dry run, less the screen views that auto activity tracking sends.
     */
    private static List<String> hits() {
        return ShadowLog.getLogsForTag("GAv4").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("Dry run enabled. Would have sent hit") && !msg.contains("t=screenview"))
                .collect(Collectors.toList());
    }

    @Test
    public void googleAnalyticsSendsEventAndExceptionHits() throws Exception {
        // A callKey 9 send with empty params is expected to send no hit, since exactly two hits
        // must follow.
        send("{'eventParams':'{}','callKey':9}");
        send("{'eventName':'sendEvent','eventParams':'{\\'category\\':\\'c1\\',\\'action\\':\\'a1\\',\\'label\\':\\'l1\\',\\'value\\':\\'7\\'}'}");
        send("{'eventName':'sendExceptionTwo','eventParams':'{\\'exception\\':\\'boom\\'}'}");
        // Waits for at least two hits, then asserts exactly two, so a stray third hit still fails.
        until(() -> hits().size() >= 2);
        List<String> hits = hits();
        assertEquals(2, hits.size());
        assertTrue(hits.get(0), hits.get(0).matches(".*ea=a1, ec=c1, el=l1, ev=7, .*t=event,.*"));
        // The exception description names the plug-in method followed by a number, and exf=0 marks
        // the exception as non-fatal.
        assertTrue(hits.get(1), hits.get(1).matches(".*exd=Exception \\(@PluginGoogleAnalytics:sendExceptionTwo:\\d+\\).*exf=0,.*t=exception,.*"));
    }

    @Test
    public void talkingDataBindsTheAccountOnceAndNeedsTheFailureCause() throws Exception {
        // The account is bound once: the second call changes only the level, to 4, and facebook is
        // logged as TYPE1.
        send("{'callKey':0,'uid':'p1','sid':'s1','aType':'facebook','level':3}");
        send("{'callKey':0,'uid':'p2','sid':'s2','aType':'gamecenter','level':4}");
        assertEquals(1, logs("TalkingData", "setAccount "));
        assertEquals(1, logs("TalkingData", "setAccount p1"));
        assertEquals(1, logs("TalkingData", "setGameServer p1 s1"));
        assertEquals(1, logs("TalkingData", "setAccountType p1 TYPE1"));
        assertEquals(1, logs("TalkingData", "setLevel p1 4"));

        // A Failed task without a cause logs nothing; the one with a cause logs its mission and
        // cause.
        send("{'callKey':4,'taskType':'Failed','missionId':'m1'}");
        send("{'callKey':4,'taskType':'Failed','missionId':'m2','cause':'timeout'}");
        assertEquals(1, logs("TalkingData", "onFailed "));
        assertEquals(1, logs("TalkingData", "onFailed m2 timeout"));

        // A second Create does not run init again, because setUp's start already did.
        PluginUtils.getInstance().onLifeCycle(ActivityLifeCycle.Create, null);
        assertEquals(1, logs("TalkingData", "init "));
    }

    @Test
    public void tokenRefreshHandsTheTokenToAppsFlyer() {
        // Starting the instance ID listener service is expected to store an uninstall token in the
        // AppsFlyer properties that ends with the suffix checked below.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        String token = AppsFlyerProperties.getInstance().getString("afUninstallToken");
        assertTrue(String.valueOf(token), token != null && token.endsWith(":YOUR_GCM_SENDER_ID:GCM"));
    }
}
