/*
 * Creates the local SQLite schema: a single history table of queried parcels, built the first time
 * the database is opened. onUpgrade does nothing, so a higher version number changes no tables.
 */
package net.talnoria.daona.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
	/**
	 * _id AUTOINCREMENT gives every insert a new key that is never reused, so repeated queries
	 * become separate rows.
	 */
	private static final String CREATEHISTORYTABLE="create table history"
			+"(_id INTEGER PRIMARY KEY AUTOINCREMENT,companyname varchar,companycode varchar,companyno varchar,companyimage varchar,time varchar,message varchar)";

	private static final int VERSION=1;
	public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATEHISTORYTABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
	}

}
