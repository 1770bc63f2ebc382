/*
 * Shows one driver's attendance as a candlestick chart of in and out times per date, with both the
 * driver list and the report cached in local SQLite tables. On creation a background task
 * downloads the drivers into driver_list and then fills the spinner, while any rows already in
 * driver_attendance_report are charted at once. Choosing a driver resets both date buttons to
 * today and fetches that report, and Submit fetches again for the chosen range. getReport replaces
 * the report rows, GenerateGraphs reads them back into entries and labels, and populateGraph draws
 * them.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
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

public class DriverAttendanceFragment extends Fragment {

    /**
     * These are static so the static SelectDateFragment, which holds no reference to this
     * fragment, can write the picked date into them; the latest created fragment's buttons are the
     * ones it reaches.
     */
    static Button btnFromDateInDriverA, btnToDateInDriverA, btnSubmitInDriverA;
    /**
     * Set by the date button handlers before the picker opens: 1 sends the picked date to the From
     * button, any other value to the To button.
     */
    static int datePickerTarget;
    Spinner spnSelectDriverInDriverA;
    List<CandleEntry> ceList;
    CandleStickChart candleStickChart;
    ArrayList<String> xLabels;
    TextView TimeTv;
    static CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    PreferenceManager pf;
    /**
     * Stays empty until a spinner name is found in driver_list; getReport puts it into the request
     * URL as it stands.
     */
    String driver_id = "";
    /**
     * Cleared by the first findDriverFromServer, so only that first fetch shows a progress dialog.
     */
    boolean isFirstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.driver_attendance, container, false);
        // This one database handle is used both here on the UI thread and inside the AsyncTasks'
        // background work.
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        spnSelectDriverInDriverA = (Spinner) rootView.findViewById(R.id.spnSelectBusInDriverA);
        btnFromDateInDriverA = (Button) rootView.findViewById(R.id.btnFromDateInDriverA);
        btnToDateInDriverA = (Button) rootView.findViewById(R.id.btnToDateInDriverA);
        btnSubmitInDriverA = (Button) rootView.findViewById(R.id.btnSubmitInDriverA);
        candleStickChart = (CandleStickChart) rootView.findViewById(R.id.candle_stick_chart);

        TimeTv = (TextView) rootView.findViewById(R.id.TimeTv);



        candleStickChart.setHighlightPerDragEnabled(true);

        candleStickChart.setDrawBorders(true);
        candleStickChart.setBorderColor(Color.GRAY);

        // Runs asynchronously; the spinner is only filled in its onPostExecute, after the driver
        // table has been refreshed.
        new findDriverFromServer().execute();

        // Rows left from an earlier fetch are charted straight away, before any network result
        // arrives.
        Cursor c = db.rawQuery("SELECT * FROM driver_attendance_report", null);
        if (c.getCount() != 0) {

            GenerateGraphs();

        }
        c.close();


        spnSelectDriverInDriverA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the placeholder entry at position 0, which is also what the spinner shows
                // before the user picks anything.
                if (!spnSelectDriverInDriverA.getSelectedItem().toString().equals(getResources().getString(R.string.select_driver))) {

                    Cursor cursor = db.rawQuery("SELECT * FROM driver_list WHERE name=?", new String[]{spnSelectDriverInDriverA.getSelectedItem().toString()});

                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();

                        // With duplicate names the first matching row wins; if no row matches,
                        // driver_id keeps its previous value.
                        driver_id = cursor.getString(cursor.getColumnIndex("driver_id"));
                    }
                    cursor.close();
                    // yyyy-MM-dd is the same format SelectDateFragment writes, and getReport sends
                    // the button text unchanged in the URL.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = new Date();
                    System.out.println(sdf.format(date));
                    btnFromDateInDriverA.setText(sdf.format(date));
                    btnToDateInDriverA.setText(sdf.format(date));

                    // Picking a driver therefore always fetches only today's record, whatever
                    // range was set before.
                    new getReportDetailsFromServerDA().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        btnFromDateInDriverA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells populateSetDate which button receives the date once the user confirms it.
                datePickerTarget = 1;
                // Clears any error mark left by a failed Submit.
                btnFromDateInDriverA.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnToDateInDriverA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                datePickerTarget = 2;
                btnToDateInDriverA.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnSubmitInDriverA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {
                        // The checks run in order (driver, From date, To date) and only the first
                        // failing one is flagged; a date button still showing its label text means
                        // no date has been picked.
                        if (spnSelectDriverInDriverA.getSelectedItem() == null || spnSelectDriverInDriverA.getSelectedItem().toString().equals(getResources().getString(R.string.select_driver)) || spnSelectDriverInDriverA.getSelectedItem().toString().equals("")) {
                            // The selected view is the simple_spinner_item TextView set up in
                            // PopulateDrivers, so the cast holds.
                            TextView errorText = (TextView) spnSelectDriverInDriverA.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);//just to highlight that this is an error
                            errorText.setText(getResources().getString(R.string.select_driver));//changes the selected item text to this
                        } else if (btnFromDateInDriverA.getText().toString().equals(getString(R.string.from_date))) {
                            btnFromDateInDriverA.setError("");
                            btnFromDateInDriverA.setTextColor(Color.RED);//just to highlight that this is an error
                            btnFromDateInDriverA.setText(getResources().getString(R.string.from_date));
                        } else if (btnToDateInDriverA.getText().toString().equals(getString(R.string.to_date))) {
                            btnToDateInDriverA.setError("");
                            btnToDateInDriverA.setTextColor(Color.RED);//just to highlight that this is an error
                            btnToDateInDriverA.setText(getResources().getString(R.string.to_date));
                        } else {
                            // Both dates are sent as they are; no check is made that From comes
                            // before To.
                            new getReportDetailsFromServerDA().execute();
                        }
                    } else {
                        cc.showAlertForInternet();

                    }
                } catch (Exception e) {
                    // Any exception raised while validating or starting the task ends here and is
                    // shown to the user as a slow connection alert.
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });
        candleStickChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // x is the report row position plus 0.5, so a value of 2.5 is the third row.
                float idx = e.getX();

                Log.e("Clicked", String.valueOf(idx));
            }

            @Override
            public void onNothingSelected() {

            }
        });


        return rootView;
    }

    private void PopulateDrivers() {
        List<String> driverList = new ArrayList<String>();
        // The placeholder sits at index 0, so spinner positions are one ahead of driver_list rows.
        driverList.add(getResources().getString(R.string.select_driver));
        Cursor cursor = db.rawQuery("SELECT * FROM driver_list", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            do {

                driverList.add(cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, driverList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSelectDriverInDriverA.setAdapter(spinnerAdapter);
    }

    private void getDriverList() {
        Jsonfunctions cs = new Jsonfunctions();
        // The branch and division ids stored in preferences select which drivers the server
        // returns.
        String response = cs.makeServiceCall(Config.ip + "DriverList_api/listDrivers/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id(), 1);

        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                // The table is cleared only after the response parses as JSON, so an unparseable
                // response keeps the old rows, while a responsecode other than "1" leaves the
                // table empty.
                db.delete("driver_list", null, null);

                if (jObject.getString("responsecode").equals("1")) {

                    JSONArray jsonArray = jObject.getJSONArray("result_arr");
                    // A missing key makes getString throw; rows inserted before that point remain
                    // in the table.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jb = jsonArray.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("driver_id", jb.getString("driver_id"));
                        cv.put("name", jb.getString("name"));
                        cv.put("mobile", jb.getString("mobile"));
                        cv.put("photo", jb.getString("photo"));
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

    private void GenerateGraphs() {
        // Hidden first so that an empty report leaves no stale chart on screen, only the toast.
        TimeTv.setVisibility(View.GONE);
        candleStickChart.setVisibility(View.GONE);

        ceList = new ArrayList<CandleEntry>();

        xLabels = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM driver_attendance_report", null);


        if (cursor.getCount() != 0) {

            cursor.moveToFirst();

            do {
                String date = cursor.getString(cursor.getColumnIndex("att_date"));
                String inn = cursor.getString(cursor.getColumnIndex("in_time"));
                String out = cursor.getString(cursor.getColumnIndex("out_time"));
                // Each time is split on ':' and its hour and minute fields are joined with '.', so
                // "08:45" becomes 8.45 and "14:05" becomes 14.05; minutes become decimal digits,
                // not fractions of an hour.
                String[] arrOfStr = inn.split(":");
                String intime = arrOfStr[0] + "." + arrOfStr[1];
                arrOfStr = out.split(":");
                String outtime = arrOfStr[0] + "." + arrOfStr[1];
                // Arguments are x, high, low, open, close: high and close are the out time, low
                // and open the in time, so a day with out after in is an increasing candle
                // spanning the working hours; the 0.5 offset centres it between whole x positions.
                ceList.add(new CandleEntry(cursor.getPosition() + 0.5f, Float.valueOf(outtime), Float.valueOf(intime), Float.valueOf(intime), Float.valueOf(outtime)));
                // Labels are added in cursor order, so label index i matches the candle at x = i +
                // 0.5.
                xLabels.add(date);
            } while (cursor.moveToNext());

            populateGraph();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_records), Toast.LENGTH_SHORT).show();
        }
        cursor.close();
    }

    private void populateGraph() {
        TimeTv.setVisibility(View.VISIBLE);
        candleStickChart.setVisibility(View.VISIBLE);

        XAxis xAxis = candleStickChart.getXAxis();
        // The formatter looks labels up by x index, and with granularity 1 and centred labels each
        // date sits under its candle.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        xAxis.setTextSize(18f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        candleStickChart.getAxisLeft().setTextSize(18f);
        Legend l = candleStickChart.getLegend();
        l.setFormSize(10f); // set the size of the legend forms/shapes
        l.setTextSize(18f);
        CandleDataSet set1 = new CandleDataSet(ceList, "Entries");
        set1.setColor(Color.BLUE);
        // Increasing candles (out later than in) are filled blue, matching the set colour.
        set1.setIncreasingColor(Color.BLUE);
        set1.setIncreasingPaintStyle(Paint.Style.FILL);

        CandleData data = new CandleData(set1);

        candleStickChart.setData(data);
        candleStickChart.animateXY(2000, 2000);
        // At most five days show at once; the rest are reached by scrolling.
        candleStickChart.setVisibleXRangeMaximum(5);
        candleStickChart.invalidate();
    }

    /**
     * Date picker dialog that opens on today's date and writes the chosen date, reformatted, into
     * whichever date button datePickerTarget names.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Picker months are zero-based
            populateSetDate(year, month + 1, day);
        }

        public void populateSetDate(int year, int month, int day) {

            // Month and day arrive without zero padding, so the string is parsed with yyyy-M-d and
            // rebuilt below as yyyy-MM-dd, turning month 3 and day 7 into "03" and "07".
            String date = year + "-" + month + "-" + day;
            Date srcDt = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            try {
                srcDt = sdf.parse(date);
                System.out.println(srcDt);

            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Produces the same yyyy-MM-dd form the driver handler writes and the report URL uses.
            String dateToServer = cc.formatDateToString(srcDt, "yyyy-MM-dd", null);
            // A target of 1 means the From button; every other value goes to To.
            if (datePickerTarget == 1) {
                btnFromDateInDriverA.setText(dateToServer);
            } else {
                btnToDateInDriverA.setText(dateToServer);
            }
        }
    }

    /**
     * Fetches the report off the UI thread behind a progress dialog the user cannot cancel, then
     * redraws the chart from the refreshed table.
     */
    private class getReportDetailsFromServerDA extends AsyncTask<Object, Object, Object> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            getReport();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Redraws only while the fragment is still attached, since GenerateGraphs needs its
            // views, resources and activity.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }

                GenerateGraphs();

            }
        }
    }

    /**
     * Refreshes driver_list in the background and then rebuilds the spinner from it.
     */
    private class findDriverFromServer extends AsyncTask<Object, Object, Object> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Later runs of this task show no dialog; authProgressDialog stays null and the null
            // check in onPostExecute covers that case.
            if (isFirstTime) {
                authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
                isFirstTime = false;
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            getDriverList();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }

                // Setting a new adapter can fire onItemSelected, but it lands on the placeholder,
                // which that handler skips.
                PopulateDrivers();

            }
        }
    }

    /**
     * Runs on the background thread, and reads driver_id and both date button texts from there to
     * build the request.
     */
    private void getReport() {

        Jsonfunctions cs = new Jsonfunctions();
        // Cleared before the request, so a null response leaves no rows and GenerateGraphs then
        // shows the no records toast.
        db.delete("driver_attendance_report", null, null);
        String response = cs.makeServiceCall(Config.ip + "Attendance_api/staffAttendanceHistory/emp_id/" + driver_id + "/from_date/" + btnFromDateInDriverA.getText().toString() + "/to_date/" + btnToDateInDriverA.getText().toString(), 1);

        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                db.delete("driver_attendance_report", null, null);

                // Only responsecode "1" inserts rows; any other code leaves the table empty.
                if (jObject.getString("responsecode").equals("1")) {

                    JSONArray jsonArray = jObject.getJSONArray("result_arr");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jb = jsonArray.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("att_id", jb.getString("att_id"));
                        cv.put("att_date", jb.getString("att_date"));
                        cv.put("emp_id", jb.getString("emp_id"));
                        cv.put("in_status", jb.getString("in_status"));
                        cv.put("out_status", jb.getString("out_status"));
                        cv.put("in_time", jb.getString("in_time"));
                        cv.put("out_time", jb.getString("out_time"));
                        cv.put("updated_on", jb.getString("updated_on"));
                        // Every field is stored as text; GenerateGraphs later reads only att_date,
                        // in_time and out_time.
                        cv.put("added_on", jb.getString("added_on"));

                        db.insert("driver_attendance_report", null, cv);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
}
