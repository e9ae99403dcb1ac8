/*
 * Launcher screen that shows the main layout as a splash, then starts the app's services and
 * MusicActivity. Before anything else reads it, onCreate stores a default MachineSettings JSON
 * when none exists. It registers a receiver so a close-app broadcast finishes this activity. It
 * starts the app on a Timer after mSplashTime ms, and later resumes start it directly.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import java.util.Timer;
import java.util.TimerTask;

public class WLActivity extends Activity {
	
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Stays true until the splash timer fires, so the onResume that follows onCreate does not
	 * start the app a second time.
	 */
	private boolean mFirstLoaded = false;	
	/**
	 * Keeps SleepingService from being started more than once by this activity instance; it is
	 * reset only if starting fails.
	 */
	private boolean mSleepingServiceStarted = false;
	
	private int mSplashTime = 2000;
	private Timer mTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main);
		
		mFirstLoaded = true;
		
		this.initMachineSetting();
		
		mBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int action = intent.getIntExtra("ACTION", 0);
				if (action == IntentMessager.ACTION_CLOSE_APP) {
					WLActivity.this.finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elmebex.wl_api12");
		this.registerReceiver(mBroadcastReceiver, filter);
		
		// Runs on the Timer's background thread, not the UI thread.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				startApp();
				mFirstLoaded = false;
			}
		};
		
		mTimer = new Timer();
		mTimer.schedule(timerTask, mSplashTime);
	}
	
	@Override
	protected void onResume() {	
		super.onResume();

		if (!mFirstLoaded) {
			startApp();
		}
	}

	@Override
    protected void onDestroy() {
      this.unregisterReceiver(mBroadcastReceiver);   
      // Cancelling the timer stops a pending startApp from running after the activity is
      // destroyed.
      mTimer.cancel();
      super.onDestroy();
    }
	
	private void initMachineSetting() {
		final Gson gson = new Gson();
		final SharedPreferences settings = getSharedPreferences("WLPreferences", Activity.MODE_PRIVATE);
  	  	String str = settings.getString("MACHINE_SETTINGS", "");
		// Writes defaults only when nothing is stored yet, so existing settings survive restarts.
		if (str == null	|| str.length() == 0) {
			MachineSettings machineSettings = new MachineSettings();
			SharedPreferences.Editor editor = settings.edit();
	  	  	editor.putString("MACHINE_SETTINGS",gson.toJson(machineSettings));
	  	  	editor.commit();
		}
	}
	
	private void startApp() {		
		
		//start USBAccessoryService
		Intent usbAccessoryServiceIntent = new Intent(WLActivity.this, USBAccessoryService.class);
		try {
			this.startService(usbAccessoryServiceIntent);
		} catch (Exception ex) {
			Log.e("WL", "fail to start USBAccessoryService: " + ex.toString());
		}		
		
		Intent musicPlayerServiceIntent = new Intent(WLActivity.this, MusicPlayerService.class);
		try {
			this.startService(musicPlayerServiceIntent);
		} catch (Exception ex) {
			Log.e("WL", "fail to start MusicPlayerService: " + ex.toString());
		}

		if (!mSleepingServiceStarted) {
			Intent sleepingServiceIntent = new Intent(WLActivity.this, SleepingService.class);
			try {
				this.startService(sleepingServiceIntent);
				mSleepingServiceStarted = true;
			} catch (Exception ex) {
				mSleepingServiceStarted = false;
				Log.e("WL", "fail to start SleepingService: " + ex.toString());
			}
		}

		// Leaves the splash for MusicActivity; this activity stays alive until the close-app
		// broadcast finishes it.
		Intent intent = new Intent(this.getApplicationContext(), MusicActivity.class);
		startActivity(intent);
	}
}
