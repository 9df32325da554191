/*
 * Defines the accounts table and the SQLiteOpenHelper that creates it. DBProvider uses the helper
 * directly, while DBAdapter only opens and closes a writable handle. The column names come from
 * SipProfile's FIELD_ constants, so the schema follows them.
 */
package com.telvalin.talk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvalin.talk.api.SipProfile;

public class DBAdapter {

	static final String DATABASE_NAME = "com.telvalin.talk.db";
	static final int DATABASE_VERSION = 1;

	/**
	 * AUTOINCREMENT gives rows inserted without an id a new number that is never reused.
	 */
	static final String TABLE_ACCOUNT_CREATE = "CREATE TABLE IF NOT EXISTS " + SipProfile.ACCOUNTS_TABLE_NAME + " ("
			+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ SipProfile.FIELD_DISPLAY_NAME + " TEXT, " + SipProfile.FIELD_USERNAME + " TEXT, "
			+ SipProfile.FIELD_DATA + " TEXT, " + SipProfile.FIELD_ACC_ID + " TEXT, "
			+ SipProfile.FIELD_REG_URI + " TEXT, " + SipProfile.FIELD_REALM + " TEXT, "
			+ SipProfile.FIELD_SCHEME + " TEXT, " + SipProfile.FIELD_PROXY + " TEXT, "
			+ SipProfile.FIELD_REG_TIMEOUT + " INTEGER, " + SipProfile.FIELD_RTP_PORT + " INTEGER, "
			+ SipProfile.FIELD_KA_INTERVAL + " INTEGER, " + SipProfile.FIELD_DATATYPE + " INTEGER, "
			+ SipProfile.FIELD_TRANSPORT + " INTEGER);";

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_ACCOUNT_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every stored account before recreating the table.
			db.execSQL("DROP TABLE IF EXISTS " + SipProfile.ACCOUNTS_TABLE_NAME);
			onCreate(db);
		}
	}

	private final DatabaseHelper databaseHelper;

	public DBAdapter(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	public DBAdapter open() {
		// Called for its side effect: the first call creates the database file and runs onCreate.
		databaseHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		databaseHelper.close();
	}
}
