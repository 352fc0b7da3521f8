/*
 * Lists the attribute syntax ids that custom attributes may use and maps each id to a type name,
 * returning null for an unknown id.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

public enum AttributeDataType {
    Boolean(1),
    Integer(2),
    pCSString(19),
    CIString(20),
    CSString(27),
    String(64),
    Long(65);

    public int typeId;
    /**
     * Cached values array that formFilter walks to build the filter's syntax clause.
     */
    public static AttributeDataType[] attrValues = values();

    AttributeDataType(Integer typeId){
        this.typeId = typeId;
    }

    public static String getDataType(int typeId){
        switch (typeId){
            case 1:  return "boolean";
            case 2:  return "Integer";
            case 19: return "PCSString";
            case 20: return "CIString";
            case 27: return "CSString";
            case 64: return "String";
            case 65: return "Long";
            default: return null;
        }
    }

}
