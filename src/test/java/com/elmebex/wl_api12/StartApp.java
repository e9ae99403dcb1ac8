/*
 * Runs as a test only to show the app, asserting nothing. It starts the phone with the unit
 * attached and prints the top screen's class and the message of each AlertDialog that Robolectric
 * records as shown. It prints every packet the unit took as hex pairs, then closes the phone after
 * the screenshot. NATIVE graphics mode makes Robolectric draw real pixels, which the screenshot
 * needs.
 */
package com.elmebex.wl_api12;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app as a phone does with the stand-in unit attached,
 * prints the screen that shows, the alerts and the packets the unit received, and saves a
 * screenshot of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = Phone.start(true);
        Activity screen = phone.screen();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog) {
                System.out.println("Alert: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
            }
        }
        for (byte[] packet : phone.unit.packets()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : packet) {
                // %02X of a byte prints its unsigned value, so -91 shows as A5, not FFFFFFA5.
                hex.append(String.format("%02X ", b));
            }
            System.out.println("Unit received: " + hex.toString().trim());
        }
        phone.screenshot("screen.png");
        System.out.println("Screenshot: target/screen.png");
        phone.close();
    }
}
