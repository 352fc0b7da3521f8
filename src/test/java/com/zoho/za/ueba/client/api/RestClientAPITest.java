package com.zoho.za.ueba.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** What the log-analysis peer asks for to send its events: the broker's port, queue and admin credentials. */
class RestClientAPITest
{
	@Test
	void getActiveMQConfFromUEBAGivesTheBrokersOwnCredentials() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject conf = new JSONObject(browser.get("/RestAPI/WC/RestClient?mTCall=getActiveMQConfFromUEBA").body());
		// The port comes from ActiveMQUtil's field, so the check follows whichever port the broker
		// was started on.
		assertEquals(ActiveMQUtil.port, conf.getInt("port"));
		assertEquals("UEBA_Queue", conf.getString("queueName"));
		assertEquals("admin", conf.getString("userName"));
		// users.properties keeps the broker's admin password encrypted; the peer gets it in clear
		Properties users = new Properties();
		try (FileInputStream in = new FileInputStream(Path.of("target", "test-server-home", "activemq", "conf", "users.properties").toFile()))
		{
			users.load(in);
		}
		// Decrypting the stored value gives the expected clear text, so the test holds for
		// whatever admin password the home was set up with.
		assertEquals(CryptoUtil.decrypt(users.getProperty("admin")), conf.getString("password"));
	}
}
