package com.elmebex.wl_api12;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/*
 *  MusicActivity represents Music screen of the application. It allows user get into Radio Control,
 *  Song Collection, and Soothing Music options, defined by list of rows 
 *  (Radio Control, Song Collection, and Soothing Music, respectively). It also have options to 
 *  navigate to Light, Alarm, and Info screens.
 */ 
public class MusicActivity extends Activity {
    // mBroadcastReceiver receives the app's broadcast actions for this screen
    private BroadcastReceiver mBroadcastReceiver = null;
    // Set value to true, when users press the home button. Set to false, when user re-enter the app
    private boolean mOnPause = false;
    
    /**
     * Holds the activity itself, so the anonymous listeners below can pass it where their own
     * `this` would be the listener.
     */
    private Context mContext;
    // Keep track pointer to list of rows. In this case, 
    // Radio Control, Song Collection, and Soothing Music are 3 rows
    private RelativeLayout[] mRows;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);
        // Handel is a custom font for the app
        Typeface handelTypeface = Typeface.createFromAsset(getAssets(), "fonts/handel.ttf");
        
        mContext = this;
        
        // This Activity has its own BroadcastReceiver to receive the app's broadcast intents
        mBroadcastReceiver = new BroadcastReceiver() {
            // A missing ACTION extra reads as 0 and falls to default, so it is ignored.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read the Action to verify the intent 
                int action = intent.getIntExtra("ACTION", 0);
                // Do something based on the first Action parameter 
                switch (action) {
                    // Closing here ends in onDestroy, which unregisters this receiver.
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
                    // While paused, these dialog broadcasts are dropped, not queued; nothing
                    // re-shows them on resume.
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
            // From API 33, a receiver registered at runtime must declare whether it is exported.
            // NOT_EXPORTED limits it to broadcasts from this app.
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        
        // Convert 2dp to pixels
        int paddingTopPx = Math.round(2 * getResources().getDisplayMetrics().density);
        
        // Set font and padding for music function labels
        TextView row1Title = (TextView)findViewById(R.id.row1TextView);
        TextView row2Title = (TextView)findViewById(R.id.row2TextView);
        TextView row3Title = (TextView)findViewById(R.id.row3TextView);
        row1Title.setTypeface(handelTypeface);
        row2Title.setTypeface(handelTypeface);
        row3Title.setTypeface(handelTypeface);
        
        row1Title.setPadding(0, paddingTopPx, 0, 0);
        row2Title.setPadding(0, paddingTopPx, 0, 0);
        row3Title.setPadding(0, paddingTopPx, 0, 0);
        
        // The array order must match the case numbers in selectedRow: 0 radio, 1 songs, 2
        // soothing.
        mRows = new RelativeLayout[3];
        mRows[0] = (RelativeLayout)findViewById(R.id.row1);
        mRows[1] = (RelativeLayout)findViewById(R.id.row2);
        mRows[2] = (RelativeLayout)findViewById(R.id.row3);
        for (int i = 0; i < mRows.length; i++) {
            // Copied into a final local so that each listener keeps its own row index; the loop
            // variable cannot be captured.
            final int row = i;
            mRows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedRow(row);
                }
            });
        }
        
        // Light button which show Light screen
        ImageView lightButton = (ImageView)findViewById(R.id.lightButton);
        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LightActivity.class);
                startActivity(intent);
            }
        });
        
        // Alarm button which show Alarm screen
        ImageView alarmButton = (ImageView)findViewById(R.id.alarmButton);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AlarmActivity.class);
                startActivity(intent);
            }
        });
        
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
        // Unregister the BroadcastReceiver attached to this Activity
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    
    /*
     *  This method is to handle click actions of the list rows (Radio Control, Song Collection, 
     *  and Soothing Music). Different list row menu is shown based on list row parameter.
     */ 
    private void selectedRow(int row) {
        // Exactly one row is highlighted, even when the check below fails and no screen opens.
        for (int i = 0; i < mRows.length; i++) {
            if (i != row) {
                mRows[i].setBackgroundColor(Color.TRANSPARENT);
            } else {
                mRows[i].setBackgroundColor(Color.DKGRAY);
            }
        }
        
        Intent intent = null;
        // Based on the row click position, intent for different activities is assigned
        switch (row) {
        case 0:
            // Radio Control
            if (Utilities.canSendCommand(mContext)) {
                intent = new Intent(getApplicationContext(), RadioControlActivity.class);
                // The radio screen is opened with SOOTHING_MODE set to 0.
                intent.putExtra("SOOTHING_MODE", 0);
            }
            break;
        case 1:
            // Song Collection
            intent = new Intent(getApplicationContext(), SongCollectionActivity.class);
            break;
        case 2:
            // Soothing Music
            if (Utilities.canSendCommand(mContext)) {
                intent = new Intent(getApplicationContext(), SoothingMusicActivity.class);
            }
            break;
        default:
            break;
        }
        // Show corresponding menu
        if (intent != null) {
            startActivity(intent);
        }
    }
    
    /*
     * This method overrides back button, exit the app instead 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // quitApp runs, and then the event still goes to super, so the platform's default back
        // handling continues as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Utilities.quitApp(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
