/*
 * Hosts the transport app's main screen. It shows a navigation drawer, and each drawer entry swaps
 * a fragment into one content container; the screen is backed by a local SQLite database. On
 * creation it applies the stored language, sends users with no saved login row to LoginActivity,
 * and asks Play for an immediate in-app update. Unless an update flow has started, it builds the
 * drawer and starts two background tasks. One task saves the running academic year id into
 * preferences. The other refreshes the bus, route and driver tables and, when any of them
 * succeeds, sets Config.isfirst so later starts in the same process skip that refresh until a
 * logout. The drawer's language and logout entries rewrite or wipe the database, then restart or
 * leave the activity.
 */
package com.obretec.transportapp_tarbiyah;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.adapter.MyListAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    public DrawerLayout drawer;
    /**
     * Icon resource ids kept parallel to listDataHeader. Position i of one list must describe the
     * same menu entry as position i of the other, because MyListAdapter receives both lists
     * together.
     */
    public List<Integer> UsergroupImages;
    List<String> listDataHeader;
    ImageView menuBtn;
    ListView expListView;
    MyListAdapter listAdapter;
    /**
     * Static so that changeHeader can reach it without an instance. It holds the view of whichever
     * MainActivity ran onCreate last, and it stays null until one has.
     */
    static TextView lblMainHeader;
    /**
     * True for two seconds after a first back press; onBackPressed reads it to decide whether to
     * exit.
     */
    boolean doubleBackToExitPressedOnce;
    PreferenceManager pf;
    /**
     * Shared result flag of the three refresh calls. It starts at "2", any successful call sets
     * "1", and only RetriveBusList sets it back to "2". retrieveBasicDetails reads it after all
     * three have run.
     */
    String FullResponse = "2";
    CommonClass cc;
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    /**
     * Cleared by the update listener just before an immediate update flow is requested. onCreate
     * reads it to decide whether to build the drawer and start the background tasks.
     */
    Boolean isUpdateNotAvailable = true;
    /**
     * Request code passed to startUpdateFlowForResult and matched again in onActivityResult, which
     * is how the update result is recognised.
     */
    private static int MY_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started first, before the database and views are touched.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);



        dbh = new DatabaseAdapter(getApplicationContext());
        // The single writable handle used by every query, insert and delete in this activity,
        // including those made from the AsyncTask worker threads.
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getApplicationContext());
        pf = new PreferenceManager(getApplicationContext());

        expListView = (ListView) findViewById(R.id.activity_main_menu_listview);
        menuBtn = (ImageView) findViewById(R.id.imgMenuInMain);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        lblMainHeader = (TextView) findViewById(R.id.lblMainHeader);



        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) expListView
                .getLayoutParams();
        expListView.setLayoutParams(params);

        expListView.setDivider(null);

        // The language table holds at most one row, because the language dialog deletes before
        // inserting. The first row's val, "en" or "ar", is therefore the user's choice; with no
        // row the device locale stays in effect.
        Cursor c = db.rawQuery("SELECT * FROM language", null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            change_language(c.getString(c.getColumnIndex("val")));
            Log.e("val", c.getString(c.getColumnIndex("val")));

        }
        c.close();

        // An empty OneTimeLogin table means no saved login, so control goes to LoginActivity.
        // finish() does not return from this method, so the statements below still run during this
        // call.
        Cursor c1 = db.rawQuery("SELECT * FROM OneTimeLogin", null);
        if (c1.getCount() == 0) {
            Intent in = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(in);
            finish();
        }
        c1.close();


        // Creates instance of the manager.
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

// Returns a task that delivers the update info.
        com.google.android.play.core.tasks.Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();


