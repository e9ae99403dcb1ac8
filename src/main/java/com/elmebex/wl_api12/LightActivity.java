/*
 * Shows three selectable light rows and navigation buttons, and answers app-wide broadcast
 * commands for as long as it exists. onCreate registers a receiver on IntentMessager.ACTION_FILTER
 * that either finishes the screen or, only while not paused, shows or hides alert dialogs.
 * onDestroy unregisters that receiver, so the two calls must stay paired. Tapping a row, when
 * Utilities.canSendCommand allows it, highlights that row and opens LightControlActivity with a
 * light mode of the row index plus one. The mOnPause flag, set by the lifecycle callbacks, is the
 * state shared with the receiver.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LightActivity extends Activity {
	
	private Context mContext;
	
	private BroadcastReceiver mBroadcastReceiver = null;
	
	/**
	 * This is set true in onPause and false in onResume. While it is true, the receiver skips
	 * every dialog command but still honours ACTION_CLOSE_APP.
	 */
	private boolean mOnPause = false;
	
	/**
	 * Holds the rows in index order 0 to 2, and selectedRow relies on that order to map a row to
	 * light modes 1 to 3.
	 */
	private RelativeLayout[] mRows;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf"); 
		
		mContext = this;
		
		// Broadcast receiver
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing ACTION extra gives 0, which falls to the default case and does
				// nothing.
				int actionValue = intent.getIntExtra(IntentMessager.ACTION, 0);
				switch (actionValue) {
				
				case IntentMessager.ACTION_CLOSE_APP:
					finish();
					break;
					
				case IntentMessager.ACTION_SHOW_ALERT:
					if (!mOnPause) {
						Utilities.showAlert(intent.getStringExtra(IntentMessager.VALUE_ALERT_MSG), context);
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
					
				default:
					break;
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IntentMessager.ACTION_FILTER);
		registerReceiver(mBroadcastReceiver, intentFilter);
		
		// Converts 2 dp of top padding to pixels, for example round(2 × 1.5) = 3 px at density
		// 1.5.
		int paddingValue = Math.round(2 * getResources().getDisplayMetrics().density);
		
		TextView row1TextView = (TextView) findViewById(R.id.row1TextView);
		TextView row2TextView = (TextView) findViewById(R.id.row2TextView);
		TextView row3TextView = (TextView) findViewById(R.id.row3TextView);
		
		row1TextView.setTypeface(tf);
		row2TextView.setTypeface(tf);
		row3TextView.setTypeface(tf);
		
		row1TextView.setPadding(0, paddingValue, 0, 0);
		row2TextView.setPadding(0, paddingValue, 0, 0);
		row3TextView.setPadding(0, paddingValue, 0, 0);
		
		mRows = new RelativeLayout[3];
		mRows[0] = (RelativeLayout) findViewById(R.id.row1);
		mRows[1] = (RelativeLayout) findViewById(R.id.row2);
		mRows[2] = (RelativeLayout) findViewById(R.id.row3);
		
		for (int i = 0; i < mRows.length; i++) {
			
			// Copies the index into a final local so each listener captures its own row rather
			// than the changing loop variable.
			final int row = i;
			mRows[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Utilities.canSendCommand(mContext)) {
						selectedRow(row);
					}
				}
			});
		}
		
		ImageView musicButton = (ImageView) findViewById(R.id.musicButton);
		musicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MusicActivity.class);
				startActivity(intent);
			}
		});
		
		ImageView alarmButton = (ImageView) findViewById(R.id.alarmButton);
		alarmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
				startActivity(intent);
			}
		});
		
		ImageView infoButton = (ImageView) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info screen is gated by the two-argument check with Utilities.INFO_MODE,
				// unlike the rows, which use the one-argument form.
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
					Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
					startActivity(intent);
				}
			}
		});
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
		// Undoes the registration made in onCreate; without this call the receiver would stay
		// registered after the activity is gone.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Colours only the tapped row dark grey and clears the other two, then passes row + 1 as the
	 * light mode, so tapping the third row (index 2) sends 3.
	 */
	private void selectedRow(int row) {
		
		for (int i = 0; i < mRows.length; i++) {
			if (i != row) {
				mRows[i].setBackgroundColor(Color.TRANSPARENT);
			} else {
				mRows[i].setBackgroundColor(Color.DKGRAY);
			}
		}
		
		Intent intent = new Intent(getApplicationContext(), LightControlActivity.class);
		intent.putExtra(IntentMessager.VALUE_LIGHT_MODE, row + 1);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After quitting through Utilities.quitApp, the key still reaches the default handling
			// below.
			Utilities.quitApp(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
