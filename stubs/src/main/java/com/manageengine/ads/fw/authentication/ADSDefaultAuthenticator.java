// Stand-in for the host framework's authenticator of the product's own (non-directory) accounts; the
// code uses its name for that authentication domain.
package com.manageengine.ads.fw.authentication;

import com.manageengine.ads.fw.util.CommonUtil;

public class ADSDefaultAuthenticator
{
	/**
	 * The authentication domain (AaaLogin.DOMAINNAME) of the product's own accounts.
	 */
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();

	protected ADSDefaultAuthenticator()
	{
	}
}
