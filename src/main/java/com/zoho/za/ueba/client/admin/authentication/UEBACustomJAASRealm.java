/*
 * Wraps the parent JAAS realm's authentication. It passes a decrypted password when the incoming
 * one parses as a JSON array, and the value as received otherwise.
 */
package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.authentication.realm.CustomJAASRealm;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.security.Principal;

import org.json.JSONArray;

public class UEBACustomJAASRealm extends CustomJAASRealm {

	@Override
	public Principal authenticate (String username, String password){
	    LogWriter.GENERAL.info("Inside UEBACustomJAASRealm.authenticate()");
	    String password1 = password;
	    try{
	    	// Only a password sent as a JSON array is treated as encrypted and decrypted
	    	new JSONArray(password);
	    	password1 = GeneralUtil.decryptRequestString(password);
	    }catch(Exception e){
	    	// A failed parse or a failed decryption ends here, so password1 still holds the input
	    	// unchanged.
	    	LogWriter.GENERAL.info(e.getMessage());
	    }
	    return super.authenticate(username, password1);
	}
}
