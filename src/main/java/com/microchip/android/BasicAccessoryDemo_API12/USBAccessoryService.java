/*
 * Runs a background Android service that bridges in-app broadcasts and a USB accessory. Intents
 * sent with ACTION_USB_ACCESSORY_SERVICE are decoded into device settings, saved as Gson JSON in
 * SharedPreferences, and sent to the accessory as 10-byte command frames through
 * USBAccessoryManager. USBAccessoryManager posts connection and read events to a Handler. The
 * Handler parses 8-byte reply packets, updates the same MachineSettings object, and rebroadcasts
 * the new state to the UI. A firmware update goes in steps driven by the device: a start packet,
 * then one 256-byte block per 0xFC request, then an end packet.
 */
package com.microchip.android.BasicAccessoryDemo_API12;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.elmebex.wl_api12.IntentMessager;
import com.elmebex.wl_api12.MachineSettings;
import com.elmebex.wl_api12.Utilities;

import java.io.InputStream;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;

/**
 * Only commands with an extra, such as volume, alarm or light settings, are sent from the
 * broadcast receiver. Every device reply passes through processReceiveCommand. MachineSettings is
 * shared by both directions and is saved after nearly every change.
 */
public class USBAccessoryService  extends Service {
  /**
   * The 'what' value passed to USBAccessoryManager, and the only message type handleMessage acts
   * on.
   */
  private static final int s_usbAccessoryWhat = 0;
	private final String sTag = "WL (USBAccessoryService)";

	public static final String ACTION_USB_ACCESSORY_SERVICE = "com.elmebex.wl_api12.USBAccessoryService";
	private USBAccessoryManager mAccessoryManager;
	private BroadcastReceiver mBroadcastReceiver;
	
	public static final String COMMAND_TYPE = "COMMAND_TYPE";
	public static final String COMMAND_VALUE_1 = "COMMAND_VALUE_1";
	public static final String COMMAND_VALUE_2 = "COMMAND_VALUE_2";
	public static final String COMMAND_VALUE_3 = "COMMAND_VALUE_3";
	public static final String COMMAND_VALUE_4 = "COMMAND_VALUE_4";
	public static final String COMMAND_VALUE_5 = "COMMAND_VALUE_5";
	public static final String COMMAND_SUB_TYPE = "COMMAND_SUB_TYPE";
	public static final String COMMAND_VALUE_FREQUENCY = "COMMAND_VALUE_FREQUENCY";
	
	public static final int CMD_SET_VOLUME = 0x00;
	public static final int CMD_ALARM_ON = 0x01;
	public static final int CMD_ALARM_TIME = 0x02;
	public static final int CMD_ALARM_VOLUME = 0x03;
	public static final int CMD_ALARM_TONE = 0x04;

	public static final int CMD_SLEEP_ON = 0x05;
	public static final int CMD_SLEEP_TIME = 0x06;
	public static final int CMD_SNOOZE_ON = 0x07;
	public static final int CMD_WU_LIGHT_BRIGHTNESS = 0x08;
	public static final int CMD_WU_DURATION = 0x09;

	public static final int CMD_TRIGGER_ALARM = 0x0A;
	public static final int CMD_SOOTHING_MUSIC_PLAY = 0x0B;
	public static final int CMD_SOOTHING_MUSIC_STOP = 0x0C;
	public static final int CMD_RADIO_PLAY = 0x0D;
	public static final int CMD_RADIO_STOP = 0x0E;

	public static final int CMD_SET_RADIO_FREQ = 0x0F;
	public static final int CMD_QUICK_SCAN_STATION = 0x10;
	public static final int CMD_LIGHT_MODE = 0x11;
	public static final int CMD_LIGHT_BRIGHTNESS = 0x12;
	public static final int CMD_LIGHT_RGB = 0x13;

	public static final int CMD_SNOOZE_AGAIN = 0x15;
	public static final int CMD_INIT_ACC_TIME = 0x16;
	public static final int CMD_APP_START = 0x17;
	public static final int CMD_GET_CODE_VERSION = 0x1A;
	public static final int CMD_GET_VOLUME = 0x1B;

	public static final int CMD_GET_ALARM_MODE_1 = 0x1C;
	public static final int CMD_GET_ALARM_MODE_2 = 0x1D;
	public static final int CMD_GET_SLEEP_MODE = 0x1E;
	public static final int CMD_GET_SOOTHING_MUSIC_MODE = 0x1F;
	public static final int CMD_GET_RADIO_MODE = 0x20;

	public static final int CMD_GET_LIGHT_MODE = 0x21;

	public static final int CMD_TIME_POINT_FLAG = 0x22;
	
	/**
	 * Kept above 9000 so that processCommand sends it down the firmware-update path instead of
	 * framing it as a normal command.
	 */
	public static final int CMD_UPDATE_FIRMWARE = 9000 + 1;

	private MachineSettings mMachineSettings;
	
	/**
	 * Bundled firmware versions, compared against the version the device reports before an update
	 * is allowed to start.
	 */
	public static final double EU_FIRMWARE_VERSION = 1.26;
	public static final double US_FIRMWARE_VERSION = 1.22;
	
	public static final int UPDATE_LED_SETTING = 1;
	
	/**
	 * The byte cast widens back to a signed int, so SYNC_BYTE_2 holds -91 rather than 165, while
	 * casting it to byte again restores 0xA5. This is why processReceiveCommand compares the
	 * converted reply bytes with the literals 0x5A and 0xA5 instead of these constants.
	 */
	public static final int SYNC_BYTE_1 = (byte) 0x5A;
	public static final int SYNC_BYTE_2 = (byte) 0xA5;
	public static final int SESSION_BYTE_1 = (byte) 0x00;
	public static final int SESSION_BYTE_2 = (byte) 0x00;
	public static final int ZERO_BYTE = (byte) 0x00;
	
	public static final int PUSHBUTTON_STATUS_CHANGE = 0x02;
	public static final int POT_STATUS_CHANGE = 0x03;
	
