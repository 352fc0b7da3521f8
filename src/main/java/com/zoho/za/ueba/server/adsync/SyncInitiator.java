/*
 * Starts a directory sync for one configured domain on a background thread, and keeps at most one
 * sync per domain running. It does this with a static list of running domain ids, guarded by a
 * shared lock. startSync records the started status and LAST_SYNC_TIME and checks credentials when
 * IS_AUTHENTICATION_REQUIRED is "false". It then registers the domain and starts a thread whose
 * run passes the settings, filters and SyncImpl to ADSyncHandler.synchronizeData. When run ends it
 * clears the running entry, starts a photo sync, and for two ppm initiators chains a follow-up
 * full sync; failures are logged, not thrown.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.manageengine.ads.fw.adsync.ADSyncHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.adsync.photosync.PhotoSync;
import com.zoho.za.ueba.server.util.LDAPUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncInitiator implements Runnable
    {
	
	/**
	 * A {@link List} containing the domian ids for which a backup job is
	 * currently running.
	 */
	protected static final List<Long> CURRENT_BACKUP_JOBS = new ArrayList<Long>();

	/**
	 * Guards the contains check and add in startSync and the remove in removeCurrentBackupJob, so
	 * two callers for the same domain cannot both pass the check.
	 */
	private static final Object BACKUP_JOB_LOCK = new Object();

	/**
	 * syncImpl also supplies domainId, isFullSync and the initiator JSON used in run's finally
	 * block.
	 */
	private SyncImpl syncImpl;
	private Properties domainSettings;
    private  String[] syncFilters;
    private boolean isFullSync;
		
		/**
		 * Returns silently if the domain already has a sync running or credentials fail; any
		 * exception is logged and swallowed, so callers get no failure signal.
		 */
		public static void startSync(long domainId, JSONObject initiatorInfo, boolean isFullSync, String[] syncFilter)
		{
			try
			{
				Properties domainDetails = GetDomainDetails.getConfiguredValues(domainId);
				// DOMAIN_ID is added as a string so the settings later passed to synchronizeData
				// carry the domain id.
				domainDetails.put("DOMAIN_ID", String.valueOf(domainId));
				Boolean isRecycleBinEnabled = LDAPUtil.isRecycleBinEnabled(domainDetails);
				LogWriter.GENERAL.info("isRecycleBinEnabled: " + isRecycleBinEnabled);
				SyncImpl syncImpl;

				// An empty filter array means sync all four object kinds: users, groups, group
				// members and the primary group attribute.
				if (syncFilter.length <= 0)
				{
					syncFilter = new String[] { "user", "group", "groupMember", "primaryGroupAttr" };
				}

				synchronized (BACKUP_JOB_LOCK)
				{
					if (CURRENT_BACKUP_JOBS.contains(domainId))
					{
						return;
					}
					// Status and start time are written before the credential check, so a
					// credential failure then overwrites the started status with the error text.
					updateSyncStatus(domainId, "ueba.import_users.started", initiatorInfo);
					updateLastSyncTime(domainId, "LAST_SYNC_TIME");
					if (GetDomainDetails.getConfiguredValues(domainId).getProperty("IS_AUTHENTICATION_REQUIRED")
							.equals("false"))
					{
						String credentialError = DomainHandler.checkForCredentialError(domainId);
						// Any result other than "success" is stored as the failure message, and
						// the domain is not registered, so a later call can try again.
						if (!credentialError.equals("success"))
						{
							updateSyncStatus(domainId, credentialError, initiatorInfo);
							return;
						}
						
					}
					syncImpl = new SyncImpl(domainId,initiatorInfo, isRecycleBinEnabled);
						
					// Registration happens only after every check passes; run's finally removes it
					// again, so each started thread clears its own entry.
					CURRENT_BACKUP_JOBS.add(domainId);
				}
				// The thread is created outside the lock, so the lock covers only the bookkeeping
				// and not the sync itself.
				SyncInitiator syncInitiator = new SyncInitiator(syncImpl, domainDetails, syncFilter, isFullSync);
				Thread syncThread = new Thread(syncInitiator);
				syncThread.start();
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			

		}
		
	

			
		
		public SyncInitiator(SyncImpl syncInfo, Properties domainSettings, String[] syncFilter, boolean isFullSync)
		{
			this.syncImpl = syncInfo;
			this.domainSettings = domainSettings;
			this.syncFilters = syncFilter;
			this.isFullSync = isFullSync;
		}
		
		@Override
		public void run()
		{
			try
			{
				LogWriter.ADSYNC.info("In SyncInitiator try, syncFilters: "+ syncFilters.length + ", isFullSync: " + isFullSync);
					// Runs the sync on this thread; exceptions are caught so the cleanup in
					// finally runs whatever the outcome.
					ADSyncHandler.synchronizeData(domainSettings, syncFilters, false, isFullSync, syncImpl);
			}
			catch (Exception e)
			{
				LogWriter.ADSYNC.info("In SyncInitiator catch"+syncImpl.domainId);
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				// Reads the SyncImpl's own isFullSync flag, not this instance's field.
				if (syncImpl.isFullSync)
				{
					
					DomainHandler.removeDomainUserDetails(GetDomainDetails.getConfiguredValues(syncImpl.domainId));	
					
				}
				
				// Must come before the chained startSync below; otherwise that call would still
				// find the domain in CURRENT_BACKUP_JOBS and return at once.
				removeCurrentBackupJob(syncImpl.domainId);
				try
				{
					// ppmIncrementalSync chains a full sync of groups and memberships, and
					// ppmPrimaryGroupSync chains groups and the primary group attribute. The
					// chained initiator "ppmFullSync" matches neither, so the chain stops after
					// one follow-up.
					if (syncImpl.initiator.optString("initiator", null)
							.equalsIgnoreCase("ppmIncrementalSync"))
					{
						JSONObject initiatorInfo = new JSONObject();
						initiatorInfo.put("initiator", "ppmFullSync");
						startSync(syncImpl.domainId, initiatorInfo, true,
								new String[]{"group", "groupMember"});
					}
					else if (syncImpl.initiator.optString("initiator", null)
							.equalsIgnoreCase("ppmPrimaryGroupSync"))
					{
						JSONObject initiatorInfo = new JSONObject();
						initiatorInfo.put("initiator", "ppmFullSync");
						startSync(syncImpl.domainId, initiatorInfo, true,
								new String[]{"group", "primaryGroupAttr"});
					}
				}
				catch (JSONException e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				LogWriter.ADSYNC.info("In SyncInitiator finally");
			}
		}
		
		/**
		 * domainId is boxed to Long here, so List.remove(Object) removes by value rather than by
		 * index.
		 */
		public static void removeCurrentBackupJob(final long domainId)
		{
			try
			{
				synchronized (BACKUP_JOB_LOCK)
				{
					CURRENT_BACKUP_JOBS.remove(domainId);
				}
				
				// The photo sync runs on its own thread, so the caller does not wait for it.
				new Thread()
				{ public void run() { PhotoSync.syncUserPhotos(domainId); }}.start();
				
			}
			catch (Exception e)
			{
				LogWriter.ADSYNC.info(String.format("SyncInitiator.removeCurrentBackupJob %s %s",domainId,e));

			}
		}
	
    
    /**
     * Writes the current time into the named column of this domain's UEBAConfiguredDomains row;
     * errors are logged only.
     */
    public static void updateLastSyncTime(long domainId,String updateColumn)
	{
    	try
        {
    	Date date = Calendar.getInstance().getTime();
		Timestamp startTime = DateTimeUtil.getTimestampFromDate(date);
		Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, 0);
		UpdateQuery upquery = new UpdateQueryImpl("UEBAConfiguredDomains");
		upquery.setUpdateColumn(updateColumn, startTime);
		upquery.setCriteria(criteria);
		Persistence per = CommonUtil.getPersistence();
		per.update(upquery);
        }
        catch(Exception e)
        {
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
	}

    /**
     * Stores the status text as given, unlike updateSyncStatus, which wraps failures in JSON.
     */
    public static void updateLastSyncStatus(long domainId,String updateColumn,String status)
	{
    	try
        {
		Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, 0);
		UpdateQuery upquery = new UpdateQueryImpl("UEBAConfiguredDomains");
		upquery.setUpdateColumn(updateColumn, status);
		upquery.setCriteria(criteria);
		Persistence per = CommonUtil.getPersistence();
		per.update(upquery);
        }
        catch(Exception e)
        {
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    
	/**
	 * Does two things: records a technician audit entry for user-started syncs, then stores the
	 * status in LAST_SYNC_STATUS.
	 */
	public static void updateSyncStatus(long domainId, String status, JSONObject initiatorInfo)
	{
		try
		{
			String domainName = GetDomainDetails.getConfiguredValues(domainId).getProperty("DOMAIN_NAME");
			// get throws JSONException if "initiator" is missing; the catch logs it and no status
			// is written.
			String initiator = initiatorInfo.get("initiator").toString();
			// Automated initiators skip the audit: scheduler, autoSync, customAttributeSync and
			// any name starting with "ppm". Other initiators must supply loginId, or getLong
			// throws and the status write below is skipped too.
			if (!(initiator.equalsIgnoreCase("scheduler") || initiator.equalsIgnoreCase("autoSync")
					|| initiator.startsWith("ppm") || initiator.equalsIgnoreCase("customAttributeSync")))
			{
				Long loginId = initiatorInfo.getLong("loginId");
				String hostName = initiatorInfo.optString("hostName", null);

				if (status.equalsIgnoreCase("ueba.import_users.started"))
				{
					TechnicianAudit.recordTechnicianLogonAudit(loginId, initiator, hostName,
							TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.DOMAIN_SYNC,
							TechinicianAuditStatus.STARTED, "ueba.techAudit.details.domain_sync_initiated",
							domainName);
				}
				else if (status.equalsIgnoreCase("ueba.import_users.completed"))
				{
					TechnicianAudit.recordTechnicianLogonAudit(loginId, initiator, hostName,
							TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.DOMAIN_SYNC,
							TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.domain_sync_completed",
							domainName);
				}
				else
				{
					// Any status other than started or completed is audited as a failure, with the
					// status text passed as extra detail.
					TechnicianAudit.recordTechnicianLogonAudit(loginId, initiator, hostName,
							TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.DOMAIN_SYNC,
							TechinicianAuditStatus.FAILED, "ueba.techAudit.details.domain_sync_failed",
							domainName, status);
				}
			}

			// Example: status "bad credentials" is stored as a JSON object with status
			// "ueba.import_users.failed" and errorMsg "bad credentials". The started and completed
			// keys are stored as plain text.
			if (!(status.equalsIgnoreCase("ueba.import_users.started")
					|| status.equalsIgnoreCase("ueba.import_users.completed")))
			{
				JSONObject statusObj = new JSONObject().put("status", "ueba.import_users.failed").put(
						"errorMsg", status);
				status = statusObj.toString();
			}
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"),
					domainId, QueryConstants.EQUAL);
			UpdateQuery upquery = new UpdateQueryImpl("UEBAConfiguredDomains");
			upquery.setUpdateColumn("LAST_SYNC_STATUS", status);
			upquery.setCriteria(criteria);
			Persistence per = CommonUtil.getPersistence();
			per.update(upquery);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
    
    
    }
