/*
 * Shows the live positions of a school's buses on a Google map and in a scrolling list, refreshed
 * from a server every five seconds. A timer Runnable started in onResume launches
 * getBusCoordinatesFromServer. Its background step downloads coordinates into the SQLite tables
 * bus_coordinates and current_coordinates, and its UI step seeds previous_coordinates and calls
 * populateBusList. populateBusList redraws the school geofence and builds one list row per bus
 * that matches the search text. For each bus it picks a marker colour from the date, trip status,
 * speed, distance from school and breakdown status, then hands off to markerPosition, which places
 * the marker at the saved previous position and animates it toward the new one. Tapping a bus
 * marker opens a driver info dialog read from the same table; nothing is drawn until onMapReady
 * has set mMap.
 */
package com.obretec.transportapp_tarbiyah;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the map-ready callback and the marker click listener. The click listener is not set
 * once: markerPosition registers it and drawSchoolLocationWithRadius clears it on every redraw.
 */
public class HawkeyeFragment extends Fragment implements OnMapReadyCallback,GoogleMap.OnMarkerClickListener{

    /**
     * Stays null until onMapReady runs; drawSchoolLocationWithRadius and populateBusList skip all
     * drawing while it is null.
     */
    private GoogleMap mMap;
    /**
     * Assigned in onAttach; used for the permission check in onMapReady and for building the info
     * dialog.
     */
    Context con;
    DatabaseAdapter dbh;
    /**
     * One writable handle is shared by both threads: the background fetch writes through it, and
     * onPostExecute and populateBusList read and write it on the UI thread.
     */
    SQLiteDatabase db;
    CommonClass cc;
    PreferenceManager pf;

    /**
     * llBusDetails always points at the row inflated most recently in populateBusList, and
     * markerPosition colours that row. populateBusList must therefore assign it before calling
     * markerPosition for the same bus.
     */
    LinearLayout llBusesHolder,llBusDetails;

    MapView gMapView;
    /**
     * Like llBusDetails, this is the header of the latest inflated row, recoloured by
     * markerPosition.
     */
    TextView lblHeader;

    /**
     * Makes markerPosition play a single short tone for the first marker this fragment instance
     * draws.
     */
    boolean isFirstTime=true;
    /**
     * True while the info dialog is open; while it is true, breakdown markers do not play the
     * alert sound.
     */
    boolean isPopupShowing=false;
    /**
     * Makes zoomMap run only once, for the first bus row drawn after the view is created.
     */
    boolean isFirstTimeZoom=true;
    /**
     * These four doubles hold the parsed previous and new coordinates of the most recent
     * bearingLocation call.
     */
    double douLantitudePre;
    double douLangtitudePre;
    double douLantitudeNew;
    double douLangtitudeNew;
    /**
     * This holds the last bearing in degrees that getBearing computed. It starts
     * at -1 and is returned unchanged when a move has no latitude or no longitude component.
     */
    float lastBearing = -1;
    /**
     * The stored previous position of the bus currently being processed, read from or seeded into
     * previous_coordinates in populateBusList.
     */
    String prevLat,prevLang;
    /**
     * Animation progress and the interpolated position are fields, so every running animator
     * writes to the same variables each frame.
     */
    private float animatedFraction;
    double lat;
    double lng;
    /**
     * The endpoints of the most recent bearingLocation call; each animator keeps its own copy.
     */
    LatLng oldLocation;
    LatLng newLocation;
    /**
     * Created in onResume; drives the five-second poll through timedTask.
     */
    Handler handler;
    EditText edtSearch;
    /**
     * Collects the school position and each marker's starting position for zoomMap. It is created
     * once per view, so positions keep accumulating across polls.
     */
    LatLngBounds.Builder builder;
    /**
     * The driver-number click only dials when this is true, and it starts false.
     */
    Boolean isCallingCode=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

       // Clears anything already in the container; the layout is then inflated with attachToRoot
       // false so the fragment manager attaches it itself.
       if(container!=null)
       {
           container.removeAllViews();
       }
       final View v = inflater.inflate(R.layout.hawkeye,container,false);
        dbh = new DatabaseAdapter(getActivity());
        // The same writable handle serves all queries in this fragment, including those run from
        // the AsyncTask.
        db = dbh.getWritableDatabase();
        cc=new CommonClass(getActivity());


        pf=new PreferenceManager(getActivity());
        gMapView=(MapView) v.findViewById(R.id.map);
        edtSearch=(EditText)v.findViewById(R.id.edtSearchInDashboard);

        // A fresh bounds builder for each view, so stale positions from an earlier view do not
        // affect the first zoom.
        builder = new LatLngBounds.Builder();


        // MapView needs the host's lifecycle forwarded to it: onCreate with the saved state,
        // onResume so it renders, then getMapAsync to deliver the map to onMapReady.
        gMapView.onCreate(savedInstanceState);
        gMapView.onResume();
        gMapView.getMapAsync(this);

        // Sets the activity title through a static call on MainActivity.
        MainActivity.changeHeader(getResources().getString(R.string.dashboard));


        llBusesHolder=(LinearLayout)v.findViewById(R.id.llBusListHolder);

