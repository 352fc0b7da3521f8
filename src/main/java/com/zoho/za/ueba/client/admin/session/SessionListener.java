/*
 * Keeps a registry of live HTTP sessions in three static maps: session id to session object, login
 * id to the session ids added for it, and session id to the client address and login name recorded
 * at login. On creation each session gets a notification, a subscription type, an isSet flag and a
 * timeout taken from product settings. Login code calls updateLoginIdMapping and
 * updateSessionMetadata, and getValidSession later scans those maps for a session that matches the
 * current request's address and user. The invalidation paths drop sessions from the maps and clear
 * their dashboard cache. Every access to the maps holds the class lock, either through static
 * synchronized methods or a synchronized (SessionListener.class) block.
 */
package com.zoho.za.ueba.client.admin.session;

import com.zoho.za.ueba.client.api.dashboard.DashboardCache;
import com.zoho.za.ueba.client.api.license.LicenseHandler;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.json.JSONObject;

/**
 * This class listens to any session changes.
 *
 */
public class SessionListener implements HttpSessionListener
{
    /**
     * Holds the session object for each registered id; presence here is what updateLoginIdMapping
     * checks to decide whether basic attributes still need setting.
     */
    private static final HashMap<String, HttpSession> SESSION_OBJECTS = new HashMap<String, HttpSession>();
    /**
     * The list is appended without checking for duplicates, so the same session id can appear more
     * than once for a login; entries are removed only by removeSessionIdMapping.
     */
    private static final HashMap<Long, ArrayList<String>> LOGIN_ID_VS_SESSION_ID = new HashMap<Long, ArrayList<String>>();
    /**
     * Each inner map carries the keys MACHINE and USER_NAME, written by updateSessionMetadata and
     * compared by getValidSession.
     */
    private static final HashMap<String, HashMap<String, String>> SESSION_METADATA = new HashMap<String, HashMap<String, String>>();
    
