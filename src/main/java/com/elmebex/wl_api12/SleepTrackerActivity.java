/*
 * Runs a three-tab sleep-tracking screen whose tab bar and back navigation drive a ViewFlipper
 * with five children: instruction, sleep setup, monthly statistics, the live sleeping view and a
 * per-night detail view. Commands reach the tracking service as broadcasts with the action
 * "com.elmebex.wl_api12.SleepingService", and the service reports back through the receiver
 * registered in onCreate. Statistics rows are built by getStatisticsData from SleepDatabase
 * cursors into string-keyed maps, which initStatisticsDetailView turns into labels and a bar graph
 * of five-minute intervals. Most views are wired lazily each time switchView selects them.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class SleepTrackerActivity extends Activity {
	public final boolean DEBUG_MODE = false;
	
	private Configuration mUserConfig;
	private Typeface mTypeface;
	private Context mContext;
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * True between onPause and onResume; the receiver uses it to drop alert and dialog broadcasts
	 * while the activity is not in the foreground.
	 */
	private boolean mOnPause = false;
	
	// Common UI Variables
	private ImageView mInstructionButton;
	private ImageView mSleepButton;
	private ImageView mStatisticsButton;
	
	private TextView mInstructionButtonLabel;
	private TextView mSleepButtonLabel;
	private TextView mStatisticsButtonLabel;
	
	/**
	 * Parallel arrays indexed like the first three flipper children (0 instruction, 1 sleep, 2
	 * statistics), so setSelectedTabBarButton can highlight by index.
	 */
	private ImageView[] mTabBarButtons;
	private TextView[] mTabBarButtonLabels;
	
	private ViewFlipper mViewFlipper;
	/**
	 * Flipper index last passed to switchView; goBack reads it to decide between finishing and
	 * returning to a parent tab.
	 */
	private int mCurrentViewFlipperId = 0;
	
	// Sleep Activity Variables
	private TextView mSleepActivityExplain;
	private WheelView mWakeUpDurationWheel;
	private String[] mWakeUpTimeChoices;
	/**
	 * Minutes offered on the wake-up wheel; a wheel position maps straight to an entry here, e.g.
	 * position 3 is 30.
	 */
	private int[] wakeUpTimes = {10, 15, 20, 30, 45, 60, 90};
	
	// Statistics Variables
	private TextView mDateLabel;
	/**
	 * Year and month both 0 is treated as "not chosen yet" by initStatisticsView, which then shows
	 * the current month; sleepTrackerStopped resets them to force that.
	 */
	private int mCurrentYear = 0;
	private int mCurrentMonth = 0;
	private ListView mListView;
	/**
	 * One map per day of the shown month, newest day first, as built by setDateLabel and read by
	 * the list click handler.
	 */
	private ArrayList<HashMap<String, Object>> mStatisticsList;
	private SleepDatabase mSleepDatabase;
	
	// Statistics Detail Variables
	private int mMinSleepId = 0;
	/**
	 * Bounds of the sleep ids, loaded only when initStatisticsDetailView runs with
	 * updateAverageSleepTime true; changeStatisticsRecord wraps between them.
	 */
	private int mMaxSleepId = 0;
	private int mCurrentSleepId = 0;
	
	// Sleeping Activity Variables
	private TextView mEarliestWakeUpTimeLabel;
	private TextView mAlarmTimeLabel;
	private TextView mTimeLeftHourLabel;
	private TextView mTimeLeftMinuteLabel;
	/**
	 * Sent with the start command; 10 matches the wheel's first entry and is overwritten whenever
	 * setSleepActivityExplainText runs.
	 */
	private int mWakeUpDuration = 10;
	
	// Gson
	private Gson mGson = new Gson();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Set Content View
		setContentView(R.layout.sleep_tracker);
		
		// Set Configuration and Fonts
		mUserConfig = new Configuration();
		// Fills mUserConfig with the system configuration; its locale is used for every Calendar
		// built here.
		Settings.System.getConfiguration(getContentResolver(), mUserConfig);
		mTypeface = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
		
		// Set Context
		mContext = this;
		
		// Initialize SleepDatabase
		mSleepDatabase = new SleepDatabase(mContext);
		
		// Register to broadcast receiver
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts carry an int "ACTION" extra; 0 is the default when it is missing and
				// matches none of the cases below unless an IntentMessager constant equals 0.
				int actionId = intent.getIntExtra("ACTION", 0);
				switch(actionId) {
				case IntentMessager.ACTION_CLOSE_APP:
					finish();
					break;
				case IntentMessager.ACTION_SHOW_ALERT:
					// Alerts and dialogs need a visible activity, so these cases do nothing while
					// paused; close, alarm-time and stop messages are still handled.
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
				case IntentMessager.ACTION_UPDATE_ALARM_TIMES:
					// The alarm times arrive as a JSON string; null or empty leaves alarmTimes
					// null, which updateAlarmTimes renders as dashes.
					String strAlarmTimes = intent.getStringExtra("VALUE_ALARM_TIMES");
					AlarmTimes alarmTimes = null;
					if (strAlarmTimes != null && strAlarmTimes.length() > 0)
						alarmTimes = mGson.fromJson(strAlarmTimes, AlarmTimes.class);
					// mAlarmTimeLabel is only assigned in initSleepingView, so updates that arrive
					// before the sleeping view was ever shown are ignored.
					if (mAlarmTimeLabel != null)
						updateAlarmTimes(alarmTimes);
					break;
				case IntentMessager.ACTION_SLEEP_TRACKER_IS_STOP:
					// The id of the finished night; 0 is used if the extra is absent.
					int sleepId = intent.getIntExtra("VALUE_SLEEP_ID", 0);
					sleepTrackerStopped(sleepId);
					break;
				};
			}
		};
		
		// The receiver is registered here and unregistered in onDestroy, so it lives for the whole
		// activity lifetime, not just while resumed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elmebex.wl_api12");
		registerReceiver(mBroadcastReceiver, filter);
		
		// Initial Tab Bar View Content
		mInstructionButton = (ImageView) findViewById(R.id.instructionButton);
		mSleepButton = (ImageView) findViewById(R.id.sleepButton);
		mStatisticsButton = (ImageView) findViewById(R.id.statisticsButton);
		mInstructionButtonLabel = (TextView) findViewById(R.id.instructionButtonLabel);
		mSleepButtonLabel = (TextView) findViewById(R.id.sleepButtonLabel);
		mStatisticsButtonLabel = (TextView) findViewById(R.id.statisticsButtonLabel);
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		// Initial Sleep Activity View Content
		mSleepActivityExplain = (TextView) findViewById(R.id.sleepActivityExplain);
		
		mInstructionButtonLabel.setTypeface(mTypeface);
		mSleepButtonLabel.setTypeface(mTypeface);
		mStatisticsButtonLabel.setTypeface(mTypeface);
		
		// Set Tab Bar Button ImageView and ID
		mTabBarButtons = new ImageView[] { mInstructionButton, mSleepButton, mStatisticsButton };
		// Must be filled before setSelectedTabBarButton below, which iterates these arrays.
		mTabBarButtonLabels = new TextView[] { mInstructionButtonLabel, mSleepButtonLabel, mStatisticsButtonLabel };
		
		// Select Instruction Tab
		setSelectedTabBarButton(0);
		
		// Info Button
		ImageView infoButton = (ImageView) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Info opens only when the Utilities check for INFO_MODE returns true.
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
					Intent i = new Intent(getApplicationContext(), InfoActivity.class);
					startActivity(i);
				}
			}
		});
		
		// Back Button
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		// Instruction Button OnClick Listener
		mInstructionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchView(0, false);
			}
		});
		
		// Sleep Button OnClick Listener
		mSleepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchView(1, false);
			}
		});
		
		// Statistics Button OnClick Listener
		mStatisticsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchView(2, false);
			}
		});
		
		// Wake Up Duration Wheel
		mWakeUpTimeChoices = new String[wakeUpTimes.length];
		// Builds labels like 30 followed by the "min" string; the 30-minute entry alone gets a
		// trailing " *".
		for (int i = 0; i < wakeUpTimes.length; i++) {
			mWakeUpTimeChoices[i] = wakeUpTimes[i] + " " + getResources().getString(R.string.min);
			if (wakeUpTimes[i] == 30)
				mWakeUpTimeChoices[i] += " *";
		}
		mWakeUpDurationWheel = (WheelView) findViewById(R.id.wakeUpDurationWheel);
		mWakeUpDurationWheel.setTextSize(30);
		mWakeUpDurationWheel.setTypeface(mTypeface);
		mWakeUpDurationWheel.setPaddingTop(16);
		mWakeUpDurationWheel.setPaddingLeft(80);
		mWakeUpDurationWheel.setAlignLeft(true);
		mWakeUpDurationWheel.setAdapter(new ArrayWheelAdapter<String>(mWakeUpTimeChoices));
		mWakeUpDurationWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue is the wheel position, used as an index into wakeUpTimes to update
				// mWakeUpDuration and the explanation text.
				setSleepActivityExplainText(wakeUpTimes[newValue]);
			}
		});
		mWakeUpDurationWheel.setCurrentItem(0);
		
		// Starts on the instruction tab, which also sets its fonts via initInstructionView.
		switchView(0, false);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; leaving it out would leak the receiver after
		// the activity is destroyed.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	private void setSleepActivityExplainText(int wakeUpDuration) {
		// Stores the chosen duration so a later startSleepTracker sends it to the service.
		mWakeUpDuration = wakeUpDuration;
		mSleepActivityExplain.setText(getString(R.string.wake_up_duration_explain, 
												wakeUpDuration));
	}
	
	private void initInstructionView() {
		// Initial Instruction View Content
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		TextView textView3 = (TextView) findViewById(R.id.textView3);
		TextView textView4 = (TextView) findViewById(R.id.textView4);
		TextView textView5 = (TextView) findViewById(R.id.textView5);
		TextView textView6 = (TextView) findViewById(R.id.textView6);
		TextView textView7 = (TextView) findViewById(R.id.textView7);
		TextView textView8 = (TextView) findViewById(R.id.textView8);
		TextView textView9 = (TextView) findViewById(R.id.textView9);
		
		// Set Fonts
		textView1.setTypeface(mTypeface);
		textView2.setTypeface(mTypeface);
		textView3.setTypeface(mTypeface);
		textView4.setTypeface(mTypeface);
		textView5.setTypeface(mTypeface);
		textView6.setTypeface(mTypeface);
		textView7.setTypeface(mTypeface);
		textView8.setTypeface(mTypeface);
		textView9.setTypeface(mTypeface);
	}
	
	private void initSleepView() {
		// Initial Sleep View Content
		TextView sleepActivityTitle = (TextView) findViewById(R.id.sleepActivityTitle);
		TextView startLabel = (TextView) findViewById(R.id.startLabel);
		TextView sleepTrackingLabel = (TextView) findViewById(R.id.sleepTrackingLabel);
		TextView startButtonLabel = (TextView) findViewById(R.id.startButtonLabel);
		TextView resetLabel = (TextView) findViewById(R.id.resetLabel);
		TextView calibrationLabel = (TextView) findViewById(R.id.calibrationLabel);
		TextView resetButtonLabel = (TextView) findViewById(R.id.resetButtonLabel);
				
		// Set Fonts
		sleepActivityTitle.setTypeface(mTypeface);
		startLabel.setTypeface(mTypeface);
		sleepTrackingLabel.setTypeface(mTypeface);
		startButtonLabel.setTypeface(mTypeface);
		resetLabel.setTypeface(mTypeface);
		calibrationLabel.setTypeface(mTypeface);
		resetButtonLabel.setTypeface(mTypeface);
		mSleepActivityExplain.setTypeface(mTypeface);
		
		// Re-syncs the explanation and mWakeUpDuration with the wheel each time the sleep tab is
		// opened.
		setSleepActivityExplainText(wakeUpTimes[mWakeUpDurationWheel.getCurrentItem()]);
		
		// Start and Reset Buttons
		ImageView startSleepTrackerButton = (ImageView) findViewById(R.id.startSleepTrackerButton);
		ImageView resetCalibrationButton = (ImageView) findViewById(R.id.resetCalibrationButton);
		
		// Returning true consumes every touch event; the view is highlighted on ACTION_DOWN, and
		// the action runs on ACTION_UP even if the finger moved off it.
		startSleepTrackerButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setSelected(true);
					break;
				case MotionEvent.ACTION_UP:
					switchView(3, false);
					v.setSelected(false);
					break;
				};
				return true;
			}
		});
		
		resetCalibrationButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setSelected(true);
					break;
				case MotionEvent.ACTION_UP:
					showResetCalibrationDialog();
					v.setSelected(false);
					break;
				};
				return true;
			}
		});
		
		// If the service reports sleeping or pausing, the setup screen is skipped and the sleeping
		// view is shown instead; switchView(1, ...) then leaves the flipper on that view unless
		// called from goBack.
		if (SleepingService.sIsSleeping || SleepingService.sIsPausing)
			switchView(3, false);
		
	}
	
	private void initSleepingView() {
		// Initial Sleeping View Content
		mAlarmTimeLabel = (TextView) findViewById(R.id.alarmTimeLabel);
		mEarliestWakeUpTimeLabel = (TextView) findViewById(R.id.earliestWakeUpTimeLabel);
		mTimeLeftHourLabel = (TextView) findViewById(R.id.timeLeftHourLabel);
		mTimeLeftMinuteLabel = (TextView) findViewById(R.id.timeLeftMinuteLabel);
		
		TextView sleepingActivityTitle = (TextView) findViewById(R.id.sleepingActivityTitle);
		TextView timeLeftLabel = (TextView) findViewById(R.id.timeLeftLabel);
		TextView timeLeftColonLabel = (TextView) findViewById(R.id.timeLeftColonLabel);
		TextView nowTrackingLabel = (TextView) findViewById(R.id.nowTrackingLabel);
		TextView instructionLabel = (TextView) findViewById(R.id.instructionLabel);
		
		// Set Fonts
		mAlarmTimeLabel.setTypeface(mTypeface);
		mEarliestWakeUpTimeLabel.setTypeface(mTypeface);
		mTimeLeftHourLabel.setTypeface(mTypeface);
		mTimeLeftMinuteLabel.setTypeface(mTypeface);
		
		sleepingActivityTitle.setTypeface(mTypeface);
		timeLeftLabel.setTypeface(mTypeface);
		timeLeftColonLabel.setTypeface(mTypeface);
		nowTrackingLabel.setTypeface(mTypeface);
		instructionLabel.setTypeface(mTypeface);
		
		Button sleepPauseButton = (Button) findViewById(R.id.sleepPauseButton);
		Button sleepStopButton = (Button) findViewById(R.id.sleepStopButton);
		Button sleepResumeButton = (Button) findViewById(R.id.sleepResumeButton);
		
		sleepPauseButton.setTypeface(mTypeface);
		sleepStopButton.setTypeface(mTypeface);
		sleepResumeButton.setTypeface(mTypeface);
		
		// Final so the touch listeners below can hide or show it; it is invisible while tracking
		// is paused.
		final LinearLayout nowTrackingLayout = (LinearLayout) findViewById(R.id.nowTrackingLayout);
		
		sleepPauseButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setSelected(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setSelected(false);
					// The static flag is flipped here before the broadcast, so a second tap on
					// pause is ignored until resume sets it back.
					if (SleepingService.sIsSleeping) {
						SleepingService.sIsSleeping = false;
						nowTrackingLayout.setVisibility(View.INVISIBLE);
						pauseSleepTracker();
					}
					break;
				};
				return true;
			}
		});
		
		sleepStopButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setSelected(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setSelected(false);
					stopSleepTracker();
					break;
				};
				return true;
			}
		});
		
		sleepResumeButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setSelected(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setSelected(false);
					// Mirror of the pause guard: resume only sends when the flag says tracking is
					// not running, avoiding duplicate resume commands.
					if (!SleepingService.sIsSleeping) {
						SleepingService.sIsSleeping = true;
						nowTrackingLayout.setVisibility(View.VISIBLE);
						resumeSleepTracker();
					}
					break;
				};
				return true;
			}
		});
		
		// Restores the indicator from the service's static state, since this view may be rebuilt
		// while tracking is already paused.
		if (SleepingService.sIsPausing)
			nowTrackingLayout.setVisibility(View.INVISIBLE);
		else
			nowTrackingLayout.setVisibility(View.VISIBLE);
		
		// Shows dashes until the service broadcasts real alarm times.
		updateAlarmTimes(null);
		// Runs on every entry into the sleeping view, sending the start command with the current
		// mWakeUpDuration each time.
		startSleepTracker();
	}
	
	private void updateAlarmTimes(AlarmTimes alarmTimes) {
		// Placeholders shown whenever no alarm times are known.
		String hourInString = "--";
		String minuteInString = "--";
		String alarmTimeInString = "--:--";
		String earliestWakeUpTimeLabel = "--:--";
		
		if (alarmTimes != null) {
			Calendar alarmTime = alarmTimes.getAlarmTime();
			Calendar earlyAlarmTime = alarmTimes.getEarlyAlarmTime();
			Calendar currentTime = alarmTimes.getCurrentTime();
			
			// Formats in the default locale, e.g. a 7:05 in the morning becomes "7:05 AM".
			SimpleDateFormat formatter = new SimpleDateFormat("h:mm aaa");
			alarmTimeInString = formatter.format(alarmTime.getTime());
			earliestWakeUpTimeLabel = formatter.format(earlyAlarmTime.getTime());
				
			// Time Left
			if (alarmTime != null && currentTime != null) {
				// Whole minutes left, truncated; 125 minutes gives h = 2 and m = 5, shown as "02"
				// and "05" after the zero-padding below.
				int minuteLeft = (int)((alarmTime.getTimeInMillis() - currentTime.getTimeInMillis()) / (1000 * 60));
				int h = minuteLeft / 60;
				int m = minuteLeft % 60;
				
				if (h >= 10)
					hourInString = "" + h;
				else
					hourInString = "0" + h;
				
				if (m >= 10)
					minuteInString = "" + m;
				else
					minuteInString = "0" + m;
			}
		}
		
		mTimeLeftHourLabel.setText(hourInString);
		mTimeLeftMinuteLabel.setText(minuteInString);
		
		mAlarmTimeLabel.setText(alarmTimeInString);
		mEarliestWakeUpTimeLabel.setText(earliestWakeUpTimeLabel);
	}
	
	private void initStatisticsView() {
		// Initialize UI
		mDateLabel = (TextView) findViewById(R.id.dateLabel);
		mDateLabel.setTypeface(mTypeface);
		mListView = (ListView) findViewById(R.id.dayListView);
		
		ImageView previousButton = (ImageView) findViewById(R.id.previousButton);
		ImageView nextButton = (ImageView) findViewById(R.id.nextButton);
		
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(-1);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(1);
			}
		});
		
	    // Calendar in the user's configured locale, used only when no month has been chosen yet.
	    Calendar calendar = Calendar.getInstance(mUserConfig.locale);
		if (mCurrentYear == 0 && mCurrentMonth == 0)
			setDateLabel(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		else
			setDateLabel(mCurrentYear, mCurrentMonth);
	}
	
	private void initStatisticsDetailView(HashMap<String, Object> data, boolean updateAverageSleepTime) {
		float density = getResources().getDisplayMetrics().density;
		
		// Labels
		TextView totalSleepTitleLabel = (TextView) findViewById(R.id.totalSleepTitleLabel);
		TextView deepSleepTitleLabel = (TextView) findViewById(R.id.deepSleepTitleLabel);
		
		TextView statisticsDetailDateLabel = (TextView) findViewById(R.id.statisticsDetailDateLabel);
		TextView statisticsDetailWeekdayLabel = (TextView) findViewById(R.id.statisticsDetailWeekdayLabel);
		
		TextView totalSleepHourLabel = (TextView) findViewById(R.id.totalSleepHourLabel);
		TextView totalSleepMinuteLabel = (TextView) findViewById(R.id.totalSleepMinuteLabel);
		TextView deepSleepHourLabel = (TextView) findViewById(R.id.deepSleepHourLabel);
		TextView deepSleepMinuteLabel = (TextView) findViewById(R.id.deepSleepMinuteLabel);
		
		TextView timeToBedLabel = (TextView) findViewById(R.id.timeToBedLabel);
		TextView timeWokeUpLabel = (TextView) findViewById(R.id.timeWokeUpLabel);
		TextView averageSleepTimeLabel = (TextView) findViewById(R.id.averageSleepTimeLabel);
		TextView numOfNightLabel = (TextView) findViewById(R.id.numOfNightLabel);
		
		TextView timeToBedTimeLabel = (TextView) findViewById(R.id.timeToBedTimeLabel);
		TextView timeWokeUpTimeLabel = (TextView) findViewById(R.id.timeWokeUpTimeLabel);
		TextView averageTimeLabel = (TextView) findViewById(R.id.averageTimeLabel);
		
		// Graph
		RelativeLayout statisticsDetailGraphLayout = (RelativeLayout) findViewById(R.id.statisticsDetailGraphLayout);
		RelativeLayout hourLabelLayout = (RelativeLayout) findViewById(R.id.hourLabelLayout);
		
		// Cleared first because this method runs again for every previous/next record; otherwise
		// bars and labels from the last night would stay on screen.
		statisticsDetailGraphLayout.removeAllViews();
		hourLabelLayout.removeAllViews();
		
		// Set Fonts
		totalSleepTitleLabel.setTypeface(mTypeface);
		deepSleepTitleLabel.setTypeface(mTypeface);
		
		statisticsDetailDateLabel.setTypeface(mTypeface);
		statisticsDetailWeekdayLabel.setTypeface(mTypeface);
		
		totalSleepHourLabel.setTypeface(mTypeface);
		totalSleepMinuteLabel.setTypeface(mTypeface);
		deepSleepHourLabel.setTypeface(mTypeface);
		deepSleepMinuteLabel.setTypeface(mTypeface);
		
		timeToBedLabel.setTypeface(mTypeface);
		timeWokeUpLabel.setTypeface(mTypeface);
		averageSleepTimeLabel.setTypeface(mTypeface);
		numOfNightLabel.setTypeface(mTypeface);
		
		timeToBedTimeLabel.setTypeface(mTypeface);
		timeWokeUpTimeLabel.setTypeface(mTypeface);
		averageTimeLabel.setTypeface(mTypeface);
		
		// Previous and Next button
		ImageView detailPreviousButton = (ImageView) findViewById(R.id.detailPreviousButton);
		ImageView detailNextButton = (ImageView) findViewById(R.id.detailNextButton);
		
		detailPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeStatisticsRecord(-1);
			}
		});
		
		detailNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeStatisticsRecord(1);
			}
		});
		
		// The id is stored as a String in the map and parsed back here so previous/next can move
		// relative to it.
		mCurrentSleepId = Integer.parseInt((String)data.get("sleep_id"));

		// Set Date and Day of Week Label
		SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
		Calendar calendar = (Calendar)data.get("sleep_time");
		statisticsDetailDateLabel.setText(formatter.format(calendar.getTime()).toUpperCase());
		
		formatter = new SimpleDateFormat("EEEE");
		statisticsDetailWeekdayLabel.setText("[ " + formatter.format(calendar.getTime()).toUpperCase() + " ]");
		
		// Set Time to Bed, Time Woke Up Label
		formatter = new SimpleDateFormat("h:mm aaa");
		// These labels are set before the graph loop, which advances the same Calendar object
		// stored under sleep_time by five minutes per bar.
		timeToBedTimeLabel.setText(formatter.format(((Calendar)data.get("sleep_time")).getTime()));
		timeWokeUpTimeLabel.setText(formatter.format(((Calendar)data.get("wake_up_time")).getTime()));
		
		// Draw Graph
		ArrayList<Integer> graphs = (ArrayList<Integer>)data.get("graphs");
		// Records without graph data are not shown in detail; the else branch sends the user back
		// to the statistics list.
		if (graphs != null) {
			// Set Total Time Asleep
			int totalSleepTime = Integer.parseInt((String)data.get("total_sleep_time"));
			totalSleepHourLabel.setText("" + totalSleepTime / 60);
			totalSleepMinuteLabel.setText("" + totalSleepTime % 60);
			
			// Set Deep Sleep
			int deepSleepTime = Integer.parseInt((String)data.get("deep_sleep_time"));
			deepSleepHourLabel.setText("" + deepSleepTime / 60);
			deepSleepMinuteLabel.setText("" + deepSleepTime % 60);
			
			// Load Bar Resources
			Bitmap[] bars = new Bitmap[] {
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.deep_sleep_bar),
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.light_sleep_bar),
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.awake_bar)
			};
			int count = graphs.size();
			// The graph is 270dp wide split evenly across bars; with density 2 and 54 bars each
			// bar is (int)(540 / 54) = 10 px, and 24dp of left padding leaves room for hour
			// labels.
			int width = (int)(270f * density / count);
			int height = Math.round(130 * density);
			int paddingLeft = Math.round(24 * density);
			ArrayList<HashMap<String, Object>> hourLabels = new ArrayList<HashMap<String, Object>>();
			
			// Walks forward from the bedtime in five-minute steps, one step per graph entry,
			// mutating the stored Calendar itself.
			Calendar thisTime = (Calendar) data.get("sleep_time");
			for (int i = 0; i < count; i++) {
				int ampm = thisTime.get(Calendar.AM_PM);
				int hour = thisTime.get(Calendar.HOUR);
				int minute = thisTime.get(Calendar.MINUTE);
				
				// Calendar.HOUR is 0 to 11, so midnight and noon read 0 and are shown as 12.
				if (hour == 0)
					hour = 12;
				
				// Only the step falling in the first five minutes of an hour gets a label; its x
				// position is the bar's left edge plus the graph padding, e.g. bar 12 at 10 px
				// wide is 120 + 48 = 168.
				if (minute >= 0 && minute < 5) {
					HashMap<String, Object> hourDetail = new HashMap<String, Object>();
					hourDetail.put("text", hour + (ampm == Calendar.AM ? "AM" : "PM"));
					hourDetail.put("position", "" + (width * i + paddingLeft));
					hourLabels.add(hourDetail);
				}
				thisTime.add(Calendar.MINUTE, 5);
				
				int quality = graphs.get(i);
				// Quality 0 marks a missing interval and draws nothing; 1, 2 and 3 pick the deep,
				// light and awake bitmaps via quality - 1.
				if (quality > 0) {
					ImageView imageView = new ImageView(mContext);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
					imageView.setLayoutParams(layoutParams);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					// Each bar view is placed by left padding of width * i inside a view (i + 1) *
					// width wide, so all bars share the layout's origin.
					imageView.setPadding(width * i, 0, 0, 0);
					imageView.setImageBitmap(bars[quality - 1]);
					statisticsDetailGraphLayout.addView(imageView, (i + 1) * width, height);
				}
			}
			
			// Keeps roughly six hour labels: 9 candidate labels give round(1.5) = 2, so every
			// second one is drawn; fewer than 3 round to 0, which is raised to 1.
			int hourLabelInterval = (int)Math.round(hourLabels.size() / 6d);
			if (hourLabelInterval == 0)
				hourLabelInterval = 1;
			int hourLabelWidth = Math.round(30 * density);
			int hourLabelHeight = Math.round(20 * density);
			for (int i = 0; i < hourLabels.size(); i+=hourLabelInterval) {
				HashMap<String, Object> hourDetail = hourLabels.get(i);
				// Centers the label on its bar edge, e.g. position 168 with a 60 px label gives
				// padding 138 and a view 198 px wide.
				int hourLabelPaddingLeft = (int)Math.round(Double.valueOf((String)hourDetail.get("position"))) - hourLabelWidth / 2;
				
				TextView textView = new TextView(mContext);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(hourLabelWidth, hourLabelHeight);
				textView.setText((String)hourDetail.get("text"));
				textView.setLayoutParams(layoutParams);
				textView.setPadding(hourLabelPaddingLeft, 0, 0, 0);
				textView.setTextSize(11f);
				
				textView.setTypeface(mTypeface);
				textView.setTextColor(0xffe3e3e3);
				hourLabelLayout.addView(textView, hourLabelPaddingLeft + hourLabelWidth, hourLabelHeight);
				
			}
			
			// Set Average Sleep Time, Smallest Sleep ID, Largest Sleep ID
			if (updateAverageSleepTime) {
				// The first column of each query's first row is taken as the smallest and then the
				// largest sleep id.
				Cursor cursor = mSleepDatabase.getSleepRecord(false);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						mMinSleepId = cursor.getInt(0);
					}
				}
				cursor.close();
				
				cursor = mSleepDatabase.getSleepRecord(true);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						mMaxSleepId = cursor.getInt(0);
					}
				}
				cursor.close();
				
				// Stays 0 if the count query returns no row, which leads to the "--" branch below.
				int numOfNight = 0;
				cursor = mSleepDatabase.getSleepRecordCount();
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						numOfNight = cursor.getInt(0);
						numOfNightLabel.setText("( " + getResources().getQuantityString(R.plurals.number_of_nights, numOfNight, 
								numOfNight) + " )");
					}
				}
				cursor.close();
				
				if (numOfNight > 0) {
					cursor = mSleepDatabase.getSleepRecordDurationSum();
					if (cursor != null && cursor.getCount() > 0)
						if (cursor.moveToFirst()) {
							// The summed duration is divided per night and treated as minutes,
							// e.g. 1500 over 3 nights gives 500, shown as "8h 20m".
							int avgOfDuration = cursor.getInt(0) / numOfNight;
							
							averageTimeLabel.setText(avgOfDuration / 60 + "h " + (avgOfDuration % 60) + "m");
						}
					cursor.close();
				} else {
					averageTimeLabel.setText("--");
				}
				
			}
		} else
			switchView(2, false);
	}
	
	private void startSleepTracker() {
		Intent intent = new Intent();
		// The service is addressed by broadcast action rather than by starting it directly; the
		// same pattern is used for pause, resume and stop below.
		intent.setAction("com.elmebex.wl_api12.SleepingService");
		intent.putExtra("ACTION", SleepingService.ACTION_START);
		intent.putExtra("VALUE_WAKE_UP_DURATION", mWakeUpDuration);
		sendBroadcast(intent);
	}
	
	private void pauseSleepTracker() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.SleepingService");
		intent.putExtra("ACTION", SleepingService.ACTION_PAUSE);
		sendBroadcast(intent);
	}
	
	private void resumeSleepTracker() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.SleepingService");
		intent.putExtra("ACTION", SleepingService.ACTION_RESUME);
		sendBroadcast(intent);
	}
	
	private void stopSleepTracker() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.SleepingService");
		intent.putExtra("ACTION", SleepingService.ACTION_STOP);
		sendBroadcast(intent);
	}
	
	private void sleepTrackerStopped(int sleepId) {
		// Zeroing the month makes the statistics tab reopen on the current month, where the new
		// night appears.
		mCurrentYear = 0;
		mCurrentMonth = 0;
		
		Cursor cursor = mSleepDatabase.getSleepRecord(sleepId);
		HashMap<String, Object> data = getStatisticsData(cursor);
		cursor.close();
		switchView(4, false);
		// switchView has no init case for index 4, so the detail view must be filled right after
		// switching to it, as here and in the list click handler.
		initStatisticsDetailView(data, true);
	}
	
	private void setDateLabel(int year, int month) {
		mCurrentYear = year;
		mCurrentMonth = month;
		
		// The wide gap between month and year is part of the label text.
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM    yyyy");
		Calendar calendar = Calendar.getInstance(mUserConfig.locale);
		calendar.set(year, month, 1);
		String dateInString = formatter.format(calendar.getTime());
		mDateLabel.setText(dateInString);
		
		int numOfDay = getNumberOfDaysInMonth(year, month);
		mStatisticsList = new ArrayList<HashMap<String, Object>>();
		
		// Create Day List View
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");

		for (int i = 0; i < numOfDay; i++) {
			Calendar thisCalendar = Calendar.getInstance(mUserConfig.locale);
			// Days are filled newest first: in a 30-day month i = 0 is day 30 and i = 29 is day 1.
			thisCalendar.set(year, month, numOfDay - i);
			
			// "yyyy-MM-dd" is exactly ten characters, so the substring keeps the whole date used
			// as the database key.
			String thisDate = formatter1.format(thisCalendar.getTime()).substring(0, 10);
			Cursor sleepCursor = mSleepDatabase.getSleepRecord(thisDate);
			
			HashMap<String, Object> data = getStatisticsData(sleepCursor);
			sleepCursor.close();
			Calendar sleepTime = (Calendar)data.get("sleep_time");
			// Days with no record still get their own date as sleep_time so the row can show it;
			// they have no "graphs" entry, so tapping them does nothing.
			if (sleepTime == null) {
				data.put("sleep_time", thisCalendar);
			}
			
			mStatisticsList.add(data);
		}
		
		setListViewContent();
	}
	
	private void setListViewContent() {
		// Rebuilt on every month change so the list reflects the new mStatisticsList.
		StatisticsAdapter statisticsAdapter = new StatisticsAdapter(this, R.layout.statistics_row, mStatisticsList);
		if (statisticsAdapter != null) {
			mListView.setAdapter(statisticsAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					HashMap<String, Object> data = mStatisticsList.get(position);
					ArrayList<Integer> graphs = (ArrayList<Integer>)data.get("graphs");
					
					// Only nights with graph data open the detail view, matching the guard in
					// initStatisticsDetailView.
					if (graphs != null) {
						switchView(4, false);
						initStatisticsDetailView(data, true);
					}
				}
			});
		}
	}
	
	private int getNumberOfDaysInMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance(mUserConfig.locale);
		// Day 1 is set first so getActualMaximum reflects the requested month, e.g. 28 or 29 for
		// month 1 depending on the year.
		calendar.set(year, month, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	private void changeStatisticsRecord(int direction) {
		// -1 = previous, 1 = next
		Cursor cursor = null;
		if (direction == 1) {
			// Wraps around: next from the newest id loads the oldest and previous from the oldest
			// loads the newest; otherwise the database is asked for the neighbouring record in the
			// given direction.
			if (mCurrentSleepId == mMaxSleepId)
				cursor = mSleepDatabase.getSleepRecord(mMinSleepId);
			else
				cursor = mSleepDatabase.getSleepRecord(mCurrentSleepId, 1);
		} else if (direction == -1) {
			if (mCurrentSleepId == mMinSleepId)
				cursor = mSleepDatabase.getSleepRecord(mMaxSleepId);
			else
				cursor = mSleepDatabase.getSleepRecord(mCurrentSleepId, -1);
		}
		
		// Passing false keeps the average, night count and id bounds from the last full load
		// instead of re-querying them.
		HashMap<String, Object> data = getStatisticsData(cursor);
		cursor.close();
		initStatisticsDetailView(data, false);
	}
	
	private HashMap<String, Object> getStatisticsData(Cursor sleepCursor) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		// Returns an empty map for a null or empty cursor or a non-positive first column; callers
		// detect this by the missing keys.
		if (sleepCursor != null && sleepCursor.getCount() > 0) {
			if (sleepCursor.moveToFirst()) {
				int sleepId = sleepCursor.getInt(0);
				if (sleepId > 0) {
					int sleepTimeIndex = sleepCursor.getColumnIndexOrThrow("sleep_time");
					int wakeUpTimeIndex = sleepCursor.getColumnIndexOrThrow("wake_up_time");
					
					String sleepTimeInString = sleepCursor.getString(sleepTimeIndex);
					String wakeUpTimeInString = sleepCursor.getString(wakeUpTimeIndex);
					
					Calendar sleepTime = Calendar.getInstance(mUserConfig.locale);
					Calendar wakeUpTime = Calendar.getInstance(mUserConfig.locale);
					Date sleepTimeInDate = null;
					Date wakeUpTimeInDate = null;
					// Stored times are expected as "yyyy-MM-dd HH:mm:ss"; a parse error is only
					// logged.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					
					try {
						sleepTimeInDate = formatter.parse(sleepTimeInString);
						wakeUpTimeInDate = formatter.parse(wakeUpTimeInString);
					} catch (Exception e) {
						Log.e("Exception", e.toString());
					}
					
					sleepTime.setTime(sleepTimeInDate);
					wakeUpTime.setTime(wakeUpTimeInDate);
					
					if (sleepTime != null && wakeUpTime != null) {
						// Whole minutes between falling asleep and waking, truncated.
						int totalTime = (int)((wakeUpTime.getTimeInMillis() - sleepTime.getTimeInMillis()) / (1000 * 60));
						
						Cursor sleepDetailCursor = mSleepDatabase.getSleepDetailRecord(sleepId);
						if (sleepDetailCursor != null && sleepDetailCursor.getCount() > 0) {
							if (sleepDetailCursor.moveToFirst()) {
								ArrayList<Integer> graphs = new ArrayList<Integer>();
								int deepSleepCount = 0;
								// Interval numbers start at 1, so graph position i holds interval
								// i + 1.
								int index = 1;
								
								ArrayList<Integer> thresholdQuarters = new ArrayList<Integer>();
								
								sleepDetailCursor.moveToFirst();
								while(sleepDetailCursor.isAfterLast() == false) {
									int thresholdQuarterIndex = sleepDetailCursor.getColumnIndexOrThrow("threshold_quarter");
									
									int thresholdQuarter = sleepDetailCursor.getInt(thresholdQuarterIndex);
									// Readings of 1000 or more are left out of the mean and
									// deviation so they do not skew them, though the second pass
									// still classifies them.
									if (thresholdQuarter < 1000)
										thresholdQuarters.add(thresholdQuarter);
									
									sleepDetailCursor.moveToNext();
								}
								
								int sumOfThresholdQuarter = Utilities.getSum(thresholdQuarters, 1);
								int sumOfThresholdQuarterSquare = Utilities.getSum(thresholdQuarters, 2);
								int meanOfThresholdQuarter = sumOfThresholdQuarter / thresholdQuarters.size();
								int meanOfThresholdQuarterSquare = sumOfThresholdQuarterSquare / thresholdQuarters.size();
								int squareOfThresholdQuarterMean = (int)Math.pow(meanOfThresholdQuarter, 2);
								// Integer deviation from mean of squares minus square of mean;
								// every step is truncated to int.
								int standardDeviation = (int)Math.sqrt(meanOfThresholdQuarterSquare - squareOfThresholdQuarterMean);
								
								sleepDetailCursor.moveToFirst();
								while(sleepDetailCursor.isAfterLast() == false) {
									int intervalIndexIndex = sleepDetailCursor.getColumnIndexOrThrow("interval_index");
									int thresholdQuarterIndex = sleepDetailCursor.getColumnIndexOrThrow("threshold_quarter");
									
									// Gaps are padded with 0 bars before this reading: if index is
									// 2 and intervalIndex is 4, two zeros are added for intervals
									// 2 and 3.
									int intervalIndex = sleepDetailCursor.getInt(intervalIndexIndex);
									int thresholdQuarter = sleepDetailCursor.getInt(thresholdQuarterIndex);
									
									// Fill missing intervals with empty bars
									for (; index < intervalIndex; index++) {
										graphs.add(0);
									}
									
									// 3 = awake, 2 = light sleep, 1 = deep sleep
									int quality;
									// With mean 140 and deviation 28, a reading of 168 or more is
									// awake, 148.4 or more is light and the rest deep; the min
									// with 1000 makes any reading of 1000 or more always awake.
									if (thresholdQuarter >= Math.min(1000, meanOfThresholdQuarter + 1 * standardDeviation))
										quality = 3;
									else if (thresholdQuarter >= (meanOfThresholdQuarter + 0.3 * standardDeviation))
										quality = 2;
									else
										quality = 1;
									
									if (quality == 1)
										deepSleepCount++;
									
									graphs.add(quality);
									index++;
									sleepDetailCursor.moveToNext();
								}
								
								// Bars count five minutes each plus the leftover minutes of the
								// raw span, e.g. 97 bars and a 487-minute span give 2 + 485 = 487.
								int duration = totalTime % 5 + graphs.size() * 5;
								data.put("total_sleep_time", "" + duration);
								data.put("deep_sleep_time", (deepSleepCount * 5) + "");
								data.put("graphs", graphs);
							}
						}
						sleepDetailCursor.close();
						
						data.put("sleep_time", sleepTime);
						data.put("wake_up_time", wakeUpTime);
					}
					
					// Always set once the id is positive, even if the times or details were
					// missing.
					data.put("sleep_id", sleepId + "");
				}
			}
		}
		
		return data;
	}
	
	private void switchPage(int direction) { // -1 = previous, 1 = next
		int year = mCurrentYear;
		// Calendar months run 0 to 11, so going back from 0 gives 11 of the previous year and
		// forward from 11 gives 0 of the next.
		int month = mCurrentMonth + direction;
		
		// Calendar months are 0-based
		if (month < 0) {
			month = 11;
			year--;
		} else if (month > 11) {
			month = 0;
			year++;
		}
		
		setDateLabel(year, month);
	}
	
	@Override
	public void onResume() {
		// Cleared before super so the receiver resumes showing alerts.
		mOnPause = false;
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mOnPause = true;
		super.onPause();
	}

	// 0 = instruction, 1 = sleep, 2 = statistics, 3 = sleeping, 4 = statistics detail
	private void switchView(final int index, boolean isGoBack) {
		// Index 4 has no case here; its content is built by initStatisticsDetailView after the
		// switch.
		switch (index) {
		case 0:
			initInstructionView();
			break;
		case 1:
			initSleepView();
			break;
		case 2:
			initStatisticsView();
			break;
		case 3:
			initSleepingView();
			break;
		};
		
		// The recorded index is what goBack reads, even when the flipper is not changed below.
		mCurrentViewFlipperId = index;
		
		// While tracking, opening the sleep tab from the tab bar must not cover the sleeping view
		// that initSleepView already switched to; only goBack forces child 1 to show.
		if (index == 1 && (SleepingService.sIsSleeping || SleepingService.sIsPausing)) {
			if (isGoBack)
				mViewFlipper.setDisplayedChild(index);
		} else
			mViewFlipper.setDisplayedChild(index);
		
		setSelectedTabBarButton(index);
	}
	
	private void goBack() {
		// The three tabs finish the activity; the sleeping and detail views return to the sleep
		// and statistics tabs respectively.
		switch (mCurrentViewFlipperId) {
		case 0:
		case 1:
		case 2:
			finish();
			break;
		case 3:
			switchView(1, true);
			break;
		case 4:
			switchView(2, true);
			break;
		};
	}
	
	private void setSelectedTabBarButton(int index) {
		// Indices 3 and 4 are not tabs, so the highlight from the last tab stays as it was.
		if (index >= 0 && index <= 2) {
			for (int i = 0; i < mTabBarButtons.length; i++) {
				ImageView imageView = mTabBarButtons[i];
				imageView.setSelected(index == i);
			}
			
			for (int i = 0; i < mTabBarButtonLabels.length; i++) {
				TextView textView = mTabBarButtonLabels[i];
				// Selected label is white and the others a mid gray.
				int color = index == i ? Color.WHITE : Color.rgb(112, 112, 112);
				textView.setTextColor(color);
			}
		}
	}
	
	private void showResetCalibrationDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.message);
		alertDialog.setMessage(R.string.all_sleep_data_will_be_deleted);
		
		DialogInterface.OnClickListener btnOnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Both buttons share this listener; only the positive one deletes every stored
				// record, the negative one just closes the dialog.
				if (position == AlertDialog.BUTTON_POSITIVE) {
					mSleepDatabase.deleteAllRecords();
				}
			}
		};
		
		alertDialog.setPositiveButton(R.string.yes, btnOnClick);
		alertDialog.setNegativeButton(R.string.no, btnOnClick);
		alertDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through goBack instead of super.onKeyDown, so from the sleeping and
		// detail views it steps back to their tab rather than closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		        goBack();
		        return false;
		}

		return super.onKeyDown(keyCode, event);
	}
}
