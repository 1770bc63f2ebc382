/*
 * Shows a per-bus arrival and departure report, fetched from the server and cached in the local
 * arrival_departure table. The bus spinner is filled from the cached bus_list table, and choosing
 * a bus looks up its id. The two date buttons open a shared date picker, which writes fromDate or
 * toDate depending on datePickerTarget. Submit validates the inputs and starts a background task
 * that refreshes the cached rows, then rebuilds the list on the UI thread. On the first submit
 * both dates are today, and the date buttons appear only once a report has been shown.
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

public class ArrivalDepartureFragment extends Fragment {

    Spinner spnBus;
    /**
     * These are static so that the static nested SelectDateFragment can set their text directly;
     * they point at the views of the most recently created instance.
     */
    static Button btnFromDate, btnToDate;
    Button btnSubmit;
    LinearLayout llHolder;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    int day, month, year;
    Calendar cal;
    static CommonClass cc;
    /**
     * Set from the spinner selection by a bus_list lookup. It stays empty until a real bus is
     * picked, and keeps its previous value if the picked name has no matching row.
     */
    String bus_id = "";

    /**
     * Dates in yyyy-MM-dd form, sent as path segments of the report request; static so the date
     * dialog can write them.
     */
    static String fromDate = "";
    static String toDate = "";
    /**
     * Set to 1 by the from-date button and 2 by the to-date button before the dialog opens; any
     * value other than 1 updates the to-date.
     */
    static int datePickerTarget;

    PreferenceManager pf;

    /**
     * Stays false until populateReportList has run once. It decides whether submit checks the
     * user's date range or uses today for both ends.
     */
    boolean isPopulated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.arrival_departure, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // The same database handle is used from the UI thread and from the background task's
        // doInBackground.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        spnBus = (Spinner)v.findViewById(R.id.spnSelectBusInArrival);
        btnFromDate = (Button)v.findViewById(R.id.btnFromDateInArrival);
        btnToDate = (Button)v.findViewById(R.id.btnToDateInArrival);
        btnSubmit = (Button)v.findViewById(R.id.btnSubmitInArrival);
        llHolder = (LinearLayout)v.findViewById(R.id.llReportHolderInArrival);

        // The date buttons stay hidden until the first report is shown, so the first request
        // always covers only the current day.
        btnFromDate.setVisibility(View.INVISIBLE);
        btnToDate.setVisibility(View.INVISIBLE);

        // Reads only the local bus_list cache; the placeholder entry always occupies position 0.
        populateBusList();

        spnBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the placeholder leaves bus_id untouched, so it may still hold the
                // previous bus.
                if (!(spnBus.getSelectedItem().toString()).equals(getResources().getString(R.string.select_bus))) {

                    // The lookup is by display name; if several rows share a name, moveToFirst
                    // makes the first row's id win.
                    Cursor c = db.rawQuery("SELECT * FROM bus_list WHERE name=?", new String[]{spnBus.getSelectedItem().toString()});
                    if(c.getCount()!=0) {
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

        // Initialize current date
        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        btnFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target must be set before showing the dialog, because onDateSet reads it to
                // decide which field to update.
                datePickerTarget = 1;
                // Clears the error marker left by an earlier failed submit.
                btnFromDate.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerTarget = 2;
                btnToDate.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {
                        // After the first report, the bus and both dates are required. A date
                        // button that still shows its label text means no date was picked.
                        if (isPopulated) {
                            if (spnBus.getSelectedItem() == null || (spnBus.getSelectedItem().toString()).equals(getResources().getString(R.string.select_bus)) || (spnBus.getSelectedItem().toString()).equals("")) {
                                // The selected spinner view is cast to TextView, which holds for
                                // the simple_spinner_item layout set in populateBusList.
                                TextView errorText = (TextView) spnBus.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                                errorText.setText(getResources().getString(R.string.select_bus));//changes the selected item text to this
                            } else if (btnFromDate.getText().toString().equals(getString(R.string.from_date))) {
                                btnFromDate.setError("");
                                btnFromDate.setTextColor(Color.RED);//just to highlight that this is an error
                                btnFromDate.setText(getResources().getString(R.string.from_date));//changes the selected item text to this
                            } else if (btnToDate.getText().toString().equals(getString(R.string.to_date))) {
                                btnToDate.setError("");
                                btnToDate.setTextColor(Color.RED);//just to highlight that this is an error
                                btnToDate.setText(getResources().getString(R.string.to_date));//changes the selected item text to this
                            } else {
                                new getReportDetailsFromServer().execute();
                            }
                        } else {
                            // Before the first report, only a bus is required, and position 0 is
                            // the placeholder.
                            if (spnBus.getSelectedItemPosition() == 0) {
                                TextView errorText = (TextView) spnBus.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                                errorText.setText(getResources().getString(R.string.select_bus));//changes the selected item text to this
                            } else {
                                // From and to are both today, so the request covers a single day.
                                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                Date date = new Date();
                                fromDate = dateformat.format(date);
                                toDate = dateformat.format(date);
                                new getReportDetailsFromServer().execute();
                            }
                        }
                    } else {
                        cc.showAlertForInternet();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });

        return v;
    }

    /**
     * Runs on the background thread. The URL is Config.ip followed by bus_id, from_date and
     * to_date as path segments, and the response replaces the whole arrival_departure table.
     */
    void getArrivalDeparture() {
        String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "ArrivalDeparture_api/ArrivalDepartureList/bus_id/" + bus_id + "/from_date/" + fromDate + "/to_date/" + toDate, 1);

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                // The table is cleared only after the response parses as JSON; if parsing fails,
                // the old rows remain. A responsecode other than "1" leaves the table empty.
                db.delete("arrival_departure", null, null);

                if (jsonObj.getString("responsecode").equals("1")) {
                    // looping through all results
                    JSONArray arr = jsonObj.getJSONArray("result_arr");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        // Each getString throws JSONException when a key is absent, which ends the
                        // loop and keeps only the rows inserted before that point.
                        cv.put("date", obj.getString("date"));
                        cv.put("pickup_start_time", obj.getString("pickup_start_time"));
                        cv.put("pickup_end_time", obj.getString("pickup_end_time"));
                        cv.put("drop_start_time", obj.getString("drop_start_time"));
                        cv.put("drop_end_time", obj.getString("drop_end_time"));
                        cv.put("trip_type", obj.getString("trip_type"));
                        cv.put("route_name", obj.getString("route_name"));
                        cv.put("driver_name", obj.getString("driver_name"));

                        db.insert("arrival_departure", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // A null response also empties the table, so the report then shows the no-records
            // alert.
            db.delete("arrival_departure", null, null);
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Runs on the UI thread from onPostExecute and rebuilds llHolder with one inflated item per
     * cached row, in query order.
     */
    void populateReportList() {
        try {
            llHolder.removeAllViews();
            Cursor c = db.rawQuery("SELECT * FROM arrival_departure", null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                do {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    final View vi = inflater.inflate(R.layout.item_arrival_departure, null);

                    String date = c.getString(c.getColumnIndex("date"));
                    String pickup_start_time = c.getString(c.getColumnIndex("pickup_start_time"));
                    String pickup_end_time = c.getString(c.getColumnIndex("pickup_end_time"));
                    String drop_start_time = c.getString(c.getColumnIndex("drop_start_time"));
                    String drop_end_time = c.getString(c.getColumnIndex("drop_end_time"));
                    String trip_type = c.getString(c.getColumnIndex("trip_type"));
                    String route_name = c.getString(c.getColumnIndex("route_name"));
                    String diver_name = c.getString(c.getColumnIndex("driver_name"));

                    TextView tvDate = (TextView) vi.findViewById(R.id.lblDateInItemArrival);
                    TextView tvRouteName = (TextView) vi.findViewById(R.id.lblRouteNameInItemArrival);
                    TextView tvDriverName = (TextView) vi.findViewById(R.id.lblDriverNameInItemArrival);
                    TextView tvStTime = (TextView) vi.findViewById(R.id.lblStTimeInItemArrival);
                    TextView tvEdTime = (TextView) vi.findViewById(R.id.lblEdTimeInItemArrival);

                    tvDate.setText(date);
                    tvDriverName.setText(diver_name);

                    // Converts 24-hour server times to 12-hour display. For example, "14:05:00"
                    // becomes "02:05 PM" in an English locale.
                    SimpleDateFormat input = new SimpleDateFormat("HH:mm:ss");
                    SimpleDateFormat output = new SimpleDateFormat("hh:mm aa");

                    // trip_type "1" uses the pickup columns; any other value is shown as a drop
                    // trip using the drop columns.
                    if (trip_type.equals("1")) {
                        tvRouteName.setText(route_name + " - " + getString(R.string.pickup));

                        // The literal text "null" or a midnight value counts as not started and is
                        // shown as "-".
                        if(pickup_start_time.equals("null") || (pickup_start_time).equals("00:00:00")){
                            tvStTime.setText("-");
                        }else{
                            tvStTime.setText(output.format(input.parse(pickup_start_time)));
                        }

                        // With no end time, the row shows "-" if the trip never started and the
                        // in-progress label if it did.
                        if (pickup_end_time.equals("null") || (pickup_end_time).equals("00:00:00")) {
                            if(pickup_start_time.equals("null") || (pickup_start_time).equals("00:00:00")){
                                tvEdTime.setText("-");
                            }else {
                                tvEdTime.setText(getResources().getString(R.string.in_progress));
                            }
                        } else {
                            tvEdTime.setText(output.format(input.parse(pickup_end_time)));
                        }
                    } else {
                        tvRouteName.setText(route_name + " - " + getString(R.string.drop));

                        if(drop_start_time.equals("null") || (drop_start_time).equals("00:00:00")){
                            tvStTime.setText("-");
                        }else{
                            tvStTime.setText(output.format(input.parse(drop_start_time)));
                        }

                        if(drop_end_time.equals("null") || (drop_end_time).equals("00:00:00")){
                            if(drop_start_time.equals("null") || (drop_start_time).equals("00:00:00")){
                                tvEdTime.setText("-");
                            }else {
                                tvEdTime.setText(getResources().getString(R.string.in_progress));
                            }
                        }else{
                            tvEdTime.setText(output.format(input.parse(drop_end_time)));
                        }
                    }

                    llHolder.addView(vi);
                } while (c.moveToNext());

            } else {
                // An empty table gives an alert instead of rows.
                cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
            }
            c.close();
            // The report counts as populated even when it had no records, so the date buttons
            // appear either way.
            isPopulated = true;

            btnFromDate.setVisibility(View.VISIBLE);
            btnToDate.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
    }

    /**
     * Shows a non-cancelable progress dialog, refreshes the cache off the main thread, then
     * rebuilds the list.
     */
    private class getReportDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getArrivalDeparture();
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            // The dismiss and list rebuild are skipped once the fragment is detached, since both
            // need its activity and resources.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateReportList();
            }
        }
    }

    /**
     * Fetches the buses for the branch and division stored in preferences and replaces the
     * bus_list table. The server's seat_capacity value is stored in the bus_type column.
     */
    void getBusList() {
        String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "BusList_api/listBuses/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id(), 1);

        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                // As in getArrivalDeparture, the table is cleared only after the response parses,
                // and a non-"1" responsecode leaves it empty.
                db.delete("bus_list", null, null);

                if (jsonObj.getString("responsecode").equals("1")) {
                    // looping through all buses
                    JSONArray arr = jsonObj.getJSONArray("result_arr");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);

                        ContentValues cv = new ContentValues();

                        cv.put("bus_Id", obj.getString("bus_Id"));
                        cv.put("name", obj.getString("name"));
                        cv.put("bus_type", obj.getString("seat_capacity"));
                        cv.put("plate_number", obj.getString("plate_number"));

                        db.insert("bus_list", null, cv);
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
     * Builds the spinner items: the placeholder first, then each cached bus name in query order.
     */
    void populateBusList() {

        List<String> busList = new ArrayList<String>();

        busList.add(getResources().getString(R.string.select_bus));

        Cursor c = db.rawQuery("SELECT * FROM bus_list", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                busList.add(c.getString(c.getColumnIndex("name")));
            } while (c.moveToNext());
        }
        c.close();

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBus.setAdapter(dataAdapter);
    }

    /**
     * Refreshes bus_list in the background and then rebuilds the spinner, but only if the fragment
     * is still attached.
     */
    private class getBusListFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            getBusList();
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            if (isAdded()) {
                populateBusList();
            }
        }
    }

    /**
     * A date picker dialog that opens on today's date and passes the chosen date back through the
     * outer class's static fields.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int yy = c.get(Calendar.YEAR);
            int mm = c.get(Calendar.MONTH);
            int dd = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, yy, mm, dd);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so a March pick arrives as 2 and is passed on as
            // 3.
            populateSetDate(year, month + 1, day);
        }

        public void populateSetDate(int year, int month, int day) {
            // A pick of the 5th of March builds "year-3-5", which the yyyy-M-d parser accepts and
            // which is then reformatted with zero padding as "year-03-05".
            String dateText = year + "-" + month + "-" + day;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date convertedDate = null;

            try {
                convertedDate = formatter.parse(dateText);
                System.out.println(convertedDate);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // Uses the static cc created by the outer fragment's onCreateView, which must
            // therefore have run first.
            String formattedDate = cc.formatDateToString(convertedDate, "yyyy-MM-dd", null);

            if(datePickerTarget == 1) {
                fromDate = formattedDate;
                btnFromDate.setText(formattedDate);
            }else{
                toDate = formattedDate;
                btnToDate.setText(formattedDate);
            }

        }
    }

    /**
     * Installs a back-key handler on the root view each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null || getActivity() == null)
            return;
        // The root view must be focusable and focused to receive key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is acted on, so one press replaces the screen with
                // HawkeyeFragment once; returning true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    transaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                    transaction.commit();
                    return true;
                }
                return false;
            }
        });
    }
}
