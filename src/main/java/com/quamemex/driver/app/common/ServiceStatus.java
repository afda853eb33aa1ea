/*
 * Integer codes 1 through 8 for connection and registration states, from no internet through
 * registered to the work-hours limit. Each value is distinct, so a code maps back to one state.
 */
package com.quamemex.driver.app.common;

public class ServiceStatus {

    public static final int STATUS_NO_INTERNET              = 1;
    public static final int STATUS_CONNECTING               = 2;
    public static final int STATUS_SERVER_NOT_FOUND         = 3;
    public static final int STATUS_CONNECTED                = 4;
    public static final int STATUS_REGISTERED               = 5;
    public static final int STATUS_NOT_REGISTERED           = 6;
    public static final int STATUS_SERVICE_BUSY             = 7;
    public static final int STATUS_WORK_HOURS_LIMIT_REACHED = 8;

}
