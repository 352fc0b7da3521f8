/*
 * Maps a notification template type and a slot number to the enum constant that holds the
 * three-digit macro group id. getModuleAndAlertMacroGroup picks one of three per-slot lookups by
 * the slot number, and each lookup compares the type against the four type constants in turn. No
 * state is shared between the lookups.
 */
package com.zoho.za.ueba.client.api.settings.notificationtemplate;

/**
 * Macro group ids are three digits: the first digit is the module or alert type id plus one,
 * the last two digits are 01 for the mail subject, 02 for the mail content and 03 for the sms content.
 */
public enum NotificationTemplatesMacroGroups {
	MODULE_REPORT_MAIL_SUBJECT(101),
	MODULE_REPORT_MAIL_CONTENT(102),
	MODULE_REPORT_SMS_CONTENT(103),
	ENTITY_MAIL_SUBJECT(201),
	ENTITY_MAIL_CONTENT(202),
	ENTITY_SMS_CONTENT(203),
	REPORT_MAIL_SUBJECT(301),
	REPORT_MAIL_CONTENT(302),
	REPORT_SMS_CONTENT(303),
	CARD_MAIL_SUBJECT(401),
	CARD_MAIL_CONTENT(402),
	CARD_SMS_CONTENT(403),
	;
	
	private final int id;
	
	private NotificationTemplatesMacroGroups(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * macroGroup 0 selects the mail subject, 1 the mail content and 2 the sms content group of the given type
	 */
	public static NotificationTemplatesMacroGroups getModuleAndAlertMacroGroup(NotificationTemplatesModuleAndAlertTypes type, Integer macroGroup) {
		// Integer.equals compares by value with the boxed literal, so 0, 1 and 2 pick the subject,
		// content and sms lookups. For example, (REPORT, 1) goes to getMailContentMacroGroup and
		// yields REPORT_MAIL_CONTENT with id 302. A null macroGroup throws NullPointerException
		// here, and any other number returns null.
		if(macroGroup.equals(0)) {
			return getMailSubjectMacroGroup(type);
		}
		else if(macroGroup.equals(1)) {
			return getMailContentMacroGroup(type);
		}
		else if(macroGroup.equals(2)) {
			return getSMSContentMacroGroup(type);
		}
		else {
			return null;
		}
	}
	
	public static NotificationTemplatesMacroGroups getMailSubjectMacroGroup(NotificationTemplatesModuleAndAlertTypes type) {
		// type.equals is called on the argument, so a null type throws NullPointerException rather
		// than reaching the null branch. ENTITY, for example, yields ENTITY_MAIL_SUBJECT with id
		// 201.
		if(type.equals(NotificationTemplatesModuleAndAlertTypes.MODULE_REPORT)) {  return NotificationTemplatesMacroGroups.MODULE_REPORT_MAIL_SUBJECT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.ENTITY)) {  return NotificationTemplatesMacroGroups.ENTITY_MAIL_SUBJECT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.REPORT)) {  return NotificationTemplatesMacroGroups.REPORT_MAIL_SUBJECT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.CARD)) {  return NotificationTemplatesMacroGroups.CARD_MAIL_SUBJECT;  }
		else {  return null;  }
	}
	
	public static NotificationTemplatesMacroGroups getMailContentMacroGroup(NotificationTemplatesModuleAndAlertTypes type) {
		// Same chain as the subject lookup, so CARD yields CARD_MAIL_CONTENT with id 402.
		if(type.equals(NotificationTemplatesModuleAndAlertTypes.MODULE_REPORT)) {  return NotificationTemplatesMacroGroups.MODULE_REPORT_MAIL_CONTENT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.ENTITY)) {  return NotificationTemplatesMacroGroups.ENTITY_MAIL_CONTENT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.REPORT)) {  return NotificationTemplatesMacroGroups.REPORT_MAIL_CONTENT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.CARD)) {  return NotificationTemplatesMacroGroups.CARD_MAIL_CONTENT;  }
		else {  return null;  }
	}
	
	public static NotificationTemplatesMacroGroups getSMSContentMacroGroup(NotificationTemplatesModuleAndAlertTypes type) {
		// Same chain again for the sms slot, so MODULE_REPORT yields MODULE_REPORT_SMS_CONTENT
		// with id 103.
		if(type.equals(NotificationTemplatesModuleAndAlertTypes.MODULE_REPORT)) {  return NotificationTemplatesMacroGroups.MODULE_REPORT_SMS_CONTENT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.ENTITY)) {  return NotificationTemplatesMacroGroups.ENTITY_SMS_CONTENT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.REPORT)) {  return NotificationTemplatesMacroGroups.REPORT_SMS_CONTENT;  }
		else if(type.equals(NotificationTemplatesModuleAndAlertTypes.CARD)) {  return NotificationTemplatesMacroGroups.CARD_SMS_CONTENT;  }
		else {  return null;  }
	}
	
}
