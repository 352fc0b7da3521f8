/*
 * Picks the thread count for the shared pool named AlertAction from the ticketing tool configured
 * for the product. AlertActionProcessor.run fetches its pool through here before queuing alerts.
 */
package com.zoho.za.ueba.server.alert.alertaction;

import com.adventnet.persistence.DataAccessException;
import com.zoho.za.ueba.server.general.SingletonThreadPool;
import com.zoho.za.ueba.server.notification.TicketUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.zoho.za.ueba.server.alert.alertaction.AlertActionConstants.*;

public class AlertActionThreadProvider {

    private static final Map<String, Integer> THREAD_COUNTS = new ConcurrentHashMap<>();

    static {
        THREAD_COUNTS.put(DEFAULT, 2);
        THREAD_COUNTS.put(ALARMS_ONE_CLOUD, 2);
        THREAD_COUNTS.put(SERVICE_NOW_CLOUD, 5);
        THREAD_COUNTS.put(ZEN_DESK_CLOUD, 5);
        THREAD_COUNTS.put(KAYAKO_CLOUD, 5);
        THREAD_COUNTS.put(JIRA_SERVICE_DESK_CLOUD, 5);
        THREAD_COUNTS.put(JIRA_SERVICE_DESK_ONPREMISE, 5);
    }

    static SingletonThreadPool getThreadPool() throws DataAccessException {
        // With no tool configured, the DEFAULT entry applies and gives 2 threads; a tool listed
        // with 5 gets 5.
        int threadCount = THREAD_COUNTS.get(TicketUtil.fetchConfiguredToolName().orElse(DEFAULT));
        return SingletonThreadPool.getInstance("AlertAction", threadCount);
    }
}
