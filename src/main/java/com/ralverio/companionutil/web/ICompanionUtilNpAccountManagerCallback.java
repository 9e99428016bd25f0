package com.ralverio.companionutil.web;

import android.os.Bundle;

/**
 * Receives the account events CompanionUtilNpAccountManager sees.
 */
public interface ICompanionUtilNpAccountManagerCallback {

    void handleEvent(CompanionUtilNpAccountManager.EventType event, Bundle extras);
}
