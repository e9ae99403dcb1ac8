/*
 * Shows the saved favourite radio channels as a list, and adds a channel passed in through the
 * launching intent's RADIO_CHANNEL extra. The list is stored as Gson JSON under CHANNEL_LIST in
 * the WLPreferences store. onCreate loads the list, may append a channel and save, then wraps each
 * Channel in a row map for ChannelAdapter. A tap broadcasts the chosen channel and closes the
 * screen, and a long press asks for confirmation and then deletes the channel. A receiver
 * registered in onCreate and released in onDestroy handles app-wide broadcasts, and it shows
 * dialogs only while the activity is not paused.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioChannelActivity extends Activity {
	
	/**
	 * One Gson instance is used both to parse and to write the CHANNEL_LIST JSON.
	 */
	private Gson mGson = new Gson();
	private ListView mListView;
	/**
	 * Each row is a map holding its Channel under the key "channel", and rows are built in the
	 * same order as mChannelList. That shared order lets a row position delete from both lists.
	 */
	private ArrayList<HashMap<String, Object>> mChannelListForListView;
	private ChannelAdapter mChannelAdapter;
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Set in onPause and cleared in onResume, so the receiver does not open alert dialogs while
	 * the screen is in the background.
	 */
	private boolean mOnPause = false;
	private Context mContext;
	private ChannelList mChannelList;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_radio_channel);
		mContext = this;
		
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The default 0 matches no case, so broadcasts without an ACTION extra are
				// ignored.
				int actionId = intent.getIntExtra("ACTION", 0);
				switch(actionId) {
				case IntentMessager.ACTION_CLOSE_APP:
					finish();
					break;
				case IntentMessager.ACTION_SHOW_ALERT:
					if (!mOnPause) {
						Utilities.showAlert(intent.getStringExtra("ALERT_MSG"), context);
					}
					break;
				case IntentMessager.ACTION_SHOW_SNOOZE_ALERT_DIALOG:
					if (!mOnPause) {
						Utilities.showSnoozeAlertDialog(context);			
					}
					break;
				case IntentMessager.ACTION_HIDE_ALARM_ALERT_DIALOG:
					if (!mOnPause) {
						Utilities.hideAlarmAlertDialog();			
					}
					break;
				case IntentMessager.ACTION_SHOW_STOP_ALARM_ALERT_DIALOG:
					if (!mOnPause) {
						Utilities.showStopAlarmAlertDialog(context);			
					}
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		// setRadioChannel sends on this same action, so its own broadcast also arrives here; the
		// switch has no case for ACTION_SET_RADIO_CHANNEL and skips it.
		filter.addAction("com.elmebex.wl_api12");
		registerReceiver(mBroadcastReceiver, filter);
				
		mListView = (ListView) findViewById(R.id.channelListView);
				
		SharedPreferences settings = getSharedPreferences("WLPreferences", MODE_PRIVATE);
		String channelListJson = settings.getString("CHANNEL_LIST", "");
		
		ArrayList<Channel> channels = null;
		// An empty string is the default when nothing was saved, and it means a fresh ChannelList
		// is used instead of parsing.
		if (channelListJson != null && channelListJson.length() > 0) {
			mChannelList = mGson.fromJson(channelListJson, ChannelList.class);
			channels = mChannelList.getChannels();
		} else {
			mChannelList = new ChannelList();
			channels = mChannelList.getChannels();
		}
		
		// Only a positive extra asks for a channel to be added; the default 0 skips this step.
		int newChannelNumber = getIntent().getIntExtra("RADIO_CHANNEL", 0);
		if (newChannelNumber > 0) {
			boolean recordExist = false;
			// Duplicates are detected by channel number; on a match the user is alerted and
			// nothing is added.
			for(int i = 0; i < channels.size(); i++) {
				Channel channel = channels.get(i);				
				if (newChannelNumber == channel.getChannel()) {
					recordExist = true;
					Utilities.showAlert(getResources().getString(R.string.this_channel_already_exists), mContext);
					break;
				}
			}
			
			if (!recordExist){
				Channel channel = new Channel(newChannelNumber);
				mChannelList.addChannel(channel);
			}
			// The list is saved even when the channel already existed, which rewrites the same
			// JSON.
			saveChannelList(mChannelList);
		}
						
		mChannelListForListView = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < channels.size(); i++) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("channel", channels.get(i));
			mChannelListForListView.add(hm);
		}
		// With no channels, the placeholder list from Utilities is shown instead of an empty view.
		if (mChannelListForListView.size() == 0) {
			mChannelListForListView = Utilities.getNoRecordList();
		}
		
		ImageView backgroundButton = (ImageView) findViewById(R.id.backgroundButton);
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setListViewContent();
	}

	@Override
	protected void onResume() {
		mOnPause = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		mOnPause = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void saveChannelList(ChannelList channelList) {
		if (channelList != null) {
			SharedPreferences settings = getSharedPreferences("WLPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			String gsonString = mGson.toJson(channelList);
			editor.putString("CHANNEL_LIST", gsonString);
			// commit writes synchronously, so the JSON is stored before this method returns.
			editor.commit();	
		}
	}
	
	private void setListViewContent(){
		mChannelAdapter = new ChannelAdapter(this, R.layout.channel_row, mChannelListForListView);
		
		if (mChannelAdapter != null){
			mListView.setAdapter(mChannelAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mChannelListForListView.size() > 0) {
						if (Utilities.canSendCommand(mContext)) {
							// The channel is broadcast only if Utilities allows a command now, but
							// the screen closes either way.
							int frequency = ((Channel) mChannelListForListView.get(position).get("channel")).getChannel();
							if (frequency > 0) {
								setRadioChannel(frequency);
							}
						}
						finish();
					}
				}				
			});
			
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					if (mChannelListForListView.size() > 0) {
						// Stored values are in tenths, so a stored 1015 appears as 101.5 in the
						// delete prompt.
						float frequency = ((Channel) mChannelListForListView.get(position).get("channel")).getChannel() / 10F;
						if (frequency > 0) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
							alertDialog.setTitle(R.string.message);
							alertDialog.setMessage(getResources().getString(R.string.are_you_sure_to_delete_channel) + " " + frequency);
							// Copied into a final local so the dialog listener can still use it
							// after this callback returns.
							final int selectedPosition = position;
							DialogInterface.OnClickListener btnOnClick = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										deleteFromFavourite(selectedPosition);								
									} 
								}
							};
							alertDialog.setPositiveButton(R.string.yes, btnOnClick);
							alertDialog.setNegativeButton(R.string.no, btnOnClick);
							alertDialog.show();
						}
					}
					// Returning true consumes the long press, so the normal click handler does not
					// also fire.
					return true;
				}
				
			});		
		}
	}
	
	/**
	 * Broadcasts ACTION_SET_RADIO_CHANNEL with the channel number on the app's shared action.
	 */
	private void setRadioChannel(int radioChannel) {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_RADIO_CHANNEL);
		intent.putExtra("RADIO_CHANNEL", radioChannel);
		sendBroadcast(intent);
	}
		
	/**
	 * Removes the same index from the stored list and from the row list, refreshes the adapter and
	 * saves. It closes the screen once the last channel is gone, and it depends on both lists
	 * keeping the same order.
	 */
	private void deleteFromFavourite(int position) {
		mChannelList.removeChannel(position);
		mChannelListForListView.remove(position);
		mChannelAdapter.notifyDataSetChanged();
		saveChannelList(mChannelList);
		if (mChannelListForListView.size() == 0) {
			finish();
		}
	}
	
}
