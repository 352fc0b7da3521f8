/*
 * Carries one SMS notification: the notification id, recipient numbers, message text and role
 * name. They are stored unchecked in final fields, and the getters return them as given, the
 * recipient array included.
 */
package com.zoho.za.ueba.common.notification;

public class SMSDetails {

    private final Long notificationId;

    private final String[] smsTo;

    private final String smsContent;

    private final String roleName;

    public SMSDetails(Long notificationId, String[] smsTo, String smsContent, String roleName) {
        this.notificationId = notificationId;
        this.smsTo = smsTo;
        this.smsContent = smsContent;
        this.roleName = roleName;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public String[] getSmsTo() {
        return smsTo;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public String getRoleName() {
        return roleName;
    }

}
