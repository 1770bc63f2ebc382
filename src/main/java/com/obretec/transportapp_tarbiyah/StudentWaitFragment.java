/*
 * Shows a bar chart of each student's average waiting minutes on pickup and drop trips, for a
 * chosen class, section and date range. On creation it fetches classes from the server into the
 * local Classes table and fills the class spinner. Picking a class fetches that class's sections
 * into the sections table and refills the section spinner; picking a section records its id.
 * Submit checks both spinners and both date buttons, downloads waiting records into the
 * StudentWait table on a background task, and then builds the chart from that table on the UI
 * thread. The class and section ids, the date button texts and the shared SQLite handle carry
 * state between these steps, and the date dialog writes back into the static date buttons, using a
 * static flag to choose which one.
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
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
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

public class StudentWaitFragment extends Fragment {

    /**
     * Static so the nested static SelectDateFragment can reach its date formatter; it is replaced
     * on every onCreateView.
     */
    static CommonClass cc;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * Which date button the next picked date goes to: 1 means the from-date button and any other
     * value means the to-date button. Each date button's click sets it just before showing the
     * dialog.
     */
    static int datePickerTarget = 0;
    Spinner spnSectSW, spnSelectClassSW;
    /**
     * Server ids found from the spinner selections through the local Classes and sections tables,
     * then placed in the waiting-time request URL; they stay empty until a selection resolves.
     */
    String Classid = "", SectionId = "";
    /**
     * Static so SelectDateFragment can write the picked date into them. Their text is also the
     * chosen date, and while it still equals the placeholder string the date counts as unset.
     */
    static Button btnFromDateInSw, btnToDateInSw, btnSubmitInSw;
    PreferenceManager pf;
    TextView MinutesTv;
    BarChart barchart;
    /**
     * Built by generateGraph and read by populateGraph: one entry per student per trip type, with
     * xLabels holding one name per bar in the same x order.
     */
    ArrayList<BarEntry> pickupEntries;
    ArrayList<BarEntry> dropEntries;
    ArrayList<String> xLabels;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.student_wait, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // This one writable database is shared by the spinner listeners, the background downloads
        // and the chart code.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        spnSelectClassSW = (Spinner) v.findViewById(R.id.spnSelectClassSW);
        spnSectSW = (Spinner) v.findViewById(R.id.spnSectSW);
        btnFromDateInSw = (Button) v.findViewById(R.id.btnFromDateInSw);
        btnToDateInSw = (Button) v.findViewById(R.id.btnToDateInSw);
        btnSubmitInSw = (Button) v.findViewById(R.id.btnSubmitInSw);
        MinutesTv = (TextView)v.findViewById(R.id.TimeTv);
        barchart=(BarChart)v.findViewById(R.id.barchartOne);
        // The class list is refreshed from the server on each view creation; offline, the class
        // spinner stays unfilled and an alert is shown.
        if(cc.isOnline())
            new getClassSectionDetails().execute();
        else
            cc.showAlertForInternet();


        spnSelectClassSW.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder item is ignored, so sections are only fetched for a real class.
                if (!spnSelectClassSW.getSelectedItem().toString().equals(getResources().getString(R.string.select_class))) {
                    // Maps the shown class name back to its id. With duplicate names the first row
                    // wins, and a name with no row leaves Classid unchanged and fetches nothing.
                    Cursor c = db.rawQuery("SELECT * FROM Classes WHERE Class_Name=?", new String[]{spnSelectClassSW.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        Classid = c.getString(c.getColumnIndex("Class_Id"));
                        // findSection rewrites the sections table for this Classid and then
                        // refills the section spinner.
                        if (cc.isOnline())
                            new findSection().execute();
                        else
                            cc.showAlertForInternet();
                    }
                    c.close();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnSectSW.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!spnSectSW.getSelectedItem().toString().equals(getResources().getString(R.string.select_section))) {
                    // The sections table only holds rows for the last fetched class, so this name
                    // lookup is scoped to that class.
                    Cursor c = db.rawQuery("SELECT * FROM sections WHERE name=?", new String[]{spnSectSW.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        SectionId = c.getString(c.getColumnIndex("section_id"));
                    }
                    c.close();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnFromDateInSw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the dialog opens so populateSetDate knows which button to fill.
                datePickerTarget = 1;
                // Clears any error icon left by an earlier failed submit.
                btnFromDateInSw.setError(null);
                final SelectDateFragment fragment = new SelectDateFragment();
                fragment.show(getFragmentManager(), "DatePicker");
            }
        });
        btnToDateInSw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerTarget = 2;
                btnToDateInSw.setError(null);
                final SelectDateFragment fragment = new SelectDateFragment();
                fragment.show(getFragmentManager(), "DatePicker");
            }
        });
        btnSubmitInSw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {
                        // Checks run in the order class, section, from date, to date, and only the
                        // first failing one is flagged; the request starts only when all of them
                        // pass.
                        if (spnSelectClassSW.getSelectedItem() != null && !spnSelectClassSW.getSelectedItem().toString().equals(getResources().getString(R.string.select_class)) && !spnSelectClassSW.getSelectedItem().toString().equals("")) {
                            if (spnSectSW.getSelectedItem() != null && !spnSectSW.getSelectedItem().toString().equals(getResources().getString(R.string.select_section)) && !spnSectSW.getSelectedItem().toString().equals("")) {
                                // The button still shows its placeholder, so no from date has been
                                // picked. An empty error string shows the error icon without any
                                // message text.
                                if (btnFromDateInSw.getText().toString().equals(getString(R.string.from_date))) {
                                    btnFromDateInSw.setError("");
                                    btnFromDateInSw.setTextColor(Color.RED);
                                    btnFromDateInSw.setText(getResources().getString(R.string.from_date));
                                } else {
                                    if (btnToDateInSw.getText().toString().equals(getString(R.string.to_date))) {
                                        btnToDateInSw.setError("");
                                        btnToDateInSw.setTextColor(Color.RED);
                                        btnToDateInSw.setText(getResources().getString(R.string.to_date));
                                    } else {
                                        if (cc.isOnline())
                                            new getDetailsFromServer().execute();
                                        else
                                            cc.showAlertForInternet();
                                    }
                                }
                            } else {
                                // Flags the spinner's shown item view with red text and an error
                                // icon rather than a popup.
                                TextView errorText = (TextView) spnSectSW.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);
                                errorText.setText(getResources().getString(R.string.select_section));

                            }
                        } else {
                            TextView errorText = (TextView) spnSelectClassSW.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_class));

                        }
                    }else{
                        cc.showAlertForInternet();
                    }
                }catch (Exception e){
                    // Any exception thrown during the checks or while starting the task is
                    // reported as a slow connection.
                    cc.showSlowInternetAlert();
                    e.printStackTrace();
                }
            }
        });
        return v;
    }

    /**
     * Fills the class spinner from the local Classes table with the placeholder as item zero; an
     * empty table leaves only the placeholder.
     */
    private void populateClass() {
        List<String> labels = new ArrayList<String>();
        labels.add(getResources().getString(R.string.select_class));
        Cursor c = db.rawQuery("SELECT * FROM Classes", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                String label = c.getString(c.getColumnIndex("Class_Name"));
                labels.add(label);
            }
            while (c.moveToNext());

        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSelectClassSW.setAdapter(dataAdapter);
    }

    /**
     * Same as populateClass but for the sections table and the section spinner; the sections
     * listed are those last fetched by getSection.
     */
    private void populateSection() {
        List<String> labels = new ArrayList<String>();
        labels.add(getResources().getString(R.string.select_section));
        Cursor c = db.rawQuery("SELECT * FROM sections", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                String label = c.getString(c.getColumnIndex("name"));
                labels.add(label);
            }
            while (c.moveToNext());

        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSectSW.setAdapter(dataAdapter);
    }

    /**
     * Downloads classes off the UI thread behind a non-cancelable, indeterminate progress dialog,
     * then fills the class spinner.
     */
    private class getClassSectionDetails extends AsyncTask<Void,Void,Void> {
        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        /**
         * doInBackground(Params... params)
         * Invoked on the background thread immediately after onPreExecute()
         * finishes executing.
         */
        protected Void doInBackground(Void... parm) {
            getClasses();

            return null;
        }

        /**
         * onPostExecute(Result result)
         * Invoked on the UI thread after the background computation finishes.
         * The result of the background computation is passed to this step as a parameter.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // View work is skipped once the fragment is detached, because getResources and
            // getActivity need an attached fragment.
            if (isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                populateClass();
            }
        }
    }
    /**
     * Same pattern as getClassSectionDetails, but it loads the sections of the current Classid.
     */
    private class findSection extends AsyncTask {
        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        /**
         * doInBackground(Params... params)
         * Invoked on the background thread immediately after onPreExecute()
         * finishes executing.
         */
        protected Object doInBackground(Object[] parm) {
            getSection();

            return null;
        }

        /**
         * onPostExecute(Result result)
         * Invoked on the UI thread after the background computation finishes.
         * The result of the background computation is passed to this step as a parameter.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                populateSection();
            }
        }
    }
    /**
     * Runs on the background thread of findSection and uses the Classid current at that moment.
     */
    private void getSection() {
        Jsonfunctions jsonfunctions = new Jsonfunctions();
        String jsonStr = jsonfunctions.makeServiceCall((Config.ip+"Classes_api/sections/class_id/"+Classid), 1);
        if (jsonStr != null) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                // Old rows are removed as soon as the reply parses as JSON, before responsecode is
                // checked, so a reply with any other code leaves the table empty. A null reply
                // keeps the old rows.
                db.delete("sections", null, null);
                if (obj.getString("responsecode").equals("1")) {
                    JSONArray resultArr = obj.getJSONArray("result_arr");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject jobj = resultArr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("section_id", jobj.getString("section_id"));
                        cv.put("name", jobj.getString("name"));
                        cv.put("class_id", jobj.getString("class_id"));
                        db.insert("sections", null, cv);
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    private void getClasses() {
        Jsonfunctions jsonFunctions = new Jsonfunctions();
        // The class list is limited by the branch and division ids kept in preferences.
        String jsonStr = jsonFunctions.makeServiceCall((Config.ip + "Classes_api/classes/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id()), 1);
        Log.e("jsonStr", String.valueOf(jsonStr));
        if (jsonStr != null) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                // Cleared under the same rule as getSection: a parsed reply empties the table even
                // when responsecode is not 1.
                db.delete("Classes", null, null);
                if (obj.getString("responsecode").equals("1")) {
                    JSONArray resultArr = obj.getJSONArray("result_arr");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject jobj = resultArr.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            // The server's name field is stored as Class_Name, the column that
                            // populateClass and the class name lookup read.
                            cv.put("Class_Id", jobj.getString("class_id"));
                            cv.put("Class_Name", jobj.getString("name"));
                            db.insert("Classes", null, cv);

                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    /**
     * Fetches the waiting records and then builds the chart, so the chart is built only after the
     * StudentWait table has been rewritten.
     */
    private class getDetailsFromServer extends AsyncTask {
        ProgressDialog authProgressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        /**
         * doInBackground(Params... params)
         * Invoked on the background thread immediately after onPreExecute()
         * finishes executing.
         */
        protected Object doInBackground(Object[] parm) {
            getDeatils();

            return null;
        }

        /**
         * onPostExecute(Result result)
         * Invoked on the UI thread after the background computation finishes.
         * The result of the background computation is passed to this step as a parameter.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                generateGraph();
            }
        }
    }
    private void generateGraph() {
        // The chart and minutes label are hidden first and shown again only by populateGraph, so a
        // range with no records leaves them hidden.
        MinutesTv.setVisibility(View.GONE);
        barchart.setVisibility(View.GONE);
        xLabels = new ArrayList<String> ();
        pickupEntries = new ArrayList<BarEntry>();
        dropEntries = new ArrayList<BarEntry>();
        // Next free x slot. It advances once per bar, so every bar gets its own slot whether it is
        // a pickup or a drop.
        float varX=0.0f;
        // One pass per distinct pair of student id and name.
        Cursor c=db.rawQuery("SELECT DISTINCT student_id,student_name FROM StudentWait",null);
        if(c.getCount()!=0){

            c.moveToFirst();
            do{

                String studentName=c.getString(c.getColumnIndex("student_name"));
                String studentId=c.getString(c.getColumnIndex("student_id"));
                Log.e("COunt","");
                // Pickup rows (trip_type 1) with both times present. getDeatils stores the literal
                // string null for missing times, so comparing against 'null' drops those rows.
                Cursor pickupCursor=db.rawQuery("SELECT * FROM StudentWait WHERE student_id=? AND trip_type='1' AND in_status='1' AND in_status_time!='null' AND fence_in_time!='null'",new String[]{studentId});
                if(pickupCursor.getCount()!=0){
                    pickupCursor.moveToFirst();
                    ArrayList <Double>minutesArray=new ArrayList <Double>();
                    do{
                        Log.e("InnerCOunt","2");
                        String instatusTime=pickupCursor.getString(pickupCursor.getColumnIndex("in_status_time"));
                        Log.e("InstatusTime",instatusTime);
                        String fenceTime=pickupCursor.getString(pickupCursor.getColumnIndex("fence_in_time"));
                        Log.e("FenceTime",fenceTime);
                        // Minutes from the fence entry time to the in-status time.
                        Double diffMintes=findDifference(instatusTime,fenceTime);

                        minutesArray.add(diffMintes);
                    }while(pickupCursor.moveToNext());
                    // Averages this student's pickup rows; differences of 4, 7 and 10 minutes give
                    // a bar of 7.0.
                    double minutes=findaverage(minutesArray, pickupCursor.getCount());
                    xLabels.add(studentName);
                    // Bars sit half a slot to the right. A student with both trip types gets
                    // pickup at 0.5 and drop at 1.5, and the next student starts at 2.5. xLabels
                    // gets the name once per bar.
                    pickupEntries.add(new BarEntry(varX+0.5f,(float) minutes));
                    varX+=1;

                }
                pickupCursor.close();
                // Drop rows (trip_type 2) still require in_status 1, but they measure from fence
                // entry to the out-status time.
                Cursor dropCursor=db.rawQuery("SELECT * FROM StudentWait WHERE student_id=? AND trip_type='2' AND in_status='1' AND out_status_time!='null' AND fence_in_time!='null'",new String[]{studentId});
                if(dropCursor.getCount()!=0){
                    dropCursor.moveToFirst();
                    ArrayList <Double>minutesArray=new ArrayList <Double>();
                    do{
                        Log.e("InnerCOunt","3");
                        String outstatusTime=dropCursor.getString(dropCursor.getColumnIndex("out_status_time"));
                        String fenceTime=dropCursor.getString(dropCursor.getColumnIndex("fence_in_time"));
                        Double diffMinutes=findDifference(outstatusTime,fenceTime);
                        minutesArray.add(diffMinutes);
                    }while(dropCursor.moveToNext());
                    double minutes=findaverage(minutesArray,dropCursor.getCount());
                    xLabels.add(studentName);
                    dropEntries.add(new BarEntry(varX+0.5f,(float) minutes));

                    varX+=1;

                }
                dropCursor.close();
            }while(c.moveToNext());
            // Reached only when at least one student row exists. A student with no qualifying rows
            // adds neither a bar nor a label.
            populateGraph();
        }
        c.close();

    }

    /**
     * Returns the first time minus the second in whole minutes. Both must match yyyy-MM-dd
     * HH:mm:ss; if either fails to parse, the difference stays 0 and 0 is returned. Example: fence
     * 08:00:00 and status 08:07:45 on the same day give 465000 ms, which becomes 7.
     */
    private Double findDifference(String instatusTime, String fenceTime) {
        long differnce=0;
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            Date fenceDate = simpleDateFormat.parse(fenceTime);
            Calendar fenceClander =Calendar.getInstance();
            fenceClander.setTime(fenceDate);
            Date instatusDate = simpleDateFormat.parse(instatusTime);
            Calendar instatusCalander = Calendar.getInstance();
            instatusCalander.setTime(instatusDate);
            differnce=instatusCalander.getTimeInMillis()-fenceClander.getTimeInMillis();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Integer division truncates toward zero, so 7 min 45 s counts as 7 and minus 1 min 30 s
        // counts as -1.
        int diffMintes = (int) (differnce / (60 * 1000));
        Log.e("Difference",String.valueOf(diffMintes));
        return (double)diffMintes;
    }

    /**
     * Called only from generateGraph, after the entries and labels have been filled.
     */
    private void populateGraph() {
        MinutesTv.setVisibility(View.VISIBLE);
        barchart.setVisibility(View.VISIBLE);
        XAxis xAxis=barchart.getXAxis();
        // Maps each axis position to a student name by its index in xLabels, which follows bar
        // order.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(xLabels));
        xAxis.setTextSize(18f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setCenterAxisLabels(true);
        // Granularity 1 keeps at most one label per slot when zoomed, matching the one-unit
        // spacing of the bars.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);

        YAxis yAxis=barchart.getAxisLeft();
        yAxis.setTextSize(18f);

        Legend legend=barchart.getLegend();
        legend.setFormSize(10f);
        legend.setTextSize(18f);

        BarDataSet pickupDataSet = new BarDataSet(pickupEntries,getResources().getString(R.string.pickup));
        BarDataSet dropDataSet=new BarDataSet(dropEntries,getResources().getString(R.string.drop));
        pickupDataSet.setColor(Color.GREEN);
        dropDataSet.setColor(Color.BLUE);
        // Pickup and drop sets share one BarData. Their bars never overlap because each bar takes
        // its own x slot.
        BarData data=new BarData();
        data.addDataSet(pickupDataSet);
        data.addDataSet(dropDataSet);

        barchart.setData(data);
        barchart.animateXY(2000,2000);
        // At most five slots are visible at once; further bars are reached by scrolling
        // horizontally.
        barchart.setVisibleXRangeMaximum(5f);
        barchart.getXAxis().setAxisMinimum(0.025f);
        barchart.invalidate();
    }

    /**
     * Sums the first count values and divides by count. Callers pass the cursor row count, which
     * equals the list size, and call this only when that count is non-zero.
     */
    private double findaverage(ArrayList<Double> minutesArray, int count) {
        double sum = 0;
        for(int i=0;i<count;i++){
            sum = sum + minutesArray.get(i);
        }
        return sum / count;
    }


    /**
     * Runs on a background thread and reads the dates straight from the button texts, which hold
     * yyyy-MM-dd once a date is picked.
     */
    private void getDeatils() {
        Jsonfunctions jsonfunctions = new Jsonfunctions();
        // Cleared before the request, so a null or unparseable reply leaves no records from an
        // earlier range. The table is cleared again after parsing, as in the other loaders.
        db.delete("StudentWait", null, null);
        String jsonStr = jsonfunctions.makeServiceCall((Config.ip + "Attendance_api/studentWaitingTime/branch_id/" + pf.getBranch_id() + "/from_date/" + btnFromDateInSw.getText().toString() + "/to_date/" + btnToDateInSw.getText().toString()+"/class_id/"+Classid+"/section_id/"+SectionId), 1);
        if (jsonStr != null) {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                db.delete("StudentWait", null, null);
                if (obj.getString("responsecode").equals("1")) {
                    JSONArray resultArr = obj.getJSONArray("result_arr");
                    for (int i = 0; i < resultArr.length(); i++) {
                        JSONObject jobj = resultArr.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("student_id", jobj.getString("student_id"));
                        cv.put("in_status", jobj.getString("in_status"));
                        cv.put("att_date", jobj.getString("att_date"));
                        cv.put("out_status", jobj.getString("out_status"));
                        cv.put("student_name", jobj.getString("student_name"));
                        cv.put("trip_type", jobj.getString("trip_type"));

                        // A missing time (the text null in any case, an empty string, or an
                        // all-zero timestamp) is stored as the string null, which the graph
                        // queries exclude.
                        if (!jobj.getString("in_status_time").equalsIgnoreCase("null") && !jobj.getString("in_status_time").equals("") && !jobj.getString("in_status_time").equals("0000-00-00 00:00:00")&& jobj.getString("in_status_time")!=null) {
                            cv.put("in_status_time",jobj.getString("in_status_time"));
                        }else {
                            cv.put("in_status_time","null");
                        }
                        if (!jobj.getString("out_status_time").equalsIgnoreCase("null") && !jobj.getString("out_status_time").equals("") && !jobj.getString("out_status_time").equals("0000-00-00 00:00:00")&& jobj.getString("out_status_time")!=null) {
                            cv.put("out_status_time",jobj.getString("out_status_time"));
                        }else {
                            cv.put("out_status_time","null");
                        }

                        if (!jobj.getString("fence_in_time").equalsIgnoreCase("null") && !jobj.getString("fence_in_time").equals("") && !jobj.getString("fence_in_time").equals("0000-00-00 00:00:00")&& jobj.getString("fence_in_time")!=null) {
                            cv.put("fence_in_time",jobj.getString("fence_in_time"));
                        }else {
                            cv.put("fence_in_time","null");
                        }
                        db.insert("StudentWait", null, cv);
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }

    }

    /**
     * Date dialog opened by both date buttons. It is a static nested class, so it reaches the
     * fragment only through the static fields.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            // The picker opens on today's date.
            int day = cal.get(Calendar.DATE);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so one is added before formatting.
            populateSetDate(year, month + 1, day);
        }

        /**
         * Parses the numbers as yyyy-M-d and reformats them as yyyy-MM-dd, so month 3 and day 5
         * become 03 and 05. The result goes to the from-date button when datePickerTarget is 1 and
         * to the to-date button otherwise.
         */
        public void populateSetDate(int year, int month, int day) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date pickedDate = null;
            try {
                pickedDate = sdf.parse(year + "-" + month + "-" + day);
                System.out.println(pickedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String formattedDate = cc.formatDateToString(pickedDate, "yyyy-MM-dd", null);
            if (datePickerTarget == 1) {
                btnFromDateInSw.setText(formattedDate);
            } else {
                btnToDateInSw.setText(formattedDate);
            }
        }
    }

}
