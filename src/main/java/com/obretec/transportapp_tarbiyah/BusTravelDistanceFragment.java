/*
 * Shows the distance a chosen bus travelled over a date range as a bar chart of pickup and drop
 * trips. onCreateView fills the bus spinner from the local bus_list table. Picking a bus or
 * pressing submit starts getReportDetailsFromServerBTD. Its background step, getVehicleDistance,
 * replaces the rows of the local vehicle_distance table with the server's answer. Its main-thread
 * step runs GenerateGraphs, which reads those rows back into bar entries that populateGraph draws.
 * The static date buttons, datePickerTarget and cc are shared with the static SelectDateFragment,
 * which writes the picked date into one of the buttons.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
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

public class BusTravelDistanceFragment extends Fragment {

    Spinner spnSelectBusInBusTravelDist;
    /**
     * Stays empty until a spinner selection finds a matching bus_list row, and is placed directly
     * into the request URL.
     */
    String bus_id = "";
    /**
     * Static so that the static SelectDateFragment can set their text; getVehicleDistance reads
     * their text on the background thread to build the request.
     */
    static Button btnFromDateInBusTravelDist, btnToDateInBusTravelDist;
    Button btnSubmitInBusTravelDist;
    // 1 when the date picker targets the from-date button, 2 for the to-date button
    static int datePickerTarget;
    TextView KmTv;
    BarChart chart;
    /**
     * One label per vehicle_distance row in cursor order, so an x index maps to the date of that
     * row.
     */
    ArrayList<String> xLabels;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    static CommonClass cc;
    ArrayList<BarEntry> pickupEntries, dropEntries;
    /**
     * Only the first task run in this fragment shows the progress dialog; later runs refresh the
     * chart without one.
     */
    boolean isFirstTime = true;

    String  previous_date = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bus_travel_distance, container, false);

        dbh = new DatabaseAdapter(getActivity());
        // A writable handle is needed because getVehicleDistance deletes and inserts
        // vehicle_distance rows through the same field.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());

        btnFromDateInBusTravelDist = (Button) v.findViewById(R.id.btnFromDateInBusTravelDist);
        btnToDateInBusTravelDist = (Button) v.findViewById(R.id.btnToDateInBusTravelDist);
        btnSubmitInBusTravelDist = (Button) v.findViewById(R.id.btnSubmitInBusTravelDist);

        spnSelectBusInBusTravelDist = (Spinner) v.findViewById(R.id.spnSelectBusInBusTravelDist);
        chart = (BarChart) v.findViewById(R.id.barchart);
        KmTv = (TextView) v.findViewById(R.id.KmTv);

        // Chart and distance label stay hidden until GenerateGraphs finds at least one row.
        chart.setVisibility(View.GONE);
        KmTv.setVisibility(View.GONE);

        populateBusList();
        spnSelectBusInBusTravelDist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The placeholder entry at index 0 is ignored, so only a real bus triggers a
                // lookup and a request.
                if (!spnSelectBusInBusTravelDist.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus))) {

                    // Maps the shown name back to its id; when no row matches, bus_id keeps its
                    // earlier value.
                    Cursor c = db.rawQuery("SELECT * FROM bus_list WHERE name=?", new String[]{spnSelectBusInBusTravelDist.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        bus_id = c.getString(c.getColumnIndex("bus_Id"));
                    }
                    c.close();

                    // A bus selection resets both dates to today in yyyy-MM-dd form, so the first
                    // request covers only the current day.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date resultdate = new Date();
                    System.out.println(sdf.format(resultdate));

                    btnFromDateInBusTravelDist.setText(sdf.format(resultdate));
                    btnToDateInBusTravelDist.setText(sdf.format(resultdate));

                    if (cc.isOnline()) {
                        new getReportDetailsFromServerBTD().execute();
                    } else {
                        cc.showAlertForInternet();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnFromDateInBusTravelDist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before the dialog opens, since SelectDateFragment reads it in
                // populateSetDate to choose which button receives the date.
                datePickerTarget = 1;
                // Clears the marker left by a failed submit on this button.
                btnFromDateInBusTravelDist.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnToDateInBusTravelDist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerTarget = 2;
                btnToDateInBusTravelDist.setError(null);
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getFragmentManager(), "DatePicker");
            }
        });

        btnSubmitInBusTravelDist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {
                        // Fields are checked in order (bus, then from-date, then to-date), and
                        // only the first failing one is marked red before submit stops.
                        if (spnSelectBusInBusTravelDist.getSelectedItem()==null || spnSelectBusInBusTravelDist.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus)) || spnSelectBusInBusTravelDist.getSelectedItem().toString().equals("")) {
                            // The spinner uses simple_spinner_item, whose selected view is a
                            // TextView, so the cast holds for this adapter.
                            TextView errorText = (TextView) spnSelectBusInBusTravelDist.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_bus));


                        } else {
                            // A button still showing its label text means no date was ever set for
                            // it.
                            if (btnFromDateInBusTravelDist.getText().toString().equals(getString(R.string.from_date))) {
                                btnFromDateInBusTravelDist.setError("");
                                btnFromDateInBusTravelDist.setTextColor(Color.RED);
                                btnFromDateInBusTravelDist.setText(getResources().getString(R.string.from_date));
                            } else if (btnToDateInBusTravelDist.getText().toString().equals(getString(R.string.to_date))) {
                                btnToDateInBusTravelDist.setError("");
                                btnToDateInBusTravelDist.setTextColor(Color.RED);
                                btnToDateInBusTravelDist.setText(getResources().getString(R.string.to_date));
                            } else {
                                if (cc.isOnline()) {
                                    new getReportDetailsFromServerBTD().execute();
                                }else{
                                    cc.showAlertForInternet();
                                }
                            }
                        }
                    }else{
                        cc.showAlertForInternet();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The tapped bar's x position is only logged; selection changes nothing else.
                float x = e.getX();

                Log.e("Clicked", String.valueOf(x));
            }

            @Override
            public void onNothingSelected() {

            }
        });
        return v;
    }

    /**
     * The network call and table writes run in doInBackground off the main thread, and chart
     * building runs in onPostExecute on the main thread after the table is filled.
     */
    private class getReportDetailsFromServerBTD extends AsyncTask<Void, Void, Void> {

        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            if (isFirstTime) {
                authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
                isFirstTime = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getVehicleDistance();
            return null;
        }

        protected void onPostExecute(Void result) {
            // If the fragment was detached while the request ran, the resources and views are no
            // longer usable, so drawing is skipped.
            if (isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                GenerateGraphs();
            }
        }
    }


    /**
     * Static nested, so it holds no reference to the outer fragment and reaches the buttons and cc
     * only through the static fields.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today's date, whatever date the button currently shows.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months run from 0 to 11, so adding 1 gives the 1 to 12 month that the
            // yyyy-M-d pattern expects.
            populateSetDate(year, month + 1, day);
        }

        public void populateSetDate(int year, int month, int day) {
            // Builds an unpadded string, which is parsed with yyyy-M-d and reformatted to
            // yyyy-MM-dd; month 3 and day 5 come out as 03 and 05.
            String strDate = year + "-" + month + "-" + day;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date date = null;
            try {
                date = format.parse(strDate);
                System.out.println(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String formattedDate = cc.formatDateToString(date, "yyyy-MM-dd", null);

            // Any target other than 1 writes the to-date button.
            if (datePickerTarget == 1) {

                btnFromDateInBusTravelDist.setText(formattedDate);
            } else {

                btnToDateInBusTravelDist.setText(formattedDate);
            }
        }
    }

    /**
     * The placeholder goes first at index 0, followed by each name in bus_list in cursor order.
     */
    void populateBusList() {
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.select_bus));
        Cursor c = db.rawQuery("SELECT * FROM bus_list", null);
        // With an empty table the spinner holds only the placeholder.
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                list.add(c.getString(c.getColumnIndex("name")));
            } while (c.moveToNext());
        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSelectBusInBusTravelDist.setAdapter(dataAdapter);
    }

    /**
     * Reads every row that the latest getVehicleDistance call left in vehicle_distance and splits
     * the rows by trip type into two bar series that share one label list.
     */
    private void GenerateGraphs() {
        xLabels = new ArrayList<>();
        pickupEntries = new ArrayList<BarEntry>();
        dropEntries = new ArrayList<BarEntry>();
        Cursor c = db.rawQuery("SELECT * FROM vehicle_distance", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                String trip_type = c.getString(c.getColumnIndex("trip_type"));
                String date = c.getString(c.getColumnIndex("date"));
                String bus_distance = c.getString(c.getColumnIndex("bus_distance"));

                // A trip_type of "1" is a pickup, and any other value counts as a drop.
                if (trip_type.equals("1")) {
                    xLabels.add(date);
                    // Each row takes its own x slot at cursor index plus 0.5, centred under its
                    // label; a pickup row then a drop row for one date give labels [d, d] with
                    // bars at 0.5 and 1.5.
                    float position = c.getPosition() + 0.5f;
                    pickupEntries.add(new BarEntry(position, Float.parseFloat(bus_distance)));
                } else {
                    xLabels.add(date);
                    float position = c.getPosition() + 0.5f;
                    dropEntries.add(new BarEntry(position, Float.parseFloat(bus_distance)));
                }
            } while (c.moveToNext());

            // The chart is built only when at least one row came back; otherwise both views are
            // hidden again.
            populateGraph();
        } else {
            chart.setVisibility(View.GONE);
            KmTv.setVisibility(View.GONE);
        }
        c.close();
    }

    /**
     * Shows the views, sets up the axes and legend, and fills the chart with the pickup and drop
     * series built by GenerateGraphs.
     */
    private void populateGraph() {
        KmTv.setVisibility(View.VISIBLE);
        chart.setVisibility(View.VISIBLE);

        XAxis xAxis = chart.getXAxis();
        // IndexAxisValueFormatter turns an axis index into the xLabels entry at that index, which
        // gives each slot its row's date.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        xAxis.setTextSize(18f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Centred labels with a granularity of 1 put one label in the middle of each unit slot,
        // matching the 0.5 offsets of the bars.
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        chart.getAxisLeft().setTextSize(18f);
        Legend legend = chart.getLegend();
        legend.setFormSize(10f); // set the size
        legend.setTextSize(18f); // set the text size

        BarDataSet set1 = new BarDataSet(pickupEntries, getResources().getString(R.string.pickup));
        BarDataSet set2 = new BarDataSet(dropEntries, getResources().getString(R.string.drop));
        set1.setColor(Color.GREEN);
        set2.setColor(Color.BLUE);

        // The pickup series is green and the drop series is blue; both go into one BarData over
        // the same x range.
        BarData data = new BarData();
        data.addDataSet(set1);
        data.addDataSet(set2);

        chart.setData(data);
        chart.animateXY(2000, 2000);
        // At most five x units show at once, and further dates are reached by scrolling.
        chart.setVisibleXRangeMaximum(5);
        chart.getXAxis().setAxisMinimum(0.025f);

        // Redraws with the new data.
        chart.invalidate();

    }

    /**
     * Runs on the background thread, building the request path from bus_id and the two button
     * texts as set by the picker or the bus selection.
     */
    void getVehicleDistance() {
        String responseText = new Jsonfunctions().makeServiceCall(Config.ip + "BusList_api/VechicleDistanceList/bus_id/" + bus_id + "/from_date/" + btnFromDateInBusTravelDist.getText().toString() + "/to_date/" + btnToDateInBusTravelDist.getText().toString(), 1);
        if (responseText != null) {
            try {
                JSONObject reader = new JSONObject(responseText);
                // The table is cleared once the body parses as a JSON object, before responsecode
                // is checked, so a code other than "1" leaves it empty and the chart hidden. A
                // body that fails to parse throws before this point and keeps the old rows.
                db.delete("vehicle_distance", null, null);
                String responsecode = reader.getString("responsecode");
                if (responsecode.equals("1")) {
                    JSONArray result_arr = reader.getJSONArray("result_arr");
                    // Each result item becomes one row, with every value stored as text;
                    // GenerateGraphs later parses bus_distance as a float.
                    for (int i = 0; i < result_arr.length(); i++) {
                        JSONObject obj = result_arr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("bus_id", obj.getString("bus_id"));
                        cv.put("name", obj.getString("name"));
                        cv.put("plate_number", obj.getString("plate_number"));
                        cv.put("trip_type", obj.getString("trip_type"));
                        cv.put("date", obj.getString("date"));
                        cv.put("bus_distance", obj.getString("bus_distance"));
                        db.insert("vehicle_distance", null, cv);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            // No response also empties the table, so GenerateGraphs hides the chart rather than
            // showing older results.
            db.delete("vehicle_distance", null, null);
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
}
