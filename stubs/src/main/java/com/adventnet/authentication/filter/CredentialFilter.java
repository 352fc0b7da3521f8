// Stand-in for the host framework's authentication filter: for each request of a signed-in user it
// makes the user's Credential (the user principal of the realm's GenericPrincipal) the current one
// (AuthUtil.getUserCredential) while the request runs, and clears it afterwards. Declared first in
// the web app's web.xml.
package com.adventnet.authentication.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.realm.GenericPrincipal;

public class CredentialFilter implements Filter
{
	@Override
	public void init(FilterConfig filterConfig)
	{
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		Credential credential = request instanceof HttpServletRequest ? getCredential(((HttpServletRequest) request).getUserPrincipal()) : null;
		AuthUtil.setUserCredential(credential);
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			AuthUtil.clearUserCredential();
		}
	}

	/**
	 * The Credential of a signed-in request's principal (Tomcat hands out the realm principal's
	 * user principal), or null.
	 */
	public static Credential getCredential(Principal principal)
	{
		if (principal instanceof Credential)
		{
			return (Credential) principal;
		}
		if (principal instanceof GenericPrincipal && ((GenericPrincipal) principal).getUserPrincipal() instanceof Credential)
		{
			return (Credential) ((GenericPrincipal) principal).getUserPrincipal();
		}
		return null;
	}

	@Override
	public void destroy()
	{
	}
}
