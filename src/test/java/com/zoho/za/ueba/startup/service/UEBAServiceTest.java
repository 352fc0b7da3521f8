package com.zoho.za.ueba.startup.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.redis.RedisUtil;

import java.util.concurrent.Callable;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.junit.jupiter.api.Test;

/**
 * UEBAService.start, as the host runs it when the program comes up, brings up the three servers it
 * starts as child processes: Elasticsearch answers cluster health through ESUtil's client, Redis
 * passes RedisUtil's process and PING check, and the ActiveMQ broker accepts ActiveMQUtil's
 * signed-in connection.
 */
public class UEBAServiceTest
{
	/** How long the servers may take to come up after the web server answers. */
	private static final long DEADLINE_MILLIS = 240000L;

	@Test
	public void theServersItStartsAnswer() throws Exception
	{
		TestServer.start();

		// A YELLOW status passes; only RED fails.
		ClusterHealthResponse health = waitFor(() -> ESUtil.getRestHighLevelClient().cluster().health(new ClusterHealthRequest(), RequestOptions.DEFAULT));
		assertEquals("UEBA-CLUSTER", health.getClusterName());
		assertNotEquals(ClusterHealthStatus.RED, health.getStatus());

		// false is mapped to null so waitFor keeps polling; returning false would end the wait at
		// once and fail the assertion.
		assertTrue(waitFor(() -> RedisUtil.checkServerStatus() ? Boolean.TRUE : null), "Redis is up");
		assertTrue(waitFor(() -> ActiveMQUtil.checkActiveMQConnection() ? Boolean.TRUE : null), "the broker is up");
	}

	/** Polls until the call answers something other than null or an exception, or the deadline passes. */
	static <T> T waitFor(Callable<T> call) throws Exception
	{
		// Each call gets its own deadline, so the three waits together may take up to three times
		// DEADLINE_MILLIS.
		long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
		Exception last = null;
		while (System.currentTimeMillis() < deadline)
		{
			try
			{
				T answer = call.call();
				if (answer != null)
				{
					return answer;
				}
			}
			catch (Exception e)
			{
				last = e;
			}
			Thread.sleep(1000L);
		}
		// The last exception becomes the cause. It is null when the call only ever answered null.
		throw new AssertionError("no answer within " + DEADLINE_MILLIS / 1000 + " s", last);
	}
}
