/*
 * Report field metadata built on FieldInfo: an optional display name, flags for predefined, view
 * and alert fields, and a size with one of four sort modes. For reports, data conversion only
 * replaces empty values with a dash.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.client.api.common.FieldInfo;

import java.util.TimeZone;

public class ReportsFieldInfo<T> extends FieldInfo<T>
{
	private String displayName = null;
	private boolean isPredefined = false, isViewField = false, isAlertField = false;

	/**
	 * Sort codes held in sort; COUNT_TOP (1) is the default.
	 */
	public static final int COUNT_TOP=1, COUNT_LEAST=2, VALUE_ASC=3,VALUE_DESC=4;
	/**
	 * size stays -1 until setSize is called.
	 */
	private int size=-1, sort=1;
	
	@Override
	public String getDisplayName(Boolean name)
	{
		// true always gives fieldKey; false gives displayName if one was set, otherwise fieldKey
		// cast to String.
		return ((displayName != null) && !name)?displayName:(String) fieldKey;
	}
	
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	
	public boolean isPredefined()
	{
		return isPredefined;
	}
	
	public void setIsPredefined(boolean isPredefined)
	{
		this.isPredefined = isPredefined;
	}
	
	public boolean isViewField()
	{
		return isViewField;
	}
	
	public void setIsViewField(boolean isViewField)
	{
		this.isViewField = isViewField;
	}
	
	public boolean isAlertField()
	{
		return isAlertField;
	}
	
	public void setIsAlertField(boolean isAlertField)
	{
		this.isAlertField = isAlertField;
	}
	
	@Override
	public String toString()
	{
		return "<ReportsFieldInfo NAME="+fieldKey +" FIELD_ID="+fieldID +" DISAPLY_NAME="+ displayName +" IS_PRDEFINED="+ isPredefined+" IS_ALERTFIELD="+isAlertField+" IS_VIEWFIELD="+isViewField+" >";
	}

	@Override
	public Object covertData(Object data, boolean isWindows,TimeZone timeZone) 
	{
		// data must be non-null. A value whose string form is empty becomes "-", other values are
		// returned as they are, and isWindows and timeZone are ignored.
		data = data.toString().isEmpty()?"-":data;
		return data;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * An unrecognised or null name leaves sort unchanged, so it stays COUNT_TOP unless set
	 * earlier.
	 */
	public void setSortBy(String colName)
	{
		if("COUNT_TOP".equals(colName))
		{
			sort = COUNT_TOP;
		}
		else if("COUNT_LEAST".equals(colName))
		{
			sort = COUNT_LEAST;
		}
		else if("VALUE_ASC".equals(colName))
		{
			sort = VALUE_ASC;
		}
		else if("VALUE_DESC".equals(colName))
		{
			sort = VALUE_DESC;
		}
	}
	
	public int getSize()
	{
		return size;
	}

	public int getSortBy()
	{
		return sort;
	}

}
