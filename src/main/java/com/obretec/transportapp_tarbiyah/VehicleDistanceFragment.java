/*
 * Shows a per-bus distance report. A spinner is filled from the local bus_list table, and a submit
 * button fetches distance rows from a server on a background thread, stores them in the
 * vehicle_distance table, then inflates one row view per record. Before any report has been
 * rendered, submit needs only a bus and uses today's date for both bounds. After a render, the
 * date buttons become visible and submit also requires a from date and a to date. The chosen dates
 * pass through static fields shared with the nested date picker dialog, which writes the from or
 * to value according to datePickerTarget.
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

public class VehicleDistanceFragment extends Fragment {

    Spinner spnBus;
    Button btnSubmit;
    /**
     * Static so the nested static SelectDateFragment can set their text; they always point at the
     * buttons from the most recent onCreateView.
     */
    static Button btnFromDate,btnToDate;
    LinearLayout llHolder;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Static for the same reason: SelectDateFragment calls cc.formatDateToString when a date is
     * picked.
     */
    static CommonClass cc;
    Calendar cal;
    int day, month, year;
    PreferenceManager pf;
    /**
     * 1 makes the shared date dialog write the from date; any other value makes it write the to
     * date.
     */
    static int datePickerTarget;
    /**
     * Dates in yyyy-MM-dd form that are concatenated into the report URL; being static, they
     * persist across instances of this fragment in the same process.
     */
    static String fromDate="", toDate="";
    /**
     * Only the first report request of this fragment instance shows a progress dialog; later ones
     * run without it.
     */
    boolean isFirstTime=true;
    /**
     * Filled from the spinner selection; stays empty until a real bus is chosen, and keeps its old
     * value when the placeholder is reselected.
     */
    String bus_id="";
    /**
     * Set once a report has been rendered; it switches the submit button from today-only mode to
     * date-range mode.
     */
    Boolean isPopulated=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vehicle_distance, container, false);

        dbh = new DatabaseAdapter(getActivity());
        // The same database handle is used on the main thread and inside the AsyncTask background
        // methods.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        spnBus=(Spinner)v.findViewById(R.id.spnSelectBusInVehicleDist);
        btnFromDate=(Button)v.findViewById(R.id.btnFromDateInVehicleDist);
        btnToDate=(Button)v.findViewById(R.id.btnToDateInVehicleDist);
        btnSubmit=(Button)v.findViewById(R.id.btnSubmitInVehicleDist);
        llHolder=(LinearLayout)v.findViewById(R.id.llReportHolderInVehicleDist);
        // Dates can only be chosen after the first report is shown; populateReportList makes these
        // visible.
        btnFromDate.setVisibility(View.INVISIBLE);
        btnToDate.setVisibility(View.INVISIBLE);


        // Reads only what bus_list already holds locally, so the spinner shows just the
        // placeholder if the table is empty.
        populateBusList();
        spnBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 holds the placeholder text, so selecting it does not change bus_id.
                if(!spnBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus))){

                    // Matches by display name; if two buses share a name, the first row's id is
                    // taken.
                    Cursor c=db.rawQuery("SELECT * FROM bus_list WHERE name=?",new String[]{spnBus.getSelectedItem().toString()});
                    if(c.getCount()!=0){

                        c.moveToFirst();
                        bus_id=c.getString(c.getColumnIndex("bus_Id"));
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

        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        btnFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the shared SelectDateFragment to store the result as the from date.
                datePickerTarget = 1;
                // Clears the error marker that submit validation may have set on this button.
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

                    // Every branch below runs only when online; any exception inside falls to the
                    // slow-internet alert.
                    if(cc.isOnline()) {

                        if (isPopulated) {

                            if (spnBus.getSelectedItem() != null &&
                                    !spnBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus)) && !spnBus.getSelectedItem().toString().equals("")) {

                               // A button still showing its placeholder label means no date was
                               // picked; the from date is checked first, so only one error is
                               // shown per press.
                               if (btnFromDate.getText().toString().equals(getString(R.string.from_date))) {
                                    btnFromDate.setError("");
                                    btnFromDate.setTextColor(Color.RED);
                                    btnFromDate.setText(getResources().getString(R.string.from_date));

                                } else if (btnToDate.getText().toString().equals(getString(R.string.to_date))) {
                                    btnToDate.setError("");
                                    btnToDate.setTextColor(Color.RED);
                                    btnToDate.setText(getResources().getString(R.string.to_date));
                                } else {
                                    new getReportDetailsFromServer().execute();

                                }
                            } else {
                                // The spinner's selected view is a TextView from
                                // simple_spinner_item, so the error is drawn on it directly.
                                TextView errorText = (TextView) spnBus.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                                errorText.setText(getResources().getString(R.string.select_bus));
                            }
                        } else {

                            // Today-only mode: the bus must be chosen but dates are not asked for.
                            if (spnBus.getSelectedItemPosition() == 0) {
                                TextView errorText = (TextView) spnBus.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(Color.RED);//just to highlight that this is an error
                                errorText.setText(getResources().getString(R.string.select_bus));
                            } else {

                                // Months and days are zero-padded here, so month 3 and day 5
                                // become 03 and 05 in the URL.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                Date today = new Date();

                                // Both bounds equal today, so the first report covers one day.
                                fromDate = dateFormat.format(today);
                                toDate = dateFormat.format(today);
                                new getReportDetailsFromServer().execute();
                            }
                        }
                    }else {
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

    //Sync reports from server
    void getVehicleDistance() {

        Jsonfunctions jParser=new Jsonfunctions();
        // Bus id and both dates are appended as plain path segments of the request URL.
        String url=Config.ip+"BusList_api/VechicleDistanceList/bus_id/"+bus_id+"/from_date/"+fromDate+"/to_date/"+toDate;
        String response =jParser.makeServiceCall(url,1);



        // With no response the old rows are cleared, so the next render shows the no-records alert
        // instead of stale data.
        if (response != null) {

            try {
                JSONObject jsonObject = new JSONObject(response);
                // The delete follows a successful parse: malformed JSON keeps the previous rows,
                // while a parsed response whose responsecode is not "1" leaves the table empty.
                db.delete("vehicle_distance",null,null);

                if (jsonObject.getString("responsecode").equals("1")) {
                    // All data will be inside jsonArray
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                    // getString throws JSONException on a missing key; rows inserted before that
                    // remain and the rest are skipped.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("bus_id", c.getString("bus_id"));
                        cv.put("name", c.getString("name"));
                        cv.put("plate_number", c.getString("plate_number"));
                        cv.put("trip_type", c.getString("trip_type"));
                        cv.put("date", c.getString("date"));
                        cv.put("bus_distance", c.getString("bus_distance"));
                        db.insert("vehicle_distance", null, cv);
                    }

                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }

        } else {
            db.delete("vehicle_distance", null, null);
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Runs on the main thread from onPostExecute and rebuilds the report area entirely from the
     * vehicle_distance table.
     */
    void populateReportList(){

        try{

            // Drops rows from any earlier report before adding new ones.
            llHolder.removeAllViews();
            Cursor cursor=db.rawQuery("SELECT * FROM vehicle_distance",null);

            // An empty table only shows an alert; the code after it still runs and enables
            // date-range mode.
            if(cursor.getCount()!=0){

                cursor.moveToFirst();
                do{

                    View vi=getActivity().getLayoutInflater().inflate(R.layout.item_vehicle_distance,null);

                    String date_rep=cursor.getString(cursor.getColumnIndex("date"));
                   String name_bus=cursor.getString(cursor.getColumnIndex("name"));
                    String distance=cursor.getString(cursor.getColumnIndex("bus_distance"));
                    String tripType=cursor.getString(cursor.getColumnIndex("trip_type"));


                    TextView lblDate=(TextView) vi.findViewById(R.id.lblDateInVehicleDist);
                    TextView lblbusname=(TextView) vi.findViewById(R.id.lblBusNameInVehicleDist);
                    TextView lblDist=(TextView) vi.findViewById(R.id.lblDistInVehicleDist);
                    TextView lblType=(TextView) vi.findViewById(R.id.lblTripTypeInVehicleDist);

                    lblbusname.setText(name_bus);

                    lblDate.setText(date_rep);

                    // Trip type "1" is shown as pickup; every other value is shown as drop.
                    if(tripType.equals("1")){
                        lblType.setText(getString(R.string.pickup));

                    }else {
                        lblType.setText(getString(R.string.drop));
                    }

                    // An empty distance string is displayed as "--".
                    if(!distance.equals("")){
                        lblDist.setText(distance);
                    }else {
                        lblDist.setText("--");

                    }

                    llHolder.addView(vi);

                }while (cursor.moveToNext());

            }else {
                cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
            }

            cursor.close();

            // Reached whether or not rows were found, so any completed render makes later submits
            // require dates.
            isPopulated = true;
            btnFromDate.setVisibility(View.VISIBLE);
            btnToDate.setVisibility(View.VISIBLE);


        }catch (Exception e){

            Log.e("error", e.getMessage());
        }


    }

    /**
     * Runs on a background thread; the request is scoped by the branch and division ids stored in
     * preferences.
     */
    void getBusList(){
        Jsonfunctions jParser=new Jsonfunctions();
        Log.i("url",Config.ip+"BusList_api/listBuses");
        String response =jParser.makeServiceCall(Config.ip+"BusList_api/listBuses/branch_id/"+pf.getBranch_id()+
                "/division_id/"+pf.getDivision_id(),1);


        if (response != null) {

            try {
                JSONObject jsonObject = new JSONObject(response);
                // As with the report table, rows are removed only after the response parses as
                // JSON.
                db.delete("bus_list", null, null);

                if (jsonObject.getString("responsecode").equals("1")) {

                    // All data will be inside jsonArray
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);

                            ContentValues cv = new ContentValues();
                        cv.put("bus_Id", c.getString("bus_Id"));
                        cv.put("name", c.getString("name"));
                        // The server's seat_capacity value is stored in the bus_type column.
                        cv.put("bus_type", c.getString("seat_capacity"));
                        cv.put("plate_number", c.getString("plate_number"));

                        db.insert("bus_list", null, cv);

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
     * Builds the spinner list with the placeholder first, so bus names start at position 1.
     */
    void populateBusList(){
        List<String> bList=new ArrayList<>();
        bList.add(getResources().getString(R.string.select_bus));

        Cursor c=db.rawQuery("SELECT * FROM bus_list",null);
        if(c.getCount()!=0){
            c.moveToFirst();
            do{
               String name=c.getString(c.getColumnIndex("name"));
                bList.add(name);
            }while (c.moveToNext());
        }
        c.close();


        // A fresh adapter is set on each call, which resets the selection to the placeholder.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBus.setAdapter(spinnerArrayAdapter);
    }


    /**
     * Refreshes bus_list from the server off the main thread, then rebuilds the spinner.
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
        protected void onPostExecute(Void aVoid) {
            // populateBusList calls getResources, which needs the fragment to still be attached.
            if (isAdded()) {
                populateBusList();
            }
        }
    }

    private class getReportDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;
        @Override
        protected void onPreExecute() {
            // On later requests no dialog is created and authProgressDialog stays null, which is
            // why onPostExecute checks it.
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

        @Override
        protected void onPostExecute(Void aVoid) {
            // When the fragment has been detached, the report is not rendered.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateReportList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns early when the view or activity is not available, since the key setup below
        // needs both.
        if ( getView() == null || getActivity() == null) {
            return;
        }
        // The root view must be focusable and focused to receive the back key event.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP makes one press perform one replacement; returning true
                // consumes the back key.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                    ft.commit();
                    return true;
                }

                return false;
            }
        });



    }

    /**
     * Static nested dialog that reports the picked date through the outer class's static fields
     * and buttons.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog always opens on the current date, not on a previously chosen one.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months count from 0, so adding 1 turns January's 0 into 1 before
            // formatting.
            populateSetDate(year, month + 1, day);
        }

        public void populateSetDate(int year, int month, int day) {

            // Single-letter M and d accept unpadded parts, so a month of 3 and a day of 5 parse,
            // and the date is then rewritten with zero padding.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            String someDate = year + "-" + month + "-" + day;
            Date dat = null;
            try {
                dat = sdf.parse(someDate);
                System.out.println(dat);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String formattedDate = cc.formatDateToString(dat, "yyyy-MM-dd", null);

            // Writes both the shared field used in the URL and the button label that submit
            // validation checks.
            if(datePickerTarget==1) {
                fromDate=formattedDate;
                btnFromDate.setText(formattedDate);


            }else {
                toDate=formattedDate;
                btnToDate.setText(formattedDate);

            }



        }
    }
}
