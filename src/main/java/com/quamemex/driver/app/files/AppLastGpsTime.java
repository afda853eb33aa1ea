/*
 * Stores one GPS timestamp in "lastgpstime.txt" under the app config path and reads it back. Each
 * save replaces the previous value. Reading uses the parser that matches the save format. Failures
 * show up only as a false or null result.
 */
package com.quamemex.driver.app.files;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.common.DateFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class AppLastGpsTime
{
    private static AppLastGpsTime _instance;

    private final String fileName = "lastgpstime.txt";

    private AppLastGpsTime()
    {

    }

    public static AppLastGpsTime getInstance()
    {
        if (_instance == null)
        {
            _instance = new AppLastGpsTime();
        }

        return _instance;
    }

    public boolean SaveLastGPSTime(Date gpsTime)
    {
        boolean saved = false;

        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (!f.exists())
            {
                f.createNewFile();
            }
            // The false flag truncates the file, so it holds only the latest timestamp.
            FileOutputStream fout = new FileOutputStream(f, false);
            // This format must match getDateTimeFromNonFormattedMinString used in ReadLastGPSTime,
            // or the read returns a wrong date or fails.
            String data = DateFunctions.getNonFormattedMinStringFromDate(gpsTime);
            fout.write(data.getBytes());
            fout.close();

            saved = true;
        }
        catch (Exception ex)
        {
        }

        return saved;
    }

    public Date ReadLastGPSTime()
    {
        Date gpsTime = null;
        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (f.exists())
            {
                FileInputStream fin = new FileInputStream(f);
                // available() sizes the buffer to the whole small local file, so one read takes
                // the entire text.
                byte buffer[] = new byte[fin.available()];
                fin.read(buffer);
                String data = new String(buffer);

                gpsTime = DateFunctions.getDateTimeFromNonFormattedMinString(data);

                fin.close();
            }
        }
        catch (Exception e)
        {

        }

        // Null when the file does not exist or any step, including parsing, throws.
        return gpsTime;
    }
}
