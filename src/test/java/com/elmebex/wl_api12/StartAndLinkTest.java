/*
 * Robolectric tests that run the whole app through the Phone helper, with the unit attached or
 * not. They check what startup stores and starts, and when the music screen follows. They check
 * what the app sends on connecting and that it refuses commands after detaching. They check how
 * each unit report lands in MachineSettings and on open screens, and that back on a nested screen
 * closes them all. Each test assigns the inherited phone field itself.
 */
package com.elmebex.wl_api12;

import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.microchip.android.BasicAccessoryDemo_API12.USBAccessoryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3 and 20: start, connect and disconnect, the unit's reports, quit. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLinkTest extends OnThePhone {

    @Test
    public void startStoresDefaultsStartsServicesAndOpensMusicAfterSplash() throws Exception {
        // WLActivity is built here by hand rather than by Phone.start, so the state right after
        // setup, before any screen follows, can be checked.
        phone = new Phone();
        Robolectric.buildActivity(WLActivity.class).setup();
        assertFalse(phone.settings().isDeviceConnected());
        // The frequency is kept in tenths of a megahertz: 875 is 87.5, just as 985 later shows on
        // the radio screen as 98.5.
        assertEquals(875, phone.settings().getRadioFrequency());
        assertNull(shadowOf(phone.app).peekNextStartedActivity());

        phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        assertEquals(USBAccessoryService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertEquals(MusicPlayerService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertEquals(SleepingService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertEquals(MusicActivity.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

        // A second WLActivity destroyed at once must not open the music screen later: after 2.5 s
        // and settling, nothing has been started.
        Robolectric.buildActivity(WLActivity.class).setup().pause().stop().destroy();
        Thread.sleep(2500);
        phone.settle();
        assertNull(shadowOf(phone.app).peekNextStartedActivity());
    }

    @Test
    public void attachedUnitConnectsAndGetsTheClockDetachRefusesCommands() throws Exception {
        // The hour is read on both sides of the start so the check still passes if the start
        // crosses an hour, say from 09:59 to 10:00.
        int hourBefore = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        phone = Phone.start(true);
        int hourAfter = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals("device connected", phone.alert());
        assertTrue(phone.settings().isDeviceConnected());

        List<byte[]> packets = phone.unit.packets();
        // The app's very last packet on connecting is the 8-byte 5A A5 FE with five zero bytes,
        // after all the 10-byte commands.
        assertArrayEquals(new byte[] { 0x5A, (byte) 0xA5, (byte) 0xFE, 0, 0, 0, 0, 0 }, packets.get(packets.size() - 1));
        List<String> commands = phone.unit.commands();
        String clock = commands.get(0);
        // Command 16 carries the hour, and commands() prints bytes in hex, so matching decimal
        // digits means the hour goes out as BCD: 15 h is byte 0x15, printed 15.
        assertTrue(clock, clock.startsWith(String.format("16 %02d ", hourBefore)) || clock.startsWith(String.format("16 %02d ", hourAfter)));
        assertEquals("17 00 00 00", commands.get(1));

        phone.unit.detach(phone.app);
        phone.settle();
        assertEquals("device disconnected", phone.alert());
        assertFalse(phone.settings().isDeviceConnected());

        // Row1 opens the radio screen while the unit is connected (see the last test);
        // disconnected, it only shows the alert and starts nothing.
        phone.screen().findViewById(R.id.row1).performClick();
        assertEquals("device not connected", phone.alert());
        assertNull(shadowOf(phone.app).peekNextStartedActivity());
        phone.unit = null;
    }

    @Test
    public void unitReportsUpdateSettingsAndOpenScreens() throws Exception {
        phone = Phone.start(true);
        phone.screen().findViewById(R.id.infoButton).performClick();
        InfoActivity info = phone.open();

        // Report 1A carries the firmware as ASCII: 'E' becomes the country and '1', '.', '2', '0'
        // the version 1.2.
        phone.report(0x1A, 'E', '1', '.', '2', '0');
        // The stored volume is not the raw byte (55 gives 52), and the open InfoActivity's bar
        // follows the report without being reopened.
        phone.report(0x1B, 55, 0, 0, 0, 0);
        assertEquals("E", phone.settings().getFirmwareCountry());
        assertEquals(1.2, phone.settings().getFirmwareVersion(), 0.001);
        assertEquals(52, phone.settings().getVolume());
        assertEquals(52, ((SeekBar) info.findViewById(R.id.volumeBar)).getProgress());

        // The alarm time comes as BCD, like the clock the app sends: 0x07 and 0x30 read as 7:30.
        phone.report(0x1C, 1, 0x07, 0x30, 100, 1);
        MachineSettings settings = phone.settings();
        assertTrue(settings.isAlarmOn());
        assertEquals(7, settings.getAlarmHour());
        assertEquals(30, settings.getAlarmMinute());
        assertEquals(100, settings.getAlarmVolume());
        assertTrue(settings.isSnoozeOn());

        phone.report(0x1D, 0xBB, 3, 0, 2, 20);
        settings = phone.settings();
        assertEquals(1, settings.getAlarmMode());
        assertEquals(2, settings.getAlarmMusicNo());
        assertEquals(40, settings.getWuLightBrightness());
        assertEquals(20, settings.getWuLightDuration());

        phone.report(0x1E, 1, 30, 0, 0, 0);
        assertTrue(phone.settings().isSleepOn());
        assertEquals(30, phone.settings().getSleepTime());

        phone.report(0x1F, 1, 4, 0, 0, 0);
        assertTrue(phone.settings().isSoothingMusicOn());
        assertEquals(3, phone.settings().getSoothingMusicNo());
        assertFalse(phone.settings().isLineInPluggedIn());

        phone.report(0x21, 3, 10, 20, 30, 2);
        assertEquals(50, phone.settings().getLightBrightness());
        assertEquals(2, phone.settings().getLightMode());
        assertEquals(50, ((SeekBar) info.findViewById(R.id.brightnessBar)).getProgress());

        phone.report(0x22, 0, 0, 1, 0, 0);
        assertTrue(phone.settings().isSleepGoing());

        info.finish();
        phone.screen();
        phone.report(0x22, 0, 0, 0, 0, 0);
        phone.screen().findViewById(R.id.row1).performClick();
        RadioControlActivity radio = phone.open();
        // The frequency is two bytes, high first: 0x03 * 256 + 0xD9 = 985, shown as 98.5; with the
        // leading 1 the play button shows selected.
        phone.report(0x20, 1, 0x03, 0xD9, 0, 0);
        assertEquals(985, phone.settings().getRadioFrequency());
        assertEquals("98.5", ((TextView) radio.findViewById(R.id.channelText)).getText().toString());
        assertTrue(radio.findViewById(R.id.radioPlayBtn).isSelected());
    }

    @Test
    public void backOnMusicLightOrAlarmClosesEveryScreen() throws Exception {
        phone = Phone.start(false);
        MusicActivity music = (MusicActivity) phone.screen();
        music.findViewById(R.id.lightButton).performClick();
        LightActivity light = phone.open();
        light.findViewById(R.id.alarmButton).performClick();
        AlarmActivity alarm = phone.open();

        // Back on the deepest screen finishes the whole chain of alarm, light and music, so no
        // screen is left.
        alarm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        phone.settle();
        assertTrue(alarm.isFinishing());
        assertTrue(light.isFinishing());
        assertTrue(music.isFinishing());
        assertNull(phone.screen());
    }
}
