/*
 * Keeps one process-wide Redis connection pool in a static field. Callers run init first, then
 * borrow with getJedisConnection, give back with returnRedis, and finally call closePool.
 * Borrowing before init throws rather than returning null.
 */
package com.zoho.za.ueba.common.redis;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisPoolHandler {

    private static final Logger LOGGER = LogWriter.GENERAL;

    private static JedisPool jedisPool;

    public static void init(int port, Properties mlProperties)
    {
        JedisPoolConfig jedisConfig = new JedisPoolConfig();
        // Each limit must be present as a String holding an integer; otherwise the cast or the
        // parse throws and no pool is built.
        jedisConfig.setMaxTotal(Integer.parseInt((String) mlProperties.get("REDIS_MAX_ACTIVE_CON")));
        jedisConfig.setMaxIdle(Integer.parseInt((String) mlProperties.get("REDIS_MAX_IDLE_CON")));
        jedisConfig.setMinIdle(Integer.parseInt((String) mlProperties.get("REDIS_MIN_IDLE_CON")));
        // A borrow waits at most 100 ms for a free connection before getResource fails.
        jedisConfig.setMaxWaitMillis(100L);
        // 5000 is the timeout in milliseconds; a missing REDIS_HOST throws here.
        jedisPool = new JedisPool(jedisConfig, mlProperties.get("REDIS_HOST").toString(), port, 5000);
        LOGGER.log(Level.INFO, "JedisPool has been initialized successfully.");
    }

    public static synchronized Jedis getJedisConnection() throws Exception
    {
        if (jedisPool == null) {
            throw new Exception("Redis connection pool is not initialized. Initialize it and get the connection.");
        }
        Jedis resource;
        try {
            resource = jedisPool.getResource();
        } catch (Exception e) {
            throw new Exception("Failed to connect with Redis", e);
        }
        return resource;
    }

    public static void returnRedis(Jedis jedis) throws Exception
    {
        try {
            // For a pooled Jedis, close gives the connection back to the pool; null is ignored.
            if (jedis != null)
                jedis.close();
        } catch (Exception e) {
            throw new Exception("Exception returning redis connection", e);
        }
    }

    public static void closePool() {
        if (jedisPool != null) {
            jedisPool.close();
            LOGGER.log(Level.INFO, "JedisPool has been destroyed successfully.");
        }
    }
}
