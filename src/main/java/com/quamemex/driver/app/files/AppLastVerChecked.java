/*
 * Stores the time of the last version check in "lastverchecked.txt" under the app config path and
 * reads it back. A save replaces the stored value. Reading uses
 * DateFunctions.getDateTimeFromString, the counterpart of the getDateTimeString used when saving,
 * and turns any failure into a null result.
 */
package com.quamemex.driver.app.files;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.common.DateFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class AppLastVerChecked
{
    private static AppLastVerChecked _instance;

    private final String fileName = "lastverchecked.txt";

    private AppLastVerChecked()
    {

    }

    public static AppLastVerChecked getInstance()
    {
        if (_instance == null)
        {
            _instance = new AppLastVerChecked();
        }

        return _instance;
    }

    public boolean SaveLastVersionCheckedTime(Date checkedTime)
    {
        boolean saved = false;

        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (!f.exists())
            {
                f.createNewFile();
            }
            // Not appending, so the file always holds just one timestamp.
            FileOutputStream fout = new FileOutputStream(f, false);
            String data = DateFunctions.getDateTimeString(checkedTime);
            fout.write(data.getBytes());
            fout.close();

            saved = true;
        }
        catch (Exception ex)
        {
        }

        return saved;
    }

    public Date ReadLastVersionCheckedTime()
    {
        Date checkedTime = null;
        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (f.exists())
            {
                FileInputStream fin = new FileInputStream(f);
                // available() gives the full size of this small file, so one read loads all of it.
                byte buffer[] = new byte[fin.available()];
                fin.read(buffer);
                String data = new String(buffer);

                checkedTime = DateFunctions.getDateTimeFromString(data);

                fin.close();
            }
        }
        catch (Exception e)
        {

        }

        // Null both when no check was ever saved and when the stored text cannot be read or
        // parsed.
        return checkedTime;
    }
}
