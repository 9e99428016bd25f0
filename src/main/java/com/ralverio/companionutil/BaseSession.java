package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 *
 * This is the base class of the session classes.
 * Functions and State are controlled by the actual session class.
 *
 */
abstract class BaseSession {
    
    /**
     * The state codes are 0 for ready, -1 for uninitialized and -2 for failed. A new session
     * starts at 0 because int defaults to 0.
     */
    private static int STATE_READY = 0;
    private static int STATE_FAILED = -2;
    private static int STATE_UNINITIALIZED = -1;
    
    int state;
    SocketManager owner;
    ArrayList<BaseSession> sessionList;
    ICompanionUtilSessionCallback callback;

    /**
     * Get current state.
     *
     * @return current state.
     */
    private int getState(){
        return this.state;
    }

    /**
     *
     * @param packet
     */
    abstract void handlePacket(CompanionUtilPacket packet);

    /**
     * Set owner.
     *
     * @param manager
     */
    final void setOwner(SocketManager manager) {
        this.owner = manager;
    }

    /**
     * Set session list.
     *
     * @param sessionList
     */
    final void setSessionList(ArrayList<BaseSession> sessionList) {
        this.sessionList = sessionList;
    }

    /**
     * Get Session List.
     *
     * @return session list.
     */
    private ArrayList<BaseSession> getSessionList() {
        return this.sessionList;
    }

    /**
     * Set SessionCallBack.
     *
     * @param callback
     */
    final void setCallback(ICompanionUtilSessionCallback callback) {
        this.callback = callback;
    }


    /**
     * Handle the event getting from Manager.
     *
     * @param event
     * @param option
     */
    abstract void handleEvent(int event, Object option);

    /**
     * Change session state.
     *
     * @param state
     */
    private void setState(int state) {
        this.state = state;

    }

}
