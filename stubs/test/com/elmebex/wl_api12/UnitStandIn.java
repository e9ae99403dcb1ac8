/*
 * Stand-in for the unit, the wake-up light clock radio on the other end of the USB accessory link.
 * The device itself is not rebuilt: this attaches a UsbAccessory to Robolectric's UsbManager and
 * hands the app (through ShadowUnitUsbManager.openAccessory) one end of a pseudo-terminal pair made
 * by socat, so that the app's own USBAccessoryManager reads and writes it as it would the unit. It
 * records each packet the app sends, sends the 8-byte packets its caller gives it, and answers the
 * firmware start and each firmware block with 5A A5 FC, asking for the next block.
 */
package com.elmebex.wl_api12;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class UnitStandIn {
    static UnitStandIn current;

    private final Process socat;
    private final String appEnd;
    private final RandomAccessFile unitEnd;
    private final List<byte[]> packets = new ArrayList<byte[]>();
    private volatile boolean closed = false;

    /** Attaches the unit with the manufacturer and model of accessory_filter.xml, protocol 3. */
    public static UnitStandIn attach(Context context) throws IOException {
        current = new UnitStandIn();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory accessory = new UsbAccessory("Elmebex", "Wake-up Light", "Wake-up light clock radio", "3.0", null, "0001");
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        shadowOf(usbManager).grantPermission(accessory);
        return current;
    }

    private UnitStandIn() throws IOException {
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").start();
        BufferedReader log = new BufferedReader(new InputStreamReader(socat.getErrorStream()));
        List<String> ptys = new ArrayList<String>();
        while (ptys.size() < 2) {
            String line = log.readLine();
            if (line == null) {
                throw new IOException("socat gave no pseudo-terminals");
            }
            int at = line.indexOf("PTY is ");
            if (at >= 0) {
                ptys.add(line.substring(at + 7).trim());
            }
        }
        appEnd = ptys.get(0);
        unitEnd = new RandomAccessFile(ptys.get(1), "rw");
        Thread reader = new Thread(this::readPackets, "unit stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    ParcelFileDescriptor openAppEnd() throws IOException {
        return ParcelFileDescriptor.open(new File(appEnd), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    private void readPackets() {
        try {
            while (!closed) {
                int first = unitEnd.read();
                if (first == 0x5A) {
                    byte[] packet = new byte[8];
                    packet[0] = 0x5A;
                    unitEnd.readFully(packet, 1, 7);
                    record(packet);
                    continue;
                }
                byte[] head = new byte[5];
                head[0] = (byte) first;
                unitEnd.readFully(head, 1, 4);
                int cmd = head[4] & 0xFF;
                byte[] packet = new byte[cmd == 0xFB ? 261 : 10];
                System.arraycopy(head, 0, packet, 0, 5);
                unitEnd.readFully(packet, 5, packet.length - 5);
                record(packet);
                if (cmd == 0xFA || cmd == 0xFB) {
                    send(0xFC, 0, 0, 0, 0, 0);
                }
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private void record(byte[] packet) {
        synchronized (packets) {
            packets.add(packet);
        }
    }

    /** Sends the unit's packet 5A A5 cmd d3 d4 d5 d6 d7. */
    public void send(int cmd, int d3, int d4, int d5, int d6, int d7) throws IOException {
        unitEnd.write(new byte[] { 0x5A, (byte) 0xA5, (byte) cmd, (byte) d3, (byte) d4, (byte) d5, (byte) d6, (byte) d7 });
    }

    /** Every packet received so far, in order. */
    public List<byte[]> packets() {
        synchronized (packets) {
            return new ArrayList<byte[]>(packets);
        }
    }

    /** The commands received so far (10-byte packets), as "CMD b1 b2 b3" in hex. */
    public List<String> commands() {
        List<String> result = new ArrayList<String>();
        for (byte[] p : packets()) {
            if (p.length == 10) {
                result.add(String.format("%02X %02X %02X %02X", p[4], p[5], p[6], p[7]));
            }
        }
        return result;
    }

    public void clear() {
        synchronized (packets) {
            packets.clear();
        }
    }

    /** Closes the link and tells the phone the accessory is gone. */
    public void detach(Context context) throws IOException {
        closed = true;
        unitEnd.close();
        socat.destroy();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(null);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
    }
}
