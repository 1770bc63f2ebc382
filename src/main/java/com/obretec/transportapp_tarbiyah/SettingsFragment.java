/*
 * Shows a school settings form for the current branch and keeps it in step with the server. When
 * the view is created, a background task fetches the branch's settings, replaces the local
 * "settings" table with them, and then fills the form from the first stored row. Submit checks
 * that all six fields are non-empty, then posts them form-encoded on another background task. The
 * reply code comes back through the shared response field. The place picker writes "lat,lng" into
 * the location field, and the back key swaps this screen for HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    EditText edtSchoolName,edtAddress,edtMobile,edtSchoolLocaiton,edtSchoolFence,edtSpeedLimit;
    Button btnSubmit;
    ImageView btnGetLocation;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;
    PreferenceManager pf;
    /**
     * Set only by postSetting on the background thread and read by
     * postSettingsToServer.onPostExecute after it finishes, so the two steps always run in that
     * order.
     */
    String response;

    /**
     * Matched in onActivityResult to tell the place picker's result apart from any other request.
     */
    int REQUEST_PLACE_PICKER=100;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // A writable handle is needed because getSetting deletes and inserts rows in the settings
        // table.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        edtSchoolName=(EditText)v.findViewById(R.id.edtSchoolNameInSettings);
        edtAddress=(EditText)v.findViewById(R.id.edtAddressInSettings);
        edtMobile=(EditText)v.findViewById(R.id.edtMobileInSettings);
        edtSchoolLocaiton=(EditText)v.findViewById(R.id.edtLocationInSettings);
        edtSpeedLimit=(EditText)v.findViewById(R.id.edtSpeedLimitInSettings);
        edtSchoolFence=(EditText)v.findViewById(R.id.edtSchoolFenceInSettings);
        btnSubmit=(Button)v.findViewById(R.id.btnSubmitInSettings);
        btnGetLocation=(ImageView)v.findViewById(R.id.btnGetLocationInSettings);

        btnGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (getActivity() != null) {
                        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                        // Starting from the fragment rather than the activity sends the picker's
                        // result to this fragment's onActivityResult.
                        startActivityForResult(builder.build(getActivity()), REQUEST_PLACE_PICKER);
                    }
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a field is empty, nothing is posted and no message is shown.
                if(validate())
                {
                    new postSettingsToServer().execute();
                }
            }
        });

        // Runs on every view creation, so the form always shows server data fetched after the
        // local table has been rebuilt.
        new getSettingListFromServer().execute();
        MainActivity.changeHeader(getResources().getString(R.string.settings));
        return v;
    }
    /**
     * Returns false at the first empty field, in the order listed. Text made only of spaces is not
     * empty, so it passes.
     */
    boolean validate()
    {
        if(edtSchoolName.getText().toString().isEmpty())
            return false;
        else if(edtAddress.getText().toString().isEmpty())
            return false;
        else if(edtSchoolLocaiton.getText().toString().isEmpty())
            return false;
        else if(edtSchoolFence.getText().toString().isEmpty())
            return false;
        else if(edtSpeedLimit.getText().toString().isEmpty())
            return false;
        else if(edtMobile.getText().toString().isEmpty())
            return false;
        else
            return true;
    }
    /**
     * Runs on the AsyncTask's worker thread and touches no views. It issues a request built from
     * Config.ip and the stored branch id.
     */
    void getSetting()
    {
        Jsonfunctions sh = new Jsonfunctions();
        // Making a request to url and getting response
        String jsonStr = sh.makeServiceCall(Config.ip+  "Settings_api/listSettings/branch_id/"+pf.getBranch_id(), 1);
        if (jsonStr != null) {
            try {
                JSONObject jobj=new JSONObject(jsonStr);
                // The table is cleared once the reply parses as JSON but before responsecode is
                // checked. A reply whose code is not "1" therefore leaves the table empty, and
                // fillSettings then leaves the fields as they were.
                db.delete("settings",null,null);
                String responsecode = jobj.getString("responsecode");
                if(responsecode.equals("1"))
                {
                    JSONArray jsonArr=jobj.getJSONArray("result_arr");
                    // Each array element becomes one row. If an element lacks a key, getString
                    // throws, the loop stops, and rows already inserted stay.
                    for(int i=0;i<jsonArr.length();i++) {
                        JSONObject jo=jsonArr.getJSONObject(i);
                        ContentValues cv=new ContentValues();
                        cv.put("school_name",jo.getString("school_name"));
                        cv.put("system_title",jo.getString("system_title"));
                        cv.put("address",jo.getString("address"));
                        cv.put("phone",jo.getString("phone"));
                        cv.put("school_location",jo.getString("school_location"));
                        cv.put("speed_limit",jo.getString("speed_limit"));
                        cv.put("school_fence",jo.getString("school_fence"));
                        cv.put("attendance_percentage",jo.getString("attendance_percentage"));
                        cv.put("weekends",jo.getString("weekends"));
                        cv.put("chat_time",jo.getString("chat_time"));
                        db.insert("settings",null,cv);
                    }
                }

            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {

            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    /**
     * Called from onPostExecute so that setText runs on the UI thread. Only the first row is
     * shown; system_title, attendance_percentage, weekends and chat_time are stored but not
     * displayed.
     */
    void fillSettings() {
        Cursor  c = db.rawQuery("SELECT * FROM settings", null);
        if (c.getCount() > 0) {
          c.moveToFirst();
                edtSchoolName.setText(c.getString(c.getColumnIndex("school_name")));
                edtAddress.setText(c.getString(c.getColumnIndex("address")));
                edtMobile.setText(c.getString(c.getColumnIndex("phone")));
                edtSchoolLocaiton.setText(c.getString(c.getColumnIndex("school_location")));
                edtSpeedLimit.setText(c.getString(c.getColumnIndex("speed_limit")));
                edtSchoolFence.setText(c.getString(c.getColumnIndex("school_fence")));
        }
        c.close();
    }
    public void postSetting() {
        try {
            // Reset first so that a reply from an earlier submit cannot turn a failed post into a
            // success toast.
            response = null;
            // Each value is URL-encoded in UTF-8, so "Main St" is sent as "Main+St". The location
            // field goes out under the key "location", while the speed limit and fence keep their
            // column names.
            String jsonStr = cc.sendPostData("Settings_api/UpdateSettings", "school_name=" + URLEncoder.encode(edtSchoolName.getText().toString(), "UTF-8") + "&address=" + URLEncoder.encode(edtAddress.getText().toString(), "UTF-8") + "&phone=" + URLEncoder.encode(edtMobile.getText().toString(), "UTF-8") +
                    "&location=" + URLEncoder.encode(edtSchoolLocaiton.getText().toString(), "UTF-8") + "&speed_limit=" + URLEncoder.encode(edtSpeedLimit.getText().toString(), "UTF-8")+ "&school_fence=" + URLEncoder.encode(edtSchoolFence.getText().toString(), "UTF-8"));
            Log.e("jsonstr", String.valueOf(jsonStr));
            if (jsonStr != null) {
                try {
                    JSONObject jobj = new JSONObject(jsonStr);
                    response = jobj.getString("responsecode");
                    Log.e("rescode is : +", response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null && getActivity() != null) {
            // The root view must be focusable and focused to receive key events, or the back-key
            // listener below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP replaces the fragment once per press. Returning
                    // true consumes the back key, so the activity does not also handle it.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                        trans.setCustomAnimations(R.anim.slide_out_right,R.anim.slide_in_left);
                        trans.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                        trans.commit();
                        return true;
                    } else {
                        return false;
                    }
                }
            });

        }
    }
    /**
     * Loads settings from the server with a blocking progress dialog, then refreshes the form.
     */
    private class getSettingListFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable (the last argument is false), so the user waits
            // until onPostExecute dismisses it.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }
        @Override
        protected Void doInBackground(Void... params) {
           getSetting();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has been detached by the time the fetch ends, the dialog is neither
            // dismissed nor are fields filled, since getResources and the views may no longer be
            // usable.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                fillSettings();
            }
        }
    }
    /**
     * Sends the form to the server and reports the result in a toast.
     */
    private class postSettingsToServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);

        }
        @Override
        protected Void doInBackground(Void... params) {
            postSetting();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                // Comparing against the literal "1" handles a null response, which counts as a
                // failure.
                if ("1".equals(response)) {
                    Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACE_PICKER && resultCode == Activity.RESULT_OK) {
            final Place place = PlacePicker.getPlace(getActivity(), data);
            // The ENGLISH symbols force '.' as the decimal separator, so the comma between
            // latitude and longitude stays unambiguous. The pattern keeps at most five fractional
            // digits and drops trailing zeros: 12.3456789 becomes "12.34568", and 25.2 stays
            // "25.2".
            DecimalFormat degrees = new DecimalFormat("###.#####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            String lng = degrees.format(place.getLatLng().longitude);
            String lat = degrees.format(place.getLatLng().latitude);
            Log.e("latlong",lat + "," + lng);
            // Latitude comes first, then longitude, matching the order sent to the server as
            // location.
            edtSchoolLocaiton.setText(String.format("%s,%s", lat, lng));
        } else {
            // Results for other request codes, or a cancelled pick, go to the default handling,
            // and the location field is left unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
