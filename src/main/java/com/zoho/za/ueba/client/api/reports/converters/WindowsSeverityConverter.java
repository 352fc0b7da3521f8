/*
 * Converts Windows event severity between the codes 0 to 4 and the labels Error, Warning,
 * Information, Success and Failure, using its own numbering. The same label can therefore search
 * differently than in the syslog converter: "Error" becomes "0" here and "3" there.
 */
package com.zoho.za.ueba.client.api.reports.converters;

public class WindowsSeverityConverter {
    
    private WindowsSeverityConverter() {
    
    }
    
    public static Object convertForDisplay(Object inputData) {
        
        Integer inputDataInt = (Integer) inputData;
        
        if (inputDataInt == 0) {
            return "Error";
        } else if (inputDataInt == 1) {
            return "Warning";
        } else if (inputDataInt == 2) {
            return "Information";
        } else if (inputDataInt == 3) {
            return "Success";
        } else if (inputDataInt == 4) {
            return "Failure";
        }
        // Codes outside 0 to 4 give the string "null"; a non-Integer or null input throws before
        // any comparison.
        return "null";
    }
    
    public static Object convertForSearch(Object fieldValue) {
        String inputData = fieldValue.toString();
        
        if (inputData.equalsIgnoreCase("Error")) {
            return "0";
        } else if (inputData.equalsIgnoreCase("Warning")) {
            return "1";
        } else if (inputData.equalsIgnoreCase("Information")) {
            return "2";
        } else if (inputData.equalsIgnoreCase("Success")) {
            return "3";
        } else if (inputData.equalsIgnoreCase("Failure")) {
            return "4";
        }
        
        // Unmatched text passes through unchanged, with its original type.
        return fieldValue;
    }
}
