// Stand-in for the host framework's authentication helper: the signed-in user of the current request
// (a per-thread Credential that the host sets after sign-in and clears when the request ends), and
// password hashing and password changes over the Aaa* tables (see AuthDBUtil).
// Passwords are stored salted: PASSWORD = lower-case hex of the digest of SALT then the password
// (UTF-8), ALGORITHM = the digest's name. New passwords use MD5 with a random 16-byte salt, because
// the application's local sign-in accepts only the MD5 and bcrypt algorithms and the JDK has no
// bcrypt.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Logger;

public class AuthUtil
{
	private static final Logger LOGGER = Logger.getLogger(AuthUtil.class.getName());

	/** The digest used for passwords set through this class. */
	public static final String PASSWORD_ALGORITHM = "MD5";

	private static final ThreadLocal<Credential> USER_CREDENTIAL = new ThreadLocal<Credential>();

	private static final SecureRandom RANDOM = new SecureRandom();

	private AuthUtil()
	{
	}

	/**
	 * The user signed in on the current request, or null outside a signed-in request.
	 */
	public static Credential getUserCredential()
	{
		return USER_CREDENTIAL.get();
	}

	/**
	 * Set by the host for the thread serving a signed-in request.
	 */
	public static void setUserCredential(Credential credential)
	{
		USER_CREDENTIAL.set(credential);
	}

	/**
	 * Called by the host when the request ends.
	 */
	public static void clearUserCredential()
	{
		USER_CREDENTIAL.remove();
	}

	/**
	 * The stored form of a password: hex digest of salt + password with the named algorithm ("MD5",
	 * "SHA-256", "SHA-512", ... any JDK MessageDigest).
	 * @throws PAMException for an algorithm the JDK has no digest for (such as bcrypt)
	 */
	public static String getEncryptedPassword(String password, String salt, String algorithm) throws PAMException
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			if (salt != null)
			{
				digest.update(salt.getBytes(StandardCharsets.UTF_8));
			}
			byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash)
			{
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new PAMException("Unsupported password algorithm " + algorithm, e);
		}
	}

	/**
	 * True when the password matches the AaaPassword row.
	 */
	public static boolean isPasswordMatching(Row passwordRow, String password) throws PAMException
	{
		if (passwordRow == null || password == null || passwordRow.get("PASSWORD") == null)
		{
			return false;
		}
		String algorithm = (String) passwordRow.get("ALGORITHM");
		String stored = passwordRow.get("PASSWORD").toString();
		return stored.equals(getEncryptedPassword(password, (String) passwordRow.get("SALT"), algorithm == null ? PASSWORD_ALGORITHM : algorithm));
	}

	/**
	 * The user changes their own password: the old password must match.
	 * @throws PasswordException when the login is unknown or the old password is wrong
	 */
	public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception
	{
		DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
		Row passwordRow = accountDO.isEmpty() ? null : accountDO.getRow("AaaPassword");
		if (!isPasswordMatching(passwordRow, oldPassword))
		{
			throw new PasswordException("Invalid old password");
		}
		storePassword(accountDO, loginName, newPassword, null);
	}

	/**
	 * An administrator sets the login's password (no old password needed). passwordRuleName, when
	 * not null, names the AaaPasswordRule the stored password gets; null keeps the current rule, or
	 * gives a password without one the default rule (AuthDBUtil.getDefaultPasswordRule).
	 * @throws PasswordException when the login or its account is unknown
	 */
	public static void changePasswordForUser(String loginName, String serviceName, String passwordRuleName, String newPassword, String domainName) throws Exception
	{
		DataObject accountDO = AuthDBUtil.getAccountPasswordDO(loginName, serviceName, domainName);
		storePassword(accountDO, loginName, newPassword, passwordRuleName);
	}

	private static void storePassword(DataObject accountDO, String loginName, String newPassword, String passwordRuleName) throws Exception
	{
		if (newPassword == null || newPassword.isEmpty())
		{
			throw new PasswordException("The new password is empty");
		}
		Row accountRow = accountDO.isEmpty() ? null : accountDO.getRow("AaaAccount");
		if (accountRow == null)
		{
			throw new PasswordException("No account for the login " + loginName);
		}
		byte[] saltBytes = new byte[16];
		RANDOM.nextBytes(saltBytes);
		StringBuilder salt = new StringBuilder();
		for (byte b : saltBytes)
		{
			salt.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}

		Row passwordRow = accountDO.getRow("AaaPassword");
		boolean isNew = passwordRow == null;
		if (isNew)
		{
			passwordRow = new Row("AaaPassword");
			passwordRow.set("ACCOUNT_ID", accountRow.get("ACCOUNT_ID"));
		}
		passwordRow.set("PASSWORD", getEncryptedPassword(newPassword, salt.toString(), PASSWORD_ALGORITHM));
		passwordRow.set("SALT", salt.toString());
		passwordRow.set("ALGORITHM", PASSWORD_ALGORITHM);
		Row ruleRow = null;
		if (passwordRuleName != null)
		{
			ruleRow = AuthDBUtil.getRowMatching("AaaPasswordRule", "NAME", passwordRuleName);
		}
		else if (passwordRow.get("PASSWDRULE_ID") == null)
		{
			ruleRow = AuthDBUtil.getDefaultPasswordRule();
		}
		if (ruleRow != null)
		{
			passwordRow.set("PASSWDRULE_ID", ruleRow.get("PASSWDRULE_ID"));
		}
		if (isNew)
		{
			accountDO.addRow(passwordRow);
		}
		else
		{
			accountDO.updateRow(passwordRow);
		}

		Row statusRow = isNew ? null : accountDO.getRow("AaaPasswordStatus", new Criteria(Column.getColumn("AaaPasswordStatus", "PASSWORD_ID"), passwordRow.get("PASSWORD_ID"), QueryConstants.EQUAL));
		if (statusRow == null)
		{
			statusRow = new Row("AaaPasswordStatus");
			statusRow.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
			statusRow.set("STATUS", "ACTIVE");
			statusRow.set("UPDATEDTIME", System.currentTimeMillis());
			accountDO.addRow(statusRow);
		}
		else
		{
			statusRow.set("STATUS", "ACTIVE");
			statusRow.set("UPDATEDTIME", System.currentTimeMillis());
			accountDO.updateRow(statusRow);
		}
		PersistenceUtil.getPersistence().update(accountDO);
		LOGGER.info("Password changed for the login " + loginName);
	}
}
