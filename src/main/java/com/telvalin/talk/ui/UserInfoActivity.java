/*
 * Shows a login screen where the user enters a username, a password and a phone number, then
 * registers them with a server and saves them as the SIP account with database id 1. onCreate
 * loads that stored profile to fill in the fields, and copies saved connection settings from
 * shared preferences into static fields of Splash. Save calls buildAccount, which checks the input
 * and starts getAccount_details. That task's background call writes a status code into the static
 * status field. On status 5, setProfileAccount fills the profile from DataParsing's static fields,
 * the profile is inserted or updated, and the screen returns to SipHome.
 */
package com.telvalin.talk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telvalin.talk.Iconstants.DataParsing;
import com.telvalin.talk.R;
import com.telvalin.talk.api.SipProfile;
import com.telvalin.talk.db.DBProvider;
import com.telvalin.talk.ui.dialpad.DialerFragment;
import com.telvalin.talk.utils.PreferencesProviderWrapper;

public class UserInfoActivity extends Activity {

	/**
	 * Result code of the last registration attempt. It is seeded from Splash.status in onCreate
	 * and overwritten by the background call before onPostExecute reads it.
	 */
	private static int status = 0;

	private EditText mEtbrandpin;
	private EditText mEtUsername;
	private EditText mEtPassword;
	private EditText mEtPhone;
	private CheckBox mshowPassword;
	private TextView tv_version;
	private Button titleButton;
	private SipProfile account;
	private Button saveButton;
	private InputMethodManager mInputMethodManager;
	private String brandpin;
	private String username;
	private String password;
	private String callId;

	private SharedPreferences sp;
	private SharedPreferences sp_webmethod;
	private SharedPreferences sp_brandkey;
	private SharedPreferences sp_carrierkey;
	private SharedPreferences sp_countrykey;
	private SharedPreferences sp_imeikey;
	private SharedPreferences sp_versionkey;
	private SharedPreferences bridgeip;

	/**
	 * Set true in onCreate and false on Cancel or Back. onPostExecute reads it to decide whether
	 * to leave the screen and whether to show alerts.
	 */
	private static boolean is_screen_active = false;
	/**
	 * Set true on every Save press and never cleared in this class.
	 */
	public static boolean reg_bal = false;

	private PreferencesProviderWrapper prefProviderWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		status = Splash.status;
		is_screen_active = true;

		mInputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Reads the profile stored under database id 1. An id of -1 is treated below as no stored
		// account: the fields then get hints instead of saved values, and on success a new row is
		// inserted instead of updated.
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		mEtbrandpin = (EditText) findViewById(R.id.screen_identity_editText_brandpin);
		mEtUsername = (EditText) findViewById(R.id.screen_identity_editText_username);
		mEtPassword = (EditText) findViewById(R.id.screen_identity_editText_password);
		mEtPhone = (EditText) findViewById(R.id.screen_identity_editText_phone);
		mshowPassword = (CheckBox) findViewById(R.id.screen_identity_checkBox_showPassword);
		tv_version = (TextView) findViewById(R.id.tv_login_version);
		titleButton = (Button) findViewById(R.id.con_add_settings);

