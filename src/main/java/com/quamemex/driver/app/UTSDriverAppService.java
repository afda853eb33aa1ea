/*
 * Runs as a foreground Android service that keeps one TCP connection to a dispatch server open. It
 * records an encrypted location ping file about once a minute and uploads those files in batches
 * of up to ten. Outgoing commands arrive as UTS_TCP_SEND_MSG broadcasts and are written to the
 * shared socket writer. Each tracked command then waits in its own SendTCPMessage thread until
 * TCPListnerTask, the only reader of the socket, hands it the matching acknowledgement through
 * wait and notify. The socket fields, the static device id and the isServiceConnected preference
 * are shared by all of these threads.
 */
package com.quamemex.driver.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quamemex.driver.app.common.CEncrypt;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.common.DistanceCalc;
import com.quamemex.driver.app.common.NetworkUtil;
import com.quamemex.driver.app.common.Parser;
import com.quamemex.driver.app.common.Point;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.db.entity.Canned;
import com.quamemex.driver.app.db.entity.CannedDAO;
import com.quamemex.driver.app.db.entity.DBHandler;
import com.quamemex.driver.app.db.entity.Prefrence;
import com.quamemex.driver.app.db.entity.Ride;
import com.quamemex.driver.app.db.entity.RideDAO;
import com.quamemex.driver.app.db.entity.Zone;
import com.quamemex.driver.app.db.entity.ZoneDAO;
import com.quamemex.driver.app.files.AppConfig;
import com.quamemex.driver.app.files.AppLastGpsTime;
import com.quamemex.driver.app.files.AppLastLoginTime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Binding yields no binder because onBind returns null, so the service only works when started.
 * Its work runs in loops that reschedule themselves: the TCP listener, the 30-second collection
 * Task, the 10-second GPS uploader, and one sender thread per tracked command. Stopping the
 * service therefore depends on onDestroy breaking each of those cycles.
 */
public class UTSDriverAppService extends Service {

    private LocationManager locationManager = null;
    /**
     * These count saved pings, not collection runs. GPSCollectionTask increments each one only
     * after writing a ping file and resets it when it reaches 15, 5, 30 or 5. A ping is written
     * only when the minute string has changed, so a threshold of 15 puts the log-off warning
     * checks at least 15 minutes apart.
     */
    private int logOffWarningCheckInterval = 0;
    private int logoutCheckInterval = 0;
    private int logoffNearCheckInterval = 0;
    private int qrCheckInterval = 0;
    /**
     * Built once by ShowNotification and then reused, so every later status text replaces the
     * content of the same foreground notification.
     */
    private NotificationCompat.Builder notiBuilder = null;

    /**
     * Holds the current listener thread, which is replaced by a fresh instance for every reconnect
     * because a Java Thread cannot be started twice. Both networkListner and TCPListnerTask.run
     * read this field to decide whether a listener is already active.
     */
    private TCPListnerTask mainTask = null;
    private GpsUploaderTask gpsUploaderTask = null;
    /**
     * All three handlers are created in onCreate, so they post to the main thread's looper.
     * taskHandler carries notification updates and listener starts, gpsCollectionHandler carries
     * the 30-second Task, and gpsUploadHandler carries the 10-second uploader restarts.
     */
    private Handler taskHandler = null;
    private Handler gpsCollectionHandler = null;
    private Handler gpsUploadHandler = null;
    /**
     * A static monitor that TCPListnerTask holds for its whole connect-and-listen body. Two
     * listener instances started close together therefore run that body one after the other, never
     * side by side.
     */
    private static Object[] syncLock = {""};

    DBHandler db = new DBHandler(this);

    /**
     * Created on first use by getLog and shared statically by every thread and nested class here.
     */
    public static Logger log = null;

    /**
     * Shared connection state. Only TCPListnerTask creates the socket and reads from socketReader.
     * Senders, the uploader and messageListner write through socketWriter only after checking that
     * the socket is non-null and connected. CloseSocketConnection nulls all three fields so those
     * checks fail afterwards.
     */
    private Socket _serverSock = null;

    /**
     * Set from field 0 of the server's validation reply and cleared when validation is refused.
     * Uploads and frame handling test its length through getRegisteredDeviceId, which turns null
     * into an empty string. Until a validation succeeds, nothing is uploaded and received frames
     * are dropped.
     */
    public static String deviceId;

    private BufferedReader socketReader = null;
    private PrintWriter socketWriter = null;

    /**
     * Pending outgoing commands, keyed by command code, which is the second "|" field of the
     * message. The listener looks up an acknowledgement by the same field, so a second message
     * with the same code replaces the first entry. The earlier sender can then no longer receive
     * an ack. Entries are written on the main thread and read on the listener thread.
     */
    private ConcurrentHashMap<String, SendTCPMessage> listOfCommands = new ConcurrentHashMap<String, UTSDriverAppService.SendTCPMessage>();

