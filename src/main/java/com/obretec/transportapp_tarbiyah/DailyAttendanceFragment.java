/*
 * Android fragment that shows one day's bus attendance for a chosen route. On creation it
 * downloads the branch's routes into the local SQLite table "routes" on a background task and then
 * fills the route spinner. Picking a route reads its ids from that table, downloads the route's
 * buses into "route_bus_list" and fills the bus spinner. Submit downloads attendance for the
 * chosen route assignment and the date on the button into "daily_attendance", then rebuilds the
 * on-screen rows from that table. The local tables pass data from background downloads to
 * UI-thread readers, and the chosen ids live in fields set by the spinner listeners.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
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

public class DailyAttendanceFragment extends Fragment {

    Spinner spnSelectRoute, spnSelectBus;
    LinearLayout llDailyAttendanceHolder;
    /**
     * Static so the static nested SelectDateFragment can write the picked date into it; it refers
     * to the button of whichever instance last ran onCreateView.
     */
    static Button btnSelectDate;
    Button btnSubmit;

    int day, month, year;
    Calendar cal;

    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Static for the same reason as btnSelectDate: SelectDateFragment formats the picked date
     * through it.
     */
    static CommonClass cc;
    PreferenceManager pf;

    /**
     * Filled by the spinner listeners and empty until a real selection is made; route_id feeds the
     * bus URL and route_bus_ass_id feeds the attendance URL.
     */
    String route_id = "", route_bus_ass_id = "", bus_id = "", trip_type = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.daily_attendance, container, false);

        dbh = new DatabaseAdapter(getActivity());
        // Opened writable because the background tasks delete and insert rows in the cache tables
        // that the populate methods later read.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        spnSelectRoute = (Spinner) rootView.findViewById(R.id.spnSelectRouteInDA);
        spnSelectBus = (Spinner) rootView.findViewById(R.id.spnSelectBusInDA);
        btnSelectDate = (Button) rootView.findViewById(R.id.btnSelectDateInDA);
        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmitInDA);
        llDailyAttendanceHolder = (LinearLayout) rootView.findViewById(R.id.llDailyAttendanceDetailsHolder);

        // The spinner is filled later in onPostExecute on the UI thread, after the listeners below
        // are attached, so the placeholder's initial selection reaches the route listener and is
        // skipped by its placeholder check.
        new getRoutesFromServer().execute();

        spnSelectRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 of the route list is always the select_route placeholder, so comparing
                // the text filters it out.
                if (!spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route))) {
                    // Routes are found by display name; if several rows share a name, only the
                    // first row returned is used.
                    Cursor c = db.rawQuery("SELECT * FROM routes WHERE route_name=?", new String[]{spnSelectRoute.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        route_id = c.getString(c.getColumnIndex("route_id"));
                        route_bus_ass_id = c.getString(c.getColumnIndex("route_bus_ass_id"));
                        trip_type = c.getString(c.getColumnIndex("trip_type"));

                        // Chained here so the bus download uses the route_id just read; each route
                        // change clears and refills route_bus_list.
                        new getBusesFromServer().execute();
                    }
                    c.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spnSelectBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the select_bus placeholder, which populateBusList always puts at index 0.
                if (!spnSelectBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus))) {
                    // Same first-match lookup by name as for routes; if no row matches, bus_id
                    // keeps its earlier value.
                    Cursor c = db.rawQuery("SELECT * FROM route_bus_list WHERE name=?", new String[]{spnSelectBus.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        bus_id = c.getString(c.getColumnIndex("bus_Id"));
                    }
                    c.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so one is added to match the "yyyy-M-d" pattern used to
        // parse the string below.
        month = cal.get(Calendar.MONTH) + 1;
        year = cal.get(Calendar.YEAR);
        // Unpadded string; for example, day 5 of month index 2 gives a string ending "-3-5", which
        // is parsed back into a Date.
        String d = year + "-" + month + "-" + day;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
        Date date = null;
        try {
            date = sdf.parse(d);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reformatted with zero padding, so "-3-5" becomes "-03-05"; this button text is sent
        // as-is in the attendance URL.
        String todayAsString = cc.formatDateToString(date, "yyyy-MM-dd", null);
        btnSelectDate.setText(todayAsString);
        btnSelectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any error marker that an earlier Submit placed on the button.
                btnSelectDate.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });


        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {

                        // A route counts as chosen only when a selection exists, is not the
                        // placeholder and is not empty text.
                        if (!(spnSelectRoute.getSelectedItem() == null || spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route))) && !spnSelectRoute.getSelectedItem().toString().equals("")) {
                            // The button is given today's date on creation, so this error only
                            // appears if its text equals the select_date string.
                            if (btnSelectDate.getText().toString().equalsIgnoreCase(getResources().getString(R.string.select_date))) {
                                btnSelectDate.setError(getResources().getString(R.string.select_date));
                            } else {
                                new getAttendanceDetailsFromServer().execute();
                            }
                        } else {
                            // simple_spinner_item is a TextView, so the cast holds; the message
                            // only changes what the selected view shows, not the adapter's item.
                            TextView errorText = (TextView) spnSelectRoute.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_route));
                        }
                    } else {
                        cc.showAlertForInternet();
                    }
                } catch (Exception e) {
                    cc.showSlowInternetAlert();
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }


    /**
     * Runs on the AsyncTask background thread; its URL is built from route_bus_ass_id and the date
     * text currently on the button.
     */
    void getDailyAttendance() {
        Jsonfunctions jParser = new Jsonfunctions();
        String url = Config.ip + "Attendance_api/dailyReportByBus/route_bus_ass_id/" + route_bus_ass_id + "/Date/" + btnSelectDate.getText().toString();
        String json = jParser.makeServiceCall(url, 1);
        // The table is emptied before the response is checked, so a failed request leaves it empty
        // and populateDailyAttendanceList then shows the no-records alert instead of old rows.
        db.delete("daily_attendance", null, null);
        if (json != null) {
            try {
                JSONObject json_data = new JSONObject(json);
                // Rows are stored only when responsecode is "1"; any other code leaves the table
                // empty.
                if (json_data.getString("responsecode").equals("1")) {
                    JSONArray attendArray = json_data.getJSONArray("result_arr");
                    // A missing key throws JSONException, which ends the loop; rows inserted
                    // before it stay in the table.
                    for (int i = 0; i < attendArray.length(); i++) {
                        JSONObject e = attendArray.getJSONObject(i);

                        ContentValues attend = new ContentValues();
                        attend.put("att_id", e.getString("att_id"));
                        attend.put("att_date", e.getString("att_date"));
                        attend.put("student_id", e.getString("student_id"));
                        attend.put("student_name", e.getString("student_name"));
                        attend.put("photo", e.getString("photo"));
                        attend.put("user_type", e.getString("user_type"));
                        attend.put("in_status", e.getString("in_status"));
                        attend.put("out_status", e.getString("out_status"));
                        attend.put("parent_contact", e.getString("parent_contact"));
                        attend.put("driver_name", e.getString("driver_name"));
                        attend.put("trip_type", e.getString("trip_type"));

                        db.insert("daily_attendance", null, attend);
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
     * Rebuilds the list from scratch on the UI thread each time, numbering rows from 1 in the
     * cursor's order.
     */
    void populateDailyAttendanceList() {
        llDailyAttendanceHolder.removeAllViews();

        Cursor c = db.rawQuery("SELECT * FROM daily_attendance", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            int i = 1;
            do {
                // Each row inflates its own item layout and is appended to the holder after its
                // fields are set.
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_daily_attendance, null);
                TextView lblSno = (TextView) view.findViewById(R.id.lblSnoContentInDAItem);
                TextView lblStudentName = (TextView) view.findViewById(R.id.lblStudentNameContentInDAItem);
                TextView lblDriverName = (TextView) view.findViewById(R.id.lblDriverNameContentInDAItem);
                TextView lblTripType = (TextView) view.findViewById(R.id.lblTripTypeContentInDAItem);
                ImageView imgIn = (ImageView) view.findViewById(R.id.imgInContentInDAItem);
                ImageView imgOut = (ImageView) view.findViewById(R.id.imgOutContentInDAItem);

                lblSno.setText(String.valueOf(i));
                lblStudentName.setText(c.getString(c.getColumnIndex("student_name")));
                lblDriverName.setText(c.getString(c.getColumnIndex("driver_name")));

                // Trip type "1" shows pickup and "2" shows drop; any other value leaves the label
                // as the layout defines it.
                if (c.getString(c.getColumnIndex("trip_type")).equals("1")) {
                    lblTripType.setText(getResources().getString(R.string.pickup));
                } else if (c.getString(c.getColumnIndex("trip_type")).equals("2")) {
                    lblTripType.setText(getResources().getString(R.string.drop));
                }

                // Statuses other than "0", "1" and "2" match no case, so the image keeps its
                // layout default.
                switch (c.getString(c.getColumnIndex("in_status"))) {
                    case "1":
                        //Present
                        imgIn.setImageResource(R.mipmap.present);
                        break;
                    case "2":
                        //Absent
                        imgIn.setImageResource(R.mipmap.absent);
                        break;
                    case "0":
                        //Not taken
                        imgIn.setImageResource(R.mipmap.ic_att_not_taken);
                        break;
                }



                // Same status-to-image mapping as the in status, applied to the out status.
                switch (c.getString(c.getColumnIndex("out_status"))) {
                    case "1":
                        //Present
                        imgOut.setImageResource(R.mipmap.present);
                        break;
                    case "2":
                        //Absent
                        imgOut.setImageResource(R.mipmap.absent);
                        break;
                    case "0":
                        //Not taken
                        imgOut.setImageResource(R.mipmap.ic_att_not_taken);
                        break;
                }

                i++;
                llDailyAttendanceHolder.addView(view);
            } while (c.moveToNext());

        } else {
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        c.close();
    }

    /**
     * Fetches the routes for the branch id stored in preferences and caches them in the routes
     * table.
     */
    void getRoutes() {
        Jsonfunctions jParser = new Jsonfunctions();
        // Logs only the base endpoint, without the branch suffix added to the URL on the next
        // line.
        Log.i("url", Config.ip + "GetRouteDetails_api/RoutesListStops");
        String url = Config.ip + "GetRouteDetails_api/RoutesListStops/branch_id/" + pf.getBranch_id();
        String json = jParser.makeServiceCall(url, 1);
        if (json != null) {
            try {
                JSONObject json_data = new JSONObject(json);
                // Cleared only once a response has arrived, so a null response keeps the
                // previously cached routes.
                db.delete("routes", null, null);
                if (json_data.getString("responsecode").equals("1")) {
                    JSONArray routeArray = json_data.getJSONArray("result_arr");
                    for (int i = 0; i < routeArray.length(); i++) {
                        JSONObject e = routeArray.getJSONObject(i);

                        ContentValues route = new ContentValues();
                        route.put("route_id", e.getString("route_id"));
                        route.put("route_name", e.getString("route_name"));
                        route.put("trip_type", e.getString("trip_type"));
                        route.put("start_time", e.getString("start_time"));
                        route.put("end_time", e.getString("end_time"));
                        route.put("route_bus_ass_id", e.getString("route_bus_ass_id"));
                        // route_bus_ass_id and trip_type are cached here because the route
                        // listener reads them back when a route is picked.
                        route.put("stop_count", e.getString("stop_count"));

                        db.insert("routes", null, route);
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
     * Runs in the background and uses the route_id set by the route listener before this task
     * started.
     */
    void getBuses() {
        Jsonfunctions jParser = new Jsonfunctions();
        String url = Config.ip + "BusList_api/BusListByRouteID/route_id/" + route_id;
        String json = jParser.makeServiceCall(url, 1);
        if (json != null) {
            try {
                JSONObject json_data = new JSONObject(json);
                // As with routes, the old bus list survives a null response and is replaced only
                // once a response arrives.
                db.delete("route_bus_list", null, null);
                if (json_data.getString("responsecode").equals("1")) {
                    JSONArray busListArray = json_data.getJSONArray("result_arr");
                    for (int i = 0; i < busListArray.length(); i++) {
                        JSONObject e = busListArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("bus_Id", e.getString("bus_Id"));
                        cv.put("name", e.getString("name"));
                        // The server's seat_capacity value is stored under the bus_type column.
                        cv.put("bus_type", e.getString("seat_capacity"));

                        db.insert("route_bus_list", null, cv);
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
     * Builds the spinner items as the placeholder followed by every cached route name in query
     * order.
     */
    void populateRouteList() {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.select_route));

        Cursor c = db.rawQuery("SELECT * FROM routes", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                list.add(c.getString(c.getColumnIndex("route_name")));
            } while (c.moveToNext());
        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSelectRoute.setAdapter(dataAdapter);
    }

    /**
     * Same pattern as populateRouteList, applied to the cached buses.
     */
    void populateBusList() {

        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.select_bus));

        Cursor c = db.rawQuery("SELECT * FROM route_bus_list", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                list.add(c.getString(c.getColumnIndex("name")));
            } while (c.moveToNext());
        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSelectBus.setAdapter(dataAdapter);

        // A single bus is selected automatically
        if(list.size()==2) {
            // A size of 2 means the placeholder plus exactly one bus; selecting index 1 fires the
            // bus listener, which sets bus_id.
            spnSelectBus.setSelection(1);
        }

    }

    /**
     * Dialog for picking the report date; the picked date is written into the outer fragment's
     * static button, formatted through the static cc.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The picker always opens on today's date, not on the date currently shown on the
            // button.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so one is added before building the "yyyy-M-d"
            // string.
            populateSetDate(year, month + 1, day);
        }


        /**
         * Same parse-then-format steps as in onCreateView, producing zero-padded yyyy-MM-dd text
         * for the button.
         */
        public void populateSetDate(int year, int month, int day) {

            String d = year + "-" + month + "-" + day;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date date = null;
            try {
                date = sdf.parse(d);
                System.out.println(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String pickedDate = cc.formatDateToString(date, "yyyy-MM-dd", null);
            btnSelectDate.setText(pickedDate);
        }

    }

    /****************************************************
     * GET BUSES FROM SERVER ****************************************************
     */
    private class getBusesFromServer extends AsyncTask<Void, Void, Void> {
        /**
         * Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
         */
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(),
                    "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Network and database work happen here, off the UI thread; the spinner update waits
            // for onPostExecute.
            getBuses();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer attached, the dialog is not dismissed and the spinner
            // is not filled, since getResources and getActivity need an attached fragment.
            if (isAdded()) {
                authProgressDialog.dismiss();
                populateBusList();
            }
        }
    }

    /****************************************************
     * GET ROUTE FROM SERVER ****************************************************
     */
    private class getRoutesFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Uses getActivity where the other two tasks use getContext; both return the host
            // activity while the fragment is attached.
            authProgressDialog = ProgressDialog.show(getActivity(),
                    "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The table cleared and refilled here is what populateRouteList reads once this task
            // finishes.
            getRoutes();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                // Guarded against a null dialog before dismissing, unlike the other two tasks.
                if(authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateRouteList();
            }
        }
    }

    /****************************************************
     * GET ATTENDANCE DETAILS FROM SERVER ****************************************************
     */
    private class getAttendanceDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Shown when Submit passes validation and kept on screen until the attendance rows are
            // built.
            authProgressDialog = ProgressDialog.show(getContext(),
                    "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Writes the daily_attendance table in the background; the rows are drawn afterwards
            // on the UI thread.
            getDailyAttendance();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Rows are built only while the fragment is attached, because
            // populateDailyAttendanceList inflates views through getActivity.
            if (isAdded()) {
                authProgressDialog.dismiss();
                populateDailyAttendanceList();
            }
        }
    }
}
