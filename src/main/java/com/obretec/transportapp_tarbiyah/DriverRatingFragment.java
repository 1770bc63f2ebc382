/*
 * Shows each driver's ratings for speed limit, rash driving and time maintenance for a month
 * picked in a spinner. Submit checks that a real month is chosen and that the device is online,
 * then starts a background task whose getRatings call downloads that month's ratings for the
 * stored branch and division and rewrites the local driver_rating table. Back on the UI thread the
 * task reads that table and binds the rows into a three-column grid. The SQLite table is the only
 * path data takes from the background step to the grid, so the fetch must finish before the query
 * runs. The back key swaps this screen for HawkeyeFragment.
 */
package com.obretec.transportapp_tarbiyah;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.CommonClass;
import com.obretec.transportapp_tarbiyah.commonclass.Config;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;
import com.obretec.transportapp_tarbiyah.libs.CursorRecyclerViewAdapter;
import com.obretec.transportapp_tarbiyah.libs.Jsonfunctions;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverRatingFragment extends Fragment
{
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter adapter;
    Spinner spnMonths;
    Button btnSubmit ;

    /**
     * Opened once in onCreateView and shared by getRatings on the worker thread and by
     * onPostExecute on the UI thread.
     */
    DatabaseAdapter dbh;
    SQLiteDatabase db;
    CommonClass cc;
    PreferenceManager pf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Clears whatever views the container already holds before this layout is inflated into
        // it.
        if (container != null)
            container.removeAllViews();
        View v = inflater.inflate(R.layout.driver_rating, container, false);

        dbh = new DatabaseAdapter(getActivity());
        db = dbh.getWritableDatabase();
        cc = new CommonClass(getActivity());
        pf=new PreferenceManager(getActivity());

        recyclerView = (RecyclerView) v.findViewById(R.id.rvRatings);
        spnMonths = (Spinner) v.findViewById(R.id.spnSelectMonthInRating);
        btnSubmit = (Button) v.findViewById(R.id.btnSubmitInRating);

        MainActivity.changeHeader(getResources().getString(R.string.driver_rating));

        // Sets the order for a click: validate the month, then check connectivity, then start the
        // task; the task is never started without a real month.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // The first entry of the months array is the "select month" prompt
                    if (!spnMonths.getSelectedItem().toString().equals(getResources().getStringArray(R.array.Months)[0]))
                    {
                        if(cc.isOnline())
                            new getRatingsFromServer().execute();
                        else
                            cc.showAlertForInternet();
                    }
                    else
                    {
                        // Marks the spinner itself as the error; this cast works only if the
                        // spinner's item layout is a TextView.
                        TextView t = (TextView) spnMonths.getSelectedView();
                        // An empty error message still shows the error icon on the field.
                        t.setError("");
                        t.setTextColor(Color.RED);
                        t.setText(getResources().getStringArray(R.array.Months)[0]);
                    }
                }
                catch (Exception ex)
                {
                    // Any exception in the handler, such as a failure to start the task, ends here
                    // and shows the slow-internet alert.
                    ex.printStackTrace();
                    cc.showSlowInternetAlert();
                }
            }
        });

        return v;
    }


    /**
     * Runs getRatings off the UI thread and keeps a modal progress dialog up until it finishes.
     */
    private class getRatingsFromServer extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog authProgressDialog;

        @Override
        protected void onPreExecute()
        {
            // The final false makes the dialog non-cancelable, so the user waits for the fetch to
            // end.
            authProgressDialog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.please_wait), true, false);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            getRatings();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Skips all UI work if the fragment has been detached while the fetch ran, since
            // getResources and getContext need an attached fragment.
            if(isAdded())
            {
                authProgressDialog.dismiss();
                // Reads back whatever getRatings left in the table; an error response, an empty
                // result or a failed request all leave it empty and fall to the no-records alert.
                Cursor c = db.rawQuery("SELECT * FROM driver_rating", null);
                if (c.getCount() != 0)
                {
                    // Three columns, so for example seven drivers fill rows of 3, 3 and 1.
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
                    // The cursor passes to the adapter and stays open for binding; it is closed
                    // here only when it is not used.
                    adapter = new RecyclerAdapter(getActivity(),c);
                    recyclerView.setAdapter(adapter);
                    recyclerView.invalidate();
                }
                else
                {
                    c.close();
                    cc.showAlertWithTitle(getResources().getString(R.string.alert), getResources().getString(R.string.no_records));
                }
            }
        }
    }



    /**
     * Binds one driver_rating row per grid cell, reading columns from the cursor it receives.
     */
    public class RecyclerAdapter extends CursorRecyclerViewAdapter<RecyclerAdapter.ViewHolder>
    {
        RecyclerAdapter(Context context, Cursor cursor)
        {
            super(context, cursor);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as a stable id, which holds only while the cursor's row order does
            // not change.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives each row its own view type, so row 4 is never bound
            // into a holder made for row 2; onCreateViewHolder ignores the type and inflates the
            // same layout every time.
            return position;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final Cursor cursor)
        {
            String getDriverName = cursor.getString(cursor.getColumnIndex("name"));
            String getPhoto = cursor.getString(cursor.getColumnIndex("photo"));
            String getSpeed = cursor.getString(cursor.getColumnIndex("speed_limit"));
            String getRashDriving = cursor.getString(cursor.getColumnIndex("rash_driving"));
            String getMaintaince = cursor.getString(cursor.getColumnIndex("time_maitanance"));

            holder.lblName.setText(getDriverName);
            // The three scores are stored as text and must parse as floats, for example "3.5"
            // gives three and a half stars; a null or non-numeric value throws here.
            holder.rbTime.setRating(Float.parseFloat(getMaintaince));
            holder.rbRash.setRating(Float.parseFloat(getRashDriving));
            holder.rbSpeed.setRating(Float.parseFloat(getSpeed));
            // The stored photo value is appended to the upload base path, and the launcher icon
            // shows until the image loads or if loading fails.
            Picasso.get().load(Config.DriverUploads + getPhoto).placeholder(R.mipmap.ic_launcher).into(holder.imgPhoto);

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_driver_rating, parent, false);
            return new ViewHolder(itemView);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView lblName;
            RatingBar rbTime, rbSpeed, rbRash;
            ImageView imgPhoto;

            ViewHolder(View itemView) {
                super(itemView);
                lblName = (TextView) itemView.findViewById(R.id.lblDriverNameInDRItem);
                rbSpeed = (RatingBar) itemView.findViewById(R.id.rbSpeedLimit);
                rbRash = (RatingBar) itemView.findViewById(R.id.rbRashDriving);
                rbTime = (RatingBar) itemView.findViewById(R.id.rbTimeMaintainance);
                imgPhoto = (ImageView) itemView.findViewById(R.id.imgDriverPhotoInDRItem);
            }
        }
    }


    // Fetches the ratings for the selected month and replaces the cached rows in driver_rating
    void getRatings()
    {
        Jsonfunctions sh = new Jsonfunctions();
        // Builds the request path from the spinner's displayed month text and the branch and
        // division ids kept in preferences.
        String url = Config.ip+"DriverList_api/driverMeritSystem/month/" + spnMonths.getSelectedItem().toString()+"/branch_id/"+pf.getBranch_id()+"/division_id/"+pf.getDivision_id();
        String jsonStr = sh.makeServiceCall(url, 1);
        // With no response at all, the table is still emptied below, so old results never show for
        // a failed request.
        if (jsonStr != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // The rows are cleared only after the body parses as JSON and before the response
                // code is checked; if the body is not valid JSON, the old rows stay.
                db.delete("driver_rating", null, null);
                // Only a response code of "1" adds rows; any other code leaves the table empty.
                if (jsonObject.getString("responsecode").equals("1"))
                {
                    JSONArray jsonArray = jsonObject.getJSONArray("result_arr");

                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        JSONObject c = jsonArray.getJSONObject(i);

                        ContentValues cv = new ContentValues();
                        cv.put("driver_id",c.getString("driver_id"));
                        cv.put("name",c.getString("name"));
                        cv.put("photo",c.getString("photo"));
                        cv.put("mobile",c.getString("mobile"));
                        cv.put("speed_limit",c.getString("speed_limit"));
                        cv.put("rash_driving",c.getString("rash_driving"));
                        cv.put("time_maitanance",c.getString("time_maitanance"));
                        // If a later array entry lacks a key, the JSONException stops the loop and
                        // the rows already inserted remain.
                        db.insert("driver_rating", null, cv);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            db.delete("driver_rating", null, null);
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getView() != null && getActivity() != null)
        {
            // The root view must be focusable and focused to receive key events through the
            // listener set below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Acting only on ACTION_UP means one back press replaces the fragment once
                    // rather than on both its down and up events.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.setCustomAnimations(R.anim.slide_out_right,R.anim.slide_in_left);
                        transaction.replace(R.id.activity_main_content_fragment, new HawkeyeFragment());
                        transaction.commit();
                        // Returning true consumes the back press so the activity does not handle
                        // it as well.
                        return true;
                    }
                    else
                        return false;
                }
            });

        }
    }
}
