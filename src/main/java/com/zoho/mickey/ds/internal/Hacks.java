/*
 * Probes the class path once, at class load, for RelationalAPI and for DataTypeUtil.isEDT, and
 * caches the results as flags; isEDT support is reported only when RelationalAPI loaded and the
 * method was found.
 */
package com.zoho.mickey.ds.internal;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.mickey.api.DataTypeUtil;

public final class Hacks {
	
	private static boolean relationalAPIInPath = true;
	
	private static boolean isEDTSupported = true;
	
	static {
		try {
			Class.forName("com.adventnet.db.api.RelationalAPI");
		}catch (Throwable e) {
			relationalAPIInPath = false;
		}
		
		if(relationalAPIInPath) {
			try {
				DataTypeUtil.class.getMethod("isEDT", String.class);
			}catch (Throwable e) {
				isEDTSupported = false;
			}
		}else {
			isEDTSupported = false;
		}
		
	}
	
	public static boolean plainExecutionFallBack() {
		// This check comes first so that RelationalAPI is touched only once it is known to load.
		if(!relationalAPIInPath) {
			return true;
		}
		
		return RelationalAPI.getInstance() == null;
	}

	private Hacks() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	public static boolean relationalAPIInPath() {
		return relationalAPIInPath;
	}

	public static boolean isEDTSupported() {
		return isEDTSupported;
	}

}
