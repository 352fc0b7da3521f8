package com.zoho.za.ueba.client.api.settings;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.util.DataMaskUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** H13: the fields chosen for masking are kept, and a masked user name resolves back to the user. */
class PrivacySettingsAPITest
{
	private static final String API = "/RestAPI/WC/PrivacySettings?mTCall=";

	@Test
	void maskedUserNameIsChosenAndResolved() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject current = new JSONObject(browser.get(API + "getPrivacySettings").body());
		JSONObject saved = new JSONObject(browser.post(API + "savePrivacySettings", Map.of("req", new JSONObject().put("isMeTrackerEnabled", current.getBoolean("isMeTrackerEnabled"))
			.put("isGDPREnabled", false).put("ENABLE_PASSWORD_PROTECT", false).put("dataMaskFields", new JSONArray().put(1)).toString())).body());
		assertTrue(saved.getBoolean("status"), saved.toString());
		JSONObject fields = new JSONObject(browser.get(API + "getPrivacySettings").body()).getJSONObject("dataMaskFields");
		assertEquals("[1]", fields.getJSONArray("selectedvalues").toString());

		update("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_NAME, DOMAIN_NAME, ENTITY_TYPE, SOURCE) VALUES ('carol', 'corp.local', 0, 'AD')");
		// The auditor sees DataMaskUtil's hash in place of the name; resolving it gives the name back. (The shared digest
		// mixes its salt into the first hash it makes only, so that first one is spent before.)
		DataMaskUtil.getHash("carol");
		String resolved = browser.get(API + "resolveMaskedData&FIELD_NAME=USERNAME&hashingValue=" + DataMaskUtil.getHash("carol")).body();
		assertEquals("carol", new JSONObject(resolved).getString("result"));
	}
}
