/*
 * Lets the user pick a month, fetches per-driver performance scores from the server on a
 * background thread, and caches them in the local SQLite table DriverPerformance. It then draws
 * them as a grouped bar chart with five series per driver. Tapping a bar turns its x position back
 * into a row of that table, and its performance_id is used to fetch that record's log entries into
 * DriverPerformanceEvaluaution, which are shown in a dialog. The db handle, SelectedMonth and the
 * entry lists are shared fields. findReport must finish before GenerateGraphs, and the log
 * download must finish before GenerateReport; each AsyncTask enforces that order.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverPerformanceFragment extends Fragment {
    Spinner spnSelMonDp;
    Button btnSubmitInDp;
    String SelectedMonth = "";
    /**
     * Static, so every instance shares it; each onCreateView replaces it with one bound to the
     * current activity.
     */
    static CommonClass cc;
    PreferenceManager pf;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    ArrayList<String> xLabels;
    BarChart chart;
    /**
     * One list per chart series, in the order speed limit, rash driving, time maintenance,
     * attendance, feedback; each list holds one entry per cached driver row.
     */
    ArrayList<BarEntry> entries, entries1, entries2, entries3, entries4;
    TextView ratingTv;
    AlertDialog logDialog;
    public DriverPerformanceFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driver_performance, container, false);

        dbh = new DatabaseAdapter(getActivity());
        // One writable handle is used both on the UI thread and inside the background tasks.
        db = dbh.getWritableDatabase();

        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        spnSelMonDp = rootView.findViewById(R.id.spnSelMonDp);
        btnSubmitInDp = rootView.findViewById(R.id.btnSubmitInDp);
        chart = rootView.findViewById(R.id.barchartdp);
        ratingTv = rootView.findViewById(R.id.ratingTv);
        spnSelMonDp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder entry is ignored, so SelectedMonth keeps the previous real
                // choice; the click handler checks the selection again on its own.
                if(!spnSelMonDp.getSelectedItem().toString().equals(getResources().getString(R.string.select_months))) {
                    SelectedMonth = spnSelMonDp.getSelectedItem().toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSubmitInDp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {

                        // Validation reads the spinner itself rather than SelectedMonth, so a
                        // request is only sent while a real month is showing.
                        if (spnSelMonDp.getSelectedItem() == null ||
                            spnSelMonDp.getSelectedItem().toString().equals(getResources().getString(R.string.select_months)) ||
                            spnSelMonDp.getSelectedItem().toString().equals("")) {
                            // The cast assumes the spinner's selected view is a TextView; setting
                            // an error on it marks the spinner as invalid.
                            TextView errorText = (TextView)spnSelMonDp.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED); //just to highlight that this is an error
                            errorText.setText(getResources().getString(R.string.select_months));//changes the selected item text to this
                        }else {
                            // The request and the local cache write happen off the UI thread; the
                            // chart is built in the task's onPostExecute.
                            new getDriverPerformance().execute();
                        }
                    } else {
                        cc.showAlertForInternet();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // After groupBars, driver i's five bars sit between i and i+1, so the integer part
                // of x is the driver's row index; e.g. the fourth bar of the third driver is at 2
                // + 0.2 + 3 × 0.15 = 2.65, giving index 2.
                float x = e.getX();

                String[] parts = String.valueOf(x).split("\\.");
                int index = Integer.parseInt(parts[0]);

                // The mapping assumes this query returns rows in the same order as the query in
                // GenerateGraphs that built the chart.
                Cursor c= db.rawQuery("SELECT * FROM DriverPerformance",null);
                if (c != null && c.getCount()!=0){
                    c.moveToPosition(index);
                    String pId = c.getString(c.getColumnIndex("performance_id"));
                    new retrivePerformance(pId).execute();
                }
                c.close();
            }

            @Override
            public void onNothingSelected() {

            }
        });
        return rootView;
    }

    /**
     * Runs inside doInBackground. The table is cleared before the request, so a failed call, an
     * unparsable reply or a responsecode other than "1" leaves it empty, and GenerateGraphs then
     * keeps the chart hidden.
     */
    private void findReport() {
        Jsonfunctions jsonf = new Jsonfunctions();
        // The month is placed directly into the URL path as the spinner text.
        String url = Config.ip+"BusCoordinates_api/getDriverPerformance/month/"+SelectedMonth+"/ac_id/1";
        db.delete("DriverPerformance", null, null);
        String jsonString = jsonf.makeServiceCall(url, 1);
        if (jsonString != null) {
            try {
                JSONObject jObj = new JSONObject(jsonString);
                // Getting JSON Array node
                db.delete("DriverPerformance", null, null);
                String responsecode = jObj.getString("responsecode");
                if (responsecode.equals("1")) {
                    JSONArray resultArr = jObj.getJSONArray("result_arr");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject c = resultArr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        // Server field names are mapped onto differently named columns, e.g.
                        // over_speed goes to speed_limit and sudden_break to rash_driving;
                        // GenerateGraphs reads these column names.
                        cv.put("performance_id", c.getString("performance_id"));
                        cv.put("driver_id", c.getString("driver_id"));
                        cv.put("name", c.getString("driver_name"));
                        cv.put("speed_limit", c.getString("over_speed"));
                        cv.put("rash_driving", c.getString("sudden_break"));
                        cv.put("time_maitanance", c.getString("driver_punctuality"));
                        cv.put("attendance", c.getString("driver_attendance"));
                        cv.put("feedback", c.getString("feedback"));
                        db.insert("DriverPerformance", null, cv);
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
     * Hides the chart and rating text first and only PopulateGraph shows them again, so an empty
     * table leaves both hidden.
     */
    private void GenerateGraphs() {
        ratingTv.setVisibility(View.GONE);
        chart.setVisibility(View.GONE);
        xLabels = new ArrayList<>();
        entries = new ArrayList<>();
        entries1 = new ArrayList<>();
        entries2 = new ArrayList<>();
        entries3 = new ArrayList<>();
        entries4 = new ArrayList<>();

        Cursor c = db.rawQuery("SELECT * FROM DriverPerformance",null);
        if (c != null && c.getCount()!=0){
            c.moveToFirst();
            do{
                xLabels.add(c.getString(c.getColumnIndex("name")));
                // Each value is rounded to two decimals with a US locale so the decimal point
                // parses back; "3.456" becomes "3.46" and then 3.46f. A non-numeric value throws
                // here.
                String sls= String.format(Locale.US, "%.2f", Double.valueOf(c.getString(c.getColumnIndex("speed_limit"))));
                // These x positions are replaced when PopulateGraph calls groupBars, which
                // recomputes every bar's x from its group and series index.
                entries.add(new BarEntry(c.getPosition() + 0.5f, Float.valueOf(sls)));
                String rds= String.format(Locale.US, "%.2f", Double.valueOf(c.getString(c.getColumnIndex("rash_driving"))));
                entries1.add(new BarEntry(c.getPosition() + 1.5f, Float.valueOf(rds)));
                String tms= String.format(Locale.US, "%.2f", Double.valueOf(c.getString(c.getColumnIndex("time_maitanance"))));
                entries2.add(new BarEntry(c.getPosition() + 2.5f, Float.valueOf(tms)));
                String att= String.format(Locale.US, "%.2f", Double.valueOf(c.getString(c.getColumnIndex("attendance"))));
                entries3.add(new BarEntry(c.getPosition() + 3.5f, Float.valueOf(att)));
                String fds= String.format(Locale.US, "%.2f", Double.valueOf(c.getString(c.getColumnIndex("feedback"))));
                entries4.add(new BarEntry(c.getPosition() + 4.5f, Float.valueOf(fds)));
            }
            while (c.moveToNext());
            // One more than the row count; it multiplies the group width in PopulateGraph, so 3
            // drivers give an axis maximum of 4.
            int cnt = c.getCount() + 1;
            PopulateGraph(cnt);
        }
        c.close();
    }


    /**
     * Must run after GenerateGraphs has filled xLabels and the five entry lists for the same rows.
     */
    private void PopulateGraph(int cnt) {
        ratingTv.setVisibility(View.VISIBLE);
        chart.setVisibility(View.VISIBLE);
        XAxis xAxis = chart.getXAxis();

        xAxis.setValueFormatter(new IndexAxisValueFormatter(getDriverName()));
        xAxis.setTextSize(18);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Centered labels with granularity 1 put each name from getDriverName at the middle of its
        // one-unit group.
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1);
        xAxis.setGranularityEnabled(true);
        chart.getAxisLeft().setTextSize(18);

        //get the legend
        Legend l = chart.getLegend();

        //modify the legend ...
        l.setFormSize(10f); // set the size of the legend forms/shapes
        l.setTextSize(18f);

        BarDataSet set1 = new BarDataSet(entries, getResources().getString(R.string.speed_limit));
        set1.setColor(Color.BLUE);
        BarDataSet set2 = new BarDataSet(entries1, getResources().getString(R.string.rash_driving));
        set2.setColor(Color.RED);
        BarDataSet set3 = new BarDataSet(entries2, getResources().getString(R.string.time_maintenance));
        set3.setColor(Color.CYAN);
        BarDataSet set4 = new BarDataSet(entries3, getResources().getString(R.string.attendance));
        set4.setColor(Color.MAGENTA);
        BarDataSet set5 = new BarDataSet(entries4, getResources().getString(R.string.feedback));
        set5.setColor(Color.YELLOW);

        BarData data = new BarData(set1, set2, set3, set4, set5);
        chart.setData(data);
        chart.animateXY(2000, 2000);
        chart.getDescription().setEnabled(false);
        chart.setDragEnabled(true);

        // Shows at most three x units, i.e. three drivers, at a time; dragging scrolls to the
        // rest.
        chart.setVisibleXRangeMaximum(3);
        float barSpace = 0f;
        float groupSpace = 0.25f;

        Log.e("Here", "Here");
        // Five bars of 0.15 plus a 0.25 group space and no bar space make a group width of exactly
        // 1.0. This keeps group i on [i, i+1), which the label formatter and the tap-to-row
        // mapping both rely on.
        data.setBarWidth(0.15f);
        chart.getXAxis().setAxisMinimum(0);
        chart.getXAxis().setAxisMaximum(0 + chart.getBarData().getGroupWidth(groupSpace, barSpace) * cnt);
        // Must follow setData and setBarWidth, since it positions the bars using the current data
        // and bar width.
        chart.groupBars(0, groupSpace, barSpace);
        chart.invalidate();
    }

    /**
     * Returns a new list with the same names in the same order as the chart groups.
     */
    public ArrayList<String> getDriverName() {
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < xLabels.size(); i++) {
            arrayList.add(xLabels.get(i));
        }
        return arrayList;
    }
    /**
     * onPreExecute shows a blocking, non-cancelable dialog on the UI thread. onPostExecute only
     * dismisses it and draws the chart while the fragment is still added, because getResources and
     * the views need an attached fragment.
     */
    private class getDriverPerformance extends AsyncTask {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            findReport();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                GenerateGraphs();
            }
        }
    }


    /**
     * Builds the log dialog from the cached DriverPerformanceEvaluaution rows, with one inflated
     * row view per log entry.
     */
    private void GenerateReport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alertDialogView = inflater.inflate(R.layout.driver_perf_alert, null);

        LinearLayout linearLayout = (LinearLayout) alertDialogView.findViewById(R.id.alertcontainer);

        Cursor c = db.rawQuery("SELECT * FROM DriverPerformanceEvaluaution",null);
        if (c != null && c.getCount()!=0) {
            c.moveToFirst();
            // The layout's existing children are cleared only when there are rows, so with no rows
            // the dialog shows the layout exactly as inflated.
            linearLayout.removeAllViews();
            do{
                View view = getLayoutInflater().inflate(R.layout.driver_perf_alert_content, null);
                TextView reasonTv = (TextView) view.findViewById(R.id.reasontv);
                TextView reasonRemarkTv = (TextView) view.findViewById(R.id.remarkTv);
                TextView timeTv = (TextView) view.findViewById(R.id.timeTv);
                String reason = c.getString(c.getColumnIndex("reason"));
                String remarkRe = c.getString(c.getColumnIndex("remark"));
                String addedOn = c.getString(c.getColumnIndex("added_on"));
                // The reason view is filled only when the stored reason is "1"; otherwise it keeps
                // its layout default.
                if (reason.equals("1")){
                    reasonTv.setText(reason);
                }
                reasonRemarkTv.setText(remarkRe);
                timeTv.setText(addedOn);
                linearLayout.addView(view);

            }
            while (c.moveToNext());

        }
        c.close();
        builder.setView(alertDialogView);
        logDialog = builder.create();
        logDialog.show();
    }

    /**
     * Fetches the log entries for the performance_id taken from the tapped bar's row and caches
     * them locally, then opens the dialog once the fragment is still attached.
     */
    private class retrivePerformance extends AsyncTask {
        ProgressDialog authProgressDialog;
        String performanceId = "";
        public retrivePerformance(String pId) {
            performanceId = pId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Jsonfunctions jsonf = new Jsonfunctions();
            String url = Config.ip+"BusCoordinates_api/getDriverPerformanceLogs/performance_id/"+performanceId;
            // The cache is emptied before the request, so the dialog never mixes in entries from a
            // previously tapped driver; a failed request leaves it empty.
            db.delete("DriverPerformanceEvaluaution", null, null);
            String jsonString = jsonf.makeServiceCall(url, 1);
            if (jsonString != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonString);
                    // Getting JSON Array node
                    db.delete("DriverPerformanceEvaluaution", null, null);
                    String responsecode = jObj.getString("responsecode");
                    if (responsecode.equals("1")) {
                        JSONArray resultArr = jObj.getJSONArray("result_arr");
                        for (int i = 0; i < resultArr.length(); i++) {
                            JSONObject c = resultArr.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("performance_id", c.getString("performance_id"));
                            cv.put("reason", c.getString("reason"));
                            cv.put("remark", c.getString("remark"));
                            cv.put("added_on", c.getString("added_on"));
                            db.insert("DriverPerformanceEvaluaution", null, cv);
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

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                GenerateReport();
            }
        }
    }
}
