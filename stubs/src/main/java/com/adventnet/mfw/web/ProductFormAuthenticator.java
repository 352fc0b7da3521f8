// Stand-in for the host framework's sign-in step: Tomcat form sign-in (j_security_check with
// j_username and j_password) decided by the product's own sign-in authenticator (a
// com.manageengine.ads.fw.authentication.ADSAuthenticator named in conf/server.properties). While a
// login request is served, the context's realm hands the user name and the password it was given
// (decoded by the product's realm) to the product authenticator (init(request, name, password,
// service, the form's "domainName" or else the product's own domain)); its authenticate() checks
// the account (local accounts against AaaPassword, directory accounts by a bind to the domain),
// records failures, blocks and audits, and sets up the product's session (user, domain, roles).
// Once it accepts, the session gets the AUTH_OBJECT of the login and the realm's principal is that
// of the accepted account; if it refuses, the user gets the sign-in page again. If the class is not
// there, the realm's sign-in stands alone.
package com.adventnet.mfw.web;

import com.adventnet.authentication.realm.CustomJAASRealm;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.authentication.ADSAuthenticator;
import com.manageengine.ads.fw.authentication.AuthObject;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;

public class ProductFormAuthenticator extends FormAuthenticator
{
	private static final Logger LOGGER = Logger.getLogger(ProductFormAuthenticator.class.getName());

	private final String authenticatorClass;

	private final String serviceName;

	private volatile boolean missingLogged;

	public ProductFormAuthenticator(String authenticatorClass, String serviceName)
	{
		this.authenticatorClass = authenticatorClass == null || authenticatorClass.isEmpty() ? null : authenticatorClass;
		this.serviceName = serviceName;
	}

	@Override
	protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException
	{
		ADSAuthenticator authenticator = request.getDecodedRequestURI().endsWith(Constants.FORM_ACTION) ? newAuthenticator() : null;
		CustomJAASRealm.PRODUCT_SIGN_IN.set(authenticator == null ? null : (username, password) -> productSignIn(authenticator, request.getRequest(), username, password));
		try
		{
			return super.doAuthenticate(request, response);
		}
		finally
		{
			CustomJAASRealm.PRODUCT_SIGN_IN.remove();
		}
	}

	/**
	 * A new instance of the product's authenticator; null when there is none.
	 */
	private ADSAuthenticator newAuthenticator()
	{
		if (authenticatorClass == null)
		{
			return null;
		}
		try
		{
			return (ADSAuthenticator) Class.forName(authenticatorClass).getConstructor().newInstance();
		}
		catch (Throwable t)
		{
			if (!missingLogged)
			{
				missingLogged = true;
				LOGGER.log(Level.WARNING, "Sign-in authenticator " + authenticatorClass + " is not available (" + t + "); the realm's sign-in stands alone", t instanceof ClassNotFoundException ? null : t);
			}
			return null;
		}
	}

	/**
	 * Runs the product's authenticator on the login request; the accepted account's rows, with the
	 * login's AUTH_OBJECT in the session, or null when it refuses the user.
	 */
	private DataObject productSignIn(ADSAuthenticator authenticator, HttpServletRequest request, String username, String password)
	{
		try
		{
			String domainName = request.getParameter("domainName");
			authenticator.init(request, username, password, serviceName, domainName != null ? domainName : CommonUtil.getApplicationDomainName());
			if (authenticator.authenticate())
			{
				DataObject accountDO = authenticator.getAccountDO();
				request.getSession().setAttribute("AUTH_OBJECT", new AuthObject((Long) accountDO.getRow("AaaLogin").get("LOGIN_ID")));
				LOGGER.info("Signed in: " + username);
				return accountDO;
			}
			LOGGER.info("Sign-in of " + username + " refused by " + authenticatorClass);
		}
		catch (LoginException e)
		{
			LOGGER.info("Sign-in of " + username + " refused by " + authenticatorClass + ": " + e.getMessage());
		}
		catch (Throwable t)
		{
			LOGGER.log(Level.WARNING, "Sign-in of " + username + " failed in " + authenticatorClass, t);
		}
		return null;
	}
}
