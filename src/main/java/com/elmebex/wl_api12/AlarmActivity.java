/*
 * Shows and edits the alarm settings of a connected device. Each time it resumes, it fills its
 * switches, seek bars and texts from the JSON machine settings saved in shared preferences. User
 * taps and drags become command broadcasts with the action
 * "com.elmebex.wl_api12.USBAccessoryService". A receiver, registered in onCreate and removed in
 * onDestroy, listens on "com.elmebex.wl_api12" for an integer "ACTION" extra, so other screens can
 * close this one, show dialogs or push new alarm values while it sits in the back stack. The
 * mOnPause flag, set in onPause and cleared in onResume, stops dialogs from being shown while it
 * is not in front.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

public class AlarmActivity extends Activity {
	private Context mContext;
	/**
	 * Mirrors the alarm switch on screen; setAlarmSwitchOn keeps it equal to the view's selected
	 * state, so a tap always toggles from what is displayed.
	 */
	private boolean mAlarmOn = false;
	private boolean mSnoozeOn = false;
	private int mAlarmVolumeProgress = 0;
	private int mWakeUpLightBrightnessProgress = 0;
	private ImageView mAlarmSwitch;
	private ImageView mSnoozeSwitch;
	private SeekBar mVolumeBar;
	private SeekBar mBrightnessBar;
	/**
	 * Holds the three clickable rows in the order row1, row3, row6; selectedRow uses the array
	 * index (0, 1, 2), not the layout id, to pick the highlight and the target screen.
	 */
	private RelativeLayout[] mRows;
	private BroadcastReceiver mBroadcastReceiver = null;
	private boolean mOnPause = false; // check if this activity's onPause() has been called
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm);
        
        // get font
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
        
        mContext = this;
    	
        // register broadcast receiver
    	mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every message on the shared app action carries an integer ACTION code; which
				// other extras are read depends on that code, and absent ones fall back to 0,
				// false or null.
				int action = intent.getIntExtra("ACTION", 0);
				
				switch (action) {
					// Handled even while paused, because the receiver stays registered until
					// onDestroy, so a close request also finishes this screen when it is in the
					// back stack.
					case IntentMessager.ACTION_CLOSE_APP:
						finish();
						break;
					case IntentMessager.ACTION_SHOW_ALERT:
						// Dialogs are only shown while this screen is in front; while paused the
						// request is dropped here, whereas text and switch updates below are
						// applied either way.
						if (!mOnPause)
							Utilities.showAlert(intent.getStringExtra("ALERT_MSG"), context);
						break;
					// AlarmClockPicker.setAlarmTime sends this with a 24-hour HOUR;
					// setAlarmTimeText clamps and formats it.
					case IntentMessager.ACTION_SET_ALARM_TIME_TEXT:
						setAlarmTimeText(intent.getIntExtra("HOUR", 0), intent.getIntExtra("MINUTE", 0));
						break;
					case IntentMessager.ACTION_SET_ALARM_TONE_TEXT:
						setAlarmToneText(intent.getStringExtra("TONE_TEXT"));
						break;
					// Mode 1 carries on/off, time, volume and snooze; ACTION_SET_ALARM_MODE_2
					// carries tone and light brightness, and together they cover the fields
					// initWithMachineSettings reads.
					case IntentMessager.ACTION_SET_ALARM_MODE_1:
						setAlarmSwitchOn(intent.getBooleanExtra("ALARM_ON", false));
						setAlarmTimeText(intent.getIntExtra("HOUR", 0), intent.getIntExtra("MINUTE", 0));
						setAlarmVolumeProgress(intent.getIntExtra("VOLUME", 0));
						setSnoozeSwitchOn(intent.getBooleanExtra("SNOOZE_ON", false));
						break;
					case IntentMessager.ACTION_SET_ALARM_MODE_2:
						int alarmMode = intent.getIntExtra("ALARM_MODE", 0);
						// Mode 0 gives the radio frequency in tenths of MHz: RADIO_FREQ 1015 gives
						// 1015 * 0.1 = 101.5, shown as "101.5 MHz".
						if (alarmMode == 0) { // radio
							int frequency = intent.getIntExtra("RADIO_FREQ", 0);
							setAlarmToneText(String.format("%.1f", frequency * 0.1) + " MHz");
						}
						else { // music
							int musicNo = intent.getIntExtra("MUSIC_NO", 0);
							// Clamps the index to 0..6 before looking up the name, so an
							// out-of-range number from the device maps to the first or last entry.
							if (musicNo < 0) musicNo = 0;
							if (musicNo > 6) musicNo = 6;
							setAlarmToneText(getResources().getString(Utilities.getSoothingMusicName(musicNo)));
						}
						
						setWakeUpLightBrightnessProgress(intent.getIntExtra("BRIGHTNESS", 0));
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
        // Only this single action is matched; the kind of message travels in the "ACTION" extra,
        // not in separate intent actions.
        intentFilter.addAction("com.elmebex.wl_api12");
        // Stays registered while other screens are on top, so views here keep updating in the
        // background.
        registerReceiver(mBroadcastReceiver, intentFilter);
        
        int paddingInDp = 2;
        // calculate padding in pixels
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels, rounding to nearest: at density 1.5 this is 2 * 1.5 + 0.5 =
        // 3.5, cast down to 3 px.
        int paddingInPx = (int)(paddingInDp * scale + 0.5f);
        
        // change texts font
        TextView row1TextView = (TextView)findViewById(R.id.row1TextView);
        TextView row2TextView = (TextView)findViewById(R.id.row2TextView);
        TextView row3TextView = (TextView)findViewById(R.id.row3TextView);
        TextView row4TextView = (TextView)findViewById(R.id.row4TextView);
        TextView row5TextView = (TextView)findViewById(R.id.row5TextView);
        TextView row6TextView = (TextView)findViewById(R.id.row6TextView);
        TextView alarmToneTextView = (TextView)findViewById(R.id.alarmToneTextView);
        TextView alarmTimeTextView = (TextView)findViewById(R.id.alarmTimeTextView);
        row1TextView.setTypeface(tf);
        row2TextView.setTypeface(tf);
        row3TextView.setTypeface(tf);
        row4TextView.setTypeface(tf);
        row5TextView.setTypeface(tf);
        row6TextView.setTypeface(tf);
        alarmToneTextView.setTypeface(tf);
        alarmTimeTextView.setTypeface(tf);
        
        // add padding
        row1TextView.setPadding(0, paddingInPx, 0, 0);
        row2TextView.setPadding(0, paddingInPx, 0, 0);
        row3TextView.setPadding(0, paddingInPx, 0, 0);
        row4TextView.setPadding(0, paddingInPx, 0, 0);
        row5TextView.setPadding(0, paddingInPx, 0, 0);
        row6TextView.setPadding(0, paddingInPx, 0, 0);
        alarmToneTextView.setPadding(0, paddingInPx, 0, 0);
        alarmTimeTextView.setPadding(0, paddingInPx, 0, 0);
        
        // get layout objects
        mAlarmSwitch = (ImageView)findViewById(R.id.alarmSwitch);
        mSnoozeSwitch = (ImageView)findViewById(R.id.snoozeSwitch);
        mVolumeBar = (SeekBar)findViewById(R.id.volumeBar);
        mBrightnessBar = (SeekBar)findViewById(R.id.brightnessBar);
        mRows = new RelativeLayout[3];
        mRows[0] = (RelativeLayout)findViewById(R.id.row1);
        mRows[1] = (RelativeLayout)findViewById(R.id.row3);
        mRows[2] = (RelativeLayout)findViewById(R.id.row6);
        
        // set on row click listener
        for (int i = 0; i < mRows.length; ++i) {
        	// Copied into a final local so each anonymous listener captures its own row index.
        	final int row = i;
        	mRows[i].setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			selectedRow(row);
        		}
        	});
        }
        
        // set on Alarm Switch click listener
        mAlarmSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the alarm only needs a connection check, while the snooze switch, info
				// button, bars and first two rows use canSendCommand with INFO_MODE.
				if (Utilities.deviceIsConnected(mContext))
					alarmSwitchHandler();
			}
        });
        
        // set on Snooze Switch click listener
        mSnoozeSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE))
					snoozeSwitchHandler();
			}
        });
        
        // set on info button click listener
        ImageView infoButton = (ImageView)findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
					Intent i = new Intent(getApplicationContext(), InfoActivity.class);
					startActivity(i);
				}
			}
		});
        
        // set up volume bar
        mVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser skips changes made from code by setAlarmVolumeProgress, so values
				// loaded from settings or broadcasts are not echoed back to the device; every step
				// of a drag sends its own command.
				if (fromUser) {
					if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE))
						setAlarmVolume(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // set up brightness bar
        mBrightnessBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Same fromUser filter as the volume bar, so setWakeUpLightBrightnessProgress
				// never triggers a command.
				if (fromUser) {
					if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE))
						setWuLightBrightness(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        ImageView lightButton = (ImageView)findViewById(R.id.lightButton);
        // set on light button click listener
        lightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the light screen without any connection or command check.
				Intent i = new Intent(getApplicationContext(), LightActivity.class);
				startActivity(i);
			}
        });
        
        ImageView musicButton = (ImageView)findViewById(R.id.musicButton);
        // set on music button click listener
        musicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), MusicActivity.class);
				startActivity(i);
			}
        });
    }
    
    @Override
    protected void onResume() {
    	// Cleared before reloading, so dialog requests arriving from now on are shown.
    	mOnPause = false;
    	
    	// Re-reads the stored settings on every return to the front, so changes made while this
    	// screen was hidden appear here.
    	initWithMachineSettings();
    	
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	mOnPause = true;
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// unregister broadcast receiver
    	unregisterReceiver(mBroadcastReceiver);
    	
    	super.onDestroy();
    }
    
    /**
     * Decodes the MACHINE_SETTINGS JSON from the private WLPreferences file and applies it through
     * the same setters the receiver uses, which also resyncs mAlarmOn and mSnoozeOn. An absent or
     * empty entry (default "") leaves every view unchanged.
     */
    private void initWithMachineSettings() {
    	// get machine settings from shared preferences
    	Gson gson = new Gson();
    	SharedPreferences sharedPref = getSharedPreferences("WLPreferences", MODE_PRIVATE);
    	String machineSettingsString = sharedPref.getString("MACHINE_SETTINGS", "");
    	
    	// check if machine settings is found
    	if (machineSettingsString != null && machineSettingsString.length() > 0) {
    		MachineSettings settings = gson.fromJson(machineSettingsString, MachineSettings.class);
    		
    		setAlarmSwitchOn(settings.isAlarmOn());
    		setAlarmTimeText(settings.getAlarmHour(), settings.getAlarmMinute());
    		setAlarmVolumeProgress(settings.getAlarmVolume());
    		setSnoozeSwitchOn(settings.isSnoozeOn());
    		// Same radio rule as in the receiver: a stored frequency of 875 is shown as "87.5
    		// MHz".
    		if (settings.getAlarmMode() == 0) { // radio
        		int radioFrequency = settings.getAlarmRadioFrequency();
        		setAlarmToneText(String.format("%.1f", radioFrequency * 0.1) + " MHz");
        	}
        	else { // music
        		int musicNo = settings.getAlarmMusicNo();
        		setAlarmToneText(getResources().getString(Utilities.getSoothingMusicName(musicNo)));
        	}
        	setWakeUpLightBrightnessProgress(settings.wuLightBrightness);
    	}
    }
    
    /**
     * Highlights the tapped row in dark grey and clears the others, then opens the matching
     * screen. The highlight changes even when the command check fails and no screen opens; row 2
     * opens the sleep tracker with no check.
     */
    private void selectedRow(int row) {
    	// change on-selected row to selected color
    	for (int i = 0; i < mRows.length; ++i) {
    		if (i != row) mRows[i].setBackgroundColor(Color.TRANSPARENT);
    		else mRows[i].setBackgroundColor(Color.DKGRAY);
    	}
    	
    	Intent i = null;
    	switch (row) {
    		case 0:
    			if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE))
    				i = new Intent(getApplicationContext(), AlarmClockPicker.class);
    			break;
    		case 1:
    			if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE))
    				i = new Intent(getApplicationContext(), AlarmToneActivity.class);
    			break;
    		case 2:
    			i = new Intent(getApplicationContext(), SleepTrackerActivity.class);
    			break;
    	}
    	
    	// go to next activity
    	if (i != null)
    		startActivity(i);
    }
    
    /**
     * Flips the cached state, sends it to the device, then redraws the switch at once, without
     * waiting for any reply from the device.
     */
    private void alarmSwitchHandler() {
    	// switch to opposite state
    	mAlarmOn = !mAlarmOn;
    	
    	// send command to the device
    	setAlarmOn(mAlarmOn);
    	
    	// toggle the switch
    	setAlarmSwitchOn(mAlarmOn);
    }
    
    /**
     * Same toggle, send and redraw order as alarmSwitchHandler, for snooze.
     */
    private void snoozeSwitchHandler() {
    	// switch to opposite state
    	mSnoozeOn = !mSnoozeOn;
    	
    	// send command to the device
    	setSnoozeOn(mSnoozeOn);
    	
    	// toggle the switch
    	setSnoozeSwitchOn(mSnoozeOn);
    }
    
    /**
     * Clamps to a valid 24-hour time and renders 12-hour text: hour 0 gives "12:05 AM", 9 gives
     * "9:05 AM", 12 gives "12:05 PM", 13 gives "1:05 PM". Out-of-range input such as hour 30 or
     * minute -4 is pinned to 23 and 0.
     */
    private void setAlarmTimeText(int hour, int minute) {
    	// keep hour 0-23
    	if (hour < 0) hour = 0;
    	if (hour > 23) hour = 23;
    	
    	// keep minute 0-59
    	if (minute < 0) minute = 0;
    	if (minute > 59) minute = 59;
    	
    	// setup minute text (insert 0 at prefix if minute < 10)
    	String minuteText = "";
    	// Pads minutes below ten with a zero, so 7 becomes "07"; the hour is never padded.
    	if (minute < 10)
    		minuteText = "0" + minute;
    	else
    		minuteText += minute;
    	
    	// setup time text
    	String timeText;
    	if (hour == 0)
    		timeText = "12:" + minuteText + " AM";
    	else if (hour < 12)
    		timeText = hour + ":" + minuteText + " AM";
    	else if (hour == 12)
    		timeText = "12:" + minuteText + " PM";
    	else
    		timeText = (hour - 12) + ":" + minuteText + " PM";
    	
    	TextView alarmTimeTextView = (TextView)findViewById(R.id.alarmTimeTextView);
    	alarmTimeTextView.setText(timeText);
    }
    
    private void setAlarmToneText(String text) {
    	TextView alarmToneTextView = (TextView)findViewById(R.id.alarmToneTextView);
    	alarmToneTextView.setText(text);
    }
    
    /**
     * Called both after a user toggle and when settings arrive, so the field always follows the
     * last state shown.
     */
    private void setAlarmSwitchOn(boolean isOn) {
    	// keep the toggle state in step with the shown switch
    	mAlarmOn = isOn;
    	mAlarmSwitch.setSelected(isOn);
    }
    
    private void setSnoozeSwitchOn(boolean isOn) {
    	mSnoozeOn = isOn;
    	mSnoozeSwitch.setSelected(isOn);
    }
    
    /**
     * Setting progress from code reports fromUser as false, so this never sends a device command.
     */
    private void setAlarmVolumeProgress(int progress) {
    	mAlarmVolumeProgress = progress; // remember volume progress
    	mVolumeBar.setProgress(progress);
    }
    
    private void setWakeUpLightBrightnessProgress(int progress) {
    	mWakeUpLightBrightnessProgress = progress;
    	mBrightnessBar.setProgress(progress);
    }
    
    /**
     * Sends the on/off command. Then, if stored settings exist, it resends the stored alarm hour
     * and minute as a second command, so the device gets the time along with the new state.
     * Nothing is written to preferences here.
     */
    private void setAlarmOn(boolean alarmOn) {
    	Intent i = new Intent();
    	i.setAction("com.elmebex.wl_api12.USBAccessoryService");
    	i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_ON);
    	i.putExtra("COMMAND_VALUE_1", alarmOn);
    	sendBroadcast(i);
    	
    	Gson gson = new Gson();
    	SharedPreferences sharedPref = getSharedPreferences("WLPreferences", MODE_PRIVATE);
    	String machineSettingsString = sharedPref.getString("MACHINE_SETTINGS", "");
    	
    	// check if machine settings is found
    	if (machineSettingsString != null && machineSettingsString.length() > 0) {
    		MachineSettings settings = gson.fromJson(machineSettingsString, MachineSettings.class);
    		
    		// update alarm time
        	Intent alarmTimeIntent = new Intent();
        	alarmTimeIntent.setAction("com.elmebex.wl_api12.USBAccessoryService");
        	alarmTimeIntent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_TIME);
        	alarmTimeIntent.putExtra("COMMAND_VALUE_1", settings.getAlarmHour());
        	alarmTimeIntent.putExtra("COMMAND_VALUE_2", settings.getAlarmMinute());
        	sendBroadcast(alarmTimeIntent);
    	}
    }
    
    private void setSnoozeOn(boolean snoozeOn) {
    	Intent i = new Intent();
    	i.setAction("com.elmebex.wl_api12.USBAccessoryService");
    	i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SNOOZE_ON);
    	i.putExtra("COMMAND_VALUE_1", snoozeOn);
    	sendBroadcast(i);
    }
    
    /**
     * Sends the raw seek bar progress, unscaled, as COMMAND_VALUE_1.
     */
    private void setAlarmVolume(int progress) {
    	Intent i = new Intent();
    	i.setAction("com.elmebex.wl_api12.USBAccessoryService");
    	i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_VOLUME);
    	i.putExtra("COMMAND_VALUE_1", progress);
    	sendBroadcast(i);
    }
    
    /**
     * Sends the raw brightness bar progress, unscaled, as COMMAND_VALUE_1.
     */
    private void setWuLightBrightness(int progress) {
    	Intent i = new Intent();
    	i.setAction("com.elmebex.wl_api12.USBAccessoryService");
    	i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_WU_LIGHT_BRIGHTNESS);
    	i.putExtra("COMMAND_VALUE_1", progress);
    	sendBroadcast(i);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        switch(keyCode)
        {
            // Back calls Utilities.quitApp, then still passes the key to super, so the usual back
            // handling also runs.
            case KeyEvent.KEYCODE_BACK:
                Utilities.quitApp(this);
                break;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
