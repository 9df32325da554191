package com.telvalin.talk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.telvalin.talk.AppCase;
import com.telvalin.talk.R;
import com.telvalin.talk.api.SipProfile;
import com.telvalin.talk.db.DBProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

public class SplashTest extends AppCase {

	/**
	 * Each setting sits in a preferences file of its own name; mode 0 is MODE_PRIVATE.
	 */
	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, 0);
	}

	/**
	 * Marks both mobile and Wi-Fi as disconnected, so Splash.getNetwork reports false.
	 */
	private static void disconnect() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	@Test
	public void launchWithoutNetworkShowsVersionAndDialogWhoseOkCloses() throws Exception {
		disconnect();
		Activity splash = launch();
		assertEquals("Version:1.3.2", ((TextView) splash.findViewById(R.id.spversion)).getText().toString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Network Connection is ON"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity finishes after the click returns, so the looper runs until it does.
		assertTrue(await(splash::isFinishing));
	}

	@Test
	public void getNetworkFollowsTheConnection() {
		assertTrue(Splash.getNetwork(app()));
		disconnect();
		assertFalse(Splash.getNetwork(app()));
	}

	@Test
	public void firstLaunchStoresSettingsKeysAndDeviceValues() throws Exception {
		TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		// Fixed values let the stored locationname and imeinum be compared exactly.
		shadowOf(telephony).setNetworkCountryIso("de");
		shadowOf(telephony).setDeviceId("356938035643809");
		launch();
		assertEquals("127.0.0.1", prefs("opxmllink").getString("opxmllink", ""));
		assertEquals(Splash.METHOD_NAME, prefs("method_name").getString("method_name", ""));
		// Several files differ from their key, e.g. file key holds webkey and counrtkey holds
		// save_country_key.
		assertEquals(Splash.brand_key, prefs("key").getString("webkey", ""));
		assertEquals(Splash.country_key, prefs("counrtkey").getString("save_country_key", ""));
		assertEquals(Splash.versionNum_key, prefs("versionkey").getString("save_version_key", ""));
		assertEquals("de", prefs("locationname").getString("locationname", ""));
		assertEquals("1.3.2", prefs("versionnum").getString("versionnum", ""));
		assertEquals("356938035643809", prefs("imeinum").getString("imeinum", ""));
		assertTrue(new File(app().getFilesDir(), "abc.txt").exists());
	}

	@Test
	public void twoLaunchesRequestOneShortcutToSplash() throws Exception {
		launch();
		launch();
		// Counting install-shortcut broadcasts over both launches shows that the second launch
		// does not ask again.
		List<Intent> shortcuts = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).toList();
		assertEquals(1, shortcuts.size());
		assertEquals("MoSIP", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Splash.class.getName(), target.getComponent().getClassName());
	}

	@Test
	public void keysAreReadFromTheirOwnPreferences() throws Exception {
		// With the link already stored, the launch takes country_key from the counrtkey file,
		// replacing the value set by pointAtServer.
		prefs("opxmllink").edit().putString("opxmllink", "127.0.0.1").commit();
		prefs("counrtkey").edit().putString("save_country_key", "stored").commit();
		launch();
		assertEquals("stored", Splash.country_key);
	}

	@Test
	public void launchWithoutAccountOpensRegistration() throws Exception {
		launch();
		Activity screen = open(nextStarted());
		assertTrue(screen instanceof UserInfoActivity);
		assertEquals("Registration", ((TextView) screen.findViewById(R.id.con_add_settings)).getText().toString());
		assertEquals("Enter Username",
				((TextView) screen.findViewById(R.id.screen_identity_editText_username)).getHint().toString());
	}

	@Test
	public void launchWithAccountUpdatesItFromTheServerAndOpensHome() throws Exception {
		// Display name 11 is accepted by the server, and the old host is replaced by the server's
		// address.
		storeAccount("11", "555<sip:alice@old.invalid>");
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("caller_id", "Alice").commit();
		launch();
		assertEquals(SipHome.class.getName(), nextStarted().getComponent().getClassName());
		SipProfile account = SipProfile.getProfileFromDbId(app(), 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals(900, account.reg_timeout);
		assertEquals(4010, account.rtp_port);
		assertEquals(15, account.ka_interval);
		assertEquals("sip:127.0.0.1", account.reg_uri);
		assertEquals("Alice <sip:alice@127.0.0.1>", account.acc_id);
		assertArrayEquals(new String[] { "sip:127.0.0.2" }, account.proxies);
		assertEquals("127.0.0.2", prefs("bridgeip").getString("bridgeip", ""));
	}

	@Test
	public void launchUsesDefaultsForEmptyServerValuesAndOpensUserInfoWhenTheUpdateFails() throws Exception {
		storeAccount("11", "555<sip:alice@old.invalid>");
		// The reply for brand key bare carries empty values, so the account falls back to 1800,
		// 4000 and 5.
		Splash.brand_key = "bare";
		launch();
		assertEquals(SipHome.class.getName(), nextStarted().getComponent().getClassName());
		SipProfile account = SipProfile.getProfileFromDbId(app(), 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		assertEquals(1800, account.reg_timeout);
		assertEquals(4000, account.rtp_port);
		assertEquals(5, account.ka_interval);

		// Changing the stored webkey, not the static field, shows the launch reads the key from
		// preferences; this key's reply makes the update fail.
		prefs("key").edit().putString("webkey", "badtimeout").commit();
		launch();
		assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void launchWithRefusedAccountOpensUserInfo() throws Exception {
		// Display name 99 is refused, and Splash.status keeps the server's status 4.
		storeAccount("99", "555<sip:alice@old.invalid>");
		launch();
		assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(4, Splash.status);
	}
}
