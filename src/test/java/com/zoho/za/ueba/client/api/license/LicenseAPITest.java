/*
 * Checks the licence endpoints: the details and page of the Free edition, and the refusal of any
 * uploaded licence. licence reads getLicenseDetails through a signed-in browser. upload builds its
 * own HttpClient to sign in through the form and post a multipart body. The refusal test tries two
 * routes, the multipart upload and the form post to upgrade, then checks the edition is still
 * Free. The last test creates an Operator technician through ClientTestSupport and expects its
 * upload to be denied.
 */
package com.zoho.za.ueba.client.api.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.manageengine.ads.fw.license.LicenseManager;
import com.zoho.za.ueba.client.ClientTestSupport;

import java.io.Reader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The licence page: the Free edition of the product is shown, and no uploaded licence is taken. */
class LicenseAPITest
{
	/**
	 * Parses the getLicenseDetails reply as a JSON object.
	 */
	private static JSONObject licence(TestServer.Browser browser) throws Exception
	{
		return new JSONObject(browser.get("/RestAPI/WC/License?mTCall=getLicenseDetails").body());
	}

	/** Uploads the file as the page's form does (multipart, field "uploadedfile"), signed in as the user. */
	private static String upload(String user, String password, String fileContent) throws Exception
	{
		// start returns the server's base URL, which every request below builds on.
		String base = TestServer.start();
		// The CookieManager keeps the session cookie across the three sends, so the upload is made
		// in the session the form sign-in created.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		// A first request to a protected page opens a session before the credentials are posted to
		// j_security_check.
		client.send(HttpRequest.newBuilder(URI.create(base + "/RestAPI/WC/Application?mTCall=getUserInfo")).build(), HttpResponse.BodyHandlers.discarding());
		// The user and password are joined into the form body without URL-encoding, so they must
		// not contain & or =.
		client.send(HttpRequest.newBuilder(URI.create(base + "/j_security_check")).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("j_username=" + user + "&j_password=" + password)).build(), HttpResponse.BodyHandlers.discarding());
		// The boundary must not occur in the file content, or the server would split the part in
		// the wrong place.
		String boundary = "t1-licence-boundary";
		// One form-data part named uploadedfile, with CRLF line endings, closed by the boundary
		// followed by --.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"License.xml\"\r\nContent-Type: text/xml\r\n\r\n"
			+ fileContent + "\r\n--" + boundary + "--\r\n";
		// The trimmed reply body is the server's message, such as "The license file is not valid."
		// or "Access denied".
		return client.send(HttpRequest.newBuilder(URI.create(base + "/RestAPI/WC/License?mTCall=upgradeUebaLicense")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body().trim();
	}

	@Test
	void licenceDetailsAnswerTheFreeEdition() throws Exception
	{
		JSONObject details = licence(TestServer.signIn("admin", "admin"));
		assertEquals("Free", details.getString("LICENSE_TYPE"));
		// The Free edition reports -1 days to expiry and no licensed components.
		assertEquals(-1, details.getInt("DAYS_TO_EXPIRE"));
		assertEquals(0, details.getJSONObject("COMPONENT_DETAILS").length());
		// The expected product name is read from the server's product.conf, so the test follows
		// whatever name that file holds.
		Properties product = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of("target/test-server-home/conf/product.conf")))
		{
			product.load(in);
		}
		JSONObject page = new JSONObject(TestServer.signIn("admin", "admin").get("/RestAPI/WC/License?mTCall=getDetails").body()).getJSONObject("d");
		assertEquals(product.getProperty("product.name"), page.getString("PRODUCT_NAME"));
		// The type code of the Free edition is the string "0".
		assertEquals("0", page.getString("LICENSE_TYPE_CODE"));
	}

	@Test
	void uploadedLicenceIsRefusedAndTheEditionStaysFree() throws Exception
	{
		// The multipart upload answers with a plain message; the form post to upgrade answers with
		// a page that holds LicenseManager.REFUSAL in a paragraph.
		assertEquals("The license file is not valid.", upload("admin", "admin", "<License><Edition>Professional</Edition><Users>100</Users></License>"));
		String page = TestServer.signIn("admin", "admin").post("/RestAPI/WC/License?mTCall=upgrade", Map.of("license", "<License><Edition>Professional</Edition></License>")).body();
		assertTrue(page.contains("<p>" + LicenseManager.REFUSAL + "</p>"), page);
		// Neither attempt changed the edition.
		assertEquals("Free", licence(TestServer.signIn("admin", "admin")).getString("LICENSE_TYPE"));
	}

	@Test
	void onlyTheAdminMayUploadALicence() throws Exception
	{
		// A technician with the Operator role is refused with "Access denied", whatever the file
		// holds.
		ClientTestSupport.technician("t1licop", "Lic-op-1", "Operator");
		assertEquals("Access denied", upload("t1licop", "Lic-op-1", "<License/>"));
	}
}
