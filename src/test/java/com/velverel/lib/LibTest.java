/*
 * Exercises the lib helpers under Robolectric. A notify broadcast posts a notification only for
 * the class stored in local_notification.xml, then schedules the next stored entry. WebViewDialog
 * closes on back without history, on a redirect URL the delegate accepts, and on load or
 * certificate errors, with or without a delegate. The device UUID survives cleared preferences
 * through an external copy, and getDeviceId picks between the telephony ID, the Android ID and
 * that UUID. The permission callback reports success or failure by the first grant result.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrelin.clashofwars.R;
import com.velverel.game.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    private Application app;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void notificationIsPostedForItsClassAndTheNextOneScheduled() {
        // Stored entries are numbered n0 up to n-1, each holding a trigger time in milliseconds
        // and the content, split by a tab.
        String cls = MainActivity.class.getName();
        app.getSharedPreferences("local_notification.xml", 0).edit().putString("localClass", cls)
                .putInt("n", 2).putString("n0", "1900000000000\tsecond").putString("n1", "1800000000000\tfirst").commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The class extra does not match localClass, so nothing may be posted.
        app.sendBroadcast(new Intent("lib.action.notify").setPackage(app.getPackageName()).putExtra("class", "x.Other").putExtra("content", "no"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());

        app.sendBroadcast(new Intent("lib.action.notify").setPackage(app.getPackageName()).putExtra("class", cls)
                .putExtra("title", "War").putExtra("content", "first").putExtra("num", 3));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the num extra, 3.
        Notification posted = shadowOf(nm).getNotification(3);
        assertEquals("War", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("first", posted.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the stored class.
        assertEquals(cls, shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        SharedPreferences pref = app.getSharedPreferences("local_notification.xml", 0);
        // Posting removes one entry: the count falls from 2 to 1 and n1 is gone, leaving n0 to be
        // scheduled next.
        assertEquals(1, pref.getInt("n", 0));
        assertFalse(pref.contains("n1"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(1900000000000L, alarm.getTriggerAtMs());
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("second", next.getStringExtra("content"));
        // The next alarm carries num 4, one more than the 3 just posted, with the class passed on
        // unchanged.
        assertEquals(4, next.getIntExtra("num", 0));
        assertEquals(cls, next.getStringExtra("class"));
    }

    private WebViewDialog showDialog(boolean closable) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewDialog dialog = new WebViewDialog(activity, "https://example.invalid/shop", new WebViewDialog.WebViewDialogDelegate() {
            @Override
            public void closeWebView() {
                heard.add("close");
            }

            @Override
            public boolean checkRedirectUrl(String redirectUrl) {
                return redirectUrl.startsWith("game://");
            }
        }, closable);
        dialog.show();
        return dialog;
    }

    @Test
    public void webViewDialogShowsThePageAndCloses() {
        WebViewDialog dialog = showDialog(true);
        WebView webView = dialog.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://example.invalid/shop", shadow.getLastLoadedUrl());
        dialog.setTitle("Shop");
        assertEquals("Shop", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        // With history, back steps the web view back and keeps the dialog open.
        shadow.setCanGoBack(true);
        dialog.findViewById(R.id.back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(dialog.isShowing());
        // Without history, back closes the dialog and tells the delegate, which adds the first
        // close.
        shadow.setCanGoBack(false);
        dialog.findViewById(R.id.back).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[close]", heard.toString());

        dialog = showDialog(true);
        webView = dialog.findViewById(R.id.webview);
        // A page that starts at a URL the delegate accepts closes the dialog.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "game://paid", null);
        assertFalse(dialog.isShowing());
        dialog = showDialog(true);
        webView = dialog.findViewById(R.id.webview);
        // A load error also closes the dialog and is reported as the second close.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://example.invalid/shop");
        assertFalse(dialog.isShowing());
        assertEquals("[close, close]", heard.toString());

        dialog = showDialog(false);
        // A dialog that is not closable hides the relayout view.
        assertEquals(View.GONE, dialog.findViewById(R.id.relayout).getVisibility());
    }

    @Test
    public void aDialogWithoutADelegateClosesOnLoadAndCertificateErrors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No delegate: the closing paths must still work without one to call.
        WebViewDialog dialog = new WebViewDialog(activity, "https://example.invalid/shop", null, true);
        dialog.show();
        WebView webView = dialog.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://example.invalid/shop");
        assertFalse(dialog.isShowing());

        // The same dialog is shown again so that the certificate error is tried on it too.
        dialog.show();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler(), null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deviceIdsAreKeptAndReadBack() throws Exception {
        // With external storage mounted and writable, getUUID can keep a copy outside the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String uuid = StaticUtil.getUUID(app);
        assertTrue(uuid.startsWith("UU"));
        assertEquals(uuid, StaticUtil.getUUID(app));
        // The UUID is also written as plain text to a hidden file in the public Downloads folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".com.velverel.externals");
        assertEquals(uuid, new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // With the preferences cleared, the same UUID still comes back, so it is read from the
        // external copy.
        app.getSharedPreferences("device_uuid.xml", 0).edit().clear().commit();
        assertEquals(uuid, StaticUtil.getUUID(app));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With phone state readable, the telephony device ID wins.
        assertEquals("358240051111110", StaticUtil.getDeviceId(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // With the telephony side refusing, or the app permission denied, this Android ID value is
        // passed over and the UUID is returned.
        assertEquals(uuid, StaticUtil.getDeviceId(app));
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(uuid, StaticUtil.getDeviceId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A different Android ID value is returned as it is.
        assertEquals("a1b2c3", StaticUtil.getDeviceId(app));
    }

    @Test
    public void permissionCallbackHearsTheFirstResult() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        StaticUtil.requestPermission(activity, permissions, StaticUtil.READ_PHONE_STATE_CODE, new StaticUtil.ZbPermissionCallback() {
            @Override
            public void permissionSuccess(int permissionCode) {
                heard.add("success " + permissionCode);
            }

            @Override
            public void permissionFail(int permissionCode) {
                heard.add("fail " + permissionCode);
            }
        });
        // The system request carries the code given to requestPermission.
        assertEquals(StaticUtil.READ_PHONE_STATE_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The first permission is granted and the second denied, which is heard as success.
        activity.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The reverse order is heard as failure, so only the first result decides, and both
        // reports carry code 10.
        activity.onRequestPermissionsResult(10, permissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[success 10, fail 10]", heard.toString());
    }
}
