/*
 * Sends a text message to passengers on a chosen route. Route names come from the local routes
 * table. Tapping submit downloads that route's stops into the local stop_list table on a
 * background task, then fills the bus and driver filter spinners and a list of passenger rows with
 * checkboxes. The bus and driver spinners narrow each other, and each pick rebuilds the rows.
 * Checked passenger ids and their recipient types sit in two parallel lists that the send button
 * posts to the server, while the database handle, these lists, route_bus_ass_id and user_type are
 * fields shared by the listeners and tasks.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingSendFragment extends Fragment {
    Spinner spnSelectRoute, spnUserType, spnBusName, spnDriverName;
    Button btnSubmit, btnSend;
    /**
     * arrSelectedList and arrSelectedType are parallel: index i of each describes the same checked
     * passenger. busNameList and driverNameList back the filter spinner adapters and hold a prompt
     * at index 0 whenever they are non-empty.
     */
    ArrayList<String> arrSelectedList, busNameList, driverNameList, arrSelectedType;
    LinearLayout llHolder;
    EditText edtMsg;
    /**
     * Only the first details download shows a progress dialog, because onPreExecute of
     * getDetailsFromServer sets this to false.
     */
    boolean isFirstTime = true;
    /**
     * route_bus_ass_id is set when a route is picked and goes into the stops URL. user_type is set
     * by populatePassengerList to "student" or "teacher" and filters stop_list by assigned_type.
     */
    String route_id = "", route_bus_ass_id = "", user_type = "";

    DatabaseAdapter dbh;
    /**
     * One writable database, opened in onCreateView, is used both on the UI thread and inside the
     * background tasks.
     */
    SQLiteDatabase db;
    CommonClass cc;
    PreferenceManager pf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messaging_send, container, false);
        dbh = new DatabaseAdapter(getActivity());
        // The database must be open before populateRouteList runs below, since that reads the
        // routes table straight away.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf = new PreferenceManager(getActivity());

        spnSelectRoute = (Spinner) v.findViewById(R.id.spnSelectRouteInMessaging);
        spnUserType = (Spinner) v.findViewById(R.id.spnSelectUserTypeInMessaging);
        spnBusName = (Spinner) v.findViewById(R.id.spnSelectBusNameInMessaging);
        spnDriverName = (Spinner) v.findViewById(R.id.spnSelectDriverNameInMessaging);
        btnSubmit = (Button) v.findViewById(R.id.btnSubmitInMessaging);
        llHolder = (LinearLayout) v.findViewById(R.id.llMessagingDetailsHolder);
        btnSend = (Button) v.findViewById(R.id.btnSendMsgInMessaging);
        edtMsg = (EditText) v.findViewById(R.id.edtMessageAreaInMessage);
        // Bus and driver filters stay hidden until getDetailsFromServer has filled them for a
        // downloaded route.
        spnBusName.setVisibility(View.INVISIBLE);
        spnDriverName.setVisibility(View.INVISIBLE);

        arrSelectedList = new ArrayList<>();
        arrSelectedType = new ArrayList<>();
        busNameList = new ArrayList<>();
        driverNameList = new ArrayList<>();

        MainActivity.changeHeader(getResources().getString(R.string.messaging));
        // Reads only the local routes table. Nothing in onCreateView downloads routes, so the
        // spinner shows whatever rows an earlier download stored.
        populateRouteList();

        spnSelectRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The prompt at position 0 is ignored, so the ids keep the last real choice. The
                // lookup is by name and uses the first matching row. If no row matches, the
                // previous ids stay in place.
                if (!spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route))) {
                    Cursor c = db.rawQuery("SELECT * FROM routes WHERE route_name=?", new String[]{spnSelectRoute.getSelectedItem().toString()});
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        route_id = c.getString(c.getColumnIndex("route_id"));
                        route_bus_ass_id = c.getString(c.getColumnIndex("route_bus_ass_id"));
                    }
                    c.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnBusName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt. While the driver spinner is still at its prompt, its
                // choices are cut down to drivers of this bus for the current user_type. If a
                // driver is already chosen, the driver list is left alone and the rows are
                // filtered by both.
                if (spnBusName.getSelectedItemPosition() != 0) {
                    if (spnDriverName.getSelectedItemPosition() == 0) {
                        // Cleared before the query. If no rows match, the list stays empty with no
                        // prompt at all.
                        driverNameList.clear();

                        // user_type here is the value left by the last populatePassengerList call,
                        // not read fresh from the user type spinner.
                        Cursor c = db.rawQuery("SELECT DISTINCT driver_name FROM stop_list WHERE assigned_type='" + user_type + "' and bus_name=?", new String[]{spnBusName.getSelectedItem().toString()});
                        if (c.getCount() != 0) {
                            c.moveToFirst();
                            driverNameList.add(getResources().getString(R.string.select_driver));
                            do {
                                driverNameList.add(c.getString(c.getColumnIndex("driver_name")));
                            } while (c.moveToNext());
                        }
                        c.close();

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, driverNameList);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // A fresh adapter puts the driver spinner back at its first entry, so the
                        // rebuild below filters by bus alone.
                        spnDriverName.setAdapter(dataAdapter);
                    }

                    populatePassengerList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spnDriverName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Mirror of the bus listener: picking a driver while the bus spinner is at its
                // prompt narrows the bus choices to that driver's buses.
                if (spnDriverName.getSelectedItemPosition() != 0) {
                    if (spnBusName.getSelectedItemPosition() == 0) {
                        busNameList.clear();

                        Cursor c = db.rawQuery("SELECT DISTINCT bus_name FROM stop_list WHERE assigned_type='" + user_type + "' and driver_name=?", new String[]{spnDriverName.getSelectedItem().toString()});
                        if (c.getCount() != 0) {
                            c.moveToFirst();
                            busNameList.add(getResources().getString(R.string.select_bus));
                            do {
                                busNameList.add(c.getString(c.getColumnIndex("bus_name")));
                            } while (c.moveToNext());
                        }
                        c.close();

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busNameList);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spnBusName.setAdapter(dataAdapter);
                    }

                    populatePassengerList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (cc.isOnline()) {
                        // Covers three cases: an empty route adapter (null item), the prompt, and
                        // a blank name. The error is marked on the spinner's own row text instead
                        // of a dialog.
                        if (spnSelectRoute.getSelectedItem() == null || spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route)) || spnSelectRoute.getSelectedItem().toString().equals("")) {
                            TextView errorText = (TextView) spnSelectRoute.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(Color.RED);
                            errorText.setText(getResources().getString(R.string.select_route));
                        } else {
                            // The stop download runs off the UI thread. Its onPostExecute rebuilds
                            // the filters and the rows.
                            new getDetailsFromServer().execute();
                        }
                    } else {
                        cc.showAlertForInternet();
                    }
                } catch (Exception e) {
                    // Any exception in this click path ends in the slow-internet alert.
                    e.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs at least one checked passenger and non-empty message text. Each
                // missing part gets its own prompt.
                if (!arrSelectedList.isEmpty()) {
                    if (!edtMsg.getText().toString().isEmpty()) {
                        new sendMessageToUser().execute();
                    } else {
                        edtMsg.setError(getString(R.string.required));
                    }
                } else {
                    cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.select_user_to_msg));
                }
            }
        });

        return v;
    }

    void getPassengersList() {
        // Runs on the background thread of getDetailsFromServer and replaces the stop_list rows
        // with the stops for route_bus_ass_id.
        String url = Config.ip + "GetRouteDetails_api/StopsListByRoute/route_bus_ass_id/" + route_bus_ass_id;
        Jsonfunctions jParser = new Jsonfunctions();

        String jsonStr = jParser.makeServiceCall(url, 1);

        if (jsonStr != null) {
            try {
                JSONObject jsonRoot = new JSONObject(jsonStr);

                // The table is emptied as soon as the reply parses, before responsecode is
                // checked. So a code other than "1" leaves no stops, and a JSONException midway
                // leaves only the rows inserted so far.
                db.delete("stop_list", null, null);
                if (jsonRoot.getString("responsecode").equals("1")) {
                    JSONArray jsonStopArr = jsonRoot.getJSONArray("result_arr");

                    for (int i = 0; i < jsonStopArr.length(); i++) {
                        JSONObject jsonStopObj = jsonStopArr.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        // Each array element becomes one row of strings. The key "stop_name" is
                        // stored in column "name", and "langitude" is spelled the same on both
                        // sides.
                        cv.put("assigned_id", jsonStopObj.getString("assigned_id"));
                        cv.put("name", jsonStopObj.getString("stop_name"));
                        cv.put("latitude", jsonStopObj.getString("latitude"));
                        cv.put("langitude", jsonStopObj.getString("langitude"));
                        cv.put("assigned_type", jsonStopObj.getString("assigned_type"));
                        cv.put("contact_num", jsonStopObj.getString("contact_num"));
                        cv.put("bus_name", jsonStopObj.getString("bus_name"));
                        cv.put("driver_name", jsonStopObj.getString("driver_name"));

                        db.insert("stop_list", null, cv);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A null reply also empties the table, so rows from a previously chosen route cannot
            // appear for this one.
            db.delete("stop_list", null, null);
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    void populatePassengerList() {
        // Old rows are dropped first, so each call shows only the current filter's result.
        llHolder.removeAllViews();

        Cursor c = null;
        // The student label maps to "student". Any other label maps to "teacher".
        if (spnUserType.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.student))) {
            user_type = "student";
        } else {
            user_type = "teacher";
        }
        // Position -1 means a spinner has no items. Example: bus at position 2 and driver at 0
        // skip the first branch and reach the second, filtering on bus_name only. Both at 0, or
        // both at -1, list every row of the user type.
        if ((spnBusName.getSelectedItemPosition() == -1 && spnDriverName.getSelectedItemPosition() == -1) || (spnBusName.getSelectedItemPosition() == 0 && spnDriverName.getSelectedItemPosition() == 0)) {
            c = db.rawQuery("SELECT * FROM stop_list WHERE assigned_type='" + user_type + "'", null);
        } else if (spnBusName.getSelectedItemPosition() != 0 && spnDriverName.getSelectedItemPosition() == 0) {
            c = db.rawQuery("SELECT * FROM stop_list WHERE assigned_type='" + user_type + "' and bus_name=?", new String[]{spnBusName.getSelectedItem().toString()});
        } else if (spnBusName.getSelectedItemPosition() == 0 && spnDriverName.getSelectedItemPosition() != 0) {
            c = db.rawQuery("SELECT * FROM stop_list WHERE assigned_type='" + user_type + "' and driver_name=?", new String[]{spnDriverName.getSelectedItem().toString()});
        } else if (spnBusName.getSelectedItemPosition() != 0 && spnDriverName.getSelectedItemPosition() != 0) {
            c = db.rawQuery("SELECT * FROM stop_list WHERE assigned_type='" + user_type + "' and driver_name=? and bus_name=?", new String[]{spnDriverName.getSelectedItem().toString(), spnBusName.getSelectedItem().toString()});
        }

        // An empty result shows the no-records alert instead of rows.
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                View v = getActivity().getLayoutInflater().inflate(R.layout.item_messaging, null);

                final String passengerId = c.getString(c.getColumnIndex("assigned_id"));
                String passengerName = c.getString(c.getColumnIndex("name"));
                String contactNumber = c.getString(c.getColumnIndex("contact_num"));
                String busName = c.getString(c.getColumnIndex("bus_name"));
                String driverName = c.getString(c.getColumnIndex("driver_name"));

                TextView lblName = (TextView) v.findViewById(R.id.lblNameInMessagingItem);
                TextView lblId = (TextView) v.findViewById(R.id.lblIDInMessagingItem);
                TextView lblContact = (TextView) v.findViewById(R.id.lblContactInMessagingItem);
                TextView lblBusName = (TextView) v.findViewById(R.id.lblBusNameInMessagingItem);
                TextView lblDriverName = (TextView) v.findViewById(R.id.lblDriverNameInMessagingItem);
                CheckBox cb = (CheckBox) v.findViewById(R.id.cbInMessagingItem);
                // The box is restored from arrSelectedList before its listener is attached, so
                // rebuilding rows keeps earlier picks without adding the same id twice.
                cb.setChecked(arrSelectedList.contains(passengerId));

                lblName.setText(passengerName);
                lblId.setText(passengerId);
                lblContact.setText(contactNumber);
                lblBusName.setText(busName);
                lblDriverName.setText(driverName);

                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Students are messaged as "parent", while teachers keep "teacher". On
                        // uncheck the type is removed at the id's index before the id itself.
                        // Reversing that order would make indexOf return -1 and break the pairing.
                        if (buttonView.isChecked()) {
                            arrSelectedList.add(passengerId);
                            if (user_type.equals("student")) {
                                arrSelectedType.add("parent");
                            } else {
                                arrSelectedType.add(user_type);
                            }
                        } else {
                            arrSelectedType.remove(arrSelectedList.indexOf(passengerId));
                            arrSelectedList.remove(passengerId);
                        }
                    }
                });

                llHolder.addView(v);
            } while (c.moveToNext());
        } else {
            cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
        }
        c.close();
    }

    /**
     * Runs on a background thread and replaces the routes table with the routes for the stored
     * branch id.
     */
    void getRoutes() {
        String url = Config.ip + "GetRouteDetails_api/RoutesListStops/branch_id/" + pf.getBranch_id();
        Jsonfunctions jParser = new Jsonfunctions();

        String jsonStr = jParser.makeServiceCall(url, 1);

        if (jsonStr != null) {
            try {
                JSONObject jsonRoot = new JSONObject(jsonStr);

                // As with stops, the table is emptied before responsecode is checked. Unlike
                // stops, a null reply leaves the existing routes untouched.
                db.delete("routes", null, null);
                if (jsonRoot.getString("responsecode").equals("1")) {
                    JSONArray jsonRouteArr = jsonRoot.getJSONArray("result_arr");

                    for (int i = 0; i < jsonRouteArr.length(); i++) {
                        JSONObject jsonRouteObj = jsonRouteArr.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("route_id", jsonRouteObj.getString("route_id"));
                        cv.put("route_name", jsonRouteObj.getString("route_name"));
                        cv.put("trip_type", jsonRouteObj.getString("trip_type"));
                        cv.put("start_time", jsonRouteObj.getString("start_time"));
                        cv.put("end_time", jsonRouteObj.getString("end_time"));
                        cv.put("route_bus_ass_id", jsonRouteObj.getString("route_bus_ass_id"));
                        cv.put("stop_count", jsonRouteObj.getString("stop_count"));

                        db.insert("routes", null, cv);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    void populateRouteList() {
        // The prompt always sits at position 0, which the route listener and the submit check both
        // rely on, followed by every route_name in table order.
        List<String> routeList = new ArrayList<String>();
        routeList.add(getResources().getString(R.string.select_route));

        Cursor c = db.rawQuery("SELECT * FROM routes", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            do {
                routeList.add(c.getString(c.getColumnIndex("route_name")));
            } while (c.moveToNext());
        }
        c.close();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, routeList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnSelectRoute.setAdapter(dataAdapter);
    }

    //function to send message to selected users
    boolean sendMessage() {
        try {
            // ArrayList.toString gives e.g. "[12, 15]". Stripping the brackets and spaces yields
            // "12,15", and the types become "parent,parent". Spaces inside any value are removed
            // as well.
            String arr_to = arrSelectedList.toString().replace("[", "");
            arr_to = arr_to.replace("]", "");
            arr_to = arr_to.replace(" ", "");

            String arr_type = arrSelectedType.toString().replace("[", "");
            arr_type = arr_type.replace("]", "");
            arr_type = arr_type.replace(" ", "");

            String mainUrl = "SendMessageFromDriver_api/insert";
            // Message text and both joined lists are URL-encoded. Branch and division ids are
            // appended as they come from preferences.
            String params = "Msg=" + URLEncoder.encode(edtMsg.getText().toString(), "UTF-8") + "&MsgTo=" + URLEncoder.encode(arr_to, "UTF-8") + "&Type=" + URLEncoder.encode(arr_type, "UTF-8") + "&branch_id=" + pf.getBranch_id() + "&division_id=" + pf.getDivision_id();
            String jsonStr = cc.sendPostData(mainUrl, params);
            Log.e("jsonStr", jsonStr);
            if (jsonStr != null && !jsonStr.equals("")) {
                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    String response_code = jsonRootObj.getString("responsecode");

                    // Only responsecode "1" counts as sent. Any other code, an empty or null
                    // reply, a parse error or any other exception returns false.
                    if (response_code.equals("1")) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");

                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Re-downloads routes and refills the route spinner, but only while the fragment is still
     * attached.
     */
    private class getRoutesFromServer extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            getRoutes();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment has left its activity, where getActivity and
            // getResources would fail.
            if (isAdded()) {
                populateRouteList();
            }
        }
    }

    private class getDetailsFromServer extends AsyncTask<Void, Void, Void> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // On later runs no dialog is created and authProgressDialog stays null, hence the null
            // check before dismissing.
            if (isFirstTime) {
                authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
                isFirstTime = false;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getPassengersList();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                if (authProgressDialog != null) {
                    authProgressDialog.dismiss();
                }

                // Both filters go back to their prompt so the rows start unfiltered for the new
                // route. On the first run the adapters are empty and positions are -1, which
                // reaches the same unfiltered branch.
                spnBusName.setSelection(0);
                spnDriverName.setSelection(0);
                // Must run before the two DISTINCT queries, because it sets the user_type they
                // filter on.
                populatePassengerList();
                busNameList.clear();
                driverNameList.clear();

                // Both filter lists are rebuilt from the new stop_list. Each gets its prompt only
                // when at least one row exists.
                Cursor c = db.rawQuery("SELECT DISTINCT bus_name FROM stop_list WHERE assigned_type='" + user_type + "'", null);
                if (c.getCount() != 0) {
                    c.moveToFirst();
                    busNameList.add(getResources().getString(R.string.select_bus));
                    do {
                        busNameList.add(c.getString(c.getColumnIndex("bus_name")));
                    } while (c.moveToNext());
                }
                c.close();

                Cursor cursor = db.rawQuery("SELECT DISTINCT driver_name FROM stop_list WHERE assigned_type='" + user_type + "'", null);
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    driverNameList.add(getResources().getString(R.string.select_driver));
                    do {
                        driverNameList.add(cursor.getString(cursor.getColumnIndex("driver_name")));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                ArrayAdapter<String> busAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, busNameList);
                busAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnBusName.setAdapter(busAdapter);


                ArrayAdapter<String> driverAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, driverNameList);
                driverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spnDriverName.setAdapter(driverAdapter);

                // The filters are shown only now that they hold data for the downloaded route.
                spnBusName.setVisibility(View.VISIBLE);
                spnDriverName.setVisibility(View.VISIBLE);
            }
        }
    }

    private class sendMessageToUser extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute() {
            // Always shown here and dismissed in onPostExecute when the fragment is still
            // attached.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return sendMessage();
        }

        @Override
        protected void onPostExecute(Boolean isSent) {
            if (isAdded()) {
                authProgressDialog.dismiss();
                // On success the text and both selection lists are cleared, and the rows are
                // rebuilt so every box shows unchecked. On failure the selection and text stay in
                // place for another try.
                if (isSent) {
                    edtMsg.setText("");
                    arrSelectedList.clear();
                    arrSelectedType.clear();
                    populatePassengerList();
                    Toast.makeText(getContext(), getResources().getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focusable in touch mode and hold focus to get key events. Only the
        // release of the back key is consumed, replacing this screen with HawkeyeFragment using
        // slide animations. Every other key event returns false and passes on.
        if (getView() != null && getActivity() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
                            ft.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                            ft.commit();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }
    }
}
