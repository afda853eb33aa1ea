/*
 * Stores canned message texts in a one-column table of the shared DatabaseHelper database. A
 * lazily created singleton offers save, delete, get and list, and each call opens its own
 * connection and closes it before returning. Rows are addressed by SQLite's implicit rowid, or by
 * their text, and errors are logged rather than thrown.
 */
package com.quamemex.driver.app.db.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quamemex.driver.app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CannedDAO {
	/**
	 * The logger is created on the first getLog call and reused after that.
	 */
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(CannedDAO.class);
		return log;
	}

	private static final String TABLE_NAME = "canne";
	private static final String COL_Name = "c2";
	/**
	 * The create script declares only c2, so rowid refers to SQLite's built-in row identifier and
	 * not to a declared column.
	 */
	private static final String COL_ID = "rowid";
	

	private static CannedDAO _instance;

	private CannedDAO() {

	}

	/**
	 * The instance is created on the first call, and later calls return that same object.
	 */
	public static CannedDAO getInstance() {
		if (_instance == null) {
			_instance = new CannedDAO();
		}

		return _instance;
	}

	public static String getCreateTableScript() {
		return "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+  COL_Name + " TEXT"
				+ ");";
	}

	public static String getDropTableScript() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	/**
	 * Clears the table by dropping and recreating it, which also resets the rowid sequence.
	 */
	public void TruncateTable() {
		SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
		TruncateTable(db);
		db.close();
	}

	private void TruncateTable(SQLiteDatabase db) {
		db.execSQL(getDropTableScript());
		db.execSQL(getCreateTableScript());
	}

	public boolean Save(Canned instance) {
		try {
			SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();

			boolean isExist = false;
			// With a positive id, existence is checked by matching the description text, not the
			// id; an id of 0 always leads to an insert.
			if (instance.getCannedId() > 0) {
				Cursor cur = db.query(TABLE_NAME,
						new String[] { COL_Name }, COL_Name + "=?",
						new String[] {instance.getCannedDescription() }, null, null, null);
				if (cur.getCount() > 0)
					isExist = true;
				else
					isExist = false;

				cur.close();
			}

			ContentValues v = setParameters(instance);
			if (!isExist) {
				
				db.insert(TABLE_NAME, null, v);
			} else {
				// An update matches on the text and rewrites it with the same text, so every row
				// with that description is touched.
				db.update(TABLE_NAME, v, COL_Name + "=?",
						new String[] { instance.getCannedDescription() });
			}

			db.close();
			return true;
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Returns true even when no row has this rowid, because the number of deleted rows is not
	 * checked.
	 */
	public boolean delete(int rowId) {

		try {
			SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
			db.delete(TABLE_NAME, COL_ID + "=?",
					new String[] { Integer.toString(rowId) });
			db.close();

			return true;
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Returns an empty Canned when no row matches and null when an exception is caught.
	 */
	public Canned get(long id) {
		try {
			Canned x = new Canned();

			SQLiteDatabase db = new DatabaseHelper().getReadableDatabase();
			Cursor cur = db.query(TABLE_NAME, null, COL_ID + "=?",
					new String[] { Long.toString(id) }, null, null, null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				x = readFromCursor(cur);
			}

			cur.close();
			db.close();
			return x;
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Rows come back sorted by their text; an empty table gives an empty list and a failure gives
	 * null.
	 */
	public List<Canned> list() {
		try {
			List<Canned> list = new ArrayList<Canned>();
			SQLiteDatabase db = new DatabaseHelper().getReadableDatabase();
			Cursor cur = db
					.query(TABLE_NAME, null, null, null, null, null, COL_Name);
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					list.add(readFromCursor(cur));
				}
			}
			cur.close();
			db.close();
			return list;
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
		return null;
	}

	public ContentValues setParameters(Canned r) {
		ContentValues p = new ContentValues();
		

		p.put(COL_Name, r.getCannedDescription());
	

		return p;
	}

	

	/**
	 * Only the text is read, so every Canned built here keeps cannedId 0.
	 */
	private Canned readFromCursor(Cursor c) {
		Canned r = new Canned();

		r.setCannedDescription(c.getString(c.getColumnIndex(COL_Name)));
		
	

		return r;
	}
}
