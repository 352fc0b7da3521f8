/*
 * Creates a random value for the ECTag setting, but only once. main runs generateRandomEcTagValue,
 * which does nothing if customer-config.xml already exists under server.home/conf. Otherwise it
 * builds a 16-character alphanumeric string and hands it to ConfigurationParser.
 */
package com.zoho.za.ueba.server.security;

import com.adventnet.persistence.ConfigurationParser;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;

public class SecureDatabase {

	private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Number of characters drawn; with 62 symbols per draw this allows 62^16 values.
	 */
	private static int length = 16;

	public static void main(String[] argr) {
		System.out.println("SecureDatabase started");
		generateRandomEcTagValue();
		System.out.println("SecureDatabase completed");
	}

	private static void generateRandomEcTagValue() {
		System.out.println("generateRandomEcTagValue started");
		try {
			String defaultPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
			// An existing file leaves everything untouched, so a rerun never replaces the value.
			if (new File(defaultPath).exists()) {
				System.out.println("customer-config.xml already exists");
			} else {
				HashMap<String, String> confNameVsValue = new HashMap<>();
				StringBuilder sb = new StringBuilder();
				SecureRandom random = new SecureRandom();
				for (int i = 0; i < length; i++) {
					int character = random.nextInt(ALPHA_NUMERIC_STRING.length());
					sb.append(ALPHA_NUMERIC_STRING.charAt(character));
				}
				String ecTag = sb.toString();
				confNameVsValue.put("ECTag", ecTag);
				ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
			}
		} catch (Exception e) {
			// Failures are only printed, and main still prints its completion line.
			e.printStackTrace();
		}
		System.out.println("generateRandomEcTagValue completed");
	}

}
