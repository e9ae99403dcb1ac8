/*
 * Builds one list row per sleep record. Each item is a map holding a Calendar under "sleep_time",
 * an optional integer list under "graphs" and a minutes string under "total_sleep_time". getView
 * shows the day of month and the upper-case short weekday, in red on Sunday. With graph data it
 * shows total hours and minutes and draws one bar per entry across 280 pixels. Without graph data
 * it removes the sleep time block and the arrow.
 */
package com.elmebex.wl_api12;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class StatisticsAdapter extends ArrayAdapter<HashMap<String, Object>>
{
	private int mResourceId = 0;
	private LayoutInflater mInflater;
	private Context mContext;
	
	public StatisticsAdapter(Context context, int layoutResourceId,  List<HashMap<String, Object>> listItems) 
	{
		// Passes 0 as the layout because getView inflates mResourceId itself.
		super(context, 0, listItems);
		this.mResourceId = layoutResourceId;
		this.mContext = context;		
		this.mInflater = 	(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Inflates a new view on every call and ignores the recycled one, so no row keeps bars from an
	 * earlier item; the font and bitmaps are also loaded on every call.
	 */
	public View getView(int position, View contentView, ViewGroup viewGroup) 
	{		
		//Get the default typeface
		Typeface defaultTypeFace =  Typeface.createFromAsset(mContext.getAssets(),"fonts/handel.ttf");
		
		//Inflate the content view with resource id
		contentView = mInflater.inflate(mResourceId, viewGroup, false);
		
		//Get the day, weekday, hour, minute label, total sleep label
		TextView dayLabel = (TextView) contentView.findViewById(R.id.dayLabel);
		TextView weekdayLabel = (TextView) contentView.findViewById(R.id.weekdayLabel);
		TextView hourLabel = (TextView) contentView.findViewById(R.id.hourLabel);
		TextView hLabel = (TextView) contentView.findViewById(R.id.hLabel);
		TextView minuteLabel = (TextView) contentView.findViewById(R.id.minuteLabel);
		TextView mLabel = (TextView) contentView.findViewById(R.id.mLabel);
		TextView totalSleepLabel = (TextView) contentView.findViewById(R.id.totalSleepLabel);
		
		RelativeLayout graphLayout = (RelativeLayout) contentView.findViewById(R.id.graphLayout);
		
		//Set default typeface
		dayLabel.setTypeface(defaultTypeFace);
		weekdayLabel.setTypeface(defaultTypeFace);
		hourLabel.setTypeface(defaultTypeFace);
		hLabel.setTypeface(defaultTypeFace);
		minuteLabel.setTypeface(defaultTypeFace);
		mLabel.setTypeface(defaultTypeFace);
		totalSleepLabel.setTypeface(defaultTypeFace);
		
		//Get the hash map
		HashMap<String, Object> map = getItem(position);
		
		//Get the sleep time
		Calendar sleepTime = (Calendar) map.get("sleep_time");
		
		//Get the day of month
		int day = sleepTime.get(Calendar.DAY_OF_MONTH);
		
		//Get the weekday
		SimpleDateFormat sdf = new SimpleDateFormat("EEE");
		// "EEE" in the default locale gives the short weekday name, e.g. "Mon" becomes "MON".
		String weekdayInString = sdf.format(sleepTime.getTime()).toUpperCase();
		
		//Get the weekday
		int weekday = sleepTime.get(Calendar.DAY_OF_WEEK);
		
		//If this is a Sunday
		if (weekday == Calendar.SUNDAY)
		{
			// Only Sunday is recolored; other days keep the layout's color because each view is
			// newly inflated.
			weekdayLabel.setTextColor(Color.RED);
		}
											
		//Update the day and weekday label
		dayLabel.setText("" + day);
		weekdayLabel.setText(weekdayInString);
		
		ArrayList<Integer> graphs = (ArrayList<Integer>) map.get("graphs");
		
		if (graphs != null)
		{
			//Get the total sleep time
			int totalSleepTime = Integer.parseInt((String)map.get("total_sleep_time"));
			
			//Update the hour and minute label
			hourLabel.setText("" + totalSleepTime / 60);
			minuteLabel.setText("" + totalSleepTime % 60);
			
			// Array order maps quality values: 1 is deep sleep, 2 light sleep, 3 awake; 0 draws
			// nothing.
			Bitmap[] bitMaps = new Bitmap[]{BitmapFactory.decodeResource(mContext.getResources(), R.drawable.deep_sleep_bar), 
					 						BitmapFactory.decodeResource(mContext.getResources(), R.drawable.light_sleep_bar),
					 						BitmapFactory.decodeResource(mContext.getResources(), R.drawable.awake_bar)};

			int totalGraphDisplayed = graphs.size();
			// Integer width per bar, e.g. 48 entries give 280/48 = 5.83, truncated to 5 px; with
			// an empty list the loop below does not run.
			int imageWidth = (int)(280.0/totalGraphDisplayed);
			int imageHeight = 72;
			
			//Attach graphs to view; a value of 0 leaves a gap
			for (int i = 0; i < totalGraphDisplayed; i++)
			{
				int quality = graphs.get(i);
				
				if (quality > 0)
				{	
					ImageView imageView = new ImageView(mContext);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
					imageView.setLayoutParams(params);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					// Left padding moves the bar to its slot. The view spans from the left edge to
					// the end of the slot, e.g. width 5 and i = 3 give padding 15 and a view 20
					// wide, so the bar covers x 15 to 20. The width and height passed to addView
					// replace the params set above.
					imageView.setPadding(imageWidth * i, 0, 0, 0);
					imageView.setImageBitmap(bitMaps[quality - 1]);
					graphLayout.addView(imageView, (i + 1) * imageWidth, imageHeight);
				}
			}
		}
		else
		{
			// With no graph data, the sleep time block and the arrow are removed from their
			// parents, not just hidden.
			RelativeLayout sleepTimeLayout = (RelativeLayout) contentView.findViewById(R.id.sleepTimeLayout);
			RelativeLayout parent = (RelativeLayout) sleepTimeLayout.getParent();
			parent.removeView(sleepTimeLayout);
			
			ImageView arrow = (ImageView) contentView.findViewById(R.id.arrow);
			parent = (RelativeLayout) arrow.getParent();
			parent.removeView(arrow);
		}

		return contentView;
	}
}
