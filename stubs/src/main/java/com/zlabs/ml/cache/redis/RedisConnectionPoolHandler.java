// Stand-in for the ML library's Redis connection pool (Jedis): the pool the model store reads and
// writes models through while Redis is up.
package com.zlabs.ml.cache.redis;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisConnectionPoolHandler
{
	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	private static final int TIMEOUT_MILLIS = 5000;

	private static JedisPool pool;
	private static String host;
	private static int port;
	private static JedisPoolConfig poolConfig;

	private RedisConnectionPoolHandler()
	{
	}

	public static synchronized void init(String redisHost, int redisPort, int maxActive, int maxIdle, int minIdle)
	{
		closePool();
		host = redisHost == null ? "127.0.0.1" : redisHost;
		port = redisPort;
		poolConfig = new JedisPoolConfig();
		poolConfig.setMaxTotal(maxActive);
		poolConfig.setMaxIdle(maxIdle);
		poolConfig.setMinIdle(minIdle);
		pool = createPool(RedisParameters.getRedisPassword());
		LOGGER.log(Level.INFO, "ML Redis pool created for {0}:{1}", new Object[] { host, port });
	}

	private static JedisPool createPool(String password)
	{
		if (password == null || password.isEmpty())
		{
			return new JedisPool(poolConfig, host, port, TIMEOUT_MILLIS);
		}
		return new JedisPool(poolConfig, host, port, TIMEOUT_MILLIS, password);
	}

	/**
	 * A connection from the pool, or null when the pool is not set up. When the server has no
	 * password while one was configured, the pool is rebuilt without it.
	 */
	public static synchronized Jedis getResource()
	{
		if (pool == null)
		{
			return null;
		}
		try
		{
			return pool.getResource();
		}
		catch (Exception e)
		{
			String message = String.valueOf(e.getMessage()) + (e.getCause() == null ? "" : String.valueOf(e.getCause().getMessage()));
			if (message.contains("AUTH") && RedisParameters.getRedisPassword() != null)
			{
				pool.close();
				pool = createPool(null);
				return pool.getResource();
			}
			throw e;
		}
	}

	public static synchronized boolean isInitialized()
	{
		return pool != null;
	}

	public static synchronized void closePool()
	{
		if (pool != null)
		{
			try
			{
				pool.close();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Closing the ML Redis pool failed", e);
			}
			pool = null;
		}
	}
}
