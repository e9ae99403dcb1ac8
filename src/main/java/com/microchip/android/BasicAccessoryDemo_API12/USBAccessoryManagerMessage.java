/*
 * Carries one event from USBAccessoryManager together with the accessory it concerns; the handler
 * reads it back from Message.obj.
 */
package com.microchip.android.BasicAccessoryDemo_API12;

import android.hardware.usb.UsbAccessory;

/**
 * What USBAccessoryManager posts to its handler, as Message.obj.
 */
public class USBAccessoryManagerMessage {
	public enum MessageType {
		/**
		 * open posts CONNECTED and then READY back to back; a READ follows each chunk received.
		 */
		CONNECTED, READY, READ, DISCONNECTED
	}

	public MessageType type;
	public UsbAccessory accessory;

	public USBAccessoryManagerMessage(MessageType type, UsbAccessory accessory) {
		this.type = type;
		this.accessory = accessory;
	}
}
