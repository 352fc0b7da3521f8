/*
 * Checks the disk-space settings calls against the running test server. The storage summary and
 * the directory tree must describe the server's home under target/test-server-home, and a report
 * request with no end time must store its disk-usage sample under a real timestamp.
 */
package com.zoho.za.ueba.client.api.settings.diskspaceanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.reports.ReportTestSupport;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The disk use of the installation and its directory tree. */
class DiskSpaceAnalysisAPITest
{
	@Test
	void storageAndDirectoryTreeOfTheInstallation() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// The server is expected to run from this directory, so its absolute path is what the
		// storage summary reports for the installation directory and uses as the prefix of its
		// entries.
		String home = new File("target/test-server-home").getAbsolutePath();
		JSONObject storage = new JSONObject(browser.get("/RestAPI/WC/DiskSpaceAnalysis?mTCall=getDiskStorageInfo&noCache=true").body());
		JSONObject installation = storage.getJSONObject("installationDir");
		assertEquals(home, installation.getString("description"));
		assertTrue(installation.getJSONArray("details").toString().contains(home + "/logs"), installation.toString());
		assertTrue(storage.getJSONObject("installationDrive").getJSONObject("size").has("free"));

		// An empty directoryPath lists the top level; the paths in the answer are relative to the
		// home and start with a slash, as "/logs" shows.
		JSONArray top = new JSONArray(browser.get("/RestAPI/WC/DiskSpaceAnalysis?mTCall=getDirectoryTreeInfo&directoryPath=").body());
		assertTrue(top.toString().contains("\"path\":\"/logs\""), top.toString());
		JSONArray conf = new JSONArray(browser.get("/RestAPI/WC/DiskSpaceAnalysis?mTCall=getDirectoryTreeInfo&directoryPath=/webapps").body());
		assertTrue(conf.toString().contains("\"path\":\"/webapps/analytics\""), conf.toString());
	}

	@Test
	void aReportWithoutEndTimeStoresItsSampleUnderTheCurrentTime() throws Exception
	{
		// Taken before the call, so every sample that call stores must carry a timestamp at or
		// after it.
		long before = System.currentTimeMillis();
		TestServer.signIn("admin", "admin").get("/RestAPI/WC/DiskSpaceAnalysis?mTCall=getDiskSpaceReport&startTime=0&unit=GB&getLatest=true");
		assertEquals(0L, ReportTestSupport.query("SELECT COUNT(*) AS n FROM DiskUsageTimeseries WHERE TIMESTAMP IS NULL").get(0).getLong("n"));
		assertTrue(ReportTestSupport.query("SELECT COUNT(*) AS n FROM DiskUsageTimeseries WHERE TIMESTAMP >= ?", before).get(0).getLong("n") > 0);
	}
}
