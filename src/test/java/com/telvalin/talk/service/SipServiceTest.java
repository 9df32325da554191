/*
 * Checks that saving on the settings screen unregisters the stored account and stops the SIP
 * service, which registered row 1 when it was created.
 */
package com.telvalin.talk.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvalin.talk.AppCase;
import com.telvalin.talk.R;
import com.telvalin.talk.ui.UserInfoActivity;
import com.telvalin.talk.ui.dialpad.DialerFragment;

import org.junit.Test;

public class SipServiceTest extends AppCase {

	@Test
	public void savingSettingsUnregistersTheAccountAndStopsTheService() throws Exception {
		storeAccount("11", "5551234<sip:alice@127.0.0.1>");
		launch();
		open(nextStarted());
		// The binder appears only after the dialer fragment's bind has connected, so the looper
		// runs until then.
		SipService service = await(() -> DialerFragment.service == null ? null
				: ((SipService.SipBinder) DialerFragment.service).getService());
		assertTrue(service.registered.contains(1));

		open(new Intent(app(), UserInfoActivity.class)).findViewById(R.id.screen_btnsubmit).performClick();
		assertTrue(await(() -> shadowOf(service).isStoppedBySelf()));
		assertTrue(service.registered.isEmpty());
	}
}
