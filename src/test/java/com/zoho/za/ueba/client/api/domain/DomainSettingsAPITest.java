/*
 * Runs the domain settings endpoints end to end against the local directory server that
 * DirectoryFixture starts, checking both the JSON answers and the database. The first test adds
 * corp.local, waits for its first sync and checks the imported users, the daily schedule and its
 * task. It then makes the schedule fall due to force a second sync, tries a bad edit and a
 * duplicate add, and deletes the domain. Each test adds and deletes its own corp.local, since a
 * second add of that name is refused.
 */
package com.zoho.za.ueba.client.api.domain;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.server.adsync.photosync.PhotoSync;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A domain added against the local directory server, its users imported by the sync and by its schedule, then edited and deleted. */
class DomainSettingsAPITest
{
	/**
	 * Each endpoint is chosen by appending its mTCall name to this prefix.
	 */
	private static final String API = "/RestAPI/WC/DomainSettings?mTCall=";

	@Test
	void addedDomainImportsTheDirectoryUsers() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		long domainId = DirectoryFixture.addDomain(browser);
		// addDomain has already waited until the status no longer ends in started, so this reads
		// the sync's final status.
		assertEquals("ueba.import_users.completed", query("SELECT LAST_SYNC_STATUS FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId));

		JSONObject users = new JSONObject(browser.post(API + "getUsers", Map.of("req",
			new JSONObject().put("domainId", domainId).put("popupTableInputParams", new JSONObject()).toString())).body());
		String names = users.getJSONObject("tableData").getJSONArray("tableDataList").toString();
		assertTrue(names.contains("alice archer") && names.contains("bob builder"), names);
		// Three users in all; two of them are checked by name.
		assertEquals(3, users.getJSONObject("tableInputParams").getInt("totalCount"));

		JSONObject table = new JSONObject(browser.post(API + "getDomainUsers", Map.of("domainId", String.valueOf(domainId))).body());
		assertTrue(table.getJSONObject("rowdetails").toString().contains("alice"), table.toString());

		// The chosen daily schedule (01:30) runs the domain sync task.
		Object scheduleId = query("SELECT SYNC_SCHEDULE_ID FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId);
		// The schedule id is taken from the domain row and followed through Scheduled_Task to the
		// class of the task it runs.
		assertEquals("com.zoho.za.ueba.common.scheduler.DomainSyncScheduleTask", query("SELECT t.CLASS_NAME FROM Scheduled_Task s JOIN TaskEngine_Task t ON t.TASK_ID = s.TASK_ID WHERE s.SCHEDULE_ID = ?", scheduleId));
		// Time of day is held in minutes past midnight: 01:30 is 1 * 60 + 30 = 90.
		assertEquals(90L, ((Number) query("SELECT TIME_OF_DAY FROM Calendar WHERE SCHEDULE_ID = ?", scheduleId)).longValue());
		JSONObject schedule = new JSONObject(browser.post(API + "getDomainFormData", Map.of("domainId", String.valueOf(domainId))).body()).getJSONObject("scheduleInfo");
		assertEquals("daily 01:30", schedule.getString("sync_freq") + " " + schedule.getString("sync_hr") + ":" + schedule.getString("sync_min"));
		String domains = browser.post(API + "getConfiguredDomains", Map.of("req", "{}")).body();
		assertTrue(domains.contains("\"corp.local\"") && domains.contains("\"LAST_SYNC_TIME\""), domains);
		// the primary group's members, found by the group's SID
		assertEquals(3L, ((Number) query("SELECT COUNT(*) FROM UEBADomainGroupMemberDetails m JOIN UEBADomainGroupDetails g ON g.GROUP_ID = m.GROUP_ID WHERE g.SAMACCOUNT_NAME = 'domain users'")).longValue());

		// With the domain listed as active and its sync already done, the answer has no active
		// syncs, a success notice naming the domain and an emptied active list.
		JSONObject active = new JSONObject(browser.post(API + "getActiveSyncCount", Map.of("req",
			new JSONObject().put("activeList", new JSONArray().put(String.valueOf(domainId))).put("activePhotoSyncList", new JSONArray()).toString())).body());
		assertEquals(0, active.getInt("active"));
		assertEquals("Domain sync completed for corp.local", active.getString("notifySuccessMsg"));
		assertEquals(0, active.getJSONArray("activeList").length());

		// When the schedule falls due, the task engine runs the domain's sync again.
		long lastSync = ((Timestamp) query("SELECT LAST_SYNC_TIME FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId)).getTime();
		// Moving the schedule's next run to one second in the past makes the task engine run it
		// now instead of at 01:30.
		update("UPDATE Task_Input SET SCHEDULE_TIME = LOCALTIMESTAMP - INTERVAL '1 second' WHERE SCHEDULE_ID = ?", scheduleId);
		long deadline = System.currentTimeMillis() + 40000L;
		// Polls every half second for up to 40 seconds until the last sync time moves. The
		// assertion after the loop catches a timeout.
		while (System.currentTimeMillis() < deadline && ((Timestamp) query("SELECT LAST_SYNC_TIME FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId)).getTime() == lastSync)
		{
			Thread.sleep(500L);
		}
		assertTrue(((Timestamp) query("SELECT LAST_SYNC_TIME FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId)).getTime() > lastSync);
		// Waits for the rerun to leave the started status, then checks that it completed.
		assertEquals("ueba.import_users.completed", DirectoryFixture.waitForSync(domainId));

		// freq is null, so the form has no schedule. The wrong password makes the edit fail with a
		// status message key.
		JSONObject edited = new JSONObject(browser.post(API + "editDomain", Map.of("req", DirectoryFixture.domainReq("wrong", null))).body());
		assertFalse(edited.getBoolean("isSuccess"));
		assertEquals("ueba.import_users.err_msg_invalid_passwor", edited.getString("statusMsg"));
		JSONObject again = new JSONObject(browser.post(API + "addDomain", Map.of("req", DirectoryFixture.domainReq("Passw0rd!", null))).body());
		assertEquals("ueba.domain_confg.domain.already_configured", again.getString("statusMsg"));

		// deleteDomain retries for as long as the photo sync that follows a sync refuses the
		// deletion.
		JSONObject deleted = DirectoryFixture.deleteDomain(browser, domainId);
		assertTrue(deleted.getBoolean("isSuccess"), deleted.toString());
		// Deleting removes the domain row, its schedule and its per-domain user table. to_regclass
		// answers null for a table that does not exist.
		assertNull(query("SELECT DOMAIN_ID FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId));
		assertNull(query("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_ID = ?", scheduleId));
		assertNull(query("SELECT to_regclass('uebaaduserdetails_" + domainId + "')"));
	}

	@Test
	void domainIsDeletedOnceItsSyncEnds() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		long domainId = DirectoryFixture.addDomain(browser);
		// The photo sync after the import reads the controller the sync used, then ends.
		assertEquals("Completed", DirectoryFixture.waitForPhotoSync(domainId));

		// The photo sync has already ended here, so one delete request is expected to succeed
		// without retries.
		JSONObject deleted = new JSONObject(browser.post(API + "deleteDomain", Map.of("domainId", String.valueOf(domainId))).body());
		assertTrue(deleted.getBoolean("isSuccess"), deleted.toString());
		JSONObject domains = new JSONObject(browser.post(API + "getConfiguredDomains", Map.of("req", "{}")).body());
		assertFalse(domains.getJSONArray("tableDataList").toString().contains("corp.local"), domains.toString());
	}

	@Test
	void photoSyncWithoutAStoredControllerFails() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		long domainId = DirectoryFixture.addDomain(browser);
		assertEquals("Completed", DirectoryFixture.waitForPhotoSync(domainId));
		// with no controller stored for the domain, the photo sync fails and leaves the next run free
		update("UPDATE ADSADSyncResults SET COOKIE_DC_NAME = NULL");
		// Called directly rather than through the scheduler, so the status can be read straight
		// after it returns.
		PhotoSync.getUserPhoto(domainId);
		assertEquals("Failed", query("SELECT PHOTO_SYNC_STATUS FROM UEBAConfiguredDomains WHERE DOMAIN_ID = ?", domainId));
		// The failed photo sync must not block deletion, and removing the domain lets the other
		// tests add corp.local again.
		assertTrue(DirectoryFixture.deleteDomain(browser, domainId).getBoolean("isSuccess"));
	}
}
