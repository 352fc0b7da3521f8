/*
 * Handles a GET callback that carries "code" and "state" parameters. It stores the code in the
 * shared cache under a key taken from the state, so other code can later fetch it by that key. It
 * then answers with a page that closes its own browser window.
 */
package com.zoho.za.ueba.client.api.alerts.ticketingtool;

import com.manageengine.ads.fw.common.cache.CacheHandler;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceDeskPlusODAuthServlet extends HttpServlet
{
     
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            String generateToken = requestHandler.getRequestParameter("code");
            String state = requestHandler.getRequestParameter("state");
            // A state with no '-' is used whole as the key. A missing state makes split throw;
            // that is caught and logged below, and the page is still sent.
            String cacheKey = state.split("-")[0]; // the part of state before '-' is the cache key
            CacheHandler.put(cacheKey, generateToken, 3600L);
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // This sits outside the try, so the popup window closes even when caching failed.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html><body onLoad=\"window.close();\"></body></html>");
    }
    
}
