/*
 * Keeps an in-memory index from alert profile ID to the set of actions to run for it.
 * setActionProfileMap rebuilds the index from every factory class in ACTION_FACTORIES, and
 * getAlertActions reads it. A read-write lock guards the index, so readers never see a rebuild
 * half-done. Until the first rebuild, getAlertActions returns null for any ID.
 */
package com.zoho.za.ueba.server.alert.alertaction;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.alertaction.email.EMailAlertActionFactory;
import com.zoho.za.ueba.server.alert.alertaction.sms.SMSAlertActionFactory;
import com.zoho.za.ueba.server.alert.alertaction.ticket.TicketAlertActionFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

public class ActionProfileManager {

    // When a new client-configurable action is needed, add the corresponding factory to this list
    public static final List<Class<? extends AlertActionFactory>> ACTION_FACTORIES = new ArrayList<>();

    static {
        ACTION_FACTORIES.add(EMailAlertActionFactory.class);
        ACTION_FACTORIES.add(TicketAlertActionFactory.class);
        ACTION_FACTORIES.add(SMSAlertActionFactory.class);
    }

    /**
     * Declared volatile so that the double-checked test in getInstance never sees a partly
     * constructed instance.
     */
    private static volatile ActionProfileManager instance = null;

    public final Map<Long, Set<AlertAction>> actionProfileMap = new ConcurrentHashMap<>();

    private static final ReadWriteLock ACTION_PROFILES_LOCK = new ReentrantReadWriteLock();

    public static ActionProfileManager getInstance() {
        if (instance == null) {
            synchronized (ActionProfileManager.class) {
                if (instance == null) {
                    instance = new ActionProfileManager();
                }
            }
        }
        return instance;
    }

    public List<Class<? extends AlertActionFactory>> getActionFactories() {
        return ACTION_FACTORIES;
    }

    public Set<AlertAction> getAlertActions(Long profileId) {
        Set<AlertAction> alertActions;
        ACTION_PROFILES_LOCK.readLock().lock();
        // Returns the live set, or null when no factory configured this profile.
        alertActions = this.actionProfileMap.get(profileId);
        ACTION_PROFILES_LOCK.readLock().unlock();
        return alertActions;
    }

    public void setActionProfileMap() {
        ACTION_PROFILES_LOCK.writeLock().lock();
        try {
        // Clearing first makes profiles dropped from configuration disappear, while the write lock
        // keeps readers waiting until the refill ends.
        actionProfileMap.clear();
        ACTION_FACTORIES.forEach(factoryClass -> {
            try {
                AlertActionFactory alertActionFactory = factoryClass.newInstance();
                alertActionFactory.populateDetails();
                Set<Long> profileIds = alertActionFactory.getConfiguredProfileIds();
                LogWriter.ALERT.log(Level.INFO, "AlertActionFactory [{0}] -> Configured alert profiles size: {1}", new Object[]{alertActionFactory.getClass().getSimpleName(), profileIds.size()});
                for (Long profileId : profileIds) {
                    // Several factories can configure the same profile, so their sets are merged:
                    // a profile set up for mail and SMS ends with both actions.
                    actionProfileMap.putIfAbsent(profileId, new HashSet<>());
                    Set<AlertAction> alertActions = alertActionFactory.createActions(profileId);

                    actionProfileMap.get(profileId).addAll(alertActions);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        });
        } finally {
        // In a finally block: an Error escaping the loop must not leave the write lock held and
        // block every reader.
        ACTION_PROFILES_LOCK.writeLock().unlock();
        }
    }
}
