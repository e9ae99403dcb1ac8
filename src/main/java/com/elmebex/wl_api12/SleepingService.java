/*
 * Runs as a foreground service that tracks sleep from accelerometer movement, driven by broadcast
 * commands to start, pause, resume and stop. Each sample is compared with the previous one, and
 * the movement is tallied into five counters that are written to SleepDatabase as a detail record
 * every five minutes and then cleared. A Handler repeats updateTimeLeft every 30 seconds to work
 * out the alarm and early-alarm times from the saved machine settings and broadcast them as JSON.
 * When movement shows light sleep after the early alarm time, a single trigger-alarm broadcast is
 * sent to the USB accessory side. The session start time and record id are kept in the
 * WLPreferences file so that saving and stopping measure elapsed time from the same start.
 */
package com.elmebex.wl_api12;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The SleepingService class receives sleep tracking actions through Broadcast
 * and records accelerometer movement while sleeping.
 * 
 */
public class SleepingService extends Service implements SensorEventListener {
	/**
	 * Action string for the start, pause, resume and stop commands; the int extra under ACTION
	 * picks which one.
	 */
	public static final String ACTION_FILTER = "com.elmebex.wl_api12.SleepingService";
	public static final String ACTION = "ACTION";
	public static final int ACTION_START = 1;
	public static final int ACTION_PAUSE = 2;
	public static final int ACTION_RESUME = 3;
	public static final int ACTION_STOP = 4;
	/**
	 * Extra carrying the number of minutes before the alarm during which an early wake-up is
	 * allowed.
	 */
	public static final String VALUE_WAKE_UP_DURATION = "VALUE_WAKE_UP_DURATION";

	/**
	 * Static so other classes can read the tracker state; start proceeds only when both are false,
	 * pause sets sIsPausing, and stop clears both.
	 */
	public static boolean sIsSleeping = false;
	public static boolean sIsPausing = false;

	private Handler updateTimeLeftHandler = new Handler();

	private Configuration mUserConfig;
	private SleepDatabase mSleepDatabase;

	private SensorManager sensorManager;
	/**
	 * Number of samples seen; it starts at -1 so the first sample only becomes the baseline for
	 * the next comparison.
	 */
	private int mCount = -1;
	private Calendar mAlarmTime;
	private Calendar mEarlyAlarmTime;
	private boolean mTriggeredAlarm = false;

	/**
	 * Index 0 counts all samples since the last save; indexes 1 to 4 count samples whose movement
	 * exceeded increasingly high thresholds, as computed in saveData.
	 */
	private int[] mSleepTrackingData = new int[5];

	private long mStartTimeInMillisecond;
	/**
	 * Number of whole five-minute windows elapsed since mStartTimeInMillisecond, as of the last
	 * save.
	 */
	private int mTimeCounter = 0;

	/**
	 * Previous accelerometer reading, used as the baseline for the next movement value.
	 */
	float x1 = 0;
	float y1 = 0;
	float z1 = 0;

	private BroadcastReceiver mBroadcastReceiver = null;

	private int mWakeUpDuration;
	private int mSleepId;

	private Gson mGson = new Gson();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.mUserConfig = new Configuration();
		Settings.System.getConfiguration(getContentResolver(), this.mUserConfig);
		this.mSleepDatabase = new SleepDatabase(this);

		this.mBroadcastReceiver = new BroadcastReceiver() {
			@Override
	        public void onReceive(Context context, Intent intent) {
				// Commands for this service; ACTION_START also reads the wake-up duration, which
				// defaults to 0 minutes.
				if (intent.getAction().equals(ACTION_FILTER)) {
					int action = intent.getIntExtra(ACTION, 0);
					switch(action) {
						case ACTION_START:
							mWakeUpDuration = intent.getIntExtra(VALUE_WAKE_UP_DURATION, 0);
							SleepingService.this.startSleepTracker();
							break;
						case ACTION_PAUSE:
							SleepingService.this.pauseSleepTracker();
							break;
						case ACTION_RESUME:
							SleepingService.this.resumeSleepTracker();
							break;
						case ACTION_STOP:
							SleepingService.this.stopSleepTracker();
							break;
					}
				} else if (intent.getAction().equals("com.elmebex.wl_api12")) {
					int action = intent.getIntExtra(ACTION, 0);
					switch(action) {
					case IntentMessager.ACTION_SET_ALARM_MODE_1:
						SleepingService.this.updateTimeLeft();
						break;
					}
				} 
            }   
	  	};	  	

