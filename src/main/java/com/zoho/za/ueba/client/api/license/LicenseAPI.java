/*
 * Serves the license screens over HTTP: it returns license details as JSON, applies license text
 * from a request parameter, and applies an uploaded license file. Handlers are reached through one
 * lazily created shared instance and keep no state of their own. The details path reads
 * `LicenseManager`, adds the support type, days to expiry, a numeric license type code, the
 * product name and the processor architecture, and stores the subscription type in the shared
 * `ProductSubscriptionInfo`. The upload path stores the file through `LicenseHandler.storeFile`
 * first, then applies it through `LicenseHandler.upgradeLicense`, deletes the stored copy if it is
 * rejected, and records a technician audit entry either way.
 */
package com.zoho.za.ueba.client.api.license;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.tools.prevalent.Wield;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.login.LoginAction;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.ProductUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LicenseAPI
{
	/**
	 * The field is volatile so that a thread reading it outside the lock in getInstance sees a
	 * fully constructed object.
	 */
	private static volatile LicenseAPI instance = null;

    public static LicenseAPI getInstance()
    {
        if (instance == null)
        {
            synchronized (LicenseAPI.class)
            {
                // This second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (instance == null)
                {
                    instance = new LicenseAPI();
                }
            }
        }
        return instance;
    }
	public String getLicenseDetails(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
       		JSONObject componentDetails = new JSONObject();
            // COMPONENT_DETAILS is replaced with an empty object, so this endpoint never returns
            // component data.
            licenseDetails.put("COMPONENT_DETAILS",componentDetails);
          
            CommonUtil.setResponseText(response,licenseDetails.toString());
		}
		 catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // On failure the response body is the bare exception message rather than JSON, so
            // callers must handle both shapes.
            CommonUtil.setResponseText(response,e.getMessage());
            
        }
		return "result";
	}
	public String upgrade(HttpServletRequest request,HttpServletResponse response)
	{
		
		try {
			String licenseContent = request.getParameter("license");
			// Only the file location of this LicenseManager is used afterwards; the license text
			// reaches the upgrade through that location.
			LicenseManager licenseManager = new LicenseManager("Log360UEBA", licenseContent);
			boolean isUpgraded = LicenseHandler.upgradeLicense(request, licenseManager.getLicenseFileLocation());
           // RESPONSE is set only on success or on an exception; when the upgrade returns false,
           // no attribute is set at all.
           if(isUpgraded)
           {
            request.setAttribute("RESPONSE", "Success");
           }
           }
           catch (Exception e)
           {
           	request.setAttribute("RESPONSE",e.getMessage());
           }
		
		
	return "result";
	}
    public String getDetails(HttpServletRequest request,HttpServletResponse response)
    {
    	try
    	{	
    		ClientRequest cReq = new ClientRequest(request, response);
    		ADSResourceBundle rb = cReq.getRb();
        	// Non-admins get the access-denied text, and no license data is read.
        	if (!cReq.isAdmin())
        	{
        		cReq.writeResponse(rb.getString("ueba.statuscode.displaytext.accessdenied"));
        		return "";

        	}
    		Wield licenseObj = Wield.getInstance();
			String productName = licenseObj.getProductName();
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			int days_to_expire = LicenseUtil.getDaysToExpire(licenseDetails);
			if(days_to_expire == -1 && licenseDetails.has("EXPIRY_DATE") ) 
			{
				// the license has expired: reapply it and reload the details
				licenseObj.applyLicense("false", productName, null);
				licenseDetails = LicenseManager.getLicenseDetails();	
		 	}
       		// getJSONObject throws if COMPONENT_DETAILS is absent; the catch below then only logs,
       		// and no response is written.
       		JSONObject compObj  =  licenseDetails.getJSONObject("COMPONENT_DETAILS");
			// A SupportType entry takes priority over LicenseDetails, and its Expiry is parsed as
			// local midnight at the start of that day. On the expiry day itself diff is already
			// zero or negative, so classic is shown.
			if(compObj.optString("SupportType",null) != null) {
				String supportType = compObj.getString("SupportType");
                JSONObject supportObj = new JSONObject(supportType);
                String expirydate = supportObj.getString("Expiry");
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date1 = formatter.parse(expirydate);
                long expdate = date1.getTime();
                Date ddate = new java.util.Date(); 
                long today = ddate.getTime();
	            long diff = expdate - today;
	            if(diff > 0){
					licenseDetails.put("SUPPORT_TYPE",rb.getString("ads.support.tab.premium"));
	            } else {
					licenseDetails.put("SUPPORT_TYPE",rb.getString("ads.support.tab.classic"));
	            }	
			}else{				
				// Without SupportType, only a licenseusertype of exactly "Registered" sets
				// SUPPORT_TYPE, to classic; otherwise the key stays unset.
				String licenseTabDetails = compObj.optString("LicenseDetails",null);
				if(licenseTabDetails != null)
				{
					JSONObject licenseUserType = new JSONObject(licenseTabDetails);
                    String licenseUser = licenseUserType.optString("licenseusertype",null);
					if(licenseUser != null ){
						if(licenseUser.equals("Registered"))
						licenseDetails.put("SUPPORT_TYPE",rb.getString("ads.support.tab.classic"));
					}
				}	
			}
			int subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
			// Days to expire are recomputed here because licenseDetails may have been reloaded
			// after the reapply above.
			licenseDetails.put("DAYS_TO_EXPIRE",LicenseUtil.getDaysToExpire(licenseDetails));
			
			// The codes do not follow the order of the checks: Free 0, Trial 1, Standard 2,
			// ExtendedTrial 3. Any other subscription type leaves LICENSE_TYPE_CODE unset.
			if(subscriptionType == EditionType.Free.ordinal()) {
				licenseDetails.put("LICENSE_TYPE_CODE","0");
			} else if(subscriptionType == EditionType.Trial.ordinal()) {
				licenseDetails.put("LICENSE_TYPE_CODE","1");
			}
			else if(subscriptionType == EditionType.ExtendedTrial.ordinal()) {
				licenseDetails.put("LICENSE_TYPE_CODE","3");
			}
			else if(subscriptionType == EditionType.Standard.ordinal()) {
				licenseDetails.put("LICENSE_TYPE_CODE","2");
			}
			// This writes the shared subscription state that LicenseHandler.getNotification later
			// reads.
			ProductSubscriptionInfo.getInstance().subscriptionType = subscriptionType;
       		JSONObject componentDetails = LicenseManager.getComponentDetails();
			licenseDetails.put("PRODUCT_NAME",productName);
			// The architecture comes from product.conf under server.home/conf and gets an "x"
			// prefix, so a stored "32" is sent as "x32".
			licenseDetails.put("PRODUCT_ARCH","x" + LicenseHandler.getBuildProcessorArchitecture( System.getProperty("server.home") + File.separator + "conf"));
       		licenseDetails.put("COMPONENT_DETAILS",componentDetails);
			cReq.writeResponse(LoginAction.getResponseStream(licenseDetails));
           
    	}
		catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            
        }
			
			// The method always returns null, because the response has already been written
			// through cReq, or nothing was written after an exception.
			return null;
		
    }
		public void upgradeUebaLicense(HttpServletRequest request, HttpServletResponse response) throws Exception
		{
			// This flag separates a rejected license (true) from an exception (false) in the
			// failure audit below.
			boolean invalidFile = false;
			String fileName = "";
			ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();
			if (!cReq.isAdmin())
			{
				cReq.writeResponse(rb.getString("ueba.statuscode.displaytext.accessdenied"));
				return;

			}
			try
			{
				SecurityRequestWrapper req = SecurityRequestWrapper.getInstance(request);
				UploadedFileItem uploadedFileItem =  req.getMultipartParameter("uploadedfile");
				File browsedLicenseFile = uploadedFileItem.getUploadedFile();
				// The stored copy is named after the uploaded temp file. fileName is then
				// overwritten with the client's own file name, which only the audit uses.
				fileName = browsedLicenseFile.getName();
				String licenseFileDir = LicenseHandler.storeFile(fileName, browsedLicenseFile);
				fileName = uploadedFileItem.getFileName();
				boolean isSuccess = LicenseHandler.upgradeLicense(request,licenseFileDir);
				if(isSuccess)
				{
					response.setContentType("text/html");
					response.getWriter().println(rb.getString("ueba.statuscode.displaytext.success"));
					HttpSession session =  request.getSession();
					session.setAttribute("isLicenseApplied", true);
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.LICENSE, TechnicianAudit.TechinicianAuditActions.UPGRADE_LICENSE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.licenseUpload",(fileName));
					ProductUtil.checkTrainingStatus();
					return;
				}
				else {
					// A rejected license's stored copy is removed, so only applied licenses stay
					// in the license directory.
					FileUtils.deleteFile(licenseFileDir);
					invalidFile = true;
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

			}
			// This point is reached on rejection or on any exception. If the exception came before
			// the file name was read, fileName is still "".
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.LICENSE, TechnicianAudit.TechinicianAuditActions.UPGRADE_LICENSE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.licenseUpgradeFailed",invalidFile ? "Invalid License File " : "",fileName);
			cReq.writeResponse(rb.getString("ueba.license.invalid_license_file"));
		}

}
