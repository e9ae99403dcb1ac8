package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Player screen. It only sends requests to MusicPlayerService by broadcast and updates its UI from
 * the broadcasts it receives. The progress loop runs like this: mUpdateTimeTask sends a request
 * (ACTION 5), and only an incoming ACTION 18 sets the bar and posts the next request.
 */
public class MusicPlayer extends Activity implements SeekBar.OnSeekBarChangeListener{
    // The MusicPlayer has its own BroadcastReceiver to receive the app's broadcast intents
    private BroadcastReceiver mBroadcastReceiver = null;
    // Set value to true, when users press the home button. Set to false, when user re-enter the app
    private boolean mOnPause = false;
    
    private Context mContext;
    // mPlayButton used to display different images (play and pause), based on state
    private ImageView mPlayButton;
    // mSongProgressBar used in tracking playing state
    private SeekBar mSongProgressBar;
    // mSongTitleLabel used to display song title
    private TextView mSongTitleLabel;
    // mSongTitles keep track of list of song titles
    private ArrayList<String> mSongTitles;
    // mSongPaths keep track of list song paths
    private ArrayList<String> mSongPaths;
    // mCurrentIndex keep track of index of current song
    private int mCurrentIndex;
    // mHandler schedules the progress updates
    private Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handel is a custom font for the app
        Typeface handelTypeface = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
        setContentView(R.layout.music_player);
        
