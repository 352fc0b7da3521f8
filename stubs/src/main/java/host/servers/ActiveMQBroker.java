// Stand-in for ActiveMQ 5's bin/activemq-admin.bat: "start" runs the real ActiveMQ 5.17 broker from
// the Maven jars (activemq-broker) as the distribution's configuration describes it, "stop" stops it
// over JMX. The broker reads from <activemq.conf>/activemq.xml its name, whether it keeps messages
// (persistent), its data folder and the port of each transportConnector (listening on localhost only),
// and the JMX connector's port; it accepts the users of users.properties (values encrypted with the
// framework's CryptoUtil, as ActiveMQUtil writes them, or plain) and serves JMX to the users of
// jmx.password (user=password lines) with the rights of jmx.access. Both files are read again at
// every sign-in, so a password the application writes later takes effect at once.
// Usage: start | stop [--jmxurl <url>] [--jmxuser <user>] [--jmxpassword <password>] [broker names]
package host.servers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionMetaData;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.security.SecurityContext;
import org.apache.activemq.security.SimpleAuthenticationBroker;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class ActiveMQBroker
{
	private static final String JMX_DOMAIN = "org.apache.activemq";

	private final File home;
	private final File conf;
	private final File data;

	private String brokerName = "localhost";
	private boolean persistent = true;
	private boolean useJmx = true;
	private String dataDirectory;
	private final Map<String, String> connectors = new LinkedHashMap<>();
	private boolean createConnector = true;
	private int jmxPort = 1099;

	private ActiveMQBroker()
	{
		home = new File(System.getProperty("activemq.home", "..")).getAbsoluteFile();
		conf = new File(System.getProperty("activemq.conf", new File(home, "conf").getPath())).getAbsoluteFile();
		data = new File(System.getProperty("activemq.data", new File(home, "data").getPath())).getAbsoluteFile();
	}

	public static void main(String[] args) throws Exception
	{
		ActiveMQBroker broker = new ActiveMQBroker();
		String task = args.length == 0 ? "" : args[0];
		if ("start".equals(task))
		{
			broker.readConfiguration();
			broker.start();
		}
		else if ("stop".equals(task))
		{
			broker.readConfiguration();
			System.exit(broker.stop(args));
		}
		else
		{
			System.out.println("Usage: activemq-admin start | stop [--jmxurl <url>] [--jmxuser <user>] [--jmxpassword <password>] [broker names]");
			System.exit(task.isEmpty() ? 0 : 1);
		}
	}

	// ---- activemq.xml

	private void readConfiguration() throws Exception
	{
		// Only the broker's name, persistent, useJmx and dataDirectory attributes, the
		// transportConnector uri and name attributes and the managementContext createConnector and
		// connectorPort attributes are read here, by local element name. The ActiveMQ distribution
		// instead loads activemq.xml as a Spring XBean configuration and applies its other
		// elements too, such as plugins, destination policies and system usage.
		File xml = new File(conf, "activemq.xml");
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(xml);
		Element brokerElement = first(document.getDocumentElement(), "broker");
		if (brokerElement == null)
		{
			throw new IllegalStateException("no <broker> element in " + xml);
		}
		brokerName = attribute(brokerElement, "brokerName", brokerName);
		persistent = Boolean.parseBoolean(attribute(brokerElement, "persistent", "true"));
		useJmx = Boolean.parseBoolean(attribute(brokerElement, "useJmx", "true"));
		dataDirectory = attribute(brokerElement, "dataDirectory", data.getPath());
		for (Element connector : all(brokerElement, "transportConnector"))
		{
			String uri = resolve(connector.getAttribute("uri"));
			String name = attribute(connector, "name", "connector" + connectors.size());
			connectors.put(name, uri);
		}
		Element management = first(brokerElement, "managementContext");
		Element inner = management == null ? null : first(management, "managementContext");
		if (inner != null)
		{
			management = inner;
		}
		if (management != null)
		{
			createConnector = Boolean.parseBoolean(attribute(management, "createConnector", "true"));
			jmxPort = Integer.parseInt(attribute(management, "connectorPort", String.valueOf(jmxPort)));
		}
	}

	private String attribute(Element element, String name, String fallback)
	{
		String value = element.getAttribute(name);
		return value == null || value.isEmpty() ? fallback : resolve(value);
	}

	private String resolve(String value)
	{
		// Only these four placeholders are replaced, and anything else stays literal. In the
		// distribution, Spring's placeholder configurer resolves ${...} against system properties.
		return value.replace("${activemq.data}", data.getPath()).replace("${activemq.conf}", conf.getPath())
			.replace("${activemq.home}", home.getPath()).replace("${activemq.base}", home.getPath());
	}

	private static String localName(Node node)
	{
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element first(Element parent, String name)
	{
		List<Element> found = all(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> all(Element parent, String name)
	{
		List<Element> found = new ArrayList<>();
		NodeList nodes = parent.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (localName(nodes.item(i)).equals(name))
			{
				found.add((Element) nodes.item(i));
			}
		}
		return found;
	}

	// ---- users

	/**
	 * The user=value lines of a file under the conf folder; the value runs to the end of the line.
	 */
	private Map<String, String> readUsers(String fileName)
	{
		Map<String, String> users = new HashMap<>();
		try
		{
			for (String line : Files.readAllLines(new File(conf, fileName).toPath(), StandardCharsets.UTF_8))
			{
				// Splits at the first '=' with no escapes or continuation lines, unlike
				// java.util.Properties, which ActiveMQ's JAAS properties login module uses for
				// users.properties.
				int eq = line.indexOf('=');
				if (!line.trim().startsWith("#") && eq > 0)
				{
					users.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("Cannot read " + fileName + ": " + e);
		}
		return users;
	}

	/**
	 * The users of users.properties with their passwords decrypted; a value that does not decrypt
	 * is taken as a plain password.
	 */
	private Map<String, String> brokerUsers()
	{
		Map<String, String> users = new HashMap<>();
		for (Map.Entry<String, String> user : readUsers("users.properties").entrySet())
		{
			String password = user.getValue();
			try
			{
				// Values written by CryptoUtil are decrypted, which ActiveMQ itself does not do.
				// Any value that fails to decrypt is kept as the password unchanged.
				password = CryptoUtil.decrypt(password);
			}
			catch (Exception e)
			{
				// a plain password
			}
			users.put(user.getKey(), password);
		}
		return users;
	}

	/**
	 * Checks each connection's user name and password against users.properties as it is now.
	 */
	private class UsersFileAuthenticationBroker extends SimpleAuthenticationBroker
	{
		UsersFileAuthenticationBroker(Broker next)
		{
			super(next, Collections.emptyMap(), Collections.emptyMap());
		}

		@Override
		public SecurityContext authenticate(String username, String password, X509Certificate[] certificates) throws SecurityException
		{
			setUserPasswords(brokerUsers());
			return super.authenticate(username, password, certificates);
		}
	}

	/**
	 * JMX sign-in against jmx.password as it is now.
	 */
	private class PasswordFileAuthenticator implements JMXAuthenticator
	{
		@Override
		public Subject authenticate(Object credentials)
		{
			if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2)
			{
				throw new SecurityException("Credentials required");
			}
			String user = ((String[]) credentials)[0];
			String password = ((String[]) credentials)[1];
			String expected = user == null ? null : readUsers("jmx.password").get(user);
			if (expected == null || !expected.equals(password))
			{
				throw new SecurityException("Authentication failed! Invalid username or password");
			}
			return new Subject(true, Collections.singleton(new JMXPrincipal(user)), Collections.emptySet(), Collections.emptySet());
		}
	}

	// ---- start

	private void start() throws Exception
	{
		PrintStream console = System.out;
		File logFile = new File(dataDirectory, "activemq.log");
		logFile.getParentFile().mkdirs();
		// Whatever the libraries write to standard error goes to the log; standard output carries
		// only the lines below, which the caller reads.
		System.setErr(new PrintStream(new FileOutputStream(logFile, true), true, "UTF-8"));
		System.setProperty("java.rmi.server.hostname", "localhost");

		BrokerService broker = new BrokerService();
		broker.setBrokerName(brokerName);
		broker.setDataDirectory(dataDirectory);
		broker.setPersistent(persistent);
		broker.setUseJmx(useJmx);
		broker.setUseShutdownHook(true);
		// Every connection is authenticated against users.properties. A stock BrokerService has no
		// plugins, and the distribution only authenticates when activemq.xml configures an
		// authentication plugin.
		broker.setPlugins(new BrokerPlugin[] { next -> new UsersFileAuthenticationBroker(next) });
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		if (useJmx)
		{
			ManagementContext managementContext = new ManagementContext(mbeanServer);
			managementContext.setJmxDomainName(JMX_DOMAIN);
			managementContext.setCreateConnector(false);
			broker.setManagementContext(managementContext);
		}

		JMXConnectorServer jmxServer = null;
		Registry registry = null;
		try
		{
			for (Map.Entry<String, String> connector : connectors.entrySet())
			{
				URI uri = new URI(connector.getValue());
				URI local = new URI(uri.getScheme(), uri.getUserInfo(), "localhost", uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
				TransportConnector transportConnector = broker.addConnector(local);
				transportConnector.setName(connector.getKey());
			}
			if (useJmx && createConnector)
			{
				// The RMI registry and the JMX connector listen on the loopback address only, and
				// ActiveMQ's ManagementContext is told not to create its own connector.
				RMIServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				registry = LocateRegistry.createRegistry(jmxPort, null, loopback);
				Map<String, Object> environment = new HashMap<>();
				environment.put(JMXConnectorServer.AUTHENTICATOR, new PasswordFileAuthenticator());
				environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
				File access = new File(conf, "jmx.access");
				if (access.isFile())
				{
					environment.put("jmx.remote.x.access.file", access.getPath());
				}
				jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxUrl(), environment, mbeanServer);
				jmxServer.start();
			}
			broker.start();
			if (!broker.waitUntilStarted())
			{
				throw new IllegalStateException("broker did not start");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			console.println("ERROR: Failed to start Apache ActiveMQ (" + brokerName + "): " + e);
			console.flush();
			System.exit(1);
		}
		for (TransportConnector connector : broker.getTransportConnectors())
		{
			console.println("Listening for connections at: " + connector.getConnectUri());
		}
		if (jmxServer != null)
		{
			console.println("JMX connector at: " + jmxServer.getAddress());
		}
		String banner = "Apache ActiveMQ " + ActiveMQConnectionMetaData.PROVIDER_VERSION + " (" + brokerName + ", " + broker.getBroker().getBrokerId() + ")";
		console.println(banner + " started");
		console.flush();

		broker.waitUntilStopped();
		console.println(banner + " is shutdown");
		console.flush();
		// Lets the JMX call that stopped the broker return before the connector goes.
		Thread.sleep(500);
		if (jmxServer != null)
		{
			jmxServer.stop();
		}
		if (registry != null)
		{
			UnicastRemoteObject.unexportObject(registry, true);
		}
		System.exit(0);
	}

	private JMXServiceURL jmxUrl() throws IOException
	{
		return new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi");
	}

	// ---- stop

	private int stop(String[] args) throws Exception
	{
		String url = null;
		String user = null;
		String password = null;
		List<String> names = new ArrayList<>();
		for (int i = 1; i < args.length; i++)
		{
			String arg = args[i];
			if (("--jmxurl".equals(arg) || "--jmxuser".equals(arg) || "--jmxpassword".equals(arg)) && i + 1 < args.length)
			{
				String value = args[++i];
				if ("--jmxurl".equals(arg))
				{
					url = value;
				}
				else if ("--jmxuser".equals(arg))
				{
					user = value;
				}
				else
				{
					password = value;
				}
			}
			else if (arg.startsWith("--"))
			{
				System.out.println("ERROR: Unrecognized option: " + arg);
				return 1;
			}
			else
			{
				names.add(arg);
			}
		}
		JMXServiceURL serviceUrl = url == null ? jmxUrl() : new JMXServiceURL(url);
		Map<String, Object> environment = new HashMap<>();
		if (user != null)
		{
			environment.put(JMXConnector.CREDENTIALS, new String[] { user, password });
		}
		JMXConnector connector;
		try
		{
			connector = JMXConnectorFactory.connect(serviceUrl, environment);
		}
		catch (SecurityException e)
		{
			System.out.println("ERROR: " + e.getMessage());
			return 1;
		}
		catch (IOException e)
		{
			System.out.println("INFO: Broker not available at: " + serviceUrl);
			return 0;
		}
		try
		{
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			Set<ObjectName> brokers = connection.queryNames(new ObjectName(JMX_DOMAIN + ":type=Broker,brokerName=*"), null);
			if (brokers.isEmpty())
			{
				System.out.println("INFO: No broker to stop at: " + serviceUrl);
				return 0;
			}
			for (ObjectName broker : brokers)
			{
				String name = broker.getKeyProperty("brokerName");
				if (!names.isEmpty() && !names.contains(name))
				{
					continue;
				}
				System.out.println("Stopping broker: " + name);
				try
				{
					connection.invoke(broker, "stop", new Object[0], new String[0]);
				}
				catch (IOException e)
				{
					// The broker's process ended while answering.
				}
			}
		}
		finally
		{
			try
			{
				connector.close();
			}
			catch (IOException e)
			{
				// already gone
			}
		}
		// Returns once the broker's JMX connector is gone, i.e. its process is ending (at most 60 s).
		long deadline = System.currentTimeMillis() + 60000L;
		while (System.currentTimeMillis() < deadline)
		{
			try (JMXConnector probe = JMXConnectorFactory.connect(serviceUrl, environment))
			{
				Thread.sleep(250);
			}
			catch (IOException | SecurityException e)
			{
				System.out.println("Broker stopped");
				return 0;
			}
		}
		System.out.println("ERROR: The broker did not stop within 60 seconds");
		return 1;
	}
}