        // Must exist before the first populateBusList call, which can come from either the text
        // watcher or a poll.
        LocationList = new ArrayList<String>();

        // Each edit re-runs populateBusList with the whole text as a name filter, which clears and
        // redraws every marker and rebuilds the list.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                populateBusList(s.toString());
            }
        });
       return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stored before the permission check, so polls from the timer can draw even when the check
        // below returns early.
        mMap = googleMap;

        // The early return only skips the my-location layer and the immediate fetch, and no
        // permission is requested here. The timer started in onResume keeps polling, and because
        // mMap is already set, later polls still draw buses.
        if (ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {

            return;
        }

        mMap.setMyLocationEnabled(true);

        // An extra fetch as soon as the map exists, because the poll started in onResume may have
        // finished before mMap was set, in which case its drawing was skipped.
        new getBusCoordinatesFromServer().execute();

    }

    /**
     * Runs on the AsyncTask background thread. It builds the request from the stored branch and
     * division ids and replaces the cached bus rows with the server's list.
     */
    void getBusCoordinates()
    {

        try{

            String task="BusCoordinates_api/getAllBusCoordinates/branch_id/"+pf.getBranch_id()+"/division_id/"+pf.getDivision_id();
            String url= Config.ip + task;
            Jsonfunctions jsonfunctions=new Jsonfunctions();
            // The second argument 1 is passed through unchanged to Jsonfunctions.makeServiceCall.
            String json=jsonfunctions.makeServiceCall(url, 1);
            // With a null response only a log line is written, and the tables keep their previous
            // rows.
            if(json!=null)
            {
                try {
                    JSONObject jo=new JSONObject(json);
                    // The cache is emptied as soon as the JSON parses, before responsecode is
                    // checked. Any code other than "1" therefore leaves bus_coordinates empty, and
                    // the next redraw shows no buses.
                    db.delete("bus_coordinates",null,null);
                    if(jo.getString("responsecode").equals("1"))
                    {
                        JSONArray ja=jo.getJSONArray("result_arr");
                        // Emptied once before the loop, so it ends up holding one row per bus.
                        db.delete("current_coordinates",null,null);
                        for(int cnt=0;cnt<ja.length();cnt++)
                        {
                            // getString throws JSONException when a key is missing, which ends the
                            // loop; rows already inserted stay in the table.
                            JSONObject resultJsonObject=ja.getJSONObject(cnt);
                            ContentValues busValues=new ContentValues();
                            busValues.put("id",resultJsonObject.getString("id"));
                            busValues.put("date",resultJsonObject.getString("date"));
                            busValues.put("bus_id",resultJsonObject.getString("bus_id"));

                            busValues.put("driver_id",resultJsonObject.getString("driver_id"));
                            busValues.put("latitude",resultJsonObject.getString("latitude"));
                            busValues.put("langitude",resultJsonObject.getString("langitude"));


                            busValues.put("cur_speed",resultJsonObject.getString("cur_speed"));
                            busValues.put("status",resultJsonObject.getString("status"));
                            busValues.put("trip_type",resultJsonObject.getString("trip_type"));
                            busValues.put("bus_name",resultJsonObject.getString("bus_name"));
                            busValues.put("plate_number",resultJsonObject.getString("plate_number"));
                            busValues.put("pickup_route_id",resultJsonObject.getString("pickup_route_id"));
                            busValues.put("drop_route_id",resultJsonObject.getString("drop_route_id"));
                            busValues.put("driver_name",resultJsonObject.getString("driver_name"));
                            busValues.put("driver_mobile",resultJsonObject.getString("driver_mobile"));
                            busValues.put("driver_image",resultJsonObject.getString("driver_image"));

                            // Route names are read with optString, so a missing key does not abort
                            // the row the way the getString fields do.
                            busValues.put("pickup_route",resultJsonObject.optString("pickup_route"));
                            busValues.put("drop_route",resultJsonObject.optString("drop_route"));

                            busValues.put("no_of_students",resultJsonObject.getString("no_of_students"));
                            busValues.put("no_of_present",resultJsonObject.getString("no_of_present"));
                            busValues.put("no_of_absent",resultJsonObject.getString("no_of_absent"));

                            busValues.put("trip_status",resultJsonObject.getString("trip_status"));
                            busValues.put("bus_status",resultJsonObject.getString("bus_status"));

                            // Every bus_coordinates column is stored as text; populateBusList
                            // parses latitude, langitude and cur_speed back into doubles.
                            db.insert("bus_coordinates",null,busValues);

                            ContentValues currentValues=new ContentValues();

                            // current_coordinates is the source that onPostExecute copies into
                            // previous_coordinates when that table is empty.
                            currentValues.put("bus_id",resultJsonObject.getString("bus_id"));
                            currentValues.put("trip_type",resultJsonObject.getString("trip_type"));
                            currentValues.put("lat",resultJsonObject.getString("latitude"));
                            currentValues.put("lang",resultJsonObject.getString("langitude"));


                            db.insert("current_coordinates",null,currentValues);



                        }
                    }


                }catch (JSONException e)
                {
                    // Parse errors are printed and swallowed, so onPostExecute still runs and
                    // redraws from whatever rows the table holds.
                    e.printStackTrace();
                }

            }else{
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
        }
        catch (Exception e)
        {
            // Network and database exceptions are swallowed as well, so the task always returns
            // normally.
            e.printStackTrace();
        }

    }


    /**
     * Clears the whole map before drawing, so every redraw starts with only the school circle and
     * marker. It reads the first OneTimeLogin row and does nothing beyond the clear if that table
     * is empty.
     */
    private void drawSchoolLocationWithRadius()
    {
        if(mMap!=null) {
            mMap.clear();
            Cursor loginCursor=db.rawQuery("SELECT * FROM OneTimeLogin",null);
            if(loginCursor.getCount()!=0)
            {
                loginCursor.moveToFirst();

                // school_fence is in kilometres and may be fractional, as populateBusList reads it.
                double school_fence=Double.parseDouble(loginCursor.getString(loginCursor.getColumnIndex("school_fence")));
                String schoolLatLang=loginCursor.getString(loginCursor.getColumnIndex("school_location"));
                String school_name=loginCursor.getString(loginCursor.getColumnIndex("school_name"));


                // school_location must be "lat,lng"; for example "25.2,55.3" gives 25.2 and 55.3.
                // A value without a comma throws ArrayIndexOutOfBoundsException.
                double schoolLatitude = Double.parseDouble(schoolLatLang.split(",")[0]);
                double schoolLongitude = Double.parseDouble(schoolLatLang.split(",")[1]);

                // Instantiates a new CircleOptions object and defines the center and radius
                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(schoolLatitude,schoolLongitude))
                        .radius(school_fence*1000)
                        .strokeColor(Color.RED)
                        .strokeWidth(1);

                // The radius is school_fence*1000 because the circle radius is in metres while the
                // fence is stored in kilometres, matching the km comparison in populateBusList. A
                // fence of 2 gives a 2000 m circle.
                mMap.addCircle(circleOptions);

                // The school marker's title is the school name; onMarkerClick compares titles
                // against that name to tell this marker apart from bus markers.
                MarkerOptions schoolMarkerOptions=new MarkerOptions()
                        .position(new LatLng(schoolLatitude,schoolLongitude))
                        .title(school_name)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.school_marker));

                mMap.addMarker(schoolMarkerOptions);

                // The listener is removed here and registered again by markerPosition, so a map
                // showing only the school has no click handling.
                mMap.setOnMarkerClickListener(null);

                // Adds the school to the field builder, so the first zoomMap always includes it.
                builder.include(schoolMarkerOptions.getPosition());

            }

            loginCursor.close();

        }
    }

    /**
     * id is a marker title, which markerPosition sets to the bus_coordinates id column, so the
     * query below finds the clicked bus.
     */
    void infoPopupDialog(final String id)
    {

        final Dialog dialog=new Dialog(con);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_driver_info);
        // Back and outside taps don't dismiss the dialog; only the close button does.
        dialog.setCancelable(false);

        isPopupShowing=true;

        /**
         * Initializing popup dialog controls
         */

        ImageView img;
        TextView vehicleName,driverName,driverNumber,tripType,totalStudent,present,absent,currentSpeed,currentStatus;
        Button btnClose;


        img=(ImageView)dialog.findViewById(R.id.imgDriverPhotoInPopupInfo);

        vehicleName=(TextView)dialog.findViewById(R.id.lblBusNameInPopupInfo);
        driverName=(TextView)dialog.findViewById(R.id.lblDriverNameInPopupInfo);
        driverNumber=(TextView)dialog.findViewById(R.id.lblDriverNumberInPopupInfo);
        tripType=(TextView)dialog.findViewById(R.id.lblTripTypeInPopupInfo);
        totalStudent=(TextView)dialog.findViewById(R.id.lblTotalStudentsInPopupInfo);
        present=(TextView)dialog.findViewById(R.id.lblPresentsInPopupInfo);
        absent=(TextView)dialog.findViewById(R.id.lblAbsentsInPopupInfo);
        currentSpeed=(TextView)dialog.findViewById(R.id.lblCurrentSpeedInPopupInfo);
        currentStatus=(TextView)dialog.findViewById(R.id.lblStatusInPopupInfo);

        btnClose=(Button)dialog.findViewById(R.id.btnCloseInPopupInfo);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPopupShowing=false;
                dialog.cancel();
            }
        });


        // If no row matches, the dialog still opens with the layout's default texts.
        Cursor c=db.rawQuery("SELECT * FROM bus_coordinates WHERE id=?",new String[]{id});
        if(c.getCount()!=0)
        {
            c.moveToFirst();

            String date=c.getString(c.getColumnIndex("date"));

            String vehicle=c.getString(c.getColumnIndex("bus_name"));

            String trip=c.getString(c.getColumnIndex("trip_type"));

            String driver=c.getString(c.getColumnIndex("driver_name"));

            String status=c.getString(c.getColumnIndex("bus_status"));

            Date currentTime=Calendar.getInstance().getTime();

            String mobile=c.getString(c.getColumnIndex("driver_mobile"));
            String driver_image=c.getString(c.getColumnIndex("driver_image"));


            String no_of_students=c.getString(c.getColumnIndex("no_of_students"));

            String no_of_present=c.getString(c.getColumnIndex("no_of_present"));

            String no_of_absent=c.getString(c.getColumnIndex("no_of_absent"));
            String speed=c.getString(c.getColumnIndex("cur_speed"));


            // Formats today's date as yyyy-MM-dd in an English locale so it compares as text with
            // the stored date column, for example "2020-01-31".
            String curTime= new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(currentTime);

            // The photo URL is Config.DriverUploads followed by the stored file name; a
            // placeholder shows while Picasso loads it.
            Picasso.get().load(Config.DriverUploads+driver_image).placeholder(R.mipmap.default_driver).into(img);


            vehicleName.setText(String.format("%s : %s", getResources().getString(R.string.vehicle_name), vehicle));
            driverName.setText(String.format("%s : %s", getResources().getString(R.string.driver_name), driver));
            driverNumber.setText(String.format("%s : %s", getResources().getString(R.string.driver_mobile), mobile));

            // A row dated today shows live trip details. Any other date hides them and shows only
            // a status line: not started when bus_status is "1", breakdown otherwise.
            if(date.equals(curTime)) {

                // bus_status "1" hides the status line; any other value is shown as a breakdown.
                if(status.equals("1"))
                {
                    currentStatus.setVisibility(View.GONE);
                }else
                {
                    currentStatus.setText(String.format("%s : %s", getResources().getString(R.string.trip_status), getString(R.string.bus_breakdown)));
                }


                // trip_type "1" is shown as pickup; every other value is shown as drop.
                if(trip.equals("1"))
                {

                    tripType.setText(String.format("%s : %s", getResources().getString(R.string.trip_type), getResources().getString(R.string.pickup)));
                }
                else {

                    tripType.setText(String.format("%s : %s", getResources().getString(R.string.trip_type), getResources().getString(R.string.drop)));
                }

                totalStudent.setText(String.format("%s : %s", getResources().getString(R.string.total_students), no_of_students));

                present.setText(String.format("%s : %s", getResources().getString(R.string.no_of_present), no_of_present));

                absent.setText(String.format("%s : %s", getResources().getString(R.string.no_of_absent), no_of_absent));

                currentSpeed.setText(String.format("%s : %s", getResources().getString(R.string.current_speed), speed));

            }

            else {

                if(status.equals("1"))
                {
                    currentStatus.setText(String.format("%s : %s", getResources().getString(R.string.trip_status), getResources().getString(R.string.bus_not_started)));
                }else
                {
                    currentStatus.setText(String.format("%s : %s", getResources().getString(R.string.trip_status), getString(R.string.bus_breakdown)));
                }


                tripType.setVisibility(View.GONE);

                totalStudent.setVisibility(View.GONE);

                present.setVisibility(View.GONE);

                absent.setVisibility(View.GONE);

                currentSpeed.setVisibility(View.GONE);

            }
        }

        c.close();

        // The window size is set after show() so the layout is applied to the window that is now
        // displayed.
        dialog.show();


        int displayWidth=getResources().getDisplayMetrics().widthPixels;

        // Half the screen width; on a screen 1080 px wide the dialog is 540 px wide, with content
        // height.
        double newWidth=displayWidth*0.5;

        dialog.getWindow().setLayout((int)newWidth,LinearLayout.LayoutParams.WRAP_CONTENT);



    }

    /**
     * Returning true for the school marker consumes the tap, so no info window or camera move
     * happens. For a bus marker the dialog opens and false is returned, so the map's default click
     * handling also runs. With no OneTimeLogin row nothing opens.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        Cursor loginCursor=db.rawQuery("SELECT * FROM OneTimeLogin",null);
        if(loginCursor.getCount()!=0)
        {
            loginCursor.moveToFirst();

            String school_name=loginCursor.getString(loginCursor.getColumnIndex("school_name"));

            // Titles are matched against the school name, so a bus whose id equals the school name
            // would be treated as the school.
            if(marker.getTitle().equals(school_name))
            {
                loginCursor.close();
                return true;
            }
            else {

                infoPopupDialog(marker.getTitle());


            }
        }

        loginCursor.close();

        return false;
    }




    /**
     * Rebuilds the list and all bus markers from the cached rows whose bus_name contains srcBus.
     * The camera is then fitted to the school and the listed buses.
     */
    void populateBusList(String srcBus)
    {
        // The list views and point list are cleared here, and the map itself is cleared in
        // drawSchoolLocationWithRadius.
        llBusesHolder.removeAllViews();
        LocationList.clear();

        // Must come before any bus marker is added, because it calls mMap.clear().
        drawSchoolLocationWithRadius();

        if (mMap != null)
        {

            Cursor loginCursor=db.rawQuery("SELECT * FROM OneTimeLogin",null);

            double speed_limit=0;
            double school_fence=0;

            double schoolLatitude=0;
            double schoolLongitude=0;

            // If OneTimeLogin has no row, the speed limit, fence and school point all stay 0, so
            // only stopped buses pass the speed check and the distance is measured to 0,0.
            if(loginCursor.getCount()!=0)
            {
                loginCursor.moveToFirst();
                speed_limit=Double.parseDouble(loginCursor.getString(loginCursor.getColumnIndex("speed_limit")));
                school_fence=Double.parseDouble(loginCursor.getString(loginCursor.getColumnIndex("school_fence")));
                String schoolLatLang=loginCursor.getString(loginCursor.getColumnIndex("school_location"));
                schoolLatitude=Double.parseDouble(schoolLatLang.split(",")[0]);
                schoolLongitude=Double.parseDouble(schoolLatLang.split(",")[1]);
                // The school point is added first, so the camera bounds always contain it along
                // with the buses.
                LocationList.add(schoolLatLang.split(",")[0]+","+schoolLatLang.split(",")[1]);
            }

            loginCursor.close();


            // The search text is bound as a parameter and wrapped in % wildcards, so typing "2"
            // matches both "Bus 2" and "Bus 12".
            Cursor c = db.rawQuery("SELECT * FROM bus_coordinates WHERE bus_name LIKE ?", new String[]{"%" + srcBus + "%"});

            if (c.getCount() != 0)
            {
                c.moveToFirst();
                do {

                    String id=c.getString(c.getColumnIndex("id"));
                    String vehicle=c.getString(c.getColumnIndex("bus_name"));
                    String vehicle_number=c.getString(c.getColumnIndex("plate_number"));
                    String driver=c.getString(c.getColumnIndex("driver_name"));
                    String mobile=c.getString(c.getColumnIndex("driver_mobile"));
                    String driver_image=c.getString(c.getColumnIndex("driver_image"));


                    String no_of_students=c.getString(c.getColumnIndex("no_of_students"));

                    String no_of_present=c.getString(c.getColumnIndex("no_of_present"));

                    String no_of_absent=c.getString(c.getColumnIndex("no_of_absent"));

                    String latitude=c.getString(c.getColumnIndex("latitude"));
                    String langitude=c.getString(c.getColumnIndex("langitude"));
                    // A cur_speed that is not numeric throws NumberFormatException, which is not
                    // caught here.
                    double current_speed=Double.parseDouble(c.getString(c.getColumnIndex("cur_speed")));

                    String date=c.getString(c.getColumnIndex("date"));

                    String tripStatus=c.getString(c.getColumnIndex("trip_status"));

                    String busStatus=c.getString(c.getColumnIndex("bus_status"));

                    String bus_id=c.getString(c.getColumnIndex("bus_id"));

                    String trip_type=c.getString(c.getColumnIndex("trip_type"));

                    double lat=Double.parseDouble(latitude);
                    double lang=Double.parseDouble(langitude);

                    // Each listed bus's current coordinates are added for the final camera fit.
                    LocationList.add(latitude+","+langitude);

                    LayoutInflater layoutInflater=getActivity().getLayoutInflater();
                    // Each row is inflated without a parent and appended to llBusesHolder after
                    // its marker has been styled.
                    View bus_item=layoutInflater.inflate(R.layout.item_bus_list,null);

                    // These fields are overwritten for each bus so that markerPosition, called
                    // below, colours this row.
                    llBusDetails=(LinearLayout)bus_item.findViewById(R.id.llBusDetailsHolder);

                    lblHeader=(TextView)bus_item.findViewById(R.id.lblRouteDetailsHeaderInItemBusList);

                    TextView lblBusName=(TextView)bus_item.findViewById(R.id.lblBusNameInItemBusList);
                    TextView lblAttendance=(TextView)bus_item.findViewById(R.id.lblAttendanceInItemBusList);
                    TextView lblDriverNumber=(TextView)bus_item.findViewById(R.id.lblDriverNumberInItemBusList);

                    ImageView img=(ImageView)bus_item.findViewById(R.id.imgDriverPhotoInItemBusList);
                    ImageView imgPhone=(ImageView)bus_item.findViewById(R.id.imgPhoneInItemBusList);

                    LinearLayout llDriverNumber=(LinearLayout)bus_item.findViewById(R.id.linearDriverNumberInItemBusList);

                    // The header reads "driver (plate)".
                    lblHeader.setText(String.format("%s (%s)", driver, vehicle_number));
                    lblBusName.setText(vehicle);

                    // Attendance shows total, present and absent; 30 students with 28 present and
                    // 2 absent reads "30 P:28 A:2".
                    lblAttendance.setText(String.format("%s P:%s A:%s", no_of_students, no_of_present, no_of_absent));
                    lblDriverNumber.setText(mobile);

                    llDriverNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Dialling happens only while isCallingCode is true.
                            if(isCallingCode)
                            {

                                // On API 23 and above CALL_PHONE is checked at runtime. If it is
                                // missing, it is requested with code 101 and this tap does not
                                // dial, so the user must tap again after granting it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {

                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                                {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 101);
                                    return;
                                }
                                else {

                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    // The number is prefixed with "tel:+", so the stored mobile is
                                    // dialled as an international number without its leading plus.
                                    intent.setData(Uri.parse("tel:+" + lblDriverNumber.getText().toString().trim()));
                                    startActivity(intent);
                                }
                                }

                                else
                                {

                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:+" + lblDriverNumber.getText().toString().trim()));
                                startActivity(intent);
                                }

                            }

                        }
                    });


                    Picasso.get().load(Config.DriverUploads+driver_image).placeholder(R.mipmap.default_driver).into(img);


                    Date currentTime=Calendar.getInstance().getTime();

                    String curTime= new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(currentTime);

                    //getting and putting values to database

                    ContentValues contentValues=new ContentValues();
                    // These values are the bus's new position, which will be saved as the
                    // "previous" position for the next poll.
                    contentValues.put("lat",latitude);
                    contentValues.put("lang",langitude);
                    contentValues.put("bus_id",bus_id);
                    contentValues.put("trip_type",trip_type);

                    // Read and Insert the new latitude and langitude into previous_coordinate table ------------------------------------

                    Cursor prevCoordinateCursor=db.rawQuery("SELECT * FROM previous_coordinates WHERE bus_id=? AND trip_type=?",new String[]{bus_id,trip_type});
                    // Reads the last saved position for this bus and trip type, then overwrites it
                    // with the new one so the next poll compares against this poll.
                    if(prevCoordinateCursor.getCount()!=0)
                    {
                        prevCoordinateCursor.moveToFirst();

                        prevLat=prevCoordinateCursor.getString(prevCoordinateCursor.getColumnIndex("lat"));
                        prevLang=prevCoordinateCursor.getString(prevCoordinateCursor.getColumnIndex("lang"));

                        db.update("previous_coordinates",contentValues,"bus_id=? AND trip_type=?",new String[]{bus_id,trip_type});


                    }

                    else{

                        // For a bus with no saved position, the row is inserted and the new
                        // position is used as the previous one, so its marker starts where the bus
                        // is now.
                        db.insert("previous_coordinates",null,contentValues);
                        prevLat=latitude;
                        prevLang=langitude;

                    }

                    prevCoordinateCursor.close();



                    //----------------------------------------------------------------------------------------------------------------------------



                    //Checking Condition---------------------------------------------------------------------------------------------------------

                    Log.e("map",date+" "+curTime+" "+tripStatus);


                    if (prevLat!=latitude && prevLang!=langitude)
                    {

                        // A live trip is one whose row is dated today with trip_status "1". Only
                        // live trips are judged on speed and distance; others are shown grey or as
                        // a breakdown.
                        if (date.equals(curTime) && tripStatus.equals("1"))
                        {
                            Log.e("map",current_speed+" "+speed_limit);

                            //Check the Speed
                            if(current_speed<=speed_limit)
                            {

                                //Calculate school distance in meters
                                float[] results = new float[1];
                                // Gives the distance in metres from the bus to the school, which
                                // is then compared in km. For example, 2500 m is 2.5 km, which
                                // exceeds a fence of 2 and gives a red marker.
                                Location.distanceBetween(lat, lang, schoolLatitude, schoolLongitude, results);

                                // Compared in Kilometer
                                if(results[0]/1000>school_fence) {

                                    //Show Red Marker
                                    markerPosition(prevLat,prevLang,latitude,langitude, id, "red_bus");
                                }
                                else
                                {

                                    // Inside the fence and within the speed limit, bus_status "2"
                                    // gives a breakdown marker and anything else gives green.
                                    if(busStatus.equals("2"))
                                    {
                                        //Show Break Down Marker
                                        markerPosition(prevLat,prevLang,latitude,langitude,id, "break_down_bus");

                                    }

                                    else {
                                        //Show Green Marker
                                        markerPosition(prevLat,prevLang,latitude,langitude,id, "green_bus");

                                    }
                                }
                            }
                            else
                            {
                                //Show Red Marker
                                markerPosition(prevLat,prevLang,latitude,langitude, id, "red_bus");

                            }
                        }

                        else
                        {

                            // Outside a live trip, bus_status "2" still shows a breakdown;
                            // otherwise the bus is grey.
                            if(busStatus.equals("2"))
                            {
                                //Show Break Down Marker
                                markerPosition(prevLat,prevLang,latitude,langitude, id, "break_down_bus");

                            }
                            else
                            {
                                //Show Gray Marker
                                markerPosition(prevLat,prevLang,latitude,langitude, id, "grey_bus");

                            }
                        }

                    }
                    else
                    {
                        //Show Yellow Marker
                        markerPosition(prevLat, prevLang, latitude, langitude, id, "yellow_bus");
                    }



                    llBusesHolder.addView(bus_item);



                    // Runs once, for the first bus drawn. At that point the field builder holds at
                    // least the school and this bus's marker start position.
                    if(isFirstTimeZoom)
                    {
                        zoomMap();
                        isFirstTimeZoom=false;
                    }



                } while (c.moveToNext());


                //fitting the camera to the school and all bus points.

                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                // This builder fits the school plus the current coordinates of every listed bus,
                // not the marker start positions.
                for (int pointIndex = 0; pointIndex < LocationList.size(); pointIndex++) {

                    double pointLat = Double.parseDouble(LocationList.get(pointIndex).split(",")[0]);
                    double pointLng = Double.parseDouble(LocationList.get(pointIndex).split(",")[1]);

                    boundsBuilder.include(new LatLng(pointLat, pointLng));

                }

                // build() needs at least one point; this block is reached only when the query
                // returned a bus, so LocationList has one.
                LatLngBounds bounds = boundsBuilder.build();

                int width=gMapView.getWidth();
                int height=gMapView.getHeight();
                // Padding is 10% of the map view's width; a 1000 px wide map leaves 100 px around
                // the bounds.
                int padding=(int)(width*0.10);

                Log.e("points",width+","+height+","+padding);

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                mMap.animateCamera(cu);



            }

            c.close();




        }
    }


    /**
     * Adds a marker at the previous position, titled with the row id that onMarkerClick passes on,
     * and colours the current list row. Red, green and yellow markers are then animated toward the
     * current position, while breakdown and grey markers stay at the previous position.
     */
    void markerPosition(String prev_lat,String prev_lang,String cur_lat,String cur_langg, String title,String color)
    {

        Marker marker=null;

        if(color.equals("red_bus"))
        {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(prev_lat),Double.parseDouble(prev_lang)))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.red_bus));

            marker= mMap.addMarker(markerOptions);

            // Red shares its border and header colour with breakdown, so the two states look the
            // same in the list.
            llBusDetails.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.red_border));
            lblHeader.setBackgroundColor(getResources().getColor(R.color.red));

            bearingLocation(prev_lat,prev_lang,cur_lat,cur_langg, marker);            
        }

        else if(color.equals("green_bus"))
        {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(prev_lat),Double.parseDouble(prev_lang)))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.green_bus));

            marker=mMap.addMarker(markerOptions);


            llBusDetails.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.green_border));
            lblHeader.setBackgroundColor(getResources().getColor(R.color.green));

            bearingLocation(prev_lat,prev_lang,cur_lat,cur_langg, marker);

        }

        else if (color.equals("break_down_bus"))
        {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(prev_lat),Double.parseDouble(prev_lang)))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.breakdown));


            marker=mMap.addMarker(markerOptions);

            llBusDetails.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.red_border));
            lblHeader.setBackgroundColor(getResources().getColor(R.color.red));


            // The alert sound plays on every poll that draws a breakdown, except while the info
            // dialog is open.
            if(!isPopupShowing) {
                playAlertSound();
            }

        }


        else if (color.equals("grey_bus"))
        {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(prev_lat),Double.parseDouble(prev_lang)))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.gray_bus));

            marker=mMap.addMarker(markerOptions);

            llBusDetails.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.grey_border));
            lblHeader.setBackgroundColor(getResources().getColor(R.color.grey));

        }


        else if(color.equals("yellow_bus"))
        {

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(prev_lat),Double.parseDouble(prev_lang)))
                    .title(title)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.yellow_bus));

            marker= mMap.addMarker(markerOptions);


            llBusDetails.setBackground(ContextCompat.getDrawable(getActivity(),R.drawable.yellow_border));
            lblHeader.setBackgroundColor(getResources().getColor(R.color.yellow));

            bearingLocation(prev_lat,prev_lang,cur_lat,cur_langg, marker);

        }

        // Registered again on every marker, because drawSchoolLocationWithRadius removed the
        // listener before this redraw.
        mMap.setOnMarkerClickListener(this);
        // One short tone on the first marker drawn by this fragment instance.
        if(isFirstTime)
        {
            ToneGenerator toneGen1= new ToneGenerator(AudioManager.STREAM_MUSIC, 1000);
            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP,100);
            isFirstTime=false;

        }
        // Adds the marker's starting position to the field builder that zoomMap uses.
        builder.include(marker.getPosition());

    }

    /**
     * Derives a heading in degrees from the absolute latitude and longitude differences, choosing
     * the quadrant from the signs. From (0,0) to (1,1), atan(1/1) is 45°, giving 45. From (1,0) to
     * (0,1), the second branch gives (90-45)+90, which is 135.
     */
    private float getBearing(LatLng begin, LatLng end) {

        double latDiff = Math.abs(begin.latitude - end.latitude);
        double lngDiff = Math.abs(begin.longitude - end.longitude);
        Log.e("bearing",latDiff+","+lngDiff);

        // movement along a single axis keeps the last bearing
        if (latDiff == 0 || lngDiff == 0) {
            // When either difference is zero, atan would give 0° or 90° regardless of direction,
            // so the previous bearing is returned instead.
            return lastBearing;
        }

        if (begin.latitude < end.latitude && begin.longitude < end.longitude) {
            lastBearing = (float) Math.toDegrees(Math.atan(lngDiff / latDiff));
        } else if (begin.latitude >= end.latitude && begin.longitude < end.longitude) {
            lastBearing = (float) ((90 - Math.toDegrees(Math.atan(lngDiff / latDiff))) + 90);
        } else if (begin.latitude >= end.latitude && begin.longitude >= end.longitude) {
            lastBearing = (float) (Math.toDegrees(Math.atan(lngDiff / latDiff)) + 180);
        } else if (begin.latitude < end.latitude && begin.longitude >= end.longitude) {
            lastBearing = (float) ((90 - Math.toDegrees(Math.atan(lngDiff / latDiff))) + 270);
        }
        return lastBearing;
    }


    /**
     * Animates the marker only when the previous and current points are more than 10 m apart;
     * smaller moves leave it at the previous position with its default rotation.
     */
    void bearingLocation(String prev_lat,String prev_lang,String cur_lat,String cur_langg, final Marker marker)
    {

        float[] results = new float[1];
        Location.distanceBetween(Double.parseDouble(prev_lat), Double.parseDouble(prev_lang), Double.parseDouble(cur_lat), Double.parseDouble(cur_langg), results);

        float distanceInMeters = results[0];

        Log.e("distance",String.valueOf(distanceInMeters));

        if(distanceInMeters>10) {


            douLantitudePre = Double.parseDouble(prev_lat);
            douLangtitudePre = Double.parseDouble(prev_lang);
            oldLocation = new LatLng(douLantitudePre, douLangtitudePre);

            douLantitudeNew = Double.parseDouble(cur_lat);
            douLangtitudeNew = Double.parseDouble(cur_langg);
            newLocation = new LatLng(douLantitudeNew, douLangtitudeNew);

            Log.e("LantLng", oldLocation + " " + newLocation);
            final LatLng from = oldLocation, to = newLocation;

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            // A linear 3-second move, which fits inside the five-second poll interval.
            valueAnimator.setDuration(3000);
            valueAnimator.setInterpolator(new LinearInterpolator());

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    animatedFraction = animation.getAnimatedFraction();

                    // Linear interpolation per frame. At fraction 0.5, moving from latitude 10.0
                    // to 10.2 gives 10.1, and longitude is interpolated the same way.
                    lng = animatedFraction * to.longitude + (1 - animatedFraction) * from.longitude;

                    lat = animatedFraction * to.latitude + (1 - animatedFraction) * from.latitude;

                    LatLng newPos = new LatLng(lat, lng);
                    marker.setPosition(newPos);
                    // Centres the anchor so the rotation pivots around the middle of the icon.
                    marker.setAnchor(0.5f, 0.5f);

                    // The bearing is taken from the start point to the current frame position, so
                    // it stays constant along the straight path.
                    marker.setRotation(getBearing(from,newPos));

                }
            });
            valueAnimator.start();
        }

    }


    /**
     * Plays the raw alert_sound resource through an android.resource URI. The getActivity check
     * skips playback when the fragment is detached, and any exception is only printed.
     */
    public void playAlertSound()
    {
        try
        {


            if(getActivity()!=null) {
                Uri alert = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/alert_sound");
                Ringtone r = RingtoneManager.getRingtone(getActivity(), alert);
                r.play();
            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    void stopSound()
    {
        try
        {

            if(getActivity()!=null) {
                Uri alert = Uri.parse("android.resource://" + getActivity().getPackageName() + "/raw/alert_sound");
                Ringtone r = RingtoneManager.getRingtone(getActivity(), alert);
                if(r.isPlaying())
                {
                    r.stop();
                }

            }



        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fits the field builder's points using the whole screen's pixel size rather than the map
     * view's, with padding of 10% of the screen width.
     */
    void zoomMap()
    {

        LatLngBounds bounds = builder.build();

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        int padding = (int) (width * 0.10);


        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        mMap.animateCamera(cu);
    }





    /**
     * Points stored as "lat,lng" strings, school first and then the buses; rebuilt on every
     * populateBusList call.
     */
    ArrayList<String> LocationList;


    /**
     * Forwards onResume to the MapView, then starts polling. A new Handler is created each time,
     * and calling timedTask.run() fetches at once and schedules the next poll.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(gMapView!=null) {
            gMapView.onResume();
        }

        handler = new Handler();

        timedTask.run();

    }

    /**
     * Removes pending polls so fetching stops while paused. A fetch that has already started still
     * finishes, and its onPostExecute checks isAdded.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(gMapView!=null) {
            gMapView.onPause();
        }

        if (handler != null) {
            handler.removeCallbacks(timedTask);
            handler.removeCallbacksAndMessages(timedTask);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any poll still queued, using the handler from the latest onResume.
        if(handler!=null) {
            handler.removeCallbacks(timedTask);
        }

        if(gMapView!=null) {
            gMapView.onDestroy();
        }
    }

    int bus=0;

    /**
     * Starts a fetch, then re-posts itself every 5000 ms. The fetch is not awaited, so on a slow
     * network several fetches can overlap.
     */
    Runnable timedTask = new Runnable() {
        @Override
        public void run() {


            new getBusCoordinatesFromServer().execute();

                Log.e("handler","running");

            handler.postDelayed(timedTask, 5000);

        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context kept here is used by onMapReady and infoPopupDialog.
        con=context;
    }

    /**
     * Downloads coordinates off the UI thread, then redraws on the UI thread once the download
     * step has returned.
     */
    private class getBusCoordinatesFromServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            getBusCoordinates();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            Cursor cursor=db.rawQuery("SELECT * FROM previous_coordinates",null);

            // On the first run previous_coordinates is empty, so it is seeded from
            // current_coordinates to give the markers a starting point.
            if(cursor.getCount()==0)
            {
                Log.e("Previous Coordinates","EMPTY");
                db.execSQL("INSERT INTO previous_coordinates (bus_id,trip_type,lat,lang) " +
                        "SELECT bus_id,trip_type,lat,lang FROM current_coordinates");
            }

            cursor.close();

            // The fragment may have been detached while the fetch ran, and populateBusList needs
            // getActivity and resources.
            if(isAdded()) {
                // Polls keep the search box's text as the filter.
                populateBusList(edtSearch.getText().toString());
            }
        }
    }
}
