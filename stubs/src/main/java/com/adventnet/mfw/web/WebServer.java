// Stand-in for the host framework's web container: an embedded Tomcat 9 serving the web application
// of the server home. Settings:
//  - conf/server.xml: the HTTP port and address are those of the Connector named "WebServer" (the
//    file the product's settings pages edit); -Dhttp.port overrides the port;
//  - conf/server.properties: webapp.dir (the web app folder, relative to the server home),
//    context.path ("" = ROOT: the code reads request URIs such as /RestAPI/WC/...), realm (the Realm
//    class), error.valve (the host's error report valve class), signin.authenticator (the product's
//    sign-in authenticator that decides a form sign-in through the realm, see ProductFormAuthenticator),
//    signin.service, signin.landing.page, and http.port / http.address when server.xml has none;
//  - conf/web.xml, when present, is the container's default web.xml (the product reads and edits its
//    session-timeout); the web app's own WEB-INF/web.xml declares its filters, servlets and
//    listeners. A class named there that is not on the class path is logged and left out, so the
//    server comes up while the build is incomplete.
package com.adventnet.mfw.web;

import com.adventnet.authentication.realm.CustomJAASRealm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Realm;
import org.apache.catalina.Valve;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebServer
{
	private static final Logger LOGGER = Logger.getLogger(WebServer.class.getName());

	private static final int DEFAULT_PORT = 8480;

	private final File home;

	private final Properties settings = new Properties();

	private Tomcat tomcat;

	private Context context;

	private int port;

	private String address;

	public WebServer(File home) throws IOException
	{
		this.home = home;
		File file = new File(home, "conf" + File.separator + "server.properties");
		if (file.isFile())
		{
			try (InputStream in = Files.newInputStream(file.toPath()))
			{
				settings.load(in);
			}
		}
		else
		{
			LOGGER.warning("No " + file + "; using the defaults");
		}
		readConnector();
	}

	private String setting(String key, String defaultValue)
	{
		String value = settings.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	/**
	 * Port and address: -Dhttp.port, else the "WebServer" Connector of conf/server.xml, else
	 * server.properties, else 8480 on every address.
	 */
	private void readConnector()
	{
		String portValue = setting("http.port", null);
		address = setting("http.address", null);
		File serverXml = new File(home, "conf" + File.separator + "server.xml");
		if (serverXml.isFile())
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = factory.newDocumentBuilder().parse(serverXml);
				NodeList connectors = document.getElementsByTagName("Connector");
				for (int i = 0; i < connectors.getLength(); i++)
				{
					Element connector = (Element) connectors.item(i);
					if ("WebServer".equals(connector.getAttribute("name")))
					{
						if (!connector.getAttribute("port").isEmpty())
						{
							portValue = connector.getAttribute("port");
						}
						if (!connector.getAttribute("address").isEmpty())
						{
							address = connector.getAttribute("address");
						}
					}
					else if ("SSL".equals(connector.getAttribute("name")))
					{
						LOGGER.warning("The SSL connector of " + serverXml + " is not served; HTTP only");
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot read " + serverXml, e);
			}
		}
		if (System.getProperty("http.port") != null)
		{
			portValue = System.getProperty("http.port");
		}
		port = DEFAULT_PORT;
		if (portValue != null && !portValue.trim().isEmpty())
		{
			port = Integer.parseInt(portValue.trim());
		}
		if (address != null && address.isEmpty())
		{
			address = null;
		}
	}

	public String getURL()
	{
		String contextPath = setting("context.path", "");
		return "http://" + (address == null ? "localhost" : address) + ":" + (tomcat == null ? port : tomcat.getConnector().getLocalPort()) + contextPath + "/";
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Starts Tomcat with the web application.
	 */
	public void start() throws LifecycleException
	{
		tomcat = new Tomcat();
		tomcat.setBaseDir(home.getPath());
		tomcat.setAddDefaultWebXmlToWebapp(false);

		Connector connector = new Connector("HTTP/1.1");
		connector.setPort(port);
		connector.setURIEncoding("UTF-8");
		if (address != null)
		{
			connector.setProperty("address", address);
		}
		tomcat.setConnector(connector);

		StandardHost host = (StandardHost) tomcat.getHost();
		host.setAppBase(new File(home, "webapps").getPath());
		host.setAutoDeploy(false);
		host.setDeployOnStartup(false);
		Valve errorValve = newInstance(setting("error.valve", null), Valve.class);
		if (errorValve != null)
		{
			host.getPipeline().addValve(errorValve);
			host.setErrorReportValveClass(errorValve.getClass().getName());
		}

		File docBase = new File(home, setting("webapp.dir", "webapps/analytics").replace('/', File.separatorChar));
		if (!new File(docBase, "WEB-INF" + File.separator + "web.xml").isFile())
		{
			LOGGER.severe("No " + new File(docBase, "WEB-INF" + File.separator + "web.xml") + "; the web application has no declarations");
		}
		ContextConfig config = new ContextConfig();
		File defaultWebXml = new File(home, "conf" + File.separator + "web.xml");
		config.setDefaultWebXml(defaultWebXml.isFile() ? defaultWebXml.getAbsolutePath() : tomcat.noDefaultWebXmlPath());
		context = tomcat.addWebapp(host, setting("context.path", ""), docBase.getAbsolutePath(), config);
		context.setParentClassLoader(WebServer.class.getClassLoader());
		context.addLifecycleListener(new WebAppSetup());

		// The class path is the server's, not the web app's: no jar scanning for fragments and TLDs.
		StandardJarScanner scanner = new StandardJarScanner();
		scanner.setScanClassPath(false);
		scanner.setScanManifest(false);
		context.setJarScanner(scanner);

		// Sessions do not outlive the server (the application keeps its own per-session state).
		StandardManager manager = new StandardManager();
		manager.setPathname(null);
		context.setManager(manager);

		Realm realm = newInstance(setting("realm", null), Realm.class);
		context.setRealm(realm != null ? realm : new CustomJAASRealm());

		ProductFormAuthenticator authenticator = new ProductFormAuthenticator(setting("signin.authenticator", null), setting("signin.service", "System"));
		authenticator.setLandingPage(setting("signin.landing.page", "/"));
		context.getPipeline().addValve(authenticator);

		tomcat.start();
		if (context.getState() != LifecycleState.STARTED)
		{
			LOGGER.severe("The web application " + docBase + " did not start (state " + context.getState() + "); see the log above");
		}
	}

	/** Blocks until the server is stopped. */
	public void await()
	{
		tomcat.getServer().await();
	}

	public void stop() throws LifecycleException
	{
		if (tomcat != null)
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}

	/**
	 * An instance of the named class, or null (logged) when the name is empty or the class is not
	 * there.
	 */
	private static <T> T newInstance(String className, Class<T> type)
	{
		if (className == null || className.isEmpty())
		{
			return null;
		}
		try
		{
			return type.cast(Class.forName(className).getConstructor().newInstance());
		}
		catch (ClassNotFoundException | NoClassDefFoundError e)
		{
			LOGGER.warning("The class " + className + " is not on the class path (" + e.getMessage() + "); the container's default is used");
			return null;
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "The class " + className + " cannot be created; the container's default is used", t);
			return null;
		}
	}

	/**
	 * Before the web app starts: the container's default servlet (static files under "/") and MIME
	 * types. Once its web.xml is read: leaves out each filter, listener and servlet whose class is
	 * not on the class path, with a warning.
	 */
	private static final class WebAppSetup implements LifecycleListener
	{
		@Override
		public void lifecycleEvent(LifecycleEvent event)
		{
			Context ctx = (Context) event.getLifecycle();
			if (Lifecycle.BEFORE_START_EVENT.equals(event.getType()))
			{
				Wrapper servlet = Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet");
				servlet.setLoadOnStartup(1);
				servlet.setOverridable(true);
				ctx.addServletMappingDecoded("/", "default");
				Tomcat.addDefaultMimeTypeMappings(ctx);
			}
			else if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType()))
			{
				leaveOutMissingClasses(ctx);
			}
		}

		private static void leaveOutMissingClasses(Context ctx)
		{
			ClassLoader loader = ctx.getLoader() != null && ctx.getLoader().getClassLoader() != null ? ctx.getLoader().getClassLoader() : WebServer.class.getClassLoader();
			for (FilterDef def : ctx.findFilterDefs())
			{
				if (def.getFilter() == null && !isLoadable(def.getFilterClass(), loader))
				{
					for (FilterMap map : ctx.findFilterMaps())
					{
						if (def.getFilterName().equals(map.getFilterName()))
						{
							ctx.removeFilterMap(map);
						}
					}
					ctx.removeFilterDef(def);
					LOGGER.warning("Filter " + def.getFilterName() + " (" + def.getFilterClass() + ") is not on the class path; left out");
				}
			}
			for (String listener : ctx.findApplicationListeners())
			{
				if (!isLoadable(listener, loader))
				{
					ctx.removeApplicationListener(listener);
					LOGGER.warning("Listener " + listener + " is not on the class path; left out");
				}
			}
			for (Container child : ctx.findChildren())
			{
				if (child instanceof Wrapper)
				{
					Wrapper wrapper = (Wrapper) child;
					String servletClass = wrapper.getServletClass();
					if (servletClass != null && !isLoadable(servletClass, loader))
					{
						for (String pattern : ctx.findServletMappings())
						{
							if (wrapper.getName().equals(ctx.findServletMapping(pattern)))
							{
								ctx.removeServletMapping(pattern);
							}
						}
						ctx.removeChild(wrapper);
						LOGGER.warning("Servlet " + wrapper.getName() + " (" + servletClass + ") is not on the class path; left out");
					}
				}
			}
		}

		private static boolean isLoadable(String className, ClassLoader loader)
		{
			try
			{
				Class.forName(className, false, loader);
				return true;
			}
			catch (Throwable t)
			{
				return false;
			}
		}
	}
}
