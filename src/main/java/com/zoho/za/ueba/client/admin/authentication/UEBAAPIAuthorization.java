/*
 * Gates REST API requests by their URI. Dashboard and URI-response calls need a valid account, and
 * technician and SSL calls also need the Admin role. isAuthorized resolves the domain from the
 * request parameters, validate loads the account into the accountDO field, and isValidAccount
 * checks its tables and status. Failures are thrown as exceptions carrying code strings, and any
 * request that passes or matches no listed API returns true.
 */
package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.api.RestAPIAuthorization;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class UEBAAPIAuthorization implements RestAPIAuthorization{
	private final Logger logger = Logger.getLogger("general");
	/**
	 * Set by validate and read straight after by isValidAccount.
	 */
	private DataObject accountDO;
	public static final String SERVICE_NAME = "System";

	@Override
	public boolean isAuthorized(HttpServletRequest request) throws Exception {
		final String requestAPI = request.getRequestURI();
		final String userName = request.getParameter("userName");
		String domainName = request.getParameter("domainName");
		String isProductUser = request.getParameter("isProductUser");
		// isProductUser=true forces the local-authentication domain. Otherwise a known domain is
		// replaced by its stored DOMAIN_NAME, and an unknown one is kept as given.
		if("true".equalsIgnoreCase(isProductUser)){
			domainName = "Log360 UEBA Authentication";
		} else {
			final JSONObject domainDetails = GetDomainDetails.getDomainDetailsObjByName(domainName);
			if (domainDetails.length() != 0) {
				domainName = domainDetails.optString("DOMAIN_NAME", null);
			}
		}
		logger.log(Level.INFO, "Inside UEBAAPIAuthorization - isAuthorized method");
		logger.log(Level.INFO, "requestAPI {0}", new Object[]{requestAPI});
		logger.log(Level.INFO, "userName {0}", new Object[]{userName});
		logger.log(Level.INFO, "domainName {0}", new Object[]{domainName});
		// The URI is matched by substring, and the first matching branch wins.
		if(requestAPI.contains("GetDashboard")){

			validate(userName,domainName,false);

		}else if(requestAPI.contains("GetURIResponse")){

			// isResource and url are only logged; they do not affect the decision.
			boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
			String url = request.getParameter("url");
			logger.log(Level.INFO, "URL {0}", new Object[]{url});
			logger.log(Level.INFO, "ISREsource {0}", isResource);
			validate(userName,domainName,false);

		} else if(requestAPI.contains("CentralisedTechnician")){

			validate(userName,domainName,true);
		
		} else if (requestAPI.contains("SSLAction")) {
			
			validate(userName, domainName, true);
		}
		return true;
	}
	
	@Override
	public void cleanupTask(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse) {
		//Nothing to clean up
	}
	
	private void validate(String userName, String domainName, boolean validateAdmin) throws Exception{
		
		// The local-authentication constant, compared in any case, skips the domain lookup.
		if (!("Log360 UEBA Authentication").equalsIgnoreCase(domainName)) {
			Properties domainProp = GetDomainDetails.getDomainDetailsByName(domainName);
			if (domainProp == null || domainProp.isEmpty()) {
				logger.log(Level.INFO, "Domain authentication failed");
				throw new Exception("00000004");
			}
			domainName = domainProp.getProperty("DOMAIN_NAME");
		}
		accountDO = AuthDBUtil.getAccountDO(userName, SERVICE_NAME, domainName);
		isValidAccount();
		Long loginId = (Long) accountDO.getFirstValue("AaaLogin", "LOGIN_ID");

		// The role name must be exactly "Admin".
		if (validateAdmin && !GeneralUtil.getRoleName(loginId).equals("Admin")) {
			throw new Exception("00000008");
		}
	}
	private void isValidAccount() throws Exception {

		// AaaUserStatus is checked last, and only the exact value DISABLED rejects the account.
		List<String> tables = new ArrayList();
		tables.add("AaaAccount");
		tables.add("AaaPassword");
		tables.add("AaaUserStatus");

		for (String table : tables) {
			if (!(accountDO.containsTable(table))) {
				logger.log(Level.INFO, "Account validation failed");
				throw new Exception("00000004");
			}
			if ("AaaUserStatus".equals(table)) {
				if (accountDO.containsTable(table)) {
					String status  = (String) accountDO.getFirstValue("AaaUserStatus","STATUS");
					if(status.equals("DISABLED")){
						logger.log(Level.INFO, "User is disabled");
						throw new Exception("00000004");
					}
				}
			}
		} 
	}
}
