// Stand-in for the host framework's directory-sync callback base: ADSyncHandler drives a subclass
// through one sync. initialize(domain, types, full) once; for each object type
// initialize(type, full, filter, attributes, baseDN) (which may return a changed filter), addRow per
// directory entry, waitForCompletion(type); handleError on a failure; waitForCompletion() at the end.
// The defaults do nothing.
package com.manageengine.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public abstract class ADSyncDefaultImpl
{
	public void initialize(String domainName, ArrayList objectTypes, boolean isFullSync)
	{
	}

	/**
	 * Returns the LDAP filter to use for this object type; the default keeps the given one.
	 */
	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN)
	{
		return searchString;
	}

	public abstract void addRow(Properties properties);

	public void handleDeletedObjects(String objectType)
	{
	}

	public boolean isCompleted()
	{
		return false;
	}

	public void postNativeUpdation(Hashtable details)
	{
	}

	public void updateOtherObjects(Properties properties)
	{
	}

	public void waitForCompletion()
	{
	}

	public boolean waitForCompletion(String objectType)
	{
		return true;
	}

	/**
	 * Told of a failure (ERROR_MESSAGE, OBJECT_TYPE, DOMAIN_NAME); returning false stops the sync.
	 */
	public boolean handleError(Properties properties)
	{
		return false;
	}

	public String getTableName()
	{
		return null;
	}

	public void setMultiDCTableName(String tableName)
	{
	}

	public void setAttributeList(ArrayList attributes)
	{
	}

	public void setSyncType(String syncType)
	{
	}

	public String createMultiDCTable(String tableName)
	{
		return null;
	}

	public void setOtherProperties(Hashtable properties)
	{
	}
}
