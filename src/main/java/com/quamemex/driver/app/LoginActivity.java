/*
 * Runs the driver login screen and talks to the background service only through broadcasts. The
 * login button sends a command on the UTS_TCP_SEND_MSG action, and the inner TCPResponseListner
 * reacts to service status changes, login replies and send failures. onCreate resolves the server
 * address on a worker thread, loads settings, starts UTSDriverAppService and goes straight to
 * Dashboard when a userId is already stored. The receiver and the screen wake lock are taken in
 * onResume and given up in onPause. A successful login stores the user in the default shared
 * preferences, asks for zone and canned lists, posts device details and opens Dashboard.
 */
package com.quamemex.driver.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamemex.driver.app.callback.ApkDeviceDetails;
import com.quamemex.driver.app.common.Commands;
import com.quamemex.driver.app.common.Parser;
import com.quamemex.driver.app.common.ServiceStatus;
import com.quamemex.driver.app.db.entity.CannedDAO;
import com.quamemex.driver.app.db.entity.Prefrence;
import com.quamemex.driver.app.files.AppConfig;
import com.quamemex.driver.app.files.AppLastLoginTime;
import com.quamemex.driver.app.files.AppRememberMe;
import com.quamemex.driver.app.http.ApkDevice;
import com.quamemex.driver.app.receivers.TCPResponseReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Created on the first getLog call and null until then.
	 */
	public static Logger log = null;

	private static Logger getLog() {
		if (log == null)
			log = Logger.getLogger(LoginActivity.class);
		return log;
	}

	private Button btnLogin;
	private CheckBox chkRememberMe;
	private TextView txtMessage;
	private Dialog progDailog;
	private TextView txtUserId, txtPassword, txtVersion;
	private ProgressBar progressBar1;

	/**
	 * Filled lazily by getSharedPref and getSharedPrefEditor; the single editor is reused by every
	 * put in this class, so nothing reaches storage until commit is called.
	 */
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Non-null exactly while the receiver is registered; RegisterListner, UnregisterListner and
	 * ExitApplication use it as the guard against registering or unregistering twice.
	 */
	private TCPResponseListner responseListner = null;
	/**
	 * Set as a side effect of getDeviceName, which registerDevice calls before putting these into
	 * its JSON.
	 */
	static String model;
	static String manufacturer;

	/**
	 * Written by the lookup thread in onCreate and then copied into SharedPreference.
	 */
	public static String ipAddress;
	public static String port ;
	/**
	 * Read from the package info in onCreate and sent as AppVersion by registerDevice; stays null
	 * if the package lookup throws.
	 */
	String versionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The permission answer arrives later in onRequestPermissionsResult, so everything below
		// runs before the user has replied.
		RequestAppPermissions();

		txtVersion = (TextView) findViewById(R.id.version_text);

		PackageInfo pinfo;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
			txtVersion.setText("v" + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// When a launcher tap starts this activity inside a task that already has others, it
		// closes itself so the running task is shown instead of a second login screen.
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}

		TelephonyManager telephonyManager;

		// Reading the device ID can throw, for example without the phone-state permission; any
		// exception is swallowed so startup continues.
		try {
			telephonyManager = (TelephonyManager) LoginActivity.this.getSystemService(Context.TELEPHONY_SERVICE);

			telephonyManager.getDeviceId();
			String imei = telephonyManager.getDeviceId();
			System.out.println("Imei number............." + imei);
		} catch (Exception d) {

		}

		// permitAll lifts StrictMode checks for the UI thread, so blocking calls made on it are
		// not rejected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// the server's name is looked up off the UI thread; the service reads what it stores when it connects
		new Thread(new Runnable() {
			public void run() {
				try {

					try {
						InetAddress inetAddress = InetAddress.getByName("server.fleet.example");

						ipAddress = inetAddress.getHostAddress();
					} catch (UnknownHostException ex) {
						ipAddress = "";
					}

					// A failed lookup leaves an empty string, which is replaced by the fixed
					// fallback, so the stored address is never empty.
					if (ipAddress.equalsIgnoreCase("")) {
						ipAddress = "203.0.113.7";
					}

					System.out.println("IP VALUE..........." + ipAddress);

					SharedPreference.setIpAddress(LoginActivity.this, ipAddress);
					// The port is always set to the same fixed value and then read back through
					// Prefrence to store it.
					Prefrence.setPort("5555");

					SharedPreference.setIpPort(LoginActivity.this, Prefrence.getPort());
					System.out.println("Port aDDRESSS......." + Prefrence.getPort());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();

		// Marks the app as running; ExitApplication writes true to the same key.
		getSharedPrefEditor().putBoolean("isAppClosed", false);
		getSharedPrefEditor().commit();

		// Only on a fresh start, not a restore, are folders prepared and settings read; the IMEI
		// is filled from the service only when this first read succeeds and no IMEI was stored.
		if (savedInstanceState == null) {
			Application.setFolders();

			if (!AppConfig.getInstance().isSettingsLoaded() && AppConfig.getInstance().ReadSettings(this)) {
				if (AppConfig.getInstance().getImei() == null || AppConfig.getInstance().getImei().length() == 0)

					AppConfig.getInstance().setImei(UTSDriverAppService.getDeviceIMEI(getApplicationContext()));
			}
			try {
				Application.ConfigureLogger();
			} catch (Exception d) {

			}
		}
		try {
			findViewById(R.id.btnLogin).setOnClickListener(onLoginClicked);
			txtMessage = (TextView) findViewById(R.id.txtMessage);
			txtUserId = (TextView) findViewById(R.id.editUserName);
			txtPassword = (TextView) findViewById(R.id.editPassword);
			chkRememberMe = (CheckBox) findViewById(R.id.chkRememberMe);
			btnLogin = (Button) findViewById(R.id.btnLogin);
			txtUserId.addTextChangedListener(customTextWatcher);
			txtPassword.addTextChangedListener(customTextWatcher);
			// When remembered credentials can be read, both fields are prefilled and the box
			// ticked; the text watcher added above also runs on these values.
			if (AppRememberMe.getInstance().Read()) {
				txtUserId.setText(AppRememberMe.getInstance().getUserId());
				txtPassword.setText(AppRememberMe.getInstance().getPassword());
				chkRememberMe.setChecked(true);
			} else
				chkRememberMe.setChecked(false);

			progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar1.setVisibility(View.GONE);

			// Called on every create, restores included, whatever the earlier check found.
			AppConfig.getInstance().ReadSettings(this);
			if (savedInstanceState == null) {
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// With GPS off, the location settings screen opens on top while the setup below
				// continues.
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}

				RegisterListner();

				// The service starts only when settings are loaded; otherwise the activity closes
				// without starting it.
				if (AppConfig.getInstance().isSettingsLoaded()) {

					this.startService(new Intent(this, UTSDriverAppService.class));
				} else {
					finish();
				}
			} else {
				// On restore, the status line stored by onSaveInstanceState is put back.
				if (savedInstanceState.containsKey("txtStatus"))
					txtMessage.setText(savedInstanceState.getString("txtStatus"));
			}

			// Keeps the screen on while this activity is in front; onPause releases the lock and
			// onResume takes it again.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.getClass().getName());
			wakeLock.acquire();

		} catch (Exception e) {
			if (getLog() != null)
				getLog().error("Error in onCreate() :" + e.getMessage(), e);
		}
		// onLoggedIn stores userId after a successful login, so on a fresh start a stored value
		// skips this screen and opens Dashboard.
		try {
			if (savedInstanceState == null) {
				if (getSharedPref().getString("userId", "").length() > 0) {
					finish();
					startActivity(new Intent(this, Dashboard.class));
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreate reads back on restore.
		outState.putString("txtStatus", txtMessage.getText().toString());
	}

	private PowerManager.WakeLock wakeLock;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for exit confirmation instead of closing; returning true stops the default
		// back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ExitApplication();
			return true;
		} else
			return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Does nothing if onCreate has already registered the receiver.
			RegisterListner();
			if (wakeLock != null && !wakeLock.isHeld())
				wakeLock.acquire();

		} catch (Exception e) {
			getLog().error("Error in onResume() :" + e.getMessage(), e);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// While paused, broadcasts for status and login replies are not seen by this screen.
			UnregisterListner();
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {
			getLog().error("Error in onPause() :" + e.getMessage(), e);
		}

	}

	TextWatcher customTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Strips the characters # ~ { } | ^ % < >. When the text no longer matches the allowed
		// pattern, the first bad character is deleted; that delete fires this method again, which
		// removes the next one until none remain. For example, pasting "a#b%" gives "ab%" after
		// the first pass and "ab" after the nested one.
		public void afterTextChanged(Editable text) {
			try {
				int count = text.length();
				if (count > 0) {
					if (!Pattern.matches("^[^#~{}|^%<>]+$", text)) {
						// Remove the typed char that is not allowed
						Matcher bad = Pattern.compile("[#~{}|^%<>]").matcher(text);
						if (bad.find())
							text.delete(bad.start(), bad.end());
					}
				}
			} catch (Exception e) {
				getLog().error(
						"Error in customTextWatcher::TextWatcher() :"
								+ e.getMessage(), e);
			}
		}
	};

	View.OnClickListener onLoginClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Clears old errors so that only the current problem is shown.
				txtUserId.setError(null);
				txtPassword.setError(null);
				String txt = txtUserId.getText().toString().trim();
				// The password is checked only once a user id is present, so at most one field
				// shows an error.
				if (txt.length() == 0)
					txtUserId.setError("Please enter user id.");
				else {
					txt = txtPassword.getText().toString().trim();
					if (txt.length() == 0)
						txtPassword.setError("Please enter password.");
					else if (getSharedPref().getBoolean("isServiceConnected",
							false)) {
						btnLogin.setEnabled(false);
						progDailog = Application.ShowProgressDialog(
								LoginActivity.this, "Logging in....");
						// The command reaches the service by broadcast, and the answer comes back
						// later through TCPResponseListner.onLoggedIn, or through
						// onSendReceiveFailure with command LG.
						sendBroadcast(new Intent(
								"android.intent.action.UTS_TCP_SEND_MSG")
								.putExtra("message", Commands.getLoginCommand(
										UTSDriverAppService.getRegisteredDeviceId(),
										txtUserId.getText().toString().trim(),
										txtPassword.getText().toString()
												.trim(), Application
												.getLatestLocation(getApplicationContext()))));

					} else {
						Application.ShowOkDialog(LoginActivity.this,
								"Service is disconnected!");
					}
				}
			} catch (Exception e) {
				getLog().error(
						"Error in onLoginClicked::OnClickListener() :"
								+ e.getMessage(), e);
			}
		}
	};

	/**
	 * Listens for three actions: acknowledgements, service status changes and send or receive
	 * failures. The TCPResponseReceiver overrides below react to them.
	 */
	private void RegisterListner() {
		try {
			if (responseListner == null) {
				responseListner = new TCPResponseListner();
				IntentFilter intentFilter = new IntentFilter(
						"android.intent.action.UTS_TCP_RCVD_ACK");
				intentFilter
						.addAction("android.intent.action.UTS_SERVICE_STATUS_CHANGED");
				intentFilter
						.addAction("android.intent.action.UTS_TCP_SEND_RECVD_FAILED");

				LoginActivity.this.registerReceiver(responseListner,
						intentFilter);
			}
		} catch (Exception e) {
			getLog().error("Error in RegisterListner() :" + e.getMessage(), e);
		}
	}

	private void UnregisterListner() {
		try {
			if (responseListner != null) {
				try {
					// If the receiver was not registered, the IllegalArgumentException is logged
					// and the field is still cleared, so the next RegisterListner registers again.
					unregisterReceiver(responseListner);
				} catch (IllegalArgumentException e) {
					getLog().error(e.getMessage(), e);
				}
				responseListner = null;
			}
		} catch (Exception e) {
			getLog().error("Error in UnregisterListner() :" + e.getMessage(), e);
		}
	}

	/**
	 * After the user confirms, stops the service, drops the receiver, closes the activity and
	 * stores isAppClosed as true.
	 */
	private void ExitApplication() {
		try {
			Application.ShowYesNoDialog(LoginActivity.this,
					"Are you sure to Exit Application?", new Runnable() {

						@Override
						public void run() {
							try {
								LoginActivity.this.stopService(new Intent(
										LoginActivity.this,
										UTSDriverAppService.class));

								if (LoginActivity.this.responseListner != null) {
									LoginActivity.this
											.unregisterReceiver(responseListner);
									responseListner = null;
									getLog().trace("log added");
								}
								finish();
								getSharedPrefEditor().putBoolean("isAppClosed",
										true);
								getSharedPrefEditor().commit();
							} catch (Exception e) {
								getLog().error(
										"Error in ExitApplication::run() :"
												+ e.getMessage(), e);
							}
						}
					}, null);
		} catch (Exception e) {
			getLog().error(
					"Error in ExitApplication() :" + e.getMessage(), e);
		}
	}

	/**
	 * Uses the application context's default preferences, the same store that holds userId and
	 * isServiceConnected.
	 */
	private SharedPreferences getSharedPref() {
		if (prefs == null)
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		return prefs;
	}

	/**
	 * Returns one shared editor; puts take effect only after the caller commits.
	 */
	private SharedPreferences.Editor getSharedPrefEditor() {
		if (editor == null)
			editor = getSharedPref().edit();

		return editor;
	}

	/**
	 * Prints a host's canonical name, name and address to standard output; getCanonicalHostName
	 * may do a reverse lookup.
	 */
	public static void displayStuff(String whichHost, InetAddress inetAddress) {
		System.out.println("--------------------------");
		System.out.println("Which Host:" + whichHost);
		System.out.println("Canonical Host Name:" + inetAddress.getCanonicalHostName());
		System.out.println("Host Name:" + inetAddress.getHostName());
		System.out.println("Host Address:" + inetAddress.getHostAddress());

	}

	/**
	 * Only on Android M and later, and only when the app cannot write system settings, is the
	 * whole permission list asked for in one request under the code that
	 * onRequestPermissionsResult matches.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void RequestAppPermissions() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!(Settings.System.canWrite(this))) {

					requestPermissions(new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.CAMERA,
							Manifest.permission.INTERNET},
							2909);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only the first entry is logged, which is the first permission in the requested list. An
	 * empty result array makes the index throw, and that exception is swallowed.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)

	{
		switch (requestCode) {
			case 2909:

				try {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Log.e("Permission", "Granted");
					} else {
						Log.e("Permission", "Denied");
					}

					break;
				} catch (Exception e) {

				}
		}
	}

	JSONObject apkDeviceDetailsJson;


	/**
	 * Builds device details from telephony, build and app info, wraps them under the key
	 * ApkDeviceDetails and passes them to ApkDevice.doRegistration. The validation callback is
	 * empty, so nothing happens here with the result.
	 */
	public void registerDevice() {
		try {
			apkDeviceDetailsJson = new JSONObject();

			JSONObject obj = new JSONObject();
			TelephonyManager telephonyManager;
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			String osVersion = telephonyManager.getDeviceSoftwareVersion();
			String locationstatus = String.valueOf((telephonyManager.getCellLocation()));
			String dataState = String.valueOf((telephonyManager.getDataState()));
			// Also sets the static model and manufacturer fields that are read a few lines down.
			String mfgdevicename = getDeviceName();
			String releaseVersion = android.os.Build.VERSION.RELEASE;
			// The created and updated dates both get this same local timestamp.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentDateandTime = sdf.format(new Date());
			System.out.println("Current date.........." + currentDateandTime);
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Null on a device without Bluetooth; the name is then left out, as when getName() has none.
			String bluetoothName = bluetoothAdapter != null ? bluetoothAdapter.getName() : null;
			obj.put("APPUserId",UTSDriverAppService.getRegisteredDeviceId());
			obj.put("APPDeviceId", UTSDriverAppService.getRegisteredDeviceId());
			obj.put("DeviceType", "Android");
			obj.put("ModelNumber", model);
			obj.put("MFGDeviceName", manufacturer);
			obj.put("DeviceName", bluetoothName);
			obj.put("IMEI", imei);
			obj.put("DeviceVersion", releaseVersion);
			obj.put("DeviceOsVersion", releaseVersion);
			obj.put("DataState", dataState);
			obj.put("LocationStatus", locationstatus);
			obj.put("APPName", "Fleet Driver");
			obj.put("AppVersion", versionName);
			obj.put("BrowserName", 1);
			obj.put("BrowserVersion", 1);
			obj.put("CreatedBy", 1);
			obj.put("CreatedDate", currentDateandTime);
			obj.put("UpdatedBy", 1);
			obj.put("UpdatedDate", currentDateandTime);

			apkDeviceDetailsJson.put("ApkDeviceDetails", obj);
			System.out.println("Json format......"+apkDeviceDetailsJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		ApkDeviceDetails deviceDetails = new ApkDeviceDetails() {
			@Override
			public void handleRegValidation(JSONObject validationResult) {

			}
		};
		new ApkDevice(LoginActivity.this, apkDeviceDetailsJson, deviceDetails).doRegistration();
	}

	/**
	 * Does not repeat the maker when the model already starts with it (case-sensitive). Maker
	 * "abc" with model "abc 5" gives "Abc 5"; with model "q5" it gives "Abc q5".
	 */
	public static String getDeviceName() {
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	// Upper-cases the first letter of every whitespace-separated word
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;
		StringBuilder phrase = new StringBuilder();
		for (char c : arr) {
			// Only letters are upper-cased, and a leading digit leaves the flag set, so "5g phone"
			// becomes "5G Phone".
			if (capitalizeNext && Character.isLetter(c)) {
				phrase.append(Character.toUpperCase(c));
				capitalizeNext = false;
			} else {
				if (Character.isWhitespace(c)) {
					capitalizeNext = true;
				}
				phrase.append(c);
			}
		}
		return phrase.toString();
	}

	/**
	 * Turns service broadcasts into changes on this screen; each override calls super first.
	 */
	class TCPResponseListner extends TCPResponseReceiver {

		// Status codes: 1 no internet, 2 connecting, 3 connection failed,
		// 4 connected, 5 registered, 6 not registered
		@Override
		public void onStatusChanged(int status, String[] msg) {

			super.onStatusChanged(status, msg);

			// End states hide the spinner, and only REGISTERED enables the login button.
			// CONNECTING shows the spinner and disables the button, and any unlisted status also
			// disables it.
			switch (status) {
				case ServiceStatus.STATUS_NO_INTERNET:
				case ServiceStatus.STATUS_SERVER_NOT_FOUND:
				case ServiceStatus.STATUS_CONNECTED:
				case ServiceStatus.STATUS_REGISTERED:
				case ServiceStatus.STATUS_NOT_REGISTERED:
					progressBar1.setVisibility(View.GONE);
					switch (status) {
						case ServiceStatus.STATUS_NO_INTERNET:
							txtMessage.setText("No internet.");
							break;
						case ServiceStatus.STATUS_SERVER_NOT_FOUND:
							txtMessage.setText("Server unavailable.");
							break;
						case ServiceStatus.STATUS_CONNECTED:
							txtMessage.setText("Server found.");
							break;
						case ServiceStatus.STATUS_REGISTERED:
							btnLogin.setEnabled(true);
							txtMessage.setText("Device registered.");
							break;
						case ServiceStatus.STATUS_NOT_REGISTERED:
							txtMessage.setText("Device not registered.");
							break;
					}

					break;
				case ServiceStatus.STATUS_CONNECTING:
					txtMessage.setText("Connecting to server. Please wait ...");
					btnLogin.setEnabled(false);
					progressBar1.setVisibility(View.VISIBLE);
					break;
				default:
					btnLogin.setEnabled(false);
					break;
			}
		}

		@Override
		public void onLoggedIn(String status, String driverName) {

			super.onLoggedIn(status, driverName);

			try {
				if (progDailog != null)
				 if (progDailog.isShowing())
					 progDailog.dismiss();

				progressBar1.setVisibility(View.GONE);
				btnLogin.setEnabled(true);

				// Only "1" counts as success; any other status keeps the user here with an error
				// message.
				if (status.equals("1")) {

					AppLastLoginTime.getInstance().SaveLastLoginTime(new Date());
					// onCreate checks this stored userId to skip login on the next start.
					getSharedPrefEditor().putString("userId",txtUserId.getText().toString().trim());
					try {
						// With a '*', the text is passed to Parser.ParseValues, and its first two
						// entries become userFullName and vehicleNo. If that throws, for example
						// with fewer than two entries, the whole string is kept as the name and
						// the vehicle is left blank.
						if (driverName.contains("*")) {
							List<String> li = Parser.ParseValues(driverName, "*");
							getSharedPrefEditor().putString(
									"userFullName", li.get(0));
							getSharedPrefEditor().putString(
									"vehicleNo", li.get(1));
						} else {
							getSharedPrefEditor().putString(
									"userFullName", driverName);

							getSharedPrefEditor().putString("vehicleNo", "");
						}
					} catch (Exception e) {
						getSharedPrefEditor().putString("userFullName", driverName);

						getSharedPrefEditor().putString("vehicleNo", "");
					}

					// Every put above goes through the shared editor and is stored only by this
					// commit.
					getSharedPrefEditor().putBoolean("showJobOnStart", true);
					getSharedPrefEditor().commit();
					// Remember-me saves the untrimmed field text, while the userId stored above is
					// trimmed.
					if (chkRememberMe.isChecked())
						AppRememberMe.getInstance().Save(txtUserId.getText().toString(),txtPassword.getText().toString());
					else
						AppRememberMe.getInstance().Delete();
					txtMessage.setText("");

					// The canned table is emptied before the canned list is requested again below.
					CannedDAO.getInstance().TruncateTable();

					sendBroadcast(new Intent(
							"android.intent.action.UTS_TCP_SEND_MSG")
							.putExtra("message", Commands
									.getZoneListQueryCommand(UTSDriverAppService.getRegisteredDeviceId())));

					sendBroadcast(new Intent(
							"android.intent.action.UTS_TCP_SEND_MSG")
							.putExtra(
									"message",
									Commands.getCannedList(UTSDriverAppService
											.getRegisteredDeviceId())));
					registerDevice();

					finish();
					startActivity(new Intent(LoginActivity.this, Dashboard.class));
				} else
					txtMessage.setText("Invalid userid/password.");
			} catch (Exception e) {
				getLog().error("Error in onLoggedIn() : " + e.getMessage(), e);
			}
		}

		@Override
		public void onSendReceiveFailure(String command) {

			super.onSendReceiveFailure(command);

			try {
				// Only a failed LG command is treated as a failed login; other failures leave this
				// screen as it is.
				if (command.equals("LG")) {
					if (progDailog != null)
						if (progDailog.isShowing())
							progDailog.dismiss();
					progressBar1.setVisibility(View.GONE);
					btnLogin.setEnabled(true);
					txtMessage.setText("Login failed.");
				}
			} catch (Exception e) {
				getLog().error(
						"Error in onSendReceiveFailure() : " + e.getMessage(),
						e);
			}
		}
	}
}
