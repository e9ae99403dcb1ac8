/*
 * A settings screen for brightness, volume and a sleep timer, with a firmware update button and an
 * about link. User changes go out as broadcasts to the USB accessory service action. Each carries
 * a COMMAND_TYPE from USBAccessoryService and usually one COMMAND_VALUE_1. Values come back two
 * ways: onResume reloads the last machine settings saved as JSON in shared preferences, and the
 * receiver applies sleep, light and volume broadcasts to the controls. Outgoing sends are gated by
 * Utilities.canSendCommand, and dialogs raised by broadcasts are suppressed while mOnPause is set.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/*
 * Information page to adjust brightness, volume or sleep.
 */
public class InfoActivity extends Activity {
    private SeekBar mBrightnessBar;
    private SeekBar mVolumeBar;
    private WheelView mSleepTimeWheel;
    /**
     * Wheel position i stands for mSleepTimes[i] minutes; index 0 holds 0 and means sleep off,
     * which the labels, the wheel listener and setSleepWheel all rely on.
     */
    private int[] mSleepTimes = { 0, 10, 15, 30, 60, 90 }; // minutes
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Set by onPause and cleared by onResume; only the alert and dialog cases check it, while
     * close and the setting updates always apply.
     */
    private boolean mOnPause = false;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font for buttons and sleep timer
        Typeface tf = Typeface.createFromAsset(this.getAssets(),
                "fonts/handel.ttf");

        setContentView(R.layout.info);
        this.mContext = this;
        this.mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing ACTION extra reads as 0; values that match no case are ignored.
                int action = intent.getIntExtra("ACTION", 0);
                boolean sleepOn;
                int sleepTime, brightness, volume;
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
                case IntentMessager.ACTION_SHOW_FIRMWARE_UPDATE_COMPLETED_ALERT_DIALOG:
                    if (!mOnPause) {
                        Utilities.showFirmwareUpdateCompletedAlertDialog(context);
                    }
                    break;
                case IntentMessager.ACTION_CLOSE_APP:
                    finish();
                    break;

                case IntentMessager.ACTION_SET_SLEEP_MODE:
                    // Missing extras default to sleep off and 0 minutes, which setSleepWheel turns
                    // into the off position.
                    sleepOn = intent.getBooleanExtra("SLEEP_ON", false);
                    sleepTime = intent.getIntExtra("MINUTE", 0);
                    setSleepWheel(sleepOn, sleepTime);
                    break;

                case IntentMessager.ACTION_SET_LIGHT_MODE:
                    // A missing extra defaults to 0, and setBrightnessProgress clamps whatever
                    // arrives into 0 to 100.
                    brightness = intent.getIntExtra("BRIGHTNESS", 0);
                    setBrightnessProgress(brightness);
                    break;

                case IntentMessager.ACTION_SET_VOLUME:
                    volume = intent.getIntExtra("VOLUME", 0);
                    setVolumeProgress(volume);
                    break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elmebex.wl_api12");
        // Paired with unregisterReceiver in onDestroy, so the controls keep following incoming
        // broadcasts even while the activity is paused.
        registerReceiver(this.mBroadcastReceiver, intentFilter);

        float scale = this.getResources().getDisplayMetrics().density;
        // At density 2.0 the sleep timer label gets 4 px top and 6 px bottom padding.
        int yPad = Math.round(2 * scale);
        int btmPad = Math.round(3 * scale);
        Button firmwareUpdateButton = (Button) findViewById(R.id.firmwareUpdateButton);
        Button aboutButton = (Button) findViewById(R.id.aboutButton);
        TextView sleepTimerText = (TextView) findViewById(R.id.sleepTimerText);

        firmwareUpdateButton.setTypeface(tf);
        aboutButton.setTypeface(tf);
        sleepTimerText.setTypeface(tf);
        sleepTimerText.setPadding(0, yPad, 0, btmPad);

        mBrightnessBar = (SeekBar) findViewById(R.id.brightnessBar);
        mVolumeBar = (SeekBar) findViewById(R.id.volumeBar);

