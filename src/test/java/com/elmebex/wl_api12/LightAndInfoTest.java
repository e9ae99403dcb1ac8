/*
 * Exercises the light, info, firmware update and about screens under Robolectric, comparing
 * recorded unit commands and on-screen state. Views are driven with performClick, Phone.seek,
 * Phone.scroll and synthetic touches, and unit state is fed in with phone.report. The firmware
 * test compares the packets sent with the bundled asset, byte for byte.
 */
package com.elmebex.wl_api12;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 16: light, info, firmware update, about. */
@RunWith(RobolectricTestRunner.class)
public class LightAndInfoTest extends OnThePhone {

    /**
     * Sends down, move and up events at one point, 10 ms apart, so the colour wheel receives a
     * complete tap at (x, y).
     */
    private void touchWheel(View wheel, float x, float y) {
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void lightModesSwitchBrightnessAndColourWheel() throws Exception {
        phone = Phone.start(true);
        phone.screen().findViewById(R.id.lightButton).performClick();
        LightActivity light = phone.open();
        // Each of the three rows opens the control screen and sends 11 with row + 1; for example,
        // row index 2 sends 11 03 00 00.
        for (int row = 0; row < 3; row++) {
            phone.unit.clear();
            light.findViewById(new int[] { R.id.row1, R.id.row2, R.id.row3 }[row]).performClick();
            LightControlActivity control = phone.open();
            phone.settle();
            assertTrue(phone.unit.commands().contains(String.format("11 %02d 00 00", row + 1)));
            control.finish();
            phone.screen();
        }

        light.findViewById(R.id.row1).performClick();
        LightControlActivity control = phone.open();
        SeekBar brightness = control.findViewById(R.id.brightnessProgressBar);
        View wheel = control.findViewById(R.id.color_control_mask);
        phone.settle();
        phone.unit.clear();
        control.findViewById(R.id.lightSwitch).performClick();
        // Switching the light off disables the brightness bar, and switching it on enables it
        // again.
        assertFalse(brightness.isEnabled());
        control.findViewById(R.id.lightSwitch).performClick();
        assertTrue(brightness.isEnabled());
        Phone.seek(brightness, 60);
        control.findViewById(R.id.rainbowLightButton).performClick();
        assertTrue(control.findViewById(R.id.rainbowLightButton).isSelected());
        // A touch 50 px to the right of the wheel centre.
        touchWheel(wheel, wheel.getWidth() / 2f + 50, wheel.getHeight() / 2f);
        control.findViewById(R.id.breathingLightButton).performClick();
        // Breathing mode disables the brightness bar, as the off switch does.
        assertFalse(brightness.isEnabled());
        // A touch 50 px above the centre; it yields a different 13 command from the first touch.
        touchWheel(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f - 50);
        phone.settle();
        // Nine commands in order: brightness 60 goes out as 12 03, the same as on the info screen,
        // and each colour touch sends its own 13 command.
        assertEquals(Arrays.asList("11 00 00 00", "11 01 00 00", "12 03 00 00", "11 02 00 00", "13 FA 5F 02", "11 04 00 00",
                "11 03 00 00", "13 E7 00 D5", "11 03 00 00"), phone.unit.commands());

        phone.unit.clear();
        control.findViewById(R.id.lightSwitch).performClick();
        // Leaving and returning sends a second 11 00 and keeps the switch unselected.
        phone.leaveAndReturn();
        assertFalse(control.findViewById(R.id.lightSwitch).isSelected());
        assertEquals(Arrays.asList("11 00 00 00", "11 00 00 00"), phone.unit.commands());
    }

    @Test
    public void infoBarsAndSleepTimerSendAndFollowTheUnit() throws Exception {
        phone = Phone.start(true);
        phone.screen().findViewById(R.id.infoButton).performClick();
        InfoActivity info = phone.open();
        WheelView sleepWheel = info.findViewById(R.id.sleepTimeWheel);
        phone.unit.clear();
        Phone.seek((SeekBar) info.findViewById(R.id.volumeBar), 40);
        Phone.seek((SeekBar) info.findViewById(R.id.brightnessBar), 60);
        phone.settle();
        // Volume 40 goes out as 0x28, and brightness 60 as 12 03.
        assertEquals(Arrays.asList("00 28 00 00", "12 03 00 00"), phone.unit.commands());
        phone.unit.clear();
        Phone.scroll(sleepWheel, 3);
        phone.settle();
        List<String> commands = phone.unit.commands();
        // Earlier commands from the scroll are not pinned, only the last two; three wheel steps
        // give 06 1E, and 0x1E is 30.
        assertEquals(Arrays.asList("05 01 00 00", "06 1E 00 00"), commands.subList(commands.size() - 2, commands.size()));
        Phone.scroll(sleepWheel, -3);
        phone.settle();
        commands = phone.unit.commands();
        // Scrolling back by three steps gives 05 00 and 06 00.
        assertEquals(Arrays.asList("05 00 00 00", "06 00 00 00"), commands.subList(commands.size() - 2, commands.size()));

        phone.report(0x1B, 100, 0, 0, 0, 0);
        phone.report(0x21, 5, 0, 0, 0, 1);
        phone.report(0x1E, 1, 90, 0, 0, 0);
        assertEquals(100, ((SeekBar) info.findViewById(R.id.volumeBar)).getProgress());
        assertEquals(100, ((SeekBar) info.findViewById(R.id.brightnessBar)).getProgress());
        // After the three reports, the bars and the wheel follow the unit: both bars read 100 and
        // the wheel is on item 5.
        assertEquals(5, sleepWheel.getCurrentItem());

        // After this report, the firmware button is refused with the sleep-timer alert.
        phone.report(0x22, 0, 0, 1, 0, 0);
        info.findViewById(R.id.firmwareUpdateButton).performClick();
        assertEquals("please turn off the sleep timer first", phone.alert());
    }

    @Test
    public void firmwareUpdateSendsTheBundledImageBlockByBlock() throws Exception {
        phone = Phone.start(true);
        MusicActivity music = (MusicActivity) phone.screen();
        music.findViewById(R.id.infoButton).performClick();
        InfoActivity info = phone.open();
        // With this version report the update stops at "your firmware is up to date"; with the one
        // below it goes ahead.
        phone.report(0x1A, 'U', '1', '.', '2', '2');
        info.findViewById(R.id.firmwareUpdateButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals("your firmware is up to date", phone.alert());

        phone.report(0x1A, 'E', '1', '.', '2', '0');
        phone.unit.clear();
        info.findViewById(R.id.firmwareUpdateButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the completion dialog exists before reading the packets.
        phone.waitFor(() -> Utilities.firmwareUpdateCompletedAlertDialog != null);

        byte[] image;
        try (InputStream in = phone.app.getAssets().open("eu_firmware.bin")) {
            image = in.readAllBytes();
        }
        List<byte[]> packets = phone.unit.packets();
        // Five packets: one with FA at byte 4, three data blocks, and one with FD at byte 4.
        assertEquals(5, packets.size());
        assertEquals((byte) 0xFA, packets.get(0)[4]);
        for (int block = 0; block < 3; block++) {
            byte[] expected = new byte[256];
            for (int i = 0; i < 256; i++) {
                int at = block * 256 + i;
                // Each block holds 256 image bytes starting at block * 256, filled with 0xFF past
                // the end of the image. Example: byte 10 of block 2 is image byte 522 if the image
                // reaches that far, otherwise 0xFF.
                expected[i] = at < image.length ? image[at] : (byte) 0xFF;
            }
            // The data sits at packet bytes 5 through 260, after the first five bytes.
            assertArrayEquals(expected, Arrays.copyOfRange(packets.get(block + 1), 5, 261));
        }
        assertEquals((byte) 0xFD, packets.get(4)[4]);

        AlertDialog completed = Utilities.firmwareUpdateCompletedAlertDialog;
        assertEquals("firmware transmission completed", shadowOf(completed).getMessage().toString());
        // Confirming completion finishes both the info screen and the music screen.
        completed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(info.isFinishing());
        assertTrue(music.isFinishing());
    }

    @Test
    public void aboutOpensTheProductPage() throws Exception {
        phone = Phone.start(true);
        phone.screen().findViewById(R.id.infoButton).performClick();
        InfoActivity info = phone.open();
        info.findViewById(R.id.aboutButton).performClick();
        Intent browser = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The about button starts an ACTION_VIEW intent for the expected product address.
        assertEquals("http://product-info.example", browser.getDataString());
    }
}
