/*
 * Holds action strings for the update intents; UpdateSelfReceiver matches FIRST_ENTER and
 * INSTALL_RIGHTNOW and sends CANCEL_DIALOG, so each value must match on both sides.
 */
package com.tallalix.updateself;

public class UpdateSelfIntent {


    /**
     * Update app action .
     */
    public static final String ACTION_UPDATESELF_MAIN = "com.tallalix.updateself.action.MAIN";
    public static final String ACTION_FIRST_ENTER = "com.tallalix.updateself.action.FIRST_ENTER";

    public static final String ACTION_CANCEL_DIALOG = "com.tallalix.updateself.action.CANCEL_DIALOG";

    public static final String ACTION_APK_INSTALL_RIGHTNOW = "com.tallalix.updateself.action.INSTALL_RIGHTNOW";

    public static final String ACTION_ALERT_DIALOG = "com.tallalix.updateself.action.AlertActivity";

}
