/*
 * Lets the user pick the alarm time on three wheels: hours shown as 12, 1 to 11, minutes 00 to 59,
 * and AM/PM. On every resume the wheels start from the stored machine settings. Finishing a scroll
 * marks a change, or closes the screen when canSendCommand fails. The change is only sent when the
 * screen pauses. It then tells AlarmActivity the new time through the app broadcast and sends
 * alarm-on and alarm-time commands to the device.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class AlarmClockPicker extends Activity {
	private Context mContext;
	private BroadcastReceiver mBroadcastReceiver = null;
	private boolean mOnPause = false; // check if this activity's onPause() has been called
	/**
	 * Set by any finished wheel scroll; onPause sends the picked time only when this is true.
	 */
	private boolean mHasChange = false;
	
	private WheelView mHourWheel;
	private WheelView mMinuteWheel;
	private WheelView mAmpmWheel;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_clock_picker);
        
        // get font
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
        
        mContext = this;
        
        // register broadcast receiver
    	mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Handles only close and dialog messages; time and tone updates are left to
				// AlarmActivity's receiver.
				int action = intent.getIntExtra("ACTION", 0);
				
				switch (action) {
					case IntentMessager.ACTION_CLOSE_APP:
						finish();
						break;
					case IntentMessager.ACTION_SHOW_ALERT:
						if (!mOnPause)
							Utilities.showAlert(intent.getStringExtra("ALERT_MSG"), context);
						break;
					case IntentMessager.ACTION_SHOW_SNOOZE_ALERT_DIALOG:
						if (!mOnPause)
							Utilities.showSnoozeAlertDialog(context);
						break;
					case IntentMessager.ACTION_HIDE_ALARM_ALERT_DIALOG:
						if (!mOnPause)
							Utilities.hideAlarmAlertDialog();
						break;
					case IntentMessager.ACTION_SHOW_STOP_ALARM_ALERT_DIALOG:
						if (!mOnPause)
							Utilities.showStopAlarmAlertDialog(context);
						break;
				}
			}
        };
        // register intents we want to receive
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elmebex.wl_api12");
        // Registered until onDestroy, so ACTION_CLOSE_APP closes this screen even while paused;
        // dialogs are shown only when mOnPause is false.
        registerReceiver(mBroadcastReceiver, intentFilter);
        
        // set on background button click listener
        ImageView backgroundButton = (ImageView)findViewById(R.id.backgroundButton);
        backgroundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping outside the wheels closes the picker; onPause then sends the time if a
				// wheel was moved.
				finish();
			}
        });
        
        int textSize = 32;
        // hour
        mHourWheel = (WheelView)findViewById(R.id.hourWheel);
        // Index 0 shows "12", so the wheel index is the hour modulo 12: index 0 means midnight
        // with AM and noon with PM, and index 3 means 3 o'clock.
        String[] hour = { "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
        mHourWheel.setAdapter(new ArrayWheelAdapter<String>(hour));
        
        mHourWheel.setTextSize(textSize);
        mHourWheel.setTypeface(tf);
        
        // minute
        mMinuteWheel = (WheelView)findViewById(R.id.minuteWheel);
        // Two-digit format, so index n shows minute n, e.g. 5 as "05".
        mMinuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        
        mMinuteWheel.setTextSize(textSize);
        mMinuteWheel.setTypeface(tf);
        
        // ampm
        mAmpmWheel = (WheelView)findViewById(R.id.ampmWheel);
        String[] time = { "AM", "PM" };
        mAmpmWheel.setAdapter(new ArrayWheelAdapter<String>(time));
        
        mAmpmWheel.setTextSize(textSize);
        mAmpmWheel.setTypeface(tf);
        
        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// One listener serves all three wheels. If no command can be sent, finishing here
				// still runs onPause, which sends only if an earlier scroll already set
				// mHasChange.
				if (Utilities.canSendCommand(mContext))
					mHasChange = true;
				else
					finish();
			}
		};
		mHourWheel.addScrollingListener(scrolledListener);
		mMinuteWheel.addScrollingListener(scrolledListener);
		mAmpmWheel.addScrollingListener(scrolledListener);
    }
	
	@Override
    protected void onResume() {
    	mOnPause = false;
    	
    	initWithMachineSettings();
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	mOnPause = true;
    	
    	// Sending on pause covers both the background tap and any other way of leaving the screen.
    	if (mHasChange) {
    		setAlarmTime(mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem(), mAmpmWheel.getCurrentItem());
    	}
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// unregister broadcast receiver
    	unregisterReceiver(mBroadcastReceiver);
    	
    	super.onDestroy();
    }
    
    private void initWithMachineSettings() {
    	// get machine settings from shared preferences
    	Gson gson = new Gson();
    	SharedPreferences sharedPref = getSharedPreferences("WLPreferences", MODE_PRIVATE);
    	String machineSettingsString = sharedPref.getString("MACHINE_SETTINGS", "");
    	
    	// check if machine settings is found
    	if (machineSettingsString != null && machineSettingsString.length() > 0) {
    		MachineSettings settings = gson.fromJson(machineSettingsString, MachineSettings.class);
    		
    		int hour = settings.getAlarmHour();
    		int minute = settings.getAlarmMinute();
    		// Splits the stored 24-hour value: hour 15 becomes wheel index 3 with PM, hour 12
    		// becomes index 0 ("12") with PM, and hour 0 stays index 0 with AM.
    		int ampm = 0;
    		if (hour >= 12) {
    			hour -= 12;
    			ampm = 1;
    		}
    		mHourWheel.setCurrentItem(hour);
        	mMinuteWheel.setCurrentItem(minute);
        	mAmpmWheel.setCurrentItem(ampm);
    	}
    }
    
    /**
     * Rebuilds the 24-hour hour as index + ampm * 12: "3" PM gives 3 + 12 = 15, and "12" AM gives
     * 0. It then sends three broadcasts: the label update for AlarmActivity, alarm on (always
     * true, so picking a time switches the alarm on) and the time itself.
     */
    private void setAlarmTime(int hour, int minute, int ampm) {
    	// convert into 24-hour format
    	int hourConverted = hour + ampm * 12;
    	
    	Intent i = new Intent();
    	i.setAction("com.elmebex.wl_api12");
    	i.putExtra("ACTION", IntentMessager.ACTION_SET_ALARM_TIME_TEXT);
    	i.putExtra("HOUR", hourConverted);
    	i.putExtra("MINUTE", minute);
    	sendBroadcast(i);
    	
    	// update alarm on-off
    	Intent alarmOnIntent = new Intent();
    	alarmOnIntent.setAction("com.elmebex.wl_api12.USBAccessoryService");
    	alarmOnIntent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_ON);
    	alarmOnIntent.putExtra("COMMAND_VALUE_1", true);
    	sendBroadcast(alarmOnIntent);
    	
    	// update alarm time
    	Intent alarmTimeIntent = new Intent();
    	alarmTimeIntent.setAction("com.elmebex.wl_api12.USBAccessoryService");
    	alarmTimeIntent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_TIME);
    	alarmTimeIntent.putExtra("COMMAND_VALUE_1", hourConverted);
    	alarmTimeIntent.putExtra("COMMAND_VALUE_2", minute);
    	sendBroadcast(alarmTimeIntent);
    }
}
