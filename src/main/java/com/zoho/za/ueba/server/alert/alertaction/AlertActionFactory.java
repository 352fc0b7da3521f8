/*
 * Loads action configuration in populateDetails, then lists configured profiles and builds each
 * profile's actions.
 */
package com.zoho.za.ueba.server.alert.alertaction;

import java.util.Set;

public interface AlertActionFactory {

    void populateDetails();

    Set<AlertAction> createActions(Long profileId);

    Set<Long> getConfiguredProfileIds();

    Set<Long> getConfiguredProfileIdsFromDB();

    String getActionKey();
}
