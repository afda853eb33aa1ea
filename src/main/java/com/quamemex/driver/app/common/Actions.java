/*
 * Public string constants shaped as intent action names, all sharing the prefix
 * android.intent.action.UTS_. A sender and a receiver agree on an event only when both use the
 * same string. Changing a value, or letting two constants share one, would therefore break those
 * events or merge them.
 */
package com.quamemex.driver.app.common;

public class Actions {

    public static final String ACTION_SERVICE_STATUS_CHANGED = "android.intent.action.UTS_SERVICE_STATUS_CHANGED";
    public static final String ACTION_TCP_JOB_UNASSIGNED = "android.intent.action.UTS_TCP_JOB_UNASSIGNED";
    public static final String ACTION_TCP_NEW_JOB_RECEIVED = "android.intent.action.UTS_TCP_NEW_JOB_RECEIVED";
    public static final String ACTION_TCP_NEW_DISPATCHER_MESSAGE_RECEIVED = "android.intent.action.UTS_TCP_NEW_DISPATCHER_MESSAGE_RECEIVED";
    public static final String ACTION_TCP_NS_REQUEST_PROCESSED = "android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED";
    public static final String ACTION_TCP_SEND_RECVD_FAILED = "android.intent.action.UTS_TCP_SEND_RECVD_FAILED";
    public static final String ACTION_TCP_SEND_MESSAGE = "android.intent.action.UTS_TCP_SEND_MSG";
    public static final String ACTION_TCP_RCVD_MESSAGE = "android.intent.action.UTS_TCP_RCVD_MSG";
    public static final String ACTION_TCP_RCVD_ACK = "android.intent.action.UTS_TCP_RCVD_ACK";
}
