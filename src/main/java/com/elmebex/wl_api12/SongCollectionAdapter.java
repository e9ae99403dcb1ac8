/*
 * Array adapter that turns each row map into a list row showing its title value. getView inflates
 * the layout id given to the constructor, sets the bundled font and a density-scaled padding, and
 * fills the musicName text view from the map's title key.
 */
package com.elmebex.wl_api12;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class SongCollectionAdapter extends ArrayAdapter<HashMap<String, String>> {

    private LayoutInflater mInflater;
    private Context mContext;
    
    private int mResourceId = 0;

    public SongCollectionAdapter(Context context, int layoutResourceId, List<HashMap<String, String>> listItems) {
        // Zero is passed as the base layout because getView inflates mResourceId itself and never
        // calls the base implementation.
        super(context, 0, listItems);
        
        mResourceId = layoutResourceId;
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        Typeface handelFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/handel.ttf");
        
        float densityScale = mContext.getResources().getDisplayMetrics().density;
        // The top and bottom padding are 4 and 3 dp in pixels, for example 8 and 6 at density 2.0;
        // the left padding of 30 is raw pixels.
        int paddingTop = Math.round(4 * densityScale);
        int paddingBottom = Math.round(3 * densityScale);
        
        // convertView is not reused; a new row is inflated on each call.
        View rowView = mInflater.inflate(mResourceId, parent, false);
        
        TextView musicTitle = (TextView)rowView.findViewById(R.id.musicName);
        musicTitle.setTypeface(handelFont);
        musicTitle.setPadding(30, paddingTop, 0, paddingBottom);
        
        HashMap<String, String> map = getItem(position);
        
        musicTitle.setText(map.get("title"));
        
        return rowView;
    }
}
