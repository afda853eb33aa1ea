/*
 * Keeps Ride records in a local SQLite table named "rides", opening a database through
 * DatabaseHelper at the start of each call and closing it at the end of the normal path. The
 * schema scripts are static, so they can be built without an instance. Save writes a ride as an
 * insert or an update keyed on rideId. setParameters and readFromCursor map between Ride fields
 * and columns, and DateFunctions turns date-times into longs and back. Queries split rides by
 * status into a pending set and a completed set, and manageCompletedJobs trims the completed set.
 * Failures go to a lazily created log4j Logger and become false, null, an empty or partial list,
 * or 0, depending on the method.
 */
package com.quamemex.driver.app.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quamemex.driver.app.common.DateFunctions;
import com.quamemex.driver.app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RideDAO {
    /**
     * Every query, delete and DDL script in this class uses this table name.
     */
    private static final String TABLE_NAME = "rides";

    /**
     * "_id" is the AUTOINCREMENT key. readFromCursor and manageCompletedJobs use it, while Save,
     * get and delete match rows on rideId instead.
     */
    private static final String COL_ROWID            = "_id";
    private static final String COL_JOBID            = "jobId";
    private static final String COL_RIDEID           = "rideId";
    private static final String COL_PASSENGERNAME    = "passengerName";
    private static final String COL_PICKUP           = "pickup";
    private static final String COL_DROPOFF          = "dropOff";
    private static final String COL_PICKUPTIME       = "pickupTime";
    private static final String COL_PASSENGERS       = "passengers";
    private static final String COL_SPECIALINSTRUCTIONS = "specialInstructions";
    private static final String COL_ACCESSIBLE = "accessible";
    private static final String COL_ONSITE           = "onSite";
    private static final String COL_ONLOAD           = "onLoad";
    private static final String COL_ONUNLOAD         = "onUnload";
    private static final String COL_COMPLETEDON      = "completedOn";
    private static final String COL_WAITTIME         = "waitTime";
    private static final String COL_NOOFSTOPS        = "noOfStops";
    private static final String COL_STATUS           = "status";
    private static final String COL_PICKUPLATITUDE   = "pickupLatitude";
    private static final String COL_PICKUPLONGITUDE  = "pickupLongitude";
    private static final String COL_DROPOFFLATITUDE  = "dropoffLatitude";
    private static final String COL_DROPOFFLONGITUDE = "dropoffLongitude";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static RideDAO _instance;
    /**
     * Because the field is public, a Logger assigned from outside is used in place of the one
     * getLog would create.
     */
    public static Logger log = null;
    private static Logger getLog(){
        if(log == null){
            log = Logger.getLogger(RideDAO.class);
        }
        return log;
    }

    /**
     * Private constructor to abstract instantiation from outside of this class
    */
    private RideDAO() {
        super();
    }

    /**
     * This method returns instance of RideDAO. If instance is already created
     * then same instance is returned to caller. It implements singleton
     * architecture.
     *
     * @return instance of RideDAO
     */
    public static RideDAO getInstance() {
        if (_instance == null) {
            _instance = new RideDAO();
        }
        return _instance;
    }


    /**
     * The column list must stay in step with the COL_ constants, setParameters and readFromCursor.
     * The NUMERIC date columns hold the longs produced by DateFunctions.getDateTimeLong, and IF
     * NOT EXISTS leaves an existing table untouched.
     */
    public static String getCreateTableScript() {
        return ("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", jobId INTEGER"
                + ", rideId TEXT"
                + ", passengerName TEXT"
                + ", pickup TEXT"
                + ", dropOff TEXT"
                + ", pickupTime NUMERIC"
                + ", passengers INTEGER"
                + ", specialInstructions TEXT"
                + ", accessible TEXT"
                + ", onSite NUMERIC"
                + ", onLoad NUMERIC"
                + ", onUnload NUMERIC"
                + ", completedOn NUMERIC"
                + ", waitTime INTEGER"
                + ", noOfStops INTEGER"
                + ", status INTEGER"
                + ", pickupLatitude NUMERIC"
                + ", pickupLongitude NUMERIC"
                + ", dropoffLatitude NUMERIC"
                + ", dropoffLongitude NUMERIC); ");
    }

    public static String getDropTableScript() {
        return ("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * One statement for execSQL; the DEFAULT gives the rows already there accessible='N'.
     */
    public static String getAlterTableScript_v8() {
        return ("ALTER TABLE " + TABLE_NAME + " ADD COLUMN accessible TEXT DEFAULT 'N'");
    }

    /**
     * SQLite adds one column per ALTER TABLE, so each statement goes to execSQL on its own; the
     * DEFAULT gives the rows already there 0 for each coordinate.
     */
    public static String[] getAlterTableScript_v9() {
        return new String[] { "ALTER TABLE " + TABLE_NAME + " ADD COLUMN pickupLatitude NUMERIC DEFAULT 0",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN pickupLongitude NUMERIC DEFAULT 0",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN dropoffLatitude NUMERIC DEFAULT 0",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN dropoffLongitude NUMERIC DEFAULT 0" };
    }

    /**
     * This method deletes all records.
     */
    public void TruncateTable() {
        // This overload has no catch, so a database exception reaches the caller, unlike the other
        // public methods here.
        DatabaseHelper dbHelper = new DatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        TruncateTable(db);
        db.close();
        return;
    }

    /**
     * Drops the table and recreates it from getCreateTableScript, so it ends empty and with
     * exactly the columns of the current create script.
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
    public boolean Save(Ride instance) {
        Cursor cur;
        boolean isExist = false;

        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String rideId = instance.getRideId();
            // The lookup only fetches _id because only the row count matters. Any count above zero
            // switches to update, which then rewrites every row carrying that rideId.
            cur = db.query(TABLE_NAME, new String[] { COL_ROWID },
                        COL_RIDEID + "=?",
                        new String[] { rideId },
                        null, null, null);
            if (cur.getCount() > 0) {
                isExist = true;
            }
            cur.close();

            // A Ride with rowId 0 carries no _id, so an insert lets SQLite assign one. A Ride read
            // back through get carries its stored _id, which the update writes back unchanged.
            ContentValues v = setParameters(instance);
            if(isExist == false) {
                db.insert(TABLE_NAME, null, v);
            } else {
                db.update(TABLE_NAME, v, COL_RIDEID + "=?", new String[] { rideId });
            }
            // The results of insert and update are not read, so true here means only that no
            // exception was thrown.
            db.close();
            return true;
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Deletes an entity by its ride id.
     *
     * @param rideId, ride id of entity to be deleted
     * @return true, if no error occurred else false
     */

    public boolean delete(String rideId) {
        // Also true when no row had that rideId, since the delete count is ignored.
        boolean result = true;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE_NAME, COL_RIDEID + "=?", new String[] { rideId });
            db.close();
        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
            result = false;
        }
        return result;
    }

    /**
     * Gets an entity by ride id.
     *
     * @param rideId
     *            - ride id
     * @return Ride - returns entity.
     */
    public Ride get(String rideId) {
        Ride r = null;
        Cursor cur = null;
        try {
            // r starts as an empty Ride, so an unknown rideId returns a blank Ride rather than
            // null. Null comes back only when an exception is thrown.
            r = new Ride();
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cur = db.query(TABLE_NAME, null, COL_RIDEID+"=?", new String[] { rideId }, null,
                        null, null);

            if (cur.getCount() > 0) {
                // If several rows share the rideId, only the first one the query returns is read.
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
     * Lists the rides of a given job.
     *
     * @param jobId
     *            - job id
     * @return List<Ride>
     */
    public List<Ride> list(int jobId) {
        List<Ride> list = null;
        Cursor cur = null;
        try {
            list = new ArrayList<Ride>();
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cur = db.query(TABLE_NAME, null,COL_JOBID+"=?",
                    new String[] { Integer.toString(jobId) }, null,
                        null, null);

            if (cur.getCount() > 0) {
                // A fresh cursor sits before the first row, so moveToNext reaches row 0 first. The
                // getCount check only skips the loop when the result is empty.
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
     * List all Rides
     *
     * @return List<Ride>
     */
    public List<Ride> list() {
        List<Ride> list = null;
        Cursor cur = null;
        try {
            list = new ArrayList<Ride>();
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // No selection and no ORDER BY, so every ride comes back in whatever order SQLite
            // returns.
            cur = db.query(TABLE_NAME, null,null,
                    null, null, null, null);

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
     * List pending Rides of a given job
     *
     * @return List<Ride>
     */
    public List<Ride> listPendingJobs(int jobId) {
        // The list is created before the try, so after an error the caller gets the rows gathered
        // so far, never null, unlike list(int) and list().
        List<Ride> list = new ArrayList<Ride>();;
        Cursor cur = null;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String WHERE_STATUS = "7,8,9"; //completed ride statuses
            // The status values are written into the SQL text and only jobId is bound. A ride
            // counts as pending when its status is none of them, and with no ORDER BY the row
            // order is whatever SQLite returns.
            String WhereClause = COL_JOBID + "=? AND " + COL_STATUS + " NOT IN (" + WHERE_STATUS + ")";
            cur = db.query(TABLE_NAME, null, WhereClause,
                    new String[] { Integer.toString(jobId) }, null,
                    null, null);

            if (cur.getCount() > 0) {
                while(cur.moveToNext()) {
                    list.add(readFromCursor(cur));
                }
            }
            cur.close();
            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
        return list;
    }

    /**
     * List completed Rides, newest pickup first
     *
     * @return List<Ride>
     */
    public List<Ride> listCompletedJobs() {
        List<Ride> list = new ArrayList<Ride>();;
        Cursor cur = null;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String WHERE_STATUS = "7,8,9"; //completed ride statuses
            String WhereClause = COL_STATUS + " IN (" + WHERE_STATUS + ")";
            // pickupTime is stored as a long, so DESC puts the latest pickup first.
            String OrderBy = COL_PICKUPTIME + " DESC";
            cur = db.query(TABLE_NAME, null, WhereClause,null, null,
                    null, OrderBy);

            if (cur.getCount() > 0) {
                while(cur.moveToNext()) {
                    list.add(readFromCursor(cur));
                }
            }
            cur.close();
            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
        return list;
    }


    public List<String> listNoShowRequestedRideIds() {
        List<String> list = new ArrayList<String>();;
        Cursor cur = null;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // The status is bound from Ride.STATUS_NO_SHOW_REQUESTED, and the rows come back with
            // the most recent completedOn first.
            String WhereClause = COL_STATUS+"=?";//no-show requested
            String OrderBy = COL_COMPLETEDON + " DESC";
            cur = db.query(TABLE_NAME, new String[] { COL_RIDEID }, WhereClause,
                    new String[] { String.valueOf(Ride.STATUS_NO_SHOW_REQUESTED) }, null,
                    null, OrderBy);

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    // The projection holds only rideId, so column 0 is that id.
                    list.add(cur.getString(0));
                }
            }
            cur.close();
            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
        return list;
    }

    /**
     * Gets pending job id
     *
     * @return int
     */
    public int getPendingJobId() {
        // Returns 0 both when no pending ride exists and when the query fails, so callers cannot
        // tell these apart. Without ORDER BY, which pending row comes first is not fixed by the
        // query.
        Cursor cur = null;
        int jobid = 0;
        try {
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String WHERE_STATUS = "7,8,9"; //completed ride statuses
            String WhereClause = COL_STATUS + " NOT IN (" + WHERE_STATUS + ")";
            cur = db.query(TABLE_NAME, new String[] { COL_JOBID }, WhereClause,
                    null, null, null, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                jobid = cur.getInt(0);
            }
            cur.close();
            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
        }
        return jobid;
    }

    /**
     * Deletes completed rides beyond the 20 most recently completed ones.
     */
    public void manageCompletedJobs() {
        Cursor cur = null;
        try {
            // With 25 completed rows ordered by completedOn DESC, moveToPosition(19) lands on the
            // 20th row. The loop then reads positions 20 to 24, and those 5 ids are deleted,
            // leaving the newest 20. With exactly 20 rows, getCount is not above maxRows and
            // nothing is deleted.
            final int maxRows = 20;
            List<Integer> deleteRows = new ArrayList<Integer>();
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String WHERE_STATUS = "7,8,9"; //completed ride statuses
            String WhereClause = COL_STATUS + " IN (" + WHERE_STATUS + ")";
            String OrderBy = COL_COMPLETEDON + " DESC";

            cur = db.query(TABLE_NAME, new String[] { COL_ROWID },
                        WhereClause,
                        null, null, null, OrderBy);

            if (cur.getCount() > maxRows) {
                //Select 20th row
                cur.moveToPosition(maxRows-1);
                while(cur.moveToNext()) {
                    deleteRows.add(cur.getInt(0));
                }
            }
            // The ids are collected and the cursor is closed before any row is deleted, so no
            // deletion happens while the result set is still being read.
            cur.close();

            //Delete records
            for(Integer rowid : deleteRows) {
                // Each id is deleted in its own statement, outside any transaction.
                db.delete(TABLE_NAME, COL_ROWID+"=?", new String[] { String.valueOf(rowid) });
            }

            db.close();

        } catch (Exception e) {
            getLog().error(e.getMessage(), e);
            return;
        }
    }

    /**
     * Removes every non-completed ride across all jobs, not just one job.
     */
    public void deletePendingJobs()
    {
        try{
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String WHERE_STATUS = "7,8,9"; //completed ride statuses
            String WhereClause = COL_STATUS + " NOT IN (" + WHERE_STATUS + ")";
            db.delete(TABLE_NAME, WhereClause, null);
            db.close();
        }catch(Exception e)
        {
            getLog().error(e.getMessage(), e);
            return;
        }
    }

    /**
     * Removes all rides of the job whatever their status, including completed ones that
     * manageCompletedJobs would otherwise keep.
     */
    public void deleteJobs(int jobId)
    {
        try{
            DatabaseHelper dbHelper = new DatabaseHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(TABLE_NAME, COL_JOBID+"=?", new String[] { String.valueOf(jobId) });
            db.close();
        }catch(Exception e)
        {
            getLog().error(e.getMessage(), e);
            return;
        }
    }

    /**
     * Sets parameters
     *
     * @param r
     *            - entity
     * @return ContentValues
     */
    public ContentValues setParameters(Ride r) {
        ContentValues p = new ContentValues();
        // _id is included only for a positive rowId, which lets Save's insert take a key from
        // SQLite for new rides.
        if(r.getRowId() > 0) p.put(COL_ROWID, Integer.valueOf(r.getRowId()));
        p.put(COL_JOBID, Integer.valueOf(r.getJobId()));
        p.put(COL_RIDEID, r.getRideId());
        p.put(COL_PASSENGERNAME, r.getPassengerName());
        p.put(COL_PICKUP, r.getPickup());
        p.put(COL_DROPOFF,r.getDropOff());
        // All five date-times pass through DateFunctions.getDateTimeLong, matching the NUMERIC
        // columns and the getLong reads in readFromCursor.
        p.put(COL_PICKUPTIME, DateFunctions.getDateTimeLong(r.getPickupTime()));
        p.put(COL_PASSENGERS,Integer.valueOf(r.getPassengers()));
        p.put(COL_SPECIALINSTRUCTIONS,r.getSpecialInstructions());
        p.put(COL_ACCESSIBLE,r.getAccessible());
        p.put(COL_ONSITE,DateFunctions.getDateTimeLong(r.getOnSite()));
        p.put(COL_ONLOAD,DateFunctions.getDateTimeLong(r.getOnLoad()));
        p.put(COL_ONUNLOAD,DateFunctions.getDateTimeLong(r.getOnUnload()));
        p.put(COL_COMPLETEDON,DateFunctions.getDateTimeLong(r.getCompletedOn()));
        p.put(COL_WAITTIME,Integer.valueOf(r.getWaitTime()));
        p.put(COL_NOOFSTOPS,Integer.valueOf(r.getNoOfStops()));
        p.put(COL_STATUS,Integer.valueOf(r.getStatus()));
        // Doubles keep the coordinates as REAL values in the NUMERIC columns.
        p.put(COL_PICKUPLATITUDE, Double.valueOf(r.getPickupLatitude()));
        p.put(COL_PICKUPLONGITUDE,Double.valueOf(r.getPickupLongitude()));
        p.put(COL_DROPOFFLATITUDE, Double.valueOf(r.getDropoffLatitude()));
        p.put(COL_DROPOFFLONGITUDE,Double.valueOf(r.getDropoffLongitude()));
        return p;
    }

    /**
     * Parses cursor object and build Ride object
     *
     * @param c
     *            - Cursor object
     * @return - Ride
     */
    private Ride readFromCursor(Cursor c) {
        // Columns are looked up by name, so the cursor must include every COL_ column. The callers
        // here query with a null projection for that reason, while listNoShowRequestedRideIds and
        // getPendingJobId read by position instead. getColumnIndex returns -1 for a missing
        // column.
        Ride r = new Ride();
        r.setRowId(c.getInt(c.getColumnIndex(COL_ROWID)));
        r.setJobId(c.getInt(c.getColumnIndex(COL_JOBID)));
        r.setRideId(c.getString(c.getColumnIndex(COL_RIDEID)));
        r.setPassengerName(c.getString(c.getColumnIndex(COL_PASSENGERNAME)));
        r.setPickup(c.getString(c.getColumnIndex(COL_PICKUP)));
        r.setDropOff(c.getString(c.getColumnIndex(COL_DROPOFF)));
        // Stored longs are turned back into date-times through DateFunctions.getDateTimeFromLong,
        // the inverse of the mapping used in setParameters.
        r.setPickupTime(DateFunctions.getDateTimeFromLong(c.getLong(c.getColumnIndex(COL_PICKUPTIME))));
        r.setPassengers(c.getInt(c.getColumnIndex(COL_PASSENGERS)));
        r.setSpecialInstructions(c.getString(c.getColumnIndex(COL_SPECIALINSTRUCTIONS)));
        // Rows that existed before getAlterTableScript_v8 read as "N" because of that column's
        // DEFAULT.
        r.setAccessible(c.getString(c.getColumnIndex(COL_ACCESSIBLE)));
        r.setOnSite(DateFunctions.getDateTimeFromLong(c.getLong(c.getColumnIndex(COL_ONSITE))));
        r.setOnLoad(DateFunctions.getDateTimeFromLong(c.getLong(c.getColumnIndex(COL_ONLOAD))));
        r.setOnUnload(DateFunctions.getDateTimeFromLong(c.getLong(c.getColumnIndex(COL_ONUNLOAD))));
        r.setCompletedOn(DateFunctions.getDateTimeFromLong(c.getLong(c.getColumnIndex(COL_COMPLETEDON))));
        r.setWaitTime(c.getInt(c.getColumnIndex(COL_WAITTIME)));
        r.setNoOfStops(c.getInt(c.getColumnIndex(COL_NOOFSTOPS)));
        r.setStatus(c.getInt((c.getColumnIndex(COL_STATUS))));
        // Rows that existed before getAlterTableScript_v9 read 0 for each coordinate because of
        // the DEFAULT 0 in those ALTER statements.
        r.setPickupLatitude(c.getDouble((c.getColumnIndex(COL_PICKUPLATITUDE))));
        r.setPickupLongitude(c.getDouble((c.getColumnIndex(COL_PICKUPLONGITUDE))));
        r.setDropoffLatitude(c.getDouble((c.getColumnIndex(COL_DROPOFFLATITUDE))));
        r.setDropoffLongitude(c.getDouble((c.getColumnIndex(COL_DROPOFFLONGITUDE))));
        return r;
    }
}
