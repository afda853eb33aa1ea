package com.quamemex.driver.app.db.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Separate "cannedInfo" database managed through the platform SQLiteOpenHelper, with one table of
 * integer ids and descriptions.
 */
public class DBHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "cannedInfo";

	private static final String TABLE_SHOPS = "cannedMessage";

	private static final String KEY_ID = "id";

	private static final String KEY_DESCRIPTION = "description";

	public DBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_SHOPS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_DESCRIPTION + " TEXT"
				+ ")";
		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	/**
	 * An upgrade drops the table and rebuilds it, discarding every stored row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOPS);

		onCreate(db);
	}

	/**
	 * Getting all shops Returns List of shops
	 **/

	public List<Canned> getAllShops() {
		List<Canned> shopList = new ArrayList<Canned>();

		String selectQuery = "SELECT  * FROM " + TABLE_SHOPS;

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {

				Canned shop = new Canned();
				// Index 1 is the description, because SELECT * returns the columns in the order
				// they were created: id, then description.
				shop.setCannedDescription(((cursor.getString(1))));

				shopList.add(shop);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return shopList;
	}

	/**
	 * Deleting single shop
	 * 
	 * @param shop
	 */
	public void deleteShop(Canned shop) {

		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_SHOPS, KEY_DESCRIPTION + " = ?",
				new String[] { String.valueOf(shop.getCannedDescription()) });
		db.close();

	}

	/**
	 * Only the description is set. The INTEGER PRIMARY KEY column gets its value from SQLite.
	 */
	public void addShop(Canned shop) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY_DESCRIPTION, shop.getCannedDescription());

		db.insert(TABLE_SHOPS, null, values);
		db.close();
	}
}
