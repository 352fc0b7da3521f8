/*
 * Carries one email notification to the code that sends it. The constructor takes every value at
 * once, the fields are final, and each getter returns its field as given, with no checks for null
 * or empty values.
 */
package com.zoho.za.ueba.common.notification;

public class EMailDetails {

    private final Long notificationId;

    private final String to;

    /**
     * Copy recipients; getCC hands back this same array, not a copy.
     */
    private final String[] cc;

    private final String subject;

    private final String content;

    private final String priority;

    private final String roleName;

    public EMailDetails(Long notificationId, String to, String[] cc, String subject, String content, String priority, String roleName) {
        this.notificationId = notificationId;
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.content = content;
        this.priority = priority;
        this.roleName = roleName;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public String getTo() {
        return to;
    }

    public String[] getCC() {
        return cc;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getPriority() {
        return priority;
    }

    public String getRoleName() {
        return roleName;
    }

}
