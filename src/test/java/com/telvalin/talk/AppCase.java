/*
 * Base for the Robolectric tests: it holds one ProvisioningServer, created with the class, and
 * points Splash's static settings at it before each test. It also offers helpers to launch
 * screens, run the main looper until a condition holds, fill the login form and store an account
 * row.
 */
package com.telvalin.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvalin.talk.api.SipProfile;
import com.telvalin.talk.ui.Splash;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.ProvisioningServer;

// Runs the app with the provisioning server stand-in on loopback as the server it asks.
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	protected static final ProvisioningServer server = startServer();
	/**
	 * Captured at class load, so each test restores the original keys even after an earlier test
	 * reassigned them.
	 */
	private static final String BRAND_KEY = Splash.brand_key, COUNTRY_KEY = Splash.country_key;

	private static ProvisioningServer startServer() {
		try {
			return new ProvisioningServer(0, "stubs/brands.properties");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// The first launch stores these as the server settings.
	@Before
	public void pointAtServer() {
		Splash.userSettings_httpLink = "127.0.0.1";
		Splash.METHOD_NAME = String.valueOf(server.getPort());
		Splash.brand_key = BRAND_KEY;
		Splash.country_key = COUNTRY_KEY;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Starts the app as the launcher does.
	protected static Activity launch() throws Exception {
		return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	protected static Activity open(Intent intent) throws Exception {
		// setup() creates, starts and resumes the activity before it is returned.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	protected static Intent nextStarted() throws Exception {
		// Each call takes the intent off Robolectric's queue of started activities, so the next
		// call sees a later one.
		return await(() -> shadowOf(app()).getNextStartedActivity());
	}

	// Lets the main looper run until probe gives a value other than null or false.
	protected static <T> T await(Callable<T> probe) throws Exception {
		// 200 rounds of 50 ms allow about ten seconds before the AssertionError.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.call();
			// A Boolean probe counts as done only when true.
			if (value != null && !value.equals(false)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	// Fills the user info screen's username, password and phone.
	protected static void enter(Activity screen, String username, String password, String phone) {
		((TextView) screen.findViewById(R.id.screen_identity_editText_username)).setText(username);
		((TextView) screen.findViewById(R.id.screen_identity_editText_password)).setText(password);
		((TextView) screen.findViewById(R.id.screen_identity_editText_phone)).setText(phone);
	}

	/**
	 * Inserted without an id, so in an empty table it becomes row 1, the row the tests read back.
	 */
	protected static void storeAccount(String pin, String accId) {
		SipProfile account = new SipProfile();
		account.display_name = pin;
		account.username = "alice";
		account.data = "secret";
		account.acc_id = accId;
		account.reg_uri = "sip:old.invalid";
		app().getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
	}
}
