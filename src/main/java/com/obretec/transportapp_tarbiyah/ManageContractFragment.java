/*
 * Lists the vendor contracts of the saved branch and division as rows inflated into one holder,
 * always read from the local "contracts" table. When online, an AsyncTask runs getContracts on a
 * worker thread to refill that table from the server; its onPostExecute then calls
 * populateReportList on the main thread, so the rows are only built after the refill ends. When
 * offline, an alert is shown and the rows the table held from an earlier fetch are listed. The db
 * handle opened in onCreateView is shared by both paths. The back key swaps in HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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

public class ManageContractFragment extends Fragment {
    LinearLayout llHolder;
    /**
     * One writable handle, used by getContracts on the worker thread and by populateReportList on
     * the main thread.
     */
    SQLiteDatabase db;
    DatabaseAdapter dbh;
    CommonClass cc;
    PreferenceManager pf;
    /**
     * Fragments are recreated by the framework through a public no-argument constructor.
     */
    public ManageContractFragment(){}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_contract, container, false);
        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());
        llHolder = (LinearLayout) view.findViewById(R.id.llReportHolderInContract);
        if(cc.isOnline()){
            // The list is drawn in onPostExecute, after the fetch, not here.
            new getContractListFromServer().execute();
        }else{
            cc.showAlertForInternet();
            // Shows what the last successful fetch stored; with an empty table this ends in the
            // "no records" alert.
            populateReportList();
        }
        MainActivity.changeHeader(getResources().getString(R.string.manage_contract));
        return view;
    }

    void getContracts(){
        Jsonfunctions jf = new Jsonfunctions();

        // Method 1 is a GET. Ids never saved come back as "", giving a path such as
        // ".../branch_id//division_id/".
        String jsonStr = jf.makeServiceCall(Config.ip+"Contracts_api/listContracts/branch_id/"+pf.getBranch_id()+"/division_id/"+pf.getDivision_id(), 1);
        if (jsonStr != null) {
            try {
                JSONObject jObj = new JSONObject(jsonStr);
                // The clear happens before the responsecode check, so any parseable reply empties
                // the cache, and a reply with a code other than "1" leaves it empty. A reply that
                // fails to parse throws in the JSONObject constructor first and keeps the old
                // rows.
                db.delete("contracts",null,null);
                if(jObj.getString("responsecode").equals("1")){
                    JSONArray jResult = jObj.getJSONArray("result_arr");
                    for(int i=0;i<jResult.length();i++){
                        JSONObject contractJson = jResult.getJSONObject(i);
                        ContentValues contract = new ContentValues();
                        // getString throws on a missing key and turns a JSON null into the text
                        // "null", which populateReportList has to handle.
                        contract.put("id",contractJson.getString("id"));
                        contract.put("vendor_name",contractJson.getString("vendor_name"));
                        contract.put("vendor_email",contractJson.getString("vendor_email"));
                        contract.put("contract_date",contractJson.getString("contract_date"));
                        contract.put("vendor_mobile",contractJson.getString("vendor_mobile"));
                        contract.put("busses_provide",contractJson.getString("busses_provide"));
                        contract.put("driver_provide",contractJson.getString("driver_provide"));
                        contract.put("expiry_date",contractJson.getString("expiry_date"));
                        contract.put("addtional_details",contractJson.getString("addtional_details"));
                        contract.put("document",contractJson.getString("document"));
                        db.insert("contracts",null,contract);
                    }
                }
            } catch (JSONException e) {
                // Rows inserted before the failing entry stay in the table.
                e.printStackTrace();
            }
        } else {
            // With no reply the table keeps its previous rows, which populateReportList then
            // shows.
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }
    void populateReportList(){
        // Clearing first means a second call redraws the list rather than appending a copy of it.
        llHolder.removeAllViews();
        Cursor cursor = db.rawQuery("SELECT * FROM contracts", null);
        if(cursor.getCount()!=0){
            cursor.moveToFirst();
            do{
                LayoutInflater linf = getActivity().getLayoutInflater();
                View eachRow = linf.inflate(R.layout.item_contract, null);

                // Declared final so the click listener below can capture this row's value.
                final String document = cursor.getString(cursor.getColumnIndex("document"));
                TextView lblVendorName = (TextView) eachRow.findViewById(R.id.lblVendorNameInItemContract);
                TextView lblVendorEmail = (TextView) eachRow.findViewById(R.id.lblVendorEmailInItemContract);
                TextView lblVendorMobile = (TextView) eachRow.findViewById(R.id.lblVendorMobileInItemContract);
                TextView lblContractDate = (TextView) eachRow.findViewById(R.id.lblContractDateInItemContract);
                TextView lblExpiryDate = (TextView) eachRow.findViewById(R.id.lblExpiryDateInItemContract);
                TextView lblBusses = (TextView) eachRow.findViewById(R.id.lblBussesInItemContract);
                TextView lblDrivers = (TextView) eachRow.findViewById(R.id.lblDriversInItemContract);
                TextView lblDetails = (TextView) eachRow.findViewById(R.id.lblDetailsInItemContract);
                TextView lblDocument = (TextView) eachRow.findViewById(R.id.lblDocumentInItemContract);
                lblVendorName.setText(cursor.getString(cursor.getColumnIndex("vendor_name")));
                lblVendorEmail.setText(cursor.getString(cursor.getColumnIndex("vendor_email")));
                lblVendorMobile.setText(cursor.getString(cursor.getColumnIndex("vendor_mobile")));
                lblContractDate.setText(cursor.getString(cursor.getColumnIndex("contract_date")));
                lblExpiryDate.setText(cursor.getString(cursor.getColumnIndex("expiry_date")));
                lblBusses.setText(cursor.getString(cursor.getColumnIndex("busses_provide")));
                lblDrivers.setText(cursor.getString(cursor.getColumnIndex("driver_provide")));
                String details = cursor.getString(cursor.getColumnIndex("addtional_details"));
                // A JSON null arrives as the text "null" and is shown as "-".
                lblDetails.setText(details.equals("null") ? "-" : details);

                // Only a real file name gets a link; empty, null or "null" shows "-" and nothing
                // can be tapped.
                if (document != null && !document.equals("") && !document.equals("null")) {
                    lblDocument.setText(document);
                    lblDocument.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For a document " c1.pdf " this gives Config.ip +
                            // "uploads/contract/c1.pdf", which is then appended as-is after the
                            // viewer prefix's "url=".
                            String url = Config.ip + "uploads/contract/" + document.trim();
                            Log.e("url", url);
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.googleDocView + url));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // Without an app that can open the link, the tap only logs the
                                // error.
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    lblDocument.setText("-");
                }

                llHolder.addView(eachRow);
            }while(cursor.moveToNext());
        }else{
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        cursor.close();
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume can run when no view or activity is attached, and the listener below needs
        // both.
        if (getView() == null || getActivity()== null){
            return;
        }
        // The view has to hold focus to receive key events, including the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Matching only ACTION_UP makes one press run one transaction; returning true
                // stops the activity's own back handling.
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
     * Background Async Task to get contracts
     * */
    private class getContractListFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // An indeterminate dialog that cannot be cancelled, so it stays up until onPostExecute
            // dismisses it.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Runs off the main thread, where network calls are not allowed.
            getContracts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment was detached during the fetch, there is no activity to draw into, so
            // the UI steps are skipped.
            if(isAdded()){
                if(authProgressDialog!=null){
                    authProgressDialog.dismiss();
                }
                populateReportList();
            }
        }
    }
}
