/*
 * Supplies product-specific values to the framework's ProductDataProvider: the admin mail address,
 * a one-entry list describing the built-in admin account, and an HTTP header size limit for the
 * connection row.
 */
package com.zoho.za.ueba.client.api;

import com.manageengine.ads.fw.common.util.CommonUtil;
import com.manageengine.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.manageengine.ads.fw.util.ProductDataProvider;
import com.zoho.za.ueba.common.util.ProductUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAProductDataProvider extends ProductDataProvider
{
    
	private static final Logger LOGGER = Logger.getLogger(UEBAProductDataProvider.class.getName());
	public String getAllAdminsMailAddress()
    {
        try
        {
            // On any exception the stack trace is printed and null is returned.
            return ProductUtil.getAdminMailAdress();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    
    @Override
    public JSONArray getAllDefaultAccounts()
    {
        
        JSONArray defaultAccounts = null;
        
        try{
            // The array exists before the admin entry is built, so a failure while building it
            // returns an empty array rather than null.
            defaultAccounts = new JSONArray();
            
            JSONObject admin = new JSONObject();
            admin.put("USER_NAME","admin");
            admin.put("SERVICE_NAME","System");
            admin.put("DOMAIN_NAME", CommonUtil.getApplicationDomainName());
            admin.put("DEFAULT_PASSWORD","admin");
            admin.put("IS_DEFAULT_ADMIN", true);
            admin.put("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED", true);
            // The active flag comes from the technician record of the default admin user.
            admin.put("IS_ACTIVE", TechnicianUtil.isUserActive(TechnicianUtil.getDefaultAdminuserId()));
            defaultAccounts.put(admin);
            
        }catch(Exception e)
        {
            LOGGER.log(Level.FINE,"Exception occurred while trying to fetch default accounts",e);
        }
        return defaultAccounts;
    }
    
    @Override
    public void updateConnectionRow(JSONObject conRow){
        // Sets the limit as the string "655360", replacing any value already in the row.
        conRow.put("maxHttpHeaderSize", "655360");
    }
    
    
}
