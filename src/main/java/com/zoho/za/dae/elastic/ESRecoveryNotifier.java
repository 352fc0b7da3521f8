package com.zoho.za.dae.elastic;

/**
 * Implemented by each recovery mechanism to send its own alerts.
 */
public interface ESRecoveryNotifier {

    /**
     * The purpose of this method is to provide a way for each type of ESRecovery Mechanism to define their own notification logic.
     * Examples of the things that can be done in this method:
     * i) Sending Email
     * ii) Creating an AlarmEvent or App Alerts
     *
     * @return false if the recovery operation is not to be continued, i.e. if there is an exception while sending notification
     */
    boolean sendPushNotification();
}
