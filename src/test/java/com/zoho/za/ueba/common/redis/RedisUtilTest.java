package com.zoho.za.ueba.common.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.common.util.GeneralUtil;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The program's own Redis (started by UEBAService through RedisUtil) is stopped and started again
 * through RedisUtil: the shutdown ends the process, the start brings up a new redis-server that
 * takes the password the program set and answers on the configured port. The shared server is left
 * running.
 */
public class RedisUtilTest
{
	@Test
	public void stopsAndStartsTheServer() throws Exception
	{
		TestServer.start();
		// Polls once a second for up to 240 s, since the server brings Redis up on its own.
		long deadline = System.currentTimeMillis() + 240000L;
		while (!RedisUtil.checkServerStatus() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(1000L);
		}
		assertTrue(RedisUtil.checkServerStatus(), "Redis is up before the test");
		// The running process's id, kept in SystemParams; a restart must record a different one.
		String firstPid = GeneralUtil.getSysParams("REDIS_PID");
		int port = RedisUtil.port;
		try
		{
			RedisUtil.checkAndShutdownIfAlreadyRunning(true);
			assertFalse(RedisUtil.checkServerStatus());
			assertTrue(RedisUtil.isPortFree(port), "the port is released");
			// The handle is null if the process is already gone; otherwise it waits up to 10 s for
			// it to end.
			ProcessHandle first = ProcessHandle.of(Long.parseLong(firstPid)).orElse(null);
			long end = System.currentTimeMillis() + 10000L;
			while (first != null && first.isAlive() && System.currentTimeMillis() < end)
			{
				Thread.sleep(200L);
			}
			assertFalse(first != null && first.isAlive(), "the process has ended");
		}
		finally
		{
			// In finally, so the shared server gets Redis back even when an assertion above fails.
			RedisUtil.startServer();
		}
		assertTrue(RedisUtil.checkServerStatus());
		assertEquals(port, RedisUtil.port);
		assertNotEquals(firstPid, GeneralUtil.getSysParams("REDIS_PID"));
		Jedis jedis = RedisUtil.getJedisConnection();
		try
		{
			// A write and read on the new process show it answers the connections the pool hands
			// out.
			jedis.set("t7:redis-restart", "ok");
			assertEquals("ok", jedis.get("t7:redis-restart"));
		}
		finally
		{
			jedis.del("t7:redis-restart");
			// Deleted before the connection goes back to the pool.
			JedisPoolHandler.returnRedis(jedis);
		}
	}
}
