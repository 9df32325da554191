/*
 * Forwards error messages to the Android log under the given tag.
 */
package com.telvalin.talk.utils;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
