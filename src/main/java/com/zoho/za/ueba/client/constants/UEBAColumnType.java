package com.zoho.za.ueba.client.constants;

/**
 * Role of a column of UEBAColumns (its COLUMN_TYPE value): the time pivot, the user pivot, the host
 * pivot, or any other pivot field.
 */
public enum UEBAColumnType
{
	/**
	 * The numbers are the stored COLUMN_TYPE values: never change them, but the constants can be
	 * reordered freely.
	 */
	OTHER(0), TIME(1), USER(2), HOST(3);

	private final int type;

	UEBAColumnType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}
}
