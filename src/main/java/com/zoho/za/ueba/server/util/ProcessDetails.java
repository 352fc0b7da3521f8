package com.zoho.za.ueba.server.util;

import com.sun.security.auth.module.NTSystem;

import java.util.HashMap;
import java.util.Map;

public class ProcessDetails {

	/**
	 * Account and domain of the user running this JVM, via Windows-only NTSystem.
	 */
	public static Map<String, String> getProcessOwnerDetails() {
		Map<String, String> processDetails = new HashMap<>();
		NTSystem ntSystem = new NTSystem();
		processDetails.put("accountName", ntSystem.getName());
		processDetails.put("domainName", ntSystem.getDomain());
		return processDetails;
	}

}
