/*
 * Lets the user browse routes with their bus, driver, stop count and distance, all read from a
 * local SQLite table named routes. When the view is created, a background task downloads the route
 * list for the branch stored in preferences, empties the table and refills it. The route spinner
 * is filled at once from whatever rows the table already holds, and again once the download
 * finishes. Picking a route fills the bus and driver spinners from that route's rows. Picking a
 * bus or driver narrows the other spinner and lays out one card per matching row. The route_id
 * field carries the chosen route from the route listener to populateReport, and the back key
 * returns to HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDistanceFragment extends Fragment {

	/**
	 * In every list built here, position 0 holds a prompt string, so position 0 means nothing is
	 * chosen yet.
	 */
	Spinner spnSelectRoute, spnSelectBus, spnSelectDriver;
	Button btnSubmit;
	LinearLayout llHolder;

	CommonClass cc;
	PreferenceManager pf;

	DatabaseAdapter dbh;
	SQLiteDatabase db;

	/**
	 * Set by the route listener from the first row matching the chosen route name and trip type.
	 * It stays empty until a route is chosen and keeps its old value if no row matches.
	 */
	String route_id = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.route_distance, container, false);

		dbh = new DatabaseAdapter(getActivity());
		// Writable because getRoutes deletes and inserts rows through this same handle.
		db = dbh.getWritableDatabase();
		cc = new CommonClass(getActivity());
		pf = new PreferenceManager(getActivity());

		spnSelectRoute = (Spinner) view.findViewById(R.id.spnSelectRouteInRouteDist);
		spnSelectBus = (Spinner) view.findViewById(R.id.spnSelectBusInRouteDist);
		spnSelectDriver = (Spinner) view.findViewById(R.id.spnSelectDriverInRouteDist);
		btnSubmit = (Button) view.findViewById(R.id.btnSubmitInRouteDist);
		llHolder = (LinearLayout) view.findViewById(R.id.llRouteDetailsHolder);

		// Bus and driver spinners stay hidden until populateReport has shown at least one row.
		spnSelectBus.setVisibility(View.INVISIBLE);
		spnSelectDriver.setVisibility(View.INVISIBLE);

		// The task runs asynchronously, so the next line first shows cached rows from an earlier
		// download; onPostExecute refills the spinner with the fresh data.
		new getRoutesFromServer().execute();
		populateRouteList();

		spnSelectRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The prompt entry is ignored, so the bus and driver lists are only rebuilt for a
				// real route.
				if (!spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route))) {

					// the item is route name + "-" + trip type; the name itself may hold a hyphen
					String[] route = spnSelectRoute.getSelectedItem().toString().split("-(?=[^-]*$)");
					// The split gives exactly the two selection arguments, name and trip type:
					// "North-Line-Drop" becomes "North-Line" and "Drop". Several rows can share a
					// name and trip type, one per bus assignment, but only the first row's
					// route_id is kept.
					Cursor crsr = db.rawQuery("SELECT * FROM routes WHERE route_name=? and trip_type=?", route);
					if (crsr.getCount() != 0) {
						crsr.moveToFirst();
						route_id = crsr.getString(crsr.getColumnIndex("route_id"));
					}
					crsr.close();

					List<String> bus_list = new ArrayList<String>();
					List<String> driver_list = new ArrayList<String>();

					bus_list.add(getResources().getString(R.string.select_bus));
					driver_list.add(getResources().getString(R.string.select_driver));

					// Runs the same query again, this time walking every row. The indexOf checks
					// keep each bus and driver name once, in the order first seen, after the
					// prompt.
					Cursor cursor = db.rawQuery("SELECT * FROM routes where route_name=? and trip_type=?", route);

					if (cursor.getCount() != 0) {
						cursor.moveToFirst();

						do {
							if (bus_list.indexOf(cursor.getString(cursor.getColumnIndex("bus_name"))) == -1) {
								bus_list.add(cursor.getString(cursor.getColumnIndex("bus_name")));
							}
							if (driver_list.indexOf(cursor.getString(cursor.getColumnIndex("driver_name"))) == -1) {
								driver_list.add(cursor.getString(cursor.getColumnIndex("driver_name")));
							}

						} while (cursor.moveToNext());
					}
					cursor.close();

					// Giving both spinners new adapters moves each back to its prompt, clearing
					// any earlier bus or driver choice.
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bus_list);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spnSelectBus.setAdapter(dataAdapter);

					ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, driver_list);
					dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spnSelectDriver.setAdapter(dataAdapter1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		spnSelectBus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Position 0 is the prompt, so nothing happens until a real bus is picked.
				if (spnSelectBus.getSelectedItemPosition() != 0) {

					// The driver list is narrowed to this bus only while no driver is chosen. Once
					// a driver is picked, its list is kept so both filters can be combined.
					if (spnSelectDriver.getSelectedItemPosition() == 0) {
						List<String> driver_list = new ArrayList<String>();
						driver_list.add(getResources().getString(R.string.select_driver));

						String[] route = spnSelectRoute.getSelectedItem().toString().split("-(?=[^-]*$)");
						// Selection arguments are route name, trip type and the chosen bus name.
						Cursor cursor = db.rawQuery("SELECT * FROM routes where route_name=? and trip_type=? and bus_name = ?", new String[] { route[0], route[1], spnSelectBus.getSelectedItem().toString() });

						if (cursor.getCount() != 0) {
							cursor.moveToFirst();

							do {
								if (driver_list.indexOf(cursor.getString(cursor.getColumnIndex("driver_name"))) == -1) {
									driver_list.add(cursor.getString(cursor.getColumnIndex("driver_name")));
								}
							} while (cursor.moveToNext());
						}
						cursor.close();

						ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, driver_list);
						dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spnSelectDriver.setAdapter(dataAdapter1);
					}

					// Redraws the cards using whichever of bus and driver are now chosen.
					populateReport();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		spnSelectDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Mirrors the bus listener with the roles swapped: choosing a driver narrows the
				// bus list only while no bus is chosen.
				if (spnSelectDriver.getSelectedItemPosition() != 0) {

					if (spnSelectBus.getSelectedItemPosition() == 0) {
						List<String> bus_list = new ArrayList<String>();
						bus_list.add(getResources().getString(R.string.select_bus));

						String[] route = spnSelectRoute.getSelectedItem().toString().split("-(?=[^-]*$)");
						// Selection arguments are route name, trip type and the chosen driver
						// name.
						Cursor cursor = db.rawQuery("SELECT * FROM routes where route_name=? and trip_type=? and driver_name=?", new String[] { route[0], route[1], spnSelectDriver.getSelectedItem().toString() });

						if (cursor.getCount() != 0) {
							cursor.moveToFirst();

							do {
								if (bus_list.indexOf(cursor.getString(cursor.getColumnIndex("bus_name"))) == -1) {
									bus_list.add(cursor.getString(cursor.getColumnIndex("bus_name")));
								}
							} while (cursor.moveToNext());
						}
						cursor.close();

						ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bus_list);
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spnSelectBus.setAdapter(dataAdapter);
					}
					populateReport();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// The button asks cc.isOnline for connectivity before building the report.
					if (cc.isOnline()) {
						if (spnSelectRoute.getSelectedItem() != null && !spnSelectRoute.getSelectedItem().toString().equals(getResources().getString(R.string.select_route)) && !spnSelectRoute.getSelectedItem().toString().equals("")) {
							populateReport();
						} else {
							// With no route chosen, the prompt view is flagged with an empty error
							// and red text. The cast relies on simple_spinner_item being a
							// TextView.
							TextView tv = (TextView) spnSelectRoute.getSelectedView();
							tv.setError("");
							tv.setTextColor(Color.RED);
							tv.setText(getResources().getString(R.string.select_route));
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

		return view;
	}

	/**
	 * Clears earlier cards, then picks one of four queries from which spinners are past their
	 * prompt. Each query filters on route_id and adds bus_name or driver_name when chosen. For
	 * example, a route and a driver with the bus left at its prompt takes the third branch.
	 */
	void populateReport() {
		llHolder.removeAllViews();

		String selectQuery = null;
		Cursor cursor;

		if (spnSelectRoute.getSelectedItemPosition() != 0 && spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() == 0) {
			selectQuery = "SELECT * FROM routes WHERE route_id=?";
			cursor = db.rawQuery(selectQuery, new String[] { route_id });
		} else if (spnSelectRoute.getSelectedItemPosition() != 0 && spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() == 0) {
			selectQuery = "SELECT * FROM routes WHERE route_id=? and bus_name=?";
			cursor = db.rawQuery(selectQuery, new String[] { route_id, spnSelectBus.getSelectedItem().toString() });
		} else if (spnSelectRoute.getSelectedItemPosition() != 0 && spnSelectBus.getSelectedItemPosition() == 0 && spnSelectDriver.getSelectedItemPosition() != 0) {
			selectQuery = "SELECT * FROM routes WHERE route_id=? and driver_name=?";
			cursor = db.rawQuery(selectQuery, new String[] { route_id, spnSelectDriver.getSelectedItem().toString() });
		} else if (spnSelectRoute.getSelectedItemPosition() != 0 && spnSelectBus.getSelectedItemPosition() != 0 && spnSelectDriver.getSelectedItemPosition() != 0) {
			selectQuery = "SELECT * FROM routes WHERE route_id=? and driver_name=? and bus_name=?";
			cursor = db.rawQuery(selectQuery, new String[] { route_id, spnSelectDriver.getSelectedItem().toString(), spnSelectBus.getSelectedItem().toString() });
		} else {
			// A route still at its prompt matches no branch, whatever the other two spinners show.
			cursor = null;
		}

		// no route chosen: nothing to show
		if (cursor == null) {
			return;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();

			do {
				// Every column is read as a string, and an empty value is shown as "--" below.
				String route_name = cursor.getString(cursor.getColumnIndex("route_name"));
				String trip_type = cursor.getString(cursor.getColumnIndex("trip_type"));
				String bus_name = cursor.getString(cursor.getColumnIndex("bus_name"));
				String stop_count = cursor.getString(cursor.getColumnIndex("stop_count"));
				String route_distance = cursor.getString(cursor.getColumnIndex("route_distance"));
				String driver_name = cursor.getString(cursor.getColumnIndex("driver_name"));

				// Each matching row gets its own inflated card, which is appended to llHolder in
				// cursor order.
				View childView = getActivity().getLayoutInflater().inflate(R.layout.item_route_distance, null);

				TextView lblRouteName = (TextView) childView.findViewById(R.id.lblRouteNameInRouteDist);
				TextView lblTripType = (TextView) childView.findViewById(R.id.lblTripTypeInRouteDist);
				TextView lblBusName = (TextView) childView.findViewById(R.id.lblBusNameInRouteDist);
				TextView lblStopCount = (TextView) childView.findViewById(R.id.lblStopsInRouteDist);
				TextView lblRouteDist = (TextView) childView.findViewById(R.id.lblDistInRouteDist);
				TextView lblDriverName = (TextView) childView.findViewById(R.id.lblDriverNameInRouteDist);

				if (!route_name.equals("")) {
					lblRouteName.setText(route_name);
				} else {
					lblRouteName.setText("--");
				}

				if (!trip_type.equals("")) {
					lblTripType.setText(trip_type);
				} else {
					lblTripType.setText("--");
				}

				if (!bus_name.equals("")) {
					lblBusName.setText(bus_name);
				} else {
					lblBusName.setText("--");
				}

				if (!driver_name.equals("")) {
					lblDriverName.setText(driver_name);
				} else {
					lblDriverName.setText("--");
				}

				if (!stop_count.equals("")) {
					lblStopCount.setText(stop_count);
				} else {
					lblStopCount.setText("--");
				}

				if (!route_distance.equals("")) {
					// Distance gets a unit suffix: "12.5" is shown as "12.5 KM".
					lblRouteDist.setText(route_distance + " KM");
				} else {
					lblRouteDist.setText("--");
				}

				llHolder.addView(childView);

			} while (cursor.moveToNext());

			// Revealed only after at least one card has been added.
			spnSelectBus.setVisibility(View.VISIBLE);
			spnSelectDriver.setVisibility(View.VISIBLE);

		} else {
			// A query that matches nothing shows an alert instead of cards.
			cc.showAlertWithTitle(getString(R.string.alert), getString(R.string.no_records));
		}
		cursor.close();
	}

	/**
	 * doInBackground does the network call and database writes off the main thread. onPostExecute
	 * runs on the main thread and checks isAdded, so the spinner is not refilled after the
	 * fragment has left its activity.
	 */
	private class getRoutesFromServer extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			getRoutes();
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			if (isAdded()) {
				populateRouteList();
			}
		}

	}

	void getRoutes() {

		// The URL is built from Config.ip, a fixed path and the branch id held in
		// PreferenceManager.
		String url = Config.ip + "GetRouteDetails_api/RoutesListStops/branch_id/" + pf.getBranch_id();

		String jsonStr = new Jsonfunctions().makeServiceCall(url, 1);
		// A null response leaves the table untouched, so the cached routes stay in use.
		if (jsonStr != null) {
			try {
				JSONObject js_parent = new JSONObject(jsonStr);

				// The table is emptied as soon as the reply parses as JSON, before responsecode is
				// checked. A reply with any code other than "1" therefore leaves the table empty.
				db.delete("routes", null, null);

				if (js_parent.getString("responsecode").equals("1")) {
					JSONArray result_arr = js_parent.getJSONArray("result_arr");

					for (int j = 0; j < result_arr.length(); j++) {

						JSONObject jsonobj = result_arr.getJSONObject(j);

						// Entries with an empty route_name are skipped and never stored.
						if (!jsonobj.getString("route_name").equals("")) {
							ContentValues initialValues = new ContentValues();
							initialValues.put("route_id", jsonobj.getString("route_id"));
							initialValues.put("route_name", jsonobj.getString("route_name"));
							// A trip_type of "1" is stored as "Pick Up" and any other value as
							// "Drop". These stored labels are what the route spinner shows after
							// the hyphen and what the queries match on.
							if (jsonobj.getString("trip_type").equals("1")) {
								initialValues.put("trip_type", "Pick Up");
							} else {
								initialValues.put("trip_type", "Drop");
							}
							initialValues.put("start_time", jsonobj.getString("start_time"));
							initialValues.put("end_time", jsonobj.getString("end_time"));
							initialValues.put("stop_count", jsonobj.getString("stop_count"));
							initialValues.put("route_distance", jsonobj.getString("route_distance"));
							initialValues.put("route_bus_ass_id", jsonobj.getString("route_bus_ass_id"));
							initialValues.put("bus_name", jsonobj.getString("bus_name"));
							initialValues.put("driver_name", jsonobj.getString("driver_name"));
							db.insert("routes", null, initialValues);
						}
					}
				}
			} catch (JSONException e) {
				// A parse error partway through the array keeps the rows already inserted.
				e.printStackTrace();
			}
		} else {
			Log.e("ServiceHandler", "Couldn't get any data from the url");
		}
	}

	/**
	 * Builds one entry per table row as name-hyphen-trip type, with no de-duplication, so a route
	 * with several bus rows appears once per row.
	 */
	void populateRouteList() {
		List<String> routes_list = new ArrayList<String>();

		routes_list.add(getResources().getString(R.string.select_route));

		Cursor cursor = db.rawQuery("SELECT * FROM routes", null);

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();

			do {
				routes_list.add(cursor.getString(cursor.getColumnIndex("route_name")) + "-" + cursor.getString(cursor.getColumnIndex("trip_type")));
			} while (cursor.moveToNext());
		}
		cursor.close();

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, routes_list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Setting a new adapter resets the route selection to the prompt.
		spnSelectRoute.setAdapter(dataAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getView() != null && getActivity() != null) {

			// The root view must be focusable and hold focus for its key listener to receive the
			// back key.
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Reacting only on ACTION_UP makes one press trigger a single transaction, and
					// returning true consumes the event so the activity does not handle back as
					// well.
					if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

						FragmentTransaction fragtran = getActivity().getSupportFragmentManager().beginTransaction();
						fragtran.setCustomAnimations(R.anim.slide_out_right, R.anim.slide_in_left);
						HawkeyeFragment frag = new HawkeyeFragment();
						fragtran.replace(R.id.activity_main_content_fragment, frag);
						fragtran.commit();

						return true;
					}
					return false;
				}
			});
		}

	}

}
