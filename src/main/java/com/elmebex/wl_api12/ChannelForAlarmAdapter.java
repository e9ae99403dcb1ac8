/*
 * Renders the channel choices for the alarm picker, one inflated row per map whose "channel" entry
 * holds a Channel. A positive channel number is shown as a frequency in MHz. A zero or negative
 * number hides the type label and shows the no-record string. The caller supplies the row layout,
 * and both the typeface and the dp-to-pixel padding are worked out on each getView call.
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

/*
 * Custom radio channel list adapter for choosing the alarm channel
 */
public class ChannelForAlarmAdapter extends ArrayAdapter<HashMap<String, Object>> {
    private Context mContext;
    private LayoutInflater mInflater;
    private int mResourceId = 0;

    public ChannelForAlarmAdapter(Context context, int resourceId,
            List<HashMap<String, Object>> objects) {
        // The 0 resource is never used by ArrayAdapter, because getView below inflates mResourceId
        // directly.
        super(context, 0, objects);
        this.mResourceId = resourceId;
        this.mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        float scale;
        int yPad;

        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/handel.ttf");

        // convert density-independent pixels into pixels for channel type and number
        scale = mContext.getResources().getDisplayMetrics().density;
        // Top and bottom padding in pixels; at density 2.0 the type label gets 6 px top and 4 px
        // bottom, and the number label below gets 8 px and 6 px.
        yPad = Math.round(3 * scale);
        int bottomPad = Math.round(2 * scale);
        View rowView = mInflater.inflate(mResourceId, parent, false);
        TextView typeTextView = (TextView) rowView.findViewById(R.id.channelType);
        TextView channelTextView = (TextView) rowView.findViewById(R.id.channelNumber);

        typeTextView.setTypeface(tf);
        typeTextView.setPadding(0, yPad, 0, bottomPad);

        yPad = Math.round(4 * scale);
        bottomPad = Math.round(3 * scale);
        channelTextView.setTypeface(tf);
        channelTextView.setPadding(0, yPad, 0, bottomPad);

        // The item map must contain a Channel under "channel", or this cast fails.
        Channel channel = (Channel) getItem(position).get("channel");
        int channelNumber = channel.getChannel();
        if (channelNumber > 0) {
            // Tenths of a megahertz to MHz; for example 887 becomes "88.7 MHz".
            double freq = channelNumber * 0.1;
            channelTextView.setText(String.format("%.1f", freq) + " MHz");
        }
        else {
            // Keeps the hidden label's space so empty and filled rows line up.
            typeTextView.setVisibility(View.INVISIBLE);
            channelTextView.setText(R.string.no_record);
        }

        return rowView;
    }
}
