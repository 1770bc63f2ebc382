/*
 * Lets a user pick a bus and a date range, fetches that bus's breakdown records from the server
 * into the local breakdown_list table, and lists them with a per-row button to assign a spare bus
 * or revoke a reassignment. Network work runs in AsyncTask subclasses. Their doInBackground calls
 * the fetch or post methods, and their onPostExecute redraws views from SQLite only while the
 * fragment is still added. The static date buttons, CommonClass and picker target flag are shared
 * with the static SelectDateFragment so its callback can write the chosen date into the right
 * button. Post results travel from the worker thread to the UI through the response field.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.AlertDialog;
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
import android.support.v4.app.FragmentManager;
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

public class BusBreakdownFragment extends Fragment {
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    /**
     * Static so the static SelectDateFragment can reach the date formatter; it is reassigned on
     * every onCreateView.
     */
    static CommonClass cc;
    Spinner spnBus,spnNewBus;
    /**
     * Static for the same reason: the date dialog writes the picked date straight into whichever
     * button datePickerTarget names.
     */
    static Button btnFromDate, btnToDate;
    Button btnSubmit;
    Calendar cal;
    int day, month, year;
    /**
     * Set to 1 when the from-date button opens the picker and 2 for the to-date button; onDateSet
     * treats anything other than 1 as the to-date button.
     */
    static int datePickerTarget;
    LinearLayout llHolder;
    PreferenceManager pf;
    /**
     * Response code from the last reassign or revoke post, written on the worker thread and read
     * in onPostExecute; null means no code was parsed.
     */
    String response;
    /**
     * Id of the bus chosen in spnBus, found by name in bus_list; it stays empty until a real bus
     * is picked and goes into the breakdown URL as is.
     */
    String bus_id = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bus_breakdown, container, false);

        dbh = new DatabaseAdapter(getActivity());
        // One writable handle is opened here and used both by UI-thread queries and by the
        // background fetch methods.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        spnBus = (Spinner) v.findViewById(R.id.spnSelectBusInBreakdown);
        btnFromDate = (Button) v.findViewById(R.id.btnFromDateInBreakdown);
        btnToDate = (Button) v.findViewById(R.id.btnToDateInBreakdown);
        btnSubmit = (Button) v.findViewById(R.id.btnSubmitInBreakdown);
        llHolder = (LinearLayout) v.findViewById(R.id.llReportHolderInBreakdown);

        // Fills the spinner from whatever rows bus_list already holds locally.
        populateBusList();

        MainActivity.changeHeader(this.getResources().getString(R.string.breakdown));

        spnBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                // The prompt entry at position 0 is skipped, so bus_id keeps its previous value
                // instead of being looked up by the prompt text.
                if (!spnBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus))){
                    // The name is the only link from spinner text to id; if two rows share a name,
                    // the first row returned supplies the id.
                    Cursor cursor=db.rawQuery("SELECT * FROM bus_list WHERE name=?",new String[]{spnBus.getSelectedItem().toString()});
                    if (cursor.getCount()!=0){
                        cursor.moveToFirst();
                        bus_id = cursor.getString(cursor.getColumnIndex("bus_Id"));
                    }
                    cursor.close();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cal = Calendar.getInstance();

        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        btnFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the dialog is shown because onDateSet reads it later to pick the
                // button that receives the date.
                datePickerTarget = 1;
                // Clears the red error mark a failed submit may have left on this button.
                btnFromDate.setError(null);
                SelectDateFragment date = new SelectDateFragment();
                date.show(getFragmentManager(), "DatePicker");
            }
        });

        btnToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerTarget = 2;
                btnToDate.setError(null);
                SelectDateFragment date = new SelectDateFragment();
                date.show(getFragmentManager(), "DatePicker");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Checks run in order: connectivity, then bus, then from date, then to date,
                    // and only the first failure is flagged.
                    if (cc.isOnline()) {
                        // A null selection, the prompt text or an empty name all count as no bus
                        // chosen.
                        if (spnBus.getSelectedItem() == null || spnBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus)) || spnBus.getSelectedItem().toString().equals("")) {
                            // The visible spinner row comes from simple_spinner_item, which is a
                            // TextView, so it can carry the error icon and red text.
                            TextView errorTxt = (TextView) spnBus.getSelectedView();
                            errorTxt.setError("");
                            errorTxt.setTextColor(Color.RED);//just to highlight that this is an error
                            errorTxt.setText(getResources().getString(R.string.select_bus));//changes the selected item text to this
                        } else if (btnFromDate.getText().toString().equals(getString(R.string.from_date))) {
                            // Until a date is picked the button still shows its placeholder label,
                            // so a matching label means no from date was chosen.
                            btnFromDate.setError("");
                            btnFromDate.setTextColor(Color.RED);
                            btnFromDate.setText(getResources().getString(R.string.from_date));
                        } else if (btnToDate.getText().toString().equals(getString(R.string.to_date))) {
                            btnToDate.setError("");
                            btnToDate.setTextColor(Color.RED);
                            btnToDate.setText(getResources().getString(R.string.to_date));
                        } else {
                            // Every check passed, so the report task shows a progress dialog,
                            // fetches the records and rebuilds the list.
                            new getReportDetailsFromServer().execute();
                        }
                    } else {
                        cc.showAlertForInternet();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception thrown while validating or starting the task is reported to
                    // the user as a slow-connection alert.
                    cc.showSlowInternetAlert();
                }
            }
        });

        return v;
    }

    /**
     * Runs on the report task's worker thread. It builds a URL from bus_id and the two button
     * labels, for example bus 7 gives .../bus_id/7/from_date/<from label>/to_date/<to label>. It
     * clears breakdown_list and refills it from result_arr when responsecode is 1.
     */
    void getBreakdownList() {

        Jsonfunctions jsf = new Jsonfunctions();

        String str_url = Config.ip + "BusCoordinates_api/getBreakdownBuses" + "/bus_id/" + bus_id + "/from_date/" + btnFromDate.getText()
                .toString() + "/to_date/" + btnToDate.getText().toString();

        // The table is emptied before the request, so a null or failed response leaves it empty
        // and populateReportList then shows the no-records alert.
        db.delete("breakdown_list", null, null);
        String jsonstr = jsf.makeServiceCall(str_url, 1);

        if (jsonstr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                db.delete("breakdown_list", null, null);

                // Any other response code leaves the table empty.
                if (jsonObject.getString("responsecode").equals("1")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);


                        ContentValues cv = new ContentValues();
                        // Each result object must have all seven keys; a missing key throws
                        // JSONException, which ends the loop and keeps only the rows inserted
                        // before it.
                        cv.put("id", c.getString("id"));
                        cv.put("bus_id", c.getString("bus_id"));
                        cv.put("name", c.getString("name"));
                        cv.put("plate_number", c.getString("plate_number"));
                        cv.put("status", c.getString("status"));
                        // The server's reassigned_bus_name is stored under reassigned_bus, which
                        // populateReportList shows beside the reassigned status.
                        cv.put("reassigned_bus", c.getString("reassigned_bus_name"));
                        cv.put("added_on", c.getString("added_on"));
                        db.insert("breakdown_list", null, cv);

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
     * Runs on the UI thread after the fetch. It rebuilds llHolder with one inflated row per
     * breakdown_list record, or shows a no-records alert when the table is empty.
     */
    void populateReportList() {
        // Cleared first so that repeated submits replace the old rows instead of adding to them.
        llHolder.removeAllViews();

        Cursor c = db.rawQuery("SELECT * FROM breakdown_list", null);

        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                View v = getActivity().getLayoutInflater().inflate(R.layout.item_breakdown_list, null);
                // Read into final locals because the click listener below runs long after the
                // cursor is closed at the end of this method.
                final String breakdownId = c.getString(c.getColumnIndex("id"));
                final String breakdownBusId = c.getString(c.getColumnIndex("bus_id"));
                final String dateStr = c.getString(c.getColumnIndex("added_on"));
                final String busName = c.getString(c.getColumnIndex("name"));
                String busStatus = c.getString(c.getColumnIndex("status"));
                String reassignedBus = c.getString(c.getColumnIndex("reassigned_bus"));


                TextView lblDate = (TextView) v.findViewById(R.id.lblDateInBreakdownItem);
                TextView lblBusName = (TextView) v.findViewById(R.id.lblBusNameInBreakdownItem);
                final TextView lblStatus = (TextView) v.findViewById(R.id.lblStatusInBreakdownItem);
                final Button btnOption = (Button) v.findViewById(R.id.btnOptionInBreakdownItem);

                lblDate.setText(dateStr);
                lblBusName.setText(busName);

                // Status 2 offers assigning a spare bus. Status 3 shows the reassigned bus name
                // and offers revoking it. Any other value puts the changed label on both the
                // status and the button.
                switch (busStatus) {
                    case "2":
                        lblStatus.setText(getString(R.string.breakdown));
                        btnOption.setText(getString(R.string.assign_bus));
                        break;
                    case "3":
                        lblStatus.setText(String.format("%s - %s", getString(R.string.reassigned), reassignedBus));
                        btnOption.setText(getString(R.string.revoke));
                        break;
                    default:
                        lblStatus.setText(getString(R.string.changed));
                        btnOption.setText(getString(R.string.changed));
                        break;
                }

                btnOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The action is chosen by the button's current label, so a button showing
                        // the changed label does nothing when clicked.
                        if (btnOption.getText().toString().equals(getString(R.string.assign_bus))) {
                            assignBusPopup(breakdownBusId, busName, breakdownId);
                        } else if (btnOption.getText().toString().equals(getString(R.string.revoke))) {
                            // Revoking needs only the breakdown id; the list is not reloaded
                            // afterwards, and a toast alone reports the outcome.
                            new revokeBusInServer().execute(breakdownId);
                        }
                    }
                });

                lblBusName.setText(busName);


                llHolder.addView(v);


            } while (c.moveToNext());
        } else {
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }

        c.close();

    }

    /**
     * Refreshes bus_list for the branch and division stored in PreferenceManager. The table is
     * cleared only after the body parses as JSON, so a null response keeps the old rows.
     */
    void getBusList() {
        Jsonfunctions jsf = new Jsonfunctions();

        String str_url = Config.ip + "BusList_api/listBuses/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id();

        String jsonstr = jsf.makeServiceCall(str_url, 1);

        if (jsonstr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                db.delete("bus_list", null, null);

                if (jsonObject.getString("responsecode").equals("1")) {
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
     * Follows the same pattern as getBusList against the spare-bus endpoint. It fills
     * spare_bus_list, which the assign popup's spinner reads; here bus_type is copied from the
     * server's own bus_type field.
     */
    void getSpareBusList() {
        Jsonfunctions jsf = new Jsonfunctions();

        String str_url = Config.ip + "BusList_api/listSpareBuses/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id();

        String jsonstr = jsf.makeServiceCall(str_url, 1);

        if (jsonstr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonstr);
                db.delete("spare_bus_list", null, null);

                if (jsonObject.getString("responsecode").equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = jsonArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("bus_Id", c.getString("bus_Id"));
                        cv.put("name", c.getString("name"));
                        cv.put("bus_type", c.getString("bus_type"));
                        cv.put("plate_number", c.getString("plate_number"));

                        db.insert("spare_bus_list", null, cv);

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
     * Builds the spinner list with the select-bus prompt first, then each bus_list name in query
     * order, so position 0 is always the prompt.
     */
    void populateBusList() {
        List<String> busList = new ArrayList<String>();
        busList.add(getResources().getString(R.string.select_bus));
        Cursor c = db.rawQuery("SELECT * FROM bus_list", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                String name = c.getString(c.getColumnIndex("name"));
                busList.add(name);
            } while (c.moveToNext());
        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBus.setAdapter(dataAdapter);
    }

    /**
     * Shows a dialog naming the broken-down bus, with a spinner of spare buses loaded
     * asynchronously. Submit passes the old bus id, the chosen spare id and the breakdown id, in
     * that order, to postBusToServer.
     */
    void assignBusPopup(final String currentBusId,final String currentBusName,final String breakDownId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.popup_bus_assign, null);

        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmitInBreakdownPopup);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancelInBreakdownPopup);
        // Kept in a field because getSpareBusListFromServer fills this spinner in its
        // onPostExecute, after the dialog is already open.
        spnNewBus = (Spinner) v.findViewById(R.id.spnNewBusInBreakdown);
        TextView lblCurrentBus = (TextView)v.findViewById(R.id.lblCurrentBusInBreakdown);

        // Started before the dialog is shown; until the task finishes, the spinner has no items.
        new getSpareBusListFromServer().execute();

        builder.setView(v);
        final AlertDialog dialog = builder.create();


        lblCurrentBus.setText(currentBusName);

        // A one-element array lets the anonymous listener store the picked spare bus id through a
        // final local; it stays null until a real spare bus is selected.
        final String[] newBusId = new String[1];
        spnNewBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


                // Selecting the prompt entry leaves the previously stored id unchanged.
                if (!spnNewBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus))) {
                    Cursor cursor = db.rawQuery("SELECT * FROM spare_bus_list WHERE name=?", new String[]{spnNewBus.getSelectedItem().toString()});
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                         newBusId[0] = cursor.getString(cursor.getColumnIndex("bus_Id"));
                    }
                    cursor.close();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cc.isOnline()) {
                    if (spnNewBus.getSelectedItem() == null || spnNewBus.getSelectedItem().toString().equals(
                            getResources().getString(R.string.select_bus)) || spnNewBus.getSelectedItem()
                            .toString().equals("")) {
                        TextView errorTxt = (TextView) spnNewBus.getSelectedView();
                        errorTxt.setError("");
                        errorTxt.setTextColor(Color.RED);//just to highlight that this is an error
                        errorTxt.setText(getResources().getString(R.string.select_bus));//changes the selected item text to this
                    } else {
                        // The popup closes before the post starts, so the progress dialog from
                        // postBusToServer appears over the fragment itself.
                        dialog.cancel();

                        new postBusToServer().execute(currentBusId,newBusId[0],breakDownId);

                    }


                } else {
                    cc.showAlertForInternet();
                }
            }
        });

        dialog.show();

    }


    /**
     * Sends a form body such as from_bus_id=4&to_bus_id=9&breakdown_id=12 to the reassign endpoint
     * through CommonClass.sendPostData. The parsed responsecode is left in response for
     * onPostExecute.
     */
    public void postBusAssigned(String fromBus,String toBus,String breakdownId) {
        // Reset first so that a failed call or unparseable body shows the failed toast instead of
        // reusing an earlier code.
        response = null;
        try {
            String strURL = "BusList_api/reassignBus";
            String params = "from_bus_id="+fromBus+"&to_bus_id="+toBus+"&breakdown_id="+breakdownId;

            String jsonstr = cc.sendPostData(strURL, params);
            Log.e("jsonstr", jsonstr);
            if (jsonstr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonstr);

                    response = jsonObject.getString("responsecode");

                    Log.e("rescode is : +", response);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts breakdown_id as form data to the revoke endpoint and stores the response code in
     * response, the same way postBusAssigned does.
     */
    public void revokeBus(String breakdownId) {
        response = null;
        try {
            String strURL = "BusList_api/revokeBus/breakdown_id/"+breakdownId;
            Log.e("url",strURL);
            String params = "breakdown_id="+breakdownId;

            String jsonstr = cc.sendPostData("BusList_api/revokeBus", params);
            Log.e("jsonstr", jsonstr);
            if (jsonstr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonstr);

                    response = jsonObject.getString("responsecode");

                    Log.e("rescode is : +", response);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the root view focus so it receives key events, and maps a released back key to
     * replacing this fragment with HawkeyeFragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-up of back is consumed; the key-down event and every other key
                    // return false and pass through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);//animations

                        Fragment fragment = new HawkeyeFragment();
                        // replace removes this fragment from the container, so returning here
                        // rebuilds it through onCreateView.
                        fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment).commit();//change fragment

                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * A date picker dialog that opens at today's date. It reaches the parent fragment only through
     * the static btnFromDate, btnToDate, cc and datePickerTarget fields.
     */
    public static class SelectDateFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so the picker's 0 becomes 1 before formatting.
            month = month + 1;
            populateSetDate(year, month, day);
        }

        public void populateSetDate(int year, int month, int day) {
            // Builds an unpadded text, for example month 3 and day 5 give "-3-5" after the year,
            // which the yyyy-M-d pattern below parses back into a Date.
            String dateText = year + "-" + month + "-" + day;


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date pickedDate = null;
            try {
                pickedDate = sdf.parse(dateText);
                System.out.println(pickedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Reformatted with the zero-padded yyyy-MM-dd pattern, so month 3 day 5 becomes
            // "-03-05" after the year; this text is what getBreakdownList puts in the URL.
            String formattedDate = cc.formatDateToString(pickedDate, "yyyy-MM-dd", null);

            if (datePickerTarget == 1) {
                btnFromDate.setText(formattedDate);
            } else {
                btnToDate.setText(formattedDate);
            }
        }
    }

    /**
     * Refreshes bus_list in the background, then refills the bus spinner if the fragment is still
     * attached.
     */
    private class getBusListFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getBusList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // isAdded keeps the code from using resources or the activity after the fragment was
            // detached during the request.
            if (isAdded()) {
                populateBusList();
            }
        }
    }

    /**
     * Loads spare buses in the background, then builds the popup spinner with the select-bus
     * prompt first and each spare_bus_list name after it.
     */
    private class getSpareBusListFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getSpareBusList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isAdded()) {
                List<String> busList = new ArrayList<String>();
                busList.add(getResources().getString(R.string.select_bus));
                Cursor c = db.rawQuery("SELECT * FROM spare_bus_list", null);
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    do {
                        String name = c.getString(c.getColumnIndex("name"));
                        busList.add(name);
                    } while (c.moveToNext());
                }
                c.close();

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busList);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnNewBus.setAdapter(dataAdapter);
            }
        }
    }

    /**
     * Shows a progress dialog, fetches the breakdown records on a worker thread, then dismisses
     * the dialog and redraws the list.
     */
    private class getReportDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The arguments make the dialog indeterminate and not cancelable, so the user waits
            // for the task to finish.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getBreakdownList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateReportList();
            }
        }
    }

    /**
     * Takes the old bus id, new bus id and breakdown id in that order, and shows the success toast
     * only when response equals "1".
     */
    private class postBusToServer extends AsyncTask<String, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(String... strings) {
            postBusAssigned(strings[0],strings[1],strings[2]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }

                // Calling equals on the literal lets a null response fall through to the failed
                // toast without throwing.
                if ("1".equals(response)) {
                    Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The same flow as postBusToServer for revoking, with the breakdown id as its single argument.
     */
    private class revokeBusInServer extends AsyncTask<String, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(String... strings) {
            revokeBus(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }

                if ("1".equals(response)) {
                    Toast.makeText(getContext(), getString(R.string.success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
