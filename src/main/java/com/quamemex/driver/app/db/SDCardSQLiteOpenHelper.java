package com.quamemex.driver.app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/**
 * Opens a database file in a folder of its own choosing (on external storage) rather than in the
 * app's private database folder. onCreate runs on a new file and onUpgrade when the stored version
 * differs; the version is then stored.
 */
public abstract class SDCardSQLiteOpenHelper {

	private final String folderPath;
	private final String name;
	private final CursorFactory factory;
	private final int version;

	public SDCardSQLiteOpenHelper(String folderPath, String name, CursorFactory factory, int version) {
		this.folderPath = folderPath;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public SQLiteDatabase getWritableDatabase() {
		new File(folderPath).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folderPath, name), factory);
		int oldVersion = db.getVersion();
		if (oldVersion != version) {
			db.beginTransaction();
			try {
				if (oldVersion == 0)
					onCreate(db);
				else
					onUpgrade(db, oldVersion, version);
				db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return db;
	}

	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}
}
