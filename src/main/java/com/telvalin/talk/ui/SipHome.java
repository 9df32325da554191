/*
 * Home screen hosting the dialer fragment; the saved-state check keeps a recreated activity from
 * adding a second copy.
 */
package com.telvalin.talk.ui;

import android.app.Activity;
import android.os.Bundle;

import com.telvalin.talk.ui.dialpad.DialerFragment;

public class SipHome extends Activity {

	public static boolean home_status = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(new DialerFragment(), "dialer").commit();
		}
	}
}
