/*
 * Translates syslog severity levels between the numeric codes 0 to 7 and their labels, from
 * Emergency at 0 down to Debug at 7. convertForDisplay turns a stored Integer into a label, and
 * convertForSearch turns typed text back into the code as a String, so the two methods invert each
 * other for the eight known levels.
 */
package com.zoho.za.ueba.client.api.reports.converters;

public class SysLogSeverityConverter {
    
    private SysLogSeverityConverter() {
    
    }
    
    public static Object convertForDisplay(Object inputData) {
        
        // The cast requires an Integer: any other type throws ClassCastException, and a null input
        // throws NullPointerException when it is unboxed for the first comparison.
        Integer inputDataInt = (Integer) inputData;
        
        if (inputDataInt == 0) {
            return "Emergency";
        } else if (inputDataInt == 1) {
            return "Alert";
        } else if (inputDataInt == 2) {
            return "Critical";
        } else if (inputDataInt == 3) {
            return "Error";
        } else if (inputDataInt == 4) {
            return "Warning";
        } else if (inputDataInt == 5) {
            return "Notice";
        } else if (inputDataInt == 6) {
            return "Information";
        } else if (inputDataInt == 7) {
            return "Debug";
        }
        // Codes outside 0 to 7, such as 8 or -1, yield the four-letter string "null", not a null
        // reference.
        return "null";
    }
    
    public static Object convertForSearch(Object fieldValue) {
        String inputData = fieldValue.toString();
        
        if (inputData.equalsIgnoreCase("Emergency")) {
            return "0";
        } else if (inputData.equalsIgnoreCase("Alert")) {
            return "1";
        } else if (inputData.equalsIgnoreCase("Critical")) {
            return "2";
        } else if (inputData.equalsIgnoreCase("Error")) {
            return "3";
        } else if (inputData.equalsIgnoreCase("Warning")) {
            return "4";
        } else if (inputData.equalsIgnoreCase("Notice")) {
            return "5";
        } else if (inputData.equalsIgnoreCase("Information")) {
            return "6";
        } else if (inputData.equalsIgnoreCase("Debug")) {
            return "7";
        }
        
        // Text that matches no label, such as "3" or "warn", is returned as the original object
        // and is not converted.
        return fieldValue;
    }
}
