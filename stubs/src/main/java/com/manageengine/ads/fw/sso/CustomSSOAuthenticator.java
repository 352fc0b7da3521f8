// Stand-in for the host framework's hook for a product's own single sign-on: the framework gives it
// the ticket (init), asks authenticate() and isValidAccount(), then lets it set up the session.
package com.manageengine.ads.fw.sso;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.sso.cookie.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface CustomSSOAuthenticator
{
	void init(Properties properties);

	void init(Ticket ticket);

	boolean authenticate();

	boolean isValidAccount() throws LoginException;

	boolean ntlmAuthenticate();

	DataObject getDataObject();

	void setSessionAttributes(HttpServletRequest request);
}
