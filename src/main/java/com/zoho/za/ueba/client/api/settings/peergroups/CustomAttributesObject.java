/*
 * Builds a plain holder for one custom attribute (its display and LDAP names, domain and
 * associated object type) from a JSON object; callers read the public fields directly.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.net.URLDecoder;

import org.json.JSONObject;

public class CustomAttributesObject {

    public Long attrId;

    public long domainId;

    public String objectType;

    public String displayName;

    public String ldapName;

    public boolean isMultivalued;

    public static CustomAttributesObject getCustomAttribute(JSONObject customAttr){
        try {
            CustomAttributesObject customAttributes = new CustomAttributesObject();
            // Each name goes through GeneralUtil.replaceChar and is then URL-decoded as UTF-8, so
            // percent escapes and plus signs become plain characters, for example "Cost%20Center"
            // or "Cost+Center" becomes "Cost Center".
            customAttributes.displayName = URLDecoder.decode(GeneralUtil.replaceChar(customAttr, "displayName"),"utf-8");
            customAttributes.ldapName = URLDecoder.decode(GeneralUtil.replaceChar(customAttr, "ldapName"),"utf-8");
            customAttributes.domainId = customAttr.getLong("domainId");
            customAttributes.objectType = customAttr.getString("associatedObject");
            return customAttributes;
        } catch (Exception e) {
            LogWriter.GENERAL.severe(String.format("CustomAttributesObject %s %s ", e, LogWriter.getStackTrace(e)));
        }
        return null;
    }
}
