/*
 * Fetches user photos through NativeManager into the web assets folder and records each user's
 * image path in the per-domain table UEBAADUserDetails_<domainId>. syncUserPhotos reads the
 * domain's UEBAConfiguredDomains row through getPhotoSyncInfo and does nothing while
 * PHOTO_SYNC_STATUS is "Started". Otherwise it runs a full per-GUID scan when no full-sync time is
 * stored, or an incremental search that resumes from a stored cookie. Both paths set the status to
 * "Started" first and end with "Completed" or "Failed", and a successful run stores the cookie the
 * next incremental run starts from. Every method logs its exceptions instead of rethrowing them.
 */
package com.zoho.za.ueba.server.adsync.photosync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.server.adsync.NativeManager;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.adsync.SyncUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class PhotoSync {

	/**
	 * Photo directory under the server.dir system property, ending with a separator; if that
	 * property is unset, string concatenation makes the path begin with "null".
	 */
	public static String photoPath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "analytics" + File.separator + "assets" + File.separator + "images" + File.separator;

	public static void syncUserPhotos(Long domainId) {
		try {
			LogWriter.GENERAL.info("In syncUserPhotos");
			JSONObject syncInfo = getPhotoSyncInfo(domainId);
			// optString turns an absent status into "", so a domain with no row is not treated as
			// running; the comparison ignores case.
			if(!syncInfo.optString("PHOTO_SYNC_STATUS", "").equalsIgnoreCase("Started")) {
				// org.json drops a key put with a null value, so a null or missing full-sync time
				// takes the full-scan path.
				if(syncInfo.opt("LAST_FULL_PHOTO_SYNC_TIME") == null) {	
					getUserPhoto(domainId);
				} else {
					getUserPhotoInc(domainId, syncInfo.opt("COOKIE_VALUE"));	
				}
			} else {
				LogWriter.GENERAL.info("In syncUserPhotos() : skipping since sync already running");
			}
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Returns an empty object when the domain has no row or the query throws, which is why callers
	 * read its keys with opt and optString.
	 */
	public static JSONObject getPhotoSyncInfo(Long domainId) {
		JSONObject obj = new JSONObject();
		try {
			SelectQuery domainQuery = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
			domainQuery.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "*"));
			Criteria sourceCriteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, 0);
			domainQuery.setCriteria(sourceCriteria);
			DataObject domObj = CommonUtil.getPersistence().get(domainQuery);
			if (!domObj.isEmpty()) {
				Row row = domObj.getFirstRow("UEBAConfiguredDomains");
				obj.put("COOKIE_VALUE", row.get("COOKIE_VALUE"));
				obj.put("LAST_FULL_PHOTO_SYNC_TIME", row.get("LAST_FULL_PHOTO_SYNC_TIME"));
				obj.put("PHOTO_SYNC_STATUS", row.get("PHOTO_SYNC_STATUS"));
				obj.put("LAST_SYNC_STATUS", row.get("LAST_SYNC_STATUS"));
			}
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return obj;
	}

	/**
	 * On success, records the full-sync time and copies the current cookie into the domain row, so
	 * later calls to syncUserPhotos switch to getUserPhotoInc.
	 */
	public static void getUserPhoto(Long domainId) {
		Properties domainDetails = null;
		String domainName;
		String domainUserName;
		String password;
		Object dc;
		String dcName = "";
		try {
			Boolean isSuccess = true;
			LogWriter.GENERAL.info("In getUserPhoto");
			LogWriter.GENERAL.info("domainId :" + domainId+"StartTime: "+System.currentTimeMillis());
			// Set before any lookup so that a syncUserPhotos call arriving meanwhile skips this
			// domain; each path below replaces it with "Completed" or "Failed".
			SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Started");
			domainDetails = GetDomainDetails.getConfiguredValues(domainId);
			domainName = domainDetails.getProperty("DOMAIN_NAME");
			domainUserName = domainDetails.getProperty("USER_NAME");
			password = domainDetails.getProperty("PASSWORD");

			dc = SyncUtil.getColumnValue(domainName,"COOKIE_DC_NAME");
			// With no stored domain controller name, nothing is scanned and the status is set to
			// "Failed".
			if (dc!=null){
				dcName = dc.toString();
				String adUserDetailsTable = "UEBAADUserDetails_"+domainId;
				SelectQuery query = new SelectQueryImpl(Table.getTable(adUserDetailsTable));
				query.addSelectColumn(Column.getColumn(adUserDetailsTable, "*"));
				Criteria deleteCriteria = new Criteria(Column.getColumn(adUserDetailsTable, "IS_DELETED"), false, 0);
				query.setCriteria(deleteCriteria);
				
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				if(!dataObj.isEmpty()){
					Iterator iter = dataObj.getRows(adUserDetailsTable);
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						// The search filter uses the encoded GUID from encodeObjectGUID, while the
						// native call also receives the braced text form built on the next lines.
						String objectGuid = row.get("OBJECT_GUID").toString();
						String encGuid =  SyncUtil.encodeObjectGUID(objectGuid);
						objectGuid = "{"+objectGuid+"}";
						String searchQuery = "(objectGUID="+encGuid+")";
						Properties photoProp = NativeManager.GetUsersWithPhoto(domainName, domainUserName, password, dcName, objectGuid, searchQuery, photoPath);
						// retry once when the domain controller could not be reached
						if(photoProp.get("ERR_MSG") != null && photoProp.get("ERR_MSG").toString().equalsIgnoreCase("Could not connect")) {
							photoProp = NativeManager.GetUsersWithPhoto(domainName, domainUserName, password, dcName, objectGuid, searchQuery, photoPath);
							if(photoProp.get("ERR_MSG") != null && photoProp.get("ERR_MSG").toString().equalsIgnoreCase("Could not connect")) {
								SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Failed");
								isSuccess = false;
								// Leaving the loop leaves the remaining users unscanned, and with
								// isSuccess false no sync time or cookie is stored, so the next
								// run is again a full scan.
								break;
							}
						}
						if (photoProp.get("PHOTO_PATH")!=null){
							// This local variable shadows the static photoPath field only inside
							// this block.
							String photoPath = photoProp.get("PHOTO_PATH").toString();
							// Keeps the path from the separator before "assets", e.g.
							// ".../analytics/assets/images/a.jpg" becomes "/assets/images/a.jpg";
							// with no "assets" the index is -2, substring throws, and the catch
							// marks the run "Failed".
							photoPath = photoPath.substring(photoPath.indexOf("assets")-1);
							row.set("IMAGE_PATH", photoPath);
							dataObj.updateRow(row);
							// Each changed row is written immediately, so photos found before a
							// later failure keep their paths.
							CommonUtil.getPersistence().update(dataObj);
						}
					}
				}
				if(isSuccess){
					SyncInitiator.updateLastSyncTime(domainId, "LAST_FULL_PHOTO_SYNC_TIME");
					SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Completed");
					String cookie = SyncUtil.getColumnValue(domainName,"COOKIE_VALUE").toString();
					updateCookie(domainId, cookie);
				}
			} else {
				SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Failed");
			}
			LogWriter.GENERAL.info("EndTIme: " + System.currentTimeMillis());
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS","Failed");
		}
	}
	
	/**
	 * Makes a single native search over objectClass=user, passes the decoded cookie, and gets back
	 * photos for the returned users together with a new cookie.
	 */
	public static void getUserPhotoInc(Long domainId, Object cookieValue) {
		Properties domainDetails = null;
		String domainName;
		String domainUserName;
		String password;
		String dcName;
		try {
			Boolean isSuccess = true;
			LogWriter.GENERAL.info("In getUserPhotoInc");
			LogWriter.GENERAL.info("domainId :" + domainId+"StartTime: "+System.currentTimeMillis());
			SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Started");

			domainDetails = GetDomainDetails.getConfiguredValues(domainId);
			domainName = domainDetails.getProperty("DOMAIN_NAME");
			domainUserName = domainDetails.getProperty("USER_NAME");
			password = domainDetails.getProperty("PASSWORD");

			dcName = SyncUtil.getColumnValue(domainName,"COOKIE_DC_NAME").toString();
			String searchQuery = "(objectClass=user)";
			
			// An absent or empty stored cookie falls back to the COOKIE_VALUE column that SyncUtil
			// holds for the domain name.
			String cookie = cookieValue == null ? "" : cookieValue.toString();
			if(cookie == null || cookie.isEmpty()) {
				cookie = SyncUtil.getColumnValue(domainName,"COOKIE_VALUE").toString();
			}
			// cookie is stored as the text form of an int array, e.g. "[1, 2, 3]"
			String[] cookieItems = cookie.replaceAll("\\[", "").replaceAll("\\ ", "").replaceAll("\\]", "").split(",");
			// Example: "[12, 0, 7]" loses its brackets and spaces, becomes "12,0,7", and parses to
			// {12, 0, 7}; an empty or non-numeric item makes parseInt throw, which sets the status
			// to "Failed".
			int[] tempCookie = new int[cookieItems.length]; 
			for(int i=0; i<cookieItems.length; i++) tempCookie[i] = Integer.parseInt(cookieItems[i]);
			Properties photoProp = NativeManager.GetUsersWithPhotoInc(domainName, domainUserName, password, dcName, searchQuery, tempCookie, 0L, photoPath);
			LogWriter.GENERAL.info("photoProp: "+photoProp);
			// retry once when the domain controller could not be reached
			if(photoProp.get("ERR_MSG") != null && photoProp.get("ERR_MSG").toString().equalsIgnoreCase("Could not connect")) {
				photoProp = NativeManager.GetUsersWithPhotoInc(domainName, domainUserName, password, dcName, searchQuery, tempCookie, 0L, photoPath);
				if(photoProp.get("ERR_MSG") != null && photoProp.get("ERR_MSG").toString().equalsIgnoreCase("Could not connect")) {
					SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Failed");
					isSuccess = false;
				}
			}
			// After a second failed connection nothing is written and the old cookie stays, so the
			// next run resumes from the same point.
			if(isSuccess) {
				if(photoProp.get("userPhotos") != null) {
					ArrayList<Properties> userPhotos = (ArrayList<Properties>)photoProp.get("userPhotos");
					for(Properties props : userPhotos) {
						String photoPath = props.get("PHOTO_PATH").toString();
						// Only paths that contain "assets" are trimmed to their web-relative form;
						// any other path is stored in full.
						if(photoPath.contains("assets")) photoPath = photoPath.substring(photoPath.indexOf("assets")-1);
						updateUserPhoto(domainId, props.get("OBJECT_GUID").toString(), photoPath);
					}
				}
				if(photoProp.get("COOKIE") != null) {
					int[] temp = (int[])photoProp.get("COOKIE");
					// Arrays.toString yields the "[a, b, c]" form that the parsing above reads
					// back on the next run.
					String resultCookie =  Arrays.toString(temp);
					updateCookie(domainId, resultCookie);
				}
				// Marked "Completed" even when the result has no photos and no cookie.
				SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Completed");
			}
			LogWriter.GENERAL.info("EndTIme: " + System.currentTimeMillis());
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			SyncInitiator.updateLastSyncStatus(domainId, "PHOTO_SYNC_STATUS", "Failed");
		}
	}

	/**
	 * Braces are removed first, e.g. "{ab-12}" becomes "ab-12", and IMAGE_PATH is set on every row
	 * whose OBJECT_GUID equals the result.
	 */
	public static void updateUserPhoto(Long domainId, String guid, String imagePath) {
		try {
			guid = guid.replaceAll("[{}]", "");
			String adUserDetailsTable = "UEBAADUserDetails_"+domainId;
			Criteria criteria = new Criteria(Column.getColumn(adUserDetailsTable, "OBJECT_GUID"), guid, 0);
			UpdateQuery upquery = new UpdateQueryImpl(adUserDetailsTable);
			upquery.setUpdateColumn("IMAGE_PATH", imagePath);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Overwrites COOKIE_VALUE on the domain row; a failure is only logged, so the caller's status
	 * is unaffected.
	 */
	public static void updateCookie(Long domainId, String cookie) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, 0);
			UpdateQuery upquery = new UpdateQueryImpl("UEBAConfiguredDomains");
			upquery.setUpdateColumn("COOKIE_VALUE", cookie);
			upquery.setCriteria(criteria);
			CommonUtil.getPersistence().update(upquery);
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Returns "" when no row has this ENTITY_ID or the lookup throws; otherwise it returns the
	 * first matching OBJECT_GUID.
	 */
	public static String getObjectGUID(Long entityId,Long domainId){
		String guid = "";
		try {
			String tableName = "UEBAADUserDetails_" +domainId;
			Criteria criteria = new Criteria(Column.getColumn(tableName, "ENTITY_ID"), entityId, 0);
			DataObject dobj = CommonUtil.getPersistence().get(tableName, criteria);
			if (!dobj.isEmpty()) {
				guid = dobj.getFirstValue(tableName, "OBJECT_GUID").toString();
			}
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return guid;
	}
}
