/*
 * Stand-in for Google's instance-id token service (not served by any registry here). Tokens are
 * issued locally from this app instance's own id, kept in the app's storage, and the sender id.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        SharedPreferences pref = mContext.getSharedPreferences("com.google.android.gms.iid", 0);
        String id = pref.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        // The token is built locally; the real getToken asks Google's servers.
        return id + ":" + authorizedEntity + ":" + scope;
    }
}
