package com.quamemex.driver.app.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quamemex.driver.app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data access for the zones table, whose columns are named c1 to c6. The COL_ constants are the
 * only mapping from those names to zone fields, so they must change together with the create
 * script.
 */
public class ZoneDAO {
    private static final String TABLE_NAME = "zones";

    private static final String COL_Id = "c1";
    private static final String COL_Name = "c2";
    private static final String COL_Desc = "c3";
    private static final String COL_Lat = "c4";
    private static final String COL_Lng = "c5";
    private static final String COL_Type = "c6";

    private static ZoneDAO _instance;
    public static Logger log = null;
    private static Logger getLog(){
        if(log == null){
            log = Logger.getLogger(ZoneDAO.class);
        }
        return log;
    }

    /**
     * Private constructor to abstract instantiation from outside of this class
    */
    private ZoneDAO() {
        super();
    }

    /**
     * This method returns instance of ZoneDAO. If instance is already created
     * then same instance is returned to caller. It implements singleton
     * architecture.
     *
     * @return instance of ZoneDAO
     */
    public static ZoneDAO getInstance() {
        if (_instance == null) {
            _instance = new ZoneDAO();
        }
        return _instance;
    }

    public static String getCreateTableScript() {
        // c1 is an INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid itself and holds
        // the id the caller supplies.
        return ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (c1 INTEGER primary key"
                + ", c2 TEXT"
                + ", c3 TEXT"
                + ", c4 NUMERIC"
                + ", c5 NUMERIC"
                + ", c6 INTEGER);");
    }

    public static String getDropTableScript() {
        return ("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * This method deletes all records.
     */
    public void TruncateTable() {
        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        TruncateTable(db);
        db.close();
        return;
    }

    /**
     * Dropping and recreating empties the table and leaves its schema matching
     * getCreateTableScript.
     */
    private void TruncateTable(SQLiteDatabase db){
        db.execSQL(getDropTableScript());
        db.execSQL(getCreateTableScript());
        return;
    }

    /**
     * This method saves entity into database
     *
     * @param instance, entity to be saved into database
     * @return true, if transaction was successful else returns false
     */
    public boolean Save(Zone instance) {
        Cursor cur;
        boolean isExist = false;

        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Only a positive zone id is looked up. Zero or negative ids skip the check and always
            // go to insert.
            if(instance.getZoneId() > 0) {
                cur = db.query(TABLE_NAME, new String[]{COL_Id},
                        COL_Id + "=?",
                        new String[]{Long.toString(instance.getZoneId())},
                        null, null, null);
                if (cur.getCount() > 0) {
                    isExist = true;
                }
                cur.close();
            }

            ContentValues v = setParameters(instance);
            if(isExist == false) {
                db.insert(TABLE_NAME, null, v);
            } else {
                db.update(TABLE_NAME, v, COL_Id + "=?", new String[]{Long.toString(instance.getZoneId())});
            }
            db.close();
            // True means no exception was thrown. The return values of insert and update are not
            // checked.
            return true;
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Deletes an entity by its id.
     *
     * @param rowId, zone id of entity to be deleted
     * @return true, if no error occurred else false
     */

    public boolean delete(int rowId) {
        boolean result = true;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE_NAME, COL_Id + "=?", new String[] { Integer.toString(rowId) });
            db.close();
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * Gets an entity by zone id.
     *
     * @param zoneId
     *            - zone id
     * @return Zone - returns entity.
     */
    public Zone get(long zoneId) {
        Zone r = null;
        Cursor cur = null;
        try {
            // A blank Zone is returned when no row matches. Null is returned only after an
            // exception.
            r = new Zone();
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cur = db.query(TABLE_NAME, null, COL_Id+"=?", new String[] { Long.toString(zoneId) }, null,
                        null, null);

            if (cur.getCount() > 0) {
                cur.moveToFirst();
                r = readFromCursor(cur);
            }
            cur.close();
            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
            return null;
        }
        return r;
    }

    /**
     * Gets the list of zones ordered by name.
     *
     * @return List<Zone>
     */
    public List<Zone> list() {
        // Null on error, and an empty list when there are no zones.
        List<Zone> list = null;
        Cursor cur = null;
        try {
            list = new ArrayList<Zone>();
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Sorted on the name column with SQLite's default binary collation, so upper case
            // sorts before lower case.
            cur = db.query(TABLE_NAME, null,null,
                    null, null, null, COL_Name);

            if (cur.getCount() > 0) {
                while(cur.moveToNext()) {
                    list.add(readFromCursor(cur));
                };
            }
            cur.close();
            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
            return null;
        }
        return list;
    }

    /**
     * Sets parameters
     *
     * @param r
     *            - entity
     * @return ContentValues
     */
    public ContentValues setParameters(Zone r) {
        ContentValues p = new ContentValues();
        // The zone id is always written, so an inserted row keeps the caller's id instead of
        // getting a generated one.
        p.put(COL_Id, Integer.valueOf(r.getZoneId()));
        p.put(COL_Name, r.getZoneName());
        p.put(COL_Desc,r.getZoneDescription());
        p.put(COL_Lat,Double.valueOf(r.getLatitude()));
        p.put(COL_Lng,Double.valueOf(r.getLongitude()));
        p.put(COL_Type,Integer.valueOf(r.getZoneType()));
        return p;
    }

    /**
     * Parses cursor object and build Zone object
     *
     * @param c
     *            - Cursor object
     * @return - Zone
     */
    private Zone readFromCursor(Cursor c) {
        Zone r = new Zone();
        r.setZoneId(c.getInt(c.getColumnIndex(COL_Id)));
        r.setZoneName(c.getString(c.getColumnIndex(COL_Name)));
        r.setZoneDescription(c.getString(c.getColumnIndex(COL_Desc)));
        r.setLatitude(c.getDouble(c.getColumnIndex(COL_Lat)));
        r.setLongitude(c.getDouble(c.getColumnIndex(COL_Lng)));
        r.setZoneType(c.getInt(c.getColumnIndex(COL_Type)));
        return r;
    }
}
