/*
 * Builds command strings, each wrapped in braces with its fields joined by a vertical bar and a
 * two-letter code in the second field. Most builders put the device ID first, the code second and
 * the position third as latitude,longitude, taken from elements 0 and 1 of the location array. The
 * command's own fields follow. Times pass through DateFunctions.getNonFormattedStringFromDate, so
 * they appear as yyyyMMddHHmmss in the device's default time zone, or as an empty field when null.
 * No value is escaped, so a value holding a bar or a brace splits or ends the message for any
 * reader that splits on those characters.
 */
package com.quamemex.driver.app.common;

import java.util.Date;

public class Commands {
    
    /**
     * Two-letter codes placed in the second field; every value is distinct, so a reader can pick
     * the command from that field alone.
     */
    public static final String NEWSERVER_RESPOND         = "GT";
    public static final String LOGIN                     = "LG";
    public static final String CHANGED_PASSWORD          = "CP";
    public static final String LOGOUT                    = "LO";
    public static final String ACCEPT                    = "AC";
    public static final String REJECT                    = "RJ";
    public static final String DISPATCHER_MESSAGE_RECEIVED = "MS";
    public static final String ON_SITE                   = "OS";
    public static final String ON_LOAD                   = "LD";
    public static final String ON_UNLOAD                 = "UN";
    public static final String COMPLETE                  = "CO";
    public static final String NS_REQUEST_PROCESSED      = "NK";
    public static final String UNASSIGN                  = "UA";
    public static final String ASSIGN                    = "AN";
    public static final String QUERY_NS_REQUEST          = "QR";
    public static final String NO_RESPONSE               = "NR";
    public static final String NO_SHOW                   = "NS";
    public static final String CUSTOM_MESSAGE            = "CT";
    public static final String GPS                       = "GS";
    public static final String VALIDATE_DEVICE           = "VD";
    public static final String UNKNOWN                   = "XX";
    public static final String BOOK_IN_ZONE              = "HB";
    public static final String ZONE_LIST                 = "HG";
    public static final String ZONE_LIST_QUERY           = "HL";
    public static final String CANNED_LIST               = "CM";
    
    /**
     * Example: device "D1", dispatcher "7", password "pw" and location {1.5, 2.0} give
     * {D1|LG|1.5,2.0|7|pw}. The location array needs at least two elements: a shorter one throws
     * ArrayIndexOutOfBoundsException and null throws NullPointerException, as in every builder
     * that takes a location.
     */
    public static String getLoginCommand(String DeviceId, String DispatcherId, String Password, double[] CurrentLocation){
        return "{" + DeviceId + "|" + LOGIN + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + Password + "}";
    }

    public static String getLogoutCommand(String DeviceId,String DispatcherId,double[] CurrentLocation){
        return "{" + DeviceId + "|" + LOGOUT + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "}";
    }

    /**
     * The bar before the closing brace leaves an empty third field: {D1|GT|}.
     */
    public static String getNewServer(String DeviceId){
        return "{" + DeviceId + "|" + NEWSERVER_RESPOND + "|}";
    }

    /**
     * Carries no location: {device|CP|dispatcher|new password}.
     */
    public static String getChangedPassword(String DeviceId,String DispatcherId,String newpassword){
        return "{" + DeviceId + "|" + CHANGED_PASSWORD + "|" + DispatcherId + "|" + newpassword + "}";
    }

    /**
     * Here and in the reject builder the ride ID is an int, while the later job-step builders take
     * it as a String. The time comes last, so ride 42 gives {D1|AC|1.5,2.0|7|42|yyyyMMddHHmmss}.
     */
    public static String getAcceptJobCommand(String DeviceId, String DispatcherId, int RideId, Date CurrentTime, double[] CurrentLocation){
        return "{" + DeviceId + "|" + ACCEPT + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + Integer.toString(RideId) + "|" + DateFunctions.getNonFormattedStringFromDate(CurrentTime) + "}";
    }

    public static String getRejectJobCommand(String DeviceId, String DispatcherId, int RideId, double[] CurrentLocation){
        return "{" + DeviceId + "|" + REJECT + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + Integer.toString(RideId) + "}";
    }

