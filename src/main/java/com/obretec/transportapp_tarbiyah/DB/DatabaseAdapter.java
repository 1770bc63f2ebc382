/*
 * Defines and manages the local SQLite file admin.db, which caches the app's transport data:
 * language, login, push messages, bus positions, routes, attendance, reports, buses, drivers and
 * settings. SQLiteOpenHelper calls onCreate when the file has no schema yet, and onCreate builds
 * every table listed there in one pass. It calls onUpgrade when the stored version is lower than
 * the one given in the constructor. An upgrade does not migrate anything: it drops the tables and
 * rebuilds the empty schema, so all cached rows are discarded.
 */
package com.obretec.transportapp_tarbiyah.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the constructor opens nothing. The file is created or upgraded
 * lazily on the first getWritableDatabase or getReadableDatabase call.
 */
public class DatabaseAdapter extends SQLiteOpenHelper {

	public DatabaseAdapter(Context context) {
		// Version 3 is the schema number stored in the file. Raising it makes the next open run
		// onUpgrade, which wipes and recreates the tables. The null argument selects the default
		// cursor factory.
		super(context, "admin.db", null, 3);
	}
	/**
	 * Runs once, inside the helper's transaction, when admin.db has no schema. Every table gets an
	 * autoincrementing _id key and stores all other values as TEXT, including ids, coordinates,
	 * speeds and dates. An ORDER BY on those columns therefore sorts as text, for example '10'
	 * before '9'. Column names such as langitude and time_maitanance must be spelled exactly this
	 * way in any query.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		 	//Database for Selected language

		db.execSQL("CREATE TABLE language(_id INTEGER PRIMARY KEY AUTOINCREMENT,selected_language TEXT,val TEXT)");
		// Database for  OneTimeLogin
		db.execSQL("CREATE TABLE OneTimeLogin(_id INTEGER PRIMARY KEY AUTOINCREMENT,emp_id TEXT,name TEXT,school_location TEXT,speed_limit TEXT,school_name TEXT,school_fence TEXT)");
		     
		// Database for gcmMsg
		db.execSQL("CREATE TABLE gcmMsg(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,alert_on TEXT,alert_msg TEXT,status TEXT)");
		
		// forgot password 
		db.execSQL("CREATE TABLE ForgotPassword(_id INTEGER PRIMARY KEY AUTOINCREMENT,Email TEXT,Status TEXT)");

		//Bus Coordinates list
		db.execSQL("CREATE TABLE bus_coordinates(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,date TEXT,bus_id TEXT,driver_id TEXT,latitude TEXT,langitude TEXT,cur_speed TEXT,status TEXT,trip_type TEXT,bus_name TEXT,plate_number TEXT,pickup_route_id TEXT,drop_route_id TEXT,driver_name TEXT,driver_mobile TEXT,driver_image TEXT,pickup_route TEXT,drop_route TEXT,trip_status TEXT,bus_status TEXT,no_of_students TEXT,no_of_present TEXT,no_of_absent TEXT)");

		// Database for Routes
		db.execSQL("CREATE TABLE routes(_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id TEXT,route_name TEXT,trip_type TEXT,start_time TEXT,end_time TEXT,route_distance TEXT,bus_name TEXT,driver_name TEXT,route_bus_ass_id TEXT,stop_count TEXT)");

		// Database for Daily Attendance
		db.execSQL("CREATE TABLE daily_attendance(_id INTEGER PRIMARY KEY AUTOINCREMENT,att_id TEXT,att_date TEXT,student_id TEXT,student_name TEXT,photo TEXT,user_type TEXT,driver_name TEXT,in_status TEXT,out_status TEXT,bus_id TEXT,trip_type TEXT,parent_contact TEXT)");

		//Outside student list
		db.execSQL("CREATE TABLE out_attendance_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,student_id TEXT,name TEXT,photo TEXT,student_code TEXT,iqama_number TEXT,trip_type TEXT,bus_name TEXT,driver_name TEXT,in_status TEXT,out_status TEXT)");

		//Database for Classes
		db.execSQL("CREATE TABLE Classes(_id INTEGER PRIMARY KEY AUTOINCREMENT,Class_Id TEXT,Class_Name TEXT)");

		// Database for Section
		db.execSQL("CREATE TABLE sections(_id INTEGER PRIMARY KEY AUTOINCREMENT,section_id TEXT,name TEXT,class_id TEXT)");

		// Database for Students
		db.execSQL("CREATE TABLE Students(_id INTEGER PRIMARY KEY AUTOINCREMENT,Stu_Id TEXT,Stu_Name TEXT,Parent_Id TEXT)");

		//Driver Performance
		db.execSQL("CREATE TABLE DriverPerformance(_id INTEGER PRIMARY KEY AUTOINCREMENT,performance_id TEXT,driver_id TEXT,name TEXT,speed_limit TEXT,rash_driving TEXT,time_maitanance TEXT,attendance TEXT,feedback TEXT)");

		// Driver Performance Evalaution
		db.execSQL("CREATE TABLE DriverPerformanceEvaluaution(_id INTEGER PRIMARY KEY AUTOINCREMENT,performance_id TEXT,reason TEXT,remark TEXT,added_on TEXT)");

		// Student Wait List
		db.execSQL("CREATE TABLE StudentWait(_id INTEGER PRIMARY KEY AUTOINCREMENT,student_id TEXT,in_status TEXT,out_status TEXT,att_date TEXT,student_name TEXT,trip_type TEXT,in_status_time TEXT,out_status_time TEXT,fence_in_time TEXT)");

		//Database for driver rating
		db.execSQL("CREATE TABLE driver_rating(_id INTEGER PRIMARY KEY AUTOINCREMENT,driver_id TEXT,name TEXT,photo TEXT,mobile TEXT,speed_limit TEXT,rash_driving TEXT,time_maitanance TEXT)");

		//Database for stop list
		db.execSQL("CREATE TABLE stop_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,assigned_id TEXT,name TEXT,latitude TEXT,langitude TEXT,assigned_type TEXT,bus_name TEXT,driver_name TEXT,contact_num TEXT)");

		//Database for vehicle distance
		db.execSQL("CREATE TABLE vehicle_distance(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_id TEXT,name TEXT,plate_number TEXT,trip_type TEXT,date TEXT,driver_name TEXT,bus_distance TEXT)");

		//Arrival and departure
		db.execSQL("CREATE TABLE arrival_departure(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_id TEXT,date TEXT,pickup_start_time TEXT,pickup_end_time TEXT,drop_start_time TEXT,drop_end_time TEXT,route_id TEXT,trip_type TEXT,driver_name TEXT,route_name TEXT)");

		// speed report list
		db.execSQL("CREATE TABLE speed_report(_id INTEGER PRIMARY KEY AUTOINCREMENT,cur_speed TEXT,trip_type TEXT,date TEXT,time TEXT,added_on TEXT,bus_name TEXT,route_id TEXT,driver_id TEXT,driver_name TEXT)");

		//bus list details
		db.execSQL("CREATE TABLE bus_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_Id TEXT,name TEXT,bus_type TEXT,plate_number TEXT)");

		//spare bus list details
		db.execSQL("CREATE TABLE spare_bus_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_Id TEXT,name TEXT,bus_type TEXT,plate_number TEXT)");

		//Misbehave student details
		db.execSQL("CREATE TABLE misbehave_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,student_name TEXT,details TEXT,class TEXT,student_roll TEXT,bus_name TEXT,driver_name TEXT)");

		//contract details
		db.execSQL("CREATE TABLE contracts(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,vendor_name TEXT,vendor_email TEXT,contract_date TEXT,vendor_mobile TEXT,busses_provide TEXT,driver_provide TEXT,expiry_date TEXT,addtional_details TEXT,document TEXT)");

		//breakdown list
		db.execSQL("CREATE TABLE breakdown_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,bus_id TEXT,status TEXT,reassigned_bus TEXT,added_on TEXT,name TEXT,plate_number TEXT)");

		//all bus list
		db.execSQL("CREATE TABLE all_bus_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_Id TEXT,name TEXT,bus_type TEXT,chassis_number TEXT,plate_number TEXT,bus_license_upload TEXT,license_expiry_date TEXT,license_renewal_date TEXT,MVPI_upload TEXT,status TEXT,MVPI_expiry_date TEXT)");

		//settings list
		db.execSQL("CREATE TABLE settings(_id INTEGER PRIMARY KEY AUTOINCREMENT,school_name TEXT,system_title TEXT,address TEXT,phone TEXT,school_location TEXT,speed_limit TEXT,school_fence TEXT,attendance_percentage TEXT,weekends TEXT,chat_time TEXT)");

		//fuel management
		db.execSQL("CREATE TABLE fuel_management(_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,date TEXT,driver_id TEXT,amount_given TEXT,amount_spend TEXT,balance TEXT,invoice_doc TEXT,amount_for TEXT,bus_name TEXT,driver_name TEXT)");

		//driver list
		db.execSQL("CREATE TABLE driver_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,driver_id TEXT,name TEXT,photo TEXT,mobile TEXT)");

		//driver attendance
		db.execSQL("CREATE TABLE driver_attendance_report(_id INTEGER PRIMARY KEY AUTOINCREMENT,att_id TEXT,att_date TEXT,emp_id TEXT,in_status TEXT,out_status TEXT,in_time TEXT,out_time TEXT,updated_on TEXT,added_on TEXT)");

		//bus from route
		db.execSQL("CREATE TABLE route_bus_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_Id TEXT,name TEXT,bus_type TEXT)");

		//student list from route
		db.execSQL("CREATE TABLE route_student_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_Id TEXT,student_id TEXT,name TEXT)");

		//Driver Status
		db.execSQL("CREATE TABLE driver_status(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_id TEXT,emp_id TEXT,route_id TEXT,bus_name TEXT,emp_name TEXT,route_name TEXT,trip_type TEXT,pickup_start_time TEXT,pickup_end_time TEXT,drop_start_time TEXT,drop_end_time TEXT,qr_status TEXT,status TEXT,trip_status TEXT,in_att TEXT,out_att TEXT)");

		// OLD LATs AND LONGS
		db.execSQL("CREATE TABLE previous_coordinates(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_id TEXT,trip_type TEXT,cur_speed TEXT,date TEXT,trip_status TEXT,bus_status TEXT,lat TEXT,lang TEXT)");

		// CURRENT LATS AND LANGS
		db.execSQL("CREATE TABLE current_coordinates(_id INTEGER PRIMARY KEY AUTOINCREMENT,bus_id TEXT,trip_type TEXT,cur_speed TEXT,date TEXT,trip_status TEXT,bus_status TEXT,lat TEXT,lang TEXT)");

		//MESSAGE HISTORY OBJECT
		db.execSQL("CREATE TABLE message_history(_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id TEXT,msg_to TEXT,role_type TEXT,msg_type TEXT,comment TEXT,updated_at TEXT)");

	}

	/**
	 * Ignores oldVersion and newVersion, so any version increase, for example 2 to 3, takes the
	 * same drop-and-recreate path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Dropping has to come first because onCreate uses plain CREATE TABLE without IF NOT
		// EXISTS, and it would fail on any table that still exists.
		dropAllTables(db);
		// Rebuilds the current schema on the now-empty file, inside the same upgrade transaction.
		onCreate(db);
	}
	/**
	 * Reads table names from sqlite_master instead of a fixed list, so it also removes tables that
	 * the current onCreate no longer defines.
	 */
	private void dropAllTables(SQLiteDatabase db) {

		// type='table' excludes indexes, views and triggers. The result still includes internal
		// tables such as sqlite_sequence alongside the app's own.
		Cursor tableCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

		// Names are copied into a list before any DROP runs, so the schema does not change while
		// the cursor over sqlite_master is still being read.
		List<String> tables = new ArrayList<String>();

// iterate over the result set, adding every table name to a list
		while (tableCursor.moveToNext())
		{
			// Column 0 is the only selected column, name.
			tables.add(tableCursor.getString(0));
		}

// call DROP TABLE on every table name
		for (String table : tables)
		{

			// Logs each name at error level, so the full table list appears in logcat on every
			// upgrade.
			Log.e("table name",table);
			// sqlite_sequence holds the AUTOINCREMENT counters, and SQLite refuses to drop it.
			// Issuing DROP on it would throw and abort the whole upgrade.
			if(!table.equals("sqlite_sequence"))
				db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		// The cursor can be closed here because every name was already copied into the list before
		// the drops.
		tableCursor.close();

	}

}
