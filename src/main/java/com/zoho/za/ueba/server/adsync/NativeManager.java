/*
 * Java binding to a native library. The class initializer loads the library and calls
 * InitializeClassIDs once. The static native methods then take server, port, path, user name and
 * password, and return their results as Properties or a list of Properties.
 */
package com.zoho.za.ueba.server.adsync;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Properties;

public class NativeManager {

	static {
		// Load failures are logged, not rethrown, so the class still initializes; calls to its
		// native methods would then throw UnsatisfiedLinkError.
		try {
			LogWriter.JNI.info("NativeManager loadLibrary : NativeManager.dll");
			System.loadLibrary("NativeManager");

			LogWriter.JNI.info("Calling Initialize classIDs from java in Static Block..");
			// Must follow loadLibrary, because it is itself a native method.
			InitializeClassIDs();
			LogWriter.JNI.info("Called Initialize classIDs from java in Static Block..");

		} catch (UnsatisfiedLinkError e) {
			LogWriter.JNI.severe("Unsatisfied link error : " + LogWriter.getStackTrace(e));
		} catch (Exception e) {
			LogWriter.JNI.severe("EX : " + LogWriter.getStackTrace(e));
		}
	}

	private static native void InitializeClassIDs();

	public static native Properties GetUsersWithPhoto(String server, String port, String path, String userName, String password, String filter, String attributes);
	public static native Properties GetUsersWithPhotoInc(String server, String port, String path, String userName, String password, int[] attributesId, long objectSid, String attrNameValue);
	public static native ArrayList<Properties> GetUsersAttribute(String server, String port, String path, String userName, String password, String attribute);	
}
