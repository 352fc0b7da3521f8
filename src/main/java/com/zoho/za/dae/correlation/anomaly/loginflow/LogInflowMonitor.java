/*
 * Runs as a Thread and declares two static time-keyed maps of historical and realtime values. run
 * and every helper have empty bodies, so a started thread ends at once.
 */
package com.zoho.za.dae.correlation.anomaly.loginflow;

import java.util.Map;

public class LogInflowMonitor extends Thread{

    private static Map<Long, Long> historicalData;
    private static Map<Long, Long> realtimeData;

    private static void updateInflowRate() {
        
    }

    private static void clearInflowRate(){
        
    }

    @Override
    public void run(){
       
    }

    private static void cacheHistoricalData() {
        
    }

    private static void cacheRealTimeData() {
        
    }

    private static void updateRealTimeDataCache() {
        
    }

    
}
