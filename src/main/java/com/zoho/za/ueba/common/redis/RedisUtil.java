/*
 * Runs and watches a local Redis server on Windows and hands out authenticated connections to it.
 * Starting goes through startServer or checkAndRestartRedis, both holding REDIS_LOCK, into
 * startRedis, which prepares folders and the conf file, stops any earlier instance found by its
 * stored PID, picks a port, launches redis-server on a background thread, pings until it answers,
 * then builds the connection pools and records the new PID. Static fields such as port,
 * isPasswordSet, startingRedis, isRedisStopped and currCount carry state between these steps. Port
 * and password status are kept as properties in conf/redis_settings.conf under server.home.
 */
package com.zoho.za.ueba.common.redis;

import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.cache.redis.RedisConnectionPoolHandler;
import com.zlabs.ml.cache.redis.RedisParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.util.ProcessUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.net.ssl.SSLServerSocketFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisUtil {

    /**
     * Each path here is joined to the canonical server.home directory before use; REDIS_CONF_FILE
     * is edited at startup and passed to the executable as its conf file.
     */
    public static final String REDIS_SETTINGS_CONF_FILE = "conf" + File.separator + "redis_settings.conf";
    public static final String REDIS_CONF_FILE = "redis" + File.separator + "conf" + File.separator + "redis.windows.conf";
	public static final String REDIS_EXE_FILENAME = "redis-server.exe";
	public static final String REDIS_EXE = "redis" + File.separator + "bin" + File.separator + REDIS_EXE_FILENAME;
    public static final String REDIS_LOG_FILE = "redis" + File.separator + "logs" + File.separator + "redislogs.txt";

    public static final Long DEFAULT_REDIS_SHUTDOWN_TIMEOUT = 10000L;
    /**
     * Reflects whether redis_settings.conf has a redis.password entry, and becomes true once a
     * password is set or accepted; getJedisConnection sends AUTH when it is true and sets a
     * password when it is false.
     */
    public static boolean isPasswordSet = false;
	public static int redisInstallationStatus = -1;
	/**
	 * Written by getRedisPort when the process is launched, then read for direct startup
	 * connections, for JedisPoolHandler.init and for the ML pool.
	 */
	public static int port;
	/**
	 * currCount counts restart attempts by getJedisConnection(true, ...) against retryCount; the
	 * no-argument getJedisConnection and shutdownServer reset it to 0 first, so one call nests at
	 * most 3 restart-and-retry rounds.
	 */
	public static int retryCount = 3;
	public static int currCount = 0;
	/**
	 * Starts true, so checkAndRestartRedis does nothing until a startRedis call has ended and
	 * cleared the flag.
	 */
	public static AtomicBoolean startingRedis = new AtomicBoolean(true);
	/**
	 * Set only by checkAndShutdownIfAlreadyRunning(true) and never cleared in this class, so after
	 * a deliberate stop checkAndRestartRedis no longer restarts the server.
	 */
	public static AtomicBoolean isRedisStopped = new AtomicBoolean(false);
	/**
	 * Held by startServer and checkAndRestartRedis so only one startRedis sequence runs at a time.
	 */
	private static final Object REDIS_LOCK = new Object();

	/**
	 * When the build architecture is "32", the connection helpers skip Redis and return null, so
	 * checkRedisConnection reports false and shutdownServer sends nothing.
	 */
	public static Boolean bit32ProdArchitecture = CommonUtil.getBuildArchitecture().equalsIgnoreCase("32");

	/**
	 * Editing the redis conf file during the start up
     * 1. Changes the dir and logfile properties in the redis conf
	 */
	private static void editConfFile() {
		try {
			File file = new File(System.getProperty("server.home"));
			String serverHome = file.getCanonicalPath();
			/** updating redis.conf */
			HashMap<String,String> propertiesToBeUpdated = new HashMap<>();
			// Backslashes are doubled because the conf file reads quoted values with escapes; the
			// relative dir resolves against the redis\bin working directory that StartRedisProcess
			// sets.
			propertiesToBeUpdated.put("dir","dir \"..\\\\bin\"");
			// The absolute log path gets each backslash doubled, e.g.
			// C:\srv\redis\logs\redislogs.txt is written as C:\\srv\\redis\\logs\\redislogs.txt.
			propertiesToBeUpdated.put("logfile","logfile \""+(serverHome+File.separator+REDIS_LOG_FILE).replace("\\","\\\\")+"\"");
			// Keys name the conf directives to replace and values hold the full replacement lines.
			FileUtils.editFile(serverHome + File.separator + REDIS_CONF_FILE,propertiesToBeUpdated);
		} catch (Exception e) {
			// A failure is only logged; startup goes on with the conf file as it was.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static void setRedisPID() {

		Jedis jedis = null;
		try {
			LogWriter.GENERAL.info("Inside Redisutil.setRedisPID()");
			jedis = getJedisConnection();
			if (jedis != null) {
				try {
					// The Server section of INFO is text of "key:value" lines; a line such as
					// "process_id:4242" splits on ':' to "4242", and trim drops the trailing
					// carriage return.
					String serverInfo = jedis.info("Server");
					String[] serverInfoList = serverInfo.split("\n");
					for (String info : serverInfoList) {
						if (info.contains("process_id")) {
							String[] processID = info.split(":");
							String redisPID = processID[1].trim();
							// Stored as REDIS_PID, which checkServerStatus and
							// checkAndShutdownIfAlreadyRunning read later to find the running
							// process by PID.
							GeneralUtil.updateSystemParams("REDIS_PID", redisPID);
							LogWriter.GENERAL.info("Inside Redisutil.setRedisPID(), set Redis PId to - " + redisPID);
						}
					}
				} catch (Exception e) {
					LogWriter.GENERAL.info("Exception while finding Process ID of Redis : " + e.getMessage());
				}
			}
		} catch (Exception e) {
			LogWriter.GENERAL.info("RedisUil.setRedisPID(): Exception while finding Process ID of Redis :" + e.getMessage());
		} finally {
            try {
                // The borrowed connection is handed back to JedisPoolHandler whether or not the
                // lookup succeeded.
                JedisPoolHandler.returnRedis(jedis);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
		}
	}

	public static void setMaxMemory(String size,String maxMemoryPolicy) {
		Jedis jedis = null;
		try {
			LogWriter.GENERAL.info("Setting redis maxmemory and maxmemory-policy to: "+size+" , "+maxMemoryPolicy);
			jedis = getJedisConnection();
			if (jedis != null) {
				try {
					// CONFIG SET changes only the running server; reWrite is needed to keep the
					// values across restarts. If maxmemory is rejected, the policy line is
					// skipped.
					jedis.configSet("maxmemory", size);
					jedis.configSet("maxmemory-policy", maxMemoryPolicy);
				} catch (Exception e) {
					LogWriter.GENERAL.info("Exception while setting max memory for redis server: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			LogWriter.GENERAL.info("RedisUil.setMaxMemory(): Exception while setting max memory for redis server");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
            try {
                JedisPoolHandler.returnRedis(jedis);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
		}
	}

	/**
	 * Rewrite changes to redis server conf.
	 */
	public static void reWrite() {
		Jedis jedis = null;
		try {
			LogWriter.GENERAL.info("Rewrite to configuration file");
			jedis = getJedisConnection();
			if (jedis != null) {
				try {
					// CONFIG REWRITE writes the server's current runtime settings, such as those
					// from setMaxMemory or requirepass, into the conf file it was started with.
					jedis.configRewrite();
				} catch (Exception e) {
					LogWriter.GENERAL.info("Exception while rewrite to configuration file: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			LogWriter.GENERAL.info("Exception while rewrite to configuration file");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
            try {
                JedisPoolHandler.returnRedis(jedis);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
		}
	}

	    public static void checkAndRestartRedis()
			{
				synchronized (REDIS_LOCK)
				{
					LogWriter.GENERAL.info("Inside RedisUtil.restartRedis()");
					// The check uses a pooled connection with retry false, so it cannot itself
					// start a nested restart; a restart happens only when no deliberate stop and
					// no start in progress apply and the ping fails.
					if(!isRedisStopped() && !isRedisBeingStarted() && !checkRedisConnection(false))
					{
						LogWriter.GENERAL.info("RedisUtil.restartRedis() :: Restarting Redis...");
						startRedis();
					}
				}
				
			}
		
			public static boolean isRedisBeingStarted()
			{
				return startingRedis.get();
			}
		
		public static boolean isRedisStopped()
		{
			return isRedisStopped.get();
		}
		public static void waitForRedisToGetStarted(Boolean initialLoad) throws Exception
		{
			long startTime = System.currentTimeMillis();
			LogWriter.GENERAL.info("Waiting for Redis to start and Initialize...");
			// With initialLoad true each poll opens a fresh direct connection, because the pool is
			// built only after the server answers.
			while (!checkRedisConnection(initialLoad))
			{
				Thread.sleep(1000);
				// 60 * 10 * 1000 ms is 600000 ms, a 10-minute limit; the thrown exception makes
				// startRedis log and clear startingRedis.
				if ((System.currentTimeMillis() - startTime) > (60 * 10 * 1000))
				{
					throw new Exception("Waited for more than 10 minutes for Redis to start...");
				}
			}
			LogWriter.GENERAL.info("Redis started at http port: " + port);
		}
		public static void startServer()
		{
			synchronized (REDIS_LOCK)
			{
				startRedis();
			}
		}
		
		private static void startRedis()
		{
			try
			{
				// The flag is cleared after the wait below succeeds, or in the catch block if
				// startup throws, so checkAndRestartRedis can try again.
				startingRedis.set(true);
				initializeRedisConfigurations();

				StartRedisProcess redisServer = new StartRedisProcess();
				// The launch runs on its own thread because that thread blocks reading process
				// output until the server exits, while this thread polls for readiness.
				redisServer.start();

				waitForRedisToGetStarted(true);
				// Cleared before the pool is built so restart checks can resume even if pool setup
				// then fails.
				startingRedis.set(false);
				// The pool is created only once the server answers; setRedisPID depends on it
				// being in place.
				initJedisPool();
				setRedisPID();
			}
			catch (Exception ex)
			{
                LogWriter.EXCEPTION.log(Level.WARNING, "Exception while starting redis server", ex);
				startingRedis.set(false);
			}
		}

		private static void initJedisPool()
		{
			try {
                Properties mlProperties = new Properties();
                String basePath = System.getProperty("catalina.base");
                String mlPropertiesPath = basePath + File.separator + "conf" + File.separator + "ml.properties";
                // Reads ml.properties under catalina.base by hand: each line splits on '=', and
                // only lines with exactly two parts are kept, so "a=b=c" or a line without '=' is
                // ignored and values are not trimmed.
                List<String> lines = Files.readAllLines(Paths.get(mlPropertiesPath));
                for (String line : lines) {
                    String[] splitValues = line.split("=");
                    if(splitValues.length == 2) {
                        mlProperties.setProperty(splitValues[0], splitValues[1]);
                    }
                }
                // Also reached from getJedisConnection when the pool reports it is not
                // initialized, which rebuilds it on the current port.
                JedisPoolHandler.init(port, mlProperties);
				setMLRedisPoolConfig(mlProperties);
                LogWriter.GENERAL.info("Initialised Jedis Connection Pool..");
            } catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
		}

		private static void setMLRedisPoolConfig(Properties mlProperties) {
			// Runs only when ENABLE_REDIS parses as true; the old ML pool is closed before being
			// rebuilt on the same port as the main pool.
			if(Boolean.parseBoolean(mlProperties.getProperty("ENABLE_REDIS"))) {
				RedisConnectionPoolHandler.closePool();
				RedisParameters.setRedisHost((String) mlProperties.get("REDIS_HOST"));
				RedisParameters.setRedisPort(port);
				// A missing count gives Integer.parseInt(null), which throws
				// NumberFormatException; initJedisPool logs it and setRedisUp is not reached.
				RedisParameters.setRedisMaxActiveCon(Integer.parseInt((String) mlProperties.get("REDIS_MAX_ACTIVE_CON")));
				RedisParameters.setRedisMaxIdleCon(Integer.parseInt((String) mlProperties.get("REDIS_MAX_IDLE_CON")));
				RedisParameters.setRedisMinIdleCon(Integer.parseInt((String) mlProperties.get("REDIS_MIN_IDLE_CON")));
				RedisConnectionPoolHandler.init(RedisParameters.getRedisHost(), RedisParameters.getRedisPort(), RedisParameters.getRedisMaxActiveCon(), RedisParameters.getRedisMaxIdleCon(), RedisParameters.getRedisMinIdleCon());
				AnomalyAnalyser.setRedisUp(true);
				LogWriter.GENERAL.info("Initialised ML Redis Connection Pool..");
			}
		}

		    /**
		     * Runs redis-server with the edited conf file and a --port argument, and lives as long
		     * as the server process does.
		     */
		    private static class StartRedisProcess extends Thread
			{
				@Override
				public void run()
				{
					LogWriter.GENERAL.log(Level.INFO, "Going to start Redis Server");
					try
					{
						File file = new File(System.getProperty("server.home"));
						String serverHome = file.getCanonicalPath();
						String redisExeHome = serverHome + File.separator + "redis" + File.separator + "bin";
						String redisConfFileName = serverHome + File.separator + REDIS_CONF_FILE;
						String redisExe = serverHome + File.separator + REDIS_EXE;
						List<String> command = new ArrayList<>();
						command.add(redisExe);
						command.add(redisConfFileName);
						// getRedisPort also updates the static port that the startup polling and
						// the pools read; this local copy only builds the command.
						Integer port = getRedisPort();
						command.add("--port");
						command.add(port.toString());
						ProcessBuilder p = new ProcessBuilder(command);
						LogWriter.GENERAL.log(Level.INFO, "Command :" + p.command());
						p.directory(new File(redisExeHome));
						// Merging stderr into stdout lets one reader drain both streams; output is
						// logged in one block only after the server exits and the stream ends.
						p.redirectErrorStream(true);
						String outputLine, result = "";
						Process proc = p.start();
						BufferedReader buf = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						outputLine = buf.readLine();
						while (outputLine != null)
						{
							result = result + outputLine + "\n";
							outputLine = buf.readLine();
						}
						LogWriter.GENERAL.log(Level.INFO, "Process Builder Execution Result :" + result);

					}
					catch (Exception ex)
					{
                        // Launch failures are only logged here; the starting thread finds out
                        // through its 10-minute wait.
                        LogWriter.GENERAL.log(Level.WARNING, "Exception while starting server", ex);
						LogWriter.GENERAL.log(Level.INFO, "Going to trigger server restart");
					}
				}

			}

	/**
	 * Order matters: folders exist before the server writes logs, the conf is edited before
	 * launch, and the old instance is shut down before the port probe so the port it held can be
	 * found free.
	 */
	public static void initializeRedisConfigurations() {
		initRedisFolders();
		checkAndSetRedisPassword();
		editConfFile();
		checkAndShutdownIfAlreadyRunning(false);
		checkAndSetRedisPort();
	}

	/**
	 * initialise redis data and logs folder
	 */
    public static void initRedisFolders() {
        try {
            File file = new File(System.getProperty("server.home"));
            String serverHome = file.getCanonicalPath();
            String redisHome = serverHome + File.separator + "redis";
            String dataDirPath = redisHome + File.separator + "data";
            String logsDirPath = redisHome + File.separator + "logs";
            File dataDir = new File(dataDirPath);
            // mkdir creates only the last level, so this relies on the redis folder already
            // existing under server.home.
            if (!dataDir.exists()) {
                dataDir.mkdir();
            }
            File logDir = new File(logsDirPath);
            if (!logDir.exists()) {
                logDir.mkdir();
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            LogWriter.GENERAL.log(Level.WARNING, "Exception while initializing redis folders", ex);
        }
    }

    /**
     * Function to check if redis server is running
     *
     * @return Boolean if server is running
     */
    public static Boolean checkServerStatus() {
        Boolean serverStatus = false;
        try {
            LogWriter.GENERAL.log(Level.INFO, "Inside checkServerStatus()");
            // Both conditions must hold: a process with the stored PID and the redis-server.exe
            // name exists, and a pooled ping answers PONG.
            boolean isServerRunning = ProcessUtil.isProcessRunning(GeneralUtil.getSysParams("REDIS_PID"), REDIS_EXE_FILENAME);
            LogWriter.GENERAL.log(Level.INFO, "Is Redis Server already running :" + isServerRunning);
            if (isServerRunning && checkRedisConnection(false)) {
                serverStatus = true;
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return serverStatus;
    }

	public static void checkAndShutdownIfAlreadyRunning(boolean isStopped)
	{
		try
		{
			String redisPid = GeneralUtil.getSysParams("REDIS_PID");
			boolean isServerRunning = ProcessUtil.isProcessRunning(redisPid, REDIS_EXE_FILENAME);

			LogWriter.GENERAL.log(Level.INFO, "Is Redis Server already running :" + isServerRunning);
			// A graceful SHUTDOWN is tried only when the process exists and answers a ping.
			if (isServerRunning && checkRedisConnection(false))
			{
				shutdownServer();
				LogWriter.GENERAL.log(Level.INFO, "Server status after shutting down :" + ProcessUtil.isProcessRunning(redisPid, REDIS_EXE_FILENAME));
			}
			else
			{
				LogWriter.GENERAL.log(Level.INFO, "Inside checkAndShutdownIfAlreadyRunning(): skipping shutdown since server not running");
			}
			// Checked again after the shutdown attempt; a process that still exists, e.g. one that
			// never answered the ping, is killed with Taskkill /F.
			isServerRunning = ProcessUtil.isProcessRunning(redisPid, REDIS_EXE_FILENAME);
			if (isServerRunning)
			{
				ProcessUtil.executeCommand("Taskkill.exe", "/pid", redisPid, "/F"); // No I18N
			}

		}
		catch (Exception ex)
		{
			LogWriter.GENERAL.log(Level.WARNING, "Exception while starting redis server", ex);
		}
		finally
		{
			// Runs in every case, so later pooled calls report the pool uninitialized until
			// initJedisPool runs again.
			JedisPoolHandler.closePool();
			if (isStopped)
			{
				isRedisStopped.set(true);
			}
		}
	}

	/**
	 * 1. validate the redis port, if the port is free
	 * 2, set the redis port to be the first free one from the range
	 * OR if port is free, then keep the port which is configured as redis port
	 * @return boolean indicating if the port is free to be used (either the free
	 * port from the range or the port configured initially)
	 */
	private static boolean checkAndSetRedisPort() {
		try {
			Properties redisProps = getRedisServerProperties();
			// A missing redis.port returns false without writing anything; getRedisPort then falls
			// back to 6379.
			String redisPortStr = redisProps.getProperty("redis.port");
			if (redisPortStr == null) {
				return false;
			}
			int redisPort = Integer.parseInt(redisPortStr);

			/** Makes the call to check if the port is available */
			if (isPortFree(redisPort)) {
				return true;
			}

			// The fallback range is fixed; the split below gives 8179 and 8189, and the swap keeps
			// the loop working if the bounds are reversed.
			String redisPortRangeStr = "8179-8189";
			LogWriter.GENERAL.log(Level.INFO, "Redis Port " + redisPort + " is not free. Going to find a free port from the given range: " + redisPortRangeStr);
			if (redisPortRangeStr == null) {
				LogWriter.GENERAL.log(Level.WARNING, "Unable to find free redis port. redis.port.range is empty.");
				return false;
			}
			String[] redisPortArr = redisPortRangeStr.split("-");
			if (redisPortArr.length < 2) {
				LogWriter.GENERAL.log(Level.WARNING, "Unable to find free redis port. redis.port.range is not in correct format.");
				return false;
			}
			int startPort = Integer.parseInt(redisPortArr[0]);
			int endPort = Integer.parseInt(redisPortArr[1]);
			boolean portFound = false;
			if (startPort > endPort) {
				/** Swapping start and end to handle validation error */
				int temp = startPort;
				startPort = endPort;
				endPort = temp;
			}

			/** Here we are trying to find the first free port from the given range */
			for (int port = startPort; port <= endPort; port++) {
				LogWriter.GENERAL.log(Level.INFO, "Checking port (for Redis) whether it is free: " + port);
				if (isPortFree(port)) {
					LogWriter.GENERAL.log(Level.INFO, "Port (for Redis): " + port + " is found free. Going to set this port as Redis port.");
					Properties props = new Properties();
					/** Setting the Redis port value to the port which is free */
					props.setProperty("redis.port", String.valueOf(port));
					// Merged into redis_settings.conf so getRedisPort in the launching thread
					// reads the new port.
					storeProperRedisProperties(props);
					portFound = true;
					break;
				}
			}
			if (portFound) {
				return true;
			} else {
				LogWriter.GENERAL.log(Level.WARNING, "Unable to find a free port for redis from given range. It will attempt to use the same port configured already.");
				return false;
			}
		} catch (Exception ex) {
			LogWriter.GENERAL.log(Level.WARNING, "Caught exception while checking whether ajp port is free.", ex);
			return false;
		}
	}

	private static boolean checkAndSetRedisPassword() {
		try {
			Properties redisProps = getRedisServerProperties();
			// Only the presence of the key counts; its value is not checked.
			String redisPassword = redisProps.getProperty("redis.password");
			if (redisPassword == null) {
                LogWriter.GENERAL.info("password not set");
				isPasswordSet = false;
			} else {
				isPasswordSet = true;
                LogWriter.GENERAL.fine("password already set");
			}
		} catch (Exception ex) {
			LogWriter.GENERAL.log(Level.WARNING, "Caught exception while checking whether ajp port is free.", ex);
			return false;
		}
		return isPasswordSet;
	}

	/**
	 * Store the given properties in the redis_settings.conf file in the conf folder
	 * @param rProps properties to be stored
	 */
	public static void storeProperRedisProperties(Properties rProps) {
		Properties redisProps = new Properties();
		try {
			File file = new File(System.getProperty("server.home"));
			String serverHome = file.getCanonicalPath();
			String confFile = serverHome + File.separator + REDIS_SETTINGS_CONF_FILE;
			// Merges into the existing settings file, so keys not in rProps keep their stored
			// values.
			storeProperties(rProps, confFile, null);
		} catch (Exception e) {
            LogWriter.GENERAL.log(Level.SEVERE, "Exception while storing redis properties: ", e);
		}
	}

	public static void storeProperties(Properties newprops, String confFileName, String comments) {
		Properties props = new Properties();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// Loads the current file first and overlays the new keys, then rewrites the whole
			// file; a missing file simply starts empty.
			if (new File(confFileName).exists()) {
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			}

			Enumeration keys = newprops.propertyNames();
			while (keys.hasMoreElements()) {
				String key = (String) (keys.nextElement());
				props.setProperty(key, newprops.getProperty(key));
			}

			fos = new FileOutputStream(confFileName);
			// A null comments argument leaves out the custom header line.
			props.store(fos, comments);
			fos.close();
		} catch (Exception e) {
            LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: " + e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
                LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: " + e);
			}
		}
	}

	/**
	 * Check if the port is free by creating the server socket using the given port
	 * @param portNum Port number to be checked whether the port is free
	 * @return boolean indicating if the given port is free
	 */
	public static boolean isPortFree(int portNum) {
		// Negative ports are rejected up front; other bad values fail in the socket call and also
		// give false.
		if (portNum < 0) {
			return false;
		}
		try {
			// Binding a server socket and closing it at once tests availability; any failure, e.g.
			// the port in use or above 65535, counts as not free.
			SSLServerSocketFactory sslServerSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
			ServerSocket sock = sslServerSocketFactory.createServerSocket(portNum);
			sock.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	//For shutdown the respective redis instance
	public static void shutdownServer() {
		LogWriter.GENERAL.log(Level.INFO, "Get Client List before shutting down");
		Jedis jedis = null;
		try {
			if (!bit32ProdArchitecture) {
				resetCurrCount();
				// Retry is false so a failed connection cannot start a restart during shutdown.
				jedis = getJedisConnection(false,false);
			}
			try {
				if (jedis != null && jedis.ping().equalsIgnoreCase("PONG")) {
					// Pauses three seconds after the ping before listing connected clients and
					// sending SHUTDOWN.
					Thread.sleep(3000);
					String clientList = jedis.clientList();
					LogWriter.GENERAL.log(Level.INFO, "CLIENT LIST BEFORE SHUTDOWN  :" + clientList);
					jedis.shutdown();
					LogWriter.GENERAL.log(Level.INFO, "REDIS SEVER IS SUCCESSFULLY SHUTDOWN ");
					LogWriter.GENERAL.log(Level.FINE, "REDIS SEVER SHUTDOWN FLAG IS SET");
				}
			} catch (Exception e) {
				LogWriter.GENERAL.info("Exception while shutting down redis server: " + e.getMessage());
			}
		} catch (Exception ex) {
            LogWriter.GENERAL.log(Level.WARNING, "Exception while shutting down redis server", ex);
		} finally {
            try {
                JedisPoolHandler.returnRedis(jedis);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
		}
	}

    //For Checking Redis connection
    public static boolean checkRedisConnection(boolean initialLoad) {
        boolean isJedisRunning = false;
        Jedis jedis = null;
        try {
            if (!bit32ProdArchitecture) {
                // Retry is false, so a failed check just reports false and never restarts the
                // server.
                jedis = getJedisConnection(false, initialLoad);
            }
            if (jedis != null) {
                try {
                    String result = jedis.ping();
                    if (result.equalsIgnoreCase("PONG")) {
                        isJedisRunning = true;
                    }
                } catch (Exception e) {
                    LogWriter.GENERAL.info("Exception while checking redis connection: " + e.getMessage());
                }
            }
        } catch (JedisConnectionException exp) {
            LogWriter.GENERAL.log(Level.INFO, "Jedis Process is not running");
            try {
                boolean isRedisRunning = ProcessUtil.isProcessRunning(GeneralUtil.getSysParams("REDIS_PID"), REDIS_EXE_FILENAME);
                LogWriter.GENERAL.log(Level.WARNING, "Redis Server Running (checking tasklist ) :" + isRedisRunning);
            } catch (Exception e) {
                LogWriter.GENERAL.log(Level.WARNING, "Jedis Connection Exception while checking redis process from tasklist", e);
            }
        } catch (JedisDataException exp) {
            // While the server loads its dataset it rejects commands with this message; logging it
            // at INFO keeps the startup wait polling quietly.
            if (exp.getMessage().equalsIgnoreCase("LOADING Redis is loading the dataset in memory")) {
                LogWriter.GENERAL.log(Level.INFO, "Jedis is loading data into memory");
            } else {
                LogWriter.GENERAL.log(Level.WARNING, "Jedis Data Exception while checking redis connection", exp);
            }
        } catch (Exception ex) {
            LogWriter.GENERAL.log(Level.WARNING, "Exception while checking redis connection", ex);
        } finally {
            try {
                JedisPoolHandler.returnRedis(jedis);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        return isJedisRunning;
    }

	    public static void resetCurrCount() {
				try
				{
					currCount = 0;
				}
				catch (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}


		    /**
			 * Sets password for redis to the jedis reference and updates redis_settings
			 * 
			 * 
			 * @param jedis reference
			 */
		
		    private static void setRedisPassword(Jedis jedis) {
                try {
                    LogWriter.GENERAL.log(Level.INFO, "Inside RedisUtil.setRedisPassword()");
                    // CONFIG SET requirepass turns authentication on, and AUTH on the same
                    // connection keeps it usable; the stored redis.password=true makes later calls
                    // authenticate instead.
                    jedis.configSet("requirepass", "REDIS_PASSWORD_PLACEHOLDER");	//No I18N
                    jedis.auth("REDIS_PASSWORD_PLACEHOLDER");	//No I18N
                    Properties props = new Properties();
                    /**
                     * Setting the Redis password value to boolean which
                     * indicates the password is set
                     */
                    props.setProperty("redis.password", "true");
                    storeProperRedisProperties(props);
                    isPasswordSet = true;
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    // A server that already has a password rejects CONFIG SET with NOAUTH, so this
                    // falls back to authenticating.
                    if (e.getMessage().contains("NOAUTH Authentication required")) {
                        authenticateRedisPassword(jedis);
                    }
                }
            }

	    private static void authenticateRedisPassword(Jedis jedis) {
				try
				{
					jedis.auth("REDIS_PASSWORD_PLACEHOLDER"); //No I18N
					Properties props = new Properties();
					/** Setting the Redis password value to boolean which indicates the password is set*/
					props.setProperty("redis.password", "true");
					storeProperRedisProperties(props);
					isPasswordSet = true;
				}
				catch (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}
		
	
			    public static Jedis getJedisConnection(boolean retry, boolean initialLoad)
				{
					Jedis jedis = null;
                    try {
						// During startup the pool does not exist yet, so initialLoad opens a
						// direct connection to localhost on the current port.
						if(initialLoad) {
                    		jedis = new Jedis("localhost",port);
						} else {
                    		jedis = JedisPoolHandler.getJedisConnection();
						}
                        if (isPasswordSet) {
                            jedis.auth("REDIS_PASSWORD_PLACEHOLDER");    //No I18N
                        } else {
                            setRedisPassword(jedis);
                        }
                    } catch (Exception ex) {
                        LogWriter.GENERAL.warning("Exception while getting Redis Connection :" + ex.getMessage());
                        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
						// The error text picks the recovery; after rebuilding the pool this call
						// still returns no connection, since the pool call threw before assigning
						// one.
						if(ex.getMessage().contains("Redis connection pool is not initialized")) {
                            initJedisPool();
                        }
                        else if (ex.getMessage().contains("NOAUTH Authentication required")) {
                            authenticateRedisPassword(jedis);
                        } else if (ex.getMessage().contains("Client sent AUTH, but no password is set")) {
                            setRedisPassword(jedis);
                        } else {
                            // A connection failure drops the object so a dead connection is not
                            // returned.
                            if (ex instanceof JedisConnectionException) {
                                jedis = null;
                            }
                            // Retries only on non-32-bit builds, when the caller asked for it and
                            // fewer than retryCount attempts have run; e.g. currCount goes 0, 1,
                            // 2, 3 over nested calls, then stops.
                            if (!CommonUtil.getBuildArchitecture().equalsIgnoreCase("32") && retry && (currCount < retryCount)) {
                                {
                                    currCount = currCount + 1;
                                    try {
                                        // If a start is already in progress, wait up to 10 minutes
                                        // for it instead of starting another.
                                        if(RedisUtil.isRedisBeingStarted())
                                        {
                                            RedisUtil.waitForRedisToGetStarted(initialLoad);
                                        }
                                    } catch (Exception e) {
                                        LogWriter.GENERAL.info("Inside RedisUtil.getJedisConnection(): Restarting redis after waiting for 10 min to get connection!");

                                    }
									// Restarts only when the PID check or ping fails, then retries
									// through the pool with initialLoad false.
									if (!RedisUtil.checkServerStatus()) {
										LogWriter.GENERAL.log(Level.WARNING, "Check if redis server is running, else start the server");
                                    	checkAndRestartRedis();
										jedis = getJedisConnection(retry, false);
                                    }
                                }
                            }
                        }
                    }
					return jedis;
				}

	    /**
	     * Returns the redis port specified in the redis settings conf file
	     * @return redis port
		 */
		public static int getRedisPort() {
			// 6379 is the default; a readable redis.port replaces it, while a missing or
			// non-numeric value throws inside the try and leaves 6379. The result is also kept in
			// the static port.
			port = Integer.parseInt("6379");
			try {
				Properties rProps = getRedisServerProperties();
			 if (rProps != null) {
					port = Integer.parseInt(rProps.getProperty("redis.port"));
				}
			} catch (Exception e) {
				LogWriter.GENERAL.log(Level.WARNING, "Exception while checking redis connection", e);
			}
			return port;
		}

		public static Properties getRedisServerProperties() {
			// Never returns null: a missing file or an error gives an empty Properties.
			Properties redisProps = new Properties();
			try {
				File file = new File(System.getProperty("server.home"));
				String serverHome = file.getCanonicalPath();
				String confFile = serverHome + File.separator + REDIS_SETTINGS_CONF_FILE;				
				redisProps = getProperties(confFile);
			} catch (Exception e) {
				LogWriter.GENERAL.log(Level.SEVERE, "Caught exception while getting redis properties : " + e);
			}
			return redisProps;
		}

		public static Properties getProperties(String confFileName) {
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				// A missing file is not an error and yields empty properties.
				if (new File(confFileName).exists()) {
					fis = new FileInputStream(confFileName);
					props.load(fis);
					fis.close();
				}
			} catch (Exception e) {
                LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: ", e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {
                    LogWriter.GENERAL.log(Level.SEVERE, "Caught exception: ", e);
				}
			}
			return props;
    }

	public static String getHashCaseString(String... values) {
		// Joins the values with '#', e.g. ("a", "b") gives "a#b"; no values give an empty string.
		return String.join("#", values);
	}

	public static Jedis getJedisConnection() {
		Jedis jedis = null;
		try {
			if (!bit32ProdArchitecture) {
				// Each outside call starts with a fresh retry budget, then borrows from the pool
				// with restart on failure allowed.
				resetCurrCount();
				jedis = getJedisConnection(true, false);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return jedis;
	}
}
