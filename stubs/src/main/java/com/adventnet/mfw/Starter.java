// Stand-in for the host framework's launcher (com.adventnet.mfw.Starter): main() brings the server up
// on this machine, and LoadJars() is the static helper the application's stand-alone tools call.
// main() in order:
//  (a) lays out the server home (first argument, else -Dserver.home, else <cwd>/target/server-home)
//      from the skeleton trees kept in the repo (src/main/server-home: the project's conf files and
//      web app; stubs/server-home: the stand-in programs), never overwriting a file already there, so
//      state survives restarts; sets server.home = catalina.base = server.dir = SERVER_HOME (absolute);
//      writes conf/database_params.conf when absent (PostgreSQL on 127.0.0.1) and creates that
//      database when missing; writes lib/classpath.txt (this JVM's class path, one line, absolute
//      entries joined by the path separator) for the stand-in programs that start JVMs of their own;
//  (b) connects to the database and, on a cold start, creates the schema and seed rows
//      (PersistenceInitializer); on every start records the versions of the Elasticsearch and
//      Redis servers the services run in SystemParams (ELASTICSEARCH_VERSION, REDIS_VERSION);
//  (c) registers the beans (Persistence, Scheduler) and starts the scheduler;
//  (d) creates and starts the services named in conf/services.conf (one class a line), which are
//      stopped and destroyed, in reverse order, by a shutdown hook (at most -Dservice.stop.timeout
//      seconds, default 60, for each);
//  (d') starts the patch agent (com.zoho.delta.agent.DeltaAgent) with conf/delta_agent.conf;
//  (e) starts the web server (WebServer) with the web application.
// A class named in the conf that is not there is logged and skipped.
package com.adventnet.mfw;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.mfw.web.WebServer;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Starter
{
	private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

	/** The skeleton trees, relative to the repo root, copied in this order. */
	private static final String[] SKELETONS = {"src/main/server-home", "stubs/server-home"};

	/** The folders the server home always has. */
	private static final String[] HOME_FOLDERS = {"bin", "conf", "lib", "logs", "temp", "work", "webapps"};

	private static final List<Service> STARTED_SERVICES = new ArrayList<Service>();

	/** How long the shutdown waits for one service's stop() and destroy(). */
	private static final long SERVICE_STOP_TIMEOUT_MILLIS = Long.getLong("service.stop.timeout", 60L) * 1000L;

	/**
	 * Brings the server up: lays out the server home, creates the schema on a cold start, starts
	 * the scheduler, the services of conf/services.conf and the web server, then waits until the
	 * JVM is stopped (Ctrl-C or SIGTERM run the shutdown hook).
	 */
	public static void main(String[] args) throws Exception
	{
		File home = layOutServerHome(args.length > 0 ? args[0] : null);
		logToFile(home);
		LOGGER.info("Server home " + home);

		writeDatabaseParams(home);
		createDatabaseIfMissing(home);
		writeClassPath(home);

		try
		{
			PersistenceInitializer.initialize();
			LOGGER.info(PersistenceInitializer.isColdStart() ? "Cold start: schema and seed rows created" : "Warm start: schema found");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot prepare the database of " + new File(home, "conf/database_params.conf") + "; the server does not start", e);
			System.exit(1);
		}

		BeanUtil.lookup("Persistence");
		writeServerVersions(home);
		final Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.start();

		final WebServer webServer = new WebServer(home);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> shutdown(webServer, scheduler), "server-shutdown"));

		startServices(new File(home, "conf" + File.separator + "services.conf"));
		DeltaAgent.start(new File(home, "conf" + File.separator + "delta_agent.conf"));

		webServer.start();
		LOGGER.info("Server started: " + webServer.getURL());
		webServer.await();
	}

	/**
	 * Records the versions of the servers the services start: ELASTICSEARCH_VERSION, that of the
	 * Elasticsearch jars on this class path, which the node runs from, and REDIS_VERSION, that which
	 * <server home>/redis/bin/redis-server.exe prints for --version ("Redis server v=7.0.15 ...").
	 */
	static void writeServerVersions(File home)
	{
		try
		{
			GeneralUtil.updateSystemParams("ELASTICSEARCH_VERSION", org.elasticsearch.Version.CURRENT.toString());
			Process redis = new ProcessBuilder(new File(home, "redis" + File.separator + "bin" + File.separator + "redis-server.exe").getPath(), "--version").redirectErrorStream(true).start();
			String output = new String(redis.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("v=(\\S+)").matcher(output);
			if (m.find())
			{
				GeneralUtil.updateSystemParams("REDIS_VERSION", m.group(1));
			}
			else
			{
				LOGGER.warning("No Redis version in the answer of redis-server.exe --version: " + output);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot record the versions of Elasticsearch and Redis", e);
		}
	}

	/**
	 * Stops the web server, then stops and destroys the services (last started first), then the
	 * scheduler.
	 */
	private static void shutdown(WebServer webServer, Scheduler scheduler)
	{
		// java.util.logging may already be closed by its own shutdown hook, so this goes to stderr too.
		System.err.println("Server shutting down");
		LOGGER.info("Server shutting down");
		try
		{
			webServer.stop();
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "Stopping the web server failed", t);
		}
		List<Service> services;
		synchronized (STARTED_SERVICES)
		{
			services = new ArrayList<Service>(STARTED_SERVICES);
			STARTED_SERVICES.clear();
		}
		Collections.reverse(services);
		for (final Service service : services)
		{
			Thread stopper = new Thread(() -> {
				try
				{
					service.stop();
				}
				catch (Throwable t)
				{
					LOGGER.log(Level.WARNING, "Stopping the service " + service.getClass().getName() + " failed", t);
				}
				try
				{
					service.destroy();
				}
				catch (Throwable t)
				{
					LOGGER.log(Level.WARNING, "Destroying the service " + service.getClass().getName() + " failed", t);
				}
			}, "stop-" + service.getClass().getSimpleName());
			stopper.setDaemon(true);
			stopper.start();
			try
			{
				stopper.join(SERVICE_STOP_TIMEOUT_MILLIS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			if (stopper.isAlive())
			{
				System.err.println("The service " + service.getClass().getName() + " did not stop within " + SERVICE_STOP_TIMEOUT_MILLIS / 1000 + " s; going on");
			}
		}
		try
		{
			scheduler.stop();
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "Stopping the scheduler failed", t);
		}
		System.err.println("Server stopped");
	}

	/**
	 * Creates (create(), then start()) each service class named in the file; "#" starts a
	 * comment. A class that is missing or fails is logged and the next one is started.
	 */
	static void startServices(File servicesFile) throws IOException
	{
		if (!servicesFile.isFile())
		{
			LOGGER.warning("No service list " + servicesFile + "; no services started");
			return;
		}
		for (String line : Files.readAllLines(servicesFile.toPath(), StandardCharsets.UTF_8))
		{
			String className = line.trim();
			if (className.isEmpty() || className.startsWith("#"))
			{
				continue;
			}
			Service service;
			try
			{
				service = (Service) Class.forName(className).getConstructor().newInstance();
			}
			catch (ClassNotFoundException | NoClassDefFoundError e)
			{
				LOGGER.warning("Service " + className + " is not on the class path (" + e.getMessage() + "); skipped");
				continue;
			}
			catch (Throwable t)
			{
				LOGGER.log(Level.WARNING, "Service " + className + " cannot be created; skipped", t);
				continue;
			}
			try
			{
				LOGGER.info("Creating the service " + className);
				service.create(new WritableDataObject());
			}
			catch (Throwable t)
			{
				LOGGER.log(Level.SEVERE, "Service " + className + " failed to be created; not started", t);
				continue;
			}
			// A created service is stopped and destroyed on shutdown, even if start() fails part-way.
			synchronized (STARTED_SERVICES)
			{
				STARTED_SERVICES.add(service);
			}
			try
			{
				LOGGER.info("Starting the service " + className);
				service.start();
			}
			catch (Throwable t)
			{
				LOGGER.log(Level.SEVERE, "Service " + className + " failed to start", t);
			}
		}
	}

	/**
	 * Resolves the server home, creates it from the skeletons and sets the system properties that
	 * name it.
	 */
	static File layOutServerHome(String argument) throws IOException
	{
		String path = argument != null && !argument.trim().isEmpty() ? argument.trim() : System.getProperty("server.home");
		File home = path != null && !path.trim().isEmpty() ? new File(path.trim()) : new File(System.getProperty("user.dir"), "target" + File.separator + "server-home");
		home = home.getAbsoluteFile().toPath().normalize().toFile();
		Files.createDirectories(home.toPath());
		home = home.getCanonicalFile();

		File repo = findRepoRoot();
		if (repo == null)
		{
			LOGGER.warning("No skeleton (" + String.join(", ", SKELETONS) + ") found from " + System.getProperty("user.dir") + "; using the server home as it is");
		}
		else
		{
			for (String skeleton : SKELETONS)
			{
				File source = new File(repo, skeleton.replace('/', File.separatorChar));
				if (source.isDirectory())
				{
					int copied = copyMissing(source.toPath(), home.toPath());
					LOGGER.info("Server home: " + copied + " new files from " + source);
				}
				else
				{
					LOGGER.warning("Skeleton " + source + " is missing; skipped");
				}
			}
		}
		for (String folder : HOME_FOLDERS)
		{
			Files.createDirectories(new File(home, folder).toPath());
		}

		String homePath = home.getPath();
		System.setProperty("server.home", homePath);
		System.setProperty("catalina.base", homePath);
		System.setProperty("catalina.home", homePath);
		System.setProperty("server.dir", homePath);
		System.setProperty("SERVER_HOME", homePath);
		if (System.getProperty("product.home") == null)
		{
			System.setProperty("product.home", homePath);
		}
		return home;
	}

	/**
	 * The folder holding the skeletons: -Dserver.skeleton.root, else the working directory or one
	 * of its parents, else the project folder above the build output this class was loaded from.
	 */
	private static File findRepoRoot()
	{
		List<File> candidates = new ArrayList<File>();
		String configured = System.getProperty("server.skeleton.root");
		if (configured != null)
		{
			candidates.add(new File(configured));
		}
		for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile())
		{
			candidates.add(dir);
		}
		try
		{
			URL location = Starter.class.getProtectionDomain().getCodeSource().getLocation();
			for (File dir = new File(location.toURI()).getAbsoluteFile(); dir != null; dir = dir.getParentFile())
			{
				candidates.add(dir);
			}
		}
		catch (URISyntaxException | RuntimeException e)
		{
			LOGGER.log(Level.FINE, "No code source location", e);
		}
		for (File dir : candidates)
		{
			if (new File(dir, SKELETONS[0].replace('/', File.separatorChar)).isDirectory())
			{
				return dir;
			}
		}
		return null;
	}

	/**
	 * Copies every file of the source tree that the target does not have yet, with its
	 * modification time and permissions; a file starting with "#!" (a script) is made executable.
	 */
	private static int copyMissing(final Path source, final Path target) throws IOException
	{
		final int[] copied = {0};
		Files.walkFileTree(source, new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
			{
				Files.createDirectories(target.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Path to = target.resolve(source.relativize(file).toString());
				if (Files.exists(to, java.nio.file.LinkOption.NOFOLLOW_LINKS))
				{
					return FileVisitResult.CONTINUE;
				}
				Files.copy(file, to, StandardCopyOption.COPY_ATTRIBUTES);
				if (isScript(to))
				{
					makeExecutable(to);
				}
				copied[0]++;
				return FileVisitResult.CONTINUE;
			}
		});
		return copied[0];
	}

	private static boolean isScript(Path file) throws IOException
	{
		try (InputStream in = Files.newInputStream(file))
		{
			return in.read() == '#' && in.read() == '!';
		}
	}

	private static void makeExecutable(Path file)
	{
		try
		{
			Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
			permissions.add(PosixFilePermission.OWNER_EXECUTE);
			permissions.add(PosixFilePermission.GROUP_EXECUTE);
			permissions.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(file, permissions);
		}
		catch (UnsupportedOperationException | IOException e)
		{
			file.toFile().setExecutable(true, false);
		}
	}

	/**
	 * Adds a log file, <server.home>/logs/server0.log (rotated at 10 MB, 5 kept), to the root
	 * logger; the console keeps logging too.
	 */
	private static void logToFile(File home)
	{
		try
		{
			FileHandler handler = new FileHandler(new File(home, "logs").getPath() + File.separator + "server%g.log", 10 * 1024 * 1024, 5, true);
			handler.setFormatter(new SimpleFormatter());
			handler.setEncoding("UTF-8");
			Logger.getLogger("").addHandler(handler);
		}
		catch (IOException | RuntimeException e)
		{
			LOGGER.log(Level.WARNING, "No log file in " + new File(home, "logs"), e);
		}
	}

	/**
	 * Writes conf/database_params.conf (PostgreSQL on 127.0.0.1:5432, database ueba, user postgres)
	 * unless it exists.
	 */
	static void writeDatabaseParams(File home) throws IOException
	{
		File params = new File(home, "conf" + File.separator + "database_params.conf");
		if (params.exists())
		{
			return;
		}
		Files.createDirectories(params.getParentFile().toPath());
		try (Writer writer = Files.newBufferedWriter(params.toPath(), StandardCharsets.UTF_8))
		{
			writer.write("# Database of the server (written by the launcher on the first start)\n");
			writer.write("drivername=org.postgresql.Driver\n");
			writer.write("url=jdbc:postgresql://127.0.0.1:5432/ueba\n");
			writer.write("username=postgres\n");
			writer.write("password=\n");
		}
		LOGGER.info("Wrote " + params);
	}

	/**
	 * For a PostgreSQL url, creates its database (connecting to the server's "postgres" database)
	 * when it does not exist yet.
	 */
	static void createDatabaseIfMissing(File home)
	{
		Properties params = new Properties();
		File file = new File(home, "conf" + File.separator + "database_params.conf");
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			params.load(in);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + file, e);
			return;
		}
		String url = params.getProperty("url", "").trim();
		Matcher m = Pattern.compile("(jdbc:postgresql://[^/]*/)([A-Za-z_][A-Za-z0-9_]*)(\\?.*)?").matcher(url);
		if (!m.matches())
		{
			return;
		}
		String database = m.group(2);
		String adminUrl = m.group(1) + "postgres" + (m.group(3) == null ? "" : m.group(3));
		String user = params.getProperty("username", "").trim();
		String password = params.getProperty("password", "");
		try (Connection c = DriverManager.getConnection(adminUrl, user, password))
		{
			try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
			{
				ps.setString(1, database);
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
					{
						return;
					}
				}
			}
			try (Statement st = c.createStatement())
			{
				// The name matched [A-Za-z_][A-Za-z0-9_]* above; CREATE DATABASE takes no parameters.
				st.execute("CREATE DATABASE " + database);
			}
			LOGGER.info("Created the database " + database);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot check or create the database " + database + " through " + adminUrl, e);
		}
	}

	/**
	 * Writes lib/classpath.txt: the class path this server runs with (absolute entries, one line).
	 */
	static void writeClassPath(File home) throws IOException
	{
		Set<String> entries = new LinkedHashSet<String>();
		for (ClassLoader loader = Starter.class.getClassLoader(); loader != null; loader = loader.getParent())
		{
			if (loader instanceof URLClassLoader && loader != ClassLoader.getSystemClassLoader())
			{
				for (URL url : ((URLClassLoader) loader).getURLs())
				{
					try
					{
						entries.add(new File(url.toURI()).getAbsolutePath());
					}
					catch (URISyntaxException | IllegalArgumentException e)
					{
						LOGGER.log(Level.FINE, "Class path entry " + url + " is not a file", e);
					}
				}
			}
		}
		for (String entry : System.getProperty("java.class.path", "").split(Pattern.quote(File.pathSeparator)))
		{
			if (!entry.isEmpty())
			{
				entries.add(new File(entry).getAbsolutePath());
			}
		}
		File file = new File(home, "lib" + File.separator + "classpath.txt");
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), (String.join(File.pathSeparator, entries) + "\n").getBytes(StandardCharsets.UTF_8));
		LOGGER.info("Wrote " + file + " (" + entries.size() + " entries)");
	}

	/**
	 * Makes the jars under <server.home>/lib (and its sub-folders) loadable by the current thread:
	 * they are put on a class loader that becomes the thread's context class loader, in front of
	 * nothing (the previous context loader stays the parent).
	 */
	public static void LoadJars() throws MalformedURLException
	{
		File libDir = new File(System.getProperty("server.home", "."), "lib");
		List<URL> jars = new ArrayList<URL>();
		collectJars(libDir, jars);
		LOGGER.info("Loading " + jars.size() + " jars from " + libDir);
		if (jars.isEmpty())
		{
			return;
		}
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
		{
			parent = Starter.class.getClassLoader();
		}
		Thread.currentThread().setContextClassLoader(new URLClassLoader(jars.toArray(new URL[0]), parent));
	}

	private static void collectJars(File dir, List<URL> jars) throws MalformedURLException
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			if (file.isDirectory())
			{
				collectJars(file, jars);
			}
			else if (file.getName().toLowerCase().endsWith(".jar"))
			{
				jars.add(file.toURI().toURL());
			}
		}
	}
}
