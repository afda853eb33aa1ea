/*
 * Holds the app settings read from the "config.properties" asset: the gateway address and port, an
 * optional IMEI, and the log file name, level, pattern, size limits and appender switches. The
 * single shared instance is created on first use by getInstance. ReadSettings must run before the
 * getters return read values; until then they return the field defaults (null, 0 or false).
 * getSettings formats only the gateway and IMEI values into a short text.
 */
package com.quamemex.driver.app.files;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;

public class AppConfig
{
    /**
     * Shared instance, created on the first getInstance call and reused by every later call.
     */
    private static AppConfig _instance;

    private boolean settingsLoaded = false;
    private boolean useFileAppender;
    private boolean useLogCatAppender;
    private int maxBackupIndex;
    private long maxFileSize;
    private Level logLevel;
    private String logConversionPattern;
    private String fileName;
    private String ip;
    private String imei;
    /**
     * Stays 0 until a successful ReadSettings assigns the gateway port.
     */
    private int port = 0;

    private AppConfig()
    {

    }

    public static AppConfig getInstance()
    {
        if (_instance == null)
        {
            _instance = new AppConfig();
        }

        return _instance;
    }

    public int getMaxBackupIndex()
    {
        return maxBackupIndex;
    }

    public long getMaxFileSize()
    {
        return maxFileSize;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getLogConversionPattern()
    {
        return logConversionPattern;
    }

    public Level getLogLevel()
    {
        return logLevel;
    }

    public boolean isUseFileAppender()
    {
        return useFileAppender;
    }

    public boolean isUseLogCatAppender()
    {
        return useLogCatAppender;
    }

    /**
     * Returns true only when every value was read; a missing asset, a read error or a missing or
     * non-numeric number leaves settingsLoaded false.
     */
    public boolean ReadSettings(Context context)
    {
        try
        {
            // Reset first, so a call that fails reports false even after an earlier success;
            // fields assigned before the failure still keep their new values.
            settingsLoaded = false;

            Properties props = new Properties();

            AssetManager aManager = context.getAssets();

            InputStream inStream = aManager.open("config.properties");

            props.load(inStream);

            // Every value is already in props, so the stream is closed before parsing; a close
            // failure is only printed and does not stop the read.
            try
            {
                inStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            ip = props.getProperty("gatewayIp");
            // A missing key passes null to Integer.valueOf, which throws NumberFormatException and
            // sends control to the catch below.
            port = Integer.valueOf(props.getProperty("gatewayPort"));
            // The IMEI is overwritten only when the key exists, so a value set earlier through
            // setImei survives a file without it.
            if(props.getProperty("imei") != null)
            {
                this.setImei(props.getProperty("imei"));
            }

            fileName = props.getProperty("fileName");
            // log4j's Level.toLevel returns DEBUG for a missing or unknown level name instead of
            // failing.
            logLevel = Level.toLevel(props.getProperty("loglevel"));
            logConversionPattern = props.getProperty("logConversionPattern");

            maxFileSize = Long.valueOf(props.getProperty("maxFileSize"));
            maxBackupIndex = Integer.valueOf(props.getProperty("maxBackupIndex"));

            // Boolean.valueOf gives true only for "true" in any case; a missing key gives false.
            useFileAppender = Boolean.valueOf(props.getProperty("useFileAppender"));
            useLogCatAppender = Boolean.valueOf(props.getProperty("useLogCatAppender"));

            settingsLoaded = true;
        }
        catch (FileNotFoundException e1)
        {

        }
        catch (IOException | NumberFormatException e)
        {

        }

        return settingsLoaded;
    }

    public String getIp()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public boolean isSettingsLoaded()
    {
        return settingsLoaded;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public String getImei()
    {
        return imei;
    }

    /**
     * An IMEI that was never set appears as "IMEI:null"; each value is followed by a newline.
     */
    public String getSettings()
    {
        return "IP:" + this.getIp() + "\nPORT:" + this.getPort() + "\nIMEI:" + this.getImei() + "\n";
    }
}
