/*
 * Runs the launch screen. It checks connectivity, seeds and loads server settings and keys from
 * several SharedPreferences files into static fields, and gathers country, carrier, device id and
 * app version. A background thread then calls DataParsing.setOpxmlUDP for the account's server
 * settings. A status of 5 copies those settings into SIP account 1 through the content resolver
 * and opens SipHome. A missing account after three seconds, another status or an exception opens
 * UserInfoActivity, unless alert_status is set or backbutton_status (raised by onBackPressed and
 * onPause) shows the user has left.
 */
package com.telvalin.talk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.telvalin.talk.Iconstants.DataParsing;
import com.telvalin.talk.R;
import com.telvalin.talk.api.SipProfile;
import com.telvalin.talk.db.DBAdapter;
import com.telvalin.talk.db.DBProvider;
import com.telvalin.talk.utils.GetLocation;
import com.telvalin.talk.utils.Log;
import com.telvalin.talk.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Splash extends Activity {
	/**
	 * Result of the last server request, where 5 means success. It starts at 5, but saveAccount
	 * overwrites it before the thread reads it, and an exception there sets it to 3.
	 */
	public static int status = 5;
	/**
	 * Set to 22 when the screen opens and to 11 just before the server request; this class never
	 * reads it.
	 */
	public static int status_opxml = 11;

	public static String BAL_SOAP_ACTION = "Seagull";
	public static String BAL_METHOD_NAME = "Seagull";

	public static String SOAP_ACTION = "Mnjueriw";
	/**
	 * Compiled default for the server link. On first run it is stored under 'opxmllink', and every
	 * start reloads this field from that stored value.
	 */
	public static String userSettings_httpLink = "203.0.113.10";
	public static String NAMESPACE = "203.0.113.10";
	/**
	 * Default web method. It is stored under 'method_name' on first run and reloaded into this
	 * field and SOAP_ACTION on every start.
	 */
	public static String METHOD_NAME = "15201;16200";
	/**
	 * Default keys, each written to its own preferences file on first run and then reloaded and
	 * trimmed, so a stored value wins over these literals.
	 */
	public static String brand_key = "hdpawr";
	public static String country_key = "bqankjqr";
	public static String isp_key = "nnnqyucv";
	public static String imei_key = "vxdfkaae";
	public static String versionNum_key = "vhgguyhn";
	public static int totalAccounts;
	public static String Osversion_key = "vwdjqtak";
	/**
	 * Device details filled in by onCreate and getLocationname. For country and isp, the fallbacks
	 * are the text 'null', 'Wifi' or 'wifi' rather than Java null.
	 */
	public static String country = "", isp = "", imei = "", versionNum = "", osversionNum = "";
	private SipProfile account = null;
	private SharedPreferences sp, sp_brandkey, sp_webmethod, sp_countrykey, sp_carrierkey, sp_imeikey;
	private SharedPreferences sp_shortcut_app, sp_locationname, sp_ispname;
	private SharedPreferences sp_imeinum, sp_versionnum, bridgeip, sp_versionkey;
	private PreferencesProviderWrapper prefProviderWrapper;
	private DBAdapter database;
	/**
	 * backbutton_status becomes true once the user leaves and stops the worker thread from
	 * navigating. In the thread's finally block, alert_status chooses the error dialog over
	 * UserInfoActivity.
	 */
	private boolean backbutton_status = false, alert_status = false;
	GetLocation gps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		status_opxml = 22;
		backbutton_status = false;
		// Shows the installed version name; if the lookup fails, the label keeps its layout text.
		TextView textView = (TextView) findViewById(R.id.spversion);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			textView.setText("Version:" + pinfo.versionName);
			textView.setTextColor(Color.BLACK);
		} catch (Exception e) {
		}
		osversionNum = android.os.Build.VERSION.RELEASE;
		// Loads the account with database id 1; the worker thread compares its id with -1 to
		// decide whether an account exists.
		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);

		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());

		// Flags the call log for refresh and clears the stored call total on every launch.
		prefProviderWrapper.setPreferenceBooleanValue("callLog_refresh", true);
		prefProviderWrapper.setPreferenceStringValue("totalCalls", "");

		try {

			// With neither mobile nor Wi-Fi connecting, this shows a blocking error and returns
			// before any settings load or the thread starts; pressing OK finishes the activity.
			ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			is3g = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			isWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

			if (!is3g && !isWifi) {
				showDialogError("Please make sure your Network Connection is ON ");
				return;
			}

		} catch (Exception ex) {
			// If the check itself throws, the same dialog appears but startup continues, so is3g
			// and isWifi keep whatever values were set before the throw.
			showDialogError("Please make sure your Network Connection is ON ");
		}

		// Each value lives in its own private preferences file under its own key, so every file
		// name and key pair below must match where the value is read back.
		sp = getApplicationContext().getSharedPreferences("opxmllink", Context.MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences("method_name", Context.MODE_PRIVATE);
		sp_brandkey = getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
		sp_countrykey = getApplicationContext().getSharedPreferences("counrtkey", Context.MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey", Context.MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey", Context.MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences("versionkey", Context.MODE_PRIVATE);
		sp_shortcut_app = getApplicationContext().getSharedPreferences("appshortcut", Context.MODE_PRIVATE);
		sp_locationname = getApplicationContext().getSharedPreferences("locationname", Context.MODE_PRIVATE);
		sp_ispname = getApplicationContext().getSharedPreferences("ispname", Context.MODE_PRIVATE);
		sp_imeinum = getApplicationContext().getSharedPreferences("imeinum", Context.MODE_PRIVATE);
		sp_versionnum = getApplicationContext().getSharedPreferences("versionnum", Context.MODE_PRIVATE);
		// Runs before the first-run check and keeps its own once-only flag in 'appshortcut'.
		createshortcut();

		String opxmllink = sp.getString("opxmllink", "");

		// First run: store the default server settings and keys
		if (opxmllink.length() == 0 || opxmllink.equals("http://")) {
			SharedPreferences.Editor save_link = sp.edit();
			save_link.putString("opxmllink", userSettings_httpLink);
			save_link.commit();

			SharedPreferences.Editor save_method = sp_webmethod.edit();
			save_method.putString("method_name", METHOD_NAME);
			save_method.commit();

			SharedPreferences.Editor save_key = sp_brandkey.edit();
			save_key.putString("webkey", brand_key);
			save_key.commit();

			SharedPreferences.Editor save_country_key = sp_countrykey.edit();
			save_country_key.putString("save_country_key", country_key);
			save_country_key.commit();

			SharedPreferences.Editor save_carrier_key = sp_carrierkey.edit();
			save_carrier_key.putString("save_carrier_key", isp_key);
			save_carrier_key.commit();

			SharedPreferences.Editor save_imei_key = sp_imeikey.edit();
			save_imei_key.putString("save_imei_key", imei_key);
			save_imei_key.commit();

			SharedPreferences.Editor save_version_key = sp_versionkey.edit();
			save_version_key.putString("save_version_key", versionNum_key);
			save_version_key.commit();

		}
		// Reloads from storage on every start so stored values override the literals; SOAP_ACTION
		// is made equal to the method name.
		userSettings_httpLink = sp.getString("opxmllink", "");

		METHOD_NAME = sp_webmethod.getString("method_name", "");
		SOAP_ACTION = METHOD_NAME;

		// The getString default is the current field value, so a missing key keeps the compiled
		// key; trim removes stray whitespace.
		brand_key = sp_brandkey.getString("webkey", brand_key);
		brand_key = brand_key.trim();

		country_key = sp_countrykey.getString("save_country_key", country_key);
		country_key = country_key.trim();

		isp_key = sp_carrierkey.getString("save_carrier_key", isp_key);
		isp_key = isp_key.trim();

		imei_key = sp_imeikey.getString("save_imei_key", imei_key);
		imei_key = imei_key.trim();

		versionNum_key = sp_versionkey.getString("save_version_key", versionNum_key);
		versionNum_key = versionNum_key.trim();

		try {
			// Creates or truncates this private file and writes one zero byte; a failure is only
			// printed.
			FileOutputStream fos = openFileOutput("abc.txt", Context.MODE_PRIVATE);
			fos.write(0);
			fos.close();
		} catch (Exception localException) {
			System.out.println("exception in ustate");
		}

		// Must come after the connectivity check, because getLocationname reads is3g.
		getLocationname();

		try {
			TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception falls back to the fixed id '00000'.
			imei = mngr.getDeviceId();
		} catch (Exception e) {
			imei = "00000";
			Log.e("Splash", "Impossible to find imei !!");
		}

		try {
			Context context = getApplicationContext();
			// Falls back to a fixed version string when the package lookup fails.
			versionNum = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionNum = "1.3.2";
			Log.e("Splash", "Impossible to find version of current package !!");
		}

		// Stores the device id and version, each in its own preferences file.
		SharedPreferences.Editor save_imei = sp_imeinum.edit();
		save_imei.putString("imeinum", imei);
		save_imei.commit();

		SharedPreferences.Editor save_version = sp_versionnum.edit();
		save_version.putString("versionnum", versionNum);
		save_version.commit();

		// Clears the shared balance text before a new server round trip.
		DataParsing.balance = "";

		// The blocking server request runs off the main thread. Activity starts and finish are
		// called from here, while dialogs are posted to the UI thread.
		new Thread() {
					int wait = 0;

					public void run() {

						try {

							// Without an account, wait up to 3 seconds and skip the server request
							while (true) {
								// Polls every 100 ms for at most 3000 ms, which is 30 sleeps. On
								// timeout it returns, and the finally block then opens
								// UserInfoActivity, because the id is still -1 and the user has
								// not left.
								if (account.id == -1) {
									if (wait < 3000) {
										sleep(100);
										wait = wait + 100;
									} else {
										return;
									}
								} else {

									break;
								}

							}

							// Makes the server call and, on status 5, writes the returned settings
							// into the account.
							saveAccount();

							// Sets UserInfoActivity.reg_bal before SipHome opens.
							if (status == 5 && !backbutton_status) {

								UserInfoActivity.reg_bal = true;
								Intent home = new Intent(Splash.this, SipHome.class);
								startActivity(home);
								finish();
							}
						} catch (Exception e) {
							// failures are handled in the finally block
						} finally {
							// Empty branch: either SipHome was already opened (id set and status
							// 5) or the user left. Example: status 3 after a failed call, with the
							// screen still shown and alert_status false, leads to
							// UserInfoActivity.
							if ((account.id != -1 && status == 5) || (backbutton_status)) {

							} else if (!alert_status) {
								Intent home = new Intent(Splash.this, UserInfoActivity.class);
								startActivity(home);
								finish();
							} else {

								{
									// Dialogs need the UI thread, and the back flag is checked
									// again there because the user may have left in the meantime.
									Splash.this.runOnUiThread(new Runnable() {
										public void run() {
											if (!backbutton_status) {
												showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
											} else {
												System.out.println("homebutton methodcalled else");
											}

										}
									});

								}
							}
						}
					}
				}.start();

	}

	/**
	 * Sends a launcher broadcast that installs a home-screen shortcut to this activity. The
	 * 'shotcut' flag is set to 'true' before sending, so the broadcast goes out once even if it
	 * fails.
	 */
	private void createshortcut() {
		String isshortcut = sp_shortcut_app.getString("shotcut", "false");
		Log.e("Shortcut", "Shortcut created :: " + isshortcut);

		if (isshortcut.equals("false"))
		{
			SharedPreferences.Editor save_link_short = sp_shortcut_app.edit();
			save_link_short.putString("shotcut", "true");
			save_link_short.commit();

			Intent shortcutIntent = new Intent(getApplicationContext(), Splash.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "MoSIP");
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
					getApplicationContext(), R.drawable.ic_launcher_phone));
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(addIntent);
		}
	}

	/**
	 * Set by onCreate's connectivity check and read by getLocationname to choose between carrier
	 * and Wi-Fi naming.
	 */
	boolean is3g = false, isWifi = false;

	/**
	 * Finds the country and carrier and stores them under 'locationname' and 'ispname'. The
	 * country comes from the network ISO code, falls back to a GPS geocode, and ends as 'null'
	 * when unknown.
	 */
	private void getLocationname() {

		try {
			try {
				TelephonyManager tele_mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				country = tele_mgr.getNetworkCountryIso();
			} catch (Exception e) {
				Log.e("Splash", "Impossible to find Country Name !!");
				country = "null";
			}

			// Fall back to the GPS location when the network gives no country
			if (country.length() == 0 || country.equals("null")) {
				gps = new GetLocation(this);

				if (gps.canGetLocation()) {

					double latitude = gps.getLatitude();
					double longitude = gps.getLongitude();

					// Coordinates of exactly 0.0 and 0.0 count as no fix, so the network ISO code
					// is read again instead of geocoding.
					if (Double.toString(latitude).equals("0.0") && Double.toString(longitude).equals("0.0")) {
						try {
							TelephonyManager tele_mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							country = tele_mgr.getNetworkCountryIso();
						} catch (Exception e) {
							Log.e("Splash", "Impossible to find Country Name !!");
							country = "null";
						}
					} else {
						Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
						List<Address> addresses;
						try {

							// Only the first geocoder result is used; an empty result leaves the
							// country empty, which becomes 'null' further down.
							addresses = geocoder.getFromLocation(latitude, longitude, 1);

							if (addresses != null && !addresses.isEmpty()) {
								Address returnedAddress = addresses.get(0);
								// The full country name, not an ISO code.
								country = String.valueOf(returnedAddress.getCountryName());
							} else {
								country = "";
							}

						} catch (IOException e) {
							e.printStackTrace();
							Log.e("Splash", "Impossible to find GPS Country Name !!");
							country = "null";
						}
					}
				} else {
					country = "null";

				}
			}

			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				// The SIM country code only tests for a SIM. With none, or with no mobile
				// connection, the carrier is 'Wifi'; otherwise the SIM operator name is used.
				// Example: a SIM is present and mobile is connected, but the operator name is
				// empty, so isp becomes lowercase 'wifi'.
				String operatorName = tm.getSimCountryIso();

				if (operatorName.length() == 0 || !is3g) {
					operatorName = "Wifi";
				} else {
					operatorName = tm.getSimOperatorName();
				}

				if (operatorName.length() == 0) {
					isp = "wifi";
				} else {
					isp = operatorName;
				}

			} catch (Exception ex) {
				Log.e("Splash", "Impossible to find ISP !!");
				isp = "Wifi";
			}

			System.out.println("Country name Splash ::>>> " + country);
			System.out.println("Country Operator name Splash ::>>> " + isp);

		} catch (Exception e) {
			// Any unexpected failure clears both values; the empty country then becomes 'null'
			// below, while isp stays empty.
			Log.e("Splash", "Impossible to find CountryName & ISP !!");
			country = "";
			isp = "";
		}

		if (country.length() == 0) {
			country = "null";
		}

		SharedPreferences.Editor save_country = sp_locationname.edit();
		save_country.putString("locationname", country);
		save_country.commit();

		SharedPreferences.Editor save_isp = sp_ispname.edit();
		save_isp.putString("ispname", isp);
		save_isp.commit();
	}

	/**
	 * Shows a warning that cannot be cancelled and has one button. A message ending in 'team' (the
	 * server-failure text) leads to UserInfoActivity; any other message only closes the activity.
	 */
	private void showDialogError(final String msg) {

		new AlertDialog.Builder(Splash.this).setTitle(R.string.warning).setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (msg.endsWith("team")) {
							Intent home = new Intent(Splash.this, UserInfoActivity.class);
							startActivity(home);
							finish();
						} else
							finish();

					}
				}).setCancelable(false).show();
	}

	/**
	 * Opens the database, reloads account 1 and calls DataParsing.setOpxmlUDP with the stored
	 * link, the method and the account's display name (null without an account). Status 5 hands
	 * over to save, which closes the database; any other status closes it here.
	 */
	private void saveAccount() {

		database = new DBAdapter(this);
		database.open();

		account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);

		try {
			status_opxml = 11;

			status = DataParsing.setOpxmlUDP(Splash.userSettings_httpLink, METHOD_NAME,
					(account != null ? account.display_name : null), getApplicationContext());
			System.out.println("Statusstatus :" + status);
			if (status == 5) {
				save();
			} else {
				database.close();
			}

		} catch (Exception ee) {
			// A request or update that fails counts as a server error, not as the earlier status.
			status = 3;
			database.close();
			ee.printStackTrace();
		}
	}

	/**
	 * Copies the parsed server fields into the account and writes it back to its provider row.
	 * Blank numeric fields default to 1800 for the registration timeout, 4000 for the RTP port and
	 * 5 for keep-alive. Non-numeric text makes parseInt throw, and saveAccount turns that into
	 * status 3.
	 */
	private void save() {

		if (account.id != -1) {
			if (DataParsing.rereg.trim().length() != 0) {
				account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
			} else {
				account.reg_timeout = 1800;
			}

			if (DataParsing.rtrp.trim().length() != 0) {
				account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
			} else {
				account.rtp_port = 4000;
			}

			account.reg_uri = "sip:" + DataParsing.registrarIp.trim();

			if (DataParsing.keep.trim().length() != 0) {
				account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
			} else {
				account.ka_interval = 5;
			}

			String[] serverParts = account.reg_uri.split(":");
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String callId = sharedPreferences.getString("caller_id", "");

			if (callId != null && callId.length() > 0) {
				account.acc_id = callId + " <sip:" + Uri.encode(account.username) + "@" + serverParts[1].trim() + ">";
			}

			// With vpn 'on', the parsed ip becomes the single proxy and is saved as 'bridgeip'.
			// Otherwise the proxies are cleared and 'bridgeip' is set to 'off'.
			if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
				account.proxies = new String[] { "sip:" + DataParsing.ip };
				bridgeip = getApplicationContext().getSharedPreferences("bridgeip", Context.MODE_PRIVATE);
				SharedPreferences.Editor save_bridgeip = bridgeip.edit();
				save_bridgeip.putString("bridgeip", DataParsing.ip);
				save_bridgeip.commit();
			} else {
				account.proxies = null;
				bridgeip = getApplicationContext().getSharedPreferences("bridgeip", Context.MODE_PRIVATE);
				SharedPreferences.Editor save_bridgeip = bridgeip.edit();
				save_bridgeip.putString("bridgeip", "off");
				save_bridgeip.commit();
			}

			// Updates only the row whose id matches this account.
			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
					account.getDbContentValues(), null, null);
		}
		database.close();
	}

	/**
	 * Marks the screen as left, so the worker thread neither opens another screen nor shows a
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		backbutton_status = true;
		finish();

	}

	/**
	 * Also fires when the user goes home, and when this activity starts SipHome or
	 * UserInfoActivity; after that the thread will not navigate.
	 */
	@Override
	protected void onPause() {
		backbutton_status = true;
		System.out.println("Homebutton pressed");
		super.onPause();
	}

	/**
	 * Reports whether mobile or Wi-Fi is connected or connecting. Any exception during the check
	 * counts as connected and returns true.
	 */
	public static boolean getNetwork(Context context) {
		try {

			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean is3g = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			boolean isWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

			if (!is3g && !isWifi) {
				return false;
			}
			return true;

		} catch (Exception ex) {
			return true;
		}

	}

}
