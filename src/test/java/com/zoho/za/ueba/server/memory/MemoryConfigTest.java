/*
 * Runs the memory tool's main method in a separate JVM against a temporary home that holds small
 * wrapper.conf, product.conf and run.bat files, then reads them back to compare the new maximum
 * heap with the machine's RAM. runMain is also used by SecureDatabaseTest, so its arguments and
 * exit-code result are shared.
 */
package com.zoho.za.ueba.server.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The memory tool (main entry point): sets the maximum heap to a third of the RAM in wrapper.conf and run.bat, keeping a backup. */
public class MemoryConfigTest
{
	public static int runMain(String className, Path home) throws Exception
	{
		// The child uses the running JVM's java binary and class path and gets the home directory
		// as three system properties. Its stdout and stderr are merged into out.txt in that home,
		// which the assertions print on failure.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
			"-Dproduct.home=" + home, "-Dserver.home=" + home, "-Dserver.dir=" + home, className).redirectErrorStream(true).redirectOutput(home.resolve("out.txt").toFile()).start();
		// Blocks with no timeout and returns the child's exit code.
		return process.waitFor();
	}

	@Test
	void heapIsSetFromTheSystemMemory(@TempDir Path home) throws Exception
	{
		Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("bin"));
		Files.writeString(home.resolve("conf/wrapper.conf"), "wrapper.java.initmemory = 64\nwrapper.java.maxmemory = 64\n");
		Files.writeString(home.resolve("conf/product.conf"), "product.processor_architecture=64\n");
		Files.writeString(home.resolve("bin/run.bat"), "@echo off\nset JAVA_OPTS= -Xmx64m %JAVA_OPTS%\n");
		assertEquals(0, runMain(MemoryConfig.class.getName(), home), Files.readString(home.resolve("out.txt")));

		// Total physical memory in bytes divided by 1048576 gives MB. With 16 GiB that is 16384,
		// and the integer division below makes 5461.
		long ramMB = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024 * 1024);
		long expected = ramMB / 3;
		String conf = Files.readString(home.resolve("conf/wrapper.conf"));
		// Only the maximum changes; the initial 64 must stay.
		assertTrue(conf.contains("wrapper.java.maxmemory = " + expected) && conf.contains("wrapper.java.initmemory = 64"), conf + Files.readString(home.resolve("out.txt")));
		assertTrue(Files.readString(home.resolve("bin/run.bat")).contains("set JAVA_OPTS= -Xmx" + expected + "m %JAVA_OPTS%"));
		// The backup keeps the file as it was before the run.
		assertTrue(Files.readString(home.resolve("backUp/wrapper.conf")).contains("wrapper.java.maxmemory = 64"));
	}
}