// Checks whether an update is available and an immediate update is allowed.

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Only an update that is both available and allowed as IMMEDIATE starts the
                // blocking update screen. Its outcome returns through onActivityResult under
                // MY_REQUEST_CODE.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Request the update.
                    try {
                        isUpdateNotAvailable=false;
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                // The current Activity.
                                MainActivity.this,
                                // The REQUEST_CODE.
                                MY_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        if(isUpdateNotAvailable) {
            // GetAcademicId and init run on every start that reaches this branch, while the bus,
            // route and driver refresh below runs only until Config.isfirst has been set.
            new GetAcademicId().execute();
            init();
            menuBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (!drawer.isDrawerOpen(expListView)) {
                            drawer.openDrawer(expListView);
                        } else {
                            drawer.closeDrawer(expListView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            // Config.isfirst becomes true once retrieveBasicDetails has seen a successful
            // response. Because it is read through the class, the refresh repeats on each start
            // until one succeeds, and is then skipped for the rest of the process.
            if (!Config.isfirst) {

                new retrieveBasicDetails().execute();
            }
        }
        else{
            isUpdateNotAvailable=true;
        }


    }


    /**
     * Sets the header text from anywhere in the package. It writes to the static lblMainHeader, so
     * it must be called only after some MainActivity has run onCreate.
     */
    static void changeHeader(String val) {

        lblMainHeader.setText(val);

    }


    /**
     * Builds the drawer menu from prepareListData, wires the click handling and shows the
     * dashboard fragment as the first content.
     */
    void init() {
        expListView = (ListView) findViewById(R.id.activity_main_menu_listview);

        // preparing list data
        prepareListData();

        listAdapter = new MyListAdapter(MainActivity.this, listDataHeader, UsergroupImages);

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Listview item click listener
        expListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int groupPosition, long id) {

                // Entries are matched by their displayed text against the same string resources
                // that prepareListData used, so matching works in whichever locale is active.
                // compareTo returning 0 means the two strings are equal.
                String st = listDataHeader.get(groupPosition);
                // A new transaction is opened on every click. It is committed at the end only when
                // a fragment was chosen, so entries that show a dialog, log out or open a browser
                // leave it uncommitted.
                @SuppressLint("CommitTransaction") FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);

                Fragment fragment = null;

                if (st.compareTo(getResources().getString(R.string.dashboard)) == 0) {
                    fragment = new HawkeyeFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.driver_status)) == 0) {
                    fragment = new DriverStatusFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.attendance)) == 0) {
                    fragment = new AttendanceFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);

                } else if (st.compareTo(getResources().getString(R.string.driver_rating)) == 0) {
                    fragment = new DriverRatingFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.messaging)) == 0) {

                    fragment = new MessagingFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.reports)) == 0) {
                    fragment = new ReportsFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.graphs)) == 0) {
                    fragment = new GraphReportFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.student_misbehaviour)) == 0) {
                    fragment = new StudentMisbehaveFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.manage_contract)) == 0) {
                    fragment = new ManageContractFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.manage_bus)) == 0) {
                    fragment = new ManageBusFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.breakdown)) == 0) {
                    fragment = new BusBreakdownFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.settings)) == 0) {
                    fragment = new SettingsFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.manage_fuel)) == 0) {
                    fragment = new FuelManagementFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.notifications)) == 0) {
                    fragment = new AlertFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.qr_scan)) == 0) {
                    fragment = new QRScanFragment();
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);

                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.change_language)) == 0) {

                    // The dialog restarts the activity when a language is picked, so the drawer is
                    // closed here rather than after a fragment change.
                    showAlertForLanguage();
                    drawer.closeDrawer(expListView);
                } else if (st.compareTo(getResources().getString(R.string.logout)) == 0) {

                    // Preferences are cleared and every table is emptied, including OneTimeLogin.
                    // The next start of this activity therefore sends the user back to
                    // LoginActivity.
                    pf.removeBasicDetails();
                    drawer.closeDrawer(expListView);
                    deleteAllTables();
                    // The next sign-in refreshes the emptied bus, route and driver tables again.
                    Config.isfirst = false;

                    Intent in = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(in);
                    finish();
                } else if (st.compareTo(getResources().getString(R.string.help_support)) == 0) {

                    // Help opens the page in an external viewer through ACTION_VIEW and leaves the
                    // drawer as it is.
                    Uri uri = Uri.parse("https://helpdesk.example");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                }

                // Entries with no matching branch, such as "Developed", fall through with fragment
                // still null and change nothing.
                if (fragment != null) {
                    fragmentTransaction.replace(R.id.activity_main_content_fragment, fragment);
                    fragmentTransaction.commit();

                }

            }
        });


        // display the first navigation drawer view on app launch
        FragmentManager fragmentManager = getSupportFragmentManager();
        @SuppressLint("CommitTransaction") FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The dashboard is added as the starting content; later menu clicks replace whatever sits
        // in the container.
        fragmentTransaction.add(R.id.activity_main_content_fragment, new HawkeyeFragment());
        fragmentTransaction.commit();

    }

    /**
     * Builds the menu labels and their icons in matching order, nineteen of each, ending with the
     * "Developed" label, which has no click branch. A new entry needs its label here, its icon at
     * the same index, and a branch in the click listener in init. Labels come from resources, so
     * they follow the locale set by change_language.
     */
    private void prepareListData() {
        try {
            listDataHeader = new ArrayList<>();

            listDataHeader.add(getResources().getString(R.string.dashboard));
            listDataHeader.add(getResources().getString(R.string.driver_status));
            listDataHeader.add(getResources().getString(R.string.attendance));
            listDataHeader.add(getResources().getString(R.string.driver_rating));
            listDataHeader.add(getResources().getString(R.string.messaging));
            listDataHeader.add(getResources().getString(R.string.student_misbehaviour));
            listDataHeader.add(getResources().getString(R.string.manage_contract));
            listDataHeader.add(getResources().getString(R.string.manage_bus));
            listDataHeader.add(getResources().getString(R.string.manage_fuel));
            listDataHeader.add(getResources().getString(R.string.notifications));
            listDataHeader.add(getResources().getString(R.string.reports));
            listDataHeader.add(getResources().getString(R.string.graphs));
            listDataHeader.add(getResources().getString(R.string.breakdown));
            listDataHeader.add(getResources().getString(R.string.qr_scan));
            listDataHeader.add(getResources().getString(R.string.change_language));
            listDataHeader.add(getResources().getString(R.string.settings));
            listDataHeader.add(getResources().getString(R.string.help_support));
            listDataHeader.add(getResources().getString(R.string.logout));
            listDataHeader.add("Developed");

            UsergroupImages = new ArrayList<>();
            UsergroupImages.add(R.mipmap.dashboard);
            UsergroupImages.add(R.mipmap.bus);
            UsergroupImages.add(R.mipmap.attendance);
            UsergroupImages.add(R.mipmap.ratings);
            UsergroupImages.add(R.mipmap.message);
            UsergroupImages.add(R.mipmap.ic_mibehave);
            UsergroupImages.add(R.mipmap.contract);
            UsergroupImages.add(R.mipmap.bus);
            UsergroupImages.add(R.mipmap.fuel);
            UsergroupImages.add(R.mipmap.notifications);
            UsergroupImages.add(R.mipmap.reports);
            UsergroupImages.add(R.mipmap.graph);
            UsergroupImages.add(R.mipmap.towed_car);
            UsergroupImages.add(R.mipmap.qr_code);
            UsergroupImages.add(R.mipmap.ic_change_language);
            UsergroupImages.add(R.mipmap.settings);
            UsergroupImages.add(R.mipmap.technical_support);
            UsergroupImages.add(R.mipmap.logout);
            UsergroupImages.add(R.mipmap.developed);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A first press closes the drawer, shows a hint and sets the flag; a second press within 2000
     * ms reaches super.onBackPressed, which leaves the activity. For example, presses at 0 ms and
     * 1500 ms exit, while presses at 0 ms and 2500 ms only show the hint twice.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        drawer.closeDrawer(expListView);
        Toast.makeText(this, "Tap again to exit", Toast.LENGTH_SHORT).show();

        // The Handler is created on the main thread, so the reset runs on the same thread that
        // checks the flag on the next back press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Offers English or Arabic. Either button replaces the single language row, applies the locale
     * and restarts MainActivity, so every label and the menu list are rebuilt from the new
     * resources.
     */
    public void showAlertForLanguage() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle("Alert");

        // Setting Dialog Message
        alertDialog.setMessage("Which Language would you like to use?");

        alertDialog.setPositiveButton("English", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deleting first keeps the table to one row, which onCreate relies on when it
                // reads only the first row.
                db.delete("language", null, null);

                ContentValues cv = new ContentValues();
                cv.put("selected_language", "english");
                cv.put("val", "en");
                db.insert("language", null, cv);
                change_language("en");

                dialog.cancel();
                // Starting a fresh MainActivity and finishing this one makes already inflated
                // views, and onCreate's language lookup, pick up the new choice.
                Intent in = new Intent(MainActivity.this, MainActivity.class);
                startActivity(in);
                finish();

            }
        });
        alertDialog.setNegativeButton("العربية", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Same steps as the English button, with "ar" stored as the locale code.
                db.delete("language", null, null);

                ContentValues cv = new ContentValues();
                cv.put("selected_language", "arabic");
                cv.put("val", "ar");
                db.insert("language", null, cv);
                change_language("ar");
                dialog.cancel();
                Intent in = new Intent(MainActivity.this, MainActivity.class);
                startActivity(in);
                finish();

            }
        });
        alertDialog.show();


    }

    /**
     * Sets the default Locale and pushes a Configuration holding only that locale into this
     * activity's Resources, so later getString calls return the strings for lang.
     */
    void change_language(String lang) {

        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());


    }

    /**
     * Lists every table in sqlite_master and deletes all rows from each, leaving the table
     * definitions in place. This also empties the language row, so no stored language is applied
     * on the next start.
     */
    void deleteAllTables() {

        Cursor tableCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);


        List<String> tables = new ArrayList<String>();

        // iterate over the result set, adding every table name to a list
        while (tableCursor.moveToNext()) {
            tables.add(tableCursor.getString(0));
        }

        // delete all rows from every table
        for (String table : tables) {

            Log.e("table name", table);
            db.delete(table, null, null);

        }
        tableCursor.close();
    }


    /**
     * Runs on the retrieveBasicDetails worker thread and fetches the drivers for the stored branch
     * into driver_list. A null body leaves the table untouched. A body that is not JSON throws
     * before the delete. A missing field throws mid-loop and keeps the rows inserted so far.
     */
    private void GetDriverList() {

        Jsonfunctions jsonfunctions = new Jsonfunctions();

        String jsonStr = jsonfunctions.makeServiceCall(Config.ip + "DriverList_api/listDrivers/branch_id/" + pf.getBranch_id(), 1);

        if (jsonStr != null) {
            try {

                JSONObject jsonObjectMain = new JSONObject(jsonStr);
                // The delete happens before the response code is checked, so a parsed response
                // with any code other than "1" leaves the table empty.
                db.delete("driver_list", null, null);
                if (jsonObjectMain.getString("responsecode").equals("1")) {
                    FullResponse = "1";

                    JSONArray jsonArray = jsonObjectMain.getJSONArray("result_arr");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsobjMain = jsonArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("driver_id", jsobjMain.getString("driver_id"));
                        cv.put("name", jsobjMain.getString("name"));
                        cv.put("mobile", jsobjMain.getString("mobile"));
                        cv.put("photo", jsobjMain.getString("photo"));

                        db.insert("driver_list", null, cv);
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
     * Same fetch-and-rewrite pattern as GetDriverList, applied to the routes table; success also
     * sets FullResponse to "1".
     */
    private void GetRouteList() {

        Jsonfunctions jsonfunctions = new Jsonfunctions();

        Log.i("url", Config.ip + "GetRouteDetails_api/RoutesListStops");

        String jsonStr = jsonfunctions.makeServiceCall(Config.ip + "GetRouteDetails_api/RoutesListStops/branch_id/" + pf.getBranch_id(), 1);

        if (jsonStr != null) {
            try {

                JSONObject jsonObjectMain = new JSONObject(jsonStr);
                db.delete("routes", null, null);
                if (jsonObjectMain.getString("responsecode").equals("1")) {
                    FullResponse = "1";

                    JSONArray jsonArray = jsonObjectMain.getJSONArray("result_arr");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsobjMain = jsonArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("route_id", jsobjMain.getString("route_id"));
                        cv.put("trip_type", jsobjMain.getString("trip_type"));
                        // Trip type "1" is labelled as a pickup and every other value as a drop.
                        // For example, route_name "North" with trip_type "2" is stored as
                        // "North-Drop".
                        if (jsobjMain.getString("trip_type").equals("1")) {
                            cv.put("route_name", jsobjMain.getString("route_name") + "-Pickup");
                        } else {
                            cv.put("route_name", jsobjMain.getString("route_name") + "-Drop");
                        }
                        cv.put("start_time", jsobjMain.getString("start_time"));
                        cv.put("end_time", jsobjMain.getString("end_time"));
                        cv.put("route_bus_ass_id", jsobjMain.getString("route_bus_ass_id"));
                        cv.put("stop_count", jsobjMain.getString("stop_count"));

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

    /**
     * Same pattern for bus_list, filtered by both branch and division ids. Unlike the other two
     * calls, it sets FullResponse back to "2" when the code is not "1".
     */
    private void RetriveBusList() {

        Jsonfunctions jsonfunctions = new Jsonfunctions();
        String jsonStr = jsonfunctions.makeServiceCall(Config.ip + "BusList_api/listBuses/branch_id/" + pf.getBranch_id() + "/division_id/" + pf.getDivision_id(), 1);

        if (jsonStr != null) {
            try {

                JSONObject jsonObjectMain = new JSONObject(jsonStr);
                db.delete("bus_list", null, null);
                if (jsonObjectMain.getString("responsecode").equals("1")) {
                    FullResponse = "1";

                    JSONArray jsonArray = jsonObjectMain.getJSONArray("result_arr");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsobjMain = jsonArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("bus_Id", jsobjMain.getString("bus_Id"));
                        cv.put("name", jsobjMain.getString("name"));
                        // The bus_type column receives the seat_capacity value from the response.
                        cv.put("bus_type", jsobjMain.getString("seat_capacity"));
                        cv.put("plate_number", jsobjMain.getString("plate_number"));

                        db.insert("bus_list", null, cv);
                    }

                } else {
                    FullResponse = "2";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }


    /**
     * Runs the three refreshes one after another on a background thread: bus list first, then
     * routes, then drivers. Because only the bus call resets FullResponse, the final value is "1"
     * if any call succeeded. For example, a bus code other than "1" followed by a route code of
     * "1" ends as "1".
     */
    private class retrieveBasicDetails extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... param) {

            RetriveBusList();
            GetRouteList();
            GetDriverList();

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread after all three calls have finished, so
            // FullResponse holds their combined outcome here.
            if (FullResponse.equals("1")) {

                Config.isfirst = true;

            }
        }
    }

    /**
     * Fetches the running academic year for the branch and passes each ac_id in result_arr to
     * saveAcademicDetails, in array order. With an empty array, a non-"1" code or a failed call,
     * nothing is saved. It runs independently of retrieveBasicDetails, so the two may finish in
     * either order.
     */
    private class GetAcademicId extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            Jsonfunctions jsonfunctions = new Jsonfunctions();


            String jsonStr = jsonfunctions.makeServiceCall(Config.ip + "AcademicYear_api/running_year/branch_id/" + pf.getBranch_id(), 1);

            if (jsonStr != null) {
                try {

                    JSONObject jsonObjectMain = new JSONObject(jsonStr);
                    if (jsonObjectMain.getString("responsecode").equals("1")) {


                        JSONArray jsonArray = jsonObjectMain.getJSONArray("result_arr");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject jsobjMain = jsonArray.getJSONObject(i);
                            pf.saveAcademicDetails(jsobjMain.getString("ac_id"));

                        }


                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super hands fragments their results; of the rest, only the update flow's request code is
        // handled. A result other than RESULT_OK is logged, and no retry is made here.
        if (requestCode == MY_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.e("Update", "Update flow failed! Result code: " + resultCode);
            }
        }
    }
}
