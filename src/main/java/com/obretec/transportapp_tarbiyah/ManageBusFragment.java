/*
 * Shows the buses for the user's branch and division, taken from a local all_bus_list table.
 * onCreateView opens the database and renders the cached rows at once. When online, it also starts
 * getBusListFromServer, which calls getBus on a background thread to download the list and replace
 * the table's contents. Its onPostExecute then renders the list again. getBus and
 * populateReportList both use the db handle opened in onCreateView, so neither may run before it.
 * The back key is caught in onResume and swaps in HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageBusFragment extends Fragment {
    LinearLayout llHolder;
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    PreferenceManager pf;
    public ManageBusFragment(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_bus, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // This single writable handle is used both by the background download in getBus and by
        // populateReportList on the main thread.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        llHolder = (LinearLayout) view.findViewById(R.id.llReportHolderInBus);
        // The download runs asynchronously, so populateReportList below first shows whatever rows
        // are already cached. If the cache is empty, the no-records alert can appear even while
        // the download is still running.
        if(cc.isOnline()){
            new getBusListFromServer().execute();
        }else{
            cc.showAlertForInternet();
        }
        populateReportList();
        MainActivity.changeHeader(getResources().getString(R.string.manage_bus));
        return view;
    }

    void getBus(){
        Jsonfunctions jf = new Jsonfunctions();

        // The branch and division ids from preferences are put into the URL path. A null reply
        // falls through to the log below and leaves the table as it was.
        String jsonStr = jf.makeServiceCall(Config.ip+"BusList_api/listBuses/branch_id/"+pf.getBranch_id()+"/division_id/"+pf.getDivision_id(), 1);
        if (jsonStr != null) {
            try {
                JSONObject jObj = new JSONObject(jsonStr);
                // The old rows are deleted as soon as the reply parses, before responsecode is
                // checked. For example, a reply whose responsecode is "0" empties the table,
                // inserts nothing, and the next render shows the no-records alert.
                db.delete("all_bus_list",null,null);
                if(jObj.getString("responsecode").equals("1")){
                    JSONArray jResult = jObj.getJSONArray("result_arr");
                    // Each array element becomes one row. getString throws when a key is missing,
                    // which ends the loop, and the rows inserted before that point remain.
                    for(int i=0;i<jResult.length();i++){
                        JSONObject busJson = jResult.getJSONObject(i);
                        ContentValues bus = new ContentValues();
                        bus.put("bus_Id",busJson.getString("bus_Id"));
                        bus.put("name",busJson.getString("name"));
                        // The bus_type column holds the server's seat_capacity value, which the
                        // list later shows in the bus-type label.
                        bus.put("bus_type",busJson.getString("seat_capacity"));
                        bus.put("chassis_number",busJson.getString("chassis_number"));
                        bus.put("plate_number",busJson.getString("plate_number"));
                        bus.put("bus_license_upload",busJson.getString("bus_license_upload"));
                        bus.put("license_expiry_date",busJson.getString("license_expiry_date"));
                        bus.put("license_renewal_date",busJson.getString("license_renewal_date"));
                        bus.put("MVPI_upload",busJson.getString("mvpi_upload"));
                        bus.put("MVPI_expiry_date",busJson.getString("mvpi_expiry_date"));
                        bus.put("status",busJson.getString("status"));
                        db.insert("all_bus_list",null,bus);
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
     * Removing the old rows first makes each call rebuild the list from the table's current
     * contents instead of appending to it.
     */
    void populateReportList(){
        llHolder.removeAllViews();
        Cursor cursor = db.rawQuery("SELECT * FROM all_bus_list", null);
        // With zero rows, moveToFirst would have nothing to move to, so an alert is shown instead
        // of the loop.
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            do{
                LayoutInflater linf = getActivity().getLayoutInflater();
                View eachRow = linf.inflate(R.layout.item_bus, null);

                final String busName = cursor.getString(cursor.getColumnIndex("name"));
                final String busType = cursor.getString(cursor.getColumnIndex("bus_type"));
                final String cnumber = cursor.getString(cursor.getColumnIndex("chassis_number"));
                final String pnumber = cursor.getString(cursor.getColumnIndex("plate_number"));
                final String status = cursor.getString(cursor.getColumnIndex("status"));
                TextView lblBusType = (TextView) eachRow.findViewById(R.id.lblBusTypeInItemBus);
                TextView lblBusName = (TextView) eachRow.findViewById(R.id.lblNameInItemBus);
                TextView lblpnumber = (TextView) eachRow.findViewById(R.id.lblPlateNumberInItemBus);
                TextView lblcnumber = (TextView) eachRow.findViewById(R.id.lblEChassisNumberInItemBus);
                TextView lblstatus = (TextView) eachRow.findViewById(R.id.lblStatusInItemBus);
                lblBusType.setText(busType);
                lblcnumber.setText(cnumber);
                lblBusName.setText(busName);
                lblpnumber.setText(pnumber);

                // Only the status codes "1", "2" and "3" set the label. Any other value leaves the
                // label with whatever text the item layout gives it.
                switch (status){
                    case "1":
                        lblstatus.setText(getString(R.string.active));
                        break;
                    case "2":
                        lblstatus.setText(getString(R.string.breakdown));
                        break;
                    case "3":
                        lblstatus.setText(getString(R.string.reassigned));
                        break;
                }

                llHolder.addView(eachRow);
            }while(cursor.moveToNext());
        }else{
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        // The cursor is closed on both branches, after the rows or the alert.
        cursor.close();
    }
    @Override
    public void onResume() {
        super.onResume();
            // Before the view exists or after the fragment is detached there is nothing to attach
            // the key listener to.
            if (getView() == null || getActivity()== null){
                return;
            }
            // The view has to hold focus in touch mode, or it never receives key events and the
            // back key is not caught here.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Acting only on ACTION_UP means one press causes one replace. Returning false
                    // for every other key lets those events keep their normal handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                        Fragment newFragment = new HawkeyeFragment();
                        ft.replace(R.id.activity_main_content_fragment, newFragment);
                        ft.commit();

                        return true;
                    }
                    return false;
                }
            });


    }

    /**
     * Background Async Task to get buses
     * */
    private class getBusListFromServer extends AsyncTask<Void, Void, Void> {
        /**
         * The dialog is created before the background work starts and dismissed in onPostExecute.
         */
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancelable, so the user
            // waits until the download finishes.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The network call and the inserts run here, off the main thread.
            getBus();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is no longer attached, getActivity would be null, so the dismissal
            // and the re-render are both skipped.
            if(isAdded()){
                if(authProgressDialog!=null){
                    authProgressDialog.dismiss();
                }
                populateReportList();
            }
        }
    }
}
