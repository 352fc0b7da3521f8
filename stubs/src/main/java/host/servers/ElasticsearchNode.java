// Stand-in for the start-up of the Elasticsearch 6.8.23 distribution (bin/elasticsearch.bat and its
// bootstrap): runs one real node, embedded, from the Maven jars with the Netty4 HTTP and transport
// plugin, the reindex module (update and delete by query) and the painless scripting module. Like
// the distribution it takes "-E key=value" settings and "-p <pid file>", reads
// elasticsearch.yml from ES_PATH_CONF (or the es.path.conf property, or <es.path.home>/config) and
// resolves relative paths against the working folder. What the node logs, and everything written to
// standard output and error, goes to <path.logs>/<cluster.name>.log.
package host.servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.cli.Terminal;
import org.elasticsearch.cluster.ClusterName;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchNode
{
	/**
	 * The node with the Netty4, reindex and painless plugins loaded from the class path (there is
	 * no plugins or modules folder to scan for them).
	 */
	private static class EmbeddedNode extends Node
	{
		EmbeddedNode(Environment environment)
		{
			// Unlike the distribution, this node does not override
			// validateNodeBeforeAcceptingHttp, so the bootstrap checks the distribution runs
			// before it accepts HTTP traffic are never run here.
			super(environment, Arrays.asList(Netty4Plugin.class, ReindexPlugin.class, PainlessPlugin.class), true);
		}

		/**
		 * Empty here, so a node name derived from the node id never reaches the logging set-up, as
		 * it does in the distribution.
		 */
		@Override
		protected void registerDerivedNodeNameWithLogger(String nodeName)
		{
		}
	}

	/**
	 * Keeps what is written before the log file is known, then writes to the log file.
	 */
	private static class LogTarget extends OutputStream
	{
		private OutputStream target = new ByteArrayOutputStream();

		synchronized void switchTo(OutputStream file) throws IOException
		{
			if (target instanceof ByteArrayOutputStream)
			{
				((ByteArrayOutputStream) target).writeTo(file);
			}
			target = file;
		}

		@Override
		public synchronized void write(int b) throws IOException
		{
			target.write(b);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException
		{
			target.write(b, off, len);
		}

		@Override
		public synchronized void flush() throws IOException
		{
			target.flush();
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Set before anything touches log4j: the node needs log4j-core, which with no configuration
		// file logs to the console (System.out, sent to the cluster log below) at this level.
		if (System.getProperty("org.apache.logging.log4j.level") == null)
		{
			System.setProperty("org.apache.logging.log4j.level", "INFO");
		}
		PrintStream console = System.err;
		LogTarget logTarget = new LogTarget();
		PrintStream log = new PrintStream(logTarget, true, "UTF-8");
		System.setOut(log);
		System.setErr(log);

		Map<String, String> esSettings = new LinkedHashMap<>();
		String pidFile = null;
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				String arg = args[i];
				if (arg.startsWith("-E"))
				{
					String keyValue = arg.length() > 2 ? arg.substring(2) : next(args, ++i, arg);
					int eq = keyValue.indexOf('=');
					if (eq <= 0)
					{
						throw new IllegalArgumentException("setting [" + keyValue + "] must be of the form key=value");
					}
					esSettings.put(keyValue.substring(0, eq), keyValue.substring(eq + 1));
				}
				else if (arg.startsWith("--pidfile"))
				{
					pidFile = arg.startsWith("--pidfile=") ? arg.substring("--pidfile=".length()) : next(args, ++i, arg);
				}
				else if (arg.startsWith("-p"))
				{
					pidFile = arg.length() > 2 ? arg.substring(2) : next(args, ++i, arg);
				}
				else
				{
					throw new IllegalArgumentException(arg + " is not a recognized option");
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			console.println("ERROR: " + e.getMessage());
			System.exit(64);
		}

		Path home = Paths.get(System.getProperty("es.path.home", ".")).toAbsolutePath().normalize();
		String conf = System.getProperty("es.path.conf");
		if (conf == null || conf.trim().isEmpty())
		{
			conf = System.getenv("ES_PATH_CONF");
		}
		Path configPath = (conf == null || conf.trim().isEmpty()) ? home.resolve("config") : Paths.get(conf.trim()).toAbsolutePath().normalize();

		Environment environment;
		Path pidPath = null;
		try
		{
			Settings input = Settings.builder().put(Environment.PATH_HOME_SETTING.getKey(), home.toString()).build();
			environment = InternalSettingsPreparer.prepareEnvironment(input, Terminal.DEFAULT, esSettings, configPath);
			Files.createDirectories(environment.logsFile());
			String clusterName = ClusterName.CLUSTER_NAME_SETTING.get(environment.settings()).value();
			File logFile = environment.logsFile().resolve(clusterName + ".log").toFile();
			logTarget.switchTo(new FileOutputStream(logFile, true));
			if (pidFile != null)
			{
				// Written as the distribution does: the bare number, no line end.
				pidPath = Paths.get(pidFile).toAbsolutePath();
				Files.createDirectories(pidPath.getParent());
				Files.write(pidPath, Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
				pidPath.toFile().deleteOnExit();
			}
		}
		catch (Exception e)
		{
			console.println("ERROR: " + e);
			e.printStackTrace(log);
			System.exit(78);
			return;
		}

		CountDownLatch stopped = new CountDownLatch(1);
		Node node = new EmbeddedNode(environment);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				node.close();
			}
			catch (Exception e)
			{
				e.printStackTrace(log);
			}
			stopped.countDown();
		}, "node-shutdown"));
		try
		{
			node.start();
			log.println("Elasticsearch node [" + Node.NODE_NAME_SETTING.get(environment.settings()) + "] of cluster ["
				+ ClusterName.CLUSTER_NAME_SETTING.get(environment.settings()).value() + "] started, pid " + ProcessHandle.current().pid());
		}
		catch (Throwable t)
		{
			log.println("Elasticsearch node failed to start");
			t.printStackTrace(log);
			console.println("ERROR: Elasticsearch node failed to start: " + t);
			System.exit(1);
		}
		stopped.await();
	}

	private static String next(String[] args, int index, String option)
	{
		if (index >= args.length)
		{
			throw new IllegalArgumentException("option " + option + " requires a value");
		}
		return args[index];
	}
}
