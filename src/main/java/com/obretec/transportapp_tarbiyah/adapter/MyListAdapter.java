/*
 * Builds the rows of a menu list from two parallel lists, one of titles and one of icon resource
 * ids. On the notifications row it shows a badge with the count of gcmMsg rows whose status is 1,
 * read from the local database each time the row is built. A row titled exactly Developed shows a
 * logo block in place of the usual menu layout.
 */
package com.obretec.transportapp_tarbiyah.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.R;

import java.util.List;

@SuppressWarnings("ALL")
public class MyListAdapter extends ArrayAdapter<String>{

	private SQLiteDatabase db;
	private final Activity context;
	private final List<String> text;
	/**
	 * Parallel to text: imageId.get(i) is the icon for text.get(i), so this list needs at least as
	 * many entries as text.
	 */
	private final List<Integer> imageId;
	public MyListAdapter(Activity context, List<String> text, List<Integer> imageId){
		super(context, R.layout.group_row,text);
		this.context = context;
		this.text = text;
		this.imageId = imageId;
		DatabaseAdapter dba = new DatabaseAdapter(context);
		// One writable connection is opened per adapter and kept for every getView call that needs
		// the notification count.
		db = dba.getWritableDatabase();
	}
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("InflateParams")
	public View getView(int position,View view,ViewGroup parent)
	{
		LayoutInflater inflater=context.getLayoutInflater();
		// A fresh row is inflated on every call instead of reusing the view argument. As a result,
		// the notifications row re-runs the query below each time it is drawn.
		View rowView=inflater.inflate(R.layout.group_row, null,true);
		RelativeLayout menuLayout=(RelativeLayout)rowView.findViewById(R.id.rlMenu);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.lblListHeader);
		TextView lblAlertCounter = (TextView)rowView.findViewById(R.id.lblAlertCounter);
		ImageView Image = (ImageView) rowView.findViewById(R.id.imgGroup);
		LinearLayout developedlogo=(LinearLayout) rowView.findViewById(R.id.LLDevelopedLogo);
		Typeface font = Typeface.createFromAsset(context.getAssets(),
				"fonts/ADAM.CG PRO.OTF");
		txtTitle.setText(text.get(position));
		Image.setImageResource(imageId.get(position));
		txtTitle.setTypeface(font);
		txtTitle.setTextSize(20.0f);
		// Matching is by displayed text against the localized string, so the badge follows the
		// title rather than a position. For example, three rows with status 1 show 3, while zero
		// rows hide the badge.
		if(txtTitle.getText().toString().equals(context.getString(R.string.notifications)))
		{
			lblAlertCounter.setVisibility(View.VISIBLE);
			Cursor cu=db.rawQuery("SELECT * FROM gcmMsg WHERE status=1", null);
			if(cu.getCount()!=0){
				lblAlertCounter.setText(String.valueOf(cu.getCount()));
			}
			else
				lblAlertCounter.setVisibility(View.GONE);
			cu.close();
		}
		else{
			lblAlertCounter.setVisibility(View.GONE);
		}
		// Compared with a literal rather than a resource string, so only a title of exactly
		// Developed swaps in the logo.
		if(txtTitle.getText().toString().equals("Developed")){
			developedlogo.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.GONE);
		}else{
			menuLayout.setVisibility(View.VISIBLE);
			developedlogo.setVisibility(View.GONE);
		}
		return rowView;
	}

}
