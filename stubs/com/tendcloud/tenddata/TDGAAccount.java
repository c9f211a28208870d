/*
 * Stand-in for the TalkingData game analytics SDK (not served by any registry here): the player's
 * account, kept in its fields; each call writes one log line under the tag "TalkingData".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    public enum AccountType {
        TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7
    }

    private final String mAccountId;
    private String mGameServer;
    private AccountType mAccountType;
    private int mLevel;

    private TDGAAccount(String accountId) {
        mAccountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setGameServer(String gameServer) {
        mGameServer = gameServer;
        Log.i(TalkingDataGA.TAG, "setGameServer " + mAccountId + " " + mGameServer);
    }

    public void setAccountType(AccountType accountType) {
        mAccountType = accountType;
        Log.i(TalkingDataGA.TAG, "setAccountType " + mAccountId + " " + mAccountType);
    }

    public void setLevel(int level) {
        mLevel = level;
        Log.i(TalkingDataGA.TAG, "setLevel " + mAccountId + " " + mLevel);
    }
}