	/**
	 * Index of the next firmware block to send. It is reset to 0 after the start packet and
	 * advanced by sendNextFirmwareUpdatePacket.
	 */
	private int mSendCount = 0;	
	/**
	 * Number of blocks the firmware image is split into, which is the ceiling of the data length
	 * divided by mNumOfBytePerBlock.
	 */
	private int mNumOfBlock = 0;
	private int mNumOfBytePerBlock = 256;
	
	public static final int APP_CONNECT = 0xFE;
	public static final int APP_DISCONNECT = 0xFF;
	/**
	 * Size of every packet the device sends back; the READ handling always reads in chunks of this
	 * size.
	 */
	private int mPacketLength = 8;	
	/**
	 * Holds a query reply whose last four bytes were all zero until the next packet supplies them;
	 * null when nothing is pending.
	 */
	private int[] mBufferData = null;
		
	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that builds the
	 * service. All accessory events are therefore handled on that thread, one after another.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v(sTag, "handleMessage");
			if (msg.what == s_usbAccessoryWhat) {
				switch (((USBAccessoryManagerMessage) msg.obj).type) {
					case CONNECTED:
						break;
					// READY marks the device connected, then sends a connect message whose shape
					// depends on the protocol number taken from the accessory's version string.
					case READY:
						mMachineSettings.setDeviceConnected(true);
						saveMachineSettings();
						
						showAlert("device_connected");
						
						String firmwareVersion = ((USBAccessoryManagerMessage) msg.obj).accessory.getVersion();

						// For example, a version string "3.0" gives protocol 3, and a string with
						// no dot gives 0, which sends nothing and leaves mDeviceAttached false.
						mFirmwareProtocol = getFirmwareProtocol(firmwareVersion);
						
						switch (mFirmwareProtocol) {
							case 1:
								mDeviceAttached = true;
								break;
							case 2:
								mDeviceAttached = true;
								byte[] connect1 = new byte[2];
								connect1[0] = (byte) APP_CONNECT;
								connect1[1] = 0x00;
								mAccessoryManager.write(connect1);
								Log.d(sTag, "connect message sent.");
								break;
							// Protocol 3 wraps APP_CONNECT in the 8-byte reply layout: two sync
							// bytes, the command, then zero padding.
							case 3:
								mDeviceAttached = true;
								byte[] connect2 = new byte[8];
								connect2[0] = (byte) SYNC_BYTE_1;
								connect2[1] = (byte) SYNC_BYTE_2;
								connect2[2] = (byte) APP_CONNECT;
								connect2[3] = (byte) 0x00;
								connect2[4] = (byte) ZERO_BYTE;
								connect2[5] = (byte) ZERO_BYTE;
								connect2[6] = (byte) ZERO_BYTE;
								connect2[7] = (byte) ZERO_BYTE;
								mAccessoryManager.write(connect2);							
								Log.d(sTag, "connect message sent.");
								break;
							default:
						}				
						break;
					// disconnectAccessory only updates settings and shows an alert if READY was
					// handled earlier.
					case DISCONNECTED:
						disconnectAccessory();
						break;
					case READ:
						// Reads are skipped once the manager reports it is disconnected, so
						// leftover buffered bytes are left unread.
						if (mAccessoryManager.isConnected()) {	
							Log.v(sTag, "READ: mFirmwareProtocol " + mFirmwareProtocol);
							
							switch (mFirmwareProtocol) {
								case 1:
								case 2:
									// Protocols 1 and 2 only log raw packets here. The loop runs
									// while at least two bytes are waiting, but each pass reads
									// into a full mPacketLength buffer.
									while (mAccessoryManager.available() >= 2) {
										byte[] buffer = new byte[mPacketLength];
										mAccessoryManager.read(buffer);
										String receivedMessage = "";
										for (int i=0;i<buffer.length;i++) {
											receivedMessage += i + ":" + buffer[i] + "; ";
										}
										Log.v(sTag, receivedMessage);
									}
									// falls through to read full packets
							
								case 3:
									// Only whole 8-byte packets are taken. A shorter tail stays
									// buffered until a later READ event brings enough bytes to
									// complete it.
									while (mAccessoryManager.available() >= mPacketLength) {
										byte[] byteBuffer = new byte[mPacketLength];
										int[] intBuffer = new int[mPacketLength];
										mAccessoryManager.read(byteBuffer);

										for (int i=0;i<intBuffer.length;i++){
											// The int copies are what the command checks below and
											// processReceiveCommand compare against literals such
											// as 0xFC and 0xA5.
											intBuffer[i] = Utilities.byteToInt(byteBuffer[i]);
										}
											
										int command = intBuffer[2];
										Log.v(sTag, "Case 3: CMD " + command);
										// 0xFC is the device asking for the next firmware block.
										// With 4 blocks, the first four requests send blocks 0 to
										// 3, and the fifth request, when mSendCount equals 4,
										// sends the end packet instead.
										if (command == 0xFC) {
											if (mSendCount >= mNumOfBlock) {
												sendLastFirmwareUpdatePacket();
											} else {
												sendNextFirmwareUpdatePacket();
											}
										} else {
											// Replies to query commands, from CMD_GET_CODE_VERSION
											// through CMD_TIME_POINT_FLAG, are decoded right away.
											if ((command >= CMD_GET_CODE_VERSION) && (command <= CMD_TIME_POINT_FLAG)) {
												try {
													// A reply whose bytes 4 to 7 are all zero is kept as
													// a template. The next packet that falls in the else
													// branch can fill those bytes in.
													if ((intBuffer[4] == 0x00) && (intBuffer[5] == 0x00) && (intBuffer[6] == 0x00) && (intBuffer[7] == 0x00)) {
														mBufferData = intBuffer;
														Log.w(sTag, "Buffered Command");
													}
											
													processReceiveCommand(intBuffer);
												} catch (Exception e) {
													Log.e(sTag, "Receive CMD: " + e.toString());
												}
											
											} else {
												// For a packet outside the query range whose own
												// last four bytes are zero, its first four bytes
												// become bytes 4 to 7 of the buffered reply. For
												// example, a buffered [5A,A5,1A,45,0,0,0,0] followed
												// by [31,2E,32,36,0,0,0,0] is decoded as one
												// code-version reply.
												try {
													if ((intBuffer[4] == 0x00) && (intBuffer[5] == 0x00) && (intBuffer[6] == 0x00) && (intBuffer[7] == 0x00)) {
														if (mBufferData != null) {
															mBufferData[4] = intBuffer[0];
															mBufferData[5] = intBuffer[1];
															mBufferData[6] = intBuffer[2];
															mBufferData[7] = intBuffer[3];
														
															Log.w(sTag, "Merged Command");
															
															processReceiveCommand(mBufferData);
																			
															// Cleared after the merge so that one continuation
															// packet is never applied to two replies.
															mBufferData = null;
														}
													}
										
												} catch (Exception e) {
													Log.e(sTag, "Receive CMD: " + e.toString());
												}
											}
										}
									}
									break;
							}
						}
						break;
				}
			}
		}
	};

	private Gson mGson = new Gson();
	
	private int mFirmwareProtocol = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Restore machine settings
		final SharedPreferences settings = getSharedPreferences("WLPreferences", MODE_PRIVATE);
		String machineSettingsString = settings.getString("MACHINE_SETTINGS", "");
		if ((machineSettingsString != null) && (machineSettingsString.length() > 0)) {
			mMachineSettings = mGson.fromJson(machineSettingsString, MachineSettings.class);
		} else {
			mMachineSettings = new MachineSettings();
		}
				
		// The manager keeps this handler and posts its events with s_usbAccessoryWhat, so the
		// handler must exist before this line runs.
		mAccessoryManager = new USBAccessoryManager(handler, s_usbAccessoryWhat);
		
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing COMMAND_TYPE gives -1, and the command >= 0 check below then ignores
				// the intent. Unknown non-negative types match no case and are dropped as well.
				int command = intent.getIntExtra(COMMAND_TYPE, -1);
				int value1 = 0;
				int value2 = 0;
				int value3 = 0;
				if (command >= 0) {
					switch (command) {
						case CMD_SET_VOLUME:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							deviceSetVolume(value1);
							break;
							
						case CMD_ALARM_ON:
							boolean alarmOn = intent.getBooleanExtra(COMMAND_VALUE_1, false);
							deviceSetAlarmOn(alarmOn);
							break;

						case CMD_ALARM_TIME:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							value2 = intent.getIntExtra(COMMAND_VALUE_2, 0);
							deviceSetAlarmTime(value1, value2);
							break;
							
						case CMD_ALARM_VOLUME:
							deviceSetAlarmVolume(intent.getIntExtra(COMMAND_VALUE_1, 0));
							break;
							
						case CMD_ALARM_TONE:
							// A sub type of 0 sets a radio alarm tone read from
							// COMMAND_VALUE_FREQUENCY; any other value sets a music tone read from
							// COMMAND_VALUE_1.
							int subCommand = intent.getIntExtra(COMMAND_SUB_TYPE, 0);
							if (subCommand == 0) {
								value1 = intent.getIntExtra(COMMAND_VALUE_FREQUENCY, 0);
								deviceSetAlarmToneByRadio(value1);
							} else {
								value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
								deviceSetAlarmToneByMusic(value1);
							}
							break;
							
						case CMD_SLEEP_ON:
							boolean sleepOn = intent.getBooleanExtra(COMMAND_VALUE_1, false);
							deviceSetSleepOn(sleepOn);
							break;

						case CMD_SLEEP_TIME:
							deviceSetSleepTime(intent.getIntExtra(COMMAND_VALUE_1, 0));
							break;
							
						case CMD_SNOOZE_ON:
							boolean snoozeOn = intent.getBooleanExtra(COMMAND_VALUE_1, false);
							deviceSetSnoozeOn(snoozeOn);
							break;
							
						case CMD_WU_LIGHT_BRIGHTNESS:
							deviceSetWuLightBrightness(intent.getIntExtra(COMMAND_VALUE_1, 0));
							break;
							
						case CMD_WU_DURATION:
							deviceSetWuDuration(intent.getIntExtra(COMMAND_VALUE_1, 0));
							break;
							
						case CMD_TRIGGER_ALARM:
						// These commands carry no data, so they are sent as a frame whose five
						// data bytes are all zero. CMD_UPDATE_FIRMWARE starts the firmware path
						// instead.
						case CMD_APP_START:
						case CMD_UPDATE_FIRMWARE:
							processCommand(command);
							break;
							
						case CMD_SOOTHING_MUSIC_PLAY:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							deviceSetSoothingMusicPlay(value1);
							break;
							
						case CMD_SOOTHING_MUSIC_STOP:
							deviceSetSoothingMusicStop();
							break;
							
						case CMD_RADIO_PLAY:
							value1 = intent.getIntExtra(COMMAND_VALUE_FREQUENCY, 0);
							deviceSetRadioPlay(value1);
							break;
							
						case CMD_RADIO_STOP:
							deviceSetRadioStop();
							break;
							
						case CMD_SET_RADIO_FREQ:
							value1 = intent.getIntExtra(COMMAND_VALUE_FREQUENCY, 0);
							deviceSetRadioFreq(value1);
							break;
							
						case CMD_QUICK_SCAN_STATION:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							deviceQuickScanStation(value1);
							break;
							
						case CMD_LIGHT_MODE:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							deviceSetLightOn(value1);
							break;
							
						case CMD_LIGHT_BRIGHTNESS:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							deviceSetLightBrightness(value1);
							break;
							
						case CMD_LIGHT_RGB:
							value1 = intent.getIntExtra(COMMAND_VALUE_1, 0);
							value2 = intent.getIntExtra(COMMAND_VALUE_2, 0);
							value3 = intent.getIntExtra(COMMAND_VALUE_3, 0);
							deviceSetLightRgb(value1, value2, value3);
							break;
							
						case CMD_SNOOZE_AGAIN:
							boolean snoozeAgain = intent.getBooleanExtra(COMMAND_VALUE_1, false);
							deviceSetSnoozeAgain(snoozeAgain);
							break;
							
						case CMD_INIT_ACC_TIME:
							deviceSetInitAccTime();
							break;
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_ACCESSORY_SERVICE);
		// On API 33 and above the receiver must state whether it is exported; NOT_EXPORTED limits
		// it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Must match the registerReceiver in onCreate. Unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command re-enables the accessory, then sends the current time and the start
		// command. START_STICKY asks the system to recreate the service if its process is killed.
		mAccessoryManager.enable(this, intent);
		deviceSetInitAccTime();
		processCommand(CMD_APP_START);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The device setters share one pattern: update MachineSettings, save it, then send the frame.
	 * The stored settings change even when no accessory is connected and sendData writes nothing.
	 */
	public void deviceSetSoothingMusicStop() {
		mMachineSettings.setSoothingMusicOn(false);
		saveMachineSettings();
		processCommand(CMD_SOOTHING_MUSIC_STOP);
	}

	public void deviceSetRadioStop() {
		mMachineSettings.setRadioOn(false);
		saveMachineSettings();
		processCommand(CMD_RADIO_STOP);
	}
	
	public void deviceSetAlarmOn(boolean isOn) {
		mMachineSettings.setAlarmOn(isOn);
		saveMachineSettings();
		processCommandWithBoolean(CMD_ALARM_ON, isOn);
	}
	
	public void deviceSetSleepOn(boolean isOn) {
		mMachineSettings.setSleepOn(isOn);
		saveMachineSettings();
		processCommandWithBoolean(CMD_SLEEP_ON, isOn);
	}

	public void deviceSetSnoozeOn(boolean isOn) {
		mMachineSettings.setSnoozeOn(isOn);
		saveMachineSettings();
		processCommandWithBoolean(CMD_SNOOZE_ON, isOn);
	}

	/**
	 * Unlike the other switches, snooze-again is sent without being stored in MachineSettings.
	 */
	public void deviceSetSnoozeAgain(boolean isOn) {
		processCommandWithBoolean(CMD_SNOOZE_AGAIN, isOn);
	}
	
	public void deviceSetVolume(int volume) {
		mMachineSettings.setVolume(volume);
		saveMachineSettings();
		
		// Maps a 0–100 volume onto device steps of 5 from 5 to 100. For example, 50 gives
		// floor(47.5) + 5 = 52, which rounds down to 50; 0 gives 5; 100 gives 100.
		int newVolume = (int) Math.floor(((double) volume / 100.0) * 95.0) + 5;
		newVolume = newVolume / 5 * 5;
		
		processCommand(CMD_SET_VOLUME, newVolume);
	}
	
	public void deviceSetAlarmVolume(int volume) {
		mMachineSettings.setAlarmVolume(volume);
		saveMachineSettings();
		
		int newVolume = (int) Math.floor(((double) volume / 100.0) * 95.0) + 5;
		newVolume = newVolume / 5 * 5;

		processCommand(CMD_ALARM_VOLUME, newVolume);
	}
	
	public void deviceSetWuLightBrightness(int brightness) {
		// The device takes brightness in steps of 20, and the stored value is rounded down to
		// match. For example, 75 sends 3 and stores 60.
		int value = brightness / 20;
		
		mMachineSettings.setWuLightBrightness(value * 20);
		saveMachineSettings();
		
		processCommand(CMD_WU_LIGHT_BRIGHTNESS, value);
	}
	
	public void deviceSetLightBrightness(int brightness) {
		// Device levels start at 1 for each step of 25. For example, 75 sends 4 and stores 75, and
		// 100 sends 5; deviceResponseLightMode reverses this with (level − 1) * 25.
		int value = (brightness / 25) + 1;
		
		mMachineSettings.setLightBrightness((value - 1) * 25);
		saveMachineSettings();
		
		processCommand(CMD_LIGHT_BRIGHTNESS, value);
	}

	public void deviceQuickScanStation(int scanDirection) {
		processCommand(CMD_QUICK_SCAN_STATION, scanDirection);
	}
	
	public void deviceSetLightOn(int lightMode) {
		// Clamped to 0–4. Mode 0 only turns the light off and leaves the last stored mode in place
		// for when it is turned back on.
		lightMode = (lightMode < 0) ? 0 : lightMode;
		lightMode = (lightMode > 4) ? 4 : lightMode;
		
		if (lightMode == 0) {
			mMachineSettings.setLightOn(false);
		} else {
			mMachineSettings.setLightOn(true);
			mMachineSettings.setLightMode(lightMode);
		}
		
		saveMachineSettings();
		
		processCommand(CMD_LIGHT_MODE, lightMode);
	}
	
	public void deviceSetAlarmTime(int hour, int minute) {
		// Hour and minute are clamped to a valid clock time. Decimal values are what gets stored;
		// only the frame carries the Utilities.convertDecimalToBcd form.
		hour = (hour < 0) ? 0 : hour;
		hour = (hour > 23) ? 23 : hour;
		
		minute = (minute < 0) ? 0 : minute;
		minute = (minute > 59) ? 59 : minute;
		
		mMachineSettings.setAlarmHour(hour);
		mMachineSettings.setAlarmMinute(minute);
		saveMachineSettings();
		
		hour = Utilities.convertDecimalToBcd(hour);
		minute = Utilities.convertDecimalToBcd(minute);

		processCommand(CMD_ALARM_TIME, hour, minute);
	}

	public void deviceSetSleepTime(int minutes) {
		mMachineSettings.setSleepTime(minutes);
		saveMachineSettings();
		
		processCommand(CMD_SLEEP_TIME, minutes);
	}
	
	public void deviceSetWuDuration(int minutes) {
		mMachineSettings.setWuLightDuration(minutes);
		saveMachineSettings();
		
		processCommand(CMD_WU_DURATION, minutes);
	}

	public void deviceSetSoothingMusicPlay(int soothingMusicNo) {
		mMachineSettings.setSoothingMusicOn(true);
		mMachineSettings.setSoothingMusicNo(soothingMusicNo);
		saveMachineSettings();
		
		// The stored number counts from zero and the device's counts from one.
		// deviceResponseSoothingMusicMode subtracts the 1 again.
		processCommand(CMD_SOOTHING_MUSIC_PLAY, soothingMusicNo + 1);
	}
	
	public void deviceSetLightRgb(int r, int g, int b) {
		// Each channel is clamped to 0–250 before it is stored and sent.
		r = (r < 0) ? 0 : r;
		r = (r > 250) ? 250 : r;
		
		g = (g < 0) ? 0 : g;
		g = (g > 250) ? 250 : g;
		
		b = (b < 0) ? 0 : b;
		b = (b > 250) ? 250 : b;
		
		mMachineSettings.setLightRed(r);
		mMachineSettings.setLightGreen(g);
		mMachineSettings.setLightBlue(b);
		
		saveMachineSettings();

		processCommand(CMD_LIGHT_RGB, r, g, b);
	}
	
	public void deviceSetInitAccTime() {
	    Configuration sysConfig = new Configuration();
	    Settings.System.getConfiguration(getContentResolver(), sysConfig);

	    Calendar cal = Calendar.getInstance(sysConfig.locale);
	    // AM_PM is 0 or 1 and HOUR is 0–11, so this gives a 24-hour value. For example, 3 PM gives
	    // 1 * 12 + 3 = 15.
	    int hour = cal.get(Calendar.AM_PM) * 12 + cal.get(Calendar.HOUR);
	    hour = Utilities.convertDecimalToBcd(hour);
	    int minute = Utilities.convertDecimalToBcd(cal.get(Calendar.MINUTE));
	    int second = Utilities.convertDecimalToBcd(cal.get(Calendar.SECOND));
	    processCommand(CMD_INIT_ACC_TIME, hour, minute, second);
	}

	public void deviceSetRadioPlay(int radioFrequency) {
		byte[] value = Utilities.intToByteArray(radioFrequency);
		
		mMachineSettings.setRadioOn(true);
		mMachineSettings.setRadioFrequency(radioFrequency);
		saveMachineSettings();
		
		// Only elements 2 and 3 of the converted frequency are sent. The replies rebuild a
		// frequency as first * 256 + second.
		processCommand(CMD_RADIO_PLAY, Utilities.byteToInt(value[2]), Utilities.byteToInt(value[3]));
	}
	
	public void deviceSetRadioFreq(int radioFrequency) {
		byte[] value = Utilities.intToByteArray(radioFrequency);
		
		mMachineSettings.setRadioFrequency(radioFrequency);
		saveMachineSettings();

		processCommand(CMD_SET_RADIO_FREQ, Utilities.byteToInt(value[2]), Utilities.byteToInt(value[3]));
	}
	
	public void deviceSetAlarmToneByRadio(int radioFrequency) {
		byte[] value = Utilities.intToByteArray(radioFrequency);
		
		mMachineSettings.setAlarmMode(0);
		mMachineSettings.setAlarmRadioFrequency(radioFrequency);
		saveMachineSettings();
		
		// The 0xAA marker selects a radio tone and is followed by the two frequency bytes.
		processCommand(CMD_ALARM_TONE, 0xAA, Utilities.byteToInt(value[2]), Utilities.byteToInt(value[3]));
	}
	
	public void deviceSetAlarmToneByMusic(int musicNo) {
		mMachineSettings.setAlarmMode(1);
		mMachineSettings.setAlarmMusicNo(musicNo);
		saveMachineSettings();
		
		// The 0xBB marker selects a music tone. deviceResponseAlarmMode2 recognises the same value
		// as 187 when it reports music mode.
		processCommand(CMD_ALARM_TONE, 0xBB, musicNo + 1);
	}

	public void processCommandWithBoolean(int command, boolean isOn) {
		// Booleans go on the wire as data byte 1 or 0.
		processCommand(command, (isOn ? 1 : 0));
	}
	
	/**
	 * These overloads pad any data bytes not given with zeros, so every command ends up in the
	 * six-argument form.
	 */
	public void processCommand(int command) {
		processCommand(command, 0, 0, 0, 0, 0);
	}
	
	public void processCommand(int command, int dataByte1) {
		processCommand(command, dataByte1, 0, 0, 0, 0);
	}

	public void processCommand(int command, int dataByte1, int dataByte2) {
		processCommand(command, dataByte1, dataByte2, 0, 0, 0);
	}
	
	public void processCommand(int command, int dataByte1, int dataByte2, int dataByte3) {
		processCommand(command, dataByte1, dataByte2, dataByte3, 0, 0);
	}

	public void processCommand(int command, int dataByte1, int dataByte2, int dataByte3, int dataByte4) {
		processCommand(command, dataByte1, dataByte2, dataByte3, dataByte4, 0);
	}
	
	/**
	 * Builds the outgoing frame: two session bytes, two sync bytes, the command, then five data
	 * bytes, always 10 bytes in total.
	 */
	public void processCommand(int command, int dataByte1, int dataByte2, int dataByte3, int dataByte4, int dataByte5) {
		Log.v(sTag, "Command: " + command);
		
		// Only element 3 of each converted array goes into the frame, so each value is carried as
		// a single byte.
		byte[] commandBytes = Utilities.intToByteArray(command);
		byte[] byte1 = Utilities.intToByteArray(dataByte1);
		byte[] byte2 = Utilities.intToByteArray(dataByte2);
		byte[] byte3 = Utilities.intToByteArray(dataByte3);
		byte[] byte4 = Utilities.intToByteArray(dataByte4);
		byte[] byte5 = Utilities.intToByteArray(dataByte5);
		
		byte[] data = new byte[] { (byte) SESSION_BYTE_1, (byte) SESSION_BYTE_2, (byte) SYNC_BYTE_1, (byte) SYNC_BYTE_2, commandBytes[3], byte1[3], byte2[3], byte3[3], byte4[3], byte5[3]};			

		// Command numbers above 9000 never produce a frame here. They start a firmware transfer,
		// and only while the accessory is connected.
		if (command > 9000) {
			if (mAccessoryManager.isConnected()) {
				AssetManager assetManager = getAssets();
		
				double firmwareVersion = mMachineSettings.getFirmwareVersion();
				double latestVersion = 0.0;
				String firmwareBinaryFile = "";
				// The country code comes from a code-version reply. "E" picks the EU image and
				// version, and anything else picks the US one.
				if (mMachineSettings.getFirmwareCountry().equalsIgnoreCase("E")) {
					firmwareBinaryFile = "eu_firmware.bin";
					latestVersion = EU_FIRMWARE_VERSION;
				} else {
					firmwareBinaryFile = "us_firmware.bin";	
					latestVersion = US_FIRMWARE_VERSION;
				}
				
				// The image is only loaded and sent when the bundled version is newer than the one
				// the device reports. For example, a device on 1.22 with country "E" is updated to
				// 1.26.
				if (latestVersion > firmwareVersion) {
					try {
						if (command == CMD_UPDATE_FIRMWARE) {
							mInputStream = assetManager.open(firmwareBinaryFile);
						}
						mData = IOUtils.toByteArray(mInputStream);
						mInputStream.close();
						Log.i(sTag, "mData: " + mData.length);
						// For example, a 1000-byte image gives ceil(1000 / 256) = 4 blocks.
						mNumOfBlock = (int) Math.ceil((float) mData.length / (float) mNumOfBytePerBlock);   
						Log.i(sTag, "mNumOfBlock: " + mNumOfBlock);
					} catch (Exception e) {
						// Ignored
					}
		
					// After the start packet, the counter is reset so that the device's first 0xFC
					// request gets block 0.
					sendFirstFirmwareUpdatePacket();
					mSendCount  = 0;					
				} else {
					showAlert("your_firmware_is_up_to_date");					
				}
			}
		} else {
			sendData(data, "CMD:" + command);				
		}
	}

	public void sendData(byte[] data, String msg) {
		// Writes nothing, and logs nothing, when the accessory is not connected. A null msg only
		// skips the label line.
		if (mAccessoryManager.isConnected()) {		
			if (msg != null) Log.i(sTag, "sendData: " + msg);
			
			String msgTemp = "sendData: ";
			for(int i=0;i<data.length;i++) {
				msgTemp += i + ":" + data[i] + "; ";
			}
			Log.i(sTag, "sendData: " + msgTemp);

			mAccessoryManager.write(data);
		}
	}	
	
	public void sendFirmwareUpdatePacket(int counter) {
		// A block packet is 261 bytes: two session bytes, two sync bytes, the 0xFB marker, then
		// 256 data bytes.
		byte[] data = new byte[2 + 3 + mNumOfBytePerBlock];
		data[0] = (byte) SESSION_BYTE_1;
		data[1] = (byte) SESSION_BYTE_2;		
		data[2] = (byte) SYNC_BYTE_1;
		data[3] = (byte) SYNC_BYTE_2;		
		data[4] = (byte) 0xFB;
		
		for (int i=0;i<mNumOfBytePerBlock;i++){
			int index = (counter * mNumOfBytePerBlock) + i;
			// Bytes past the end of the image are filled with 0xFF. With 1000 bytes, block 3
			// carries 232 image bytes and 24 bytes of 0xFF.
			if (index < mData.length) {
				data[5 + i] = mData[index];
			} else {
				data[5 + i] = (byte) 0xFF;
			}
		}
		
		sendData(data, null);
	}
	
	public void sendFirstFirmwareUpdatePacket() {
		// The start packet is 10 bytes long, like a command frame: the header, the 0xFA marker and
		// five zero bytes.
		byte[] data = new byte[2 + 3 + 5];
		data[0] = (byte) SESSION_BYTE_1;
		data[1] = (byte) SESSION_BYTE_2;
		data[2] = (byte) SYNC_BYTE_1;
		data[3] = (byte) SYNC_BYTE_2;
		data[4] = (byte) 0xFA;
		for (int i=5;i<10;i++) {
			data[i] = (byte) ZERO_BYTE;
		}
		
		sendData(data, "Firmware transmission start.");	
	}	

	public void sendNextFirmwareUpdatePacket() {
		// The block is sent before the counter moves on, so mSendCount counts the blocks already
		// sent, and the handler compares it with mNumOfBlock.
		sendFirmwareUpdatePacket(mSendCount);
		mSendCount++;
	}
	
	public void sendLastFirmwareUpdatePacket() {
		byte[] data = new byte[2 + 3 + 5];
		data[0] = (byte) SESSION_BYTE_1;
		data[1] = (byte) SESSION_BYTE_2;
		data[2] = (byte) SYNC_BYTE_1;
		data[3] = (byte) SYNC_BYTE_2;
		// The end packet uses the same 10-byte layout with the 0xFD marker, and the completion
		// dialog is then broadcast to the UI.
		data[4] = (byte) 0xFD;
		for (int i=5;i<10;i++) {
			data[i] = (byte) ZERO_BYTE;
		}

		sendData(data, "Firmware transmission completed.");	
		showFirmwareUpdateCompletedAlertDialog();
	}
	
	public void processReceiveCommand(int[] data) { 
		try {
			String msgTemp = "";
			for (int i=0;i<data.length;i++) {
				msgTemp += i + ":" + data[i] + "; ";
			}
			
			// Replies without the two sync bytes at the front are ignored. Within a valid reply,
			// byte 2 is the command and bytes 3 to 7 are its data.
			if ((data[0] == 0x5A) && (data[1] == 0xA5)) {
								
				switch (data[2]) {
					case CMD_GET_CODE_VERSION:
						deviceResponseCodeVersion(data[3], data[4], data[5], data[6], data[7]);
						break;
					case CMD_GET_VOLUME:
						deviceResponseVolume(data[3]);
						break;
					case CMD_GET_ALARM_MODE_1:
						// The alarm hour and minute arrive in BCD and are converted to decimal
						// before they are stored.
						deviceResponseAlarmMode1(data[3], Utilities.convertBcdToDecimal(data[4]), Utilities.convertBcdToDecimal(data[5]), data[6], data[7]);
						break;
					case CMD_GET_ALARM_MODE_2:
						deviceResponseAlarmMode2(data[3], data[4], data[5], data[6], data[7]);
						break;
					case CMD_GET_SLEEP_MODE:
						deviceResponseSleepMode(data[3], data[4]);
						break;
					case CMD_GET_SOOTHING_MUSIC_MODE:
						deviceResponseSoothingMusicMode(data[3], data[4], data[5]);
						break;
					case CMD_GET_RADIO_MODE:
						deviceResponseRadioMode(data[3], data[4], data[5]);
						break;
					case CMD_GET_LIGHT_MODE:
						deviceResponseLightMode(data[3], data[4], data[5], data[6], data[7]);
						break;
					case CMD_TIME_POINT_FLAG:
						deviceTimePointFlag(data[3], data[4], data[5], data[6]);
						break;
				}
										
				Log.i(sTag, "receivedMessage: " + msgTemp);
			}
		} catch (Exception e) {
			Log.e(sTag, "Receive CMD: " + e.toString());
		}
	}

	public void disconnectAccessory() {
		// Only acts if READY set mDeviceAttached.
		if (mDeviceAttached) {
			mMachineSettings.setDeviceConnected(false);
			saveMachineSettings();
			showAlert("device_disconnected");			
		}
	}

	private int getFirmwareProtocol(String firmwareVersion) {
		// Takes the digits before the first dot. A non-numeric prefix makes Integer.parseInt throw
		// NumberFormatException.
		int positionOfDot = firmwareVersion.indexOf('.');
		int protocol = 0;
		if (positionOfDot != -1) {
			protocol = Integer.parseInt(firmwareVersion.substring(0, positionOfDot));
		} else {
			protocol = 0;
		}
		return protocol;
	}

	/**
	 * Set on READY for protocols 1 to 3, and never cleared in this class.
	 */
	private boolean mDeviceAttached = false;
	
	private InputStream mInputStream = null;
	/**
	 * The whole firmware image is held in memory and read by index as the blocks are sent.
	 */
	private byte[] mData = null;
	
	private void deviceResponseCodeVersion(int countryValue, int majorValue, int dotValue, int minorValue, int minorDecimalValue) {
		// Each byte is a character code. For example, 'E', '1', '.', '2', '6' give country "E" and
		// version 1.26, which processCommand compares against the bundled versions.
		String countryCode = String.valueOf((char) countryValue);				
		String majorVersion = String.valueOf((char) majorValue);
		String dotValueString = String.valueOf((char) dotValue);
		String minorVersion = String.valueOf((char) minorValue);
		String minorDecimalVersion = String.valueOf((char) minorDecimalValue);
		String firmwareVersion = majorVersion + dotValueString + minorVersion + minorDecimalVersion;
			
		mMachineSettings.setFirmwareCountry(countryCode);
		mMachineSettings.setFirmwareVersion(Double.parseDouble(firmwareVersion));		
	}

	private void deviceResponseVolume(int volumeValue) {
		// Reverses the volume mapping in deviceSetVolume. A device value of 50 gives floor(45 / 95
		// * 100) = 47, so a round trip can lose a few points.
		int volume = (int) Math.floor(((double) (volumeValue - 5) / 95.0) * 100.0);
		
		mMachineSettings.setVolume(volume);
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_VOLUME);
		intent.putExtra("VOLUME", volume);

		saveMachineSettings();
		sendBroadcast(intent);
	}

	private void deviceResponseAlarmMode1(int alarmOn, int hour, int alarmMinute, int alarmVolume, int snoozeOn) {
		int newAlarmVolume = (int) Math.floor(((double) (alarmVolume - 5) / 95.0) * 100.0);
		
		mMachineSettings.setAlarmOn(alarmOn == 1);
		mMachineSettings.setAlarmHour(hour);
		mMachineSettings.setAlarmMinute(alarmMinute);
		mMachineSettings.setAlarmVolume(newAlarmVolume);
		mMachineSettings.setSnoozeOn(snoozeOn == 1);
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_ALARM_MODE_1);
		intent.putExtra("ALARM_ON", mMachineSettings.isAlarmOn());
		intent.putExtra("HOUR", hour);
		intent.putExtra("MINUTE", alarmMinute);
		intent.putExtra("VOLUME", newAlarmVolume);
		intent.putExtra("SNOOZE_ON", mMachineSettings.isSnoozeOn());
		
		saveMachineSettings();
		sendBroadcast(intent);
	}

	private void deviceResponseAlarmMode2(int alarmValue, int soothingMusicNo, int radioValue1, int rgbValue, int lightDurationMinutes) {
		// Any alarm value other than 187 is treated as radio mode 0.
		int alarmMode = (alarmValue == 187) ? 1 : 0;

		mMachineSettings.setAlarmMode(alarmMode);
		// The device reports brightness as a count of 20-point steps, matching
		// deviceSetWuLightBrightness.
		mMachineSettings.setWuLightBrightness(rgbValue * 20);
		mMachineSettings.setWuLightDuration(lightDurationMinutes);
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_ALARM_MODE_2);
		intent.putExtra("ALARM_MODE", alarmMode);

		if (alarmMode == 0) {
			// In radio mode, the second and third bytes are a frequency split across two bytes.
			// For example, 39 and 16 give 39 * 256 + 16 = 10000.
			mMachineSettings.setAlarmRadioFrequency((soothingMusicNo * 256) + radioValue1);
			intent.putExtra("RADIO_FREQ", mMachineSettings.getAlarmRadioFrequency());
		} else {
			// In music mode, the second byte is the device's one-based track number, stored here
			// counting from zero.
			mMachineSettings.setAlarmMusicNo(soothingMusicNo - 1);
			intent.putExtra("MUSIC_NO", mMachineSettings.getAlarmMusicNo());
		}
		
		intent.putExtra("BRIGHTNESS", mMachineSettings.getWuLightBrightness());
		intent.putExtra("DURATION", lightDurationMinutes);
		
		saveMachineSettings();
		sendBroadcast(intent);
	}

	private void deviceResponseSleepMode(int sleepOn, int sleepTimeMinutes) {
		mMachineSettings.setSleepOn(sleepOn == 1);
		mMachineSettings.setSleepTime(sleepTimeMinutes);
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_SLEEP_MODE);
		intent.putExtra("SLEEP_ON", mMachineSettings.isSleepOn());
		intent.putExtra("MINUTE", sleepTimeMinutes);
		
		saveMachineSettings();

		sendBroadcast(intent);
	}

	private void deviceResponseSoothingMusicMode(int soothingMusicPlaying, int soothingMusicNo, int auxConnected) {
		mMachineSettings.setSoothingMusicOn(soothingMusicPlaying == 1);
		mMachineSettings.setSoothingMusicNo(soothingMusicNo - 1);
		mMachineSettings.setLineInPluggedIn(auxConnected == 1);
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_SOOTHING_MUSIC_MODE);
		intent.putExtra("SOOTHING_MUSIC_ON", mMachineSettings.isSoothingMusicOn());
		intent.putExtra("MUSIC_NO", mMachineSettings.getSoothingMusicNo());
		intent.putExtra("VALUE_LINE_IN_PLUGGED_IN", mMachineSettings.isLineInPluggedIn());
		
		saveMachineSettings();
		sendBroadcast(intent);
	}

	private void deviceResponseRadioMode(int radioModeOn, int radioFrequency1, int radioFrequency2) {
		mMachineSettings.setRadioOn(radioModeOn == 1);
		mMachineSettings.setRadioFrequency((radioFrequency1 * 256) + radioFrequency2);
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_RADIO_MODE);
		intent.putExtra("RADIO_ON", mMachineSettings.isRadioOn());
		intent.putExtra("RADIO_FREQ", mMachineSettings.getRadioFrequency());
		
		saveMachineSettings();
		sendBroadcast(intent);
	}

	private void deviceResponseLightMode(int brightness, int colorRed, int colorGreen, int colorBlue, int lightModeOn) {
		mMachineSettings.setLightBrightness((brightness - 1) * 25);
		// Mode 0 means off. The stored light mode is only overwritten by a nonzero value, as in
		// deviceSetLightOn.
		mMachineSettings.setLightOn(lightModeOn != 0);
		if (mMachineSettings.isLightOn()) {
			mMachineSettings.setLightMode(lightModeOn);
		}
		
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SET_LIGHT_MODE);
		intent.putExtra("BRIGHTNESS", mMachineSettings.getLightBrightness());
		intent.putExtra("LIGHT_ON", mMachineSettings.isLightOn());
		intent.putExtra("LIGHT_MODE", mMachineSettings.getLightMode());

		saveMachineSettings();
		sendBroadcast(intent);
	}
	
	private void deviceTimePointFlag(int alarmStart, int alarmGoing, int sleepGoing, int snoozeGoing) {
		// The running flags are saved before any dialog or broadcast goes out, so the stored
		// settings already match the device when the UI hears about it.
		mMachineSettings.setAlarmGoing(alarmGoing != 0);
		mMachineSettings.setSleepGoing(sleepGoing != 0);
		mMachineSettings.setSnoozeGoing(snoozeGoing != 0);

		saveMachineSettings();

		// The start flag opens the snooze dialog or the stop-alarm dialog, depending on the stored
		// snooze setting.
		if (alarmStart == 1) {
			if (mMachineSettings.isSnoozeOn()) {
				showSnoozeAlertDialog();
			} else {
				showStopAlarmAlertDialog();
			}
		}
		// The alarm dialog is hidden once the alarm is no longer running or a snooze has begun.
		// When both the start and hide conditions hold, the show broadcast goes out first.
		if ((alarmGoing == 0) || (snoozeGoing == 1)) {
			hideAlarmAlertDialog();
		}
		
		deviceResponseAlarmStart(alarmStart);
		deviceResponseAlarmGoing(alarmGoing);
		deviceResponseSleepGoing(sleepGoing);
		deviceResponseSnoozeGoing(snoozeGoing);
	}
	
	private void deviceResponseAlarmStart(int alarmStart) {
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_ALARM_START);
		
		sendBroadcast(intent);
	}

	private void deviceResponseAlarmGoing(int alarmGoing) {	
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_ALARM_GOING);
		
		sendBroadcast(intent);
	}
	
	private void deviceResponseSleepGoing(int sleepGoing) {		
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SLEEP_GOING);
		
		sendBroadcast(intent);
	}

	private void deviceResponseSnoozeGoing(int snoozeGoing) {	
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SNOOZE_GOING);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Saves the whole MachineSettings as JSON under the key onCreate reads. commit writes
	 * synchronously on the calling thread.
	 */
	private void saveMachineSettings() {
		SharedPreferences settings = getSharedPreferences("WLPreferences", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("MACHINE_SETTINGS", mGson.toJson(mMachineSettings));
	    editor.commit();		
	}
	
	/**
	 * The message is a key string such as "device_connected", not display text.
	 */
	private void showAlert(String message) {
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SHOW_ALERT);
		intent.putExtra("ALERT_MSG", message);

		sendBroadcast(intent);
	}
	
	private void showFirmwareUpdateCompletedAlertDialog() {
 		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SHOW_FIRMWARE_UPDATE_COMPLETED_ALERT_DIALOG);
		
		sendBroadcast(intent);
	}
	
	private void showSnoozeAlertDialog() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SHOW_SNOOZE_ALERT_DIALOG);
		
		sendBroadcast(intent);		
	}
	
	private void showStopAlarmAlertDialog() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_SHOW_STOP_ALARM_ALERT_DIALOG);
		
		sendBroadcast(intent);		
	}
	
	private void hideAlarmAlertDialog() {
		Intent intent = new Intent();
		intent.setAction("com.elmebex.wl_api12");
		intent.putExtra("ACTION", IntentMessager.ACTION_HIDE_ALARM_ALERT_DIALOG);
		
		sendBroadcast(intent);		
	}
}
