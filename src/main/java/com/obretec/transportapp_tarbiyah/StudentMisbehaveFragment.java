/*
 * Lists student misbehaviour records for a chosen bus and lets the user file a new record through
 * a popup form. Server data is cached in the local SQLite tables bus_list, route_student_list and
 * misbehave_list, and every screen list is rebuilt from those tables after the network step
 * finishes. In the popup, choosing a trip type triggers a student fetch for the chosen bus, and
 * submitting posts the gathered fields. The nested date picker has no reference to the fragment,
 * so it works through the static fields (db, cc, llHolder, both date buttons, select_date,
 * isDateFilter). Whoever opens the picker must set isDateFilter first, because onDateSet uses it
 * to decide whether the picked date filters the list or fills the add form.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.net.URLEncoder;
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

public class StudentMisbehaveFragment extends Fragment {
    /**
     * Static so the static nested SelectDateFragment can reach the helper and database; both are
     * reassigned on every onCreateView.
     */
    static CommonClass cc;
    static SQLiteDatabase db;
    DatabaseAdapter dbh;
    PreferenceManager pf;
    Spinner spnBus, spnBusPopup, spnStudentPopup, spnTripTypePopup;
    Button btnAddNew, btnViewRecords;
    /**
     * btnMisbehaviourDate is rebound each time the add dialog opens, so the date picker writes
     * into the button of the most recently opened dialog.
     */
    static Button btnFilter, btnMisbehaviourDate;
    /**
     * Row container for the records list; both render methods clear it before adding rows, so a
     * render replaces the list instead of appending to it.
     */
    static LinearLayout llHolder;
    /**
     * Gates the progress dialog in the post and student-fetch tasks; whichever task runs first
     * sets it to false, and nothing shown sets it back.
     */
    boolean isFirstTime = true;
    /**
     * bus_id comes from the main spinner and is read by getDetails; the popup_ fields, trip_type,
     * student_id, student_name and details come from the add dialog and are read later on a
     * background thread; response is "" before a post and "true" or "false" after a parsed reply.
     */
    String bus_id = "", popup_bus_id = "", trip_type = "", student_id = "", student_name = "", details = "", response = "";
    /**
     * Last picked date in yyyy-MM-dd form, shared by the filter query, the add form's date button
     * and the POST body.
     */
    static String select_date = "";
    /**
     * True when the picker was opened from the filter button, false when it was opened from the
     * add dialog's date button.
     */
    static boolean isDateFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.student_misbehavior, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // Writable because the background fetches delete and insert rows in the cache tables.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        spnBus = (Spinner) rootView.findViewById(R.id.spnSelectBusInMisbehavior);
        btnAddNew = (Button) rootView.findViewById(R.id.btnAddNewInMisbehave);
        btnViewRecords = (Button) rootView.findViewById(R.id.btnViewRecordsInMisbehavior);
        btnFilter = (Button) rootView.findViewById(R.id.btnSelectDateFilter);
        llHolder = (LinearLayout) rootView.findViewById(R.id.llDetailsHolderInMisbehave);
        MainActivity.changeHeader(getString(R.string.student_misbehaviour));
        // The filter stays hidden until a render shows at least one row; populateList and
        // populateListByDateFilter toggle it.
        btnFilter.setVisibility(View.INVISIBLE);
        // Any cached bus row means the spinner is filled offline without a request; only an empty
        // cache triggers a fetch, whose task fills the spinner when it completes. Offline with an
        // empty cache leaves the spinner without an adapter.
        Cursor cursor = db.rawQuery("SELECT * FROM bus_list", null);
        if (cursor.getCount() > 0) {
            populateBusList();
        } else {
            if (cc.isOnline()) {
                new getBusListFromServer().execute();
            } else {
                cc.showAlertForInternet();
            }
        }
        cursor.close();

        spnBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder entry is skipped; otherwise the id is looked up by display name,
                // so two buses with the same name resolve to whichever row the query returns
                // first, and an unmatched name keeps the previous bus_id.
                if (!spnBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus))) {
                    Cursor cursor = db.rawQuery("SELECT * FROM bus_list WHERE name=?", new String[]{spnBus.getSelectedItem().toString()});
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        bus_id = cursor.getString(cursor.getColumnIndex("bus_Id"));
                    }
                    cursor.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog and new views are built on every click, and the shared spinner and
                // button fields are repointed to them so listeners and tasks act on the current
                // dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater layoutInflaterAndroid = getActivity().getLayoutInflater();
                View promptView = layoutInflaterAndroid.inflate(R.layout.popup_add_misbehaviour, null);
                btnMisbehaviourDate = ((Button) promptView.findViewById(R.id.btnMisbehaviourDate));
                spnBusPopup = (Spinner) promptView.findViewById(R.id.spnSelectBusMisbehaviour);
                spnStudentPopup = (Spinner) promptView.findViewById(R.id.spnSelectStudentMisbehaviour);
                spnTripTypePopup = (Spinner) promptView.findViewById(R.id.spnSelectTripTypeMisbehaviour);
                final EditText edtMisDesp = (EditText) promptView.findViewById(R.id.edtMisDespInPopup);
                Button btnSubmit = (Button) promptView.findViewById(R.id.btnSubmitMisbehaviourPopup);
                Button btnCancel = (Button) promptView.findViewById(R.id.btnCancelMisbehaviourPopup);
                // The popup bus list comes from the local bus_list table only; no fetch is made
                // here.
                populateBusListPopUp();
                populateTripTypePopUp();
                alertDialogBuilder.setView(promptView);
                final AlertDialog alertD = alertDialogBuilder.create();

                btnMisbehaviourDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears any earlier error and sets the flag to false so that onDateSet
                        // routes the result through compareDates into this button.
                        btnMisbehaviourDate.setError(null);
                        btnMisbehaviourDate.setTextColor(Color.GRAY);
                        isDateFilter = false;
                        DialogFragment newFragment = new SelectDateFragment();
                        newFragment.show(getChildFragmentManager(), "DatePicker");
                    }
                });

                spnBusPopup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 is the placeholder. Resetting the trip type to 0 forces the
                        // user to pick it again, which refetches the student list for the newly
                        // chosen bus.
                        if (spnBusPopup.getSelectedItemPosition() != 0) {
                            Cursor cursor = db.rawQuery("SELECT * FROM bus_list WHERE name=?", new String[]{spnBusPopup.getSelectedItem().toString()});
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                popup_bus_id = cursor.getString(cursor.getColumnIndex("bus_Id"));
                            }
                            cursor.close();
                            spnTripTypePopup.setSelection(0);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                spnTripTypePopup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Pickup maps to trip code "1" and drop to "2", and the code goes into the
                        // request path. If no bus is chosen, the bus spinner is marked instead of
                        // fetching students.
                        if (spnTripTypePopup.getSelectedItemPosition() != 0) {
                            if (spnBusPopup.getSelectedItemPosition() != 0) {
                                if (spnTripTypePopup.getSelectedItem().equals(getResources().getString(R.string.pickup))) {
                                    trip_type = "1";
                                } else if (spnTripTypePopup.getSelectedItem().equals(getResources().getString(R.string.drop))) {
                                    trip_type = "2";
                                }
                                if (cc.isOnline()) {
                                    new getStudentListFromServer().execute();
                                } else {
                                    cc.showAlertForInternet();
                                }
                            } else {
                                selectBusSpn();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                spnStudentPopup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The student id is found by name in the cached route list, so duplicate
                        // names resolve to the first row returned.
                        if (spnStudentPopup.getSelectedItemPosition() != 0) {
                            student_name = spnStudentPopup.getSelectedItem().toString();
                            Cursor cursor = db.rawQuery("SELECT * FROM route_student_list WHERE name=?", new String[]{student_name});
                            if (cursor.getCount() != 0) {
                                cursor.moveToFirst();
                                student_id = cursor.getString(cursor.getColumnIndex("student_id"));
                            }
                            cursor.close();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in order: date, bus, trip type, student, description. The
                        // first one that fails is flagged and the dialog stays open. A date button
                        // still showing the placeholder or the future-date message counts as
                        // having no valid date.
                        if (cc.isOnline()) {
                            if (btnMisbehaviourDate.getText().toString().equals(getResources().getString(R.string.select_date))
                                    || btnMisbehaviourDate.getText().toString().equals(getResources().getString(R.string.selected_future_date))) {
                                btnMisbehaviourDate.setError(getString(R.string.required));
                                btnMisbehaviourDate.setTextColor(Color.RED);
                            } else {
                                if (spnBusPopup.getSelectedItemPosition() == 0) {
                                    selectBusSpn();
                                } else {
                                    if (spnTripTypePopup.getSelectedItemPosition() == 0) {
                                        // Only the selected row's TextView is changed: an empty
                                        // error string shows the error icon, and the placeholder
                                        // text is redrawn in red while the adapter's data stays
                                        // the same.
                                        TextView selectedTextView = (TextView) spnTripTypePopup.getSelectedView();
                                        selectedTextView.setError("");
                                        selectedTextView.setTextColor(Color.RED);
                                        selectedTextView.setText(getResources().getString(R.string.select_trip_type));
                                    } else {
                                        if (spnStudentPopup.getSelectedItemPosition() == 0) {
                                            TextView selectedTextView = (TextView) spnStudentPopup.getSelectedView();
                                            selectedTextView.setError("");
                                            selectedTextView.setTextColor(Color.RED);
                                            selectedTextView.setText(getResources().getString(R.string.select_student));
                                        } else {
                                            if (edtMisDesp.getText().toString().isEmpty()) {
                                                edtMisDesp.setError("");
                                                edtMisDesp.setHintTextColor(Color.RED);
                                            } else {
                                                // The task reads the field values captured here, not
                                                // the dialog views, so dismissing the dialog right
                                                // after starting it does not affect the post.
                                                details = edtMisDesp.getText().toString();
                                                if (cc.isOnline()) {
                                                    new postMisbehaviourDetailsToServer().execute();
                                                } else {
                                                    cc.showAlertForInternet();
                                                }
                                                alertD.dismiss();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            cc.showAlertForInternet();
                        }
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertD.dismiss();
                    }
                });
                alertD.show();
            }
        });

        btnViewRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception raised while validating or starting the fetch is reported to the
                // user as a slow-connection alert.
                try {
                    if (cc.isOnline()) {
                        // A null selection means the spinner has no items, for example when the
                        // bus list never loaded; an empty name is treated the same as the
                        // placeholder.
                        if (spnBus.getSelectedItem() == null || spnBus.getSelectedItem().toString().equals(getResources().getString(R.string.select_bus)) || spnBus.getSelectedItem().toString().equals("")) {
                            // Marks the main bus spinner the same way selectBusSpn marks the popup
                            // one.
                            TextView selectedTextView = (TextView) spnBus.getSelectedView();
                            selectedTextView.setError("");
                            selectedTextView.setTextColor(Color.RED);
                            selectedTextView.setText(getResources().getString(R.string.select_bus));
                        } else {
                            if (cc.isOnline()) {
                                new getDetailsFromServer().execute();
                            } else {
                                cc.showAlertForInternet();
                            }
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

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the picked date to the filter path in populateSetDate.
                isDateFilter = true;
                DialogFragment newFragment = new SelectDateFragment();
                newFragment.show(getChildFragmentManager(), "DatePicker");
            }
        });

        return rootView;
    }

    /**
     * Flags the popup bus spinner's selected row with an error icon and red prompt text; the
     * adapter's data is left as is.
     */
    void selectBusSpn() {
        TextView selectedTextView = (TextView) spnBusPopup.getSelectedView();
        selectedTextView.setError("");
        selectedTextView.setTextColor(Color.RED);
        selectedTextView.setText(getResources().getString(R.string.select_bus));
    }

    /**
     * Static nested picker that reaches the screen only through the outer static fields. It opens
     * on today's date, and onDateSet passes the pick to populateSetDate, which filters the list or
     * validates the add-form date depending on isDateFilter.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker reports months from 0, as Calendar does, so adding 1 gives the calendar
            // month; March arrives as 2 and is passed on as 3.
            populateSetDate(year, month + 1, day);
        }

        /**
         * Reads only the rows last fetched into misbehave_list for the bus, with no network call.
         * Matching is exact string equality, so a stored date matches only if it is written in the
         * same yyyy-MM-dd form as select_date.
         */
        public void populateListByDateFilter() {
            llHolder.removeAllViews();
            Cursor cursor = db.rawQuery("SELECT * FROM misbehave_list WHERE date ='" + select_date + "' ORDER BY _id DESC", null);
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                // Processes the current row first, then stops when moveToNext reports no further
                // row; the count check above guarantees the first row exists.
                while (true) {
                    View rowView = getActivity().getLayoutInflater().inflate(R.layout.item_misbehavior, null);
                    TextView lblSNO = (TextView) rowView.findViewById(R.id.lblSnoInMisbehave);
                    TextView lblDate = (TextView) rowView.findViewById(R.id.lblDateInMisbehave);
                    TextView lblStudentName = (TextView) rowView.findViewById(R.id.lblStudentNameInMisbehave);
                    TextView lblClass = (TextView) rowView.findViewById(R.id.lblClassInMisbehave);
                    TextView lblDetails = (TextView) rowView.findViewById(R.id.lblDetailsInMisbehave);
                    lblDetails.setText(cursor.getString(cursor.getColumnIndex("details")));
                    lblDate.setText(cursor.getString(cursor.getColumnIndex("date")));
                    lblStudentName.setText(cursor.getString(cursor.getColumnIndex("student_name")));
                    lblClass.setText(cursor.getString(cursor.getColumnIndex("class")));
                    // A roll number stored as the text "null" or as an empty string is shown as
                    // "--".
                    if (cursor.getString(cursor.getColumnIndex("student_roll")).equals("null") || cursor.getString(cursor.getColumnIndex("student_roll")).equals("")) {
                        lblSNO.setText("--");
                    } else {
                        lblSNO.setText(cursor.getString(cursor.getColumnIndex("student_roll")));
                    }
                    llHolder.addView(rowView);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                btnFilter.setVisibility(View.VISIBLE);
            } else {
                // With no matching rows the filter button is hidden, so it becomes available again
                // only after a View Records fetch returns rows.
                btnFilter.setVisibility(View.INVISIBLE);
                cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
            }
            cursor.close();
        }

        public void populateSetDate(int year, int month, int day) {
            // Builds an unpadded string and parses it with the matching yyyy-M-d pattern; for
            // example, month 3 and day 5 give "Y-3-5", which is then reformatted with padding as
            // "Y-03-05".
            String date1 = year + "-" + month + "-" + day;
            Log.e("Date", date1);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date pickedDate = null;
            // On a ParseException, pickedDate stays null and is passed to the formatter as is.
            try {
                pickedDate = sdf.parse(date1);
                System.out.println(pickedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String datenew = cc.formatDateToString(pickedDate, "yyyy-MM-dd", null);
            select_date = datenew;
            // The flag is reset so that the next pick goes to the add form unless the filter
            // button sets it again.
            if (isDateFilter) {
                isDateFilter = false;
                btnFilter.setText(datenew);
                btnFilter.setTextColor(Color.GRAY);
                btnFilter.setError(null);
                populateListByDateFilter();
            } else {
                compareDates();
            }
        }

        /**
         * Formats today with the same yyyy-MM-dd pattern as select_date before the two are
         * compared. A compareDates result of 2 is handled as a future date: the button shows the
         * future-date message, which the submit check rejects.
         */
        public void compareDates() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = new Date();
            String today = sdf.format(d);
            if (cc.compareDates(today, select_date) == 2) {
                btnMisbehaviourDate.setError("");
                btnMisbehaviourDate.setTextColor(Color.RED);
                btnMisbehaviourDate.setText(getResources().getString(R.string.selected_future_date));
            } else {
                btnMisbehaviourDate.setText(select_date);
                btnMisbehaviourDate.setTextColor(Color.GRAY);
                btnMisbehaviourDate.setError(null);
            }
        }
    }

    /**
     * Runs on the AsyncTask's worker thread. The body is form-encoded, with the name and details
     * URL-encoded and the other fields sent raw. response becomes "true" only when responsecode is
     * "1"; an empty reply, a JSON error or any exception leaves it "", which onPostExecute treats
     * like "false" and shows nothing.
     */
    void postMisbehaviourDetails() {
        response = "";
        try {
            String line = cc.sendPostData("Attendance_api/misbehavior_insert/", "date=" + select_date + "&bus_id=" + popup_bus_id + "&student_id=" + student_id + "&name=" + URLEncoder.encode(student_name, "UTF-8") + "&details=" + URLEncoder.encode(details, "UTF-8"));
            Log.e("url", line);
            if (line != null && !line.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(line);
                    String responseCode = jsonObject.getString("responsecode");
                    if (responseCode.equals("1")) {
                        response = "true";
                    } else {
                        response = "false";
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the collected misbehaviour fields off the UI thread and shows a confirmation alert
     * only after a success reply.
     */
    private class postMisbehaviourDetailsToServer extends AsyncTask<Void, Void, Void> {

        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            if (isFirstTime) {
                authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
                isFirstTime = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            postMisbehaviourDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may be detached by the time the request returns, and getResources on a
            // detached fragment throws, so all UI work is skipped in that case.
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                if (response.equals("true")) {
                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.misbehaviour_recorded));
                }
            }
        }
    }

    /**
     * Replaces the cached student list for the popup bus and trip code. The table is cleared as
     * soon as the reply parses as JSON, before responsecode is checked, so a reply whose code is
     * not "1" leaves the popup with only its placeholder. A null reply leaves the previous rows in
     * place.
     */
    void getStudentDetails() {
        Jsonfunctions jParser = new Jsonfunctions();
        String line = jParser.makeServiceCall(Config.ip + "Attendance_api/studentsByTripType/bus_id/" + popup_bus_id + "/trip_type/" + trip_type, 1);
        if (line != null) {
            try {
                JSONObject jsonObject = new JSONObject(line);
                db.delete("route_student_list", null, null);
                String responseCode = jsonObject.getString("responsecode");
                if (responseCode.equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject student = jsonArray.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("bus_id", student.getString("bus_id"));
                        cv.put("student_id", student.getString("student_id"));
                        cv.put("name", student.getString("name"));
                        db.insert("route_student_list", null, cv);
                    }
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Fetches the student list in the background and then rebuilds the popup student spinner from
     * whatever route_student_list holds, whether or not the fetch succeeded.
     */
    private class getStudentListFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            if (isFirstTime) {
                authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
                isFirstTime = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getStudentDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateStudentPopUp();
            }
        }
    }

    /**
     * Fetches the bus list without a progress dialog, then fills the main spinner from the cache.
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
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                populateBusList();
            }
        }
    }

    /**
     * Fetches records for bus_id in the background, then renders them from misbehave_list.
     */
    private class getDetailsFromServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            getDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                populateList();
            }
        }
    }

    /**
     * Same clear-then-insert pattern as getStudentDetails, applied to misbehave_list. Class and
     * section are stored joined in one column; class "5" with section "B" is stored as "5 - B".
     */
    void getDetails() {
        Jsonfunctions jParser = new Jsonfunctions();
        String line = jParser.makeServiceCall(Config.ip + "Attendance_api/MisbehaveByBus/bus_id/" + bus_id, 1);
        if (line != null) {
            try {
                JSONObject jsonObject = new JSONObject(line);
                db.delete("misbehave_list", null, null);
                String responseCode = jsonObject.getString("responsecode");
                if (responseCode.equals("1")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject record = jsonArray.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("date", record.getString("date"));
                        cv.put("student_name", record.getString("name"));
                        cv.put("details", record.getString("details"));
                        cv.put("student_roll", record.getString("student_code"));
                        cv.put("bus_name", record.getString("bus_name"));
                        cv.put("driver_name", record.getString("driver_name"));
                        String class_name=record.getString("class_name");
                        String section_name=record.getString("section_name");
                        cv.put("class", class_name+" - "+section_name);
                        db.insert("misbehave_list", null, cv);
                    }
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    /**
     * Renders every cached record, newest insert first because of _id DESC, so the server's order
     * comes out reversed. Unlike the date filter, it also fills the bus and driver header fields.
     */
    void populateList() {
        llHolder.removeAllViews();
        Cursor cursor = db.rawQuery("SELECT * FROM misbehave_list ORDER BY _id DESC", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (true) {
                View rowView = getActivity().getLayoutInflater().inflate(R.layout.item_misbehavior, null);
                TextView lblSNO = (TextView) rowView.findViewById(R.id.lblSnoInMisbehave);
                TextView lblDate = (TextView) rowView.findViewById(R.id.lblDateInMisbehave);
                TextView lblStudentName = (TextView) rowView.findViewById(R.id.lblStudentNameInMisbehave);
                TextView lblClass = (TextView) rowView.findViewById(R.id.lblClassInMisbehave);
                TextView lblDetails = (TextView) rowView.findViewById(R.id.lblDetailsInMisbehave);
                TextView lblBusNameHeader = (TextView) rowView.findViewById(R.id.lblBusNameHeaderInMisbehave);
                TextView lblDriverHeader = (TextView) rowView.findViewById(R.id.lblDriverNameHeaderInMisbehave);
                lblDetails.setText(cursor.getString(cursor.getColumnIndex("details")));
                lblDate.setText(cursor.getString(cursor.getColumnIndex("date")));
                lblStudentName.setText(cursor.getString(cursor.getColumnIndex("student_name")));
                lblBusNameHeader.setText(cursor.getString(cursor.getColumnIndex("bus_name")));
                lblDriverHeader.setText(cursor.getString(cursor.getColumnIndex("driver_name")));
                lblClass.setText(cursor.getString(cursor.getColumnIndex("class")));
                if (cursor.getString(cursor.getColumnIndex("student_roll")).equals("null") || cursor.getString(cursor.getColumnIndex("student_roll")).equals("")) {
                    lblSNO.setText("--");
                } else {
                    lblSNO.setText(cursor.getString(cursor.getColumnIndex("student_roll")));
                }
                llHolder.addView(rowView);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            btnFilter.setVisibility(View.VISIBLE);
        } else {
            btnFilter.setVisibility(View.INVISIBLE);
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        cursor.close();
    }

    /**
     * Requests buses for the branch and division saved in preferences. The server's seat_capacity
     * value is stored in the bus_type column.
     */
    void getBusList() {
        Jsonfunctions jParser = new Jsonfunctions();
            String line = jParser.makeServiceCall(Config.ip + "BusList_api/listBuses/branch_id/"+pf.getBranch_id()+"/division_id/"+pf.getDivision_id(), 1);
            if (line != null){
                try {
                    JSONObject jsonObject = new JSONObject(line);
                    db.delete("bus_list", null, null);
                    String responseCode = jsonObject.getString("responsecode");
                    if (responseCode.equals("1")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result_arr");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject bus = jsonArray.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("bus_Id", bus.getString("bus_Id"));
                            cv.put("name", bus.getString("name"));
                            cv.put("bus_type",bus.getString("seat_capacity"));
                            cv.put("plate_number",bus.getString("plate_number"));
                            db.insert("bus_list", null, cv);
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
    }

    /**
     * The placeholder is kept at index 0 because the listeners treat position 0 or the placeholder
     * text as "no bus".
     */
    void populateBusList() {
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.select_bus));
        Cursor cursor = db.rawQuery("SELECT * FROM bus_list", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (true) {
                categories.add(cursor.getString(cursor.getColumnIndex("name")));
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBus.setAdapter(dataAdapter);
    }

    /**
     * Same list as the main spinner, read from the same bus_list table, but bound to the popup
     * spinner.
     */
    void populateBusListPopUp() {
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.select_bus));
        Cursor cursor = db.rawQuery("SELECT * FROM bus_list", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (true) {
                categories.add(cursor.getString(cursor.getColumnIndex("name")));
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBusPopup.setAdapter(dataAdapter);
    }

    /**
     * Entry order is relied on: index 0 is treated as unselected, and the listener maps the pickup
     * and drop texts to trip codes.
     */
    void populateTripTypePopUp() {
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.select_trip_type));
        categories.add(getResources().getString(R.string.pickup));
        categories.add(getResources().getString(R.string.drop));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTripTypePopup.setAdapter(dataAdapter);
    }

    /**
     * Entries follow the row order of route_student_list after the placeholder, and the selection
     * listener maps each name back to an id through the same table.
     */
    void populateStudentPopUp() {
        List<String> categories = new ArrayList<String>();
        categories.add(getResources().getString(R.string.select_student));
        Cursor cursor = db.rawQuery("SELECT * FROM route_student_list", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (true) {
                categories.add(cursor.getString(cursor.getColumnIndex("name")));
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, categories);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnStudentPopup.setAdapter(dataAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks are needed because the key listener later uses the view and the activity's
        // fragment manager.
        if (getView() != null) {
            if (getActivity() != null) {
                // The root view must take focus, or it would not receive the hardware back key.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Back is handled on key-up only: the screen is replaced by
                            // HawkeyeFragment and the event is consumed. All other keys fall
                            // through to default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                                ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                                ft.commit();
                                return true;
                            }
                            return false;
                        }
                        return false;
                    }
                });
            }
        }
    }

}
