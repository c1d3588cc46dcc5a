package com.brivoza.base.util;

/**
 * Names shared by the event rule runtime.
 */
public class Constants {

    /** The system value that holds the status of the last business function call. */
    public static final String Error_Status = "SV Error_Status";
}
