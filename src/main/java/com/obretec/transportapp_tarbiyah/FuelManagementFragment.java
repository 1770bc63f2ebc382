/*
 * Shows a fuel report of petty-cash entries for one driver over a chosen date range, caching
 * server data in SQLite before drawing it. On creation a background task downloads the driver list
 * into the driver_list table and then fills the spinner from it. The two date buttons open
 * SelectDateFragment, which writes the picked date into whichever button datePickerTarget names.
 * Submit checks the inputs, then a second background task refills the fuel_management table from
 * the server, and populateReportList draws one row view per record. The back key returns to
 * HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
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

public class FuelManagementFragment extends Fragment {

    Spinner spnDriver;
    /**
     * Static so the static nested SelectDateFragment can write the picked date into them. Their
     * text is also sent as the request parameter, and while it still equals the from/to label
     * string no date has been picked.
     */
    static Button btnFromDate, btnToDate;
    Button btnSubmit;

    String driver_id = "", response;
    LinearLayout llHolder;

    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Static for the same reason as the date buttons: SelectDateFragment uses it to format the
     * picked date.
     */
    static CommonClass cc;
    PreferenceManager pf;

    // Which date button the picker fills: 1 = from date, otherwise to date
    static int datePickerTarget = 0;
    Calendar cal;
    int day, month, year;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fuel_management, container, false);

        // The database is opened once here and shared by the UI-thread queries and by the
        // background tasks that clear and refill driver_list and fuel_management.
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        spnDriver = (Spinner) view.findViewById(R.id.spnSelectDriverInFuel);
        btnFromDate = (Button) view.findViewById(R.id.btnFromDateInFuel);
        btnToDate = (Button) view.findViewById(R.id.btnToDateInFuel);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmitInFuel);

        llHolder = (LinearLayout) view.findViewById(R.id.llReportHolderInFuel);

        // Runs asynchronously, so the spinner stays empty until getDriverListFromServer finishes
        // and calls populateDriverList.
        new getDriverListFromServer().execute();

        MainActivity.changeHeader(getResources().getString(R.string.manage_fuel));

        spnDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder entry at position 0 is skipped. For a real name the driver_id
                // comes from the cached driver_list table, taking the first row if two drivers
                // share a name.
                if (!spnDriver.getSelectedItem().toString().equals(getResources().getString(R.string.select_driver))) {
                    String sql = "SELECT * FROM driver_list WHERE name=?";
                    Cursor cursor = db.rawQuery(sql, new String[]{spnDriver.getSelectedItem().toString()});
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        driver_id = cursor.getString(cursor.getColumnIndex("driver_id"));
                    }
                    cursor.close();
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
                // The target must be set before the dialog opens, because onDateSet reads this
                // shared flag to decide which button receives the date.
                datePickerTarget = 1;
                // Clears the error mark that the submit check may have left on this button.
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
                newFragment.show(getFragmentManager(), "DatePicker1");
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cc.isOnline()) {
                        // Checks run in order: connectivity, then a real driver, then the from
                        // date, then the to date. Only the first failing one is marked, and the
                        // request starts only when all pass.
                        if (spnDriver.getSelectedItem() != null && !spnDriver.getSelectedItem().toString().equals(getResources().getString(R.string.select_driver)) && !spnDriver.getSelectedItem().toString().equals("")) {
                            if (btnFromDate.getText().toString().equals(getString(R.string.from_date))) {
                                // An empty error message still shows the error icon. Rewriting the
                                // label keeps the text equal to the placeholder, so the check
                                // keeps failing until a date is picked.
                                btnFromDate.setError("");
                                btnFromDate.setTextColor(Color.RED);
                                btnFromDate.setText(getResources().getString(R.string.from_date));
                            } else if (btnToDate.getText().toString().equals(getString(R.string.to_date))) {
                                btnToDate.setError("");
                                btnToDate.setTextColor(Color.RED);
                                btnToDate.setText(getResources().getString(R.string.to_date));
                            } else
                                new getReportDetailsFromServer().execute();
                        } else {
                            // The spinner's selected view is the TextView from
                            // simple_spinner_item, so the placeholder row itself is marked in red.
                            TextView tv = (TextView) spnDriver.getSelectedView();
                            tv.setError("");
                            tv.setTextColor(Color.RED);
                            tv.setText(getResources().getString(R.string.select_driver));
                        }
                    } else
                        cc.showAlertForInternet();
                } catch (Exception e) {
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });

        return view;
    }

    /**
     * Runs on the UI thread after getPettyCashList, so fuel_management holds only the rows from
     * the latest request. Earlier row views are removed first so that repeated submits do not
     * stack reports.
     */
    void populateReportList() {
        llHolder.removeAllViews();
        String sql = "SELECT * FROM fuel_management";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                View v = getActivity().getLayoutInflater().inflate(R.layout.item_fuel, null);

                String date = cursor.getString(cursor.getColumnIndex("date"));
                String amount_given = cursor.getString(cursor.getColumnIndex("amount_given"));
                String amount_spend = cursor.getString(cursor.getColumnIndex("amount_spend"));
                String balance = cursor.getString(cursor.getColumnIndex("balance"));
                final String invoice_doc = cursor.getString(cursor.getColumnIndex("invoice_doc"));
                String driver_name = cursor.getString(cursor.getColumnIndex("driver_name"));
                String bus_name = cursor.getString(cursor.getColumnIndex("bus_name"));
                String amount_for = cursor.getString(cursor.getColumnIndex("amount_for"));

                TextView lblDate = (TextView) v.findViewById(R.id.lblDateInFuel);
                TextView lblAmountGiven = (TextView) v.findViewById(R.id.lblAmountGivenInFuel);
                TextView lblAmountSpent = (TextView) v.findViewById(R.id.lblAmountSpentInFuel);
                TextView lblDriver = (TextView) v.findViewById(R.id.lblDriverInFuel);
                TextView lblInvoice = (TextView) v.findViewById(R.id.lblInvoiceInFuel);
                TextView lblBalance = (TextView) v.findViewById(R.id.lblBalanceInFuel);
                TextView lblBus = (TextView) v.findViewById(R.id.lblBusInFuel);
                TextView lblCategory = (TextView) v.findViewById(R.id.lblCategoryInFuel);

                lblDate.setText(date);
                lblDriver.setText(driver_name);
                lblBus.setText(bus_name);
                lblCategory.setText(amount_for);

                // Empty text or the text "null" from the server shows as "-". The same rule
                // applies to both amounts and to the invoice.
                if (!balance.equals("") && !balance.equals("null")) {
                    lblBalance.setText(balance);
                } else {
                    lblBalance.setText("-");
                }

                if (!amount_given.equals("") && !amount_given.equals("null")) {
                    lblAmountGiven.setText(amount_given);
                } else {
                    lblAmountGiven.setText("-");
                }

                if (!amount_spend.equals("") && !amount_spend.equals("null")) {
                    lblAmountSpent.setText(amount_spend);
                } else {
                    lblAmountSpent.setText("-");
                }

                if (!invoice_doc.equals("") && !invoice_doc.equals("null")) {
                    lblInvoice.setText(invoice_doc);
                    lblInvoice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The invoice file name is appended to Config.petty_invoice, and that
                            // full address is then appended to Config.googleDocView. The document
                            // opens in whatever app handles the resulting view intent; when no app
                            // handles it, the exception is only logged.
                            String url = Config.petty_invoice + invoice_doc.trim();
                            Log.e("url", url);
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.googleDocView + url));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    lblInvoice.setText("-");
                }

                llHolder.addView(v);
            } while (cursor.moveToNext());
        } else {
            // An empty table ends in this alert, whether the server returned no rows or the
            // request failed.
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        cursor.close();
    }

    /**
     * Runs on a background thread from getDriverListFromServer. driver_list is emptied only once
     * the response parses as a JSON object, so a null response keeps the old cache. A responsecode
     * other than "1" leaves the table empty and the spinner with only the placeholder. A parse
     * error partway through the array keeps the rows inserted so far.
     */
    void getDriverList() {
        Jsonfunctions json = new Jsonfunctions();
        response = json.makeServiceCall(Config.ip + "DriverList_api/listDrivers/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id(), 1);

        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String table_name = "driver_list";
                db.delete(table_name, null, null);
                String responsecode = jsonObject.getString("responsecode");
                if (responsecode.equals("1")) {
                    JSONArray result_arr = jsonObject.getJSONArray("result_arr");
                    for (int i = 0; i < result_arr.length(); i++) {
                        JSONObject row = result_arr.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("driver_id", row.getString("driver_id"));
                        values.put("name", row.getString("name"));
                        values.put("mobile", row.getString("mobile"));
                        values.put("photo", row.getString("photo"));
                        db.insert(table_name, null, values);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    void getPettyCashList() {
        // Looked up again from the spinner text on this thread, so the request uses the driver
        // currently shown. With no match it stays empty and is sent as an empty path segment.
        String driver_id = "";
        String sql = "SELECT driver_id FROM driver_list WHERE name =?";
        Cursor cursor = db.rawQuery(sql, new String[]{spnDriver.getSelectedItem().toString()});
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            driver_id = cursor.getString(cursor.getColumnIndex("driver_id"));
        }
        cursor.close();
        // Cleared before the request, so a failed request leaves no earlier rows and
        // populateReportList shows the no-records alert.
        db.delete("fuel_management", null, null);
        Jsonfunctions json = new Jsonfunctions();
        // The button texts are already in yyyy-MM-dd form from populateSetDate. They go straight
        // into the path as segments, along with the driver id, the fixed fuel category and the
        // branch id.
        response = json.makeServiceCall(Config.ip + "PettyCash_api/listPettycash/from_date/" + btnFromDate.getText().toString() +
                "/to_date/" + btnToDate.getText().toString() + "/driver_id/" + driver_id + "/for/fuel/branch_id/" + pf.getBranch_id(), 1);

        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String table_name = "fuel_management";
                db.delete(table_name, null, null);
                String responsecode = jsonObject.getString("responsecode");
                if (responsecode.equals("1")) {
                    JSONArray result_arr = jsonObject.getJSONArray("result_arr");
                    for (int i = 0; i < result_arr.length(); i++) {
                        JSONObject row = result_arr.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("id", row.getString("id"));
                        values.put("date", row.getString("date"));
                        values.put("driver_id", row.getString("driver_id"));
                        values.put("amount_given", row.getString("amount_given"));
                        values.put("amount_spend", row.getString("amount_spend"));
                        values.put("balance", row.getString("balance"));
                        values.put("invoice_doc", row.getString("invoice_doc"));
                        values.put("amount_for", row.getString("amount_for"));
                        values.put("driver_name", row.getString("driver_name"));
                        values.put("bus_name", row.getString("bus_name"));
                        db.insert(table_name, null, values);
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
     * Shows a progress dialog that the user cannot cancel, fetches and caches the report off the
     * UI thread, then draws it.
     */
    private class getReportDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getPettyCashList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The fragment may have been detached while the request ran, and touching resources or
            // views then would fail. The result is therefore drawn only while the fragment is
            // still added.
            if (isAdded()) {
                if (authProgressDialog != null)
                    authProgressDialog.dismiss();
                populateReportList();
            }
        }
    }

    /**
     * Started from onCreateView without a progress dialog. The spinner fills once the download
     * finishes, if the fragment is still added.
     */
    private class getDriverListFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            getDriverList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isAdded()) {
                populateDriverList();
            }
        }
    }

    /**
     * Position 0 always holds the select-driver placeholder, which the listeners and the submit
     * check compare against. Driver names follow in table order.
     */
    void populateDriverList() {
        List<String> driverList = new ArrayList<String>();
        driverList.add(getResources().getString(R.string.select_driver));
        String sql = "SELECT * FROM driver_list";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                driverList.add(cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, driverList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnDriver.setAdapter(dataAdapter);
    }

    /**
     * A static nested class, so the framework can recreate the dialog without an outer instance.
     * It reaches the outer screen only through the static buttons, cc and datePickerTarget.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The picker opens on today's date each time, not on the date already shown on the
            // button.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months run from 0 to 11, so one is added to get the calendar month.
            populateSetDate(year, month + 1, day);
        }

        public void populateSetDate(int year, int month, int day) {
            // The unpadded string is parsed and then formatted again to zero-pad month and day.
            // For example, year Y, month 3, day 5 becomes "Y-3-5" and then "Y-03-05".
            String date = year + "-" + month + "-" + day;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date parsedDate = null;
            try {
                parsedDate = sdf.parse(date);
                System.out.println(parsedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String formattedDate = cc.formatDateToString(parsedDate, "yyyy-MM-dd", null);
            // 1 means the from button. Any other value, including the initial 0, fills the to
            // button.
            if (datePickerTarget == 1) {
                btnFromDate.setText(formattedDate);
            } else {
                btnToDate.setText(formattedDate);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view or activity may be gone by the time onResume runs, so the key handler is
        // installed only when both exist.
        if (getView() == null || getActivity() == null)
            return;

        // The root view must be focusable and hold focus to receive the back key through its key
        // listener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacting only on key release keeps one press from replacing the fragment twice.
                // Returning true consumes the back press so the activity does not also handle it.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                    transaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                    transaction.commit();

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

}
