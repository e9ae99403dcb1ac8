package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

/**
 * Shows one background per track, with play/pause and previous/next buttons that wrap around the
 * six tracks.
 */
public class SoothingMusicPlayer extends Activity 
{
	//Member variables
	private Context mContext;
	private ImageView mPlayButton;
	private ImageView mBackgroundImageView;
	private int mMusicNo;
	private int[] mDrawables;
	/**
	 * Overwritten by initWithMachineSettings in onStart, before any button can be tapped.
	 */
	private boolean mIsPlaying = true;
	private boolean mLineInPluggedIn = false;
	private BroadcastReceiver mBroadcastReceiver = null; 
	private boolean mOnPause = false;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soothing_music_player);
        
        mContext = this;
        
        mBroadcastReceiver = new BroadcastReceiver()
		{	
			@Override
			public void onReceive(Context context, Intent intent) 
			{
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
						// Only values above 5 are reset here. A negative number reaches
						// updateInterface, which wraps it to the last track, so -1 becomes 5.
						int musicNo = intent.getIntExtra("MUSIC_NO", 0);
						boolean isPlaying = intent.getBooleanExtra("SOOTHING_MUSIC_ON", false);
						mLineInPluggedIn = intent.getBooleanExtra("VALUE_LINE_IN_PLUGGED_IN", false);
						
						//Reset music numbers above 5 to 0
						if (musicNo > 5)
						{
							musicNo = 0;
						}
						
						// The state came in from the device, so no command is sent back.
						updateInterface(musicNo, isPlaying, true, false);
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
		filter.addAction("com.elmebex.wl_api12");
		registerReceiver(mBroadcastReceiver, filter);
        
        
        //Get the music no parameter
        mMusicNo = getIntent().getIntExtra("MUSIC_NO", 0);
        
        //Init drawables
        mDrawables = new int[]{
        					    R.drawable.soothing_01_bg, 
        					    R.drawable.soothing_02_bg,
        					    R.drawable.soothing_03_bg, 
        					    R.drawable.soothing_04_bg,
        					    R.drawable.soothing_05_bg, 
        					    R.drawable.soothing_06_bg
        };
        
        //Init play button
        mPlayButton = (ImageView)findViewById(R.id.playButton);
        
        //Init background image view
        mBackgroundImageView = (ImageView)findViewById(R.id.backgroundImageView);
        
        mPlayButton.setOnClickListener(new View.OnClickListener() 
        {   
		   @Override
		   public void onClick(View v) 
		   {
			   //If we can send command to the main board
			   if (Utilities.canSendCommand(mContext))
			   {
				   //If line in is not plugged in
				   if (!mLineInPluggedIn)
				   {
					   //Update interface 
					   updateInterface(mMusicNo, !mIsPlaying, true, true);
				   }
			   }
		   }	
        });
        
        //Previous button
        ImageView previousButton = (ImageView)findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() 
        {   
		   @Override
		   public void onClick(View v) 
		   {
			   //If we can send command to the main board
			   if (Utilities.canSendCommand(mContext))
			   {
				   //If line in is not plugged in
				   if (!mLineInPluggedIn)
				   {
					   //Update interface 
					   updateInterface(mMusicNo - 1, mIsPlaying, true, true);
				   }
			   }
		   }	
        });
        
      //Next button
        ImageView nextButton = (ImageView)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() 
        {   
		   @Override
		   public void onClick(View v) 
		   {
			   //If we can send command to the main board
			   if (Utilities.canSendCommand(mContext))
			   {
				 //If line in is not plugged in   
				   if (!mLineInPluggedIn)
				   {
					   //Update the interface
					   updateInterface(mMusicNo + 1, mIsPlaying, true, true);
				   }
			   }
		   }	
        });
        
        //Information button
  	    ImageView infoButton = (ImageView)findViewById(R.id.infoButton);
          infoButton.setOnClickListener(new View.OnClickListener() 
          {   	
  		   @Override
  		   public void onClick(View v) 
  		   {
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
    }
    
    @Override
	protected void onStart() 
	{
    	// Restores play state from the saved settings each time the screen is shown.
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
		String json = sharedPreferences.getString("MACHINE_SETTINGS", "");
		
		if(json != null && json.length() > 0)
		{	
			//Init machine settings                
			MachineSettings machineSettings = gson.fromJson(json, MachineSettings.class);	
			
			mLineInPluggedIn = machineSettings.isLineInPluggedIn();
			
			// With music already on, play is resent for this screen's track, so opening the player
			// switches to it.
			if (machineSettings.isSoothingMusicOn())
			{
				//Update the interface
				updateInterface(mMusicNo, true, true, true);
			}
			else
			{
				//Update the interface
				updateInterface(mMusicNo, false, true, false);
			}	
		}
		else
		{
			//Update the interface
			updateInterface(mMusicNo, false, true, false);
		}
	}
	
	/**
	 * Clamps musicNo into 0..5 by a single wrap, not a modulo: -1 and -7 both give 5, while 6 and
	 * 12 both give 0. With updatePlayButton false, mIsPlaying and the button icon stay as they
	 * are, but a command is still sent when sendCommand is true.
	 */
	private void updateInterface(int musicNo, boolean play, boolean updatePlayButton, boolean sendCommand)
	{
		//Update playing status
		if (updatePlayButton)
		{
			mIsPlaying = play;
		}
		
		//If music no < 0 
		if (musicNo < 0)
		{
			//Set the music no to drawable.length - 1
			musicNo = mDrawables.length - 1;
		}
		
		//If music no >= drawable.length
		if (musicNo >= mDrawables.length)
		{
			//Set the musicNo to 0
			musicNo = 0;
		}
		
		//Update music no 
		mMusicNo = musicNo;
		
		//Update the background image view resource
		mBackgroundImageView.setImageResource(mDrawables[musicNo]);
		
		//If play is true
		if (play)
		{
			if (sendCommand)
			{
				//Set soothing music play
				setSoothingMusicPlay(mMusicNo);
			}
			
			//If update play button is true
			if (updatePlayButton)
			{
				//Update play button image resource
				mPlayButton.setImageResource(R.drawable.music_pause);
			}			
		}
		else
		{
			if (sendCommand)
			{
				//Set soothing music stop
				setSoothingMusicStop();
			}
			
			//If update play button is true
			if (updatePlayButton)
			{
				//Update play button image resource
				mPlayButton.setImageResource(R.drawable.music_play);
			}			
		}
	}
    
    private void setSoothingMusicPlay(int musicNo)
    {
    	//Init intent to communicate with the USB accessory
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SOOTHING_MUSIC_PLAY);
		intent.putExtra("COMMAND_VALUE_1", musicNo);
		
		sendBroadcast(intent);
    }
    
    private void setSoothingMusicStop()
    {
    	//Init intent to communicate with the USB accessory
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
		
		intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SOOTHING_MUSIC_STOP);
		
		sendBroadcast(intent);  
    }
}