        // Firmware update button
        firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Utilities.canSendCommand(mContext)) 
                    showUpdateFirmwareDialog();
            }
        });

        // About button
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hands the product page address to whatever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://product-info.example"));
                startActivity(i);
            }
        });

        ImageView backgroundButton = (ImageView) findViewById(R.id.backgroundButton);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Brightness Bar
        mBrightnessBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // fromUser is false when setBrightnessProgress moves the bar from a
                        // broadcast or from saved settings, so only real drags send a brightness
                        // command, and incoming values are not sent back out.
                        if (fromUser) {
                            if (Utilities.canSendCommand(mContext)) 
                                setBrightness(progress);
                        }
                    }
                });

        // Volume Bar
        mVolumeBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Same rule as brightness: only user drags that pass canSendCommand send a
                        // volume command.
                        if (fromUser) {
                            if (Utilities.canSendCommand(mContext)) 
                                setVolume(progress);
                        }
                    }
                });

        // Sleep Timer wheel
        mSleepTimeWheel = (WheelView) findViewById(R.id.sleepTimeWheel);
        // Labels follow mSleepTimes by index: position 0 shows the off string, and the others read
        // like "30 min" using the min string.
        String[] strTimes = new String[mSleepTimes.length];
        for (int i = 0; i < mSleepTimes.length; i++) {
            if (i == 0) { // Minute = 0 => Sleep = off
                strTimes[0] = getResources().getString(R.string.off);
            } else {
                strTimes[i] = mSleepTimes[i] + " "
                        + getResources().getString(R.string.min);
            }
        }

        mSleepTimeWheel.setTypeface(tf);
        mSleepTimeWheel.setVisibleItems(3);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
                strTimes);
        mSleepTimeWheel.setAdapter(adapter);
        mSleepTimeWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Sends two commands in order, first sleep on or off and then the minutes;
                // position 0 sends off with 0 minutes, and position 3 sends on with 30.
                if (Utilities.canSendCommand(mContext, Utilities.INFO_MODE)) {
                    if (newValue == 0) { // Minute = 0 => Sleep = off
                        setSleepOn(false);
                    } else {
                        setSleepOn(true);
                    }
                    setSleepTime(mSleepTimes[newValue]);
                }
            }
        });
        // Starts at off; onResume runs after onCreate and then moves the wheel to the stored
        // settings, if any exist.
        mSleepTimeWheel.setCurrentItem(0);
    }

    @Override
    protected void onResume() {
        this.mOnPause = false;
        // Runs on every return to this screen, so the controls show the last saved machine
        // settings each time it becomes visible.
        initWithMachineSettings();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        this.mOnPause = true;
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        this.unregisterReceiver(this.mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Reads the MACHINE_SETTINGS JSON from the private WLPreferences store. When it is non-empty,
     * Gson parses it into MachineSettings, and brightness, volume and sleep are pushed into the
     * controls. An empty or absent entry leaves the controls as they are.
     */
    private void initWithMachineSettings() {
        Gson gson = new Gson();
        SharedPreferences prefs = getSharedPreferences("WLPreferences",
                MODE_PRIVATE);

        String settingsJson = prefs.getString("MACHINE_SETTINGS", "");
        if (settingsJson != null && settingsJson.length() > 0) {
            MachineSettings settings = gson.fromJson(settingsJson,
                    MachineSettings.class);
            setBrightnessProgress(settings.getLightBrightness());
            setVolumeProgress(settings.getVolume());
            setSleepWheel(settings.isSleepOn(), settings.getSleepTime());
        }
    }

    /**
     * Picks the wheel position for a sleep state: on with 30 minutes selects index 3, on with a
     * time not in mSleepTimes such as 45 falls back to index 0, and off always selects index 0.
     */
    private void setSleepWheel(boolean sleepOn, int sleepTime) {
        if (sleepOn) {
            int index = 0;
            for (int i=0; i<mSleepTimes.length; i++) {
                if (sleepTime == mSleepTimes[i]) {
                    index = i;
                    break;
                }
            }
            mSleepTimeWheel.setCurrentItem(index);
        } else {
            mSleepTimeWheel.setCurrentItem(0);
        }
    }

    private void showUpdateFirmwareDialog() {
        //Firmware update
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.message);
        alertDialog.setMessage(R.string.update_firmware);
        DialogInterface.OnClickListener btnOnClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both buttons share this listener, and only the positive answer sends the update
                // command.
                if (whichButton == DialogInterface.BUTTON_POSITIVE)
                    updateFirmware();
            }
        };
        alertDialog.setPositiveButton(R.string.yes, btnOnClick);
        alertDialog.setNegativeButton(R.string.no, btnOnClick);
        alertDialog.show();
    }

    /**
     * Clamps the value into 0 to 100 before moving the bar, so -5 becomes 0 and 130 becomes 100.
     * The bar's listener then sees fromUser as false and sends no command.
     */
    private void setVolumeProgress(int volume) {
        if (volume < 0)
            volume = 0;
        else if (volume > 100)
            volume = 100;

        mVolumeBar.setProgress(volume);
    }

    /**
     * Same clamping as setVolumeProgress; for example, 250 shows as 100.
     */
    private void setBrightnessProgress(int brightness) {
        if (brightness < 0)
            brightness = 0;
        else if (brightness > 100)
            brightness = 100;
        
        mBrightnessBar.setProgress(brightness);
    }

    /**
     * Broadcasts the volume command to the USB accessory service action, with the level in
     * COMMAND_VALUE_1.
     */
    private void setVolume(int volume) {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
        intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SET_VOLUME);
        intent.putExtra("COMMAND_VALUE_1", volume);
        sendBroadcast(intent);
    }

    private void setBrightness(int brightness) {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
        intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_LIGHT_BRIGHTNESS);
        intent.putExtra("COMMAND_VALUE_1", brightness);
        sendBroadcast(intent);
    }

    /**
     * COMMAND_VALUE_1 carries a boolean here, unlike the integer values of the other commands, so
     * the receiver must read it as a boolean extra.
     */
    private void setSleepOn(boolean sleepOn) {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
        intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SLEEP_ON);
        intent.putExtra("COMMAND_VALUE_1", sleepOn);
        sendBroadcast(intent);
    }

    private void setSleepTime(int sleepTime) {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
        intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SLEEP_TIME);
        intent.putExtra("COMMAND_VALUE_1", sleepTime);
        sendBroadcast(intent);
    }

    /**
     * Carries only COMMAND_TYPE, with no value extra.
     */
    private void updateFirmware() {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12.USBAccessoryService");
        intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_UPDATE_FIRMWARE);
        sendBroadcast(intent);
    }
}
