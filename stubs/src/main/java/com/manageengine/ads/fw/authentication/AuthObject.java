// Stand-in for the host framework's signed-in user record kept in the session (AUTH_OBJECT): the login
// id, and the user id read from AaaLogin.
package com.manageengine.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.Serializable;

public class AuthObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Long loginId;
	private Long userId;

	public AuthObject(Long loginId)
	{
		this.loginId = loginId;
	}

	public Long getLoginId()
	{
		return loginId;
	}

	/**
	 * AaaLogin.USER_ID of the login, or null when the login no longer exists.
	 */
	public synchronized Long getUserId() throws DataAccessException
	{
		if (userId == null)
		{
			DataObject dataObject = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
			if (!dataObject.isEmpty())
			{
				Object value = dataObject.getFirstValue("AaaLogin", "USER_ID");
				userId = value == null ? null : Long.valueOf(value.toString());
			}
		}
		return userId;
	}
}
