/*
 * Defines the shared vocabulary for the app's broadcasts. One action string serves as the filter
 * that receivers register, an integer command code travels under the ACTION extra, and string keys
 * name each command's arguments. A sender puts a code from 1 to 26 under ACTION, plus any VALUE_
 * or DATA_ extras the command needs. A receiver such as LightActivity reads the code with a
 * default of 0 and switches on it, so each code must stay distinct and none may be 0.
 */
package com.elmebex.wl_api12;

public class IntentMessager {
	
	// Global
	public static final String ACTION_FILTER = "com.elmebex.wl_api12";
	
	// Key
	public static final String ACTION = "ACTION";
	
	// Action
	public static final int ACTION_CLOSE_APP = 1;
	/**
	 * The codes run from 1 upward, starting with ACTION_CLOSE_APP. An intent with no ACTION extra
	 * reads back as 0 in LightActivity, which matches no code and is ignored there.
	 */
	public static final int ACTION_SHOW_ALERT = 2;
	public static final int ACTION_SET_ALARM_TIME_TEXT = 3;
	public static final int ACTION_SET_ALARM_TONE_TEXT = 4;
	public static final int ACTION_SET_RADIO_CHANNEL = 5;
	public static final int ACTION_SET_VOLUME = 6;
	public static final int ACTION_SET_BRIGHTNESS = 7;
	public static final int ACTION_SET_ALARM_MODE_1 = 8;
	public static final int ACTION_SET_ALARM_MODE_2 = 9;
	public static final int ACTION_SET_SLEEP_MODE = 10;
	public static final int ACTION_SET_SOOTHING_MUSIC_MODE = 11;
	public static final int ACTION_SET_RADIO_MODE = 12;
	public static final int ACTION_SET_LIGHT_MODE = 13;
	public static final int ACTION_ALARM_START = 14;
	public static final int ACTION_ALARM_GOING = 15;
	public static final int ACTION_SLEEP_GOING = 16;
	public static final int ACTION_SNOOZE_GOING = 17;
	public static final int ACTION_START_TRACKING_TOUCH = 18;
	public static final int ACTION_STOP_TRACKING_TOUCH = 19;
	public static final int ACTION_RETURN_PLAYING_STATUS = 20;
	/**
	 * In LightActivity, the dialog codes take effect only while that screen is not paused, whereas
	 * ACTION_CLOSE_APP always takes effect.
	 */
	public static final int ACTION_SHOW_SNOOZE_ALERT_DIALOG = 21;
	public static final int ACTION_HIDE_ALARM_ALERT_DIALOG = 22;
	public static final int ACTION_SHOW_FIRMWARE_UPDATE_COMPLETED_ALERT_DIALOG = 23;
	public static final int ACTION_SHOW_STOP_ALARM_ALERT_DIALOG = 24;
	public static final int ACTION_UPDATE_ALARM_TIMES = 25;
	public static final int ACTION_SLEEP_TRACKER_IS_STOP = 26;
	
	// value
	public static final String VALUE_HOUR = "HOUR";
	public static final String VALUE_MINUTE = "MINUTE";
	public static final String VALUE_RED = "RED";
	public static final String VALUE_GREEN = "GREEN";
	public static final String VALUE_BLUE = "BLUE";
	public static final String VALUE_ALARM_ON = "ALARM_ON";
	public static final String VALUE_SLEEP_ON = "SLEEP_ON";
	public static final String VALUE_SNOOZE_ON = "SNOOZE_ON";
	public static final String VALUE_RADIO_ON = "RADIO_ON";
	public static final String VALUE_LIGHT_ON = "LIGHT_ON";
	public static final String VALUE_SOOTHING_MUSIC_ON = "SOOTHING_MUSIC_ON";
	public static final String VALUE_ALARM_MODE = "ALARM_MODE";
	public static final String VALUE_TIME_TEXT = "TIME_TEXT";
	public static final String VALUE_TONE_TEXT = "TONE_TEXT";
	public static final String VALUE_VOLUME = "VOLUME";
	public static final String VALUE_BRIGHTNESS = "BRIGHTNESS";
	/**
	 * This key is the same string as DATA_MUSIC_NO, so an extra stored under either constant is
	 * read by the other.
	 */
	public static final String VALUE_MUSIC_NO = "MUSIC_NO";
	public static final String VALUE_ALERT_MSG = "ALERT_MSG";
	public static final String VALUE_RADIO_CHANNEL = "RADIO_CHANNEL";
	public static final String VALUE_SETTINGS = "SETTINGS";
	public static final String VALUE_RADIO_FREQ = "RADIO_FREQ";
	/**
	 * LightActivity sends an int from 1 to 3 under this key, one for each row, and the key is the
	 * same string as DATA_LIGHT_MODE.
	 */
	public static final String VALUE_LIGHT_MODE = "LIGHT_MODE";
	/**
	 * This key string and the ones for VALUE_LINE_IN_PLUGGED_IN, VALUE_SLEEP_ID and
	 * VALUE_ALARM_TIMES keep a VALUE_ prefix, unlike most keys here, so both sides must use the
	 * constant rather than the bare word.
	 */
	public static final String VALUE_IS_PLAYING = "VALUE_IS_PLAYING";
	public static final String VALUE_DURATION = "DURATION";
	public static final String VALUE_CURRENT_POSITION = "CURRENT_POSITION";
	public static final String VALUE_LINE_IN_PLUGGED_IN = "VALUE_LINE_IN_PLUGGED_IN";
	public static final String VALUE_SLEEP_ID = "VALUE_SLEEP_ID";
	public static final String VALUE_ALARM_TIMES = "VALUE_ALARM_TIMES";
	
	// data
	public static final String DATA_SOOTHING_MODE = "SOOTHING_MODE";
	public static final String DATA_MUSIC_NO = "MUSIC_NO";
	public static final String DATA_LIGHT_MODE = "LIGHT_MODE";
	
	public static final String DATA_SONG_PATHS = "SONG_PATHS";
	public static final String DATA_SONG_TITLES = "SONG_TITLES";
	public static final String DATA_SONG_INDEX = "SONG_INDEX";
	
}
