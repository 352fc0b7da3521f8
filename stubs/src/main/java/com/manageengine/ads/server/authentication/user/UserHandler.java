// Stand-in for the host framework's product accounts of directory users: reads an account's Aaa rows
// (AuthDBUtil) and adds the account of a directory user (AaaUser with FIRST_NAME, AaaUserStatus,
// AaaLogin, AaaAccount, AaaAccountStatus; no password: the directory checks it).
package com.manageengine.ads.server.authentication.user;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserHandler
{
	private static final Logger LOGGER = Logger.getLogger(UserHandler.class.getName());

	private UserHandler()
	{
	}

	public static DataObject getAccountDO(String userName, String serviceName, String domainName) throws Exception
	{
		return AuthDBUtil.getAccountDO(userName, serviceName, domainName);
	}

	/**
	 * Adds the account of the directory user userName of domainName, active unless isDisabled; an
	 * existing account is left as it is.
	 */
	public static synchronized void addADUser(String domainName, String userName, boolean isDisabled) throws Exception
	{
		if (!AuthDBUtil.getAccountDO(userName, "System", domainName).isEmpty())
		{
			return;
		}
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", userName);
		add(user);
		Object userId = user.get("USER_ID");

		Row userStatus = new Row("AaaUserStatus");
		userStatus.set("USER_ID", userId);
		userStatus.set("STATUS", isDisabled ? "DISABLED" : "ACTIVE");
		add(userStatus);

		Row login = new Row("AaaLogin");
		login.set("USER_ID", userId);
		login.set("NAME", userName);
		login.set("DOMAINNAME", domainName);
		add(login);

		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		add(account);

		Row accountStatus = new Row("AaaAccountStatus");
		accountStatus.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		accountStatus.set("STATUS", "ACTIVE");
		add(accountStatus);
		LOGGER.log(Level.INFO, "Account added for directory user {0} of {1}", new Object[] { userName, domainName });
	}

	/** Adds the row; its generated keys come back into it. */
	private static void add(Row row) throws Exception
	{
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}
}
