/*
 * Signs a transport admin into the app and keeps the session in the local database. On create, it
 * makes sure a language has been chosen, asks for permissions, and starts fetching a Firebase
 * instance token into TOKEN. If an OneTimeLogin row is already stored, it goes straight to
 * MainActivity. The login button checks the input and, once a token is held, runs
 * sendDataToServer, whose background postData posts the credentials, rewrites OneTimeLogin and
 * saves ids through PreferenceManager. onPostExecute then reads the shared respons field, and on
 * "1" starts GetAcademicId and MainActivity.
 */
package com.obretec.transportapp_tarbiyah;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	DatabaseAdapter dbh;
	SQLiteDatabase db;
	CommonClass cc;
	/**
	 * Filled from the edit fields on every login click and read later by postData on the
	 * background thread.
	 */
	String USERID = "";
	String PASSWORD = "";
	String adminid, adminname, schoolcordinate, speedlimit;
	/**
	 * Holds the responsecode of the last postData. It stays at its previous value, initially "",
	 * when the request or parsing fails, and onPostExecute treats anything but "1" as an invalid
	 * user.
	 */
	String respons = "";
	/**
	 * Starts empty and is filled asynchronously by the instance-id listeners; a login is posted
	 * only while it is non-empty.
	 */
	String TOKEN = "";
	PreferenceManager pf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		dbh = new DatabaseAdapter(this);
		// One writable handle is kept for the activity's lifetime and shared by the dialog
		// handlers and the background postData.
		db = dbh.getWritableDatabase();
		cc = new CommonClass(this);
		pf = new PreferenceManager(this);
		// permitAll lifts every StrictMode check for this thread, so disk or network work on the
		// main thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Cursor cur_lan = db.rawQuery("SELECT * FROM language", null);
		cur_lan.moveToFirst();
		// An empty language table means no language has been picked yet. Either dialog button
		// writes a row and restarts this activity, which then skips the prompt.
		if (cur_lan.getCount() == 0) {
			showAlertForLanguage();
		}
		cur_lan.close();
		// Runtime permission checks apply only from API 23; below that, permissions are granted at
		// install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check whether this app has the location permissions or not.
			int permissionCheck_fineLocation = ContextCompat.checkSelfPermission(
					LoginActivity.this,
					Manifest.permission.ACCESS_FINE_LOCATION);
			// If either location permission is missing, the whole PERMISSIONS array is requested
			// with code 1, which onRequestPermissionsResult handles. That array also covers
			// storage, camera and phone state.
			int permissionCheck_coarseLocation = ContextCompat
					.checkSelfPermission(
							LoginActivity.this,
							Manifest.permission.ACCESS_COARSE_LOCATION);
			// If a location permission is not granted.
			if (permissionCheck_fineLocation
					!= PackageManager.PERMISSION_GRANTED
					|| permissionCheck_coarseLocation
					!= PackageManager.PERMISSION_GRANTED) {
				// Request user to grant the permissions.
				ActivityCompat.requestPermissions(LoginActivity.this,
						PERMISSIONS, 1);
			}
		}
		Typeface robotoLight = Typeface.createFromAsset(getAssets(),
				"fonts/ROBOTO-LIGHT.TTF");
		Typeface adamFont = Typeface.createFromAsset(getAssets(),
				"fonts/ADAM.CG PRO.OTF");

		final TextView lblHeader = (TextView) findViewById(R.id.lblHeader);
		final EditText edtUsername = (EditText) findViewById(R.id.edtUsernameInLogin);
		final EditText edtPassword = (EditText) findViewById(R.id.edtPasswordInLogin);
		final Button btnLogin = (Button) findViewById(R.id.btnLoginInLogin);
		final Button btnForgot = (Button) findViewById(R.id.btnForgotInLogin);
		edtUsername.setTypeface(robotoLight);
		lblHeader.setTypeface(robotoLight);
		edtPassword.setTypeface(robotoLight);
		btnForgot.setTypeface(adamFont);
		// The token is requested early so it is usually ready before the user taps login. On
		// failure TOKEN stays empty and the login click asks again.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.e("FLF", "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						TOKEN = task.getResult().getToken();

						// Log the token
						Log.e("Im Here", TOKEN);
					}
				});

		try {
			Cursor cur_one_time_login = db.rawQuery(
					"SELECT * FROM OneTimeLogin", null);
			// Any row at all counts as a stored session. finish() removes this screen from the
			// back stack, though the rest of onCreate still runs.
			if (cur_one_time_login.getCount() != 0) {
				cur_one_time_login.moveToFirst();
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_out_right,
						R.anim.slide_in_left);
			}
			cur_one_time_login.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		btnForgot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				USERID = edtUsername.getText().toString();
				PASSWORD = edtPassword.getText().toString();
				// Checks run in order: connectivity, then an empty username, then an empty
				// password. setError shows an inline message, and no request is sent.
				if (cc.isOnline()) {
					if (USERID.isEmpty()) {
						edtUsername
								.setError(getResources().getString(R.string.username_empty));
					} else if (PASSWORD.isEmpty()) {
						edtPassword
								.setError(getResources().getString(R.string.password_empty));
					} else {
						// With no token yet, this click only starts another token fetch; the user
						// has to tap again after it arrives for the login to be posted.
						if (TOKEN == null || TOKEN.equals("")) {
							FirebaseInstanceId.getInstance().getInstanceId()
									.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
										@Override
										public void onComplete(@NonNull Task<InstanceIdResult> task) {
											if (!task.isSuccessful()) {
												Log.e("FLF", "getInstanceId failed", task.getException());
												return;
											}

											// Get new Instance ID token
											TOKEN = task.getResult().getToken();

											// Log the token
											Log.e("Im Here", TOKEN);
										}
									});

						} else {
							new sendDataToServer().execute();
						}
					}
				} else {
					cc.showAlertForInternet();
				}

			}
		});

	}

	/**
	 * Each choice deletes all language rows before inserting, so the table holds exactly one row
	 * afterwards.
	 */
	public void showAlertForLanguage() {
		AlertDialog.Builder alertbuild = new AlertDialog.Builder(
				LoginActivity.this);
		alertbuild.setTitle("Alert");
		alertbuild.setMessage("Which Language would you like to use?");
		alertbuild.setPositiveButton("English",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						db.delete("language", null, null);
						ContentValues lan = new ContentValues();
						lan.put("selected_language", "english");
						lan.put("val", "en");
						db.insert("language", null, lan);
						// The locale is switched before the restart so the new activity instance
						// loads its strings in the chosen language.
						change_language("en");
						dialog.cancel();
						// Restarting LoginActivity reruns onCreate, which now finds the language
						// row and continues with the usual startup.
						Intent intent = new Intent(LoginActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();

					}
				});
		alertbuild.setNegativeButton("العربية",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						db.delete("language", null, null);
						ContentValues lan = new ContentValues();
						lan.put("selected_language", "arabic");
						lan.put("val", "ar");
						db.insert("language", null, lan);
						change_language("ar");
						dialog.cancel();
						Intent intent = new Intent(LoginActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();

					}
				});

		alertbuild.show();
	}

	/**
	 * Sets the process default locale and pushes a fresh Configuration holding only that locale
	 * into this activity's resources.
	 */
	void change_language(String lang) {
		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getResources().updateConfiguration(config,
				getResources().getDisplayMetrics());
	}

	/**
	 * Wraps postData in a background task so the network call runs off the UI thread. A
	 * non-cancelable, indeterminate progress dialog covers the screen meanwhile.
	 */
	private class sendDataToServer extends AsyncTask<Void, Void, Void> {
		ProgressDialog authProgressDialog;

		@Override
		protected void onPreExecute() {

			authProgressDialog = ProgressDialog.show(LoginActivity.this, "",
					getResources().getString(R.string.please_wait), true, false);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			postData();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			authProgressDialog.dismiss();
			try {
				// respons was written by postData in doInBackground. GetAcademicId is started
				// without waiting, so the academic id is saved after MainActivity has already
				// launched.
				if (respons.equals("1")) {
					new GetAcademicId().execute();
					Intent intent = new Intent(LoginActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					// A failed login shows both an alert and a toast that repeats the entered user
					// id.
					cc.showAlertWithTitle(getResources()
									.getString(R.string.alert), getResources().getString(
											R.string.invalid_user));
					Toast.makeText(
							LoginActivity.this,
							getResources().getString(R.string.invalid_user)
									+ " " + USERID,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the background thread. Its only outputs are the respons field, the OneTimeLogin
	 * table and the preferences; all exceptions are logged and swallowed.
	 */
	public void postData() {

		try {

			String androidId = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID);
			// An empty TOKEN is replaced by the synchronous getToken() value, and the method calls
			// itself to continue with that token.
			if (TOKEN.equals("")) {
				TOKEN = FirebaseInstanceId.getInstance().getToken();
				postData();
			} else {
				// Only email and password are URL-encoded; the token and ANDROID_ID are appended
				// as they are.
				String urlParameters = "email=" + URLEncoder.encode(USERID, "UTF-8") + "&password="
						+ URLEncoder.encode(PASSWORD, "UTF-8") + "&gcm_id=" + TOKEN + "&device_id="
						+ androidId;
				String jsonStr = cc.sendPostData("Transport_Admin_Login_api/Login", urlParameters);
				Log.e("jsonstr", String.valueOf(jsonStr));

				if (jsonStr != null) {
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						respons = jsonObj.getString("responsecode");
						Log.e("rescode is : +", respons);
						// The stored session is cleared on any parsed response, including a failed
						// login. A new row is inserted only when the responsecode is "1".
						db.delete("OneTimeLogin", null, null);
						if (jsonObj.getString("responsecode").equals("1")) {
							JSONObject jObj = jsonObj
									.getJSONObject("result_arr");
							adminid = jObj.getString("emp_id");

							adminname = jObj.getString("name");
							schoolcordinate = jObj.getString("school_location");

							speedlimit = jObj.getString("speed_limit");
							ContentValues login = new ContentValues();

							login.put("emp_id", jObj.getString("emp_id"));
							login.put("name", jObj.getString("name"));
							// branch_id is saved here because GetAcademicId, started after this
							// method returns, builds its URL from pf.getBranch_id().
							pf.saveBasicDetails(jObj.getString("branch_id"), jObj.getString("division_id"),
									jObj.getString("school_id"), jObj.getString("type_id"));
							login.put("school_location",
									jObj.getString("school_location"));
							// A speed limit of "0", or the literal string "null", is stored as the
							// default "80". For example, "null" becomes "80", while "60" is stored
							// unchanged.
							if (speedlimit.equals("0") || speedlimit.equals("null")) {
								login.put("speed_limit", "80");
							} else {
								login.put("speed_limit",
										jObj.getString("speed_limit"));
							}
							login.put("school_name",
									jObj.getString("school_name"));
							login.put("school_fence",
									jObj.getString("school_fence"));
							db.insert("OneTimeLogin", null, login);
							Log.e("Insert", "insert");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requested together whenever a location permission is missing; the results arrive under
	 * request code 1.
	 */
	private static String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.CAMERA,
			android.Manifest.permission.READ_PHONE_STATE};

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			// Only grantResults[0], the fine-location result, decides between the toast and the
			// alert; the other entries are not examined.
			case 1: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(LoginActivity.this, "Permission Granted.", Toast.LENGTH_SHORT).show();
				} else {
					cc.showAlertWithTitle(
							getResources()
									.getString(R.string.alert), getResources().getString(
									R.string.pls_allow_permission));

				}
				return;
			}

		}
	}

	/**
	 * Raw AsyncTask that fetches the running academic year for the saved branch, and calls
	 * saveAcademicDetails with each entry's ac_id in array order. Its result is ignored.
	 */
	private class GetAcademicId extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			Jsonfunctions sh = new Jsonfunctions();
			String jsonStr = sh
					.makeServiceCall(Config.ip + "AcademicYear_api/running_year/branch_id/" + pf.getBranch_id(),
							1);
			// A null response or a responsecode other than "1" leaves the academic preferences
			// untouched.
			if (jsonStr != null) {
				try {
					JSONObject jRun = new JSONObject(jsonStr);
					String rescode = jRun.getString("responsecode");
					if (rescode.equals("1")) {
						JSONArray jRunResArr = jRun.getJSONArray("result_arr");
						for (int ackCounter = 0; ackCounter < jRunResArr.length(); ackCounter++) {
							JSONObject irunningJsonObject = jRunResArr
									.getJSONObject(ackCounter);
							pf.saveAcademicDetails(irunningJsonObject
									.getString("ac_id"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}
			return null;
		}


	}
}
