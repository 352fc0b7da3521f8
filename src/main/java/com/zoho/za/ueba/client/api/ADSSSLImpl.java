package com.zoho.za.ueba.client.api;

import com.manageengine.ads.fw.ssl.SSLImpl;
import com.manageengine.ads.fw.util.XMLHandler;
import com.zoho.za.ueba.client.util.DerivedXMLHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class ADSSSLImpl extends SSLImpl 
{

	/**
	 * After the base SSL setup, this also sets the confidential flag in web.xml and the cookie
	 * settings in context.xml. Failures are only logged, so web.xml may already be changed when
	 * context.xml fails.
	 */
	@Override
    public void enableSSLConfiguration()
    {
        try
        {
           
            super.enableSSLConfiguration();
            
            /*After the SSL configuration is enabled, the <confidential> tag in web.xml is set to TRUE
            so that only secure communication is allowed in the application.*/
            
            // web.xml
            XMLHandler webXmlHandlerObj = new XMLHandler("..\\webapps\\analytics\\WEB-INF\\web.xml");
            webXmlHandlerObj.updateConfidential(true);
            
            //context.xml
            DerivedXMLHandler contextXmlHandlerObj = new DerivedXMLHandler("context.xml");
            contextXmlHandlerObj.updateCookies(true);
        }
        catch (Exception e)
        {
        	LogWriter.EXCEPTION.severe("Exception while updating SSL certificates :" + LogWriter.getStackTrace(e));
        }

    }

}
