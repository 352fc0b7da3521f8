// Stand-in for the product framework's TechnicianUtil: the default administrator (login "admin" of the
// product's own domain) and whether an account is active (AaaUserStatus.STATUS).
package com.manageengine.ads.fw.onpremise.delegation.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.util.CommonUtil;

public class TechnicianUtil
{
	public static Long getDefaultAdminuserId()
	{
		return CommonUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
	}

	/**
	 * True unless the user's AaaUserStatus says otherwise (STATUS other than ACTIVE).
	 */
	public static boolean isUserActive(Long userId) throws Exception
	{
		if (userId == null)
		{
			return false;
		}
		DataObject dobj = CommonUtil.getPersistence().get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0));
		if (dobj.isEmpty())
		{
			return true;
		}
		Object status = dobj.getFirstValue("AaaUserStatus", "STATUS");
		return status == null || "ACTIVE".equalsIgnoreCase(status.toString());
	}
}
