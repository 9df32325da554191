/*
 * Serves the accounts table to the content resolver, through which SipProfile and the tests read
 * and write accounts. Each call opens the database through the helper on demand. query, update and
 * delete act on at most the one row whose id ends the URI; the caller's selection and
 * selectionArgs play no part.
 */
package com.telvalin.talk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.telvalin.talk.api.SipProfile;

public class DBProvider extends ContentProvider {

	/**
	 * Lists every column, as SipProfile.createFromDb needs when reading a profile back.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { SipProfile.FIELD_ID, SipProfile.FIELD_DISPLAY_NAME,
			SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATA, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI,
			SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME, SipProfile.FIELD_PROXY, SipProfile.FIELD_REG_TIMEOUT,
			SipProfile.FIELD_RTP_PORT, SipProfile.FIELD_KA_INTERVAL, SipProfile.FIELD_DATATYPE,
			SipProfile.FIELD_TRANSPORT };

	// Rows are addressed by the id at the end of the URI.
	private static final String BY_ID = SipProfile.FIELD_ID + "=?";

	private DBAdapter.DatabaseHelper mOpenHelper;

	/**
	 * For a URI without an id, such as ACCOUNT_URI, the last segment is "accounts", which matches
	 * no row.
	 */
	private static String[] idOf(Uri uri) {
		return new String[] { uri.getLastPathSegment() };
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DBAdapter.DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection, BY_ID,
				idOf(uri), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = mOpenHelper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		// Built from the new row id whatever uri was passed; a failed insert returns -1, giving
		// .../accounts/-1.
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values, BY_ID,
				idOf(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(SipProfile.ACCOUNTS_TABLE_NAME, BY_ID,
				idOf(uri));
	}
}
