/*
 * Integer codes 1 through 10, one per screen named by each constant. The values are all distinct,
 * so code that receives one can tell which screen it stands for. Adding a screen needs a new,
 * unused number.
 */
package com.quamemex.driver.app.common;

public class RequestCodes {
    public static final int MAIN_ACTIVITY               = 1;
    public static final int ZONES_ACTIVITY              = 2;
    public static final int JOB_DETAILS_ACTIVITY        = 3;
    public static final int COMPLETED_JOBS_ACTIVITY     = 4;
    public static final int MESSAGES_ACTIVITY           = 5;
    public static final int CANNED_MESSAGES_ACTIVITY    = 6;
    public static final int SEND_MESSAGE_ACTIVITY       = 7;
    public static final int SETTINGS_ACTIVITY           = 8;
    public static final int GET_DIRECTIONS_ACTIVITY     = 9;
    public static final int DVIR_REPORTS_ACTIVITY       = 10;
}
