package com.zoho.za.ueba.client.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.za.ueba.TestServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Sign-in protection settings (captcha, blocking after bad logins): read and update. */
class LogonSettingsTest
{
	private static String update(TestServer.Browser admin, String captcha, String blockUser) throws Exception
	{
		String details = "{\"CAPTCHA_SETTINGS\":" + captcha + ",\"BLOCKUSER_SETTINGS\":" + blockUser + "}";
		return admin.post("/RestAPI/WC/LogonSettings?mTCall=updateLogonSettings", Map.of("logonDetails", details)).body();
	}

	@Test
	void updatedSettingsAreReadBackAndAHalfInvalidUpdateWarns() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		JSONObject before = new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
		try
		{
			String blockUser = "{\"IS_ENABLED\":true,\"RESET_COUNT_AFTER\":20,\"BAD_LOGIN_COUNT\":7,\"LOCKOUT_DURATION\":15}";
			assertEquals("ads.admin.logonsettings.success", new JSONObject(update(admin, "{\"IS_ENABLED\":false,\"BAD_LOGIN_COUNT\":4}", blockUser)).getString("sSTATUS"));
			JSONObject after = new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
			assertEquals(4, after.getJSONObject("CAPTCHA_SETTINGS").getInt("BAD_LOGIN_COUNT"));
			assertEquals(7, after.getJSONObject("BLOCKUSER_SETTINGS").getInt("BAD_LOGIN_COUNT"));
			assertEquals(15, after.getJSONObject("BLOCKUSER_SETTINGS").getInt("LOCKOUT_DURATION"));

			String badBlockUser = "{\"IS_ENABLED\":true,\"RESET_COUNT_AFTER\":20,\"BAD_LOGIN_COUNT\":0,\"LOCKOUT_DURATION\":15}";
			assertEquals("ads.admin.logonsettings.warning", new JSONObject(update(admin, "{\"IS_ENABLED\":false,\"BAD_LOGIN_COUNT\":3}", badBlockUser)).getString("wSTATUS"));
			assertEquals(7, new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body()).getJSONObject("BLOCKUSER_SETTINGS").getInt("BAD_LOGIN_COUNT"));
		}
		finally
		{
			update(admin, before.getJSONObject("CAPTCHA_SETTINGS").toString(), before.getJSONObject("BLOCKUSER_SETTINGS").toString());
		}
	}
}