    public static String getOnSiteCommand(String DeviceId, String DispatcherId, String RideId, Date OnSiteTime, double[] CurrentLocation){
        return "{" + DeviceId + "|" + ON_SITE + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "|" + DateFunctions.getNonFormattedStringFromDate(OnSiteTime) + "}";
    }

    public static String getOnLoadCommand(String DeviceId, String DispatcherId, String RideId, Date OnLoadTime, double[] CurrentLocation){
        return "{" + DeviceId + "|" + ON_LOAD + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "|" + DateFunctions.getNonFormattedStringFromDate(OnLoadTime) + "}";
    }

    public static String getOnUnloadCommand(String DeviceId, String DispatcherId, String RideId, Date OnUnloadTime, double[] CurrentLocation){
        return "{" + DeviceId + "|" + ON_UNLOAD + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "|" + DateFunctions.getNonFormattedStringFromDate(OnUnloadTime) + "}";
    }

    /**
     * Wait time and stop count follow the time as plain integers, so a wait of 5 with 2 stops ends
     * the message with |5|2}.
     */
    public static String getJobCompleteCommand(String DeviceId, String DispatcherId, String RideId, Date OnCompletedTime, int WaitTime, int NoOfStops, double[] CurrentLocation){
        return "{" + DeviceId + "|" + COMPLETE + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "|" + DateFunctions.getNonFormattedStringFromDate(OnCompletedTime) + "|" + Integer.toString(WaitTime) + "|" + Integer.toString(NoOfStops) + "}";
    }

    /**
     * The reason text follows the time and is inserted as is. It must not contain a bar or a
     * closing brace if the fields are to stay in place; the no-response builder below has the same
     * rule.
     */
    public static String getNoShowCommand(String DeviceId, String DispatcherId, String RideId, Date OnNoShowTime, String NoShowReason, double[] CurrentLocation){
        return "{" + DeviceId + "|" + NO_SHOW + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "|" + DateFunctions.getNonFormattedStringFromDate(OnNoShowTime) + "|" + NoShowReason + "}";
    }

    public static String getNoResponseCommand(String DeviceId, String DispatcherId, String RideId, Date OnNoResponseTime, String NoResponseReason, double[] CurrentLocation){
        return "{" + DeviceId + "|" + NO_RESPONSE + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "|" + DateFunctions.getNonFormattedStringFromDate(OnNoResponseTime) + "|" + NoResponseReason + "}";
    }

    /**
     * The zone number comes before the readiness flag, which Boolean.toString writes as true or
     * false: {D1|HB|1.5,2.0|Z3|true}.
     */
    public static String getBookInZoneCommand(String DeviceId, boolean ReadyforJob, String ZoneNo, double[] CurrentLocation){
        return "{" + DeviceId + "|" + BOOK_IN_ZONE + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + ZoneNo + "|" + Boolean.toString(ReadyforJob) + "}";
    }

    /**
     * The zone list, zone list query and canned list messages carry only the device ID and code,
     * as in {D1|HG}, with no location.
     */
    public static String getZoneListCommand(String DeviceId){
        return "{" + DeviceId + "|" + ZONE_LIST + "}";
    }

    public static String getZoneListQueryCommand(String DeviceId){
        return "{" + DeviceId + "|" + ZONE_LIST_QUERY + "}";
    }

    public static String getCannedList(String DeviceId){
        return "{" + DeviceId + "|" + CANNED_LIST + "}";
    }

    /**
     * Unlike the job-step builders, the time comes before the free-text message, which goes last
     * and unescaped.
     */
    public static String getSendCustomMessageCommand(String DeviceId, String DispatcherId, String DispatcherMessage, Date CreationTime, double[] CurrentLocation){
        return "{" + DeviceId + "|" + CUSTOM_MESSAGE + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + DateFunctions.getNonFormattedStringFromDate(CreationTime) + "|" + DispatcherMessage + "}";
    }

    /**
     * Ends with the ride ID and carries no timestamp.
     */
    public static String getQueryNSRequestCommand(String DeviceId, String DispatcherId, String RideId, double[] CurrentLocation){
        return "{" + DeviceId + "|" + QUERY_NS_REQUEST + "|" + Double.toString(CurrentLocation[0]) + "," + Double.toString(CurrentLocation[1]) + "|" + DispatcherId + "|" + RideId + "}";
    }
}
