package com.ralverio.companionutil;

import android.content.Context;

/**
 * NP Series Information Management Class
 *
 */
public final class CompanionUtilNpConfig {
    /**
     * Values are reloaded from the initial info store on every getter call, so they are never
     * stale but depend on setInitialInfo having run.
     */
    private String mNpName = null;
    private int mUsedServer = 0;

    /**
     * Constructor.
     */
    public CompanionUtilNpConfig(){
    }

    /**
     *  Updating Information
     */
    private void updateNpInfo(){
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();

        mNpName = CompanionUtilTokenUtil.invert(initialInfo.getServerName());
        mUsedServer = initialInfo.getServer();
    }

    /**
     *  Obtain a character string for NP series information.
     *
     *  @param context
     *  @return NP series information
     */
    public String getNpName(Context context){
        // The context argument is not used. The name comes from the stored server name after
        // CompanionUtilTokenUtil.invert.
        updateNpInfo();

        return mNpName;
    }

    /**
     *  Get used server information
     *
     *  @return Used Server Information
     */
    public int getUsedServer(Context context){
        updateNpInfo();

        return mUsedServer;
    }
}