        IntentFilter filter = new IntentFilter();  
        filter.addAction(ACTION_FILTER);  
        filter.addAction("com.elmebex.wl_api12");  
        // From API 33 a dynamically registered receiver must state its export flag; here it is not
        // exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	this.registerReceiver(this.mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	this.registerReceiver(this.mBroadcastReceiver, filter);
        }
        
        // Foreground Service
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Running in the foreground with notification id 1 keeps the service and its sensor
		// listener alive while the screen is off.
		this.startForeground(1, notification);
    }

	@Override
	public void onDestroy() {
		// Removes the receiver, the sensor listener and the pending timer so that no callback
		// reaches a destroyed service.
		this.unregisterReceiver(this.mBroadcastReceiver);
		if (this.sensorManager != null)
			this.sensorManager.unregisterListener(this);
		updateTimeLeftHandler.removeCallbacks(updateTimeLeftTimer);

		super.onDestroy();
	}

	private void startSleepTracker() {
		// A second start while sleeping or paused is ignored, so an ongoing session is not reset.
		if ((!sIsSleeping) && (!sIsPausing)) {
			this.mCount = -1;
			this.mTimeCounter = 0;
			this.mEarlyAlarmTime = null;
			this.mTriggeredAlarm = false;
			
			this.initSleepTrackingData();
			
			this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			this.sensorManager.registerListener(this, 
					this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_NORMAL);
			
			String currentTime = getCurrentTime();
			
			// The first ten characters are the "yyyy-MM-dd" date, so deletion is keyed by day
			// before a new record is added with the full timestamp.
			this.mSleepDatabase.deleteSleepRecord(currentTime.substring(0, 10));
			// The returned row id becomes the session id used for every detail record and for the
			// stop broadcast.
			this.mSleepId = (int) this.mSleepDatabase.addSleepRecord(currentTime);
			Log.v("Sleeping Sleep ID", "" + this.mSleepId);
			
			SharedPreferences settings = this.getSharedPreferences("WLPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// Stored so that stopSleepTracker and saveDataToDatabase compute elapsed time from the
			// same start.
			editor.putString("SLEEP_TIME", currentTime);
			editor.putInt("SLEEP_ID", this.mSleepId);
			editor.commit();
			
			// Base for the five-minute save windows in onSensorChanged.
			this.mStartTimeInMillisecond = getCurrentTimeInMillisecond();
			
			this.startTimer();
			
			sIsSleeping = true;
		}
	}
	
	private void pauseSleepTracker() {		
		// Counts gathered so far are dropped; the sensor stays registered, but onSensorChanged
		// ignores samples while sIsSleeping is false.
		this.initSleepTrackingData();
		sIsSleeping = false;
		sIsPausing = true;
	}
	
	private void resumeSleepTracker() {	
		
		// Restarts the alarm-time updates and lets samples be counted again.
		this.startTimer();
		sIsSleeping = true;
		sIsPausing = false;
	}

	private void stopSleepTracker() {		
		// Start time and id are read from preferences rather than from fields.
		SharedPreferences settings = this.getSharedPreferences("WLPreferences", MODE_PRIVATE);
		String sleepTimeInString = settings.getString("SLEEP_TIME", "");
		int sleepId = settings.getInt("SLEEP_ID", 0);
		String currentTimeInString = getCurrentTime();
		
		Calendar sleepTime = Calendar.getInstance(mUserConfig.locale);
		Calendar currentTime = Calendar.getInstance(mUserConfig.locale);
		
		{
			Date sleepTimeInDate = null;
			Date currentTimeInDate = null;
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        
	        try {
	        	sleepTimeInDate = formatter.parse(sleepTimeInString);
	        	currentTimeInDate = formatter.parse(currentTimeInString);
	        	sleepTime.setTime(sleepTimeInDate);
	        	currentTime.setTime(currentTimeInDate);
	        } catch (Exception e) {
	        	Log.e("Exception", e.toString());
	        	sleepTime = null;
	        }
		}
		
		if ((sleepTime != null) && (currentTime != null)) {
			// Whole minutes between start and now, truncated.
			int totalTime = (int) ((currentTime.getTimeInMillis() - sleepTime.getTimeInMillis()) / (60 * 1000));
			
			int count = 0;
			Cursor cursor = this.mSleepDatabase.getSleepDetailRecordCount(sleepId);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
				}
				cursor.close();
			}
			
			// Each detail record covers five minutes, so duration is records times 5 plus the
			// leftover minutes of the unfinished window; for example, 7 records and 37 elapsed
			// minutes give 35 + 2 = 37.
			int duration = (count * 5) + (totalTime % 5);
			this.mSleepDatabase.updateSleepRecord(sleepId, currentTimeInString, duration, 1);
		}
		
		if (this.sensorManager != null)
			this.sensorManager.unregisterListener(this);
		updateTimeLeftHandler.removeCallbacks(updateTimeLeftTimer);
		this.initSleepTrackingData();
		sIsSleeping = false;
		sIsPausing = false;
		
		{
			// Tells the rest of the app that the session ended and which record holds it.
			Intent intent = new Intent();
			intent.setAction("com.elmebex.wl_api12");
			intent.putExtra(ACTION, IntentMessager.ACTION_SLEEP_TRACKER_IS_STOP);
			intent.putExtra("VALUE_SLEEP_ID", this.mSleepId);
			this.sendBroadcast(intent);
		}
	}
	
	/**
	 * Reposts itself every 30 seconds until removeCallbacks runs in stopSleepTracker or onDestroy.
	 */
	private Runnable updateTimeLeftTimer = new Runnable() {
		public void run() {
			SleepingService.this.updateTimeLeft();		   
		    updateTimeLeftHandler.postDelayed(this, 30000);			
		}
	};
	
	private void startTimer() {
		// Broadcasts immediately so listeners need not wait 30 seconds for the first update.
		this.updateTimeLeft();
		
		updateTimeLeftHandler.postDelayed(updateTimeLeftTimer, 30000);
	}
	
	private void updateTimeLeft() {
		SharedPreferences settings = this.getSharedPreferences("WLPreferences", MODE_PRIVATE);
		// Without saved machine settings, or with the alarm off, an empty string is broadcast as
		// the alarm times.
		String jsonSettings = settings.getString("MACHINE_SETTINGS", "");
		String jsonAlarmTimes = "";
		
		Calendar currentTime = Calendar.getInstance(mUserConfig.locale);
		if ((jsonSettings != null) && (jsonSettings.length() > 0)) {
			MachineSettings machineSettings = mGson.fromJson(jsonSettings, MachineSettings.class);
			
			if (machineSettings.isAlarmOn()) {
				int alarmHour = machineSettings.getAlarmHour();
				int alarmMinute = machineSettings.getAlarmMinute();

				String currentTimeInString = this.getCurrentTime();
				String currentDateInString = currentTimeInString.substring(0, 10);
				
				Calendar currentDate = Calendar.getInstance(mUserConfig.locale);
				
				Date currentTimeInDate = null;
				Date currentDateInDate = null;
		        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        
		        try {
		        	currentTimeInDate = formatter.parse(currentTimeInString);
		        	currentDateInDate = formatter.parse(currentDateInString + " 00:00:00");
		        } catch (Exception e) {
		        	Log.e("Exception", e.toString());
		        }
		        
		        currentTime.setTime(currentTimeInDate);
		        currentDate.setTime(currentDateInDate);
				
				if ((currentTime != null) && (currentDate != null)) {
					Calendar calendar = Calendar.getInstance(mUserConfig.locale);				
					// AM_PM is 0 or 1, so this yields a 24-hour value from 0 to 23; for example, 3
					// PM gives 1 × 12 + 3 = 15.
					int currentHour = calendar.get(Calendar.AM_PM) * 12 +
									  calendar.get(Calendar.HOUR) ; 

					int currentMinute = calendar.get(Calendar.MINUTE);
					
					// Both times become minutes since midnight; for example, alarm 06:45 is 405
					// and current 23:10 is 1390, so the alarm falls on the next day.
					int differentAlarmTime = alarmHour * 60 + alarmMinute;
					int differentCurrentTime = currentHour * 60 + currentMinute;
					
					String finalAlarmHour = "";
					// Zero-padded so the string matches the "HH:mm:ss" part of the formatter
					// pattern.
					if (alarmHour >= 10)
						finalAlarmHour = "" + alarmHour;
					else
						finalAlarmHour = "0" + alarmHour;
					
					String finalAlarmMinute = "";					
					if (alarmMinute >= 10)
						finalAlarmMinute = "" + alarmMinute;
					else
						finalAlarmMinute = "0" + alarmMinute;
					
					String alarmPureTime = finalAlarmHour + ":" +
										   finalAlarmMinute + ":" +
										   "00";
				
					{
						String alarmPureDateInString = "";
						
						// An alarm time already passed today rings on the next day
						if (differentAlarmTime >= differentCurrentTime) {
					        alarmPureDateInString = currentDateInString;
						} else {
							// Adding a day through Calendar rolls month and year over correctly
							// before the date part is cut out.
							currentDate.add(Calendar.DATE, 1);
					        alarmPureDateInString = formatter.format(currentDate.getTime());
					        alarmPureDateInString = alarmPureDateInString.substring(0, 10);
						}
						String alarmTimeInString = alarmPureDateInString + " " + alarmPureTime;
						Date alarmTimeInDate = null;						
						mAlarmTime = Calendar.getInstance(mUserConfig.locale);
						mEarlyAlarmTime = Calendar.getInstance(mUserConfig.locale);
						
						try {
				        	alarmTimeInDate = formatter.parse(alarmTimeInString);
				        } catch (Exception e) {
				        	Log.e("Exception", e.toString());
				        }						
						
						try {
							mAlarmTime.setTime(alarmTimeInDate);
							mEarlyAlarmTime.setTime(alarmTimeInDate);
						} catch (Exception e) {
				        	Log.e("Exception", e.toString());
				        }
						
				
						// The early alarm opens the wake-up window; for example, alarm 07:00 with
						// a wake-up duration of 30 gives 06:30, and with duration 0 both times are
						// equal.
						mEarlyAlarmTime.add(Calendar.MINUTE, 0 - this.mWakeUpDuration);
					}
					
					AlarmTimes alarmTimes = new AlarmTimes();
					alarmTimes.setAlarmTime(mAlarmTime);
					alarmTimes.setEarlyAlarmTime(mEarlyAlarmTime);
					alarmTimes.setCurrentTime(currentTime);
					
					// Serialised with Gson so receivers can rebuild the AlarmTimes object.
					jsonAlarmTimes = mGson.toJson(alarmTimes);
				}
			}
		}
		
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra(ACTION, IntentMessager.ACTION_UPDATE_ALARM_TIMES);
		intent.putExtra("VALUE_ALARM_TIMES", jsonAlarmTimes);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Returns the sum of the absolute per-axis differences from the previous sample, because the
	 * factor c is applied and then divided out; for example, changes of 0.1, 0 and -0.2 give 0.3.
	 */
	private float getMagnitude(float x, float y, float z, float x1, float y1, float z1) {
    	float c = 1000000;
    	
    	float m1 = Math.abs(x * c - x1 * c);
		float m2 = Math.abs(y * c - y1 * c);
		float m3 = Math.abs(z * c - z1 * c);
		float total = m1 + m2 + m3;
		
		return total / c;
    }
	
	private void saveData(float magnitude) {
		// Index 0 counts every compared sample regardless of movement.
		this.mSleepTrackingData[0]++;
		
		double thresholdBase = 0.51;
		
		// Count the samples exceeding each of four decreasing thresholds
		for (int i = 1; i < 5; i++) {
			// The thresholds for i = 1 to 4 are 0.51 divided by 1.285 to the power 4, 3, 2 and 1,
			// about 0.187, 0.240, 0.309 and 0.397, so counts never increase from index 1 to 4; for
			// example, a magnitude of 0.3 increments indexes 1 and 2.
			if (magnitude > thresholdBase / Math.pow(1.285, 5 - i)) {
				this.mSleepTrackingData[i]++;
			}
		}
	}
	
	private void initSleepTrackingData() {
		for (int i = 0; i < 5; i++) {
			this.mSleepTrackingData[i] = 0;			
		}
	}
	
	/**
	 * Called once per five-minute window: it writes the counters, scores the window and clears the
	 * counters.
	 */
	private void saveDataToDatabase() {
		SharedPreferences settings = this.getSharedPreferences("WLPreferences", MODE_PRIVATE);
		String sleepTimeInString = settings.getString("SLEEP_TIME", "");
		String currentTimeInString = getCurrentTime();
		
		Calendar sleepTime = Calendar.getInstance(mUserConfig.locale);
		Calendar currentTime = Calendar.getInstance(mUserConfig.locale);
		
		{
			Date sleepTimeInDate = null;
			Date currentTimeInDate = null;
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        
	        try {
	        	sleepTimeInDate = formatter.parse(sleepTimeInString);
	        	currentTimeInDate = formatter.parse(currentTimeInString);
	        } catch (Exception e) {
	        	Log.e("Exception", e.toString());
	        }
	        
	        sleepTime.setTime(sleepTimeInDate);
	        currentTime.setTime(currentTimeInDate);
		}
		
		if ((sleepTime != null) && (currentTime != null)) {
			int differentTime = (int) ((currentTime.getTimeInMillis() - sleepTime.getTimeInMillis()) / (60 * 1000));
			// Window index from minutes since start: minutes 1 to 5 give index 0, and minutes 6 to
			// 10 give index 1.
			int index = (differentTime - 1) / 5;
			
			// Counters are passed with the highest threshold first and the total sample count
			// last.
			this.mSleepDatabase.addSleepDetailRecord(this.mSleepId, 
					 index, 
					 mSleepTrackingData[4],
					 mSleepTrackingData[3],
					 mSleepTrackingData[2],
					 mSleepTrackingData[1],
					 mSleepTrackingData[0]);
			
			// Movement score is the samples above the second threshold plus ten for each sample
			// between the third and fourth thresholds, divided by 20 and capped at 2; for example,
			// counts of 30, 5 and 2 give (30 + 30) / 20 = 3, capped to 2.
			int points = mSleepTrackingData[2] + (mSleepTrackingData[3] - mSleepTrackingData[4]) * 10;
			points /= 20;
			
			if (points > 2)
				points = 2;
			
			if ((currentTime != null) && (mEarlyAlarmTime != null)) {
				// Positive once the current time is past the early alarm time; the millisecond
				// difference is cast to int.
				int diff = (int) (currentTime.getTimeInMillis() - mEarlyAlarmTime.getTimeInMillis());
				
				// Wake up early once the sleep is light and the early alarm time has passed
				if ((points == 2) && (diff > 0) && (!this.mTriggeredAlarm)) {
					// Set before triggering so the alarm fires once per session; it is cleared
					// only in startSleepTracker.
					this.mTriggeredAlarm = true;
					this.triggerAlarm();
				}
			}
			
			// Counts start fresh for the next window.
			initSleepTrackingData();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (sIsSleeping) {
			Sensor sensor = event.sensor;

			if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				Log.i("ST", "onSensorChanged");
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
								
				if (this.mCount >= 0) {	
					float data = this.getMagnitude(x, y, z, this.x1, this.y1, this.z1);
					this.saveData(data);
				}
				
				x1 = x;
				y1 = y;
				z1 = z;

				this.mCount++;
				
				long currentTime = getCurrentTimeInMillisecond();
				// End of the current window: start plus (counter + 1) × 5 minutes.
				long saveTime = this.mStartTimeInMillisecond + ((this.mTimeCounter + 1) * 5 * 60 * 1000);				
								
				if (currentTime > saveTime) {
					// The counter jumps to the number of whole windows elapsed, so windows without
					// samples are skipped rather than saved one by one; for example, 11 minutes
					// elapsed gives 2, and the next save comes after 15 minutes.
					this.mTimeCounter = (int) ((currentTime - this.mStartTimeInMillisecond) / (5 * 60 * 1000));
					Log.w("TIME: " + this.mTimeCounter, "" + currentTime + " > " + saveTime);
					
					this.saveDataToDatabase();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	private void triggerAlarm() {
		Intent intent = new Intent();
		// Sent on the USB accessory service's action with CMD_TRIGGER_ALARM as the command type.
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_TRIGGER_ALARM);
		
		this.sendBroadcast(intent);
	}
	
	/**
	 * This format matches the parsing in stopSleepTracker, saveDataToDatabase and updateTimeLeft,
	 * and its first ten characters are the date.
	 */
	private String getCurrentTime() {
		Calendar currentTime = Calendar.getInstance(mUserConfig.locale);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        return formatter.format(currentTime.getTime());
	}
	
	private long getCurrentTimeInMillisecond() {
        Calendar calendar = Calendar.getInstance(mUserConfig.locale);
        
        return calendar.getTimeInMillis();
	}
}
