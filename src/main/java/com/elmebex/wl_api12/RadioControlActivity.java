/*
 * Drives the radio screen: a draggable joystick image, a play button, and shortcuts to the channel
 * list and the info screen. Drags on the joystick are locked to one axis and clamped to a range.
 * Pushing it to an edge steps the volume or channel once, and holding it at the top or bottom
 * triggers a station scan. Every change goes through updateInterface, which keeps mChannelNumber
 * and mIsPlaying and broadcasts commands to USBAccessoryService. A receiver registered in onCreate
 * and removed in onDestroy applies state pushed back from the device, and onStart reloads the
 * saved machine settings.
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
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

public class RadioControlActivity extends Activity {

	/**
	 * Static, so it is shared by every instance of this activity; onCreate replaces it, and both
	 * the move handler and resetControllerPosition reset it before use.
	 */
	private static Matrix sMatrix;

	private TextView mChannelText;
	private TextView mRadioAddFavouriteLabel;
	private TextView mRadioChannelButtonLabel;
	private ImageView mRadioControlButton;
	private ImageView mRadioPlayButton;

	private Context mContext;

	/**
	 * Controller geometry in view pixels, filled by the pre-draw listener: touch-area bounds limit
	 * where a drag may start, and the min/max values bound how far the image may be translated
	 * from centre.
	 */
	private float mControllerHeight;
	private float mControllerMinY;
	private float mControllerMinX;
	private float mControllerMaxY;
	private float mControllerMaxX;
	private float mControllerTouchAreaMinY;
	private float mControllerTouchAreaMaxY;
	private float mControllerTouchAreaMinX;
	private float mControllerTouchAreaMaxX;
	private float mControllerWidth;
	private float mControllerX;
	private float mControllerY;
	/**
	 * Last touch point, used to pick the dominant axis of a drag; zeroed on release.
	 */
	private float mPrevLocationX;
	private float mPrevLocationY;
	/**
	 * At most one of these is true once a drag has picked its axis; they persist between gestures
	 * until the next axis choice.
	 */
	private boolean mControllerMoveHorizontal;
	private boolean mControllerMoveVertical;
	/**
	 * Edge-push state for hittingHandler: mHitting after the first step, mHeld after a scan fired,
	 * mHittingCount counts repeated edge events, and mHittingAction holds the last edge code (1
	 * up, 2 right, 3 down, 4 left).
	 */
	private boolean mHitting;
	private boolean mHeld;
	private boolean mTouchDown;

	private int mHittingCount;
	private int mHittingAction;

	/**
	 * Volume is kept in 0..100; channel is the FM frequency in tenths of a megahertz, 875 to 1080
	 * (87.5 to 108.0).
	 */
	private int mVolume;
	private int mChannelNumber;

	private boolean mIsPlaying;
	private boolean mLineInPluggedIn;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * True between onPause and onResume; while it is set, the receiver skips dialogs.
	 */
	private boolean mOnPause;

	public RadioControlActivity() {
		mHitting = false;
		mHeld = false;
		mTouchDown = false;
		mHittingCount = 0;
		mHittingAction = 0;
		mVolume = 50;
		mChannelNumber = 875;
		mIsPlaying = true;
		mLineInPluggedIn = false;
		mBroadcastReceiver = null;
		mOnPause = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/handel.ttf");
		setContentView(R.layout.music_radio_control);
		mContext = this;
		// Handles broadcasts by dispatching on the integer ACTION extra; unknown actions are
		// ignored.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int action = intent.getIntExtra("ACTION", 0);
				switch (action) {
				case IntentMessager.ACTION_CLOSE_APP:
					finish();
					break;
				case IntentMessager.ACTION_SHOW_ALERT: {
					String alertMsg = intent.getStringExtra("ALERT_MSG");
					if (!mOnPause) {
						Utilities.showAlert(alertMsg, context);
					}
					break;
				}
				// Keeps the current play state and sends the new channel to the device.
				case IntentMessager.ACTION_SET_RADIO_CHANNEL: {
					int radioFreq = intent.getIntExtra("RADIO_CHANNEL", 0);
					updateInterface(radioFreq, mIsPlaying, true, true);
					break;
				}
				// Reflects the device's reported state without sending a command back, so the
				// change is not echoed.
				case IntentMessager.ACTION_SET_RADIO_MODE: {
					int radioFreq = intent.getIntExtra("RADIO_FREQ", 0);
					boolean radioOn = intent.getBooleanExtra("RADIO_ON", false);
					updateInterface(radioFreq, radioOn, true, false);
					break;
				}
				// Only stored; the next edge push steps from this value.
				case IntentMessager.ACTION_SET_VOLUME:
					mVolume = intent.getIntExtra("VOLUME", 0);
					break;
				case IntentMessager.ACTION_SET_SOOTHING_MUSIC_MODE:
					mLineInPluggedIn = intent.getBooleanExtra(
							"VALUE_LINE_IN_PLUGGED_IN", false);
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
		// Receives only broadcasts with this action; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elmebex.wl_api12");
		registerReceiver(mBroadcastReceiver, filter);
		mRadioPlayButton = (ImageView) findViewById(R.id.radioPlayBtn);
		mRadioControlButton = (ImageView) findViewById(R.id.radioControlButton);
		mRadioAddFavouriteLabel = (TextView) findViewById(R.id.radioAddFavouriteLabel);
		mRadioChannelButtonLabel = (TextView) findViewById(R.id.radioChannelButtonLabel);
		mChannelText = (TextView) findViewById(R.id.channelText);
		TextView unitText = (TextView) findViewById(R.id.unitText);
		TextView amfmText = (TextView) findViewById(R.id.amfmText);
		mRadioAddFavouriteLabel.setTypeface(font);
		mRadioChannelButtonLabel.setTypeface(font);
		mChannelText.setTypeface(font);
		unitText.setTypeface(font);
		amfmText.setTypeface(font);
		mControllerMoveHorizontal = false;
		mControllerMoveVertical = false;
		sMatrix = new Matrix();
		// Sizes are only known after layout, so geometry is computed in a pre-draw listener, which
		// runs before every draw and recomputes each time.
		ViewTreeObserver vto = mRadioControlButton.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				mControllerWidth = mRadioControlButton.getMeasuredWidth();
				mControllerHeight = mRadioControlButton.getMeasuredHeight();
				// Values are scaled from a 640-pixel reference. For a 640 px wide view the knob
				// side is 226 and the touch band runs from 187 to 463 on both axes, both derived
				// from the width. X travel is clamped to ±135.6 and Y travel to ±158.2.
				int actualControllerSideSize = (int) (mControllerWidth / 640F * 226F);
				double buffer = 20d;
				double minBound = (207 - buffer) / 640;
				double maxBound = (443 + buffer) / 640;
				mControllerTouchAreaMinX = (int) (mControllerWidth * minBound);
				mControllerTouchAreaMaxX = (int) (mControllerWidth * maxBound);
				mControllerTouchAreaMinY = (int) (mControllerWidth * minBound);
				mControllerTouchAreaMaxY = (int) (mControllerWidth * maxBound);
				mControllerMinX = (float) (-actualControllerSideSize * 0.6D);
				mControllerMaxX = (float) (actualControllerSideSize * 0.6D);
				mControllerMinY = (float) (-actualControllerSideSize * 0.7D);
				mControllerMaxY = (float) (actualControllerSideSize * 0.7D);
				// Returning true lets the draw proceed.
				return true;
			}
		});
		mRadioPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the play state, sending play or stop to the device.
				if (Utilities.canSendCommand(mContext)) {
					updateInterface(mChannelNumber, !mIsPlaying, true, true);
				}
			}
		});
		ImageView infoIcon = (ImageView) findViewById(R.id.infoButton);
		infoIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
					Intent i = new Intent(getApplicationContext(),
							InfoActivity.class);
					startActivity(i);
				}
			}
		});
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageView channelButton = (ImageView) findViewById(R.id.radioChannelButton);
		channelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						RadioChannelActivity.class);
				startActivity(i);
			}
		});
		ImageView addFavouriteButton = (ImageView) findViewById(R.id.radioAddFavourite);
		addFavouriteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddToFavouriteDialog();
			}
		});
		// Touch down inside the central square arms a drag, moves translate the image along one
		// axis, and release, cancel or a corner touch snaps it back. Always returns true so the
		// view keeps receiving the gesture, even when canSendCommand refuses it.
		mRadioControlButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (Utilities.canSendCommand(mContext)) {
					float x = event.getX();
					float y = event.getY();
					// touches in the corners of the controller reset it
					if ((x > mControllerTouchAreaMinX || y > mControllerTouchAreaMinY)
							&& (x < mControllerTouchAreaMaxX || y > mControllerTouchAreaMinY)
							&& (x > mControllerTouchAreaMinX || y < mControllerTouchAreaMaxY)
							&& (x < mControllerTouchAreaMaxX || y < mControllerTouchAreaMaxY)) {
						switch (event.getAction()) {
						default:
							break;
						case MotionEvent.ACTION_DOWN: {
							// A drag is armed only if it starts strictly inside the central
							// square; any other down leaves mTouchDown false, so the following
							// moves are ignored.
							if (x > mControllerTouchAreaMinX
									&& x < mControllerTouchAreaMaxX
									&& y > mControllerTouchAreaMinY
									&& y < mControllerTouchAreaMaxY) {
								mTouchDown = true;
								mPrevLocationX = x;
								mPrevLocationY = y;
							}
							break;
						}
						case MotionEvent.ACTION_MOVE: {
							if (mTouchDown) {
								boolean adjustPosition = false;
								boolean changeDirection = false;
								int buffer = 20;
								// Converts the touch point to an offset from the view centre,
								// which is what the image matrix translates by.
								float newLocationX = x - mControllerWidth / 2.0F;
								float newLocationY = y
										- mControllerHeight / 2.0F;
								sMatrix.reset();
								// Once an axis is chosen, it is only re-chosen when the finger
								// comes back within 20 pixels of mControllerX or mControllerY on
								// that axis; otherwise the current axis is kept.
								if (mControllerMoveHorizontal
										|| mControllerMoveVertical) {
									adjustPosition = true;
									if (mControllerMoveHorizontal
											&& newLocationX > mControllerX
													- buffer
											&& newLocationX < mControllerX
													+ buffer) {
										changeDirection = true;
									}
									if (mControllerMoveVertical
											&& newLocationY > mControllerY
													- buffer
											&& newLocationY < mControllerY
													+ buffer) {
										changeDirection = true;
									}
								}
								if (!adjustPosition || changeDirection) // set move
																		// horizontal or
																		// move vertical
								{
									float distanceX = Math.abs(x
											- mPrevLocationX);
									float distanceY = Math.abs(y
											- mPrevLocationY);
									// The larger movement since the last event wins, and equal
									// distances pick vertical; for example a step of 6 px across
									// and 3 px down selects horizontal.
									if (distanceX > distanceY) {
										mControllerMoveHorizontal = true;
										mControllerMoveVertical = false;
									} else {
										mControllerMoveHorizontal = false;
										mControllerMoveVertical = true;
									}
								}
								// Past the maximum the offset is clamped and an edge event is
								// raised; moving back toward centre clears the edge state, so the
								// next push acts again.
								if (mControllerMoveHorizontal) {
									if (newLocationX > mControllerMaxX) {
										newLocationX = mControllerMaxX;
										hittingHandler(2);
									} else if (newLocationX > mControllerX) {
										resetHitting();
									}

									if (newLocationX < mControllerMinX) {
										newLocationX = mControllerMinX;
										hittingHandler(4);
									} else if (newLocationX < mControllerX) {
										resetHitting();
									}
									sMatrix.postTranslate(newLocationX, 0F);
								} else {
									// Screen Y grows downward, so the max clamp is the bottom edge
									// (code 3) and the min clamp is the top edge (code 1).
									if (newLocationY > mControllerMaxY) {
										newLocationY = mControllerMaxY;
										hittingHandler(3);
									} else if (newLocationY > mControllerY) {
										resetHitting();
									}

									if (newLocationY < mControllerMinY) {
										newLocationY = mControllerMinY;
										hittingHandler(1);
									} else if (newLocationY < mControllerY) {
										resetHitting();
									}
									sMatrix.postTranslate(0F, newLocationY);
								}
								// The MATRIX scale type is needed for setImageMatrix to take
								// effect.
								mRadioControlButton
										.setScaleType(ImageView.ScaleType.MATRIX);
								mRadioControlButton.setImageMatrix(sMatrix);
								mPrevLocationX = x;
								mPrevLocationY = y;
							}
							break;
						}
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							resetControllerPosition();
							break;
						}
					} else {
						resetControllerPosition();
					}
				}
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		// Called before super so the screen reflects the saved settings every time it becomes
		// visible, including on return from child screens.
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
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Reads the settings JSON saved under MACHINE_SETTINGS and restores volume, line-in state,
	 * frequency and play state. When the radio is on it sends play to the device; when off it only
	 * updates the view. With nothing saved, the current channel is shown as stopped.
	 */
	private void initWithMachineSettings() {
		Gson gson = new Gson();
		SharedPreferences settingPrefs = getSharedPreferences(
				"WLPreferences", MODE_PRIVATE);
		String machineSettingsJson = settingPrefs.getString(
				"MACHINE_SETTINGS", "");
		if ((machineSettingsJson != null) && (machineSettingsJson.length() > 0)) {
			MachineSettings machineSettings = gson.fromJson(
					machineSettingsJson, MachineSettings.class);
			mVolume = machineSettings.getVolume();
			mLineInPluggedIn = machineSettings.isLineInPluggedIn();
			int radioFreq = machineSettings.getRadioFrequency();
			boolean radioOn = machineSettings.isRadioOn();
			if (radioOn) {
				updateInterface(radioFreq, true, true, true);
			} else {
				updateInterface(radioFreq, false, true, false);
			}
		} else {
			updateInterface(mChannelNumber, false, true, false);
		}
	}

	/**
	 * Called on every move event while the knob is held at an edge. The first event acts once:
	 * right/left step the volume by 5 and up/down step the channel by 0.1 MHz. Further events on
	 * the same edge count up; at 30, up or down sends a quick scan and sets mHeld, which blocks
	 * further actions until resetHitting. Nothing happens while stopped.
	 */
	private void hittingHandler(int hittingAction) {
		if (mIsPlaying && !mHeld) {
			Log.i("HIT", "hittingHandler:" + mHittingCount);
			if (mHitting) {
				// An event for a different edge while mHitting is set only records the new code;
				// counting starts with the next matching event.
				if (mHittingAction == hittingAction) {
					if (mHittingCount == 30) {
						mHeld = true;
						if (hittingAction == 1) { // dir.up
							quickScanStation(0);
						} else if (hittingAction == 3) {
							quickScanStation(1);
						}
					} else {
						mHittingCount++;
					}
				}
			} else {
				switch (hittingAction) {
				default:
					break;
				case 2: // dir.right
					updateVolume(1);
					break;
				case 4: // dir.left
					updateVolume(-1);
					break;
				case 1: // dir.up
					updateInterface(mChannelNumber + 1, mIsPlaying, true, true);
					break;
				case 3: // dir.down
					updateInterface(mChannelNumber - 1, mIsPlaying, true, true);
					break;
				}
				mHittingCount = 0;
				mHitting = true;
			}
			mHittingAction = hittingAction;
		}
	}

	/**
	 * Clears the edge state so the next edge push acts immediately.
	 */
	private void resetHitting() {
		mHitting = false;
		mHeld = false;
		mHittingCount = 0;
		mHittingAction = 0;
	}

	/**
	 * Snaps the knob image back to centre and disarms the drag until the next valid touch down.
	 */
	private void resetControllerPosition() {
		sMatrix.reset();
		sMatrix.postTranslate(0.0F, 0.0F);
		mRadioControlButton.setImageMatrix(sMatrix);
		mPrevLocationX = 0.0F;
		mPrevLocationY = 0.0F;
		mTouchDown = false;
	}

	/**
	 * Central state update. The play flag and button change only when updatePlayButton is set, and
	 * commands go out only when sendCommand is set.
	 */
	private void updateInterface(int channelNumber, boolean play,
			boolean updatePlayButton, boolean sendCommand) {
		boolean updateChannel = false;
		if (updatePlayButton) {
			mIsPlaying = play;
		}
		// Channel changes wrap at the band ends (874 becomes 1080, 1081 becomes 875) and update
		// the label, so 1012 shows 101.2. A call with the current channel skips all this and
		// leaves the label unchanged.
		if (mChannelNumber != channelNumber) {
			if (channelNumber < 875) {
				channelNumber = 1080;
			}
			if (channelNumber > 1080) {
				channelNumber = 875;
			}
			mChannelText.setText(String
					.format("%.1f", channelNumber * 0.1d));
			mChannelNumber = channelNumber;
			updateChannel = true;
		}
		if (play) {
			// With line-in plugged in, a play request sends nothing and leaves the button as is,
			// though mIsPlaying has already been set.
			if (!mLineInPluggedIn) {
				if (sendCommand) {
					radioPlay(channelNumber);
				}
				if (updatePlayButton) {
					mRadioPlayButton.setSelected(true);
				}
			}
		} else {
			if (sendCommand) {
				// The new frequency is sent before stop so the device holds it while stopped; play
				// carries the frequency itself.
				if (updateChannel) {
					setRadioFreq(channelNumber);
				}
				radioStop();
			}
			if (updatePlayButton) {
				mRadioPlayButton.setSelected(false);
			}
		}
	}

	/**
	 * Steps by 5 per edge push and clamps to 0..100, then sends the result; for example 98 plus
	 * one step gives 103, stored as 100.
	 */
	private void updateVolume(int direction) {
		mVolume += 5 * direction;
		mVolume = mVolume < 0 ? 0 : mVolume;
		mVolume = mVolume > 100 ? 100 : mVolume;
		setVolume(mVolume);
	}

	private void showAddToFavouriteDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				RadioControlActivity.this);
		alertDialog.setTitle(R.string.message);
		alertDialog.setMessage(R.string.add_this_channel_to_my_favorite);
		// Both buttons share one listener; only the positive button leads to addToFavourite.
		DialogInterface.OnClickListener btnOnClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				if (position == DialogInterface.BUTTON_POSITIVE) {
					addToFavourite();
				}
			}
		};
		alertDialog.setPositiveButton(R.string.yes, btnOnClick);
		alertDialog.setNegativeButton(R.string.no, btnOnClick);
		alertDialog.show();
	}

	/**
	 * Opens the channel list with the current channel in RADIO_CHANNEL.
	 */
	private void addToFavourite() {
		Intent i = new Intent(getApplicationContext(),
				RadioChannelActivity.class);
		i.putExtra("RADIO_CHANNEL", mChannelNumber);
		startActivity(i);
	}

	/**
	 * Commands are broadcast with the service's action, a COMMAND_TYPE from USBAccessoryService
	 * and value extras; this one carries the frequency in tenths of a megahertz.
	 */
	private void radioPlay(int frequency) {
		Intent i = new Intent();
		i.setAction("com.elmebex.wl_api12.USBAccessoryService");
		i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_RADIO_PLAY);
		i.putExtra("COMMAND_VALUE_FREQUENCY", frequency);
		sendBroadcast(i);
	}

	private void radioStop() {
		Intent i = new Intent();
		i.setAction("com.elmebex.wl_api12.USBAccessoryService");
		i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_RADIO_STOP);
		sendBroadcast(i);
	}

	private void setRadioFreq(int frequency) {
		Intent i = new Intent();
		i.setAction("com.elmebex.wl_api12.USBAccessoryService");
		i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SET_RADIO_FREQ);
		i.putExtra("COMMAND_VALUE_FREQUENCY", frequency);
		sendBroadcast(i);
	}

	/**
	 * scanDir is 0 for a scan triggered at the top edge and 1 for one at the bottom edge.
	 */
	private void quickScanStation(int scanDir) {
		Intent i = new Intent();
		i.setAction("com.elmebex.wl_api12.USBAccessoryService");
		i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_QUICK_SCAN_STATION);
		i.putExtra("COMMAND_VALUE_1", scanDir);
		sendBroadcast(i);
	}

	/**
	 * The volume has already been clamped to 0..100 by updateVolume.
	 */
	private void setVolume(int volume) {
		Intent i = new Intent();
		i.setAction("com.elmebex.wl_api12.USBAccessoryService");
		i.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SET_VOLUME);
		i.putExtra("COMMAND_VALUE_1", volume);
		sendBroadcast(i);
	}
}
