/*
 * Process-wide singleton whose public fields are filled and read by LicenseUtil. isRegistered is a
 * boxed Boolean that stays null until set, so unboxing it before setLicenseData runs throws.
 */
package com.zoho.za.ueba.common.licensing;

import java.util.Date;

public class ProductSubscriptionInfo
{
    private ProductSubscriptionInfo()
    {

    }

    private static volatile ProductSubscriptionInfo instance = null;

    public int subscriptionType;
    public Boolean isRegistered;
    public Date registeredDate;
    public Date installedDate;

    public static ProductSubscriptionInfo getInstance()
    {
        if (instance == null)
        {
            synchronized (ProductSubscriptionInfo.class)
            {
                if (instance == null)
                {
                    instance = new ProductSubscriptionInfo();
                }
            }
        }
        return instance;
    }
}
