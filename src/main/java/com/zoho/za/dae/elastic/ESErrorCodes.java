/*
 * Maps each ESErrorCodes.ErrorCode to a message key for notifications.
 */
package com.zoho.za.dae.elastic;

public class ESErrorCodes {
    public enum ErrorCode {
        DATA_PATH_NON_ACCESSIBLE
    }

    public static String getErrorMessage(ErrorCode errorCode) {
        switch (errorCode) {
            case DATA_PATH_NON_ACCESSIBLE:
                return "ads.notification_center.elasticsearch_data_path_not_accessible";
        }
        // Reached only if a code has no case; it returns an empty key.
        return "";
    }
}
