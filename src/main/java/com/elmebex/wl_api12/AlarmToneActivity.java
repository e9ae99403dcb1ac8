/*
 * Shows a two-row menu for choosing where the alarm sound comes from, and each row opens its own
 * picker screen. While this screen is on top, it also shows app-wide notices. A broadcast receiver
 * is registered in onCreate and unregistered in onDestroy. It listens for the app's shared action
 * string and branches on an integer ACTION extra. The mOnPause flag, kept by onResume and onPause,
 * decides whether the notice and dialog broadcasts are shown. Tapping a row highlights it and
 * starts the matching activity.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlarmToneActivity extends Activity {
    /**
     * The two tappable rows, in the order row1 then row2; each entry's index is the row number
     * passed to selectedRow.
     */
    private RelativeLayout[] mRows;
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * True between onPause and onResume, so alert and dialog broadcasts that arrive while another
     * screen is in front are dropped rather than shown over it.
     */
    private boolean mOnPause = false;
    /**
     * Holds the activity so the anonymous click listeners can pass it to Utilities.canSendCommand.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_tone);

        // Font for the row labels
        Typeface tf = Typeface.createFromAsset(this.getAssets(),
                "fonts/handel.ttf");
        this.mContext = this;
        this.mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing ACTION extra reads as 0; values that match no case below are ignored.
                int action = intent.getIntExtra("ACTION", 0);
                switch (action) {
                case IntentMessager.ACTION_SHOW_ALERT:
                    if (!mOnPause) {
                        String alertMsg = intent.getStringExtra("ALERT_MSG");
                        Utilities.showAlert(alertMsg, context);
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
                // Closing is honoured even while paused, unlike the dialog cases above.
                case IntentMessager.ACTION_CLOSE_APP:
                    finish();
                    break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elmebex.wl_api12");
        // Paired with unregisterReceiver in onDestroy, so the receiver stays live for the
        // activity's whole lifetime, including while paused.
        registerReceiver(this.mBroadcastReceiver, intentFilter);
        // Converts 2 dp into pixels; at density 1.5, 2 * 1.5 = 3 px of top padding for each row
        // label.
        float scale = this.getResources().getDisplayMetrics().density;
        int yPad = Math.round(2 * scale);
        TextView row1TextView = (TextView) findViewById(R.id.row1TextView);
        TextView row2TextView = (TextView) findViewById(R.id.row2TextView);

        row1TextView.setTypeface(tf);
        row2TextView.setTypeface(tf);

        row1TextView.setPadding(0, yPad, 0, 0);
        row2TextView.setPadding(0, yPad, 0, 0);

        mRows = new RelativeLayout[2];
        mRows[0] = (RelativeLayout) findViewById(R.id.row1);
        mRows[1] = (RelativeLayout) findViewById(R.id.row2);

        for (int i = 0; i < mRows.length; i++) {
            // The loop variable is not effectively final, so copy it for the listener
            final int row = i;
            mRows[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    selectedRow(row);
                }
            });
        }

        ImageView infoButton = (ImageView) findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The info screen opens only when Utilities.canSendCommand accepts INFO_MODE for
                // this context.
                if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
                    Intent intent = new Intent(getApplicationContext(),
                            InfoActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Back button
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        this.mOnPause = false;
        super.onResume();
    }
    @Override
    protected void onPause() {
        this.mOnPause = true;
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Must match the registerReceiver call in onCreate, which is also where the receiver is
        // created.
        this.unregisterReceiver(this.mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Paints the tapped row dark grey and every other row transparent, so exactly one row looks
     * selected, then starts that row's screen: row 0 opens RadioChannelForAlarmActivity, and row 1
     * opens SoothingMusicActivity with SOOTHING_MODE set to 1.
     */
    private void selectedRow(int row) {
        for (int i = 0; i < mRows.length; i++) {
            if (i != row)
                mRows[i].setBackgroundColor(Color.TRANSPARENT);
            else
                mRows[i].setBackgroundColor(Color.DKGRAY);
        }

        Intent intent = null;
        switch (row) {
        case 0:
            intent = new Intent(getApplicationContext(),
                    RadioChannelForAlarmActivity.class);
            break;
        case 1:
            intent = new Intent(getApplicationContext(),
                    SoothingMusicActivity.class);
            intent.putExtra("SOOTHING_MODE", 1);
            break;
        }
        startActivity(intent);
    }
}
