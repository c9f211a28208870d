/*
 * Reacts to an instance ID token refresh by requesting a fresh GCM token and passing any non-null
 * result to the AppsFlyer SDK.
 */
package com.velverel.plugin.coz2.downloadService;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService
{

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        final InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
        // getToken can throw; catching Throwable means any failure is only logged and no token is
        // sent.
        try {
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);
            if (token != null) {
                // send token to AppsFlyer to open uninstall activation
                AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
            }
        } catch (Throwable e) {
            Log.e("MyInstanceIdService", "onTokenRefresh: Couldn't get the refreshed token.", e);
        }
    }

}
