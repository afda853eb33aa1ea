/*
 * Persists dispatcher messages to the shared DatabaseHelper database through a lazily created
 * singleton. Save decides between insert and update by checking whether the message's _id already
 * exists. The date is stored as a long using DateFunctions, and the read flag as 1 or 0.
 * manageMessages trims the table to the 20 most recent messages by date. Each call opens and
 * closes its own connection and logs failures instead of throwing them.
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

public class MessageDAO {

	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(MessageDAO.class);
		return log;
	}

	private static final String TABLE_NAME = "dispatcher_messages";
	/**
	 * Declared as an autoincrement primary key, so SQLite assigns ids that are not reused after
	 * rows are deleted.
	 */
	private static final String COL_ROWID = "_id";
	private static final String COL_MESSAGE = "message_text";
	private static final String COL_FROM = "message_from";
	/**
	 * NUMERIC affinity keeps the long from DateFunctions.getDateTimeLong, which lets list and
	 * manageMessages sort by date.
	 */
	private static final String COL_DATE = "message_date";
	private static final String COL_READED = "message_readed";

	private static MessageDAO _instance;

	private MessageDAO() {

	}

	public static MessageDAO getInstance() {
		if (_instance == null) {
			_instance = new MessageDAO();
		}

		return _instance;
	}

	public static String getCreateTableScript() {
		return "CREATE TABLE IF NOT EXISTS "
				+ TABLE_NAME
				+ " ("
				+ COL_ROWID
				+ " INTEGER primary key autoincrement, "
				+ COL_MESSAGE
				+ " TEXT, "
				+ COL_FROM
				+ " TEXT, "
				+ COL_DATE
				+ " NUMERIC, "
				+ COL_READED + " INTEGER" + ");";
	}

	public static String getDropTableScript() {
		return "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	public void TruncateTable() {
		SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
		TruncateTable(db);
		db.close();
	}

	private void TruncateTable(SQLiteDatabase db) {
		db.execSQL(getDropTableScript());
		db.execSQL(getCreateTableScript());
	}

	/**
	 * A message with rowId 0 or less is always inserted, and its rowId is then set to the value
	 * db.insert returns.
	 */
	public boolean Save(Message instance) {
		try {
			SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();

			boolean isExist = false;
			if (instance.getRowId() > 0) {
				Cursor cur = db.query(TABLE_NAME,
						new String[] { COL_ROWID }, COL_ROWID + "=?",
						new String[] { Long.toString(instance.getRowId()) }, null, null, null);
				if (cur.getCount() > 0)
					isExist = true;
				else
					isExist = false;

				cur.close();
			}

			// Because setParameters also writes _id when it is positive, a message with an id that
			// is not yet stored is inserted under that same id.
			ContentValues v = setParameters(instance);
			if (!isExist) {
				instance.setRowId(db.insert(TABLE_NAME, null, v));
			} else {
				db.update(TABLE_NAME, v, COL_ROWID + "=?",
						new String[] { Long.toString(instance.getRowId()) });
			}

			db.close();
			return true;
		} catch (Exception ex) {
			getLog().error(ex.getMessage(), ex);
		}
		return false;
	}

	public boolean delete(int rowId) {

		try {
			SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
			db.delete(TABLE_NAME, COL_ROWID + "=?",
					new String[] { Integer.toString(rowId) });
			db.close();

			return true;
		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		}
		return false;
	}

	public Message get(long id) {
		try {
			Message x = new Message();

			SQLiteDatabase db = new DatabaseHelper().getReadableDatabase();
			Cursor cur = db.query(TABLE_NAME, null, COL_ROWID + "=?",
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
	 * Messages come back newest first; an empty table gives an empty list and a failure gives
	 * null.
	 */
	public List<Message> list() {
		try {
			List<Message> list = new ArrayList<Message>();
			SQLiteDatabase db = new DatabaseHelper().getReadableDatabase();
			Cursor cur = db
					.query(TABLE_NAME, null, null, null, null, null, COL_DATE + " DESC");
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

	/**
	 * Keeps the 20 newest messages. With 25 rows the cursor moves to position 19, the 20th row,
	 * and then moveToNext visits positions 20 to 24, so 5 ids are collected. With 20 rows or fewer
	 * nothing is deleted.
	 */
	public void manageMessages() {
		try {
			int maxRows = 20;
			List<Integer> deleteRows = new ArrayList<Integer>();
			SQLiteDatabase db = new DatabaseHelper().getWritableDatabase();
			Cursor cur = db.query(TABLE_NAME, new String[] { COL_ROWID }, null, null,
					null, null, COL_DATE + " DESC");
			if (cur.getCount() > maxRows) {
				cur.moveToPosition(maxRows-1);
				while (cur.moveToNext()) {
					// The query selects only _id, so column 0 is the row id.
					deleteRows.add(Integer.valueOf(cur.getInt(0)));
				}
			}
			// The ids are collected and the cursor is closed before any delete runs, so rows are
			// never removed while the cursor is still being walked.
			cur.close();

			for (Integer rowid : deleteRows) 
			{
				db.delete(TABLE_NAME, COL_ROWID + "=?", new String[] { String.valueOf(rowid) });
			}

			db.close();

		} catch (Exception e) {
			getLog().error(e.getMessage(), e);
		} 
	}

	public ContentValues setParameters(Message r) {
		ContentValues p = new ContentValues();
		if(r.getRowId()>0) {
			p.put(COL_ROWID, r.getRowId());
		}

		p.put(COL_MESSAGE, r.getMessage());
		p.put(COL_FROM, r.getFrom());
		p.put(COL_DATE, DateFunctions.getDateTimeLong(r.getDate()));
		// The boolean is stored as 1 or 0, and readFromCursor treats only 1 as read.
		p.put(COL_READED, (r.isReaded() ? 1 : 0));

		return p;
	}

	private Message readFromCursor(Cursor c) {
		Message r = new Message();

		r.setRowId(c.getLong(c.getColumnIndex(COL_ROWID)));
		r.setMessage(c.getString(c.getColumnIndex(COL_MESSAGE)));
		r.setFrom(c.getString(c.getColumnIndex(COL_FROM)));
		// The stored long is turned back into a Date with DateFunctions, which reverses the
		// conversion made in setParameters.
		r.setDate(DateFunctions.getDateTimeFromLong(c.getLong(c.getColumnIndex(COL_DATE))));
		r.setReaded( c.getInt(c.getColumnIndex(COL_READED)) == 1 );

		return r;
	}
}
