/*
 * Manages a separate database, cannedInfo, opened through an Android Context at version 1, with
 * one table of canned message texts. Each method opens a connection, reads or writes through it,
 * then closes it. Rows are turned into Canned objects, matched by their text when deleted, and
 * inserted with only a description.
 */
package com.quamemex.driver.app.db.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "cannedInfo";

	private static final String TABLE_CANNED = "cannedMessage";

	private static final String KEY_ID = "id";

	private static final String KEY_DESCRIPTION = "description";

	public DBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A declared INTEGER PRIMARY KEY id makes SQLite assign a new id on each insert that gives
		// no id.
		String CREATE_CANNED_TABLE = "CREATE TABLE " + TABLE_CANNED + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_DESCRIPTION + " TEXT"
				+ ")";
		db.execSQL(CREATE_CANNED_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// An upgrade discards all stored canned texts before the table is recreated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CANNED);

		onCreate(db);
	}

	/**
	 * Getting all canned texts Returns List of canned texts
	 **/

	public List<Canned> getAllCanned() {
		List<Canned> cannedList = new ArrayList<Canned>();

		String selectQuery = "SELECT  * FROM " + TABLE_CANNED;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {

				Canned canned = new Canned();
				// Index 1 is the description, because SELECT * returns the columns in the order
				// onCreate declares them, with id at index 0; the id is not copied.
				canned.setCannedDescription(cursor.getString(1));

				cannedList.add(canned);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return cannedList;
	}

	/**
	 * Deleting single canned text
	 * 
	 * @param canned
	 */
	public void deleteCanned(Canned canned) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Every row whose text equals this description is deleted, not only one.
		db.delete(TABLE_CANNED, KEY_DESCRIPTION + " = ?",
				new String[] { String.valueOf(canned.getCannedDescription()) });
		db.close();

	}

	public void addCanned(Canned canned) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY_DESCRIPTION, canned.getCannedDescription());

		db.insert(TABLE_CANNED, null, values);
		db.close();
	}
}
