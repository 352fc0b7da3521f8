// Stand-in for the anomaly-model library's configuration: where models are stored, the zone times
// are read in, the ML properties file and the Redis port and password of the model cache.
package com.zoho.za.ano.ml.executor;

import java.time.ZoneId;

public class AnomalyAnalyzerConfig
{
	private int maxAllowedThreads = 1;
	private String modelStorePath;
	private ZoneId zoneId = ZoneId.systemDefault();
	private String propertiesFilePath;
	private String redisPassword;
	private int redisPort = 6379;

	public int getMaxAllowedThreads()
	{
		return maxAllowedThreads;
	}

	public void setMaxAllowedThreads(int maxAllowedThreads)
	{
		this.maxAllowedThreads = maxAllowedThreads;
	}

	public String getModelStorePath()
	{
		return modelStorePath;
	}

	public void setModelStorePath(String modelStorePath)
	{
		this.modelStorePath = modelStorePath;
	}

	public ZoneId getZoneId()
	{
		return zoneId;
	}

	public void setZoneId(ZoneId zoneId)
	{
		this.zoneId = zoneId;
	}

	public String getPropertiesFilePath()
	{
		return propertiesFilePath;
	}

	public void setPropertiesFilePath(String propertiesFilePath)
	{
		this.propertiesFilePath = propertiesFilePath;
	}

	public String getRedisPassword()
	{
		return redisPassword;
	}

	public void setRedisPassword(String redisPassword)
	{
		this.redisPassword = redisPassword;
	}

	public int getRedisPort()
	{
		return redisPort;
	}

	public void setRedisPort(int redisPort)
	{
		this.redisPort = redisPort;
	}
}
