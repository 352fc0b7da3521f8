// Stand-in part of the anomaly-model library: the model store. Models are JSON documents kept in
// Redis (through the ML Redis pool) while Redis is up, and as files in the model store folder
// otherwise; syncModel copies a model from Redis to its file.
package com.zoho.za.ano.ml.executor;

import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

final class ModelStore
{
	private static final Logger LOGGER = Logger.getLogger(ModelStore.class.getName());
	private static final String KEY_PREFIX = "za_ml_model:";
	private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

	private static volatile String storePath;
	private static volatile boolean redisUp;

	private ModelStore()
	{
	}

	static void setStorePath(String path)
	{
		storePath = path;
		if (path != null)
		{
			new File(path).mkdirs();
		}
	}

	static String getStorePath()
	{
		if (storePath == null)
		{
			String home = System.getProperty("server.home", System.getProperty("catalina.base", "."));
			setStorePath(home + File.separator + "store" + File.separator + "model");
		}
		return storePath;
	}

	static void setRedisUp(boolean up)
	{
		redisUp = up;
	}

	static Object lock(String modelId)
	{
		return LOCKS.computeIfAbsent(modelId, k -> new Object());
	}

	static String newId(String prefix)
	{
		return prefix + "_" + UUID.randomUUID().toString().replace("-", "");
	}

	private static File file(String modelId)
	{
		return new File(getStorePath(), modelId.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
	}

	private static Jedis redis()
	{
		if (!redisUp || !RedisConnectionPoolHandler.isInitialized())
		{
			return null;
		}
		try
		{
			return RedisConnectionPoolHandler.getResource();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "ML Redis not reachable, using the model files: {0}", e.getMessage());
			return null;
		}
	}

	/**
	 * The stored model, or null when there is none.
	 */
	static JSONObject load(String modelId)
	{
		if (modelId == null || modelId.isEmpty())
		{
			return null;
		}
		try (Jedis jedis = redis())
		{
			if (jedis != null)
			{
				String value = jedis.get(KEY_PREFIX + modelId);
				if (value != null)
				{
					return new JSONObject(value);
				}
			}
			JSONObject model = readFile(modelId);
			if (model != null && jedis != null)
			{
				jedis.set(KEY_PREFIX + modelId, model.toString());
			}
			return model;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Reading model " + modelId + " from Redis failed, reading its file", e);
			return readFile(modelId);
		}
	}

	static void save(String modelId, JSONObject model) throws IOException
	{
		try (Jedis jedis = redis())
		{
			if (jedis != null)
			{
				jedis.set(KEY_PREFIX + modelId, model.toString());
				return;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Writing model " + modelId + " to Redis failed, writing its file", e);
		}
		writeFile(modelId, model);
	}

	/**
	 * Copies the model from Redis to its file; nothing happens when Redis is down or does not hold
	 * it.
	 */
	static boolean sync(String modelId)
	{
		try (Jedis jedis = redis())
		{
			if (jedis == null)
			{
				return false;
			}
			String value = jedis.get(KEY_PREFIX + modelId);
			if (value == null)
			{
				return false;
			}
			writeFile(modelId, new JSONObject(value));
			return true;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Syncing model " + modelId + " to disk failed", e);
			return false;
		}
	}

	static void delete(String modelId)
	{
		try (Jedis jedis = redis())
		{
			if (jedis != null)
			{
				jedis.del(KEY_PREFIX + modelId);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Deleting model " + modelId + " from Redis failed", e);
		}
		file(modelId).delete();
	}

	private static JSONObject readFile(String modelId)
	{
		File file = file(modelId);
		if (!file.isFile())
		{
			return null;
		}
		try
		{
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Model file " + file + " is unreadable", e);
			return null;
		}
	}

	private static void writeFile(String modelId, JSONObject model) throws IOException
	{
		File file = file(modelId);
		file.getParentFile().mkdirs();
		File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		Files.write(temp.toPath(), model.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
