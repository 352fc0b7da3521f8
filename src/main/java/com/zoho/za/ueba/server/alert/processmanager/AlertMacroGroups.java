/*
 * Names the macro sets used to render alert text. There is one set per alert type and output
 * (message, mail subject and mail content for entity, report and card alerts), plus one group
 * covering all macros. The ids are the keys AlertDumper uses to look up AlertUtil.ALERT_MACROS.
 * The static lookups map an alert type to its group and return null for any other type.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileTypes;

public enum AlertMacroGroups {
	/**
	 * Ids run in blocks of ten per type, in the order message, subject, content: entity 1 to 3,
	 * report 11 to 13, card 21 to 23.
	 */
	ENTITY_ALERT_MESSAGE(1), ENTITY_MAIL_SUBJECT(2), ENTITY_MAIL_CONTENT(3), REPORT_ALERT_MESSAGE(
			11), REPORT_MAIL_SUBJECT(12), REPORT_MAIL_CONTENT(13), CARD_ALERT_MESSAGE(21), CARD_MAIL_SUBJECT(22), CARD_MAIL_CONTENT(23),ALL_ALERT_MACROS(501);

	private final int id;

	AlertMacroGroups(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Selector 0 picks the message group, 1 the mail subject and 2 the mail content; any other
	 * value gives null, and a null selector throws a NullPointerException. For example, REPORT
	 * with 1 returns REPORT_MAIL_SUBJECT, id 12.
	 */
	public static AlertMacroGroups getAlertMacroGroup(AlertProfileTypes alertType, Integer macroGroup) {
		if (macroGroup.equals(0)) {
			return getAlertMsgMacroGroup(alertType);
		} else if (macroGroup.equals(1)) {
			return getMailSubjectMacroGroup(alertType);
		} else if (macroGroup.equals(2)) {
			return getMailContentMacroGroup(alertType);
		}
		return null;
	}

	public static AlertMacroGroups getAlertMsgMacroGroup(AlertProfileTypes alertType) {
		if (alertType.equals(AlertProfileTypes.ENTITY)) {
			return ENTITY_ALERT_MESSAGE;
		} else if (alertType.equals(AlertProfileTypes.REPORT)) {
			return REPORT_ALERT_MESSAGE;
		} else if (alertType.equals(AlertProfileTypes.CARD)) {
			return CARD_ALERT_MESSAGE;
		}
		return null;
	}

	public static AlertMacroGroups getMailSubjectMacroGroup(AlertProfileTypes alertType) {
		if (alertType.equals(AlertProfileTypes.ENTITY)) {
			return ENTITY_MAIL_SUBJECT;
		} else if (alertType.equals(AlertProfileTypes.REPORT)) {
			return REPORT_MAIL_SUBJECT;
		} else if (alertType.equals(AlertProfileTypes.CARD)) {
			return CARD_MAIL_SUBJECT;
		}
		return null;
	}

	public static AlertMacroGroups getMailContentMacroGroup(AlertProfileTypes alertType) {
		if (alertType.equals(AlertProfileTypes.ENTITY)) {
			return ENTITY_MAIL_CONTENT;
		} else if (alertType.equals(AlertProfileTypes.REPORT)) {
			return REPORT_MAIL_CONTENT;
		} else if (alertType.equals(AlertProfileTypes.CARD)) {
			return CARD_MAIL_CONTENT;
		}
		return null;
	}
	  public static AlertMacroGroups getAllAlertMacrosGroup() {
	        return ALL_ALERT_MACROS;
	    }
}
