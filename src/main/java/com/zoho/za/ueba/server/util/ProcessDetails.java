package com.zoho.za.ueba.server.util;

import com.sun.security.auth.module.NTSystem;

import java.util.HashMap;
import java.util.Map;

public class ProcessDetails {

	/**
	 * Account and domain of the user running this JVM, via NTSystem on Windows; elsewhere
	 * NTSystem has no native library, so the account is user.name and the domain the host name.
	 */
	public static Map<String, String> getProcessOwnerDetails() {
		Map<String, String> processDetails = new HashMap<>();
		if (!System.getProperty("os.name").startsWith("Windows")) {
			processDetails.put("accountName", System.getProperty("user.name"));
			try {
				processDetails.put("domainName", java.net.InetAddress.getLocalHost().getHostName());
			} catch (java.net.UnknownHostException e) {
				processDetails.put("domainName", "localhost");
			}
			return processDetails;
		}
		NTSystem ntSystem = new NTSystem();
		processDetails.put("accountName", ntSystem.getName());
		processDetails.put("domainName", ntSystem.getDomain());
		return processDetails;
	}

}
