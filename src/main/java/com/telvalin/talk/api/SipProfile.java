/*
 * Holds one row of the accounts table and converts it both ways. getProfileFromDbId reads a row
 * through the content provider, and getDbContentValues turns the object back into column values
 * for an insert or update. The FIELD_ constants are the column names shared with the table schema
 * and the provider's projection.
 */
package com.telvalin.talk.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

public class SipProfile {

	public static final String AUTHORITY = "com.telvalin.talk.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	/**
	 * Base for per-row URIs: withAppendedId(ACCOUNT_ID_URI_BASE, 5) addresses the row with id 5.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse(ACCOUNT_URI + "/");

	public static final String FIELD_ID = "id";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REG_TIMEOUT = "reg_timeout";
	public static final String FIELD_RTP_PORT = "rtp_port";
	public static final String FIELD_KA_INTERVAL = "ka_interval";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_TRANSPORT = "transport";

	// Proxies are stored in one column, separated by this character.
	private static final String PROXIES_SEPARATOR = "|";

	/**
	 * -1 marks an account not yet stored. getDbContentValues then leaves the id out so the table
	 * assigns one, and a lookup that finds no row keeps it.
	 */
	public long id = -1;
	public String display_name, username, data, acc_id, reg_uri, realm, scheme;
	public String[] proxies;
	public int reg_timeout, rtp_port, ka_interval, datatype, transport;

	/**
	 * Never returns null: when the query finds no row, the result keeps id -1, which callers test.
	 * The projection must include id and every integer column, since createFromDb unboxes them.
	 */
	public static SipProfile getProfileFromDbId(Context ctxt, long accountId, String[] projection) {
		SipProfile account = new SipProfile();
		Cursor c = ctxt.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId),
				projection, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account.createFromDb(c);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	private void createFromDb(Cursor c) {
		ContentValues args = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, args);
		id = args.getAsLong(FIELD_ID);
		display_name = args.getAsString(FIELD_DISPLAY_NAME);
		username = args.getAsString(FIELD_USERNAME);
		data = args.getAsString(FIELD_DATA);
		acc_id = args.getAsString(FIELD_ACC_ID);
		reg_uri = args.getAsString(FIELD_REG_URI);
		realm = args.getAsString(FIELD_REALM);
		scheme = args.getAsString(FIELD_SCHEME);
		String proxy = args.getAsString(FIELD_PROXY);
		// The separator is escaped because TextUtils.split takes a regex, so "sip:a|sip:b" gives
		// {"sip:a", "sip:b"}.
		proxies = proxy == null ? null : TextUtils.split(proxy, "\\" + PROXIES_SEPARATOR);
		// These unbox, so a null in any integer column throws NullPointerException.
		reg_timeout = args.getAsInteger(FIELD_REG_TIMEOUT);
		rtp_port = args.getAsInteger(FIELD_RTP_PORT);
		ka_interval = args.getAsInteger(FIELD_KA_INTERVAL);
		datatype = args.getAsInteger(FIELD_DATATYPE);
		transport = args.getAsInteger(FIELD_TRANSPORT);
	}

	public ContentValues getDbContentValues() {
		ContentValues args = new ContentValues();
		if (id != -1) {
			args.put(FIELD_ID, id);
		}
		args.put(FIELD_DISPLAY_NAME, display_name);
		args.put(FIELD_USERNAME, username);
		args.put(FIELD_DATA, data);
		args.put(FIELD_ACC_ID, acc_id);
		args.put(FIELD_REG_URI, reg_uri);
		args.put(FIELD_REALM, realm);
		args.put(FIELD_SCHEME, scheme);
		// Joined with the separator createFromDb splits on, so a round trip keeps the list.
		args.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		args.put(FIELD_REG_TIMEOUT, reg_timeout);
		args.put(FIELD_RTP_PORT, rtp_port);
		args.put(FIELD_KA_INTERVAL, ka_interval);
		args.put(FIELD_DATATYPE, datatype);
		args.put(FIELD_TRANSPORT, transport);
		return args;
	}
}
