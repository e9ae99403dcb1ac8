/*
 * Lets the user pick one of the saved favourite channels as the alarm tone, reading the
 * CHANNEL_LIST JSON from WLPreferences. A tap sends the USB accessory service a CMD_ALARM_TONE
 * command with the channel's frequency and broadcasts the matching display text. The same tap
 * previews the station with CMD_RADIO_PLAY unless line-in is plugged in. The line-in flag is
 * loaded from MACHINE_SETTINGS in onStart and kept current by ACTION_SET_SOOTHING_MUSIC_MODE
 * broadcasts, and onStop sends CMD_RADIO_STOP every time the screen stops.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioChannelForAlarmActivity extends Activity {

	private Gson mGson = new Gson();
	private ListView mListView;
	private ArrayList<HashMap<String, Object>> mChannelListForListView;
	private BroadcastReceiver mBroadcastReceiver = null;
	private boolean mOnPause = false;
	private Context mContext;
	private ChannelList mChannelList;
	/**
	 * True while line-in is plugged in, and then a tap sets the tone without a radio preview.
	 */
	private boolean mLineInPluggedIn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The font is loaded from the app assets and later applied to the title text.
		Typeface handelFont = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
		setContentView(R.layout.music_radio_channel_for_alarm);
		mContext = this;
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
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
				case IntentMessager.ACTION_SET_SOOTHING_MUSIC_MODE:
					// The extra defaults to false, so a broadcast without it is treated as line-in
					// unplugged.
					mLineInPluggedIn = intent.getBooleanExtra("VALUE_LINE_IN_PLUGGED_IN", false);
					break;
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elmebex.wl_api12");
		// The receiver stays registered from onCreate to onDestroy, so close and line-in
		// broadcasts are still handled while stopped; dialog requests are dropped while paused.
		registerReceiver(mBroadcastReceiver, filter);
		
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setTypeface(handelFont);

		mListView = (ListView) findViewById(R.id.channelListView);
		
		SharedPreferences settings = getSharedPreferences("WLPreferences", MODE_PRIVATE);
		String channelListJson = settings.getString("CHANNEL_LIST", "");
		
		ArrayList<Channel> channels = null;
		// With nothing saved, an empty ArrayList is used directly, and the placeholder list below
		// takes its place.
		if (channelListJson != null && channelListJson.length() > 0) {
			mChannelList = mGson.fromJson(channelListJson, ChannelList.class);
			channels = mChannelList.getChannels();
		} else {
			mChannelList = new ChannelList();
			channels = new ArrayList<Channel>();
		}
						
		mChannelListForListView = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < channels.size(); i++) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("channel", channels.get(i));
			mChannelListForListView.add(hm);
		}
		if (mChannelListForListView.size() == 0) {
			mChannelListForListView = Utilities.getNoRecordList();
		}

		ImageView infoButton = (ImageView) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info screen opens only when Utilities allows a command in INFO_MODE.
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
					Intent infoIntent = new Intent(getApplicationContext(), InfoActivity.class);
					startActivity(infoIntent);
				}
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setListViewContent();
	}

	@Override
	protected void onStart() {
		// Reloading on every start picks up line-in changes saved while this screen was not
		// visible.
		initWithMachineSettings();
		super.onStart();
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
	protected void onStop() {
		// The stop command is sent on every stop, whether or not a preview was started.
		radioStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void initWithMachineSettings() {
		Gson gson = new Gson();
		SharedPreferences sharedPreferences = getSharedPreferences("WLPreferences", MODE_PRIVATE);
		String json = sharedPreferences.getString("MACHINE_SETTINGS", "");
		// Without saved settings, the flag keeps its current value.
		if (json != null && json.length() > 0) {
			MachineSettings machineSettings = gson.fromJson(json, MachineSettings.class);
			mLineInPluggedIn = machineSettings.isLineInPluggedIn();
		}
	}

	private void setListViewContent(){
		ChannelForAlarmAdapter channelAdapter = null;
		// Empty row data falls back to the placeholder list so the adapter always has rows.
		if (mChannelListForListView.size() > 0) {
			channelAdapter = new ChannelForAlarmAdapter(this, R.layout.channel_for_alarm_row, mChannelListForListView);
		} else {
			channelAdapter = new ChannelForAlarmAdapter(this, R.layout.channel_for_alarm_row, Utilities.getNoRecordList());
		}

		if (channelAdapter != null){
			mListView.setAdapter(channelAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mChannelListForListView.size() > 0) {
						int frequency = ((Channel) mChannelListForListView.get(position).get("channel")).getChannel();
						if (frequency > 0) {
							// The alarm tone is set for every positive frequency, while the
							// preview below is optional.
							setAlarmToneByRadio(frequency);
							// Preview the station only when line-in is not in use
							if (!mLineInPluggedIn && Utilities.canSendCommand(mContext, Utilities.OTHER_MODE, false)) {
								radioPlay(frequency);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Sends two broadcasts. The first goes to the accessory service action with CMD_ALARM_TONE,
	 * sub type 0 and the frequency. The second goes on the app action with
	 * ACTION_SET_ALARM_TONE_TEXT and a readable label.
	 */
	private void setAlarmToneByRadio(int frequency) {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_TONE);
		intent.putExtra("COMMAND_SUB_TYPE", 0);
		intent.putExtra("COMMAND_VALUE_FREQUENCY", frequency);
		sendBroadcast(intent);

		Intent toneTextIntent = new Intent();
		toneTextIntent.setAction("com.elmebex.wl_api12");
		toneTextIntent.putExtra("ACTION", IntentMessager.ACTION_SET_ALARM_TONE_TEXT);
		// Frequencies are in tenths, so 1015 * 0.1 formatted to one decimal gives "101.5 MHz".
		// String.format uses the default locale, so the decimal separator can be a comma.
		toneTextIntent.putExtra("TONE_TEXT", String.format("%.1f", frequency * 0.1) + " MHz");
		sendBroadcast(toneTextIntent);					
	}
	
	/**
	 * Asks the accessory service to play the given frequency as a preview.
	 */
	private void radioPlay(int frequency) {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_RADIO_PLAY);
		intent.putExtra("COMMAND_VALUE_FREQUENCY", frequency);
		sendBroadcast(intent);
	}

	/**
	 * Carries only the command type, with no frequency, and is sent from onStop.
	 */
	private void radioStop() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_RADIO_STOP);
		sendBroadcast(intent);
	}

}
