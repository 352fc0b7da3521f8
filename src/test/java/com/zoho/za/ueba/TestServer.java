package com.zoho.za.ueba;

import com.adventnet.mfw.Starter;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

/**
 * The program as a user starts it, once per test JVM: the host launcher lays out a fresh server home
 * (target/test-server-home) on a fresh database (ueba_test, or -Dtest.database), creates the schema and seed rows, starts
 * the scheduler, UEBAService and the web server. Tests reach it as a browser does, through Browser.
 */
public final class TestServer
{
	/**
	 * Read once when the class loads. The name goes unquoted into DROP DATABASE and the JDBC URL,
	 * so it must be a plain identifier.
	 */
	public static final String DATABASE = System.getProperty("test.database", "ueba_test");

	private static String baseUrl;

	private TestServer()
	{
	}

	/** Starts the program on the first call and answers its base URL, e.g. http://127.0.0.1:PORT */
	public static synchronized String start() throws Exception
	{
		// All tests in the JVM share one server and one database, so state one test leaves behind
		// is seen by the next.
		if (baseUrl != null)
		{
			return baseUrl;
		}
		Path home = new File("target", "test-server-home").getAbsoluteFile().toPath();
		if (Files.exists(home))
		{
			try (Stream<Path> paths = Files.walk(home))
			{
				// Deepest paths come first, so files are deleted before the directories holding
				// them; File.delete fails on a non-empty directory.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		Files.createDirectories(home.resolve("conf"));
		// The password is empty, so the local postgres user must accept connections without one.
		Files.write(home.resolve("conf/database_params.conf"), ("drivername=org.postgresql.Driver\nurl=jdbc:postgresql://127.0.0.1:5432/" + DATABASE + "\nusername=postgres\npassword=\n").getBytes(StandardCharsets.UTF_8));
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement())
		{
			// FORCE ends sessions still connected to the database, such as a server left by an
			// earlier run; without it those sessions make the drop fail.
			st.execute("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
		}
		int port;
		// Port 0 lets the system pick a free port. The socket closes here so the server can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		System.setProperty("http.port", String.valueOf(port));
		System.setProperty("service.stop.timeout", "20");
		Thread launcher = new Thread(() -> {
			try
			{
				Starter.main(new String[] {home.toString()});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}, "test-server");
		// The thread is a daemon, so the JVM can exit when the tests finish without stopping the
		// server.
		launcher.setDaemon(true);
		launcher.start();

		String url = "http://127.0.0.1:" + port;
		HttpClient client = HttpClient.newHttpClient();
		long deadline = System.currentTimeMillis() + 180000L;
		// Waiting stops early if the launcher thread ends, for example when Starter.main throws,
		// instead of polling for the full 180 seconds.
		while (System.currentTimeMillis() < deadline && launcher.isAlive())
		{
			try
			{
				// Any HTTP answer, even an error status, means the server is listening. Only a
				// connection failure or timeout, both IOExceptions, leads to a retry.
				client.send(HttpRequest.newBuilder(URI.create(url + "/")).timeout(Duration.ofSeconds(5)).build(), HttpResponse.BodyHandlers.discarding());
				baseUrl = url;
				return baseUrl;
			}
			catch (IOException e)
			{
				Thread.sleep(500L);
			}
		}
		throw new IllegalStateException("The server did not come up on " + url);
	}

	/** A browser session signed in through the sign-in form. */
	public static Browser signIn(String user, String password) throws Exception
	{
		Browser browser = new Browser(start());
		// A protected request comes first, so the container has a session and a page to return to
		// before the form is posted.
		browser.get("/RestAPI/WC/Application?mTCall=getUserInfo");
		HttpResponse<String> response = browser.post("/j_security_check", Map.of("j_username", user, "j_password", password));
		// Judged from the final body after redirects: signed in when the page names the user and
		// is not the sign-in form again.
		browser.signedIn = response.body() != null && response.body().contains(user) && !response.body().contains("j_security_check");
		return browser;
	}

	/** Cookies, redirects and form posts, as a browser keeps them. */
	public static final class Browser
	{
		private final String base;

		private final CookieManager cookies = new CookieManager();

		private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();

		private boolean signedIn;

		Browser(String base)
		{
			this.base = base;
		}

		public boolean isSignedIn()
		{
			return signedIn;
		}

		/** The value of the named cookie the browser holds, or null. */
		public String cookie(String name)
		{
			// Takes the first cookie with a matching name, whatever its path or domain.
			return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
		}

		public HttpResponse<String> get(String path) throws Exception
		{
			return client.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(120)).build(), HttpResponse.BodyHandlers.ofString());
		}

		public HttpResponse<String> post(String path, Map<String, String> form) throws Exception
		{
			StringJoiner body = new StringJoiner("&");
			// Names and values are URL-encoded as UTF-8, so an '&' or '=' in a password is sent
			// intact.
			form.forEach((k, v) -> body.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(v, StandardCharsets.UTF_8)));
			return client.send(HttpRequest.newBuilder(URI.create(base + path)).timeout(Duration.ofSeconds(120))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}
