/*
 * Asks the server to build a support archive of its logs and checks that the named zip exists
 * under the test server home's logs/archive folder with a server0.log entry. It then downloads the
 * archive and checks the attachment header and the zip signature.
 */
package com.zoho.za.ueba.client.api.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** The support archive of the server's logs, made and downloaded. */
class SupportAPITest
{
	@Test
	void createLogZipsTheServerLogsAndGetLogFileDownloadsIt() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// createLog answers with the archive's bare file name, which is trimmed before being used
		// both as the path and in the expected header.
		String name = browser.get("/RestAPI/WC/Support?mTCall=createLog").body().trim();
		File zip = new File("target/test-server-home/logs/archive", name);
		assertTrue(zip.isFile(), name);
		try (ZipFile entries = new ZipFile(zip))
		{
			assertNotNull(entries.stream().filter(e -> e.getName().endsWith("server0.log")).findFirst().orElse(null));
		}
		HttpResponse<String> download = browser.get("/RestAPI/WC/Support?mTCall=getLogFile");
		assertEquals(200, download.statusCode());
		assertEquals("attachment; filename=" + name, download.headers().firstValue("Content-Disposition").orElse(""));
		// "PK" is the signature at the start of every ZIP local file header.
		assertTrue(download.body().startsWith("PK"), download.body());
	}
}
