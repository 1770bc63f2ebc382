/*
 * Lists the rows of the gcmMsg table, highest _id first, and sets every row to status 2 when the
 * user presses back. onCreateView opens a writable database, queries all rows and gives the cursor
 * to MyAdapter, or shows a no-records alert when the table is empty. MyAdapter draws status 1 rows
 * in bold and status 2 rows in an asset font at size 16. onResume adds a back-key listener that
 * calls updateReadStatusForGCM, which writes the status change and then shows HawkeyeFragment, so
 * on the next visit every row is drawn in the status 2 style.
 */
package com.obretec.transportapp_tarbiyah;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AlertFragment extends Fragment {
    //Views
    ListView lstAlerts;

    //Classes
    CommonClass cc;
    /**
     * Created at the end of onCreateView; bindView adds the id column of each row it binds, so
     * there is one entry per bind call, not one per distinct row.
     */
    ArrayList<String> ID;
    DatabaseAdapter dbh;
    /**
     * Stays open for the whole fragment because the adapter's cursor and updateReadStatusForGCM
     * both use it.
     */
    SQLiteDatabase db;

    //Lifecycle Method
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alert, container, false);
        lstAlerts = v.findViewById(R.id.lstAlerts);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        MainActivity.changeHeader(getResources().getString(R.string.notifications));

        Cursor alertCursor = db.rawQuery("SELECT * FROM gcmMsg ORDER BY _id DESC", null);
        Log.e("COu", String.valueOf(alertCursor.getCount()));
        // With zero rows no adapter is set, so the list stays blank and only the alert dialog is
        // shown.
        if (alertCursor.getCount() != 0) {
            MyAdapter cursorAdapter = new MyAdapter(getActivity(), alertCursor);
            lstAlerts.setAdapter(cursorAdapter);
        } else {
            alertCursor.close();
            cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_records));
        }
        ID = new ArrayList<>();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and hold focus, or its key listener never gets the
            // back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Only ACTION_UP is handled, so one press acts once. Returning true consumes back
                // so the activity's own back handling does not run, and returning false lets other
                // keys pass on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        updateReadStatusForGCM();
                        return true;
                    }
                }
                return false;
            });
        }
    }

    void updateReadStatusForGCM() {
        ContentValues values = new ContentValues();
        values.put("status", "2");
        // A null where clause updates every row in gcmMsg, not only the rows on screen.
        db.update("gcmMsg", values, null, null);
        // If the fragment is detached, the status is still written but no navigation happens.
        if (getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            // The animations are set before replace so that they apply to this transaction.
            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
            ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
            ft.commit();
        }

    }

    /*--------------------------------------------------------------------------------------------------------------------*/
    /*-----------------------------------------Cursor Adapter to Show Values to ListView----------------------------------*/
    /*--------------------------------------------------------------------------------------------------------------------*/

    private class MyAdapter extends ResourceCursorAdapter {

        MyAdapter(Context context, Cursor c) {
            super(context, R.layout.item_alerts, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // When no activity is attached, no inflater is available and the method returns null.
            if (getActivity() != null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    return inflater.inflate(R.layout.item_alerts, parent, false);
                }
            }
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView lblAlertMsg = view.findViewById(R.id.lblAlertInNotificationItem);
            TextView lblTime = view.findViewById(R.id.lblTimeInNotificationItem);
            // Columns are looked up by name for each bound row: id, status, alert_msg and
            // alert_on.
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String alertMsg = cursor.getString(cursor.getColumnIndex("alert_msg"));
            ID.add(id);
            String alertOn = cursor.getString(cursor.getColumnIndex("alert_on"));
            // alert_on is split on a space and only the first part, the yyyy-MM-dd date, is used.
            // The time part is dropped.
            String[] DateAndTime = alertOn.split(" ");

            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Renders the day and the English short month name, so month 03 and day 07 print as
            // "07 Mar".
            SimpleDateFormat outputFormatter = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
            Date alerttime = null;
            try {
                alerttime = inputFormatter.parse(DateAndTime[0]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String outputString = outputFormatter.format(alerttime);
            if (getActivity() != null) {
                // The typeface is loaded from the asset file again on every bind.
                Typeface typefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ROBOTO-LIGHT.TTF");

                // Status 1 rows get a bold span over the whole message and the whole date. Status
                // 2 rows get the asset font at size 16 instead. Rows with any other status are not
                // styled here.
                if (status.equals("1")) {
                    SpannableString wordtoSpan = new SpannableString(alertMsg);
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, wordtoSpan.length(), 0);
                    lblAlertMsg.setText(wordtoSpan);
                    SpannableString dateToSpan = new SpannableString(outputString);
                    dateToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, dateToSpan.length(), 0);
                    lblTime.setText(dateToSpan);
                } else if (status.equals("2")) {
                    lblAlertMsg.setText(alertMsg);
                    lblAlertMsg.setTypeface(typefaceLight);
                    lblAlertMsg.setTextSize(16);
                    lblTime.setText(outputString);
                    lblTime.setTypeface(typefaceLight);
                    lblTime.setTextSize(16);
                }
            }
        }
    }
}
