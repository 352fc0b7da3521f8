/*
 * Keeps a process-wide first-in, first-out queue of notification records, each a JSON object with
 * Message, ID and Type keys. Producers add records through the two adders, and a consumer drains
 * them one at a time with getSingleNotification. These three methods share one class lock, so an
 * add and a removal never interleave.
 */
package com.zoho.za.ueba.common.api;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.json.JSONObject;

public class NotificationMessage {
	private NotificationMessage(){}
    private static Queue<JSONObject> msgQueue = new LinkedList<JSONObject>();
    public synchronized static void addNotificationMsg(String message, String msgType){
    	try{
    		// The ID is the current time in milliseconds, so two calls in the same millisecond get
    		// equal IDs.
    		msgQueue.add(new JSONObject().put("Message", message).put("ID", System.currentTimeMillis()).put("Type", msgType));
    	}catch (Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
    }

	public synchronized static void addNotificationMsg(String id, String message, String msgType){
		try{
			msgQueue.add(new JSONObject().put("Message", message).put("ID", id).put("Type", msgType));
		}catch (Exception ex){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

    /**
     * Synchronized like the adders. Returns null when the queue is empty.
     */
    public synchronized static JSONObject getSingleNotification(){
    	try{
            return msgQueue.remove();
    	}catch (NoSuchElementException ex){
    		return null;
        }
    }
    public static int getSize(){
    	return msgQueue.size();
    }
}
