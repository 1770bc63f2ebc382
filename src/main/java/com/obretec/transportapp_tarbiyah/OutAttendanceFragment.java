/*
 * Shows attendance for one bus route and lets staff change it, going through two local SQLite
 * tables. When the view is created, routes for the saved branch are fetched into "routes" and
 * listed in a spinner. Picking a route copies its ids into fields, and Submit fetches that route's
 * attendance for the chosen user type into "out_attendance_list". That table is then rendered as
 * one row view per record. Tapping a row's icons posts status or outbox changes, using the ids
 * from the last route pick and the user type from the last fetch. Each AsyncTask does its network
 * and database work in doInBackground and touches the UI only in onPostExecute.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class OutAttendanceFragment extends Fragment {

	DatabaseAdapter dbh;
	SQLiteDatabase db;
	Spinner spnSelectRoute, spnUserType;
	Button btnSubmit;
	LinearLayout llOutAttendanceHolder;
	CommonClass cc;
	PreferenceManager pf;
	// Only the first attendance fetch shows a progress dialog. Later fetches, such as the refresh
	// after an outbox update, run without one.
	boolean isFirstTime = true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.out_attendance, container, false);

		dbh = new DatabaseAdapter(getActivity());
		// This single writable handle is used on the UI thread and by the background tasks alike.
		db = dbh.getWritableDatabase();
		cc = new CommonClass(getActivity());
		pf = new PreferenceManager(getActivity());


		spnSelectRoute = (Spinner)view.findViewById(R.id.spnSelectRouteInOA);
		spnUserType = (Spinner)view.findViewById(R.id.spnSelectUserTypeInOA);
		btnSubmit = (Button)view.findViewById(R.id.btnSubmitInOA);
		llOutAttendanceHolder = (LinearLayout)view.findViewById(R.id.llOutAttendanceDetailsHolder);

		// The spinner is filled only when this task finishes, in its onPostExecute.
		new getRoutesFromServer().execute();

		spnSelectRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Index 0 is the "select route" placeholder, so selecting it changes nothing. Any
				// other name is looked up in the local routes table, and if two routes share a
				// name, the first row returned is used.
				if(!spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route))){

					Cursor c = db.rawQuery("SELECT * FROM routes WHERE route_name=?", new String[]{spnSelectRoute.getSelectedItem().toString()});
					// If no row matches, route_id, trip_type and route_bus_ass_id keep their
					// previous values.
					if(c.getCount() != 0){
						c.moveToFirst();
						route_id = c.getString(c.getColumnIndex("route_id"));
						trip_type = c.getString(c.getColumnIndex("trip_type"));
						route_bus_ass_id = c.getString(c.getColumnIndex("route_bus_ass_id"));
					}
					c.close();

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (cc.isOnline()) {

						// A fetch starts only when a real route is selected, not the placeholder
						// or an empty entry.
						if (spnSelectRoute.getSelectedItem() != null &&
								!spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route)) &&
								!spnSelectRoute.getSelectedItem().toString().equals(""))
							new getAttendanceDetailsFromServer().execute();
						else {
							// Otherwise the spinner's displayed item is turned into a red error
							// prompt instead of showing a dialog.
							TextView errorText = (TextView)spnSelectRoute.getSelectedView();
							errorText.setError("");
							errorText.setTextColor(Color.RED);//just to highlight that this is an error
							errorText.setText(getResources().getString(R.string.select_route));//changes the selected item text to this
						}

					} else
						cc.showAlertForInternet();

				}catch (Exception e){
					e.printStackTrace();
					cc.showSlowInternetAlert();
				}
			}
		});
		return view;
	}


	// These stay empty until a route is picked or a list is fetched. They are joined into URLs and
	// POST bodies as they are, without encoding.
	String route_id = "", user_type = "";
	String trip_type = "";
    String route_bus_ass_id = "";
	// Runs on a background thread. The user type maps to "1" for the student entry and "2" for
	// anything else, and it is kept in user_type for later update posts. The local table is
	// cleared before responsecode is checked, so a response other than "1" leaves the table empty,
	// and populateOutAttendanceList then shows the no-records alert.
	void getOutAttendanceList(){

		if(spnUserType.getSelectedItem().toString().equalsIgnoreCase(getResources().getString(R.string.student)))
			user_type = "1";
		else
			user_type = "2";

		String url = Config.ip+"Students_api/studentsAttendanceByRoute/route_bus_ass_id/"+route_bus_ass_id+"/user_type/"+user_type;

		Jsonfunctions httpService = new Jsonfunctions();
		String jsonStr = httpService.makeServiceCall(url, 1);

		if (jsonStr != null) {
			try {

				JSONObject jObject = new JSONObject(jsonStr);
				// A JSONException thrown partway through the loop keeps the rows inserted so far,
				// because the table was already cleared.
				db.delete("out_attendance_list", null, null);
				String responsecode = jObject.getString("responsecode");
				if(responsecode.equals("1")) {

					JSONArray resultArray = jObject.getJSONArray("result_arr");
					for(int i = 0; i < resultArray.length(); i++){

						JSONObject obj = resultArray.getJSONObject(i);
						ContentValues cv = new ContentValues();
						cv.put("student_id", obj.getString("student_id"));
						cv.put("name", obj.getString("name"));
						cv.put("photo", obj.getString("photo"));
						cv.put("student_code", obj.getString("student_code"));
						cv.put("iqama_number", obj.getString("student_iqama"));
						cv.put("trip_type", obj.getString("trip_type"));
						cv.put("bus_name", obj.getString("bus_name"));
						cv.put("driver_name", obj.getString("driver_name"));
						cv.put("in_status", obj.getString("in_status"));
						cv.put("out_status", obj.getString("out_status"));
						db.insert("out_attendance_list", null ,cv);

					}
				}


			} catch (JSONException e) {
				e.printStackTrace();

			}

		} else {
			Log.e("ServiceHandler", "Couldn't get any data from the url");

		}

	}
	// Runs on the UI thread after the fetch and rebuilds the whole list from the local table. Each
	// row's listeners capture that row's student_id and name as final copies.
	void populateOutAttendanceList(){

		llOutAttendanceHolder.removeAllViews();

		Cursor c = db.rawQuery("SELECT * FROM out_attendance_list", null);
		if(c.getCount() != 0){

			c.moveToFirst();

			do{
				final View item = getActivity().getLayoutInflater().inflate(R.layout.item_out_attendance, null);

				final String student_id =  c.getString(c.getColumnIndex("student_id"));
				final String name =  c.getString(c.getColumnIndex("name"));


				ImageView imgPhoto = (ImageView)item.findViewById(R.id.imgPhotoContentInOAItem);
				TextView lblStudentName = (TextView)item.findViewById(R.id.lblStudentNameContentInOAItem);
				TextView lblRoll = (TextView)item.findViewById(R.id.lblRollContentInOAItem);
				final TextView lblTripType = (TextView)item.findViewById(R.id.lblTripTypeContentInOAItem);
				TextView lblBusName = (TextView)item.findViewById(R.id.lblBusNameContentInOAItem);
				TextView lblDriverName = (TextView)item.findViewById(R.id.lblDriverNameContentInOAItem);
				final ImageView imgIn = (ImageView)item.findViewById(R.id.imgInContentInOAItem);
				final ImageView imgOUT = (ImageView)item.findViewById(R.id.imgOutContentInOAItem);
				final ImageView imgOutBox = (ImageView)item.findViewById(R.id.imgOutBoxContentInOAItem);


				// The photo URL is Config.Image followed by the stored file name. The launcher
				// icon shows until the image loads.
				Picasso.get().load(Config.Image+c.getString(c.getColumnIndex("photo")))
						.placeholder(R.mipmap.ic_launcher)
						.into(imgPhoto);
				lblStudentName.setText(c.getString(c.getColumnIndex("name")));
				lblRoll.setText(c.getString(c.getColumnIndex("student_code")));
				lblBusName.setText(c.getString(c.getColumnIndex("bus_name")));
				lblDriverName.setText(c.getString(c.getColumnIndex("driver_name")));
				// A trip_type of "1" shows pickup, and any other value shows drop.
				if(c.getString(c.getColumnIndex("trip_type")).equals("1"))
					lblTripType.setText(getResources().getString(R.string.pickup));
				else
					lblTripType.setText(getResources().getString(R.string.drop));

				// "1" means present, "2" absent and "0" not taken. Any other value leaves the icon
				// set by the layout. out_status below follows the same mapping.
				if(c.getString(c.getColumnIndex("in_status")).equals("1")){

					imgIn.setImageResource(R.mipmap.present);
				}
				else if(c.getString(c.getColumnIndex("in_status")).equals("2")){

					imgIn.setImageResource(R.mipmap.absent);
				}
				else if(c.getString(c.getColumnIndex("in_status")).equals("0")){

					imgIn.setImageResource(R.mipmap.ic_att_not_taken);
				}

				if(c.getString(c.getColumnIndex("out_status")).equals("1")){
					imgOUT.setImageResource(R.mipmap.present);
				}
				else if(c.getString(c.getColumnIndex("out_status")).equals("2")){
					imgOUT.setImageResource(R.mipmap.absent);
				}
				else if(c.getString(c.getColumnIndex("out_status")).equals("0")){
					imgOUT.setImageResource(R.mipmap.ic_att_not_taken);
				}
				// Each listener keeps its own nextStatus, starting at 0 whatever icon the row
				// displays. So the first tap always sends present. For example, a row showing
				// absent goes to present on the first tap, absent on the second and not taken on
				// the third, then repeats.
				imgIn.setOnClickListener(new View.OnClickListener() {
					int nextStatus = 0;

					@Override
					public void onClick(View view) {
						Log.e("ImgIN", "clicked");
						if(nextStatus == 0){
							imgIn.setImageResource(R.mipmap.present);
							// Parameters are passed in the order student_id, name, in_status,
							// out_status. Taps on the in icon always send out_status "0".
							new updateAttendanceToServer().execute(student_id, name, "1", "0");
							nextStatus = 1;
						}
						else if(nextStatus == 1){
							imgIn.setImageResource(R.mipmap.absent);
							new updateAttendanceToServer().execute(student_id, name, "2", "0");
							nextStatus = 2;
						}
						else if(nextStatus == 2){
							imgIn.setImageResource(R.mipmap.ic_att_not_taken);
							new updateAttendanceToServer().execute(student_id, name, "0", "0");
							nextStatus = 0;
						}

					}
				});

				// Taps on the out icon send the same value for both statuses ("1","1", then
				// "2","2", then "0","0"). Because updateAttendance posts both fields, an out tap
				// also overwrites the in status on the server.
				imgOUT.setOnClickListener(new View.OnClickListener() {
					int nextStatus = 0;

					@Override
					public void onClick(View view) {
						Log.e("ImgOUT", "clicked");
						if(nextStatus == 0){
							imgOUT.setImageResource(R.mipmap.present);
							new updateAttendanceToServer().execute(student_id, name, "1", "1");
							nextStatus = 1;
						}
						else if(nextStatus == 1){
							imgOUT.setImageResource(R.mipmap.absent);
							new updateAttendanceToServer().execute(student_id, name, "2", "2");
							nextStatus = 2;
						}
						else if(nextStatus == 2){
							imgOUT.setImageResource(R.mipmap.ic_att_not_taken);
							new updateAttendanceToServer().execute(student_id, name, "0", "0");
							nextStatus = 0;
						}

					}
				});

				// A successful outbox update triggers a fresh attendance fetch, which redraws
				// every row and resets each row's tap cycle.
				imgOutBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new updateOutBoxToServer().execute(student_id, name);
					}
				});

				llOutAttendanceHolder.addView(item);

			}while(c.moveToNext());
		}
		else{
			// Also reached after a failed or non-"1" fetch, because getOutAttendanceList clears
			// the table first.
			cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
		}
		c.close();
	}

	// Runs on a background thread with the branch id from preferences. As with the attendance
	// list, the routes table is cleared before responsecode is checked, so a failed reply empties
	// the spinner apart from its placeholder.
	void getRoutes(){

		String url = Config.ip+"GetRouteDetails_api/RoutesListStops/branch_id/"+pf.getBranch_id();

		Jsonfunctions httpService = new Jsonfunctions();
		String jsonStr = httpService.makeServiceCall(url, 1);

		if (jsonStr != null) {
			try {

				JSONObject jObject = new JSONObject(jsonStr);
				db.delete("routes", null, null);
				String responsecode = jObject.getString("responsecode");
				if(responsecode.equals("1")){

					JSONArray resultArray = jObject.getJSONArray("result_arr");

					for(int i=0;i<resultArray.length();i++){

						JSONObject obj = resultArray.getJSONObject(i);

						ContentValues cv = new ContentValues();
						cv.put("route_id", obj.getString("route_id"));
						cv.put("route_name", obj.getString("route_name"));
						cv.put("trip_type", obj.getString("trip_type"));
						cv.put("start_time", obj.getString("start_time"));
						cv.put("end_time", obj.getString("end_time"));
                        cv.put("route_bus_ass_id", obj.getString("route_bus_ass_id"));
                        cv.put("stop_count", obj.getString("stop_count"));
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
	// The placeholder is added first so it sits at index 0, which the selection listener and the
	// Submit check both compare against.
	void populateRouteList(){

		List<String> routeNames = new ArrayList<>();
		routeNames.add(getResources().getString(R.string.select_route));
		Cursor c = db.rawQuery("SELECT * FROM routes", null);
		if(c.getCount() != 0){

			c.moveToFirst();
			do{
				routeNames.add( c.getString(c.getColumnIndex("route_name")));

			}while(c.moveToNext());

		}
		c.close();

		ArrayAdapter<String> a = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, routeNames);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnSelectRoute.setAdapter(a);
	}

	// Returns true only when the server replies with responsecode "1". A null reply, a JSON error
	// or any other exception returns false. student_name appears only in the log line, and the
	// POST body carries trip type, route-bus id, student id and user type.
	boolean updateOutBox(String student_id, String student_name){

		try{
			Log.e("url", "trip_type="+trip_type+"&route_id="+route_id+"&student_id="+student_id+"&student_name="+ URLEncoder.encode(student_name, "UTF-8")+"&user_type="+user_type);
			String jsonStr = cc.sendPostData("Students_api/updateStudentOutbox", "trip_type="+trip_type+"&routebus_ass_id="+route_bus_ass_id+"&student_id="+student_id+"&user_type="+user_type);
			Log.e("jsonStr", jsonStr);
			if (jsonStr != null) {
				try {


					JSONObject jObjectTemp = new JSONObject(jsonStr);
					String responsecode = jObjectTemp.getString("responsecode");
					if(responsecode.equals("1"))
						return true;
					else
						return false;






				} catch (JSONException e) {
					e.printStackTrace();

				}

			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");

			}
		}catch (Exception e){
			e.printStackTrace();
		}


		return false;
	}
	boolean updateAttendance(String student_id, String student_name, String in_status, String out_status){
		// Uses device local time. The English locale keeps the digits ASCII, and the same
		// timestamp is sent as both the in time and the out time.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
		Date currentLocalTime = Calendar.getInstance().getTime();
		String time = sdf.format(currentLocalTime);

		Log.e("TIMING", time);

		try{

			// Both statuses are always posted together, so whichever one the tap did not change is
			// also sent, using the value chosen by the caller.
			String jsonStr = cc.sendPostData("Students_api/updateStudentAttendaceByAdmin",
					"trip_type="+trip_type+"&routebus_ass_id="+route_bus_ass_id+"&student_id="+student_id+"&user_type="+user_type+"&in_status="+in_status+"&out_status="+out_status+"&in_status_time="+time+"&out_status_time="+time);

			if (jsonStr != null) {
				try {

					JSONObject jObjectTemp = new JSONObject(jsonStr);
					String responsecode = jObjectTemp.getString("responsecode");
					// Any JSON or network failure falls through to the final return false.
					return responsecode.equals("1");


				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");

			}
		}catch (Exception e){
			e.printStackTrace();
		}


		return false;
	}

	// Loads the route list behind a dialog that cannot be cancelled. The dialog is dismissed and
	// the spinner filled only when the fragment is still attached.
	private class getRoutesFromServer extends AsyncTask<Void, Void, Void> {

		ProgressDialog authProgressDialog;

		@Override
		protected void onPreExecute() {

			authProgressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.please_wait), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			getRoutes();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (isAdded()) {

				if(authProgressDialog!=null)
					authProgressDialog.dismiss();
				populateRouteList();

			}

		}

	}
	// Fetches the selected route's attendance into the local table, then redraws the list while
	// the fragment is attached.
	private class getAttendanceDetailsFromServer extends AsyncTask<Void, Void, Void> {

		ProgressDialog authProgressDialog;

		@Override
		protected void onPreExecute() {

			// The dialog is created only on the first run, so on later runs authProgressDialog
			// stays null and the null check in onPostExecute skips the dismiss.
			if(isFirstTime) {
				authProgressDialog = ProgressDialog.show(getContext(), "",
						getResources().getString(R.string.please_wait), true, false);
				isFirstTime = false;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			getOutAttendanceList();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (isAdded()) {

				if(authProgressDialog!=null)
					authProgressDialog.dismiss();
				populateOutAttendanceList();


			}

		}

	}
	// Sends one status change. It takes four strings in the order student_id, name, in_status,
	// out_status, and passes them straight to updateAttendance.
	private class updateAttendanceToServer extends AsyncTask<String, Void, Boolean> {

		ProgressDialog authProgressDialog;

		@Override
		protected void onPreExecute() {

			authProgressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.please_wait), true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			return updateAttendance(params[0], params[1], params[2], params[3]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The dialog is dismissed before the attachment check, so it closes even if the
			// fragment has been detached.
			authProgressDialog.dismiss();
			if (isAdded()) {

				if(result)
					Toast.makeText(getContext(), getResources().getString(R.string.attendance_updated), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();

			}

		}

	}
	// Sends an outbox update for one student and, on success, reloads the attendance list so the
	// rows show the server's new state.
	private class updateOutBoxToServer extends AsyncTask<String, Void, Boolean> {

		ProgressDialog authProgressDialog;

		@Override
		protected void onPreExecute() {

			authProgressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.please_wait), true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			return updateOutBox(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {

			authProgressDialog.dismiss();
			if (isAdded()) {

				if(result){
					// Because isFirstTime is already false by now, this reload runs without a
					// progress dialog.
					new getAttendanceDetailsFromServer().execute();
					Toast.makeText(getContext(), getResources().getString(R.string.attendance_updated), Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(getContext(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();

			}

		}

	}
}
