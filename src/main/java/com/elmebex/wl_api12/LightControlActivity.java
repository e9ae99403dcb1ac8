/*
 * Drives a light through a screen with an on/off switch, three mode tabs, a brightness slider and
 * a rotating colour wheel, and reflects state pushed back to it. Every control funnels into
 * updateInterface, which stores the on flag and mode, refreshes the widgets and, when asked,
 * broadcasts RGB and mode commands to the USB accessory service. A broadcast receiver registered
 * in onCreate and removed in onDestroy accepts close, alert and light-state messages. Settings
 * saved as JSON are read on every onStart, which restores brightness and re-sends the current
 * mode. The colour wheel's touch angle picks one of 32 colours and also rotates the bitmap.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

public class LightControlActivity extends Activity {
	private Context mContext;
	private SharedPreferences mSettings;
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * True between onPause and onResume; while set, the receiver drops alert and alarm dialog
	 * requests.
	 */
	private boolean mOnPause = false;
	private ImageView mWhiteLightButton;
	private ImageView mRainbowLightButton;
	private ImageView mBreathingLightButton;
	private TextView mWhiteLightButtonLabel;
	private TextView mRainbowLightButtonLabel;
	private TextView mBreathingLightButtonLabel;
	private ImageView[] mTabBarButtons;
	private TextView[] mTabBarButtonLabels;
	private SeekBar mBrightnessBar;
	private ImageView mLightSwitch;
	private Gson mGson = new Gson();
	
	/**
	 * Mode numbers: 1, 2 and 3 match the white, rainbow and breathing tabs by index plus one, and
	 * 4 is colour mode; 0 is sent only for "off".
	 */
	private int lightMode = 1;
	private boolean lightOn = true;
	
	private ImageView mColourButton;
	/**
	 * Static, so these bitmaps and the shared matrix are common to every instance of this
	 * activity.
	 */
	private static Bitmap sImageOriginal, sImageScaled;
	private static Matrix sMatrix;
	private int mColourButtonWidth, mColourButtonHeight;
	private boolean[] mQuadrantTouched;
	private double mPreviousAngle = 0;
	/**
	 * Thirty-two RGB triples in wheel order; each covers 360/32 = 11.25 degrees of the colour
	 * wheel.
	 */
	private int[][] mLightColor = {
			{250, 134, 2}, {250, 167, 2}, {250, 200, 1}, {250, 226, 1}, {250, 246, 0}, 
			{234, 250, 0}, {200, 245, 0}, {156, 233, 0}, {111, 221, 0}, {75, 213, 0}, 
			{48, 217, 36}, {28, 229, 96}, {15, 236, 162}, {4, 236, 218}, {0, 226, 236}, 
			{0, 190, 236}, {0, 147, 236}, {0, 101, 236}, {0, 65, 236}, {21, 41, 236}, 
			{66, 25, 236}, {120, 15, 236}, {167, 8, 236}, {208, 2, 236}, {231, 0, 213}, 
			{244, 0, 155}, {248, 0, 95}, {248, 0, 45}, {249, 0, 5}, {250, 21, 2}, 
			{250, 54, 2}, {250, 95, 2},
	};
	/**
	 * Index into mLightColor, kept between 0 and 31 by the touch listener; sent as RGB only when
	 * updateInterface is called with setLightColor true.
	 */
	private int mLightSector = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_control);
        this.mContext = this;
        
        mSettings = getSharedPreferences("WLPreferences", MODE_PRIVATE);
        
        mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int actionId = intent.getIntExtra("ACTION", 0);
				switch(actionId) {
				case IntentMessager.ACTION_CLOSE_APP:
					finish();
					break;
				case IntentMessager.ACTION_SHOW_ALERT:
					if(!mOnPause) {
						String msg = intent.getStringExtra("ALERT_MSG");
						Utilities.showAlert(msg, context);
					}
					break;
				case IntentMessager.ACTION_SHOW_SNOOZE_ALERT_DIALOG:
					if(!mOnPause) {
						Utilities.showSnoozeAlertDialog(context);
					}
					break;
				case IntentMessager.ACTION_SHOW_STOP_ALARM_ALERT_DIALOG:
					if(!mOnPause) {
						Utilities.showStopAlarmAlertDialog(context);
					}
					break;
				case IntentMessager.ACTION_HIDE_ALARM_ALERT_DIALOG:
					if(!mOnPause) {
						Utilities.hideAlarmAlertDialog();
					}
					break;
				// A pushed state updates lightMode only while on, so "off" keeps the last mode;
				// setLight is false so the change is not broadcast back to the service.
				case IntentMessager.ACTION_SET_LIGHT_MODE:
					boolean isOn = intent.getBooleanExtra("LIGHT_ON", false);
                    if(isOn) {
                    	int mode = intent.getIntExtra("LIGHT_MODE", 1);
                    	lightMode = mode;
                    }
                    updateInterface(isOn, lightMode, false, false);
                    
                    int brightness = intent.getIntExtra("BRIGHTNESS", 0);
                    // A missing BRIGHTNESS extra gives 0. Setting progress from code reports
                    // fromUser as false, so no brightness command goes out.
                    setBrightnessProgress(brightness);
					break;
				}
			}
        	
        };
        // Register broadcast receiver
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.elmebex.wl_api12");
        // Paired with unregisterReceiver in onDestroy; both must stay in these lifecycle methods.
        registerReceiver(mBroadcastReceiver, iFilter);
        
        Intent intent = getIntent();
        lightMode = intent.getIntExtra("LIGHT_MODE", 1);
        
        mWhiteLightButton = (ImageView) findViewById(R.id.whiteLightButton);
        mRainbowLightButton = (ImageView) findViewById(R.id.rainbowLightButton);
        mBreathingLightButton = (ImageView) findViewById(R.id.breathingLightButton);
        mWhiteLightButtonLabel = (TextView) findViewById(R.id.whiteLightButtonLabel);
        mRainbowLightButtonLabel = (TextView) findViewById(R.id.rainbowLightButtonLabel);
        mBreathingLightButtonLabel = (TextView) findViewById(R.id.breathingLightButtonLabel);
        mBrightnessBar = (SeekBar) findViewById(R.id.brightnessProgressBar);
        mLightSwitch = (ImageView) findViewById(R.id.lightSwitch);
        
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
        mWhiteLightButtonLabel.setTypeface(typeface);
        mRainbowLightButtonLabel.setTypeface(typeface);
        mBreathingLightButtonLabel.setTypeface(typeface);
        
        mTabBarButtons = new ImageView[] { mWhiteLightButton, mRainbowLightButton, mBreathingLightButton };
        mTabBarButtonLabels = new TextView[] { mWhiteLightButtonLabel, mRainbowLightButtonLabel, mBreathingLightButtonLabel };
        
        // Sends the initial mode to the device; onStart sends it again through
        // initWithMachineSettings.
        updateInterface(true, lightMode, true, false);

        mLightSwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
				if(!Utilities.canSendCommand(mContext)) return;
				// When turning on in colour mode, the stored sector colour is re-sent before the
				// mode so the light comes back in the last chosen colour.
				if(!lightOn && lightMode == 4) {
					// Turn on light with colour mode
					updateInterface(true, 4, true, true);
				} else {
					updateInterface(!lightOn, lightMode, true, false);
				}
            }
		});
        
        mWhiteLightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Tapping the tab already selected does nothing and sends nothing.
            	if(lightMode != 1) {
            		if(!Utilities.canSendCommand(mContext)) return;
                	updateInterface(true, 1, true, false);
                }
            }
        });
        
        mRainbowLightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if(lightMode != 2) {
            		if(!Utilities.canSendCommand(mContext)) return;
                	updateInterface(true, 2, true, false);
                }
            }
        });
        
        mBreathingLightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if(lightMode != 3) {
            		if(!Utilities.canSendCommand(mContext)) return;
                	updateInterface(true, 3, true, false);
                }
            }
        });
        
        ImageView infoButton = (ImageView) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	// Info is gated by its own canSendCommand variant that takes Utilities.INFO_MODE.
            	if(!Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) return;
            	
                Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
                startActivity(intent);
            }
        });
		
		ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user send a command; progress set in code is skipped.
				if(fromUser) {
					// Send control command to USB service
					if(!Utilities.canSendCommand(mContext)) return;
					setLightBrightness(progress);
				}
			}
		});
        
        // Load the images 
		sImageOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.color_control_mask);
 
		// Initialize the matrix
		sMatrix = new Matrix();
    	    
    	// Touch listener
    	mQuadrantTouched = new boolean[] { false, false, false, false, false };
        
    	// Initiate the image view
    	mColourButton = (ImageView) findViewById(R.id.color_control_mask);
        mColourButton.setOnTouchListener(new ColourWheelTouchListener());
        
        ViewTreeObserver vto = mColourButton.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

        @Override 
        public void onGlobalLayout() { 
        	// Layout callbacks fire repeatedly; this guard runs the scale and centre only once,
        	// after the view has a non-zero size.
        	if(mColourButtonHeight == 0 || mColourButtonWidth == 0) {
        		mColourButtonHeight = mColourButton.getHeight();
            	mColourButtonWidth = mColourButton.getWidth();

				// Scale the image
				Matrix scaleMatrix = new Matrix();
				// Scales the mask to a square the size of the view's shorter side, e.g. a 600x400
				// view and an 800x800 image give a factor of 0.5 and a 400x400 bitmap.
				scaleMatrix.postScale((float)Math.min(mColourButtonWidth, mColourButtonHeight)/(float)sImageOriginal.getWidth(), (float)Math.min(mColourButtonWidth, mColourButtonHeight)/(float)sImageOriginal.getHeight());
				sImageScaled = Bitmap.createBitmap(sImageOriginal, 0, 0, sImageOriginal.getWidth(), sImageOriginal.getHeight(), scaleMatrix, false);
				
				// Translate the image
				float translateDistanceX = mColourButtonWidth/2-sImageScaled.getWidth()/2;
				// Centres the bitmap in the view: in the example above the offset is (300-200,
				// 200-200) = (100, 0). Integer division drops odd half pixels.
				float translateDistanceY = mColourButtonHeight/2-sImageScaled.getHeight()/2;
				sMatrix.postTranslate(translateDistanceX, translateDistanceY);
				
				mColourButton.setImageBitmap(sImageScaled);
				mColourButton.setImageMatrix(sMatrix);
        	}
        } 
        });
    }
	
	@Override
	protected void onStart() {
		// Runs before super.onStart on every start, so returning to this screen re-applies saved
		// brightness and re-sends the mode.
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
	
	/*-------------------------------
	 * PRIVATE METHODS
	 *-------------------------------*/
	
	private void initWithMachineSettings() {
		
		String settingsString = mSettings.getString("MACHINE_SETTINGS", "");
		// An empty or missing preference leaves the slider unchanged; a stored brightness outside
		// 0 to 100 is clamped by setBrightnessProgress.
		if(settingsString != null && settingsString.length() > 0) {
			MachineSettings settings = mGson.fromJson(settingsString, MachineSettings.class);
			setBrightnessProgress(settings.getLightBrightness());
		}
		
		updateInterface(lightOn, lightMode, true, false);
		
	}

	/**
	 * Stores the new on flag and mode, and updates the switch, the slider's enabled state, tab
	 * selection and label colours. With setLight it broadcasts the mode, or 0 when off, and with
	 * setLightColor it first sends the current sector's RGB. Calls with setLight false only change
	 * the screen.
	 */
	private void updateInterface(boolean lightOn, int lightMode, boolean setLight, boolean setLightColor) {
		this.lightOn = lightOn;
		this.lightMode = lightMode;
		
		mLightSwitch.setSelected(lightOn);
		
		// Brightness cannot be changed while off or in breathing mode
		if(!lightOn || lightMode == 3) {
			mBrightnessBar.setEnabled(false);
		} else {
			mBrightnessBar.setEnabled(true);
		}
		
		// Update the buttons selected status
		for(int i = 0; i < mTabBarButtons.length; i++) {
			ImageView button = mTabBarButtons[i];
			// Tab i is selected when lightMode equals i + 1, so mode 4 selects no tab.
			button.setSelected(lightMode - 1 == i);
		}
		
		for(int i = 0; i < mTabBarButtonLabels.length; i++) {
			TextView buttonLabel = mTabBarButtonLabels[i];
			buttonLabel.setTextColor(lightMode - 1 == i ? Color.WHITE : Color.rgb(112, 112, 112));
		}
		
		if(setLight) {
			if(setLightColor) {
				setLightRgb(mLightColor[mLightSector][0], mLightColor[mLightSector][1], mLightColor[mLightSector][2]);
			}
			setLightMode(lightMode, lightOn);
		}
	}
	
	private void rotateColourButton(float degree) {
		// Rotates about the view centre; because the bitmap was centred in the view, the wheel
		// spins in place. Rotations add up in the shared matrix.
		sMatrix.postRotate(degree,  mColourButtonWidth / 2, mColourButtonHeight / 2);
    	mColourButton.setImageMatrix(sMatrix);
	}
	
	/**
	 * Returns the touch angle in degrees, 0 to 360, counter-clockwise from the positive x axis
	 * through the view centre. The y axis is flipped so up is positive. For example, a touch
	 * straight above the centre gives x = 0 and y > 0, so quadrant 1 and asin(1) = 90. A touch
	 * straight below gives quadrant 4 and 360 - 90 = 270.
	 */
	private double getAngle(double xTouch, double yTouch) {
		double angle = 0;
		// Convert top left point to cartesian coordinate
		double x = (xTouch - (double) mColourButtonWidth / 2);
		double y = (mColourButtonHeight - yTouch - (double) mColourButtonHeight / 2);
		switch(getQuadrant(x, y)) {
			case 1:
				angle = Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
				break;
			case 2:
			case 3:
				// asin only spans -90 to 90, so the left half is mirrored: y/r = 0.5 on the left
				// gives 180 - 30 = 150, and y/r = -0.5 gives 180 + 30 = 210.
				angle = 180 - (Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
				break;
			case 4:
				angle = 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
				break;
			default:
				break;
		}
		return angle;
	}
    
    /**
     * Points on an axis go to the quadrant on their positive side, so (0,0) counts as quadrant 1.
     */
    private static int getQuadrant(double x, double y) {
        if (x >= 0) {
          return y >= 0 ? 1 : 4;
        } else {
          return y >= 0 ? 2 : 3;
        }
    }
    
    private class ColourWheelTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns true even when commands are blocked, so the touch is consumed and the wheel
			// neither turns nor sends a colour.
			if(!Utilities.canSendCommand(mContext)) return true;
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Set all quadrants to be not touched
					for(int i = 0 ; i < mQuadrantTouched.length; i++) {
						mQuadrantTouched[i] = false;
					}
					
					double angle = getAngle(event.getX(), event.getY());
					// The difference in math angle is applied as a screen rotation, where a
					// positive angle turns clockwise. A counter-clockwise finger motion therefore
					// turns the wheel counter-clockwise, following the finger.
					rotateColourButton((float)(mPreviousAngle - angle));
					mPreviousAngle = angle;
					break;
				case MotionEvent.ACTION_MOVE:
					double angle2 = getAngle(event.getX(), event.getY());
					rotateColourButton((float)(mPreviousAngle - angle2));
					
					// Convert to right hand coordinate system
					double colorAngle = 360 - angle2;
					
					// Set the light colour
					int sectorIndex = (int) (colorAngle/(360.0/mLightColor.length));
					// angle2 = 0 gives colorAngle 360, and 360 / 11.25 = 32, one past the table,
					// so it is clamped to 31.
					if(sectorIndex >= mLightColor.length) sectorIndex = mLightColor.length - 1;
					mLightSector = sectorIndex;
					// Breathing mode keeps its mode and only gets the new RGB; any other mode
					// switches to colour mode 4. Both paths turn the light on.
					if(lightMode != 3) {
						updateInterface(true, 4, true, true);
					} else {
						updateInterface(true, lightMode, true, true);
					}
					
					mPreviousAngle = angle2;
					break;
				default:
					break;
			}
			// The array has five slots, so quadrant numbers 1 to 4 index it directly and slot 0 is
			// never set here.
			mQuadrantTouched[getQuadrant(event.getX() - mColourButtonWidth/2, mColourButtonHeight - event.getY() - mColourButtonHeight/2)] = true;
			return true;
		}
    	
    }
    
	/**
	 * Clamps to the slider's 0 to 100 range, e.g. 150 becomes 100 and -5 becomes 0.
	 */
	private void setBrightnessProgress(int brightnessValue) {
		if(brightnessValue < 0) {
			brightnessValue = 0;
		}
		if(brightnessValue > 100) {
			brightnessValue = 100;
		}
		mBrightnessBar.setProgress(brightnessValue);
	}
	
	private void setLightBrightness(int value) {
		Intent intent = new Intent();
		// Commands go out as broadcasts with the service's action string; COMMAND_TYPE selects the
		// command and the COMMAND_VALUE extras carry its arguments.
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_LIGHT_BRIGHTNESS);
		intent.putExtra("COMMAND_VALUE_1", value);
		sendBroadcast(intent);
	}
	
	private void setLightMode(int mode, boolean lightOn) {
		int cmdLightMode;
		if(lightOn) {
			cmdLightMode = mode;
		} else {
			// "Off" is sent as mode 0, while lightMode keeps the last real mode so turning back on
			// can restore it.
			cmdLightMode = 0;
		}
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_LIGHT_MODE);
		intent.putExtra("COMMAND_VALUE_1", cmdLightMode);
		sendBroadcast(intent);
	}
	
	private void setLightRgb(int r, int g, int b) {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		// Sent before the mode command whenever updateInterface sends both, so the colour is in
		// place when the mode is applied.
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_LIGHT_RGB);
		intent.putExtra("COMMAND_VALUE_1", r);
		intent.putExtra("COMMAND_VALUE_2", g);
		intent.putExtra("COMMAND_VALUE_3", b);
		sendBroadcast(intent);
	}
}
