/*
 * Shows a list of soothing music rows and acts on a tap in one of two modes, chosen by the
 * launching intent's SOOTHING_MODE extra. In mode 0 there are six rows, and a tap opens
 * SoothingMusicPlayer with the row index. In mode 1 there are seven rows with the arrows hidden,
 * and a tap broadcasts an alarm-tone command plus a tone-text notice; it also broadcasts a play
 * command when line-in is unplugged. In mode 1, leaving the screen broadcasts a stop command. A
 * receiver registered in onCreate and removed in onDestroy handles app-wide broadcasts. mOnPause,
 * kept by onResume and onPause, mutes alert calls while the screen is not in front.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

public class SoothingMusicActivity extends Activity 
{
	//Member variables
	private Context mContext;
	/**
	 * Rows that respond to taps, six or seven as set in onCreate; a row's array index is the music
	 * number sent on.
	 */
	private RelativeLayout[] mRows;
	/**
	 * Only 1 gives the seventh row, and selectedRow treats only 0 as browsing.
	 */
	private int mSoothingMode = 0;
	/**
	 * When true, mode 1 taps set the tone but send no play command; loaded in onStart and updated
	 * by broadcasts.
	 */
	private boolean mLineInPluggedIn = false;
	private BroadcastReceiver mBroadcastReceiver = null; 
	/**
	 * True between onPause and onResume; while set, the receiver skips its alert and dialog calls.
	 */
	private boolean mOnPause = false;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_soothing_music);
        
        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/handel.ttf");
        mContext = this;
        
        mBroadcastReceiver = new BroadcastReceiver()
		{	
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// A missing ACTION extra gives 0, and any action not listed below is ignored.
				int action = intent.getIntExtra("ACTION", 0);
				
				switch (action)
				{
					case IntentMessager.ACTION_CLOSE_APP:
						finish();
					break;
					
					case IntentMessager.ACTION_SHOW_ALERT:
						if (!mOnPause)
						{
							Utilities.showAlert(intent.getStringExtra("ALERT_MSG"), context);
						}
					break;
					
					case IntentMessager.ACTION_SET_SOOTHING_MUSIC_MODE:
						// Only the line-in flag is used here; other extras of this action are not
						// read by this screen.
						mLineInPluggedIn = intent.getBooleanExtra("VALUE_LINE_IN_PLUGGED_IN", false);
					break;
					
					case IntentMessager.ACTION_SHOW_SNOOZE_ALERT_DIALOG:
						if (!mOnPause)
						{
							Utilities.showSnoozeAlertDialog(context);
						}
					break;
					
					case IntentMessager.ACTION_HIDE_ALARM_ALERT_DIALOG:
						if (!mOnPause)
						{
							Utilities.hideAlarmAlertDialog();
						}
					break;
					
					case IntentMessager.ACTION_SHOW_STOP_ALARM_ALERT_DIALOG:
						if (!mOnPause)
						{
							Utilities.showStopAlarmAlertDialog(context);
						}
					break;
				}				
			}
		};
		
		//Register the broadcast receiver
		IntentFilter filter = new IntentFilter(); 
		// setAlarmTone sends on this same action, so this receiver also gets its own
		// ACTION_SET_ALARM_TONE_TEXT notice, which matches no case here.
		filter.addAction("com.elmebex.wl_api12");
		registerReceiver(mBroadcastReceiver, filter);
		
        TextView titleText =(TextView)findViewById(R.id.titleText);
        titleText.setTypeface(type);        
        
        //Get soothing mode
        mSoothingMode = getIntent().getIntExtra("SOOTHING_MODE", 0);
        
        // Converts dp to pixels, e.g. density 2.0 gives 4 px top and 40 px left, and density 1.5
        // gives 3 and 30 after rounding.
        int topPadding = Math.round(2*this.getResources().getDisplayMetrics().density);
        int leftPadding = Math.round(20*this.getResources().getDisplayMetrics().density);
        
        //Initialize the soothing music labels
        TextView row1TextView = (TextView)findViewById(R.id.row1TextView);
		TextView row2TextView = (TextView)findViewById(R.id.row2TextView);
		TextView row3TextView = (TextView)findViewById(R.id.row3TextView);
		TextView row4TextView = (TextView)findViewById(R.id.row4TextView);
		TextView row5TextView = (TextView)findViewById(R.id.row5TextView);
		TextView row6TextView = (TextView)findViewById(R.id.row6TextView);
		TextView row7TextView = (TextView)findViewById(R.id.row7TextView);
        
		row1TextView.setTypeface(type);
		row2TextView.setTypeface(type);
		row3TextView.setTypeface(type);
		row4TextView.setTypeface(type);
		row5TextView.setTypeface(type);
		row6TextView.setTypeface(type);
		row7TextView.setTypeface(type);
		
		row1TextView.setPadding(leftPadding, topPadding, 0, 0);
		row2TextView.setPadding(leftPadding, topPadding, 0, 0);
		row3TextView.setPadding(leftPadding, topPadding, 0, 0);
		row4TextView.setPadding(leftPadding, topPadding, 0, 0);
		row5TextView.setPadding(leftPadding, topPadding, 0, 0);
		row6TextView.setPadding(leftPadding, topPadding, 0, 0);
		row7TextView.setPadding(leftPadding, topPadding, 0, 0);
        
        // Browsing mode shows six rows; only mode 1 adds the seventh.
        int rowCount = 6;
        
        if (mSoothingMode == 1)
        {
        	rowCount = 7;
        	
        	// In mode 1 a tap stays on this screen instead of opening another, and the arrows are
        	// hidden.
        	findViewById(R.id.imageViewArrow1).setVisibility(View.GONE);
			findViewById(R.id.imageViewArrow2).setVisibility(View.GONE);
			findViewById(R.id.imageViewArrow3).setVisibility(View.GONE);
			findViewById(R.id.imageViewArrow4).setVisibility(View.GONE);
			findViewById(R.id.imageViewArrow5).setVisibility(View.GONE);
			findViewById(R.id.imageViewArrow6).setVisibility(View.GONE);
			findViewById(R.id.imageViewArrow7).setVisibility(View.GONE);
        }
        else
        {
        	//Hide the 7th row
        	findViewById(R.id.row7).setVisibility(View.GONE);
        }
        
        // Sized by rowCount so the listener loop and selectedRow touch only visible rows; row7 is
        // stored only when the array has seven slots.
        mRows = new RelativeLayout[rowCount];
		
		mRows[0] = (RelativeLayout)findViewById(R.id.row1);
		mRows[1] = (RelativeLayout)findViewById(R.id.row2);
		mRows[2] = (RelativeLayout)findViewById(R.id.row3);
		mRows[3] = (RelativeLayout)findViewById(R.id.row4);
		mRows[4] = (RelativeLayout)findViewById(R.id.row5);
		mRows[5] = (RelativeLayout)findViewById(R.id.row6);
		if (mSoothingMode == 1)
		{
			mRows[6] = (RelativeLayout)findViewById(R.id.row7);
		}
        
		//Information button
	    ImageView infoButton = (ImageView)findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() 
        {   	
		   @Override
		   public void onClick(View v) 
		   {	
			   // InfoActivity opens only when Utilities.canSendCommand allows it for INFO_MODE.
			   if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE))
			   {
				   Intent myIntent = new Intent(getApplicationContext(), InfoActivity.class);  
				   startActivity(myIntent);
			   }
		   }	
        });
        
        //Back button
        ImageView backButton = (ImageView)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() 
        {   	
		   @Override
		   public void onClick(View v) 
		   {	
			   finish();
		   }	
        });
        
        //Set on click listener for the selection rows
        for(int i = 0;i < mRows.length;i++)
        {
        	// A final copy of i is needed so each listener keeps its own row index.
        	final int row = i;
        	
        	mRows[i].setOnClickListener(new View.OnClickListener() 
            {   	
    		   @Override
    		   public void onClick(View v) 
    		   {	
    			   selectedRow(row);
    		   }	
            });
        }
    }
    
    @Override
	protected void onStart() 
	{
    	// Runs each time the screen becomes visible, so the line-in state is reloaded after
    	// returning from another screen.
    	initWithMachineSettings();
		super.onStart();
	}
    
    @Override
	protected void onResume() 
	{
    	//Set on pause to false
		mOnPause = false;		
		super.onResume();
	}
    
    @Override
	protected void onPause() 
	{
		//Set on pause to true
		mOnPause = true;		
		super.onPause();
	}
    
    /**
     * In mode 1 the stop command is sent every time the screen stops, whether or not a tap started
     * playback, including when InfoActivity covers it.
     */
    @Override
	protected void onStop() 
	{
    	//If soothing music may be running
    	if (mSoothingMode == 1)
    	{
    		//Set soothing music stop
    		setSoothingMusicStop();
    	}
		super.onStop();
	}
    
    /**
     * Pairs with registerReceiver in onCreate; the receiver stays registered for the whole life of
     * the activity.
     */
    @Override
	protected void onDestroy() 
	{
    	//Unregister the broadcast receiver
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
    
	private void initWithMachineSettings()
	{
		//Init gson object
		Gson gson = new Gson();
		
		//Get the machine settings from shared preference
		SharedPreferences sharedPreferences = getSharedPreferences("WLPreferences", MODE_PRIVATE);
		// The empty default means no settings were saved, and mLineInPluggedIn then keeps its
		// current value.
		String json = sharedPreferences.getString("MACHINE_SETTINGS", "");
		
		if(json != null && json.length() > 0)
		{	
			//Init machine settings                
			MachineSettings machineSettings = gson.fromJson(json, MachineSettings.class);	
			
			mLineInPluggedIn = machineSettings.isLineInPluggedIn();
		}
	}
    
    /**
     * Highlights the tapped row in dark gray, clears the rest, then acts by mode. For example,
     * tapping index 2 in mode 1 sends tone 2; if line-in is unplugged and canSendCommand allows
     * OTHER_MODE, it also sends play 2.
     */
    private void selectedRow(int row)
    {
    	//Loop all the rows
    	for(int i = 0;i < mRows.length;i++)
    	{
    		//If this row is not the selected row
			if (i != row)
			{
				mRows[i].setBackgroundColor(Color.TRANSPARENT);
			}
			else
			{
				//Set the row to selected color
				mRows[i].setBackgroundColor(Color.DKGRAY);
			}
    	}
    	
    	//If this is for browsing soothing music
    	if (mSoothingMode == 0)
    	{
    		//If we can send command to the main board
            if (Utilities.canSendCommand(mContext))
            {
        		//Open soothing music player
        		Intent intent = new Intent(getApplicationContext(), SoothingMusicPlayer.class);  
        		// Zero-based row index, which the player uses to pick its background and track.
        		intent.putExtra("MUSIC_NO", row);
        		startActivity(intent);   		  			
            }    		
    	}
    	else
    	{
    		//Set the alarm tone
    		setAlarmTone(row);
    		
    		//If line in is unplugged and we can send command to main board
    		if (!mLineInPluggedIn && Utilities.canSendCommand(mContext, Utilities.OTHER_MODE, false))
    		{
    			//Set soothing music play
    			setSoothingMusicPlay(row);    			
    		}
    	}
    }
    
    /**
     * Sends two broadcasts. The first goes to the USB accessory service action with
     * CMD_ALARM_TONE, sub type 1 and the music number. The second goes on the app action with the
     * tone's display name.
     */
    private void setAlarmTone(int musicNo)
    {
    	//Init intent to communicate with the USB accessory
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_ALARM_TONE);
		intent.putExtra("COMMAND_SUB_TYPE", 1);
		intent.putExtra("COMMAND_VALUE_1", musicNo);
		
		sendBroadcast(intent); 
		
		//Notify the app about the new alarm tone
		Intent intentComm = new Intent();
		intentComm.setAction("com.elmebex.wl_api12");
		
		intentComm.putExtra("ACTION", IntentMessager.ACTION_SET_ALARM_TONE_TEXT);
		// Utilities.getSoothingMusicName returns a string resource id for this music number, and
		// that id is resolved to text here.
		intentComm.putExtra("TONE_TEXT", getResources().getString(Utilities.getSoothingMusicName(musicNo)));
		
		
		sendBroadcast(intentComm); 
    }
    
    /**
     * The play command carries only the music number in COMMAND_VALUE_1.
     */
    private void setSoothingMusicPlay(int musicNo)
    {
    	//Init intent to communicate with the USB accessory
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SOOTHING_MUSIC_PLAY);
		intent.putExtra("COMMAND_VALUE_1", musicNo);
		
		sendBroadcast(intent);
    }
    
    /**
     * The stop command carries no value, so it is not tied to a track.
     */
    private void setSoothingMusicStop()
    {
    	//Init intent to communicate with the USB accessory
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SOOTHING_MUSIC_STOP);
		
		sendBroadcast(intent);  
    }
}
