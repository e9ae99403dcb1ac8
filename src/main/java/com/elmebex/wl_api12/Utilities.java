/*
 * Static helpers shared by the app's screens: they map list indices to string resources, convert
 * between playback progress and durations, pack and unpack bytes and BCD, and show alert dialogs.
 * Each kind of dialog is held in its own static field, so showing a new one first cancels the one
 * still on screen. Dialog buttons and quitApp send broadcasts rather than calling services
 * directly. canSendCommand decides whether a command may go to the device by reading the
 * MachineSettings JSON stored under "MACHINE_SETTINGS" in the "WLPreferences" preferences, first
 * through deviceIsConnected and then through the sleep and alarm flags.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import java.util.ArrayList;
import java.util.HashMap;

public class Utilities {
	//alert mode defined
	public static final int OTHER_MODE = 0;
	public static final int INFO_MODE = 1;
	public static final int ALARM_MODE = 2;

	//static snooze alert dialog
	public static AlertDialog snoozeAlertDialog = null;
	
	//static stop alarm alert dialog 
	public static AlertDialog stopAlarmAlertDialog = null;
	
	//firmware update completed dialog
	public static AlertDialog firmwareUpdateCompletedAlertDialog = null;
	
	//static alert dialog
	public static AlertDialog alertDialog = null;
	
	/**
	 * Maps indices 0 to 6 to string resource ids; any other index returns -1, which is not a valid
	 * resource id, so callers must check it before passing it to getString.
	 */
	public static int getSoothingMusicName(int index) {
		int result = -1;
		switch (index) {
		case 0: {
			result = R.string.snoothing_music_name_1;
			break;
		}
		case 1: {
			result = R.string.snoothing_music_name_2;
			break;
		}
		case 2: {
			result = R.string.snoothing_music_name_3;
			break;
		}
		case 3: {
			result = R.string.snoothing_music_name_4;
			break;
		}
		case 4: {
			result = R.string.snoothing_music_name_5;
			break;
		}
		case 5: {
			result = R.string.snoothing_music_name_6;
			break;
		}
		case 6: {
			result = R.string.snoothing_music_name_7;
			break;
		}
		default: {
			break;
		}

		}
		return result;
	}

	/**
	 * Both durations are cut to whole seconds before dividing, so 45500 ms of 180000 ms becomes 45
	 * / 180, which gives 25.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		double percentage = (((double) currentSeconds) / totalSeconds) * 100;

		return (int) percentage;
	}

	/**
	 * Function to change progress to timer
	 * 
	 * @param progress -
	 *            user's progress bar position
	 * @param totalDuration
	 *            total duration in milliseconds
	 * @return current duration in milliseconds
	 * */
	public static int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// The total is truncated to whole seconds first, so progress 25 of 181500 ms gives 181 s,
		// then 45.25 s, then 45 s, returned as 45000 ms; the result is always a multiple of 1000.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Five known keywords, compared case-insensitively, are swapped for their localized strings;
	 * any other text is shown as given.
	 */
	public static void showAlert(String str_message, Context context) {
		if(str_message.equalsIgnoreCase("device_connected"))
			str_message = context.getResources().getString(R.string.device_connected);
		else if(str_message.equalsIgnoreCase("device_disconnected"))
			str_message = context.getResources().getString(R.string.device_disconnected);
		else if(str_message.equalsIgnoreCase("device_not_connected"))
			str_message = context.getResources().getString(R.string.device_not_connected);
		else if(str_message.equalsIgnoreCase("device_not_support_usb_accessory"))
			str_message = context.getResources().getString(R.string.device_not_support_usb_accessory);
		else if(str_message.equalsIgnoreCase("your_firmware_is_up_to_date"))
			str_message = context.getResources().getString(R.string.your_firmware_is_up_to_date);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.message)
			.setMessage(str_message)
			.setCancelable(false)
			.setPositiveButton(context.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// Only one generic alert is kept on screen, so a still-visible earlier one is cancelled
		// before the field is replaced.
		if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.cancel();
		}
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	public static void showFirmwareUpdateCompletedAlertDialog(final Context context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.message)
				.setMessage(context.getResources().getString(R.string.firmware_transmission_completed))
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						// Pressing OK also broadcasts the close-app message, which makes
						// WLActivity finish.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Utilities.quitApp(context);
						}
					});
				if (firmwareUpdateCompletedAlertDialog != null && firmwareUpdateCompletedAlertDialog.isShowing()) {
					firmwareUpdateCompletedAlertDialog.cancel();
				}
				firmwareUpdateCompletedAlertDialog = builder.create();
				firmwareUpdateCompletedAlertDialog.show();
	}
	
	public static void showSnoozeAlertDialog(final Context context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.alert_snooze)
				.setMessage(null)
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.snooze),
					new DialogInterface.OnClickListener() {
						// Snooze and Off both broadcast CMD_SNOOZE_AGAIN, with true for snooze and
						// false for off.
						public void onClick(DialogInterface dialog, int id) {
							setSnoozeAgain(true, context);
							dialog.cancel();
						}
					}).setNegativeButton(context.getResources().getString(R.string.off), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setSnoozeAgain(false, context);
							dialog.cancel();
						}
					});
				// Cancels any snooze dialog still showing so two never stack.
				hideSnoozeAlertDialog();
				snoozeAlertDialog = builder.create();
				snoozeAlertDialog.show();
	}
	
	private static void hideSnoozeAlertDialog() {        
        if (snoozeAlertDialog != null && snoozeAlertDialog.isShowing()) {
        	snoozeAlertDialog.cancel();
        }
	}
	
	public static void showStopAlarmAlertDialog(final Context context) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.alert_turn_off_alarm)
				.setMessage(null)
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						// Yes ends the alarm by sending the snooze command with false; No only
						// closes the dialog.
						public void onClick(DialogInterface dialog, int id) {
							setSnoozeAgain(false, context);
							dialog.cancel();
						}
					}).setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				hideStopAlarmAlertDialog();
				stopAlarmAlertDialog = builder.create();
				stopAlarmAlertDialog.show();
				
	}
	
	private static void hideStopAlarmAlertDialog() {        
        if (stopAlarmAlertDialog != null && stopAlarmAlertDialog.isShowing()) {
        	stopAlarmAlertDialog.cancel();
        }
	}
	
	/**
	 * Dismisses both alarm-related dialogs, for example when the alarm ends by other means.
	 */
	public static void hideAlarmAlertDialog() {
		hideSnoozeAlertDialog();
		hideStopAlarmAlertDialog();
	}
	
	/**
	 * The command travels as a broadcast whose action string is the service's name, with the
	 * command code in "COMMAND_TYPE" and the flag in "COMMAND_VALUE_1"; it reaches only receivers
	 * registered for that action.
	 */
	public static void setSnoozeAgain(boolean isSnooze, Context context) {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12.USBAccessoryService");    
        intent.putExtra("COMMAND_TYPE", USBAccessoryService.CMD_SNOOZE_AGAIN);
        intent.putExtra("COMMAND_VALUE_1", isSnooze);
        context.sendBroadcast(intent);
	}
	
	public static void quitApp(Context context){
		Intent intent = new Intent();
		// This action matches the filter WLActivity registers, and its receiver finishes the
		// activity when "ACTION" equals ACTION_CLOSE_APP.
		intent.setAction("com.elmebex.wl_api12");    
		intent.putExtra("ACTION", IntentMessager.ACTION_CLOSE_APP);
		context.sendBroadcast(intent);
	}

	/**
	 * Big-endian: index 0 takes the highest byte, so 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
	 */
	public static byte[] intToByteArray(int i) {   
		byte[] b = new byte[4];  
		for(int index=0; index<4; index++)    {    
			int offset = (b.length - 1 - index) * 8;    
			b[index] = (byte) ((i >>> offset) & 0xFF);    
		} 
		return b;   
	}

	/**
	 * Little-endian: b[0] is the lowest byte, so {0x01, 0x02, 0x03, 0x04} gives 0x04030201, which
	 * is not the order intToByteArray writes; each byte is masked to 0 to 255 before shifting.
	 */
	public static int byteArrayToInt(byte[] b) {   
		int value = 0;
		for(int index=0; index<b.length; index++) {    
			value += ((long)b[index] & 0xFF) << (8 * index);    
		} 
		return value;
	}
	
	public static int byteToInt(byte b) {
    	// Reads the byte as unsigned, so (byte) 0xF0 gives 240 rather than -16.
    	return b&0xff;
    }
	
	public static int convertDecimalToBcd(int decimal) {
    	// Packs a two-digit decimal into BCD: 59 gives 5 * 16 + 9 = 89, which is 0x59; only 0 to
    	// 99 fit in one byte.
    	return decimal/10*16+decimal%10;
	}
	
	public static int convertBcdToDecimal(int bcd) {
    	// Reverses the packing: 0x59 (89) gives 5 * 10 + 9 = 59.
    	return bcd/16*10+bcd%16;
	}
	
	/**
	 * Returns a list holding one row whose "channel" key holds Channel(0).
	 */
	public static ArrayList<HashMap<String, Object>> getNoRecordList() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		
		HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("channel", new Channel(0));
        result.add(item);
		
		return result;
	}
	
	/**
	 * Adds each element raised to pow, truncating each term to int before adding; {1, 2, 3} with
	 * pow 2 gives 14, and an empty list gives 0.
	 */
	public static int getSum(ArrayList<Integer> list, int pow) {
		int result = 0;
		
		for(int i = 0; i < list.size(); i++) {
			result += (int)(Math.pow(list.get(i), pow));
		}
		
		return result;
	}
	
	public static boolean canSendCommand(Context context) {
		// Defaults to OTHER_MODE, which shows an alert when the command is blocked.
		return canSendCommand(context, Utilities.OTHER_MODE);
	}
	
	public static boolean canSendCommand(Context context, int mode) {
    	return canSendCommand(context, mode, true);
    }
	
	/**
	 * Returns true only when the device is connected and no blocking state applies.
	 * deviceIsConnected shows its own not-connected alert whatever needShowAlert says;
	 * needShowAlert controls only the sleep and alarm alerts.
	 */
	public static boolean canSendCommand(Context context, int mode, boolean needShowAlert) {
		boolean result = false;
		
		Gson gson = new Gson();
    	SharedPreferences settings = context.getSharedPreferences("WLPreferences", Activity.MODE_PRIVATE);
    	String str = settings.getString("MACHINE_SETTINGS", "");
    	MachineSettings machineSettings = null;
    	if (str != null	&& str.length() > 0) {
    		machineSettings = gson.fromJson(str, MachineSettings.class);
    	}
    	
		if (deviceIsConnected(context)) {
			// A running sleep timer blocks every mode except INFO_MODE.
			if (machineSettings.isSleepGoing() && mode != Utilities.INFO_MODE) {
				if (needShowAlert) {
					Utilities.showAlert(context.getResources().getString(R.string.please_turn_off_the_sleep_timer_first), context);
				}
			} else {
				if (machineSettings.isAlarmOn()) {
					// With the alarm enabled, a running alarm or snooze blocks every mode except
					// ALARM_MODE; with it disabled, the command is allowed.
					if ((machineSettings.isAlarmGoing() || machineSettings.isSnoozeGoing()) && mode != Utilities.ALARM_MODE) {
						if (needShowAlert) {
							Utilities.showAlert(context.getResources().getString(R.string.please_turn_off_the_alarm_first), context);
						}
					} else {
						result = true;
					}
				} else {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the stored settings on its own; missing or empty settings count as not connected, and
	 * in that case the not-connected alert is shown as a side effect.
	 */
	public static boolean deviceIsConnected(Context context) {
		boolean result = false;
		
		final Gson gson = new Gson();
		final SharedPreferences settings = context.getSharedPreferences("WLPreferences",  Activity.MODE_PRIVATE);
  	  	String str = settings.getString("MACHINE_SETTINGS", "");
  	  	MachineSettings machineSettings = null;
  	  	if (str != null	&& str.length() > 0) {
  		  machineSettings = gson.fromJson(str, MachineSettings.class);
  	  	}
  	  	
  	  	boolean isDeviceConnected = false;
  	  	if (machineSettings != null) {
  	  		isDeviceConnected = machineSettings.isDeviceConnected();
  	  	}
		
		if (isDeviceConnected) {
			result = true;
		} else {
			Utilities.showAlert("device_not_connected", context);
		}
		return result;
	}
}
