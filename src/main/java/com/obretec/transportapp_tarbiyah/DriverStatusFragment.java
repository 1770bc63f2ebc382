/*
 * Shows a per-date driver status report for the user's branch and lets the user narrow it by bus,
 * driver and route. Opening the screen, or pressing submit, starts getDetailsFromServer. On a
 * background thread it runs getDetails, which empties the local driver_status table and refills it
 * from the server. It then calls populateReport on the UI thread, which inflates one row view per
 * stored record. The first non-empty report reveals the three spinners and fills them with
 * distinct values. Each later real selection rebuilds the other spinners' lists and redraws the
 * report from the same table. A row marked as broken down opens a dialog that either moves to
 * BusBreakdownFragment or posts a revoke for that bus and then fetches again. The selected date
 * lives only as the text of the static btnSelectDate, which the static date dialog writes and
 * getDetails reads.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class DriverStatusFragment extends Fragment {
    /**
     * Database helper; the writable db taken from it is shared by the background fetch in
     * getDetails and by every UI-thread query in this fragment.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Static so the static nested SelectDateFragment can call formatDateToString on it; it is
     * replaced with a fresh instance on each onCreateView.
     */
    static CommonClass cc;
    PreferenceManager pf;
    /**
     * Static so SelectDateFragment can write the chosen date into it; its text, in yyyy-MM-dd
     * form, is the only place the selected date is kept, and getDetails reads it to build the
     * request URL.
     */
    static Button btnSelectDate;
    Calendar cal;
    /**
     * Today's date parts taken in onCreateView; month is stored 1-based because Calendar.MONTH
     * counts from 0.
     */
    int day, month , year;
    LinearLayout llHolder;
    Boolean isInAtt = true,isOutAtt = true;
    Button btnSubmit;
    Spinner spnSelectBus,spnSelectDriver,spnSelectRoute;
    /**
     * True from onCreateView until the first report that has rows; populateReport uses it to
     * reveal and fill the spinners exactly once, then clears it.
     */
    Boolean isFirstTime = false;
    /**
     * Inflates the layout, opens the database and reads the preferences, sets the header, and puts
     * today's date on the date button. It wires the date, submit and spinner listeners, then
     * starts an immediate fetch for today when online.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driver_status, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        MainActivity.changeHeader(getResources().getString(R.string.driver_status));

        btnSelectDate = (Button)rootView.findViewById(R.id.btnSelectDateInDS);
        btnSubmit = (Button)rootView.findViewById(R.id.btnSubmitInDriverStatus);
        llHolder = (LinearLayout)rootView.findViewById(R.id.llDetailsHolderInDriverStatus);
        spnSelectBus = (Spinner)rootView.findViewById(R.id.spnDailyStatusBus);
        spnSelectDriver = (Spinner)rootView.findViewById(R.id.spnDailyStatusDriver);
        spnSelectRoute = (Spinner)rootView.findViewById(R.id.spnDailyStatusRoute);

        // The spinners stay hidden while they have no adapter; populateReport shows them only
        // after the first fetch returns rows.
        spnSelectBus.setVisibility(View.INVISIBLE);
        spnSelectDriver.setVisibility(View.INVISIBLE);
        spnSelectRoute.setVisibility(View.INVISIBLE);

        // Arms the one-time spinner fill in populateReport for this view instance.
        isFirstTime = true;

        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH)+1;
        year = cal.get(Calendar.YEAR);

        // Builds an unpadded date string from today's parts. For example, month 3 and day 7 give
        // "...-3-7", which is parsed with yyyy-M-d and then reformatted below to the zero-padded
        // "...-03-07" form that the server URL uses.
        String date = year+"-"+month+"-"+day;
        SimpleDateFormat dfDate  = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
        Date d = null;
        try {
            d = dfDate.parse(date);
            System.out.println(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reformats the parsed date to yyyy-MM-dd so the button text has the same shape as the
        // dates written by SelectDateFragment.
        String curDate = cc.formatDateToString(d, "yyyy-MM-dd", null);
        btnSelectDate.setText(curDate);

        btnSelectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier "select date" error before showing the picker, which only
                // replaces the button text and does not fetch.
                btnSelectDate.setError(null);
                // Shown through the child fragment manager, so the dialog belongs to this
                // fragment.
                DialogFragment fragment = new SelectDateFragment();
                fragment.show(getChildFragmentManager(), "DatePicker");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button still shows the placeholder text only if no date was ever set; in
                    // that case the error marker is shown and nothing is fetched.
                    if(btnSelectDate.getText().toString().equalsIgnoreCase(getResources().getString(R.string.select_date))) {
                        btnSelectDate.setError(getResources().getString(R.string.select_date));
                    } else {
                        // Fetching needs a connection; without one only the internet alert appears
                        // and the table keeps its previous rows.
                        if (cc.isOnline()) {
                            new getDetailsFromServer().execute();
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }


        });

        // Runs the same check as the submit button so the report for today loads as soon as the
        // screen opens, without a tap.
        if(btnSelectDate.getText().toString().equalsIgnoreCase(getResources().getString(R.string.select_date))) {
            btnSelectDate.setError(getResources().getString(R.string.select_date));
        } else {
            if (cc.isOnline()) {
                new getDetailsFromServer().execute();
            } else {
                cc.showAlertForInternet();
            }
        }

        // Position 0 is the "select bus" prompt, so only a real bus choice narrows the driver and
        // route lists and redraws the report. Choosing the prompt again leaves the lists and
        // report as they are.
        spnSelectBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(spnSelectBus.getSelectedItemPosition() != 0) {
                    // The driver and route lists are rebuilt using the new bus. Each populate
                    // method leaves its own spinner alone once it holds a real choice, so earlier
                    // picks are kept.
                    populateDriverList();
                    populateRouteList();
                    populateReport();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern as the bus spinner: a real driver choice narrows the bus and route lists,
        // then redraws the report.
        spnSelectDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(spnSelectDriver.getSelectedItemPosition() != 0) {
                    populateBusList();
                    populateRouteList();
                    populateReport();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same pattern again: a real route choice narrows the driver and bus lists, then redraws
        // the report.
        spnSelectRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(spnSelectRoute.getSelectedItemPosition() != 0) {
                    populateDriverList();
                    populateBusList();
                    populateReport();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    /**
     * Rebuilds the report from the local table. It clears the holder, picks one of eight queries
     * from the combination of spinners that hold a real choice, and inflates one row per record.
     * It also fills the spinners the first time rows appear.
     */
    void populateReport() {
        Cursor cursor = null;
        try {
            llHolder.removeAllViews();
            // Times are stored as 24-hour HH:mm:ss and shown as 12-hour with a marker; for example
            // "14:05:00" becomes "02:05 PM".
            SimpleDateFormat time_formatter_db = new SimpleDateFormat("HH:mm:ss"); // for get value from DB
            SimpleDateFormat time_formatter = new SimpleDateFormat("hh:mm aa"); // for show value in UI

            // Position -1 means a spinner has no adapter yet, as on the first load; position 0
            // means the prompt is selected. All -1 or all 0 gives the unfiltered query. Every
            // other branch binds the selected display text of each chosen spinner as a query
            // argument, combining the chosen columns with and.
            if((spnSelectBus.getSelectedItemPosition() == -1 && spnSelectDriver.getSelectedItemPosition() == -1 && spnSelectRoute.getSelectedItemPosition() == -1) ||
                    (spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0)) {
                cursor = db.rawQuery("SELECT * FROM driver_status", null);
            } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0){
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE bus_name = ?", new String[]{spnSelectBus.getSelectedItem().toString()});
            } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE emp_name = ?", new String[]{spnSelectDriver.getSelectedItem().toString()});
            } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE route_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString()});
            } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE bus_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
            } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE bus_name = ? and route_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString()});
            } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE route_name = ? and emp_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
            } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
                cursor = db.rawQuery("SELECT * FROM driver_status WHERE bus_name = ? and route_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
            }

            // Rows are inflated through the activity, so drawing happens only while one is
            // attached and the cursor has at least one record.
            if(cursor.getCount() != 0 && getActivity() != null) {
                cursor.moveToFirst();
                do {
                    String bus_name = cursor.getString(cursor.getColumnIndex("bus_name"));
                    String emp_name = cursor.getString(cursor.getColumnIndex("emp_name"));
                    String rout_name = cursor.getString(cursor.getColumnIndex("route_name"));
                    String trip_type = cursor.getString(cursor.getColumnIndex("trip_type"));
                    String pickStart_Time = cursor.getString(cursor.getColumnIndex("pickup_start_time"));
                    String pickEnd_Time = cursor.getString(cursor.getColumnIndex("pickup_end_time"));
                    String dropStart_Time = cursor.getString(cursor.getColumnIndex("drop_start_time"));
                    String dropEnd_Time = cursor.getString(cursor.getColumnIndex("drop_end_time"));
                    String qr_status = cursor.getString(cursor.getColumnIndex("qr_status"));
                    // Made final because the breakdown click listener below captures this row's
                    // values.
                    final String bus_status = cursor.getString(cursor.getColumnIndex("status"));
                    final String bus_id = cursor.getString(cursor.getColumnIndex("bus_id"));
                    String in_att = cursor.getString(cursor.getColumnIndex("in_att"));
                    String out_att = cursor.getString(cursor.getColumnIndex("out_att"));

                    // Inflated without a parent and added to llHolder at the end of the loop body.
                    View v = getActivity().getLayoutInflater().inflate(R.layout.item_driver_status, null);
                    TextView lblBusName = (TextView) v.findViewById(R.id.lblBusNameInDriverStatus);
                    TextView lblDriverName = (TextView) v.findViewById(R.id.lblDriverNameInDriverStatus);
                    TextView lblRouteName = (TextView) v.findViewById(R.id.lblRouteNameInDriverStatus);
                    TextView lblTime = (TextView) v.findViewById(R.id.lblTimeInDriverStatus);
                    TextView lblQR= (TextView) v.findViewById(R.id.lblQRInDriverStatus);
                    ImageView imgInAtt = (ImageView) v.findViewById(R.id.lblInAtte);
                    ImageView imgOutAtt = (ImageView) v.findViewById(R.id.lblOutAtt);
                    TextView lblTripStat = (TextView) v.findViewById(R.id.lblTripStat);
                    final Button btnBreakdown = (Button)v.findViewById(R.id.btnBreakdownInDriverStatus);

                    // JSON nulls reach the table as the text "null" through getString in
                    // getDetails, so that text is shown as "-".
                    if(!bus_name.equals("null")) {
                        lblBusName.setText(bus_name);
                    } else {
                        lblBusName.setText("-");
                    }

                    if(!emp_name.equals("null")) {
                        lblDriverName.setText(emp_name);
                    } else {
                        lblDriverName.setText("-");
                    }

                    if(!rout_name.equals("null")) {
                        // Trip type "1" labels the route as pickup; any other value, including
                        // "null", labels it as drop.
                        if (trip_type.equals("1")) {
                            lblRouteName.setText(String.format("%s - %s", rout_name, getString(R.string.pickup)));
                        } else {
                            lblRouteName.setText(String.format("%s - %s", rout_name, getString(R.string.drop)));
                        }
                    } else {
                        lblRouteName.setText("-");
                    }

                    // Pickup trips show pickup times and all others show drop times. A start of
                    // "-" shows just "-". A start with an end of "-" or "00:00:00" shows "start -
                    // -". Otherwise both are shown, so "07:30:00" and "08:15:00" become "07:30 AM
                    // - 08:15 AM".
                    if (trip_type.equals("1")) {
                        if (pickStart_Time.equals("-")) {
                            lblTime.setText(pickStart_Time);
                        } else if (!pickStart_Time.equals("-") && (pickEnd_Time.equals("-") || pickEnd_Time.equals("00:00:00"))) {
                            Date stT = time_formatter_db.parse(pickStart_Time);
                            lblTime.setText(String.format("%s - -", time_formatter.format(stT)));
                        } else {
                            Date stT = time_formatter_db.parse(pickStart_Time);
                            Date endT = time_formatter_db.parse(pickEnd_Time);
                            lblTime.setText(String.format("%s - %s", time_formatter.format(stT), time_formatter.format(endT)));
                        }
                    } else {
                        if (dropStart_Time.equals("-")) {
                            lblTime.setText(dropStart_Time);
                        } else if (!dropStart_Time.equals("-") && (dropEnd_Time.equals("-") || dropEnd_Time.equals("00:00:00"))) {
                            Date stT = time_formatter_db.parse(dropStart_Time);
                            lblTime.setText(String.format("%s - -", time_formatter.format(stT)));
                        } else {
                            Date stT = time_formatter_db.parse(dropStart_Time);
                            Date endT = time_formatter_db.parse(dropEnd_Time);
                            lblTime.setText(String.format("%s - %s", time_formatter.format(stT), time_formatter.format(endT)));
                        }
                    }

                    // Only a qr_status of "1" counts as completed; every other value shows "-".
                    if(!qr_status.equals("null")) {
                        if (qr_status.equals("1")) {
                            lblQR.setText(getResources().getString(R.string.completed));
                        } else {
                            lblQR.setText("-");
                        }
                    } else {
                        lblQR.setText("-");
                    }

                    // The trip label comes from the times. A start with no end (end "-" or
                    // "00:00:00") is on going in red; a start and a real end is completed in
                    // green; no start is not started in red. Trip types other than "1" and "2"
                    // show "-".
                    if(!trip_type.equals("null")) {
                        if (trip_type.equals("1")) {
                            if (!pickStart_Time.equals("-") && (pickEnd_Time.equals("-") || pickEnd_Time.equals("00:00:00"))) {
                                lblTripStat.setText(getResources().getString(R.string.on_going));
                                lblTripStat.setTextColor(Color.RED);
                            } else if (!pickStart_Time.equals("-") && !pickEnd_Time.equals("-")) {
                                lblTripStat.setText(getResources().getString(R.string.completed));
                                lblTripStat.setTextColor(Color.GREEN);
                            } else {
                                lblTripStat.setText(getResources().getString(R.string.not_started));
                                lblTripStat.setTextColor(Color.RED);
                            }
                        } else if (trip_type.equals("2")) {
                            if (!dropStart_Time.equals("-") && (dropEnd_Time.equals("-") || dropEnd_Time.equals("00:00:00"))) {
                                lblTripStat.setText(getResources().getString(R.string.on_going));
                                lblTripStat.setTextColor(Color.RED);
                            } else if (!dropStart_Time.equals("-") && !dropEnd_Time.equals("-")) {
                                lblTripStat.setText(getResources().getString(R.string.completed));
                                lblTripStat.setTextColor(Color.GREEN);
                            } else {
                                lblTripStat.setText(getResources().getString(R.string.not_started));
                                lblTripStat.setTextColor(Color.RED);
                            }
                        } else {
                            lblTripStat.setText("-");
                        }
                    }else{
                        lblTripStat.setText("-");
                    }

                    // The in-attendance icon shows not taken for "0" or "null"; any other value
                    // shows present.
                    if(in_att.equals("0") || in_att.equals("null")) {
                        imgInAtt.setBackgroundResource(R.mipmap.ic_att_not_taken);
                    } else {
                        imgInAtt.setBackgroundResource(R.mipmap.present);
                    }

                    // The same rule as above, applied to out-attendance.
                    if(out_att.equals("0") || out_att.equals("null")) {
                        imgOutAtt.setBackgroundResource(R.mipmap.ic_att_not_taken);
                    } else {
                        imgOutAtt.setBackgroundResource(R.mipmap.present);
                    }

                    // Status "1" or "null" shows the normal label with no click action. Any other
                    // status shows the breakdown label, and tapping it opens showAlertForChange
                    // for this row's bus.
                    if(bus_status.equals("1") || bus_status.equals("null")) {
                        btnBreakdown.setText(getString(R.string.normal));
                    } else {
                        btnBreakdown.setText(getString(R.string.breakdown));
                        btnBreakdown.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAlertForChange(bus_id);
                            }
                        });
                    }

                    llHolder.addView(v);
                } while(cursor.moveToNext());
                // Runs once, after the first non-empty result. All three spinners start at -1, and
                // setAdapter moves a filled spinner to position 0. So after populateBusList the
                // state is bus 0, driver -1, route -1, which matches the first case in
                // populateDriverList. After that call it is 0, 0, -1, which matches the first case
                // in populateRouteList. This call order must be kept.
                if(isFirstTime) {
                    spnSelectBus.setVisibility(View.VISIBLE);
                    spnSelectDriver.setVisibility(View.VISIBLE);
                    spnSelectRoute.setVisibility(View.VISIBLE);
                    populateBusList();
                    populateDriverList();
                    populateRouteList();
                    isFirstTime = false;
                }
            } else {
                // With no matching records, an alert is shown and the spinners stay hidden if this
                // was the first load.
                cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
            }
            cursor. close();
        } catch(Exception e) {
            if(cursor != null) cursor.close();
            Log.e("error", e.getMessage());
        }
    }

    /**
     * Offers two actions for a broken-down bus in a dialog that cannot be dismissed by tapping
     * outside. Assign bus replaces the main content with BusBreakdownFragment. Normal starts
     * updateBusStatusToServer with this bus_id, which refetches the report when it succeeds.
     */
    public void showAlertForChange(String bus_id) {
        // Skipped when the fragment is detached, because the dialog and the fragment transaction
        // both need the activity.
        if(getActivity() != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setTitle(getString(R.string.alert));
            alertDialogBuilder.setMessage(getString(R.string.change_to));

            alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.assign_bus),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, new BusBreakdownFragment());
                    fragmentTransaction.commit();
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.normal),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {

                    new updateBusStatusToServer().execute(bus_id);
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Date picker dialog that opens on today's date and writes the chosen date, formatted
     * yyyy-MM-dd, into the static date button through the static cc. It does not fetch; the user
     * presses submit to load that date.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH); //this month of January is coded as 0
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * DatePicker months count from 0, so 1 is added before formatting; for example, index 2
         * becomes month 3.
         */
        public void onDateSet(DatePicker view, int yy, int mm, int dd) {
            populateSetDate(yy, mm + 1, dd);
        }

        /**
         * Pads the picked date the same way onCreateView does; for example, (year, 3, 7) becomes
         * "...-03-07", and the result replaces the button text.
         */
        public void populateSetDate(int year, int month, int day) {
            String date = year+"-"+month+"-"+day;
            SimpleDateFormat dfDate  = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date d = null;
            try {
                d = dfDate.parse(date);
                System.out.println(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String dateString = cc.formatDateToString(d, "yyyy-MM-dd", null);
            btnSelectDate.setText(dateString);
        }
    }

    /**
     * Called only from getDetailsFromServer.doInBackground, so it runs off the UI thread and
     * writes to the shared db. The table is emptied before the request, so a null response, a
     * non-"1" response code or bad JSON leaves it empty, and the next populateReport shows the
     * no-records alert.
     */
    void getDetails() {
        Jsonfunctions jsonfun = new Jsonfunctions();
        db.delete("driver_status", null, null);
        // The URL carries the date exactly as the button text shows it and the branch id from
        // preferences.
        String result = jsonfun.makeServiceCall(Config.ip+"GetRouteDetails_api/getDriverStatus/date/"+btnSelectDate.getText().toString()+"/branch_id/"+pf.getBranch_id(), 1);
        Log.e("url", String.valueOf(result));
        if (result != null) {
            try {
                JSONObject jsonResponse = new JSONObject(result);
                // Cleared again after the response parses, so only rows from this response remain.
                db.delete("driver_status", null, null);
                // Rows are inserted only when the response code is "1"; the result array is copied
                // one element at a time.
                if(jsonResponse.getString("responsecode").equals("1")) {
                    JSONArray jsonArray = jsonResponse.getJSONArray("result_arr");
                    // getString throws JSONException for a missing key. The catch sits outside the
                    // loop, so elements stored before the bad one stay in the table and the rest
                    // are skipped.
                    for(int i=0; i<jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("bus_id", jsonObject.getString("bus_id"));
                        cv.put("emp_id", jsonObject.getString("emp_id"));
                        cv.put("route_id", jsonObject.getString("route_id"));
                        cv.put("bus_name", jsonObject.getString("bus_name"));
                        cv.put("emp_name", jsonObject.getString("emp_name"));
                        cv.put("route_name", jsonObject.getString("route_name"));
                        cv.put("trip_type", jsonObject.getString("trip_type"));
                        // The four time fields and trip_status store "-" in place of a JSON null,
                        // which is the marker populateReport tests for. The other fields keep the
                        // text "null".
                        if(jsonObject.getString("pickup_start_time").equals("null")) {
                            cv.put("pickup_start_time", "-");
                        } else {
                            cv.put("pickup_start_time", jsonObject.getString("pickup_start_time"));
                        }
                        if(jsonObject.getString("pickup_end_time").equals("null")) {
                            cv.put("pickup_end_time", "-");
                        } else {
                            cv.put("pickup_end_time", jsonObject.getString("pickup_end_time"));
                        }
                        if(jsonObject.getString("drop_start_time").equals("null")) {
                            cv.put("drop_start_time", "-");
                        } else {
                            cv.put("drop_start_time", jsonObject.getString("drop_start_time"));
                        }
                        if(jsonObject.getString("drop_end_time").equals("null")) {
                            cv.put("drop_end_time", "-");
                        } else {
                            cv.put("drop_end_time", jsonObject.getString("drop_end_time"));
                        }
                        if(jsonObject.getString("trip_status").equals("null")) {
                            cv.put("trip_status", "-");
                        } else {
                            cv.put("trip_status", jsonObject.getString("trip_status"));
                        }
                        cv.put("qr_status", jsonObject.getString("qr_status"));
                        cv.put("status", jsonObject.getString("status"));
                        cv.put("in_att", jsonObject.getString("in_att"));
                        cv.put("out_att", jsonObject.getString("out_att"));
                        db.insert("driver_status", null, cv);
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Shows a modal wait dialog that cannot be cancelled, refills the table in the background
     * through getDetails, then dismisses the dialog and redraws with populateReport. The last step
     * runs only if the fragment is still added.
     */
    private class getDetailsFromServer extends AsyncTask<Void,Void,Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.please_wait), true,false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Views and resources are touched only while the fragment is attached.
            if(isAdded()) {
                if(authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateReport();
            }
        }
    }

    /**
     * Takes focus on the root view so it receives key events. It then maps the back key to
     * replacing this screen with HawkeyeFragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on key-up means one press causes one replacement, not one for
                    // each down and up event.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            fragmentTransaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                            fragmentTransaction.commit();
                            // Returning true consumes the back press so the default back handling
                            // does not also run.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Fills the bus spinner with the prompt followed by the distinct bus names that match whatever
     * the driver and route spinners hold. It uses the same eight-case choice of query as
     * populateReport.
     */
    void populateBusList() {
        List<String> busList = new ArrayList<>();
        busList.add(getResources().getString(R.string.select_bus));
        Cursor cursor = null;

        // The first case covers the first-time fill, when all spinners are -1, and the no-filter
        // state, when all are 0.
        if((spnSelectBus.getSelectedItemPosition() == -1 && spnSelectDriver.getSelectedItemPosition() == -1 && spnSelectRoute.getSelectedItemPosition() == -1) ||
                (spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0)) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status", null);
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0){
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE bus_name = ?", new String[]{spnSelectBus.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE emp_name = ?", new String[]{spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE route_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE bus_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE bus_name = ? and route_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE route_name = ? and emp_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT bus_name FROM driver_status WHERE bus_name = ? and route_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        }

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                String bus_name = cursor.getString(cursor.getColumnIndex("bus_name"));
                busList.add(bus_name);
            } while(cursor.moveToNext());
        }
        cursor.close();

        // The adapter is replaced only while no real bus is chosen; replacing it resets the
        // position to 0, which would discard a choice already made.
        if(spnSelectBus.getSelectedItemPosition() == 0 || spnSelectBus.getSelectedItemPosition() == -1) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, busList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSelectBus.setAdapter(adapter);
        }
    }

    /**
     * Same as populateBusList, but it builds the distinct driver names.
     */
    void populateDriverList() {
        List<String> driverList = new ArrayList<>();
        driverList.add(getResources().getString(R.string.select_driver));
        Cursor cursor = null;

        // Unlike the bus version, the first case expects the bus spinner at 0 and the other two at
        // -1. That is the state right after populateBusList fills the bus spinner during the
        // first-time fill in populateReport.
        if((spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == -1 && spnSelectRoute.getSelectedItemPosition() == -1) ||
                (spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0)) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status", null);
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0){
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE bus_name = ?", new String[]{spnSelectBus.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE emp_name = ?", new String[]{spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE route_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE bus_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE bus_name = ? and route_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE route_name = ? and emp_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT emp_name FROM driver_status WHERE bus_name = ? and route_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        }

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                String emp_name = cursor.getString(cursor.getColumnIndex("emp_name"));
                driverList.add(emp_name);
            } while(cursor.moveToNext());
        }
        cursor.close();

        Log.e("Spinner",String.valueOf(spnSelectDriver.getSelectedItemPosition()));
        // The adapter is swapped only while no real driver is chosen, so a selected driver
        // survives changes made in the other spinners.
        if(spnSelectDriver.getSelectedItemPosition() == 0 || spnSelectDriver.getSelectedItemPosition() == -1) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, driverList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSelectDriver.setAdapter(adapter);
        }

    }

    /**
     * Same as populateBusList, but it builds the distinct route names.
     */
    void populateRouteList() {
        List<String> routeList = new ArrayList<>();
        routeList.add(getResources().getString(R.string.select_route));
        Cursor cursor = null;

        // The first case expects bus and driver at 0 and route at -1, which is the state after the
        // first-time fill has already set the bus and driver adapters.
        if((spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == -1) ||
                (spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0)) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status", null);
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() == 0){
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE bus_name = ?", new String[]{spnSelectBus.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE emp_name = ?", new String[]{spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE route_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() == 0) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE bus_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE bus_name = ? and route_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE route_name = ? and emp_name = ?", new String[]{spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        } else if(spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0 && spnSelectRoute.getSelectedItemPosition() != 0) {
            cursor = db.rawQuery("SELECT DISTINCT route_name FROM driver_status WHERE bus_name = ? and route_name = ? and emp_name = ?", new String[]{spnSelectBus.getSelectedItem().toString(), spnSelectRoute.getSelectedItem().toString(), spnSelectDriver.getSelectedItem().toString()});
        }

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                String route_name = cursor.getString(cursor.getColumnIndex("route_name"));
                routeList.add(route_name);
            } while(cursor.moveToNext());
        }
        cursor.close();
        // The adapter is swapped only while no real route is chosen, so a selected route is kept.
        if(spnSelectRoute.getSelectedItemPosition() == 0 || spnSelectRoute.getSelectedItemPosition() == -1) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, routeList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnSelectRoute.setAdapter(adapter);
        }
    }

    /**
     * Takes the bus id as its single argument and runs updateBusStatus under a modal wait dialog.
     * On success it refetches the report so the row's breakdown label updates.
     */
    private class updateBusStatusToServer extends AsyncTask<String,Void,Boolean> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.please_wait), true,false);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            return updateBusStatus(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before the isAdded check, so the dialog closes even if the fragment has
            // been detached.
            authProgressDialog.dismiss();
            if(isAdded()) {
                if(result)
                {
                    // A successful revoke triggers a fresh fetch, or the internet alert when
                    // offline; the success toast is shown in both cases.
                    if(cc.isOnline()) {
                        new getDetailsFromServer().execute();
                    } else {
                        cc.showAlertForInternet();
                    }
                    Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(getContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the bus id as form data to the revoke endpoint through cc.sendPostData. It returns
     * true only when the reply parses as JSON with response code "1". A null reply, a parse
     * failure or any thrown exception leaves the result false.
     */
    boolean updateBusStatus(String bus_id) {
        boolean isSuccess = false;

        try {
            String result = cc.sendPostData("BusList_api/revokeBusByBusID", "bus_id="+bus_id);
            if (result != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    isSuccess = jsonResponse.getString("responsecode").equals("1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return isSuccess;
    }
}
