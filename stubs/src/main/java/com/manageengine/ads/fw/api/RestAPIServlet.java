// Stand-in for the product framework's REST dispatcher (a servlet of the web app):
//  - /RestAPI/WC/<ApiName> (the web client's calls, signed-in users only by the web app's security
//    constraints): the method named by the "mTCall" parameter, else by the "operation" of the "req"
//    parameter (JSON, or Base64 of JSON), else "unspecified" (or "execute" when the class has no
//    "unspecified"), of the class registered for <ApiName>;
//  - /RestAPI/<ApiName> (calls from peer products; only the names listed in the init-param
//    "productAPIs", comma-separated): the same, after the RestAPIAuthorization class named by the
//    init-param "authorization" accepts the request (its exception's message is the
//    error code sent back); the call runs as the account named by userName/domainName (isProductUser
//    = the product's own accounts) when there is one, and cleanupTask runs afterwards;
//  - /<name>.do: the class registered for <Name> (runQuery.do -> RunQuery), as a web-client call.
// The method is public, takes (HttpServletRequest, HttpServletResponse), and is called on the class's
// static getInstance() (a new instance when it has none). A String it returns that names a page
// ("forward.<name>" in the registry) forwards the request there; a page's ${NAME} placeholders show
// the request attributes the handler set (HTML-escaped), as the host's pages do.
// The registry is the web app's WEB-INF/rest-api.properties (init-param "registry"):
// <ApiName>=<class> and forward.<name>=<page>.
package com.manageengine.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class RestAPIServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(RestAPIServlet.class.getName());

	private static final String WEB_CLIENT_PREFIX = "/RestAPI/WC/";

	private static final String PRODUCT_PREFIX = "/RestAPI/";

	private static final String DEFAULT_METHOD = "unspecified";

	private static final String SERVICE_NAME = "System";

	private final Properties registry = new Properties();

	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<Class<?>, Object>();

	private String authorizationClass;

	private final Set<String> productAPIs = new HashSet<String>();

	@Override
	public void init() throws ServletException
	{
		String registryPath = getInitParameter("registry");
		if (registryPath == null)
		{
			registryPath = "/WEB-INF/rest-api.properties";
		}
		try (InputStream in = getServletContext().getResourceAsStream(registryPath))
		{
			if (in == null)
			{
				throw new ServletException("No REST registry " + registryPath + " in the web app");
			}
			registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new ServletException("Cannot read the REST registry " + registryPath, e);
		}
		authorizationClass = getInitParameter("authorization");
		String names = getInitParameter("productAPIs");
		if (names != null)
		{
			for (String name : names.split(","))
			{
				if (!name.trim().isEmpty())
				{
					productAPIs.add(name.trim());
				}
			}
		}
		LOGGER.info("REST registry " + registryPath + ": " + registry.size() + " entries");
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		String apiName;
		boolean productCall = false;
		if (path.startsWith(WEB_CLIENT_PREFIX))
		{
			// the whole rest of the path, as the filter's action URLs name it: /RestAPI/WC/<ApiName>/x names no API
			apiName = path.substring(WEB_CLIENT_PREFIX.length());
		}
		else if (path.startsWith(PRODUCT_PREFIX))
		{
			apiName = firstSegment(path.substring(PRODUCT_PREFIX.length()));
			productCall = true;
		}
		else if (path.endsWith(".do"))
		{
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".do".length());
			apiName = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
		else
		{
			apiName = "";
		}
		String className = apiName.isEmpty() || apiName.startsWith("forward.") || (productCall && !productAPIs.contains(apiName)) ? null : registry.getProperty(apiName);
		if (className == null)
		{
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "NO_SUCH_API", "No REST API " + path);
			return;
		}
		className = className.trim();
		String methodName = getMethodName(request);

		RestAPIAuthorization authorization = null;
		boolean credentialSet = false;
		try
		{
			if (productCall)
			{
				authorization = getAuthorization();
				if (authorization == null)
				{
					sendError(response, HttpServletResponse.SC_FORBIDDEN, "NOT_AUTHORIZED", "Calls from other products are not accepted");
					return;
				}
				try
				{
					if (!authorization.isAuthorized(request))
					{
						sendError(response, HttpServletResponse.SC_FORBIDDEN, "NOT_AUTHORIZED", "Not authorized");
						return;
					}
				}
				catch (Exception e)
				{
					LOGGER.log(Level.INFO, "REST call " + path + " refused: " + e.getMessage());
					sendError(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage(), "Not authorized");
					return;
				}
				if (AuthUtil.getUserCredential() == null)
				{
					Credential credential = getCallerCredential(request);
					if (credential != null)
					{
						AuthUtil.setUserCredential(credential);
						credentialSet = true;
					}
				}
			}
			invoke(className, methodName, path, request, response);
		}
		finally
		{
			if (credentialSet)
			{
				AuthUtil.clearUserCredential();
			}
			if (authorization != null)
			{
				try
				{
					authorization.cleanupTask(request, response);
				}
				catch (RuntimeException e)
				{
					LOGGER.log(Level.WARNING, "Clean-up after " + path + " failed", e);
				}
			}
		}
	}

	private void invoke(String className, String methodName, String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Object handler;
		try
		{
			handler = getHandler(Class.forName(className));
		}
		catch (ClassNotFoundException | NoClassDefFoundError e)
		{
			LOGGER.warning("REST API class " + className + " for " + path + " is not on the class path (" + e.getMessage() + ")");
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "API_NOT_AVAILABLE", "The REST API " + path + " is not available");
			return;
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "REST API class " + className + " for " + path + " cannot be created", t);
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "API_NOT_AVAILABLE", "The REST API " + path + " is not available");
			return;
		}
		Method method = findMethod(handler.getClass(), methodName);
		if (method == null && DEFAULT_METHOD.equals(methodName))
		{
			method = findMethod(handler.getClass(), "execute");
		}
		if (method == null)
		{
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "NO_SUCH_METHOD", "No method " + methodName + " in " + path);
			return;
		}
		Object result;
		try
		{
			result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : handler, request, response);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause() == null ? e : e.getCause();
			LOGGER.log(Level.SEVERE, "REST call " + path + "?mTCall=" + methodName + " failed", cause);
			if (!response.isCommitted())
			{
				sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "INTERNAL_ERROR", "The call failed");
			}
			return;
		}
		catch (IllegalAccessException e)
		{
			throw new ServletException(e);
		}
		if (result instanceof String)
		{
			String page = registry.getProperty("forward." + result);
			if (page == null)
			{
				LOGGER.fine("REST call " + path + "?mTCall=" + methodName + " returned " + result + ", which names no page");
				return;
			}
			if (response.isCommitted())
			{
				LOGGER.warning("REST call " + path + " returned the page " + result + " after writing its response; not forwarded");
				return;
			}
			try (InputStream in = getServletContext().getResourceAsStream(page.trim()))
			{
				if (in == null)
				{
					RequestDispatcher dispatcher = request.getRequestDispatcher(page.trim());
					dispatcher.forward(request, response);
					return;
				}
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}").matcher(html);
				StringBuffer out = new StringBuffer();
				while (m.find())
				{
					Object value = request.getAttribute(m.group(1));
					String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
					m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(text));
				}
				m.appendTail(out);
				response.setContentType("text/html;charset=UTF-8");
				response.getWriter().write(out.toString());
			}
		}
	}

	/**
	 * The method to call: "mTCall", else the "req" JSON's "operation", else "unspecified".
	 */
	static String getMethodName(HttpServletRequest request)
	{
		String method = request.getParameter("mTCall");
		if (method != null && !method.trim().isEmpty())
		{
			return method.trim();
		}
		String req = request.getParameter("req");
		if (req != null && !req.trim().isEmpty())
		{
			try
			{
				JSONObject reqData = new JSONObject(Base64.isBase64(req) ? new String(Base64.decodeBase64(req), StandardCharsets.UTF_8) : req);
				String operation = reqData.optString("operation", "").trim();
				if (!operation.isEmpty())
				{
					return operation;
				}
			}
			catch (RuntimeException e)
			{
				LOGGER.log(Level.FINE, "The req parameter is not JSON", e);
			}
		}
		return DEFAULT_METHOD;
	}

	private static String firstSegment(String rest)
	{
		int slash = rest.indexOf('/');
		return slash < 0 ? rest : rest.substring(0, slash);
	}

	/**
	 * The class's getInstance() (public static, no arguments), else one instance made with its
	 * public no-argument constructor.
	 */
	private Object getHandler(Class<?> type) throws ReflectiveOperationException
	{
		try
		{
			Method getInstance = type.getMethod("getInstance");
			if (Modifier.isStatic(getInstance.getModifiers()))
			{
				Object instance = getInstance.invoke(null);
				if (instance != null)
				{
					return instance;
				}
			}
		}
		catch (NoSuchMethodException e)
		{
			// no singleton accessor: one instance per class
		}
		Object instance = instances.get(type);
		if (instance == null)
		{
			instance = type.getConstructor().newInstance();
			Object previous = instances.putIfAbsent(type, instance);
			if (previous != null)
			{
				instance = previous;
			}
		}
		return instance;
	}

	private static Method findMethod(Class<?> type, String name)
	{
		try
		{
			return type.getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
	}

	private RestAPIAuthorization getAuthorization()
	{
		if (authorizationClass == null || authorizationClass.trim().isEmpty())
		{
			LOGGER.warning("No RestAPIAuthorization configured (init-param authorization); calls from other products are refused");
			return null;
		}
		try
		{
			return (RestAPIAuthorization) Class.forName(authorizationClass.trim()).getConstructor().newInstance();
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "RestAPIAuthorization " + authorizationClass + " is not available; calls from other products are refused", t);
			return null;
		}
	}

	/**
	 * The account a peer product's call runs as: userName in domainName (the product's own accounts
	 * when isProductUser is true), or null when there is no such account.
	 */
	private static Credential getCallerCredential(HttpServletRequest request)
	{
		String userName = request.getParameter("userName");
		if (userName == null || userName.trim().isEmpty())
		{
			return null;
		}
		String domainName = "true".equalsIgnoreCase(request.getParameter("isProductUser")) ? CommonUtil.getApplicationDomainName() : request.getParameter("domainName");
		try
		{
			DataObject accountDO = AuthDBUtil.getAccountDO(userName.trim(), SERVICE_NAME, domainName);
			if (accountDO.isEmpty() || accountDO.getRow("AaaLogin") == null)
			{
				return null;
			}
			Row login = accountDO.getRow("AaaLogin");
			Row account = accountDO.getRow("AaaAccount");
			Long accountId = account == null ? null : toLong(account.get("ACCOUNT_ID"));
			return new Credential((String) login.get("NAME"), (String) login.get("DOMAINNAME"), toLong(login.get("USER_ID")), toLong(login.get("LOGIN_ID")), accountId, AuthDBUtil.getRoleNames(accountId));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot look up the caller " + userName, e);
			return null;
		}
	}

	private static Long toLong(Object value)
	{
		if (value == null)
		{
			return null;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
	}

	private static void sendError(HttpServletResponse response, int status, String code, String message) throws IOException
	{
		if (response.isCommitted())
		{
			return;
		}
		response.resetBuffer();
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		JSONObject error = new JSONObject();
		error.put("errorCode", code);
		error.put("errorMsg", message);
		response.getWriter().print(error.toString());
	}
}
