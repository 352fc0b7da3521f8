/*
 * Treats the current user as an admin exactly when UEBATechnicianHandler.isAdministrator returns
 * true.
 */
package com.zoho.za.ueba.client.api;

import com.manageengine.ads.fw.onpremise.user.OnPremUserImpl;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;

public class UEBAUserImpl extends OnPremUserImpl {
    public boolean isCurrentUserAdmin() {
        return UEBATechnicianHandler.isAdministrator();
    }
}
