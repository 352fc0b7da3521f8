// Stand-in for the ML library's Redis settings: where the model cache's Redis runs and how large
// its connection pool is.
package com.zlabs.ml.cache.redis;

public class RedisParameters
{
	private static String redisHost = "127.0.0.1";
	private static int redisPort = 6379;
	private static int redisMaxActiveCon = 8;
	private static int redisMaxIdleCon = 8;
	private static int redisMinIdleCon = 0;
	private static String redisPassword;

	private RedisParameters()
	{
	}

	public static String getRedisHost()
	{
		return redisHost;
	}

	public static void setRedisHost(String host)
	{
		redisHost = host == null ? "127.0.0.1" : host.trim();
	}

	public static int getRedisPort()
	{
		return redisPort;
	}

	public static void setRedisPort(int port)
	{
		redisPort = port;
	}

	public static int getRedisMaxActiveCon()
	{
		return redisMaxActiveCon;
	}

	public static void setRedisMaxActiveCon(int max)
	{
		redisMaxActiveCon = max;
	}

	public static int getRedisMaxIdleCon()
	{
		return redisMaxIdleCon;
	}

	public static void setRedisMaxIdleCon(int max)
	{
		redisMaxIdleCon = max;
	}

	public static int getRedisMinIdleCon()
	{
		return redisMinIdleCon;
	}

	public static void setRedisMinIdleCon(int min)
	{
		redisMinIdleCon = min;
	}

	public static String getRedisPassword()
	{
		return redisPassword;
	}

	public static void setRedisPassword(String password)
	{
		redisPassword = password;
	}
}
