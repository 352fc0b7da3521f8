/*
 * Drives the admin password reset end to end. It breaks the admin account three ways (an
 * overwritten stored password, LOCKED status and the default-password flag set to false) and
 * confirms sign-in fails. It then runs the reset tool against the test server home and checks its
 * exit code and printed message, the restored status and flag, and a fresh sign-in with the
 * default credentials.
 */
package com.zoho.za.ueba.client.admin;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.server.memory.MemoryConfigTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The password reset tool (main entry point, run in its own JVM as the host script does): admin signs in with "admin" again. */
class ResetUEBAPasswordTest
{
	@Test
	void adminPasswordIsResetAndTheAccountActivated() throws Exception
	{
		TestServer.start();
		// The stored password is overwritten in the table so the known credentials stop working;
		// the subquery matches every account of the login named admin.
		update("UPDATE AaaPassword SET PASSWORD = 'forgotten' WHERE ACCOUNT_ID IN (SELECT a.ACCOUNT_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = 'admin')");
		update("UPDATE AaaUserStatus SET STATUS = 'LOCKED' WHERE USER_ID = (SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin')");
		update("UPDATE SystemParams SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'IS_DEFAULT_PASSWORD'");
		// This precondition matters: without it, the successful sign-in at the end would prove
		// nothing about the reset.
		assertFalse(TestServer.signIn("admin", "admin").isSignedIn());

		File home = new File("target/test-server-home").getAbsoluteFile();
		// The tool is given the test server home, and its output is read from out.txt in that same
		// directory.
		int exit = MemoryConfigTest.runMain(ResetUEBAPassword.class.getName(), home.toPath());
		String out = Files.readString(home.toPath().resolve("out.txt"));
		// The captured output serves as the failure message, so a nonzero exit shows what the tool
		// printed.
		assertEquals(0, exit, out);
		assertTrue(out.contains("Password Changed to 'admin'"), out);
		assertEquals("ACTIVE", query("SELECT STATUS FROM AaaUserStatus WHERE USER_ID = (SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin')"));
		assertEquals("true", query("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'IS_DEFAULT_PASSWORD'"));
		assertTrue(TestServer.signIn("admin", "admin").isSignedIn());
	}
}
