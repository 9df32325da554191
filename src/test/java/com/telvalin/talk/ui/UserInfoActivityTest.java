/*
 * Tests the registration and settings screen. A successful registration stores the server's values
 * in preferences and in the account row, and refusals show a message and re-enable Save. A stored
 * account fills the form, the show-password box toggles masking, and Cancel or Back close the
 * screen.
 */
package com.telvalin.talk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvalin.talk.AppCase;
import com.telvalin.talk.R;
import com.telvalin.talk.api.SipProfile;
import com.telvalin.talk.db.DBProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;

public class UserInfoActivityTest extends AppCase {

	// The registration screen that a first launch reaches.
	private static Activity registration() throws Exception {
		launch();
		return open(nextStarted());
	}

	private static Activity userInfo() throws Exception {
		// Opens the screen directly, without the splash launch that registration() goes through.
		return open(new Intent(app(), UserInfoActivity.class));
	}

	private static TextView view(Activity screen, int id) {
		return (TextView) screen.findViewById(id);
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	@Test
	public void registrationStoresTheServerValuesAndOpensHome() throws Exception {
		Activity screen = registration();
		enter(screen, "alice", "secret", "5551234");
		view(screen, R.id.screen_btnsubmit).performClick();
		assertEquals(SipHome.class.getName(), nextStarted().getComponent().getClassName());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// Each pair is a default-preferences key and the value the reply for the default brand key
		// should leave there.
		String[][] stored = { { "ptime", "20" }, { "vpn", "on" }, { "newkey", "n1" }, { "oldkey", "o1" },
				{ "key", "k1" }, { "pref", "00" }, { "sprt", "5060" }, { "rtrp", "4010" }, { "rereg", "900" } };
		for (String[] pref : stored) {
			assertEquals(pref[1], prefs.getString(pref[0], ""));
		}
		SipProfile account = SipProfile.getProfileFromDbId(app(), 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals("alice", account.username);
		assertEquals("secret", account.data);
		assertEquals("sip:127.0.0.1", account.reg_uri);
		assertEquals("5551234<sip:alice@127.0.0.1>", account.acc_id);
		assertArrayEquals(new String[] { "sip:127.0.0.2" }, account.proxies);
		assertEquals(900, account.reg_timeout);
	}

	@Test
	public void refusedRegistrationsSayWhyEnableSaveAgainAndCloseTheProgress() throws Exception {
		Activity screen = registration();
		TextView save = view(screen, R.id.screen_btnsubmit);
		// The empty password is reported at once, without running the looper.
		enter(screen, "alice", "", "5551234");
		save.performClick();
		assertEquals("Please enter the credentials", alert());

		enter(screen, "alice", "secret", "5551234");
		// Opening and closing a socket yields a local port with no listener, so a request there
		// gets no answer.
		DatagramSocket closed = new DatagramSocket();
		closed.close();
		// Each row is a brand key, a port list and the expected alert. The closed port, where
		// DataParsing finds no answer and returns 3, gives Server Error3.
		String[][] refusals = { { "closedbrand", Splash.METHOD_NAME, "Inactive Dialer" },
				{ "nobrand", Splash.METHOD_NAME, "Wrong Brandpin" },
				{ Splash.brand_key, String.valueOf(closed.getLocalPort()), "Server Error3" } };
		for (String[] refusal : refusals) {
			Splash.brand_key = refusal[0];
			Splash.METHOD_NAME = refusal[1];
			save.performClick();
			// Save stays disabled while a request runs, so waiting for it to be enabled waits for
			// the reply.
			await(save::isEnabled);
			assertEquals(refusal[2], alert());
		}

		// A refusal that comes after Cancel still closes the progress dialog.
		Splash.brand_key = "nobrand";
		Splash.METHOD_NAME = String.valueOf(server.getPort());
		save.performClick();
		// Taken right after Save, so this is the progress dialog of this request.
		Dialog progress = ShadowDialog.getLatestDialog();
		view(screen, R.id.screen_btncancel).performClick();
		await(() -> !progress.isShowing());
	}

	@Test
	public void settingsShowTheStoredAccount() throws Exception {
		storeAccount("11", "5551234<sip:alice@127.0.0.1>");
		Activity screen = userInfo();
		assertEquals("Settings", view(screen, R.id.con_add_settings).getText().toString());
		assertEquals("alice", view(screen, R.id.screen_identity_editText_username).getText().toString());
		assertEquals("secret", view(screen, R.id.screen_identity_editText_password).getText().toString());
		assertEquals("5551234", view(screen, R.id.screen_identity_editText_phone).getText().toString());
	}

	@Test
	public void showPasswordShowsItInClearAndHidesItAgain() throws Exception {
		Activity screen = userInfo();
		CheckBox box = (CheckBox) screen.findViewById(R.id.screen_identity_checkBox_showPassword);
		TextView password = view(screen, R.id.screen_identity_editText_password);
		box.performClick();
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The button image switches between checkbox_active and checkbox_normal with each click.
		assertEquals(R.drawable.checkbox_active, shadowOf(box.getButtonDrawable()).getCreatedFromResId());
		box.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.checkbox_normal, shadowOf(box.getButtonDrawable()).getCreatedFromResId());
	}

	@Test
	public void cancelAndBackClose() throws Exception {
		Activity screen = userInfo();
		view(screen, R.id.screen_btncancel).performClick();
		assertTrue(screen.isFinishing());
		screen = userInfo();
		// Back goes straight to the activity and closes it just as Cancel does.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
