/*
 * Keeps the app's SQLite database in a folder named gttdatabase under the application root path,
 * at schema version 17. The ride, message, canned and zone DAOs each supply their own create and
 * drop SQL, and this helper runs them on creation and on upgrade.
 */
package com.quamemex.driver.app.db;

import android.database.sqlite.SQLiteDatabase;

import com.quamemex.driver.app.Application;
import com.quamemex.driver.app.db.entity.CannedDAO;
import com.quamemex.driver.app.db.entity.MessageDAO;
import com.quamemex.driver.app.db.entity.RideDAO;
import com.quamemex.driver.app.db.entity.ZoneDAO;

import java.io.File;

public class DatabaseHelper extends SDCardSQLiteOpenHelper{
	
	private static final String DATABASE_NAME = "GTTapp.db";
	
	public DatabaseHelper()  {
		// The DAOs build a new helper for every operation, so each one resolves this path and
		// version again.
		super(Application.getAppRootPath() + File.separator + "gttdatabase",DATABASE_NAME,null,17);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(RideDAO.getCreateTableScript());
		db.execSQL(MessageDAO.getCreateTableScript());
		db.execSQL(CannedDAO.getCreateTableScript());
		db.execSQL(ZoneDAO.getCreateTableScript());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(RideDAO.getDropTableScript());
		db.execSQL(MessageDAO.getDropTableScript());
		db.execSQL(CannedDAO.getDropTableScript());
		db.execSQL(ZoneDAO.getDropTableScript());
		onCreate(db);
	}
}
