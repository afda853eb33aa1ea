/*
 * Keeps a remembered login as one "userId|password" string, passed through CEncrypt.encryptString
 * and written to "remember.txt" under the app config path. Read decrypts the file, splits it on
 * "|" and caches both parts in fields that the getters return. So the getters reflect only the
 * most recent Read. Delete removes the file. Each method reports failure through its boolean
 * result.
 */
package com.quamemex.driver.app.files;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.common.CEncrypt;
import com.quamemex.driver.app.common.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class AppRememberMe
{
    private static AppRememberMe _instance;

    private final String fileName = "remember.txt";
    private String userId;
    private String password;

    private AppRememberMe()
    {

    }

    public static AppRememberMe getInstance()
    {
        if (_instance == null)
        {
            _instance = new AppRememberMe();
        }

        return _instance;
    }

    public boolean Save(String userId, String password)
    {
        boolean saved = false;

        try
        {
            // The "|" separator joins both values, for example "u1" and "p1" become "u1|p1". Read
            // splits on it to get them back.
            String data = userId + "|" + password;

            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (!f.exists())
            {
                f.createNewFile();
            }
            FileOutputStream fout = new FileOutputStream(f, false);
            // Only the encrypted form reaches the disk; Read must decrypt with the matching
            // CEncrypt.decryptString.
            fout.write(CEncrypt.encryptString(data).getBytes());
            fout.close();

            saved = true;
        }
        catch (Exception ex)
        {
        }

        return saved;
    }

    public boolean Read()
    {
        try
        {
            // Cleared first, so after a failed Read the getters return empty strings instead of
            // values from an earlier call.
            this.userId = "";
            this.password = "";

            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (f.exists())
            {
                FileInputStream fin = new FileInputStream(f);
                byte buffer[] = new byte[fin.available()];
                fin.read(buffer);
                fin.close();
                String data = new String(buffer);
                data = CEncrypt.decryptString(data);

                // If fewer than two parts come back, values.get(1) throws, the catch runs and Read
                // returns false.
                List<String> values = Parser.ParseValues(data, "|");

                this.userId = values.get(0).trim();
                this.password = values.get(1).trim();

                // True only when the file existed and both values were extracted.
                return true;
            }
        }
        catch (Exception e)
        {

        }

        return false;
    }

    public boolean Delete()
    {
        boolean deleted = false;

        try
        {
            File f = new File(Application.getConfigPath() + File.separator + fileName);
            if (f.exists())
            {
                // The result of delete() is not checked; Delete returns true whenever no exception
                // occurs, including when there was no file.
                f.delete();
            }

            deleted = true;
        }
        catch (Exception ex)
        {
        }

        return deleted;
    }

    /**
     * Null before any Read, empty after a Read that found nothing.
     */
    public String getUserId()
    {
        return this.userId;
    }

    public String getPassword()
    {
        return this.password;
    }
}
