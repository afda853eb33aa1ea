/*
 * Stores the last login time as text in "lastlogintime.txt" under the app config path and reads it
 * back. Each save overwrites the earlier value. Reading parses with
 * DateFunctions.getDateTimeFromString, which pairs with the getDateTimeString used for saving.
 */
package com.quamemex.driver.app.files;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.common.DateFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class AppLastLoginTime
{
    private static AppLastLoginTime _instance;

    private final String fileName = "lastlogintime.txt";

    private AppLastLoginTime()
    {

    }

    public static AppLastLoginTime getInstance()
    {
        if (_instance == null)
        {
            _instance = new AppLastLoginTime();
        }

        return _instance;
    }

    public boolean SaveLastLoginTime(Date loginTime)
    {
        boolean saved = false;

        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (!f.exists())
            {
                f.createNewFile();
            }
            // Opening without append truncates the file, so only the newest login time remains.
            FileOutputStream fout = new FileOutputStream(f, false);
            String data = DateFunctions.getDateTimeString(loginTime);
            fout.write(data.getBytes());
            fout.close();

            saved = true;
        }
        catch (Exception ex)
        {
        }

        return saved;
    }

    public Date ReadLastLoginTime()
    {
        Date loginTime = null;
        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (f.exists())
            {
                FileInputStream fin = new FileInputStream(f);
                // The buffer is sized from available(), which covers the whole file here, and a
                // single read fills it.
                byte buffer[] = new byte[fin.available()];
                fin.read(buffer);
                String data = new String(buffer);

                loginTime = DateFunctions.getDateTimeFromString(data);

                fin.close();
            }
        }
        catch (Exception e)
        {

        }

        // Null if the file is missing or reading or parsing throws; callers must handle that case.
        return loginTime;
    }
}
