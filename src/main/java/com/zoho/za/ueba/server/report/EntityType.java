package com.zoho.za.ueba.server.report;

import com.zoho.za.ueba.common.constants.UEBAStringConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;

/**
 * Entity kinds, each with its numeric code and the string key of its name.
 */
public enum EntityType
{
	USER(UebaConstants.ENTITY_TYPE_USER, UEBAStringConstants.USER_KEY),
	HOST(UebaConstants.ENTITY_TYPE_HOST, UEBAStringConstants.HOST_KEY);

	private int type;
	private String nameKey;

	private EntityType(int type, String nameKey)
	{
		this.type = type;
		this.nameKey = nameKey;
	}

	public int getType() 
	{
		return type;
	}
	
	public String getNameKey()
	{
		return nameKey;
	}
	
	/**
	 * Inverse of getType() for the codes 0 (user) and 1 (host). Any other code returns null, so
	 * callers must handle null.
	 */
	public static EntityType getType(int entityType) 
	{
		// This static method has the same name as the instance getType(); the int argument selects
		// it.
		for (EntityType type : values())
		{
			if (type.type == entityType)
			{
				return type;
			}
		}
		return null;
	}	
}