    /**
     * Restarts the listener when connectivity or Wi-Fi state changes and some network is present.
     * It does nothing if a listener is still marked running or the app is closed. The thread is
     * started from a taskHandler post, so the start happens on a later turn of the main looper
     * rather than inside onReceive.
     */
    private final BroadcastReceiver networkListner = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                if (isInternetAvailable(getApplicationContext())) {

                    if (mainTask == null || (!mainTask.isRunning() && !isAppClosed())) {

                        mainTask = new TCPListnerTask();
                        taskHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new Thread(mainTask).start();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                getLog().error("networkListner exception", ex);
            }
        }
    };

    /**
     * Entry point for every outgoing command, including the ones this service broadcasts to itself
     * from GPSCollectionTask and SendTCPMessage. The first and last characters of the message are
     * framing. The inside text is split on "|" and field 1 is the command code, so an inside text
     * of D42|K7|9 gives the code K7.
     */
    private final BroadcastReceiver messageListner = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.UTS_TCP_SEND_MSG".equals(action)) {
                String message = intent
                        .getStringExtra("message");

                getLog().debug(
                        "Send command action received. command: " + message);

                if (message != null && message.length() > 0) {
                    String cmmand = Parser
                            .ParseValues(
                                    message.substring(1,
                                            (message.length() - 1)), "|")
                            .get(1);
                    System.out
                            .println("Command valuw.................." + cmmand);
                    // The code matched here is written straight to the socket, with no tracking,
                    // ack wait or retry. It is dropped if there is no network or no open socket.
                    // Every other code gets its own SendTCPMessage thread.
                    if (cmmand.equals("")) {
                        if (isInternetAvailable(getApplicationContext())) {
                            if (_serverSock != null && _serverSock.isConnected() && socketWriter != null) {

                                socketWriter.print(message);
                                socketWriter.flush();

                            }
                        }
                    } else {

                        SendTCPMessage processCommand = new SendTCPMessage(
                                message);
                        // Registered before start so that an ack arriving as soon as the message
                        // is written already finds its sender in the map.
                        listOfCommands.put(cmmand, processCommand);
                        processCommand.start();
                    }

                }
            }
        }
    };

    /**
     * Server host and port are reloaded from SharedPreference at each connect attempt. ipAddress
     * holds the address resolved by the relocation handler in SendTCPMessage before it is stored.
     */
    private String ip;
    String ipAddress;
    private int port;

    /**
     * Both are cached on first use. A single editor object serves every preference write made by
     * this service.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor = null;

    /**
     * Lazy initialisation. All logging here goes through this method, so the static field is set
     * before first use.
     */
    private static Logger getLog() {
        if (log == null) {
            log = Logger.getLogger(UTSDriverAppService.class);
        }

        return log;
    }

    /**
     * Persists the flag in the default shared preferences with a synchronous commit. The
     * uploader's isConnected checks, and anything else reading isServiceConnected, see the change
     * at once.
     */
    private void setConnected(boolean status) {
        getSharedPrefEditor().putBoolean("isServiceConnected", status);
        getSharedPrefEditor().commit();
    }

    private boolean isConnected() {
        return getSharedPref().getBoolean("isServiceConnected", false);
    }

    /**
     * Read before every connect and before every reschedule of the listener. While it is true,
     * TCPListnerTask neither connects nor schedules a successor, and networkListner starts no new
     * one.
     */
    private boolean isAppClosed() {
        return getSharedPref().getBoolean("isAppClosed", false);
    }

    public static void setDeviceId(String device) {
        deviceId = device;
    }

    public static String getRegisteredDeviceId() {
        return (deviceId == null ? "" : deviceId);
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Order matters here: the handlers must exist before the first ShowNotification, because it
     * posts to taskHandler. Any exception is logged and skips every remaining step, including
     * receiver registration.
     */
    public void onCreate() {
        super.onCreate();

        getLog().debug("Service starting!");

        try {
            CheckAppConfig();

            taskHandler = new Handler();
            gpsCollectionHandler = new Handler();
            gpsUploadHandler = new Handler();

            ShowNotification("Service is starting ...");

            // Load settings if not loaded
            if (!AppConfig.getInstance().isSettingsLoaded()) {
                AppConfig.getInstance().ReadSettings(this);
            }

            this.locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

             /* Request updates at startup */
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Requests updates every 30 seconds from both providers, with no minimum distance.
                // The listener ignores these updates; locations reach this service only through
                // getLastKnownLocation in GPSCollectionTask.
                this.locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 30000, 0.00f,
                        locationListener);

                // In its own try block, so a device without a network location provider still gets
                // the GPS status listener registered.
                try {
                    this.locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 30000, 0.00f,
                            locationListener);
                } catch (Exception e) {
                }

                this.locationManager.addGpsStatusListener(gpsstatusListener);
            }

            // Both tasks are created before anything can start them. The listener is started from
            // a taskHandler post, so it runs after onCreate returns.
            mainTask = new TCPListnerTask();
            gpsUploaderTask = new GpsUploaderTask();

            taskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainTask.start();
                }
            });

            // The first collection runs on this new thread. Task then reposts itself to
            // gpsCollectionHandler, so later collections run on the main thread every 30 seconds.
            new Thread(new Task()).start();

            try {
                // The first upload starts 10 seconds after creation on its own thread. Each upload
                // run then schedules the next one itself.
                gpsUploadHandler.postDelayed(new Runnable() {
                    public void run() {

                        new Thread(gpsUploaderTask).start();
                    }
                }, 10000);
            } catch (Exception ex) {
            }

            IntentFilter filter = new IntentFilter(
                    "android.intent.action.UTS_TCP_SEND_MSG");
            // only this app (its signature permission) may hand commands to the server
            registerReceiver(messageListner, filter, "com.quamemex.driver.app.permission.SEND_MSG", null);

            IntentFilter networkFilter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            networkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // Besides the listener's own reschedule, connectivity and Wi-Fi state changes are what
            // start a new connection attempt.
            registerReceiver(networkListner, networkFilter);

            ShowNotification("Service started!");
            getLog().debug("Service started!");
        } catch (Exception ex) {
            getLog().error(ex.getMessage(), ex);
        }
    }

    /**
     * Runs on every startService call, so settings that were missing at creation are retried each
     * time the service is started again.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        CheckAppConfig();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Settings are read only while they are not yet loaded. When reading succeeds and no IMEI is
     * stored, getDeviceIMEI fills it in. That call can still return null if neither identifier is
     * available.
     */
    private void CheckAppConfig() {
        // Load settings if not loaded
        if (!AppConfig.getInstance().isSettingsLoaded()) {
            if (AppConfig.getInstance().ReadSettings(this)) {
                if (AppConfig.getInstance().getImei() == null
                        || AppConfig.getInstance().getImei().length() == 0) {
                    AppConfig.getInstance().setImei(
                            getDeviceIMEI(this.getApplicationContext()));
                }
            }
        }
    }

    /**
     * Nulling gpsUploaderTask first is what stops the self-rescheduling, because
     * GpsUploaderTask.run and TCPListnerTask.run post a successor only while this field is
     * non-null. A pending post on gpsUploadHandler is not removed. When it fires it reads the
     * nulled field and starts a thread with no Runnable, which does nothing.
     */
    public void onDestroy() {
        getLog().debug("Service stopping!");
        try {
            unregisterReceiver(this.messageListner);
            unregisterReceiver(this.networkListner);

            this.gpsUploaderTask = null;
            // the GPS collection and the reconnects reschedule themselves on these handlers
            taskHandler.removeCallbacksAndMessages(null);
            gpsCollectionHandler.removeCallbacksAndMessages(null);

            // Closing the socket makes the listener's blocking read fail, which ends its loop.
            // Since gpsUploaderTask is already null and taskHandler has been cleared, the listener
            // schedules no successor.
            CloseSocketConnection();

            // Fetched again in case onCreate failed before assigning the manager, so the listener
            // removal below still has one to call.
            if (locationManager == null) {
                locationManager = (LocationManager) this
                        .getSystemService(Context.LOCATION_SERVICE);
            }

            // Uses the same permission test as the registration in onCreate.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.locationManager.removeUpdates(locationListener);

                this.locationManager.removeGpsStatusListener(gpsstatusListener);
            }

            // Passing true also removes the notification that ShowNotification kept updating.
            stopForeground(true);

            getLog().debug("Service stopped!");
        } catch (Exception ex) {
            getLog().error("onDestroy() exception", ex);
        }

        super.onDestroy();

    }

    /**
     * Every update is posted to taskHandler, so notifications are built on the main thread and
     * applied in posting order, even when called from the listener thread. startForeground with
     * the fixed id 1 keeps the service in the foreground and replaces the previous text. Tapping
     * the notification opens LoginActivity as a launcher entry.
     */
    private void ShowNotification(final String notifyMessage) {

        taskHandler.post(new Runnable() {
            public void run() {

                try {

                    if (notiBuilder == null) {
                        Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        notificationIntent.setAction(Intent.ACTION_MAIN);
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                        notiBuilder = new NotificationCompat.Builder(UTSDriverAppService.this)
                                .setSmallIcon(R.drawable.ico_logo)
                                .setContentTitle(getText(R.string.app_name))
                                .setContentIntent(
                                        PendingIntent.getActivity(getApplicationContext(),
                                                0, notificationIntent,
                                                PendingIntent.FLAG_UPDATE_CURRENT));
                    }

                    notiBuilder.setContentText(notifyMessage);

                    startForeground(1, notiBuilder.build());
                } catch (Exception ex) {
                    getLog().error(ex.getMessage(), ex);
                }
            }
        });

    }

    /**
     * Prefers the telephony device id and falls back to Settings.Secure.ANDROID_ID when that is
     * null. An exception from either call, such as one caused by a missing phone-state permission,
     * skips the fallback and returns null to the caller.
     */
    public static String getDeviceIMEI(Context context) {
        String deviceIMEI = null;

        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceIMEI = tm.getDeviceId();
            }

            if (deviceIMEI == null) {
                deviceIMEI = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ex) {
            deviceIMEI = null;
        }

        return deviceIMEI;
    }

    /**
     * Closes the writer, the reader and the socket in turn, ignoring failures, then nulls the
     * fields. After that, the null checks in senders, the uploader and the listen loop stop them
     * from using the old connection. When no socket exists, the method only sets the socket field
     * to null.
     */
    private void CloseSocketConnection() {
        if (_serverSock != null) {
            try {
                if (socketWriter != null) {
                    socketWriter.close();
                    socketWriter = null;
                }

                if (socketReader != null) {
                    socketReader.close();
                    socketReader = null;
                }
                socketReader.close();

            } catch (Exception ex) {
            }

            try {
                _serverSock.close();
            } catch (Exception ex) {
            }
        }
        _serverSock = null;
    }

    /**
     * Status 1 marks the ride as a no-show; any other value marks it as on site. The job id of the
     * saved ride is returned for the broadcast. Exceptions are rethrown, and at both call sites
     * they escape to the listen loop's outer catch, which ends that connection's loop and retries
     * after 1 second.
     */
    private int UpdateNSRide(String sRideId, int requestStatusId)
            throws Exception {
        int jobId = -1;
        Ride ride = null;

        try {
            ride = RideDAO.getInstance().get(sRideId);

            if (requestStatusId == 1)
                ride.setStatus(Ride.STATUS_NO_SHOW);
            else
                ride.setStatus(Ride.STATUS_ON_SITE);

            RideDAO.getInstance().Save(ride);

            jobId = ride.getJobId();
        } catch (Exception e) {
            throw e;
        }
        return jobId;
    }

    /**
     * Cached after the first call. The editor below is likewise created once and shared by every
     * write.
     */
    private SharedPreferences getSharedPref() {
        if (prefs == null) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
        }
        return prefs;
    }

    private SharedPreferences.Editor getSharedPrefEditor() {

        if (editor == null) {
            editor = getSharedPref().edit();
        }
        return editor;
    }

    /**
     * Counts every satellite in the latest GPS status report, whether or not it contributed to the
     * position. Returns 0 when the location manager is missing, no status is available, or reading
     * the status throws.
     */
    @SuppressLint("MissingPermission")
    private int getSatelliteCount(LocationManager locationManager) {
        int gpsSatCount = 0;
        if (locationManager != null) {
            try {
                GpsStatus gs = locationManager.getGpsStatus(null);
                if (gs != null) {
                    Iterable<GpsSatellite> sats = gs.getSatellites();
                    for (GpsSatellite sat : sats) {
                        gpsSatCount++;
                    }
                }
            } catch (Exception ex) {
                getLog().error("getSatelliteCount()", ex);
            }
        }

        return gpsSatCount;
    }

    /**
     * True for any connection type other than NetworkUtil.TYPE_NOT_CONNECTED. It says nothing
     * about whether the server can be reached.
     */
    public boolean isInternetAvailable(Context paramContext) {
        int conn = NetworkUtil.getConnectivityStatus(paramContext);
        return !(conn == NetworkUtil.TYPE_NOT_CONNECTED);
    }

    /**
     * Called every 30 seconds by Task. Nothing is recorded while no userId is stored, and the
     * check counters below advance only when a ping file is actually written.
     */
    public void GPSCollectionTask() {
        try {
            Date currentTime = new Date();
            final String userId = getSharedPref()
                    .getString("userId", "");

            if (userId.length() > 0) {
                // The limit of one ping per minute compares strings from
                // getNonFormattedMinStringFromDate rather than elapsed time. If those strings are
                // per clock minute, a last ping at 10:15:40 and a run at 10:16:05 differ, so a
                // ping is written only 25 seconds later. Runs at 10:15:10 and 10:15:40 share the
                // minute, so the second one writes nothing.
                Date lastGPSReportTime = AppLastGpsTime.getInstance()
                        .ReadLastGPSTime();

                // only one GPS ping per minute
                if (lastGPSReportTime == null
                        || !DateFunctions
                        .getNonFormattedMinStringFromDate(
                                lastGPSReportTime)
                        .equals(DateFunctions
                                .getNonFormattedMinStringFromDate(currentTime))) {
                    Location tempLocation = null;
                    String gpsStatus;

                    if (locationManager == null) {
                        locationManager = (LocationManager) this
                                .getSystemService(Context.LOCATION_SERVICE);
                    }

                    // With the GPS provider disabled, no location is used at all, even when the
                    // network provider could supply one. The ping then carries only the user, the
                    // status and the device time.
                    if (locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Without location permission the run ends before writing anything, so the
                        // last ping time and the counters stay unchanged.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        tempLocation = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (tempLocation != null) {
                            // A last-known GPS location matching the one stored after the previous
                            // ping in latitude, longitude and time is stale. It is dropped, and
                            // the network provider's last location is tried instead.
                            if (Application.getLastLatitude() == tempLocation
                                    .getLatitude()
                                    && Application.getLastLongitude() == tempLocation
                                    .getLongitude()
                                    && Application.getLastGpsTime() == tempLocation
                                    .getTime()) {
                                tempLocation = null;
                            }
                        }

                        if (tempLocation != null) {
                            gpsStatus = "";
                        } else {
                            // no new GPS fix, fall back to the network provider
                            gpsStatus = "";
                            if (locationManager
                                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                tempLocation = locationManager
                                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (tempLocation != null) {
                                    gpsStatus = "";
                                }
                            }
                        }
                    } else {
                        gpsStatus = "";
                    }

                    // Create file for GPS
                    String deviceTime = DateFunctions
                            .getNonFormattedStringFromDate(currentTime);

                    // With a location, the record has ten "|" fields: latitude, longitude, userId,
                    // status, satellite count, altitude, bearing, speed, location time and device
                    // time. GpsUploaderTask relies on these positions when it rebuilds the record.
                    String gps = "";

                    if (tempLocation != null) {
                        int nSatellites = 0;
                        if (gpsStatus.equals("")) {
                            nSatellites = getSatelliteCount(locationManager);
                        }

                        // Location time comes from the location's own timestamp, and device time
                        // from the start of this run. The two differ when the last-known location
                        // is old.
                        String recvdTime = DateFunctions
                                .getNonFormattedStringFromDate(DateFunctions
                                        .getDateTimeFromLong(tempLocation
                                                .getTime()));

                        // getSpeed is in metres per second, and multiplying by 3.6 gives
                        // kilometres per hour, so 10 m/s becomes 36.
                        double speed = tempLocation.getSpeed() * 3.6;

                        gps = Double.toString(tempLocation.getLatitude()) + "|"
                                + Double.toString(tempLocation.getLongitude())
                                + "|" + userId + "|" + gpsStatus + "|"
                                + Integer.toString(nSatellites) + "|"
                                + String.format("",
                                tempLocation.getAltitude()) + "|"
                                + String.format("",
                                tempLocation.getBearing()) + "|"
                                + String.format("", speed) + "|" + recvdTime
                                + "|" + deviceTime;

                        System.out.println("dEVICE Time,............" + deviceTime);
                        System.out.println("Tracking Time,............" + recvdTime);
                    } else {
                        if (gpsStatus.length() == 0)
                            gpsStatus = "";

                        gps = "" + userId + "|" + gpsStatus + "|0|0|0|0|"
                                + deviceTime + "|" + deviceTime;
                    }

                    // Each ping gets its own file, named from the full device timestamp. The
                    // content is encrypted and the file is written fresh rather than appended. The
                    // uploader picks these files up by their gps_ prefix.
                    File gpsFile = new File(Application.getGpsPingsPath()
                            + File.separator
                            + "gps_"
                            + DateFunctions
                            .getNonFormattedStringFromDate(currentTime)
                            + ".txt");

                    if (!gpsFile.exists())
                        gpsFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(gpsFile, false);
                    fos.write(CEncrypt.encryptString(gps).getBytes());
                    fos.close();

                    // Saved only after the file write succeeds. If writing throws, the outer catch
                    // skips this step and the next run within the same minute tries again.
                    AppLastGpsTime.getInstance()
                            .SaveLastGPSTime(currentTime);

                    getLog().debug("GPS Ping Saved: " + gps);

                    // Storing this location lets the next run recognise it as stale at the
                    // comparison above. The geofence logic below runs only in this case.
                    if (gpsStatus.equals("") && tempLocation != null) {

                        Application.setLastLatitude(tempLocation.getLatitude());
                        Application.setLastLongitude(tempLocation
                                .getLongitude());
                        Application.setLastGpsTime(tempLocation.getTime());

                        try {

                            // Only rides of the pending job are checked, and only when the pending
                            // job id is positive. Rides with any of the four pickup or dropoff
                            // coordinates at zero are skipped.
                            int pendingJobId = RideDAO.getInstance()
                                    .getPendingJobId();

                            if (pendingJobId > 0) {
                                DistanceCalc distCalc = new DistanceCalc();

                                for (Ride ride : RideDAO.getInstance()
                                        .listPendingJobs(pendingJobId)) {

                                    if (ride.getPickupLatitude() != 0
                                            && ride.getPickupLongitude() != 0
                                            && ride.getDropoffLatitude() != 0
                                            && ride.getDropoffLongitude() != 0) {

                                        boolean sendOSCMessage = false;
                                        double pointLatitude = 0;
                                        double pointLongitude = 0;

                                        // The target is the pickup point while the ride is new or
                                        // on site, and the dropoff point in every other status.
                                        if (ride.getStatus() == Ride.STATUS_NEW_JOB
                                                || ride.getStatus() == Ride.STATUS_ON_SITE) {
                                            pointLatitude = ride
                                                    .getPickupLatitude();
                                            pointLongitude = ride
                                                    .getPickupLongitude();
                                        } else {
                                            pointLatitude = ride
                                                    .getDropoffLatitude();
                                            pointLongitude = ride
                                                    .getDropoffLongitude();
                                        }

                                        double distanceM = distCalc
                                                .CalculateDistance(
                                                        pointLatitude,
                                                        pointLongitude,
                                                        tempLocation
                                                                .getLatitude(),
                                                        tempLocation
                                                                .getLongitude(),
                                                        "");

                                        // Arrival is detected by distance within the configured
                                        // geofence radius or, failing that, by airport polygons.
                                        // If the target lies inside the JFK, LGA or EWR geofence,
                                        // the driver counts as arrived when the current position
                                        // is inside that same polygon. Only the first polygon that
                                        // contains the target is tested.
                                        if (distanceM <= Application
                                                .getGeoFenceRadius()) {
                                            sendOSCMessage = true;
                                        } else {

                                            // Application's last coordinates were just set from
                                            // tempLocation above, so this is the current location,
                                            // narrowed to float for Point.
                                            Point currentLocation = new Point(
                                                    (float) Application
                                                            .getLastLatitude(),
                                                    (float) Application
                                                            .getLastLongitude());
                                            Point PickUpOrDropOffLocation = new Point(
                                                    (float) pointLatitude,
                                                    (float) pointLongitude);

                                            if (Application.getGeofenceForJFK()
                                                    .contains(
                                                            PickUpOrDropOffLocation)) {
                                                if (Application
                                                        .getGeofenceForJFK()
                                                        .contains(
                                                                currentLocation)) {
                                                    sendOSCMessage = true;
                                                }
                                            } else if (Application
                                                    .getGeofenceForLGA()
                                                    .contains(
                                                            PickUpOrDropOffLocation)) {
                                                if (Application
                                                        .getGeofenceForLGA()
                                                        .contains(
                                                                currentLocation)) {
                                                    sendOSCMessage = true;
                                                }
                                            } else if (Application
                                                    .getGeofenceForEWR()
                                                    .contains(
                                                            PickUpOrDropOffLocation)) {
                                                if (Application
                                                        .getGeofenceForEWR()
                                                        .contains(
                                                                currentLocation)) {
                                                    sendOSCMessage = true;
                                                }
                                            }
                                        }

                                        if (sendOSCMessage) {
                                            double locCords[] = {
                                                    tempLocation.getLatitude(),
                                                    tempLocation.getLongitude()};

                                            // Only a ride still in the new-job status produces an
                                            // on-site command. The command is broadcast to this
                                            // service's own messageListner, so it takes the normal
                                            // tracked send path. It is repeated on every ping
                                            // until the ride's stored status changes.
                                            if (ride.getStatus() == Ride.STATUS_NEW_JOB) {
                                                sendBroadcast(new Intent(
                                                        "android.intent.action.UTS_TCP_SEND_MSG")
                                                        .putExtra(
                                                                "message",
                                                                Commands.getOnSiteCommand(
                                                                        getRegisteredDeviceId(),
                                                                        getSharedPref()
                                                                                .getString(
                                                                                        "userId",
                                                                                        ""),
                                                                        ride.getRideId(),
                                                                        new Date(),
                                                                        locCords)));
                                            }
                                        }
                                    }

                                }
                            }
                        } catch (Exception ex) {
                            getLog().error(
                                    "Error in geofence autoupdate logic.", ex);
                        }
                    }

                    // The log-off warning is checked every 15th ping against the time since the
                    // last login, with a window from 11.5 to 12 hours. That is 11.5 × 3600 × 1000
                    // = 41,400,000 ms to 12 × 3600 × 1000 = 43,200,000 ms. A login 11 h 45 min ago
                    // (42,300,000 ms) shows the warning.
                    logOffWarningCheckInterval++;
                    if (logOffWarningCheckInterval >= 15) {
                        Date lastLoginTime = AppLastLoginTime.getInstance()
                                .ReadLastLoginTime();

                        if (lastLoginTime != null) {
                            // timeDiff is refreshed only here. The logout and near-log-off checks
                            // below use whatever value this block last stored, which can be up to
                            // 15 pings old.
                            timeDiff = currentTime.getTime()
                                    - lastLoginTime.getTime();

                            if (timeDiff > (11.5 * 3600 * 1000)
                                    && timeDiff < (12 * 3600 * 1000)) {

                                getLog().debug("ServiceStatus.STATUS_WORK_HOURS_LIMIT_REACHED");

                                // The static isShowing flag keeps a popup from being stacked on
                                // one that is already open. FLAG_ACTIVITY_NEW_TASK is required to
                                // start an activity from a service context.
                                if (!LogOffWarningActivity.isShowing) {
                                    Intent startPopupIntent = new Intent(getApplicationContext(), LogOffWarningActivity.class);
                                    startPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(startPopupIntent);
                                }
                            }
                        }
                        logOffWarningCheckInterval = 0;
                    }

                    logoutCheckInterval++;
                    // Every 5th ping, more than 15 hours since the last login (54,000,000 ms)
                    // brings up the logout screen.
                    if (logoutCheckInterval >= 5) {
                        if (timeDiff > (15 * 3600 * 1000)) {

                            getLog().debug(
                                    "ServiceStatus.STATUS_WORK_HOURS_LIMIT_REACHED");
                            if (!LogoutActivity.isShowing) {
                                Intent startPopupIntent = new Intent(getApplicationContext(), LogoutActivity.class);
                                startPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(startPopupIntent);
                                // These hours end in a log off; the next login's are read at the 15th collection.
                                timeDiff = 0;
                            }
                        }
                        logoutCheckInterval = 0;
                    }

                    logoffNearCheckInterval++;
                    // Every 30th ping, a time between 12 and 15 hours brings up the log-off-near
                    // screen. Because both window bounds are strict, exactly 12 hours matches
                    // neither this check nor the warning.
                    if (logoffNearCheckInterval >= 30) {
                        if (timeDiff > (12 * 3600 * 1000) && timeDiff < (15 * 3600 * 1000)) {
                            getLog().debug("ServiceStatus.STATUS_WORK_HOURS_LIMIT_REACHED");
                            if (!LogoffNearActivity.isShowing) {
                                Intent startPopupIntent = new Intent(getApplicationContext(), LogoffNearActivity.class);
                                startPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(startPopupIntent);
                            }
                        }
                        logoffNearCheckInterval = 0;
                    }

                    qrCheckInterval++;
                    // Every 5th ping, each ride with an outstanding no-show request is queried
                    // again. The query goes through the same self-broadcast path and carries the
                    // latest location from Application.
                    if (qrCheckInterval >= 5) {
                        for (String rideId : RideDAO.getInstance()
                                .listNoShowRequestedRideIds()) {
                            sendBroadcast(new Intent(
                                    "android.intent.action.UTS_TCP_SEND_MSG")
                                    .putExtra(
                                            "message",
                                            Commands.getQueryNSRequestCommand(
                                                    getRegisteredDeviceId(), userId,
                                                    rideId,
                                                    Application
                                                            .getLatestLocation(getApplicationContext()))));
                        }

                        qrCheckInterval = 0;
                    }
                }
            }
        } catch (Exception ex) {
            getLog().error("Error in GPS Collection task.", ex);
        }
    }

    /**
     * Events are ignored; satellite counts are read on demand by getSatelliteCount.
     */
    private final GpsStatus.Listener gpsstatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
        }
    };

    /**
     * Every callback is empty, so the registrations in onCreate deliver nothing here.
     */
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {

        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Milliseconds between the ping time and the last login, shared by the three work-hour checks.
     * It starts at 0, so the logout and near-log-off checks cannot fire before the first 15-ping
     * check has stored a value.
     */
    long timeDiff;

    /**
     * The repost comes before the collection, so the 30-second cycle continues even if a
     * collection throws. Only removeCallbacksAndMessages on gpsCollectionHandler stops it.
     */
    class Task implements Runnable {

        public void run() {

            gpsCollectionHandler.postDelayed(this, 30000);


            try {
                GPSCollectionTask();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each instance makes one connection attempt: connect, validate the device, and listen until
     * the read fails. It then clears the connection flag and schedules a fresh instance, because a
     * finished Thread cannot be started again.
     */
    class TCPListnerTask extends Thread {
        private boolean running = false;

        public void run() {
            // Pause before the next attempt. It is 5 s by default, and 10 s when offline, when the
            // server cannot be reached, or when the device is refused. It drops to 1 s after an
            // exception while listening.
            int delay = 5000;
System.out.println("Thread......................");
            // An instance that finds a listener marked running, or the app closed, exits without
            // scheduling a successor. Reconnection is then left to the running instance or to
            // networkListner.
            if (!((mainTask != null && mainTask.isRunning()) || (isAppClosed()))) {
                synchronized (syncLock) {

                    // The flag is cleared first, so the uploader stops sending while no validated
                    // connection exists.
                    setConnected(false);

                    setRunning(true);
                    try {
                        // Host and port are read again on every attempt, so values stored by the
                        // relocation handler take effect at the next connect. A port that fails to
                        // parse keeps the previous value; while that value is still 0, the connect
                        // below is skipped.
                        ip = SharedPreference.getIpAddress(UTSDriverAppService.this);
                        System.out.println("Service Ip value......" + ip);
                        port = Integer.parseInt(SharedPreference.getIpPort(UTSDriverAppService.this));
                    }
                    catch(Exception ex) {

                    }
                    System.out.println("Service Port value......" + port);

                    try {
                        if (!isInternetAvailable(getApplicationContext())) {
                            ShowNotification("No Internet!");
                            sendBroadcast(new Intent(
                                    "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                    .putExtra("status", ServiceStatus.STATUS_NO_INTERNET));

                            delay = 10000;
                        } else {
                            // Any connection left from an earlier attempt is closed before a new
                            // one is opened.
                            CloseSocketConnection();


                            // Without a host, or with port 0, nothing is attempted. The instance
                            // goes straight to the disconnected state and retries after 5 seconds.
                            if (ip != null && ip.length() > 0 && port != 0) {
                                ShowNotification("Connecting to server ...");
                                getLog().debug("Connecting to server!");
                                sendBroadcast(new Intent(
                                        "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                        .putExtra("status", ServiceStatus.STATUS_CONNECTING));

                                try {
                                    // The connect times out after 10 seconds. A failure lands in
                                    // the catch further down, which reports the server as not
                                    // found.
                                    _serverSock = new Socket();
                                    _serverSock.connect(new InetSocketAddress(ip,
                                            port), 10000);



                                    sendBroadcast(new Intent(
                                            "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                            .putExtra("status", ServiceStatus.STATUS_CONNECTED));
                                    getLog().debug(
                                            "Server found! Ip: " + ip + ":"
                                                    + Integer.toString(port)
                                                    + ". Validating device!");

                                    try {
                                        socketWriter = new PrintWriter(
                                                new BufferedWriter(
                                                        new OutputStreamWriter(
                                                                _serverSock
                                                                        .getOutputStream())),
                                                true);

                                        // The handshake starts with "#" and the IMEI. A single
                                        // read of up to 4096 characters is then taken as the whole
                                        // reply.
                                        socketWriter.print("#"
                                                + AppConfig.getInstance()
                                                .getImei() + "");
                                        socketWriter.flush();

                                        socketReader = new BufferedReader(
                                                new InputStreamReader(
                                                        _serverSock
                                                                .getInputStream()));

                                        char[] buff = new char[4096];
                                        int charsRead = socketReader.read(buff,
                                                0, buff.length);

                                        // A result of -1 means the server closed the stream
                                        // without replying. The device is reported as not
                                        // registered and the socket is closed, so the listen loop
                                        // below is skipped.
                                        if (charsRead == -1) {
                                            getLog().debug(
                                                    "Connecting to gateway failed. read -1");
                                            sendBroadcast(new Intent(
                                                    "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                                    .putExtra(
                                                            "status",
                                                            ServiceStatus.STATUS_NOT_REGISTERED));
                                            CloseSocketConnection();
                                        } else {
                                            String tempResponse = String
                                                    .valueOf(Arrays.copyOf(buff,
                                                            charsRead));
                                            System.out
                                                    .println("Response before split........" + tempResponse);
                                            getLog().debug(
                                                    "Connected to gateway! IMEI: "
                                                            + AppConfig
                                                            .getInstance()
                                                            .getImei()
                                                            + ", Response: "
                                                            + tempResponse);

                                            // The reply's first and last characters are dropped
                                            // and the rest is split on "|". Field 0 becomes the
                                            // device id and field 3 decides the outcome: for
                                            // inside text D42|a|b|1, D42 is stored and status 5 is
                                            // broadcast. Code 3 behaves like 1. Code 2 stores the
                                            // id and marks the connection up without a status
                                            // broadcast. Any other value clears the id, broadcasts
                                            // 6 and waits 10 seconds.
                                            List<String> response = Parser
                                                    .ParseValues(
                                                            tempResponse
                                                                    .substring(
                                                                            1,
                                                                            (tempResponse
                                                                                    .length() - 1)),
                                                            "|");
                                            System.out
                                                    .println("Response after split........" + response);
                                            if (response.get(3).equals("1")) { // Device Validated


                                                ShowNotification("Service Connected");
                                                setConnected(true);
                                                setDeviceId(response.get(0));

                                                sendBroadcast(new Intent(
                                                        "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                                        .putExtra(
                                                                "status",
                                                                5));

                                                System.out.println("Here to code........." + response);


                                            }
                                            else if (response.get(3).equals("3")) { // Device Validated

                                                ShowNotification("Service Connected");
                                                setConnected(true);
                                                setDeviceId(response.get(0));

                                                sendBroadcast(new Intent(
                                                        "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                                        .putExtra(
                                                                "status",
                                                                5));


                                            }
                                            else if (response.get(3).equals("2")) {

                                                ShowNotification("Device unregistered.");

                                                setConnected(true);

                                                setDeviceId(response.get(0));
                                                System.out.println("device  value" + response.get(0));
                                                System.out.println("store  value" + getRegisteredDeviceId());
                                            } else {
                                                System.out.println("unregistered........... ");

                                                ShowNotification("Device unregistered");
                                                setDeviceId("");
                                                setConnected(false);

                                                sendBroadcast(new Intent(
                                                        "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                                        .putExtra(
                                                                "status",
                                                                6));

                                                delay = 10000;
                                            }
                                        }
                                    } catch (SocketException ex) {
                                        getLog().error(
                                                "Error while validating device.", ex);

                                        CloseSocketConnection();

                                    } catch (Exception ex) {
                                        ShowNotification("Error while xvalidating device.");
                                        getLog().error(
                                                "Error while validating device.", ex);
                                        CloseSocketConnection();
                                    }
                                } catch (Exception ex) {
                                    ShowNotification("Server not found.");
                                    getLog().debug(
                                            "Failed to connect server! Ip: " + ip
                                                    + ":" + Integer.toString(port));

                                    sendBroadcast(new Intent(
                                            "android.intent.action.UTS_SERVICE_STATUS_CHANGED")
                                            .putExtra("status", ServiceStatus.STATUS_SERVER_NOT_FOUND));

                                    _serverSock = null;

                                    delay = 10000;
                                }

                                // Listen for server responses
                                try {
                                    String pending = ""; // a frame that the last read ended in the middle of
                                    // Socket.isConnected stays true after the peer closes, so this
                                    // condition alone does not end the loop. The loop ends when a
                                    // read returns -1, when an exception is thrown, or when
                                    // CloseSocketConnection nulls the socket.
                                    while (_serverSock != null
                                            && _serverSock.isConnected()) {

                                        // A fresh buffer is used for each read, and only the first
                                        // charsRead characters are used.
                                        char[] buff = new char[4096];
                                        int charsRead = socketReader.read(buff,
                                                0, buff.length);

                                        if (charsRead > -1) {
                                            // Data arriving while no device id or server address
                                            // is known is read and discarded, and pending is left
                                            // unchanged.
                                            if (getRegisteredDeviceId().length() != 0
                                                    && ip != null
                                                    && ip.length() != 0
                                                    && port != 0) {

                                                // A server push runs from "~" to the first "^", and
                                                // an acknowledgement runs from "<" to the first ">".
                                                // Several frames can share one read, and one frame
                                                // can span two reads. Reading ~A|B|C^<D|E handles
                                                // the first frame and keeps <D|E in pending. A
                                                // following read of |F> then completes <D|E|F>.
                                                String response = pending + String
                                                        .valueOf(Arrays.copyOf(
                                                                buff, charsRead));
                                                getLog().debug(
                                                        "Data received: "
                                                                + response);

                                                int lastIndex = 0;
                                                // Consumes complete frames from the front of
                                                // response. The loop stops when the text no longer
                                                // starts with a frame opener or the closing
                                                // character has not arrived yet.
                                                while (lastIndex != -1) {
                                                    if (response.startsWith("~")) {
                                                        lastIndex = response
                                                                .indexOf("^");
                                                    } else if (response
                                                            .startsWith("<")) {
                                                        lastIndex = response
                                                                .indexOf(">");
                                                    } else {
                                                        // Text that does not start with a frame opener stops
                                                        // the scan. Below, it is kept only if it starts a
                                                        // frame, so anything else is dropped.
                                                        lastIndex = -1;
                                                    }

                                                    if (lastIndex != -1) {
                                                        String tempResponse = response
                                                                .substring(0,
                                                                        lastIndex + 1);

                                                        if (tempResponse
                                                                .startsWith("~")
                                                                && tempResponse
                                                                .endsWith("^")) {
                                                            // This userId decides whether the results of server
                                                            // pushes are broadcast to the app. Acknowledgements
                                                            // back to the server and database changes happen
                                                            // either way.
                                                            String userId = getSharedPref()
                                                                    .getString(
                                                                            "userId",
                                                                            "");

                                                            tempResponse = tempResponse
                                                                    .substring(
                                                                            1,
                                                                            (tempResponse
                                                                                    .length() - 1));

                                                            List<String> res = Parser
                                                                    .ParseValues(
                                                                            tempResponse,
                                                                            "|");
                                                            // Field 1 selects the handler. The branches below
                                                            // cover four cases. One acks a new job and
                                                            // broadcasts its job id, pickup location and pickup
                                                            // time (fields 2 to 4). One deletes the jobs of the
                                                            // unassigned job id in field 3. One applies a
                                                            // no-show decision. One acks a dispatcher message
                                                            // and broadcasts its date and text (fields 3 and 4).
                                                            String command = res
                                                                    .get(1);

                                                            if (command
                                                                    .equals("")) {
                                                                if (socketWriter != null) {
                                                                    // The ack echoes the device id and field 2 inside
                                                                    // "<" and ">". It is written before the broadcast,
                                                                    // so the server hears back even when no user is
                                                                    // logged in.
                                                                    String ackToServer = "<"
                                                                            + getRegisteredDeviceId()
                                                                            + ""
                                                                            + res.get(2)
                                                                            + ">";

                                                                    socketWriter
                                                                            .print(ackToServer);
                                                                    socketWriter
                                                                            .flush();

                                                                    getLog().debug(
                                                                            "Ack sent to server: "
                                                                                    + ackToServer);
                                                                }

                                                                if (userId
                                                                        .length() > 0) {
                                                                    Intent intent = new Intent(
                                                                            "android.intent.action.UTS_TCP_NEW_JOB_RECEIVED");

                                                                    intent.putExtra(
                                                                            "command",
                                                                            command);
                                                                    intent.putExtra(
                                                                            "jobid",
                                                                            res.get(2));
                                                                    intent.putExtra(
                                                                            "pickuplocation",
                                                                            res.get(3));
                                                                    intent.putExtra(
                                                                            "pickuptime",
                                                                            res.get(4));

                                                                    sendBroadcast(intent);
                                                                }
                                                            } else if (command
                                                                    .equals("")) {
                                                                // A non-numeric job id throws here and ends this
                                                                // connection's listen loop through the outer catch.
                                                                int jobid = Integer
                                                                        .valueOf(res
                                                                                .get(3));

                                                                RideDAO.getInstance()
                                                                        .deleteJobs(
                                                                                jobid);

                                                                if (userId.length() > 0) {
                                                                    Intent intent = new Intent(
                                                                            "android.intent.action.UTS_TCP_JOB_UNASSIGNED");

                                                                    intent.putExtra(
                                                                            "command",
                                                                            command);
                                                                    intent.putExtra(
                                                                            "jobid",
                                                                            res.get(3));

                                                                    sendBroadcast(intent);
                                                                }
                                                            } else if (command
                                                                    .equals("")) {

                                                                int requestStatusId = 0;
                                                                // Field 4 reading "No Show" or "No Response" gives
                                                                // status 1 (no-show); anything else gives 2 (on
                                                                // site). For example, "No Response" gives 1, and
                                                                // UpdateNSRide then marks the ride as a no-show.
                                                                // Field 3 is the ride id and field 2 the dispatcher.
                                                                if (!("No Show"
                                                                        .equals(res
                                                                                .get(4)) || "No Response"
                                                                        .equals(res
                                                                                .get(4)))) {
                                                                    requestStatusId = 2;
                                                                } else {
                                                                    requestStatusId = 1;
                                                                }

                                                                if (requestStatusId == 1
                                                                        || requestStatusId == 2) {
                                                                    int jobId = UpdateNSRide(
                                                                            res.get(3),
                                                                            requestStatusId);

                                                                    if (userId.length() > 0) {

                                                                        Intent intent = new Intent(
                                                                                "android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED");

                                                                        intent.putExtra(
                                                                                "command",
                                                                                command);
                                                                        intent.putExtra(
                                                                                "dispatcher",
                                                                                res.get(2));
                                                                        intent.putExtra(
                                                                                "rideid",
                                                                                res.get(3));
                                                                        intent.putExtra(
                                                                                "statusid",
                                                                                requestStatusId);
                                                                        intent.putExtra(
                                                                                "jobid",
                                                                                jobId);
                                                                        // Dispatcher comments come from field 5 when it
                                                                        // exists, otherwise "--".
                                                                        intent.putExtra(
                                                                                "dispatchercomments",
                                                                                res.size() > 5 ? res
                                                                                        .get(5)
                                                                                        : "--");

                                                                        sendBroadcast(intent);
                                                                    }
                                                                }

                                                            } else if (command
                                                                    .equals("")) {
                                                                if (socketWriter != null) {
                                                                    String ackToServer = "<"
                                                                            + getRegisteredDeviceId()
                                                                            + ""
                                                                            + res.get(2)
                                                                            + ">";

                                                                    socketWriter
                                                                            .print(ackToServer);
                                                                    socketWriter
                                                                            .flush();

                                                                    getLog().debug(
                                                                            "Ack sent to server: "
                                                                                    + ackToServer);
                                                                }

                                                                if (userId.length() > 0) {
                                                                    Intent intent = new Intent(
                                                                            "android.intent.action.UTS_TCP_NEW_DISPATCHER_MESSAGE_RECEIVED");

                                                                    intent.putExtra(
                                                                            "command",
                                                                            command);
                                                                    intent.putExtra(
                                                                            "messageDateTime",
                                                                            res.get(3));
                                                                    intent.putExtra(
                                                                            "messageText",
                                                                            res.get(4));

                                                                    sendBroadcast(intent);
                                                                }
                                                            }
                                                        } else {
                                                            // Acknowledgement frames keep their full "<...>"
                                                            // text in tempResponse, and that full text is what
                                                            // the waiting task receives. Only the parsed copy
                                                            // has the framing removed.
                                                            List<String> res = Parser
                                                                    .ParseValues(
                                                                            tempResponse
                                                                                    .substring(
                                                                                            1,
                                                                                            (tempResponse
                                                                                                    .length() - 1)),
                                                                            "|");
                                                            String command = res
                                                                    .get(1);

                                                            // Acks with code XX are dropped without further
                                                            // handling.
                                                            if (command
                                                                    .equals("XX")) {
                                                                // ignored
                                                            } else if (command
                                                                    .equals("")) {
                                                                if (gpsUploaderTask != null) {
                                                                    try {
                                                                        // The uploader holds its own monitor for its whole
                                                                        // run and releases it only inside wait. This block
                                                                        // can therefore stall the listener until the
                                                                        // uploader is waiting for an ack or has finished its
                                                                        // batch. The flag is set before notify so the
                                                                        // uploader sees the ack when it wakes.
                                                                        synchronized (gpsUploaderTask) {
                                                                            gpsUploaderTask
                                                                                    .setAck(tempResponse);
                                                                            gpsUploaderTask
                                                                                    .setAckReceived(true);
                                                                            gpsUploaderTask
                                                                                    .notify();
                                                                        }
                                                                    } catch (Exception ex) {
                                                                    }
                                                                }
                                                            } else if (command
                                                                    .equals("")) {
                                                                // The ack form of a no-show result carries the
                                                                // status number itself in field 2 and the ride id in
                                                                // field 3. Only 1 or 2 change the ride. Unlike the
                                                                // pushed form, its broadcast has no dispatcher
                                                                // fields and does not depend on a logged-in user.
                                                                int requestStatusId = Integer
                                                                        .valueOf(res
                                                                                .get(2));

                                                                if (requestStatusId == 1
                                                                        || requestStatusId == 2) {
                                                                    int jobId = UpdateNSRide(
                                                                            res.get(3),
                                                                            requestStatusId);

                                                                    Intent intent = new Intent(
                                                                            "android.intent.action.UTS_TCP_NS_REQUEST_PROCESSED");

                                                                    intent.putExtra(
                                                                            "command",
                                                                            command);
                                                                    intent.putExtra(
                                                                            "rideid",
                                                                            res.get(3));
                                                                    intent.putExtra(
                                                                            "statusid",
                                                                            requestStatusId);
                                                                    intent.putExtra(
                                                                            "jobid",
                                                                            jobId);

                                                                    sendBroadcast(intent);
                                                                }
                                                            } else {
                                                                try {
                                                                    // Any other code is matched to the sender waiting
                                                                    // under that code; with no entry, the ack is
                                                                    // dropped. The sender receives it through its own
                                                                    // monitor, the same way the uploader does.
                                                                    SendTCPMessage sendMessage = listOfCommands
                                                                            .get(command);

                                                                    if (sendMessage != null) {
                                                                        try {
                                                                            synchronized (sendMessage) {
                                                                                sendMessage
                                                                                        .setAck(tempResponse);
                                                                                sendMessage
                                                                                        .setAckReceived(true);
                                                                                sendMessage
                                                                                        .notify();
                                                                            }
                                                                        } catch (Exception ex) {
                                                                        }
                                                                    }
                                                                } catch (Exception ex) {
                                                                }
                                                            }
                                                        }

                                                        // Skips past the frame's closing character. For a
                                                        // response of ~A^<B>, the first frame ends at index
                                                        // 2, so scanning continues from index 3 with <B>.
                                                        lastIndex = lastIndex + 1;
                                                        if (lastIndex == response
                                                                .length()) {
                                                            response = "";
                                                        } else {
                                                            response = response
                                                                    .substring(
                                                                            lastIndex,
                                                                            response.length());
                                                        }
                                                    }
                                                }
                                                // Only a leftover that begins a frame is carried
                                                // into the next read; anything else is discarded.
                                                pending = response.startsWith("~") || response.startsWith("<") ? response : "";
                                            }
                                        } else {
                                            getLog().debug("Read failed. -1");
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Exceptions from a socket closed by CloseSocketConnection on
                                    // another thread are expected and are not logged. Any
                                    // exception here still shortens the next attempt's delay to 1
                                    // second.
                                    if (!(ex instanceof SocketException || ex
                                            .getMessage().startsWith(
                                                    "Socket closed"))) {
                                        getLog().error(
                                                "Error while listening responses from server.",
                                                ex);
                                    }

                                    delay = 1000;
                                }
                            }

                        }
                    } catch (Exception ex) {

                        getLog().error("Exception in MainTask", ex);
                    }


                    // Reached after the attempt whatever its outcome. The flag and the
                    // notification show the disconnect before the running flag is released for
                    // networkListner.
                    setConnected(false);
                    ShowNotification("Service is disconnected!");

                    setRunning(false);
                }

                // gpsUploaderTask is null once the service is destroyed
                if (!isAppClosed() && gpsUploaderTask != null) {
                    // A new instance replaces mainTask before the delayed start, so networkListner
                    // sees an instance that is not yet running. If that instance has already been
                    // started elsewhere when the post runs, start throws and the exception is
                    // ignored.
                    mainTask = new TCPListnerTask();
                    final int localDelay = delay;

                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                mainTask.start();
                            } catch (Exception ex) {
                            }
                        }
                    }, localDelay);
                }
            }
        }

        /**
         * Set by run itself around the synchronized body. networkListner and the start check read
         * it through the mainTask field.
         */
        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }
    };


    /**
     * Shows a non-cancellable dialog, built with the service as its context, whose single button
     * only dismisses it.
     */
    public void showLoggedOutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Alert!")
                .setMessage(
                        "Your dispatcher has logged you out of the dispatch system.Please login if you wish to reconnect.")
                .setCancelable(false)
                .setPositiveButton("",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();

                            }

                        }).show();

    }

    /**
     * One instance is reused for every upload run, each on a new thread. Its monitor is the
     * hand-off point with the listener, which writes ack and ackReceived under that monitor.
     * sendGPS reads them while it waits on the same monitor.
     */
    class GpsUploaderTask implements Runnable {
        private boolean ackReceived;

        private String ack;

        public void run() {
            synchronized (this) {
                try {
                    File pingFilesDir = new File(Application.getGpsPingsPath());
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File arg0, String filename) {
                            // Only files with the gps_ prefix, as written by GPSCollectionTask,
                            // are considered.
                            return (filename.startsWith("gps_"));
                        }
                    };

                    // listFiles returns null when the folder is missing or unreadable, and the run
                    // then treats that as nothing to send.
                    File[] gpsPingFiles = pingFilesDir.listFiles(filter);

                    if (gpsPingFiles != null && gpsPingFiles.length > 0) {
                        // At most 10 files are sent per run. File.listFiles gives no ordering
                        // guarantee, so the batch is not necessarily the oldest pings.
                        int maxFilesToSent = 0;

                        if (gpsPingFiles.length > 10)
                            maxFilesToSent = 10;
                        else
                            maxFilesToSent = gpsPingFiles.length;

                        int noPingsSent = 0;

                        // The batch also stops as soon as the device id is cleared or the
                        // isServiceConnected flag turns false.
                        for (int i = 0; i < maxFilesToSent && getRegisteredDeviceId().length() > 0 && isConnected(); i++) {
                            FileInputStream fis = new FileInputStream(gpsPingFiles[i]);
                            // The whole file is read in one call, into a buffer sized by
                            // available().
                            byte[] data = new byte[fis.available()];
                            fis.read(data); //read file
                            String strData = new String(data);
                            fis.close();
                            try {
                                strData = CEncrypt.decryptString(strData);
                            } catch (Exception ex) {
                                strData = null; // unreadable: deleted below as an invalid GPS
                            }

                            List<String> gpsRec = new ArrayList<String>();

                            if (strData != null && strData.trim().length() != 0) {
                                gpsRec = Parser.ParseValues(strData, "|");
                            }
                            // Records that fail to decrypt, are blank, or have fewer than ten
                            // fields are deleted without being sent.
                            if (gpsRec.size() >= 10) {
                                // Latitude and longitude are joined with a comma, and the other
                                // eight fields stay "|"-separated; any fields after the tenth are
                                // dropped. For 40.1|-73.9|u7|s|5|a|b|c|t1|t2 the result is
                                // 40.1,-73.9|u7|s|5|a|b|c|t1|t2.
                                String gps = gpsRec.get(0) + "," + gpsRec.get(1) + "|" + gpsRec.get(2) + "|" + gpsRec.get(3) + "|" + gpsRec.get(4) + "|" + gpsRec.get(5) + "|"
                                        + gpsRec.get(6) + "|" + gpsRec.get(7) + "|" + gpsRec.get(8) + "|" + gpsRec.get(9);

                                getLog().debug("Sending GPS: " + gps);

                                // The record is wrapped in braces after the device id.
                                String response = sendGPS("{" + getRegisteredDeviceId() + "" + gps + "}");
                                System.out.println("Gps SEnt value.............."+response);
                                // Status 1 deletes the file and counts it as sent, and 0 deletes
                                // it without counting. No answer, or any other value, keeps the
                                // file for a later run.
                                if (response != null) {
                                    if (response.equals("1")) {
                                        gpsPingFiles[i].delete();

                                        noPingsSent++;
                                    } else if (response.equals("0")) {
                                        gpsPingFiles[i].delete();
                                    }
                                }

                                // A lost connection ends the batch early, and the remaining files
                                // wait for the next run.
                                if (!isConnected()) {
                                    break;
                                }
                            } else {
                                gpsPingFiles[i].delete();
                                getLog().debug("Invalid GPS. " + gpsPingFiles[i].getName() + " - " + (strData == null ? "" : strData));
                            }
                        }

                        // The count covers only files answered with 1, reported against the batch
                        // size.
                        getLog().debug("GPS pings sent. #" + noPingsSent + "/" + maxFilesToSent);
                    }
                } catch (Exception ex) {
                    getLog().error("Error in GPS Uploader task.", ex);
                }
            }

            // Each run schedules the next one 10 seconds after it ends, until onDestroy nulls the
            // field.
            if (gpsUploaderTask != null) {
                gpsUploadHandler.postDelayed(new Runnable() {
                    public void run() {
                        new Thread(gpsUploaderTask).start();
                    }
                }, 10000);
            }
        }

        /**
         * Makes up to three attempts while a network is present. Each attempt writes the ping and
         * waits for an ack, up to ten 1-second waits, leaving early once the listener has set
         * ackReceived. With no open socket, an attempt sleeps 15 seconds instead. The result is
         * field 2 of the "<...>" ack, so inside text D42|c|1 gives "1"; with no ack the result is
         * null.
         */
        private String sendGPS(String gps) {
            int retryCount = 0;
            String status = null;
            // Cleared before sending, so flags left by the previous ping's ack do not count for
            // this one.
            setAckReceived(false);
            setAck(null);

            try {
                while (retryCount < 3 && isInternetAvailable(getApplicationContext())) {
                    try {
                        if (_serverSock != null && _serverSock.isConnected() && socketWriter != null) {
                            socketWriter.print(gps);
                            socketWriter.flush();

                            for (int i = 0; i < 10; i++) {
                                try {
                                    // wait releases this task's monitor, which lets the listener
                                    // enter its synchronized block and deliver the ack. An
                                    // interrupt ends the waiting for this attempt.
                                    wait(1000);
                                } catch (Exception e) {
                                    break;
                                }

                                if (isAckReceived())
                                    break;
                            }

                            if (isAckReceived()) {
                                break;
                            }
                        } else {
                            Thread.sleep(15000);
                        }
                    } catch (Exception ex) {
                    }

                    retryCount++;

                    if (retryCount < 3) {
                        getLog().debug("Retrying ... " + gps);
                    }
                }

                // Only an ack framed by "<" and ">" yields a status.
                if (ack != null && ack.startsWith("<") && ack.endsWith(">")) {
                    getLog().debug("GPS ACK Received: " + ack);
                    status = Parser.ParseValues(ack.substring(1, ack.length() - 1), "|").get(2);
                }
            } catch (Exception ex) {
                getLog().error(ex.getMessage(), ex);
            }

            return status;
        }

        public void setAckReceived(boolean ackReceived) {
            this.ackReceived = ackReceived;
        }

        public boolean isAckReceived() {
            return ackReceived;
        }

        /**
         * @param ack
         *            the ack to set
         */
        public void setAck(String ack) {
            this.ack = ack;
        }

        /**
         * @return the ack
         */
        public String getAck() {
            return ack;
        }
    }

    /**
     * One thread per tracked outgoing command. It writes the message and waits for the listener to
     * hand over the matching "<...>" acknowledgement. It then applies what the ack carries to the
     * database or stored settings and reports the result as a broadcast.
     */
    class SendTCPMessage extends Thread {
        private String message;
        private String messageCode;
        private boolean ackReceived;
        private String ack;
        private boolean cancelled;
        private boolean running;
        /**
         * Set to the port that the server sends in a relocation ack, handled near the end of run.
         */
        protected String newPort=null;
        /**
         * Never reset, so each instance makes at most three attempts in its single run.
         */
        private int retryCount = 0;

        private String responseCommand;
        private String responseStatus;


        public SendTCPMessage() {
        }

        /**
         * Parses the command code the same way messageListner does. The code is the map key and
         * the code reported in a failure broadcast.
         */
        public SendTCPMessage(String messageContent) {
            message = messageContent;

            setMessageCode(Parser.ParseValues(
                    message.substring(1, (message.length() - 1)), "|").get(1));
        }

        /**
         * Makes up to three attempts. Each writes the full message again and waits for an ack or
         * cancellation, up to fifteen 1-second waits. With no open socket, an attempt sleeps 15
         * seconds instead. With no network, the loop ends at once, leaving no ack and so producing
         * a failure broadcast.
         */
        public void run() {
            setRunning(true);

            synchronized (this) {
                try {
                    while (retryCount < 3) {
                        try {
                            if (isInternetAvailable(getApplicationContext())) {
                                if (_serverSock != null
                                        && _serverSock.isConnected()
                                        && socketWriter != null) {
                                    socketWriter.print(message);
                                    socketWriter.flush();
                                    socketWriter.checkError();
                                    for (int i = 0; i < 15; i++) {
                                        try {
                                            wait(1000);
                                        } catch (Exception e) {
                                            break;
                                        }

                                        if (isAckReceived() || isCancelled())
                                            break;
                                    }

                                    if (isAckReceived() || isCancelled())
                                        break;
                                } else {
                                    try {
                                        Thread.sleep(15000);
                                    } catch (Exception e) {
                                    }
                                }
                            } else
                                break;
                        } catch (Exception ex) {
                            // a failed attempt is retried
                        }

                        retryCount++;

                        if (retryCount < 3) {
                            getLog().debug("Retrying ... " + message);
                        }
                    }


                    // Failure is broadcast with the message's own code when no ack arrived or the
                    // send was cancelled.
                    if (!isAckReceived() || isCancelled()) {

                        sendBroadcast(new Intent(
                                "android.intent.action.UTS_TCP_SEND_RECVD_FAILED")
                                .putExtra("command", getMessageCode()));

                    } else {
                        Intent i = null;
                        // The ack still has its framing. If it does not start with "<" and end
                        // with ">", nothing is broadcast at all.
                        if (ack.startsWith("<") && ack.endsWith(">")) {

                            getLog().debug("ACK Received: " + ack);

                            List<String> response = Parser.ParseValues(
                                    ack.substring(1, (ack.length() - 1)), "|");
                            System.out.println("SOCKET ............" + response);
                            // Field 1 of the ack is the response command. Field 2 becomes the
                            // status only for commands other than the ones excluded here.
                            // getResponseStatus reports "0" when no status was set.
                            setResponseCommand(response.get(1));


                            if (response.size() > 2) {
                                if (!(getResponseCommand().equals("") ||
                                        getResponseCommand().equals(""))) {
                                    setResponseStatus(response.get(2));
                                }
                            }

                            i = new Intent(
                                    "android.intent.action.UTS_TCP_RCVD_ACK");


                            i.putExtra("command", response.get(1));

                            i.putExtra("status", getResponseStatus());

                            // In this first handler, status 1 or 2 carries a driver name in field
                            // 3. Field 4, when non-empty, sets the geofence radius that
                            // GPSCollectionTask uses, and an optional field 5 sets the log email
                            // id. An ack with fewer than five fields throws at field 4, which
                            // skips the broadcast and leaves the map entry in place.
                            if (getResponseCommand().equals("")) {
                                if (getResponseStatus().equals("1")) {

                                    i.putExtra("driverName", response.get(3));
                                } else if (getResponseStatus().equals("2")) {
                                    i.putExtra("driverName", response.get(3));

                                } else {
                                    i.putExtra("driverName", "");
                                }

                                // Saving Geo-Fence Radius in memory.
                                if (response.get(4).length() != 0) {
                                    Application.setGeoFenceRadius(Integer
                                            .valueOf(response.get(4)));
                                }

                                if (response.size() > 5) {
                                    Application.setLogEmailId(response.get(5));
                                }

                            } else if (getResponseCommand().equals("")) {
                                // With status 1, field 3 is the job id and field 4 the job count.
                                // Field 5 is a "^"-separated list of rides, each with
                                // "%"-separated fields. Each ride with more than seven fields is
                                // saved under the job id, with field 4 parsed as an integer, field
                                // 5 as a date and fields 8 to 11 as doubles. Any other status
                                // reports the job id and count as "0".
                                if (getResponseStatus().equals("1")) {

                                    i.putExtra("jobId", response.get(3));
                                    i.putExtra("jobCount", response.get(4));

                                    int jobId = Integer.valueOf(response.get(3));

                                    for (String rideString : Parser
                                            .ParseValues(
                                                    response.get(5), "^")) {
                                        if (rideString.length() != 0) {

                                            List<String> r = Parser
                                                    .ParseValues(rideString, "%");
                                            System.out
                                                    .println("Value of accept job........."
                                                            + r);

                                            if (r.size() > 7) {
                                                RideDAO.getInstance()
                                                        .Save(new Ride(jobId,
                                                                r.get(0),
                                                                r.get(1),
                                                                r.get(2),
                                                                r.get(3),
                                                                Integer.valueOf(r
                                                                        .get(4)),
                                                                DateFunctions
                                                                        .getDateTimeFromNonFormattedString(r
                                                                                .get(5)),
                                                                r.get(6),
                                                                r.get(7),
                                                                Double.valueOf(r
                                                                        .get(8)),
                                                                Double.valueOf(r
                                                                        .get(9)),
                                                                Double.valueOf(r
                                                                        .get(10)),
                                                                Double.valueOf(r
                                                                        .get(11))
                                                        ));
                                            }
                                        }
                                    }
                                } else {
                                    i.putExtra("jobId", "0");
                                    i.putExtra("jobCount", "0");
                                }
                            } else if (getResponseCommand().equals("")) {
                                // Field 2 is a zone count. The zone table is cleared whenever the
                                // field is present, and a new zone list is requested only when the
                                // count is above 0. For "3" the table is emptied and a zone-list
                                // command is broadcast; for "0" it is only emptied.
                                if (response.size() > 2 && !TextUtils.isEmpty(response.get(2))) {
                                    // clear the stored zones and request a new list when the server reports any
                                    try {
                                        ZoneDAO.getInstance().TruncateTable();
                                        if (Integer.parseInt(response.get(2)) > 0) {
                                            sendBroadcast(new Intent(
                                                    "android.intent.action.UTS_TCP_SEND_MSG")
                                                    .putExtra(
                                                            "message",
                                                            Commands.getZoneListCommand(getRegisteredDeviceId())));
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else if (getResponseCommand().equals("")) {
                                // Field 2 holds "^"-separated zone rows with ","-separated
                                // columns: integer id, name, two doubles and an integer. A row
                                // that fails to parse stops the loop silently, keeping the rows
                                // already saved.
                                try {
                                    if (response.size() > 2) {
                                        if (!TextUtils.isEmpty(response.get(2))) {

                                            final List<String> zones = Parser
                                                    .ParseValues(response.get(2), "^");

                                            if (zones != null && zones.size() > 0) {
                                                for (String zoneRow : zones) {

                                                    List<String> zoneCols = Parser.ParseValues(zoneRow, ",");

                                                    if (zones != null && zones.size() > 0) {
                                                        System.out.println("Canned................" + zones);

                                                        ZoneDAO.getInstance().Save(new Zone(Integer.parseInt(zoneCols.get(0)),
                                                                zoneCols.get(1), "",
                                                                Double.parseDouble(zoneCols.get(2)),
                                                                Double.parseDouble(zoneCols.get(3)), Integer.parseInt(zoneCols.get(4))
                                                        ));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }

                            } else if (getResponseCommand().equals("")) {
                                // Each "^"-separated row of field 2 saves its first "," column as
                                // a canned entry. A failure silently skips all remaining rows.
                                try {
                                    if (response.size() > 2) {
                                        if (!TextUtils.isEmpty(response.get(2))) {

                                            final List<String> cannedList = Parser
                                                    .ParseValues(response.get(2), "^");

                                            if (cannedList != null && cannedList.size() > 0) {
                                                for (String cannedRow : cannedList) {

                                                    List<String> cannedCols = Parser.ParseValues(cannedRow, ",");

                                                    if (cannedList != null && cannedList.size() > 0) {
                                                        System.out.println("Canned List................" + cannedList);

                                                        CannedDAO.getInstance().Save(new Canned(cannedCols.get(0)));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }

                            } else if (!getResponseCommand().equals("")) {
                                // ride status acknowledgements
                                if ((getResponseCommand().equals("")
                                        || getResponseCommand().equals("")
                                        || getResponseCommand().equals(""))
                                        && response.size() > 3) {
                                    // The ride id from field 3 is added to the broadcast. Only
                                    // status 1 updates the stored ride, setting the matching
                                    // status and stamping the current time as its on-site, loaded
                                    // or unloaded time.
                                    i.putExtra("rideId", response.get(3));

                                    if (getResponseStatus().equals("1")) {
                                        Ride ride = RideDAO.getInstance().get(response.get(3));
                                        if (ride != null) {
                                            if (getResponseCommand().equals("")) {
                                                ride.setStatus(Ride.STATUS_ON_SITE);
                                                ride.setOnSite(new Date());
                                                System.out.println("" + new Date());
                                            } else if (getResponseCommand().equals("")) {
                                                ride.setStatus(Ride.STATUS_PASSENGERS_LOADED);
                                                ride.setOnLoad(new Date());
                                                System.out.println("" + new Date());
                                            } else if (getResponseCommand().equals("")) {
                                                ride.setStatus(Ride.STATUS_PASSENGERS_UNLOADED);
                                                ride.setOnUnload(new Date());
                                            }
                                            RideDAO.getInstance().Save(ride);
                                        }
                                    }
                                }
                            } else {
                                // Handles a relocation. Field 2 is split on "^", and the host
                                // name, fallback address and port are taken from its third, fourth
                                // and fifth entries. The host is resolved through DNS, and a
                                // result of the loopback address ::1 is replaced by the fallback
                                // address. An unknown host leaves the stored values unchanged.
                                try {
                                    if (response.size() > 2) {
                                        if (!TextUtils.isEmpty(response.get(2))) {

                                            final List<String> serverFields = Parser
                                                    .ParseValues(
                                                            response.get(2),
                                                            "^");

                                            if (serverFields != null && serverFields.size() > 0) {
                                                for (String serverField : serverFields) {

                                                    List<String> serverFieldParts = Parser
                                                            .ParseValues(
                                                                    serverField,
                                                                    ",");

                                                    if (serverFields != null && serverFields.size() > 0) {
                                                        System.out.println("Canned List................" + serverFields.get(2));
                                                        System.out.println("Canned List3................" + serverFields.get(3));
                                                        System.out.println("Canned List3................" + serverFields.get(4));

                                                        try {
                                                            InetAddress host = InetAddress.getByName(serverFields.get(2));


                                                            ipAddress = host.getHostAddress();

                                                            System.out.println("Host value........." + host.getAddress());

                                                            if (ipAddress.equalsIgnoreCase("::1")) {
                                                                ipAddress = serverFields.get(3);
                                                            }

                                                            if (ipAddress.equals(ip)) {
                                                                System.out.println("Ip aDDRESSS......." + ipAddress);
                                                                System.out.println("" + ip);
                                                            }


                                                            System.out.println("New Ip aDDRESSS......." + ipAddress);

                                                            // Stored through SharedPreference, which
                                                            // TCPListnerTask reads at its next connect; the port
                                                            // is also written to Prefrence.
                                                            SharedPreference.setIpAddress(UTSDriverAppService.this, ipAddress);

                                                            newPort = serverFields.get(4);

                                                            Prefrence.setPort(serverFields.get(4));
                                                            SharedPreference.setIpPort(UTSDriverAppService.this, newPort);

                                                            System.out.println("Port Value........." + Prefrence.getPort());
                                                        } catch (UnknownHostException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // Broadcast only after the ack has been parsed and applied. The entry
                            // is then removed under the same code the listener used to find this
                            // sender.
                            sendBroadcast(i);

                            listOfCommands.remove(getResponseCommand());
                        }
                    }
                } catch (Exception ex) {
                    getLog().error("Error in TCP Send Task", ex);

                }
                // Wakes any thread waiting on this sender's monitor once the sender's work is
                // done.
                notify();
            }

            setRunning(false);
        }

        public void setAckReceived(boolean ackReceived) {
            this.ackReceived = ackReceived;
        }

        public boolean isAckReceived() {
            return ackReceived;
        }

        /**
         * @param ack
         *            the ack to set
         */
        public void setAck(String ack) {
            this.ack = ack;
        }

        /**
         * @return the ack
         */
        public String getAck() {
            return ack;
        }

        /**
         * @param cancelled
         *            the cancelled to set
         */
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * @return the cancelled
         */
        public boolean isCancelled() {
            return cancelled;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }

        public void setResponseCommand(String responseCommand) {
            this.responseCommand = responseCommand;
        }

        /**
         * Never returns null, so the string comparisons in run cannot throw when no response
         * command was set.
         */
        public String getResponseCommand() {
            return (responseCommand == null ? "" : responseCommand);
        }

        public void setResponseStatus(String responseStatus) {
            this.responseStatus = responseStatus;
        }

        /**
         * Defaults to "0", which is the value the ack broadcast carries when the server sent no
         * status.
         */
        public String getResponseStatus() {
            return (responseStatus == null ? "0" : responseStatus);
        }

        public void setMessageCode(String messageCode) {
            this.messageCode = messageCode;
        }

        public String getMessageCode() {
            return messageCode;
        }
    }
}
