package com.zoho.za.ueba.client.admin;

import com.zoho.za.ueba.common.util.GeneralUtil;

import org.json.JSONObject;

/**
 * This class is used to represent credential
 * Contains domain, machine, username, password
 */
public class Credential
{
	private String domain = null;
	private String machineName = null;
	
	private String username = null;
	private String password = null;
	
	private Credential()
	{
		
	}

	/**
	 * Retrieves and set the values in credential instance
	 * @param username Username for the credential
	 * @param password  Password for the credential
	 * @param domain Domain name for the credential
	 * @param machineName Machine name for the credential
	 * @return Credential instance with values
	 */
	public static Credential getCredential(String username, String password, String domain, String machineName)
	{
		Credential instance = new Credential();
		
		// The password is kept only when a non-empty username is given; otherwise both stay null
		// even if a password was passed.
		if(isValidString(username))
		{
			instance.password = password;
			instance.username = username;
		}

		if(isValidString(domain))
		{
			instance.domain = domain;
		}

		if(isValidString(machineName))
		{
			instance.machineName = machineName;
		}
		
		return instance;
	}

	/**
	 * Retrieves the values from request and set in credential instance
	 * @param reqJsonObject Credential details in JSON Object
	 * @return Credential instance with values
	 */
	public static Credential getCredential(JSONObject reqJsonObject)
	{
		Credential instance = new Credential();
		
		// Reading the details from request
		instance.machineName = getValue(reqJsonObject.optString("COMPUTER_NAME", null));
		instance.domain = getValue(reqJsonObject.optString("DOMAIN_NAME", null));
		
		// Authentication fields are read unless IS_AUTH_REQUIRED is present and equals "false" in
		// any case; a missing or null flag counts as required.
		if(reqJsonObject.isNull("IS_AUTH_REQUIRED") || !reqJsonObject.optString("IS_AUTH_REQUIRED").equalsIgnoreCase("FALSE"))
		{
			// The password is not trimmed, unlike the username, so leading or trailing spaces
			// remain part of it.
			instance.password = GeneralUtil.decryptRequestString(reqJsonObject.optString("PASSWORD", null));
			instance.username = GeneralUtil.decryptRequestString(getValue(reqJsonObject.optString("USERNAME", null)));
		}
		
		return instance;
	}

	/**
	 * Trims the string value
	 * @param value String value to be trimmed
	 * @return Trimmed String value
	 */
	private static String getValue(String value)
	{
		// Null stays null; an all-blank string becomes "" rather than null.
		String returnValue = null;
		if(value != null)
		{
			returnValue = value.trim();
		}
		return returnValue;
	}
	
	/**
	 * Retrieves username for this credential
	 * @return Username
	 */
	public String getUserName()
	{
		return this.username;
	}
	
	/**
	 * Retrieves password for this credential
	 * @return Password
	 */
	public String getPassword()
	{
		return this.password;
	}
	
	/**
	 * Returns whether the given input string is valid
	 * @param str String to be validate
	 * @return Whether the given input string is valid 
	 */
	private static boolean isValidString(String str)
	{
		return (str!=null && !str.isEmpty());
	}
}
