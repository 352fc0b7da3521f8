/*
 * Defines the four notification template types, each with a numeric id, a display label and a
 * localisation key, and resolves a numeric id back to its constant.
 */
package com.zoho.za.ueba.client.api.settings.notificationtemplate;

import java.util.ArrayList;
import java.util.List;

public enum NotificationTemplatesModuleAndAlertTypes {
	MODULE_REPORT(0, "Module Report", "ueba.notification_template.type.module_report"),
	ENTITY(1, "Entity", "ueba.notification_template.type.entity"),
	REPORT(2, "Report", "ueba.notification_template.type.report"),
	CARD(3, "Card", "ueba.notification_template.type.card"),
	;
	
	private final int type;
	private String typeString;
	private String typeStrKey;
	
	NotificationTemplatesModuleAndAlertTypes(int type, String typeString, String typeStrKey) {
		this.type = type;
		this.typeString = typeString;
		this.typeStrKey = typeStrKey;
	}
	
	public int getType() {
		return type;
	}
	
	public String getTypeString() {
		return typeString;
	}
	
	public String getTypeStrKey() {
		return typeStrKey;
	}

	public static List<NotificationTemplatesModuleAndAlertTypes> getTypes(){

		// A new list is built on each call, in declaration order, so a caller may change it
		// without affecting other callers.
		List<NotificationTemplatesModuleAndAlertTypes> types=new ArrayList<>() ;
		types.add(MODULE_REPORT);
		types.add(ENTITY);
		types.add(REPORT);
		types.add(CARD);

		return types;

	}

	public static NotificationTemplatesModuleAndAlertTypes getModulesAndAlertType(int type){

		// Ids 0 to 3 map to the four constants; any other id, including a negative one, returns
		// null.
		if(type==0){
			return MODULE_REPORT;
		}else  if(type==1) {
			return ENTITY;

		}else    if(type==2) {
			return REPORT;

		} else  if(type==3) {
			return CARD;

	} else{
		return null;
	}
	}
	
}
