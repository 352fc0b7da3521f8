// Stand-in for the host framework's sign-in step: Tomcat form sign-in (j_security_check with
// j_username and j_password against the context's realm) followed by the product's own sign-in
// authenticator (a com.manageengine.ads.fw.authentication.ADSAuthenticator named in
// conf/server.properties). Once the realm accepts the user and the session has its new id, the
// product authenticator gets the login request (init(request, name, password, service, the form's
// "domainName")) and authenticate() sets up the product's session (user, domain, roles). If it
// refuses, the sign-in is undone and the user gets the sign-in page again. If the class is not
// there, the realm's sign-in stands alone.
package com.adventnet.mfw.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.authentication.ADSAuthenticator;

import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;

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
	protected void register(Request request, HttpServletResponse response, Principal principal, String authType, String username, String password, boolean alwaysUseSession, boolean cache)
	{
		super.register(request, response, principal, authType, username, password, alwaysUseSession, cache);
		if (principal == null || !HttpServletRequest.FORM_AUTH.equals(authType) || !request.getDecodedRequestURI().endsWith(Constants.FORM_ACTION))
		{
			return;
		}
		if (!productSignIn(request.getRequest(), principal, username, password))
		{
			request.setUserPrincipal(null);
			request.setAuthType(null);
			Session session = request.getSessionInternal(false);
			if (session != null)
			{
				session.setPrincipal(null);
				session.setAuthType(null);
			}
		}
	}

	/**
	 * Runs the product's authenticator on the login request; true when it accepts the user (or
	 * there is none).
	 */
	private boolean productSignIn(HttpServletRequest request, Principal principal, String username, String password)
	{
		if (authenticatorClass == null)
		{
			return true;
		}
		ADSAuthenticator authenticator;
		try
		{
			authenticator = (ADSAuthenticator) Class.forName(authenticatorClass).getConstructor().newInstance();
		}
		catch (Throwable t)
		{
			if (!missingLogged)
			{
				missingLogged = true;
				LOGGER.log(Level.WARNING, "Sign-in authenticator " + authenticatorClass + " is not available (" + t + "); the realm's sign-in stands alone", t instanceof ClassNotFoundException ? null : t);
			}
			return true;
		}
		Credential credential = principal instanceof GenericPrincipal && ((GenericPrincipal) principal).getUserPrincipal() instanceof Credential ? (Credential) ((GenericPrincipal) principal).getUserPrincipal() : null;
		AuthUtil.setUserCredential(credential);
		try
		{
			authenticator.init(request, username, password, serviceName, request.getParameter("domainName"));
			if (authenticator.authenticate())
			{
				LOGGER.info("Signed in: " + username);
				return true;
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
		finally
		{
			AuthUtil.clearUserCredential();
		}
		return false;
	}
}
