/*
 * Runs the first-install tool twice through MemoryConfigTest.runMain on a temporary home with an
 * empty conf directory, and checks the tag it leaves in customer-config.xml.
 */
package com.zoho.za.ueba.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.server.memory.MemoryConfigTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first-install tool (main entry point): writes a random 16-character ECTag to conf/customer-config.xml, once. */
class SecureDatabaseTest
{
	@Test
	void ecTagIsWrittenOnceAndKept(@TempDir Path home) throws Exception
	{
		Files.createDirectories(home.resolve("conf"));
		Path config = home.resolve("conf/customer-config.xml");
		// The exit code is not checked here; only the file's content is.
		MemoryConfigTest.runMain(SecureDatabase.class.getName(), home);
		String first = Files.readString(config);
		// Captures the tag value, limited to ASCII letters and digits.
		Matcher tag = Pattern.compile("name=\"ECTag\" value=\"([A-Za-z0-9]*)\"").matcher(first);
		assertTrue(tag.find(), first);
		String value = tag.group(1);
		assertEquals(16, value.length(), first);

		MemoryConfigTest.runMain(SecureDatabase.class.getName(), home);
		// A second run must leave the file unchanged, so the tag is not regenerated.
		assertEquals(first, Files.readString(config));
	}
}
