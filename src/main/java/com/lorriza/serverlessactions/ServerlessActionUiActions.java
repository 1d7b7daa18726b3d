/*
 * Callbacks that ServerlessAction and the wrapup use to drive the BLE action's scanning, challenge
 * response and progress UI.
 */
package com.lorriza.serverlessactions;

public interface ServerlessActionUiActions {
    public void closeProgressUi();
    public void scanStartAfterUserProvidesPermission();
    public void sendChallengeResponse();
}
