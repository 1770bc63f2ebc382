/*
 * Lets the user pick a from and to date, fetches message history for that range from the server,
 * caches it in the local SQLite table message_history, then lists the cached rows. The date
 * buttons open SelectDateFragment, which writes the chosen date into the button named by the
 * static datePickerTarget; the static button and CommonClass fields are how that static dialog
 * reaches this fragment. Submit checks connectivity and that both buttons no longer show their
 * placeholder text, then runs getReportDetailsFromServer. It calls getMessageHistory on a
 * background thread, which replaces the table's contents, and then calls populateReportList on the
 * UI thread to read the table back into llHolder.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingHistoryFragment extends Fragment {
    /**
     * Static so the static SelectDateFragment can set their text; they refer to the views of the
     * most recently created instance of this fragment.
     */
    static Button btnFromDate,btnToDate;
    Button btnSubmit;
    LinearLayout llHolder;
    /**
     * 1 selects the from-date button and any other value the to-date button; each click sets it
     * before opening the dialog, and populateSetDate reads it.
     */
    static int datePickerTarget;
    int day,month,year;
    Calendar cal;
    /**
     * Static because SelectDateFragment uses it to format the picked date.
     */
    static CommonClass cc;
    PreferenceManager pf;
    DatabaseAdapter dbh;
    SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messaging_history, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // This one database handle is used both from the background thread in getMessageHistory
        // and from the UI thread in populateReportList.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        btnFromDate = v.findViewById(R.id.btnFromDateInMsgHis);
        btnToDate = v.findViewById(R.id.btnToDateInMsgHis);
        btnSubmit = v.findViewById(R.id.btnSubmitInMsgHis);
        llHolder = v.findViewById(R.id.llReportHolderInMsgHis);
        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        btnFromDate.setOnClickListener(v1 -> {
            datePickerTarget=1;
            // Removes the error marker a failed submit may have placed, since a new date is about
            // to be chosen.
            btnFromDate.setError(null);
            DialogFragment dateFragment = new SelectDateFragment();
            dateFragment.show(getChildFragmentManager(), "DatePicker");
        });
        btnToDate.setOnClickListener(v1 -> {
            datePickerTarget=2;
            btnToDate.setError(null);
            DialogFragment dateFragment = new SelectDateFragment();
            dateFragment.show(getChildFragmentManager(), "DatePicker");
        });
        btnSubmit.setOnClickListener(v1 -> {
            try {

                if (cc.isOnline()) {

                    // A button still showing its placeholder string means no date was picked, so
                    // it gets an empty error marker and red text. The from-date is checked first,
                    // so at most one button is marked per submit.
                    if(btnFromDate.getText().toString().equals(getString(R.string.from_date))){
                        btnFromDate.setError("");
                        btnFromDate.setTextColor(Color.RED);
                        btnFromDate.setText(getResources().getString(R.string.from_date));
                    }else{
                        if(btnToDate.getText().toString().equals(getString(R.string.to_date))){
                            btnToDate.setError("");
                            btnToDate.setTextColor(Color.RED);
                            btnToDate.setText(getResources().getString(R.string.to_date));
                        }else {
                            //call the server to get the message history for the selected range
                            new getReportDetailsFromServer().execute();
                        }
                    }
                } else
                    cc.showAlertForInternet();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception raised in the submit path is reported to the user as a
                // slow-connection alert.
                cc.showSlowInternetAlert();
            }
        });
        return v;
    }

    void getMessageHistory(){
        // The button texts, in the yyyy-MM-dd form written by populateSetDate, become path
        // segments of the request, followed by the branch and division ids from preferences.
        String jsonStr = new Jsonfunctions().makeServiceCall(Config.ip + "SendMessageFromDriver_api/messageHistory/from_date/" + btnFromDate.getText().toString() +"/to_date/"+ btnToDate.getText().toString() + "/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id(), 1);
        if (jsonStr != null) {
            try {
                JSONObject jo = new JSONObject(jsonStr);
                //delete if any rows are already stored in local DB
                db.delete("message_history", null, null);

                // The table is emptied before the response code is checked. As a result, a code
                // other than "1", or a null reply, leaves it empty, and populateReportList then
                // shows the no-records alert instead of older rows.
                if(jo.getString("responsecode").equals("1")){

                    JSONArray ja = jo.getJSONArray("result_arr");

                    // Each array element becomes one row. A missing key makes getString throw, and
                    // the catch below ends the loop, leaving only the rows inserted so far.
                    for(int i=0;i<ja.length();i++){

                        JSONObject c = ja.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("message_id", c.getString("message_id"));
                        cv.put("msg_to", c.getString("msg_to"));
                        cv.put("msg_type", c.getString("msg_type"));
                        cv.put("role_type", c.getString("role_type"));
                        cv.put("comment", c.getString("comment"));
                        cv.put("updated_at", c.getString("updated_at"));
                        db.insert("message_history", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            db.delete("message_history", null, null);
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    /**
     * Rebuilds the list from scratch on each call. Rows are numbered from 1 in the cursor's order.
     */
    void populateReportList() {
        try {

            llHolder.removeAllViews();
            int countNo = 0;

            SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Turns a stored time such as 14:05:00 into the 12-hour form 02:05 with a PM marker,
            // with the date reordered to day/month/year.
            SimpleDateFormat requiredFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm aa");

            Cursor cur=db.rawQuery("SELECT * FROM message_history", null);
            // An empty table, or a fragment no longer attached to an activity, goes to the
            // no-records alert instead of inflating rows.
            if(cur.getCount()!=0 && getActivity()!=null){
                cur.moveToFirst();
                do{
                    View rowView = getActivity().getLayoutInflater().inflate(R.layout.item_messaging_history, null);

                    String date = cur.getString(cur.getColumnIndex("updated_at"));
                    // An updated_at value that does not match dbFormat throws ParseException,
                    // which is caught below. Rows after that point are not added.
                    date = requiredFormat.format(dbFormat.parse(date));
                    Log.e("date",date);
                    String sentTo = cur.getString(cur.getColumnIndex("msg_to"));
                    String comment = cur.getString(cur.getColumnIndex("comment"));

                    TextView lblDate = rowView.findViewById(R.id.lblDateInMessagingHistoryItem);
                    TextView lblSentTo = rowView.findViewById(R.id.lblSentToInMessagingHistoryItem);
                    TextView lblMessage = rowView.findViewById(R.id.lblMessageInMessagingHistoryItem);
                    TextView lblSNo = rowView.findViewById(R.id.lblSNoInMessagingHistoryItem);

                    lblDate.setText(date);
                    lblSentTo.setText(sentTo);
                    lblMessage.setText(comment);
                    countNo++;
                    lblSNo.setText(String.valueOf(countNo));

                    llHolder.addView(rowView);

                } while (cur.moveToNext());
            }else{
                cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
            }
            cur.close();
        }catch(Exception e){
            Log.e("Error",e.getMessage());
        }
    }

    //get message history details from server
    private class getReportDetailsFromServer extends AsyncTask<Void, Void, Void> {

        private ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, so it stays until onPostExecute
            // dismisses it.
            authProgressDialog = ProgressDialog.show(getContext(), "",getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs the network call and the database writes off the UI thread.
            getMessageHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            // Touches the views only if the fragment is still added, since it may have been
            // removed while the request was running.
            if(isAdded()){
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }
                populateReportList();
            }
        }
    }

    /**
     * A static nested class, so the framework can re-create it without an outer instance; it
     * reaches the outer screen only through the static fields.
     */
    public static class SelectDateFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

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
            // DatePicker months are 0-based, so a value of 2 becomes month 3 here.
            populateSetDate(year, month+1, day);
        }
        public void populateSetDate(int year,int month,int day){
            // Builds an unpadded string such as year-3-5, parses it with yyyy-M-d, and
            // formatCommonClass.formatDateToString re-emits it zero-padded as year-03-05 to match
            // the format the server URL uses.
            String dateString= year+"-"+month+"-"+day;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
            Date mDate = null;
            try {
                mDate = df.parse(dateString);
                System.out.println(mDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String fDate=cc.formatDateToString(mDate,"yyyy-MM-dd",null);
            // Target 1 writes the from-date button; any other value writes the to-date button.
            if(datePickerTarget==1)
                btnFromDate.setText(fDate);
            else
                btnToDate.setText(fDate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Same Back handling as the tabbed screen: a key-up of Back is consumed and swaps
                // in HawkeyeFragment.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                        ft.commit();
                        return true;
                    }
                }
                return false;
            });
        }
    }
}
