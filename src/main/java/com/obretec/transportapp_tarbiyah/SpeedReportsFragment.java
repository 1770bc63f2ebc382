/*
 * Shows a speed report in which the user picks a speed band, an optional driver and a from/to date
 * range, and the matching bus speed records are listed. On submit, a background task gathers the
 * route_bus_ass_id values from the local routes table, fetches speed records for the date range
 * from the server into the speed_report table, then filters that table by speed band and driver
 * into rows of views. The driver spinner reads the local driver_list table, and getDriverList and
 * getrouteList refill it and the routes table from the server. The static date buttons and
 * datePickerTarget are shared with the static date dialog, which writes the chosen date back into
 * whichever button opened it.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedReportsFragment extends Fragment {
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    Calendar cal;
    int day, month, year;
    String speed = "";
    /**
     * Static so the static nested SelectDateFragment can set their text; each onCreateView
     * replaces them with the current view's buttons.
     */
    static Button btnFromDate, btnToDate;
    Button btnSubmit;
    Spinner spnDriver, spnSpeed;
    LinearLayout llHolder;
    PreferenceManager pf;
    /**
     * Null means no driver filter, which happens when the "select driver" placeholder is chosen.
     * Otherwise it holds the id looked up from driver_list by the selected name.
     */
    String driver_id;
    static CommonClass cc;
    /**
     * Set by the date button that opens the picker: 1 means the from-date button, and any other
     * value means the to-date button.
     */
    static int datePickerTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speed_report, container, false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        spnSpeed = (Spinner) view.findViewById(R.id.spnSpeedInSpeedReport);
        spnDriver = (Spinner) view.findViewById(R.id.spnDriverNameInSpeedReport);

        btnFromDate = (Button) view.findViewById(R.id.btnFromDateInSpeedReport);
        btnToDate = (Button) view.findViewById(R.id.btnToDateInSpeedReport);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmitInSpeedReport);
        llHolder = (LinearLayout) view.findViewById(R.id.llReportHolderInSpeedReport);
        cal = Calendar.getInstance();
        // The current day, month and year are kept in fields, but the date dialog below reads its
        // own calendar.
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        populateDriverList();
        populateSpeedSpinner();

        // Marks the from-date button as the target before the picker opens, because the dialog
        // finds its button only through this static field. Any earlier error mark is cleared
        // first.
        btnFromDate.setOnClickListener(v -> {
            datePickerTarget = 1;
            btnFromDate.setError(null);
            DialogFragment newFragment = new SpeedReportsFragment.SelectDateFragment();
            if (getFragmentManager() != null) {
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        // Same as the from-date handler, but target 2 sends the picked date to the to-date button.
        btnToDate.setOnClickListener(v -> {
            datePickerTarget = 2;
            btnToDate.setError(null);
            DialogFragment newFragment = new SpeedReportsFragment.SelectDateFragment();
            if (getFragmentManager() != null) {
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        spnDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position,
                                       long id) {
                // on selecting a spinner item
                if (!spnDriver.getSelectedItem().toString().equals(getResources().getString(R.string.select_driver))) {
                    // Maps the shown name back to its id. If several drivers share a name, the
                    // first row returned wins.
                    String selectQuery = "SELECT * FROM driver_list WHERE name=?";
                    Cursor cr = db.rawQuery(selectQuery, new String[]{spnDriver.getSelectedItem().toString()});
                    if (cr.getCount() != 0) {
                        cr.moveToFirst();
                        driver_id = cr.getString(cr.getColumnIndex("driver_id"));
                    }
                    cr.close();
                } else {
                    driver_id = null;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Checks run in order and stop at the first failure: no speed band or the first
        // speed_limits entry, then a from-date still showing its placeholder text, then a to-date
        // still showing its placeholder. Only when all pass does the network task start. Any
        // exception here is reported as a slow connection.
        btnSubmit.setOnClickListener(v -> {
            try {
                if (cc.isOnline()) {
                    if (spnSpeed.getSelectedItem() == null || spnSpeed.getSelectedItem().toString().equals(getResources().getStringArray(R.array.speed_limits)[0]) || spnSpeed.getSelectedItem().toString().equals("")) {
                        // Marks the spinner's selected view in red with an error icon. This works
                        // because the simple_spinner_item layout is a TextView.
                        TextView errorText = (TextView) spnSpeed.getSelectedView();
                        errorText.setError("");
                        errorText.setTextColor(Color.RED);//just to highlight that this is an error
                        errorText.setText(getResources().getStringArray(R.array.speed_limits)[0]);
                    } else if (btnFromDate.getText().toString().equals(getString(R.string.from_date))) {
                        btnFromDate.setError("");
                        btnFromDate.setTextColor(Color.RED);//just to highlight that this is an error
                        btnFromDate.setText(getResources().getString(R.string.from_date));
                    } else if (btnToDate.getText().toString().equals(getString(R.string.to_date))) {
                        btnToDate.setError("");
                        btnToDate.setTextColor(Color.RED);//just to highlight that this is an error
                        btnToDate.setText(getResources().getString(R.string.to_date));
                    } else {
                        new getReportDetailsFromServer().execute();
                    }

                } else {
                    cc.showAlertForInternet();
                }
            } catch (Exception e) {
                e.printStackTrace();
                cc.showSlowInternetAlert();
            }

        });

        return view;
    }

    /**
     * Builds 10 km/hr bands from the stored speed limit up to 130. For a limit of 80 the list is
     * "80-90 km/hr", "90-100 km/hr" and so on up to "120-130 km/hr", five entries in all. For 125
     * the first end is 135, so the list is empty. With no OneTimeLogin row the adapter is not set
     * at all.
     */
    void populateSpeedSpinner() {
        int start = 0;
        int end = 0;
        String selectQuery = "SELECT speed_limit FROM OneTimeLogin";
        Cursor cr = db.rawQuery(selectQuery, null);
        if (cr.getCount() != 0 && getActivity() != null) {
            cr.moveToFirst();
            // Integer.parseInt throws NumberFormatException if the stored value is not a plain
            // integer.
            start = Integer.parseInt(cr.getString(cr.getColumnIndex("speed_limit")));
            end = start + 10;
            List<String> list = new ArrayList<>();
            // The end value is inclusive, so a band ending exactly at 130 is kept.
            while (end <= 130) {
                list.add(start + "-" + end + " km/hr");
                start = end;
                end = end + 10;
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSpeed.setAdapter(dataAdapter);
        }
        cr.close();
    }

    /**
     * Runs a blocking network call, so it is meant to run off the main thread, as in
     * getDriverListFromServer. The routes table is cleared once the response parses as JSON,
     * before the response code is checked. A code other than "1" therefore leaves the table empty,
     * while a null response or invalid JSON keeps the old rows.
     */
    void getrouteList() {
        Jsonfunctions sh = new Jsonfunctions();
        String responseStr = sh.makeServiceCall(Config.ip + "GetRouteDetails_api/RoutesListStops/branch_id/" + pf.getBranch_id(), 1);
        if (responseStr != null) {
            try {
                JSONObject jObj = new JSONObject(responseStr);
                // getSpeedReport later reads route_bus_ass_id from this table to build its
                // request.
                db.delete("routes", null, null);
                String res_code = jObj.getString("responsecode");
                if (res_code.equals("1")) {
                    JSONArray result_arr = jObj.getJSONArray("result_arr");

                    for (int i = 0; i < result_arr.length(); i++) {
                        JSONObject c = result_arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("route_id", c.getString("route_id"));
                        cv.put("route_name", c.getString("route_name"));
                        cv.put("trip_type", c.getString("trip_type"));
                        cv.put("start_time", c.getString("start_time"));
                        cv.put("end_time", c.getString("end_time"));
                        cv.put("stop_count", c.getString("stop_count"));
                        cv.put("route_distance", c.getString("route_distance"));
                        cv.put("route_bus_ass_id", c.getString("route_bus_ass_id"));
                        cv.put("bus_name", c.getString("bus_name"));
                        db.insert("routes", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Replaces driver_list with the server's drivers for the stored branch and division, using the
     * same clear-then-fill rules as getrouteList. The logged URL leaves out the branch and
     * division parts that are actually requested.
     */
    void getDriverList() {
        Jsonfunctions sh = new Jsonfunctions();
        Log.i("url", Config.ip + "DriverList_api/listDrivers");
        String responseStr = sh.makeServiceCall(Config.ip + "DriverList_api/listDrivers/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id(), 1);

        if (responseStr != null) {
            try {
                JSONObject jObj = new JSONObject(responseStr);
                db.delete("driver_list", null, null);
                String res_code = jObj.getString("responsecode");
                if (res_code.equals("1")) {
                    JSONArray result_arr = jObj.getJSONArray("result_arr");

                    for (int i = 0; i < result_arr.length(); i++) {
                        JSONObject c = result_arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("driver_id", c.getString("driver_id"));
                        cv.put("name", c.getString("name"));
                        cv.put("mobile", c.getString("mobile"));
                        cv.put("photo", c.getString("photo"));
                        db.insert("driver_list", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * The placeholder always comes first at position 0, so the spinner is never empty, and the
     * driver listener compares against this same string. Names are listed in the order the table
     * returns them.
     */
    void populateDriverList() {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.select_driver));
        String selectQuery = "SELECT * FROM driver_list";
        Cursor cr = db.rawQuery(selectQuery, null);
        if (cr.getCount() != 0) {
            cr.moveToFirst();
            do {
                list.add(cr.getString(cr.getColumnIndex("name")));
            } while (cr.moveToNext());
        }
        cr.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnDriver.setAdapter(dataAdapter);
    }

    /**
     * Blocking network call that runs from getReportDetailsFromServer.doInBackground. The date
     * buttons' text is placed directly into the URL path, in the yyyy-MM-dd form written by
     * SelectDateFragment.
     */
    void getSpeedReport() {
        String route_bus_ass_ids = "";
        String selectQuery = "SELECT * FROM routes";
        Cursor cr = db.rawQuery(selectQuery, null);
        // Joins every route's route_bus_ass_id with commas and drops the trailing comma, so ids
        // 12, 15 and 20 become "12,15,20". With no routes the string stays empty, and the URL ends
        // in an empty segment.
        if (cr.getCount() != 0) {
            StringBuffer buffer = new StringBuffer();
            cr.moveToFirst();
            do {
                buffer.append(cr.getString(cr.getColumnIndex("route_bus_ass_id")));
                buffer.append(",");
            } while (cr.moveToNext());
            route_bus_ass_ids = buffer.substring(0, buffer.length() - 1);
        }
        cr.close();
        // Old results are cleared before the request, so a failed or empty response leads
        // populateReportList to show its no-records alert. Stale rows are not shown.
        db.delete("speed_report", null, null);

        Jsonfunctions sh = new Jsonfunctions();
        String responseStr = sh.makeServiceCall(Config.ip + "BusCoordinates_api/getCoordinatesByDate/From_Date/" + btnFromDate.getText().toString() + "/To_Date/" + btnToDate.getText().toString() + "/route_bus_ass_id/" + route_bus_ass_ids, 1);

        if (responseStr != null) {
            try {
                JSONObject jObj = new JSONObject(responseStr);
                db.delete("speed_report", null, null);
                String res_code = jObj.getString("responsecode");
                if (res_code.equals("1")) {
                    JSONArray result_arr = jObj.getJSONArray("result_arr");

                    for (int i = 0; i < result_arr.length(); i++) {
                        JSONObject c = result_arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("cur_speed", c.getString("cur_speed"));
                        // added_on is split on spaces. When an am/pm marker appears anywhere in
                        // it, the third part is joined to the second without a space. For example,
                        // "<date> 03:20:10 pm" stores time "03:20:10pm", which populateReportList
                        // later parses with the "hh:mm:ssa" pattern.
                        if (c.getString("added_on").contains("am") || c.getString("added_on").contains("AM") || c.getString("added_on").contains("pm") || c.getString("added_on").contains("PM")) {
                            cv.put("date", c.getString("added_on").split(" ")[0]);
                            cv.put("time", c.getString("added_on").split(" ")[1] + "" + c.getString("added_on").split(" ")[2]);
                        } else {
                            cv.put("date", c.getString("added_on").split(" ")[0]);
                            // For 24-hour values only the first two space-separated parts are
                            // used. A value with no space throws ArrayIndexOutOfBoundsException,
                            // which this catch block does not handle.
                            cv.put("time", c.getString("added_on").split(" ")[1]);
                        }
                        cv.put("added_on", c.getString("added_on"));
                        cv.put("trip_type", c.getString("trip_type"));
                        cv.put("bus_name", c.getString("bus_name"));
                        cv.put("driver_id", c.getString("driver_id"));
                        cv.put("route_id", c.getString("route_id"));
                        cv.put("driver_name", c.getString("driver_name"));
                        db.insert("speed_report", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Expects a band such as "80-90" taken from the spinner text before its first space, giving a
     * min of "80" and a max of "90". BETWEEN is inclusive, so a speed of exactly 90 falls into
     * both the 80-90 and 90-100 bands.
     */
    void populateReportList(String speedRange) {
        String min = speedRange.split("-")[0];
        String max = speedRange.split("-")[1];
        String select_reports_query;
        // The old rows are cleared first, so a search that finds nothing leaves an empty list with
        // an alert.
        llHolder.removeAllViews();
        String[] select_reports_args;
        if (driver_id != null) {
            select_reports_query = "SELECT * FROM speed_report WHERE CAST(cur_speed AS REAL) BETWEEN ? AND ? AND driver_id=? ORDER BY added_on DESC";
            select_reports_args = new String[]{min, max, driver_id};
        } else {
            select_reports_query = "SELECT * FROM speed_report WHERE CAST(cur_speed AS REAL) BETWEEN ? AND ? ORDER BY added_on DESC";
            select_reports_args = new String[]{min, max};
        }
        // Rows are sorted by the added_on text in descending order, so the order is the string
        // order of the server's timestamp format.
        Cursor cr = db.rawQuery(select_reports_query, select_reports_args);
        if (cr.getCount() != 0 && getActivity() != null) {
            cr.moveToFirst();
            do {
                View convertView = getActivity().getLayoutInflater().inflate(R.layout.item_speed_report, null);
                TextView lblDate = (TextView) convertView.findViewById(R.id.lblDateInItemSpeedReport);
                TextView lblTime = (TextView) convertView.findViewById(R.id.lblTimeInItemSpeedReport);
                TextView lblBusName = (TextView) convertView.findViewById(R.id.lblBusNameInItemSpeedReport);
                TextView lblRoute = (TextView) convertView.findViewById(R.id.lblRouteInItemSpeedReport);
                TextView lblSpeed = (TextView) convertView.findViewById(R.id.lblSpeedInItemSpeedReport);
                String cur_speed = cr.getString(cr.getColumnIndex("cur_speed"));
                String date = cr.getString(cr.getColumnIndex("date"));
                String time = cr.getString(cr.getColumnIndex("time"));
                String bus_name = cr.getString(cr.getColumnIndex("bus_name"));
                String driverName = cr.getString(cr.getColumnIndex("driver_name"));
                lblDate.setText(date);

                String displayTime = "";
                // Chooses the parse pattern from the stored time's suffix. "03:20:10pm" uses
                // "hh:mm:ssa" and "15:20:10" uses "HH:mm:ss", and both display as "03:20:10 PM".
                // If parsing fails, the time label is left blank.
                SimpleDateFormat inputFormat = new SimpleDateFormat(time.matches(".*[AaPp][Mm]") ? "hh:mm:ssa" : "HH:mm:ss", Locale.ENGLISH);
                SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);

                Date date1 = null;
                try {
                    date1 = inputFormat.parse(time);
                    displayTime = displayFormat.format(date1);
                    System.out.println("Time Display: " + displayFormat.format(date1));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                lblTime.setText(displayTime);
                lblBusName.setText(bus_name);
                // The route label is filled with the driver name from the record.
                lblRoute.setText(driverName);
                lblSpeed.setText(cur_speed);

                llHolder.addView(convertView);
            } while (cr.moveToNext());
        } else {
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        cr.close();

    }

    /**
     * Runs the two blocking downloads in order on a background thread, then rebuilds the driver
     * spinner from the refreshed table. The isAdded check avoids touching resources after the
     * fragment has detached.
     */
    private class getDriverListFromServer extends AsyncTask<Void, Void, Void> {

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            getDriverList();
            getrouteList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                populateDriverList();
            }

        }

    }
    /**
     * Shows a non-cancelable indeterminate progress dialog, downloads the speed records in the
     * background, then filters them by the band selected at completion time. The fragment's speed
     * spinner, driver_id and date buttons are read from the background thread, and the band is
     * read after the download.
     */
    private class getReportDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);

        }

        @Override
        protected Void doInBackground(Void... params) {
            getSpeedReport();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment detached during the download, the dialog is not dismissed here and
            // no list is built.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                // "80-90 km/hr".split(" ")[0] gives "80-90", the form populateReportList expects.
                populateReportList(spnSpeed.getSelectedItem().toString().split(" ")[0]);
            }
        }

    }

    /**
     * Static nested dialog, so it cannot reach the fragment instance. It writes through the static
     * buttons, the shared CommonClass and datePickerTarget.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so 1 is added to give a calendar month from 1 to
            // 12.
            populateSetDate(year, month + 1, day);
        }

        /**
         * Builds an unpadded string such as "Y-3-7", parses it with "yyyy-M-d", and then has
         * CommonClass render it as yyyy-MM-dd. This gives the padded form that is sent to the
         * server and checked against the placeholder text on submit. If parsing fails, date stays
         * null and is still passed on.
         */
        public void populateSetDate(int year, int month, int day) {
            String dt = year + "-" + month + "-" + day;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date date = null;
            try {
                date = df.parse(dt);
                System.out.println(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dt = cc.formatDateToString(date, "yyyy-MM-dd", null);
            if (datePickerTarget == 1) {
                btnFromDate.setText(dt);
            } else {
                btnToDate.setText(dt);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null || getActivity() == null) {
            return;
        }

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the key-up event of the back key is handled and consumed, so one press triggers one
        // replacement by HawkeyeFragment. All other keys return false and keep their normal
        // handling.
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                transaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                transaction.commit();
                return true;
            } else {
                return false;
            }
        });
    }

}
