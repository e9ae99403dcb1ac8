/*
 * Connects to a USB accessory and moves bytes in both directions. enable registers the permission
 * and detach receiver, picks an accessory, and either opens it or asks for permission; a granted
 * reply reaches open through the receiver. open starts a read thread that appends incoming bytes
 * to mBuffer under the object lock, and callers drain them on their own thread with available and
 * read. The object's monitor guards all shared state. Each change of state is reported to mHandler
 * as a USBAccessoryManagerMessage carrying the current accessory.
 */
package com.microchip.android.BasicAccessoryDemo_API12;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryManagerMessage.MessageType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The USB accessory link through the platform's UsbManager. A background thread reads the
 * accessory into a buffer; the handler hears CONNECTED and READY when the link opens, READ when
 * bytes arrive and DISCONNECTED when the accessory is detached or a read or write fails.
 */
public class USBAccessoryManager {
	private static final String sTag = "WL (USBAccessoryManager)";
	private static final String ACTION_USB_PERMISSION = "com.elmebex.wl_api12.USB_PERMISSION";

	private final Handler mHandler;
	/**
	 * Every message this class posts uses this Message.what value, chosen by the caller.
	 */
	private final int mWhat;

	private UsbAccessory mAccessory;
	private ParcelFileDescriptor mFileDescriptor;
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
	private boolean mConnected = false;
	private boolean mReceiverRegistered = false;

	/**
	 * Holds bytes that have been read in but not yet taken by read; the valid data is always the
	 * first mBufferLength bytes, and the array only grows.
	 */
	private byte[] mBuffer = new byte[4096];
	private int mBufferLength = 0;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && accessory != null) {
					open(context, accessory);
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
				disconnect();
			}
		}
	};

	public USBAccessoryManager(Handler handler, int what) {
		mHandler = handler;
		mWhat = what;
	}

	/**
	 * Opens the accessory named by the intent, or the attached one; asks for permission first when
	 * the app lacks it. Does nothing while a link is open.
	 */
	public void enable(Context context, Intent intent) {
		// Registered at most once per manager, however many times enable is called.
		if (!mReceiverRegistered) {
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			// The overload that takes an export flag exists from TIRAMISU on; earlier versions
			// take only the filter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(mReceiver, filter);
			}
			mReceiverRegistered = true;
		}
		if (mConnected) {
			return;
		}

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// An accessory carried by the given intent wins; otherwise the first attached one is used,
		// and with none attached enable returns without posting anything.
		UsbAccessory accessory = (intent == null) ? null : (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
		if (accessory == null) {
			UsbAccessory[] accessories = usbManager.getAccessoryList();
			if (accessories != null && accessories.length > 0) {
				accessory = accessories[0];
			}
		}
		if (accessory == null) {
			return;
		}

		if (usbManager.hasPermission(accessory)) {
			open(context, accessory);
		} else {
			// setPackage keeps the permission broadcast within this app, and FLAG_MUTABLE lets the
			// system add the EXTRA_ACCESSORY and EXTRA_PERMISSION_GRANTED extras that the receiver
			// reads.
			Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			usbManager.requestPermission(accessory, PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE));
		}
	}

	private synchronized void open(Context context, UsbAccessory accessory) {
		// Prevents a second open, for example when enable and a permission reply both arrive here.
		if (mConnected) {
			return;
		}
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mFileDescriptor = usbManager.openAccessory(accessory);
		// On failure nothing is posted and mConnected stays false, so a later enable can try
		// again.
		if (mFileDescriptor == null) {
			Log.e(sTag, "openAccessory failed");
			return;
		}
		mAccessory = accessory;
		mInputStream = new FileInputStream(mFileDescriptor.getFileDescriptor());
		mOutputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());
		// Bytes left over from an earlier link are dropped only here, so they stay readable after
		// DISCONNECTED until the next open.
		mBufferLength = 0;
		mConnected = true;

		post(MessageType.CONNECTED);
		post(MessageType.READY);

		// The thread keeps its own reference to the stream; comparing it with mInputStream later
		// tells the thread whether its link is still the current one.
		final FileInputStream inputStream = mInputStream;
		Thread readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] chunk = new byte[1024];
				while (true) {
					int count;
					try {
						// Blocks outside the lock, so read, write and available are not held up
						// while the thread waits for data.
						count = inputStream.read(chunk);
					} catch (IOException e) {
						count = -1;
					}
					synchronized (USBAccessoryManager.this) {
						// After disconnect mInputStream is null, and after a reopen it is another
						// stream, so a thread from an old link stops here without touching the
						// buffer.
						if (inputStream != mInputStream) {
							return;
						}
						// -1 marks the end of the stream; an IOException is folded into the same
						// case, and both end the link.
						if (count < 0) {
							disconnect();
							return;
						}
						// Grows the array to twice the size needed. Example: 4000 bytes held plus
						// a 1024-byte chunk need 5024 bytes, more than 4096, so a 10048-byte array
						// takes over the old bytes.
						if (mBufferLength + count > mBuffer.length) {
							byte[] larger = new byte[(mBufferLength + count) * 2];
							System.arraycopy(mBuffer, 0, larger, 0, mBufferLength);
							mBuffer = larger;
						}
						System.arraycopy(chunk, 0, mBuffer, mBufferLength, count);
						mBufferLength += count;
					}
					// One READ is posted per chunk, outside the lock, so by the time the handler
					// runs, a single read call may take the bytes of several READ messages.
					post(MessageType.READ);
				}
			}
		}, "USBAccessoryManager read");
		// A daemon thread does not keep the process's JVM alive.
		readThread.setDaemon(true);
		readThread.start();
	}

	/**
	 * Called from the detach broadcast, the read thread or a failed write; the mConnected check
	 * makes repeat calls post DISCONNECTED only once.
	 */
	private synchronized void disconnect() {
		if (!mConnected) {
			return;
		}
		mConnected = false;
		// Nulling the stream first makes the read thread's identity check fail on its next pass.
		mInputStream = null;
		mOutputStream = null;
		try {
			mFileDescriptor.close();
		} catch (IOException e) {
			Log.e(sTag, e.toString());
		}
		mFileDescriptor = null;
		post(MessageType.DISCONNECTED);
	}

	private void post(MessageType type) {
		// disconnect does not clear mAccessory, so DISCONNECTED still carries the accessory that
		// was open.
		mHandler.obtainMessage(mWhat, new USBAccessoryManagerMessage(type, mAccessory)).sendToTarget();
	}

	public synchronized boolean isConnected() {
		return mConnected;
	}

	public synchronized int available() {
		return mBufferLength;
	}

	/**
	 * Moves up to buffer.length received bytes into buffer; returns how many.
	 */
	public synchronized int read(byte[] buffer) {
		// Example: with 10 bytes held and a 4-byte buffer, the call returns 4 and moves the other
		// 6 bytes to the front; with nothing held it returns 0.
		int count = Math.min(buffer.length, mBufferLength);
		System.arraycopy(mBuffer, 0, buffer, 0, count);
		System.arraycopy(mBuffer, count, mBuffer, 0, mBufferLength - count);
		mBufferLength -= count;
		return count;
	}

	public synchronized void write(byte[] data) {
		// While disconnected, the data is dropped with no error and no message.
		if (!mConnected) {
			return;
		}
		try {
			mOutputStream.write(data);
			mOutputStream.flush();
		} catch (IOException e) {
			Log.e(sTag, "write failed: " + e.toString());
			// A failed write ends the link, which posts DISCONNECTED.
			disconnect();
		}
	}
}
