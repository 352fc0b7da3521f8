package com.zoho.za.ueba.client.api.support;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** H14: the support archive of the server's logs. */
class SupportAPITest
{
	@Test
	void createLogZipsTheServerLogs() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		String path = browser.get("/RestAPI/WC/Support?mTCall=createLog").body().trim();
		File zip = new File(path);
		assertTrue(zip.isFile() && zip.getParentFile().getName().equals("archive"), path);
		try (ZipFile entries = new ZipFile(zip))
		{
			assertNotNull(entries.stream().filter(e -> e.getName().endsWith("server0.log")).findFirst().orElse(null));
		}
	}
}
