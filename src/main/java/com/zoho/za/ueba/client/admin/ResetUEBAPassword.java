/*
 * Command-line tool that starts the standalone database and cache, then either fully resets the
 * admin account or only clears its two-factor enrollment. The full reset changes the password,
 * unblocks the account, marks it active, sets the default-password flag and removes two-factor
 * enrollment. Each path stops the database in finally and ends the JVM with System.exit.
 */
package com.zoho.za.ueba.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.PrintWriter;

import org.json.JSONArray;

/**
 * This class is used to reset UEBA admin password
 */
public class ResetUEBAPassword
{
	public static void main(String[] args) throws Exception
	{
		// Only an exact, case-sensitive "resetTfaEnrollment" first argument selects the enrollment
		// reset; no argument or any other value runs the full password reset.
		if(args.length > 0 && args[0] != null && args[0].equals("resetTfaEnrollment"))
		{
			deleteTfaEnrollment();
		}
		else
		{
			resetUEBAPassword();
		}
	}
	
	/**
	 * Reset UEBA admin account password to default
	 * @throws Exception UEBA admin password reset exception 
	 */
	public static void resetUEBAPassword() throws Exception
	{
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence=new StandAlonePersistence();
		try
		{
			//start the database
			standAlonePersistence.startServer();

			//cache repository
			CacheRepository cacheRespository=new CacheRepositoryImpl();
			// The cache repository is registered before any auth or DataAccess call, so those
			// calls below can run outside the server.
			cacheRespository.initialize(-1, true);
			CacheManager.setCacheRepository(cacheRespository);
			
			//reset password and unblock account
			AuthUtil.changePasswordForUser("admin","System", null, "admin", "Log360 UEBA Authentication");
			ADSAuthenticatorUtil.unblockAdminAccount();
			
			//set active status (0 is the equality comparator)
			Row adminRow = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0)).getFirstRow("AaaLogin");
			
			// This USER_ID keys both the status update and the enrollment removal; getFirstRow
			// takes the first row that matches the name.
			Long adminId = (Long) adminRow.get("USER_ID");

			UpdateQueryImpl uQuery = new UpdateQueryImpl("AaaUserStatus");
			uQuery.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), adminId, 0));
			uQuery.setUpdateColumn("STATUS", "ACTIVE");
			DataAccess.update(uQuery);
			
			// set the default password status as true
			GeneralUtil.updateSystemParams("IS_DEFAULT_PASSWORD", "true");
			
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(adminId);
			ADSTwoFactorHandler.deleteUserEnrollment(jsonArray);
		}
		catch(Exception e)
		{
			out.println("Password not Changed."+e);
			// The cause is rethrown wrapped, so once finally stops the database, the success
			// message and exit(0) are skipped and the exception leaves main.
			throw new Exception(e);
		}
		finally
		{
			try 
			{
				standAlonePersistence.stopDB();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		out.println("Password Changed to 'admin'");
		// System.exit ends the JVM regardless of any non-daemon threads left running.
		System.exit(0);
	}
	
	/**
	 * Reset the TFA enrollment of UEBA admin.
	 */
	public static void deleteTfaEnrollment()
	{
		PrintWriter out = new PrintWriter(System.out, true);
		StandAlonePersistence standAlonePersistence=new StandAlonePersistence();
		try
		{
			//start the database
			standAlonePersistence.startServer();

			//cache repository
			CacheRepository cacheRespository=new CacheRepositoryImpl();
			cacheRespository.initialize(-1, true);
			CacheManager.setCacheRepository(cacheRespository);
			
			// The user ID is looked up only when admin is enrolled in the application's domain;
			// otherwise nothing is changed.
			if(ADSTwoFactorHandler.isUserEnrolledInTFA("admin", CommonUtil.getApplicationDomainName()))
			{
				Long userId = CommonUtil.getUserId("admin" , CommonUtil.getApplicationDomainName());
				JSONArray userIds = new JSONArray();
				userIds.put(userId);
				
				ADSTwoFactorHandler.deleteUserEnrollment(userIds);
				
				out.println("'admin' account TFA enrollment reset");
			}
			else
			{
				out.println("'admin' account is not enrolled");
			}
		}
		catch(Exception e)
		{
			// Exceptions are only printed here, so this path reaches exit(0) after a failure as
			// well as after success.
			out.println(e);
		}
		finally
		{
			try
			{
				standAlonePersistence.stopDB();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		System.exit(0);
	}
}