        mContext = this;
        
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read the Action to verify the intent 
                int action = intent.getIntExtra("ACTION", 0);
                // Do something based on the first Action parameter
                switch (action) {
                    // These codes share the ACTION extra with MusicActivity for 1, 2, 21, 22 and
                    // 24. 18, 19 and 20 are handled only on this screen.
                    case IntentMessager.ACTION_CLOSE_APP:
                        // Quit current menu
                        finish();
                        break;
                    case IntentMessager.ACTION_SHOW_ALERT:
                        // Show error message if there is communication error
                        // If the user press home button to exit the app, we don't need the error message
                        if (!mOnPause) {
                            // Get the alert message string from intent
                            String alertMessage = intent.getStringExtra("ALERT_MSG");
                            Utilities.showAlert(alertMessage, context);
                        }
                        break;
                    case IntentMessager.ACTION_START_TRACKING_TOUCH:
                        // Missing extras read as 0. This reposts mUpdateTimeTask, which is what
                        // keeps the progress loop running.
                        startTrackingTouchHandler(intent.getIntExtra("DURATION", 0), intent.getIntExtra("CURRENT_POSITION", 0));
                        break;
                    case IntentMessager.ACTION_STOP_TRACKING_TOUCH:
                        stopTrackingTouchHandler(intent.getIntExtra("DURATION", 0));
                        break;
                    case IntentMessager.ACTION_RETURN_PLAYING_STATUS:
                        // Value indicating whether the music is playing or not
                        boolean isPlaying = intent.getBooleanExtra("VALUE_IS_PLAYING", false);
                        // The flag is the state before the toggle; the handler flips it.
                        playingStatusIsChangedHandler(isPlaying);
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
        // Create intent filter
        IntentFilter intentFilter = new IntentFilter();
        // Add action for the intent filter
        intentFilter.addAction("com.elmebex.wl_api12");
        // Register the Broadcast Receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        
        // Init the music player
        mPlayButton = (ImageView)findViewById(R.id.playButton);
        mSongProgressBar = (SeekBar)findViewById(R.id.songProgressBar);
        mSongTitleLabel = (TextView)findViewById(R.id.songTitle);
        mSongTitleLabel.setTypeface(handelTypeface);

        // Songs and the selected index are passed in the intent
        mSongTitles = getIntent().getStringArrayListExtra("SONG_TITLES");
        // Precondition: both lists are supplied, in the same order and with the same length, and
        // SONG_INDEX is a valid index into them. Next, previous and playSong all depend on this.
        mSongPaths = getIntent().getStringArrayListExtra("SONG_PATHS");
        mCurrentIndex = getIntent().getIntExtra("SONG_INDEX", 0);
        // Created on the main thread, so the posted progress task runs on the UI thread and can
        // touch views.
        mHandler = new Handler();
        
        // Listening to song progress bar change actions
        mSongProgressBar.setOnSeekBarChangeListener(this); 
        
        // Info button which show Info screen
        ImageView infoButton = (ImageView)findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if the app can send command to the machine
                if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
                    Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        
        // Back button to bring user back to previous screen
        ImageView backButton = (ImageView)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Play button asks MusicPlayerService to change the playing status
        mPlayButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View arg0) {
                mediaChangePlayingStatus();
            }  
        });  
  
        // Listen to next song button when it is clicked  
        ImageView nextButton = (ImageView)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View arg0) {  
                // check for next song is there or not  
                if(mCurrentIndex < (mSongPaths.size() - 1)) {  
                    mCurrentIndex = mCurrentIndex + 1;  
                } else {  
                    // play the first song  
                    mCurrentIndex = 0;  
                }  
                // With an empty list this lands on an invalid index; the exception is caught
                // inside playSong, so nothing plays.
                playSong(mCurrentIndex);
            }  
        });  
  
        // Listen to previous song button when it is clicked  
        ImageView previousButton = (ImageView)findViewById(R.id.previousButton);  
        previousButton.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View arg0) {  
                // check for previous song is there or not 
                if(mCurrentIndex > 0) {  
                    mCurrentIndex = mCurrentIndex - 1;  
                } else {  
                    mCurrentIndex = mSongPaths.size() - 1;  
                }
                playSong(mCurrentIndex);
            }  
        });
        // Play selected song  
        playSong(mCurrentIndex);
    }
    
    @Override
    protected void onResume() {
        // When users re-enter the app
        mOnPause = false;
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        // When user press home button to exit the app
        mOnPause = true;
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Drops any pending progress request, so none is sent after the screen is gone.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Unregister the BroadcastReceiver attached to this Activity
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    
    // Asks MusicPlayerService for a progress update  
    private Runnable mUpdateTimeTask = new Runnable() {  
        @Override
        public void run() {
            // Only sends the request. Rescheduling happens when the ACTION 18 reply is handled.
            mediaPlayStartTrackingTouch();
        }  
    };
    
    public void playSong(int songIndex) {  
        // Any failure, such as a bad index or an unreadable path, is printed, and the remaining
        // steps are skipped. The play request has already been sent by then, so the title and art
        // may not match the new song.
        try {
            String songPath = mSongPaths.get(songIndex);
            mediaPlayNewSong(songPath);
            
            String songTitle = mSongTitles.get(songIndex);
            // Displaying Song title  
            mSongTitleLabel.setText(songTitle);
            // Changing Button Image to pause image  
            mPlayButton.setImageResource(R.drawable.music_pause);
            // set Progress bar values  
            mSongProgressBar.setProgress(0);
            // The bar works in percent (0–100); onProgressChanged relies on 100 meaning the end of
            // the song.
            mSongProgressBar.setMax(100);
            // Updating progress bar  
            updateProgressBar();
            
            // Display album art for the song (if it is available)
            ImageView backgroundImageView = (ImageView)findViewById(R.id.backgroundImageView);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(songPath);
            byte[] imageByte = mmr.getEmbeddedPicture();
            mmr.release();
            // A song without embedded art clears the image, so the previous song's art does not
            // linger.
            if (imageByte != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                backgroundImageView.setImageBitmap(bitmap);
            } else {
                backgroundImageView.setImageBitmap(null);
            }
        } catch (Exception e) {  
            e.printStackTrace();  
        }
    }
    
    // Update timer on seekbar  
    public void updateProgressBar() {  
        // Starts the 100 ms progress loop.
        mHandler.postDelayed(mUpdateTimeTask, 100);  
    }
    
    /*
     * onProgressChanged method of the SeekBar.OnSeekBarChangeListener is fired whenever progress change.
     * In this method, this is determined what function to perform when progress reached to 100
     */
    @Override  
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // fromTouch is not checked, so dragging the thumb to the end also pauses.
        if (progress == 100) {
            mediaPlayerPause();
            // Song finished, changing pause as play
            mPlayButton.setImageResource(R.drawable.music_play);
            // The reset to 0 is the marker that playingStatusIsChangedHandler uses to replay the
            // current song from the start.
            mSongProgressBar.setProgress(0);
        }
    }  
  
    /*
     * onStartTrackingTouch method of the SeekBar.OnSeekBarChangeListener is fired whenever tracking touch starts.
     * In this method, the pending progress update is removed
     */
    @Override  
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar  
        mHandler.removeCallbacks(mUpdateTimeTask);
    }
  
    /*
     * onStopTrackingTouch method of the SeekBar.OnSeekBarChangeListener is fired whenever tracking touch stops.
     * In this method, a stop tracking touch action is initiated, which, in turn, fire 
     * the stopTrackingTouchHandler of this class 
     */
    @Override  
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek itself happens when the ACTION 19 reply arrives with the duration.
        mediaPlayStopTrackingTouch();
    }
    
    /*
     * startTrackingTouchHandler is called with the duration of the music and its current
     * position. It updates the progress bar and schedules the next update.
     */ 
    private void startTrackingTouchHandler(int totalDuration, int currentDuration) {
        // The value lands on the same 0–100 scale that playSong sets.
        int progress = Utilities.getProgressPercentage(currentDuration, totalDuration);
        mSongProgressBar.setProgress(progress);
        // Run the update task again after 100 milliseconds  
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }
    
    /*
     * stopTrackingTouchHandler is called with the duration of the music when tracking touch stops.
     * It seeks to the position selected on the progress bar.
     */ 
    private void stopTrackingTouchHandler(int totalDuration) {
        // remove message Handler from updating progress bar  
        mHandler.removeCallbacks(mUpdateTimeTask);
        // The bar's percentage is turned back into a position within totalDuration. Polling
        // restarts only after the seek request is sent.
        int currentPosition = Utilities.progressToTimer(mSongProgressBar.getProgress(), totalDuration);
        // Forward or backward to certain seconds  
        mediaPlaySeekToPosition(currentPosition);
        // Update progress bar after media play seek to new position  
        updateProgressBar();
    }
    
    /*
     * playingStatusIsChangedHandler is called when the playing status has changed
     */ 
    private void playingStatusIsChangedHandler(boolean isPlaying) {
        // true means the song was playing, so this press pauses it.
        if (isPlaying) {
            mediaPlayerPause();
            
            // Changing button image to play button  
            mPlayButton.setImageResource(R.drawable.music_play);
        } else {
            // Progress 0 means the song finished or has barely started. The song is then re-sent
            // from the beginning, and the start request follows it in that order.
            if (mSongProgressBar.getProgress() == 0) {
                playSong(mCurrentIndex);
            }
            mediaPlayerStart();
            
            // Changing button image to pause button  
            mPlayButton.setImageResource(R.drawable.music_pause);
        }
    }
       
    // Send intent to BroadcastReceiver to start the play in MusicPlayerService
    private void mediaPlayerStart() { 
        // setPackage keeps each broadcast inside this app.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_START);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
    
    // Send intent to BroadcastReceiver to pause the play in MusicPlayerService
    private void mediaPlayerPause() { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_PAUSE);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
    
    // Send intent to BroadcastReceiver to play a new song in MusicPlayerService
    private void mediaPlayNewSong(String songPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_PLAY_NEW_SONG);
        broadcastIntent.putExtra("MUSIC_PATH", songPath);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
    
    // Send intent to BroadcastReceiver to start tracking touch in MusicPlayerService
    private void mediaPlayStartTrackingTouch() { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_START_TRACKING_TOUCH);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
    
    // Send intent to BroadcastReceiver to stop tracking touch in MusicPlayerService
    private void mediaPlayStopTrackingTouch() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_STOP_TRACKING_TOUCH);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
    
    // Send intent to BroadcastReceiver to set position of the playing in MusicPlayerService
    private void mediaPlaySeekToPosition(int position) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_SEEK_TO_POSITION);
        // The position comes from progressToTimer and is measured against the duration that the
        // service reported.
        broadcastIntent.putExtra("SEEKBAR_POSITION", position);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
    
    // Send intent to BroadcastReceiver to change playing status in MusicPlayerService
    private void mediaChangePlayingStatus() { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elmebex.wl_api12.MusicPlayerService");
        broadcastIntent.putExtra("ACTION", MusicPlayerService.ACTION_CHANGE_PLAYING_STATUS);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
}