    @Override
    public void sessionCreated(HttpSessionEvent hse)
    {
        try
        {
            HttpSession session = hse.getSession();
            
            setSessionBasicValues(session);
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed so the container's session creation is not
            // interrupted.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    private static synchronized void setSessionBasicValues(HttpSession session)
    {
        try
        {
            	String sessionId = session.getId();
                SESSION_OBJECTS.put(sessionId, session);
                
                LicenseUtil.setLicenseData();
                // An existing notification is kept, so running this again from
                // updateLoginIdMapping does not fetch a new one.
                if (session.getAttribute("notification") == null)
                {
                    JSONObject jsonNotif = LicenseHandler.getNotification();
                    session.setAttribute("notification", jsonNotif.toString());
                }
                
                session.setAttribute("subscriptionType", Integer.toString(ProductSubscriptionInfo.getInstance().subscriptionType));                
                session.setAttribute("isSet", true);
                // The setting is in minutes and the container expects seconds, so "30" gives 1800;
                // a non-numeric value throws, and the session stays registered with only the
                // attributes set before this line.
                session.setMaxInactiveInterval(60 * Integer.parseInt(ProductSettingsHandler.getSessionTimeout()));
            
        
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    @Override
    public void sessionDestroyed(HttpSessionEvent hse)
    {
        HttpSession session = hse.getSession();
        String sessionId = session.getId();
        session.removeAttribute("notification");
        session.removeAttribute("links");
        session.removeAttribute("subscriptionType");
        session.removeAttribute("isSet");
        // Uses the same class monitor as the static synchronized methods, so map updates here
        // cannot interleave with them.
        synchronized (SessionListener.class)
        {
            SESSION_OBJECTS.remove(sessionId);
            SESSION_METADATA.remove(sessionId);
        }
        // The dashboard cache is cleared outside the lock.
        clearOtherSessionDetails(sessionId);
    }
    
    public static synchronized void updateLoginIdMapping(long loginId, HttpSession session)
    {
        try
        {
            String sessionId = session.getId();
            
            ArrayList<String> sessionIds = getLoginIdMapping(loginId);
            
            if (sessionIds == null)
            {
                sessionIds = new ArrayList<String>();
                
                // The new list is stored before the id is added, so the add below updates the list
                // held in the map.
                LOGIN_ID_VS_SESSION_ID.put(loginId, sessionIds);
            }
            
            sessionIds.add(sessionId);
            
            // A session not yet in SESSION_OBJECTS is registered here and given the same
            // attributes as on creation.
            if (!SESSION_OBJECTS.containsKey(sessionId))
            {
                setSessionBasicValues(session);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public static synchronized void updateSessionMetadata(String sessionId, HttpServletRequest request, String loginName)
    {
        try
        {
            // Existing metadata is reused and its two keys are overwritten.
            HashMap<String, String> metadata = SESSION_METADATA.get(sessionId);
            
            if (metadata == null)
            {
                metadata = new HashMap<String, String>();
            }
            
            // The forwarded header is preferred over the socket address and stored as the whole
            // header string, so getValidSession must read it the same way to match.
            String ipAddress = request.getHeader("X-FORWARDED-FOR");
            
            if (ipAddress == null)
            {
                ipAddress = request.getRemoteAddr();
            }
            
            metadata.put("MACHINE", ipAddress);
            metadata.put("USER_NAME", loginName);
            
            SESSION_METADATA.put(sessionId, metadata);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    private static synchronized ArrayList<String> getLoginIdMapping(long loginId)
    {
        return LOGIN_ID_VS_SESSION_ID.getOrDefault(loginId, null);
    }
    
    /**
     * Returns the first session, in HashMap iteration order, whose stored address and user name
     * equal the request's (ignoring case) and that has an isDomainUser attribute; otherwise
     * returns null.
     */
    public static synchronized HttpSession getValidSession(HttpServletRequest request)
    {
        ArrayList<String> removeList = new ArrayList<>();
        
        HttpSession retVal = null;
        
        try
        {
            for (ArrayList<String> sessionIds : LOGIN_ID_VS_SESSION_ID.values())
            {
                for (String sessionId : sessionIds)
                {
                    HashMap metadata = SESSION_METADATA.get(sessionId);
                    
                    // Only ids with both metadata and a stored session object are compared.
                    if ((metadata != null) && SESSION_OBJECTS.containsKey(sessionId))
                    {
                        String ipAddress = request.getHeader("X-FORWARDED-FOR");
                        
                        if (ipAddress == null)
                        {
                            ipAddress = request.getRemoteAddr();
                        }
                        
                        String userName = "";
                        
                        // With no principal the user name is the empty string, so only metadata
                        // stored with an empty name can match.
                        if (request.getUserPrincipal() != null)
                        {
                            userName = request.getUserPrincipal().getName();
                        }
                        
                        // If either stored value is null, toString throws and the outer catch ends
                        // the whole scan, returning whatever was found so far.
                        if (metadata.get("MACHINE").toString().equalsIgnoreCase(ipAddress) && metadata.get("USER_NAME").toString().equalsIgnoreCase(userName))
                        {
                            try
                            {
                                HttpSession storedSession = SESSION_OBJECTS.get(sessionId);
                                
                                // The retVal == null check keeps the first match while the scan
                                // continues over the remaining ids.
                                if (storedSession.getAttribute("isDomainUser") != null && retVal == null)
                                {
                                    retVal = storedSession;
                                }
                            }
                            catch (Exception errr)
                            {
                                // getAttribute on an already-invalidated session throws
                                // IllegalStateException, so such ids are queued for removal rather
                                // than returned.
                                removeList.add(sessionId);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            // Runs in finally so queued ids are removed even if the scan stopped early.
            if (!removeList.isEmpty())
            {
                removeSessions(removeList);
            }
        }
        return retVal;
    }
    
    /**
     * Clears the object and metadata entries but leaves the ids in the login mapping.
     */
    private static synchronized void removeSessions(ArrayList<String> sessionIds)
    {
        try
        {
            for (String sessionId : sessionIds)
            {
                SESSION_OBJECTS.remove(sessionId);
                SESSION_METADATA.remove(sessionId);
                
                clearOtherSessionDetails(sessionId);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public static void invalidateUserSessions(long loginId)
    {
        try
        {
            ArrayList<String> sessionIds;
            synchronized (SessionListener.class)
            {
                // The list is copied under the lock so it can be walked after the lock is released
                // without being changed by concurrent logins.
                sessionIds = getLoginIdMapping(loginId);
                sessionIds = (sessionIds == null) ? null : new ArrayList<String>(sessionIds);
            }
            
            if (sessionIds != null)
            {
                invalidateSession(sessionIds);
            }
            
            // The mapping is removed even when no list existed.
            removeSessionIdMapping(loginId);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe("Error in SessionListener.invalidateUserSessions" + e.getMessage());
        }
    }
    
    public static void invalidateSession(List<String> sessionIds)
    {
        try
        {
            // An exception on one id ends the loop, so later ids in the list are not invalidated.
            for (String sessionId : sessionIds)
            {
                invalidateSession(sessionId);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe("Error in SessionListener.invalidateSession" + e.getMessage());
        }
    }
    
    public static void invalidateSession(String sessionId)
    {
        HttpSession session;
        synchronized (SessionListener.class)
        {
            // The removed value is null if the session was already dropped, in which case nothing
            // is invalidated and the cache is not cleared here.
            session = SESSION_OBJECTS.remove(sessionId);
            SESSION_METADATA.remove(sessionId);
        }
        
        if (session != null)
        {
            // When this listener is registered with the container, invalidate also fires
            // sessionDestroyed, whose map removals are then no-ops.
            session.invalidate();
            
            clearOtherSessionDetails(sessionId);
        }
    }
    
    public static synchronized void removeSessionIdMapping(long loginId)
    {
        LOGIN_ID_VS_SESSION_ID.remove(loginId);
    }
    
    public static void clearOtherSessionDetails(String sessionId)
    {
        //Clear all the cached session details.
        DashboardCache.clearSessionData(sessionId);
    }
}