		if (account.id != -1) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}

		sp = getApplicationContext().getSharedPreferences("opxmllink",
				Context.MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences(
				"method_name", Context.MODE_PRIVATE);

		sp_brandkey = getApplicationContext().getSharedPreferences("key",
				Context.MODE_PRIVATE);

		sp_countrykey = getApplicationContext().getSharedPreferences(
				"counrtkey", Context.MODE_PRIVATE);

		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey",
				Context.MODE_PRIVATE);

		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey",
				Context.MODE_PRIVATE);

		sp_versionkey = getApplicationContext().getSharedPreferences(
				"versionkey", Context.MODE_PRIVATE);

		// Copies the saved server link, method name and keys into Splash's static fields. The link
		// and method name are what the registration call receives, and a missing entry becomes an
		// empty string.
		Splash.userSettings_httpLink = sp.getString("opxmllink", "");
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");

		// The SOAP action is the method name itself.
		Splash.SOAP_ACTION = Splash.METHOD_NAME;

		Splash.brand_key = sp_brandkey.getString("webkey", "").trim();

		Splash.country_key = sp_countrykey.getString("save_country_key", "")
				.trim();

		Splash.isp_key = sp_carrierkey.getString("save_carrier_key", "").trim();

		Splash.imei_key = sp_imeikey.getString("save_imei_key", "").trim();
		Splash.versionNum_key = sp_versionkey
				.getString("save_version_key", "").trim();

		// If the package lookup fails, the version label keeps its layout text.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			tv_version.setText("Version:" + pinfo.versionName);

		} catch (Exception e) {

		}

		mshowPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mshowPassword
									.setButtonDrawable(R.drawable.checkbox_active);
							// Variation without the text class, so the password is shown in clear
							mEtPassword
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							mshowPassword
									.setButtonDrawable(R.drawable.checkbox_normal);
							mEtPassword
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});

		Button bt = (Button) findViewById(R.id.screen_btncancel);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel clears SipHome.home_status and the active flag before finishing, like
				// onBackPressed.
				SipHome.home_status = false;
				is_screen_active = false;
				finish();
			}
		});

		TextView textView = (TextView) findViewById(R.id.version);

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			textView.setText("Version : " + pinfo.versionName);

		} catch (Exception e) {

		}
		saveButton = (Button) findViewById(R.id.screen_btnsubmit);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before validation, so any alert is not covered by it.
				reg_bal = true;
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(
							mEtbrandpin.getWindowToken(), 0);
				}

				buildAccount();

			}
		});
	}

	@Override
	public void onBackPressed() {
		is_screen_active = false;
		SipHome.home_status = false;
		finish();
	}

	private void buildAccount() {
		// The brand pin is always "11", whatever the brand pin field holds. setProfileAccount
		// stores it as display_name.
		brandpin = "11";
		// Every space is removed, not only those at the ends; for example " bo b " becomes "bob".
		username = mEtUsername.getText().toString().trim().replace(" ", "");
		password = mEtPassword.getText().toString().trim().replace(" ", "");
		callId = mEtPhone.getText().toString().trim().replace(" ", "");

		// Whitespace-only input ends up empty after stripping, so it is caught here as missing
		// credentials.
		if (username.trim().length() == 0 || password.length() == 0) {
			new AlertDialog.Builder(this)
					.setTitle("ALERT")
					.setMessage(" Please enter the credentials ").show();
		} else {
			if (username.contains(" ")) {
				new AlertDialog.Builder(this).setTitle("ALERT")
						.setMessage("Please enter the valid credentials")
						.show();
			} else {

				new getAccount_details().execute();
			}
		}
	}

	/**
	 * Runs the registration call on a background thread. Save stays disabled and a progress dialog
	 * shows until onPostExecute handles the returned status.
	 */
	private class getAccount_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			saveButton.setEnabled(false);
			// Clears the cached balance and reloads profile 1, so the insert-or-update choice uses
			// the account's current state.
			DataParsing.balance = "";
			account = SipProfile.getProfileFromDbId(UserInfoActivity.this, 1,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			progressDialog = ProgressDialog.show(UserInfoActivity.this, null,
					"Registering ...", false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Set before the call so Splash.status_opxml marks this attempt as coming from
				// this screen.
				Splash.status_opxml = 11;
				// status is static and shared with Splash; if the call throws, it is set to 3, a
				// server error, so that onPostExecute does not act on an earlier value.
				status = DataParsing.setOpxmlUDP(
						Splash.userSettings_httpLink,
						Splash.METHOD_NAME,
						(account != null) ? account.display_name : null,
						getApplicationContext());
			} catch (Exception e) {
				System.out.println("Exception in Reading the Opxml UserInfo");
				status = 3;

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Only status 5 saves the profile; any other value leaves the stored account untouched,
			// re-enables Save and, while the screen is showing, shows an error.
			if (status == 5) {
				// Must run before the database write, because it fills in the fields that
				// getDbContentValues stores.
				setProfileAccount();

				// Id -1 adds a new row; any other id overwrites the existing row addressed by that
				// id.
				if (account.id == -1) {
					getContentResolver().insert(SipProfile.ACCOUNT_URI,
							account.getDbContentValues());
				} else {
					getContentResolver().update(
							ContentUris.withAppendedId(
									SipProfile.ACCOUNT_ID_URI_BASE,
									account.id),
							account.getDbContentValues(), null, null);
				}

				try {
					// While the screen is showing, success goes back to SipHome. In both branches
					// the dialog is dismissed, and a failure there is only printed.
					if (is_screen_active) {
						close();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
					}

				} catch (Exception e) {
					System.out.println("Error displaying progress first");
				}
			} else {

				// Status 111 and a screen already left show nothing, but Save is enabled again and the
				// progress dialog closed; every status other than 2 and 3 is reported as "Wrong Brandpin".
				if (is_screen_active && status != 111) {

					String msg = "Wrong Brandpin";
					if (status == 3) {
						msg = "Server Error3";
					}

					if (status == 2) {
						msg = "Inactive Dialer";
					}

					try {
						new AlertDialog.Builder(UserInfoActivity.this).setTitle("ALERT")
								.setMessage(msg).show();
					} catch (Exception e) {
						Log.e("UserInfoActivity", "Error in alert first");
					}
				}
				saveButton.setEnabled(true);

				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					System.out.println("Error displaying progress wrong");
				}
			}
		}
	}

	/**
	 * Copies server settings from DataParsing into app preferences and into the profile, using
	 * defaults for empty values. Every value except en_pref is trimmed. A non-numeric rereg or
	 * keep value makes parseInt throw.
	 */
	private void setProfileAccount() {

		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		prefProviderWrapper.setPreferenceStringValue("ptime",
				DataParsing.size.trim());
		prefProviderWrapper.setPreferenceStringValue("vpn",
				DataParsing.vpn.trim());
		prefProviderWrapper.setPreferenceStringValue("newkey",
				DataParsing.newkey.trim());
		prefProviderWrapper.setPreferenceStringValue("en_pref",
				DataParsing.en_pref);

		prefProviderWrapper.setPreferenceStringValue("pref",
				DataParsing.prefix.trim());
		prefProviderWrapper.setPreferenceStringValue("oldkey",
				DataParsing.oldkey.trim());
		prefProviderWrapper.setPreferenceStringValue("key",
				DataParsing.key.trim());

		// An empty or absent sprt falls back to "2635".
		if (DataParsing.sprt != null && DataParsing.sprt.length() != 0) {
			prefProviderWrapper
					.setPreferenceStringValue("sprt", DataParsing.sprt.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
		}

		// Falls back to RTP port 4000 when the server gives none; a non-numeric value makes parseInt
		// throw.
		if (DataParsing.rtrp.trim().length() != 0) {
			prefProviderWrapper.setPreferenceStringValue("rtrp",
					DataParsing.rtrp.trim());
			account.rtp_port = Integer
					.parseInt(DataParsing.rtrp.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
			account.rtp_port = 4000;
		}

		account.display_name = brandpin;
		account.username = username;
		account.data = password;

		// An empty rereg gives a registration timeout of 1800, which is both stored and set on the
		// account.
		if (DataParsing.rereg.trim().length() != 0) {

			prefProviderWrapper.setPreferenceStringValue("rereg",
					DataParsing.rereg.trim());

			account.reg_timeout = Integer
					.parseInt(DataParsing.rereg.trim());
		} else {
			prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
			account.reg_timeout = 1800;
		}

		// Keep-alive goes only on the account, not into preferences. It is 5 when the server sends
		// none.
		if (DataParsing.keep.trim().length() != 0) {
			account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
		} else {
			account.ka_interval = 5;
		}
		account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
		String[] serverParts = account.reg_uri.split(":");
		account.acc_id = callId + "<sip:" + Uri.encode(username) + "@"
				+ serverParts[1].trim() + ">";
		account.realm = "*";
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 0;

		// Only a vpn value of "on", in any letter case, routes through the ip as an outbound
		// proxy; otherwise there is none.
		if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
			account.proxies = new String[] { "sip:" + DataParsing.ip.trim() };
		} else {
			account.proxies = null;
		}

		// The bridge IP is stored without trimming, unlike the preference values above.
		bridgeip = getApplicationContext().getSharedPreferences("bridgeip",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor save_bridgeip = bridgeip.edit();
		save_bridgeip.putString("bridgeip", DataParsing.ip);
		save_bridgeip.commit();

		// For an existing account with the service bound, registration of account 1 is turned off
		// and the SIP stack stopped, so it restarts with the new settings. A RemoteException is
		// printed and the next step still runs.
		if (account.id != -1) {
			if (DialerFragment.service != null) {

				try {
					DialerFragment.service.setAccountRegistration(1, 0);

				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				try {
					DialerFragment.service.sipStop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		// Flags the call log for a reload.
		prefProviderWrapper.setPreferenceBooleanValue("callLog_refresh", true);

	}

	/**
	 * CLEAR_TOP reuses an existing SipHome in the task, finishing the activities above it, instead
	 * of stacking a new one.
	 */
	private void close() {
		Intent intent = new Intent(this, SipHome.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	private void updateDescriptions() {
		mEtbrandpin.setHint("Enter Brand Pin");
		mEtUsername.setHint("Enter Username");
		mEtPassword.setHint("Enter Password");
		mEtPhone.setHint("Enter Phone Number");
		titleButton.setText("Registration");

	}

	/**
	 * The phone field shows the text before the first "<" of acc_id; for example
	 * "555<sip:bob@host>" gives "555". An empty prefix leaves a hint instead.
	 */
	private void updateDataBaseDescriptions() {
		mEtbrandpin.setText(account.display_name);
		mEtUsername.setText(account.username);
		mEtPassword.setText(account.data);

		titleButton.setText("Settings");

		String callid = account.acc_id.substring(0, account.acc_id.indexOf("<"));
		if (callid != null && callid.length() > 0) {
			mEtPhone.setText(callid);
		} else {
			mEtPhone.setHint("Enter Phone Number");
		}

	}

}
