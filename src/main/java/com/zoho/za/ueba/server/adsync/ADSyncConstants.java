/*
 * String keys naming user, group, group member, primary group attribute and custom user kinds.
 */
package com.zoho.za.ueba.server.adsync;

public class ADSyncConstants {
	public static final String USER = "user";
	public static final String GROUP = "group";
	public static final String GROUP_MEMBER = "groupMember";
	public static final String PRIMARY_GROUP = "primaryGroupAttr";

	public static final String CUSTOM_USER = "custom_user";
}
