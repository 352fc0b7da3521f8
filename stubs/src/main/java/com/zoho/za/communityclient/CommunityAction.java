// Stand-in for the support-community client. No support server can be reached here; the support
// page only needs the texts of the user's language, which this keeps in the session.
package com.zoho.za.communityclient;

import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class CommunityAction
{
	public static final String RESOURCE_BUNDLE_ATTRIBUTE = "communityResourceBundle";

	public void initCommunityResourceBundle(ResourceBundle bundle, HttpSession session)
	{
		if (session != null && bundle != null)
		{
			session.setAttribute(RESOURCE_BUNDLE_ATTRIBUTE, bundle);
		}
	}
}
