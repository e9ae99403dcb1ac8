/*
 * Drives the Alarm screen under Robolectric, starting from the app's first screen. Unit state is
 * fed in with phone.report, and the command strings recorded by phone.unit are checked. Each test
 * clears the recorded commands before the steps under test and calls settle before comparing
 * lists. The tests pin exact command bytes, the texts on screen and the stored MachineSettings
 * flags. They cover the alarm and snooze switches, time picking, tone selection and the alarm
 * going off.
 */
package com.elmebex.wl_api12;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 4 to 7: the Alarm screen, the alarm time, the alarm tone, the alarm going off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends OnThePhone {

    /**
     * Taps the alarm button on the current screen and returns the activity it opens.
     */
    private AlarmActivity openAlarm() throws Exception {
        phone.screen().findViewById(R.id.alarmButton).performClick();
        return phone.open();
    }

    /**
     * Reads the text of a TextView on whichever screen is now in front.
     */
    private String text(int id) {
        return ((TextView) phone.screen().findViewById(id)).getText().toString();
    }

    @Test
    public void alarmScreenShowsStoredAlarmAndSendsSwitchesAndBars() throws Exception {
        phone = Phone.start(true);
        // With this report in place, the screen shows 12:05 AM and 87.5 MHz, the values checked
        // next.
        phone.report(0x1C, 0, 0x00, 0x05, 100, 0);
        AlarmActivity alarm = openAlarm();
        assertEquals("12:05 AM", text(R.id.alarmTimeTextView));
        assertEquals("87.5 MHz", text(R.id.alarmToneTextView));
        // Clearing here leaves only the commands from the five actions below to compare.
        phone.unit.clear();

        alarm.findViewById(R.id.alarmSwitch).performClick();
        alarm.findViewById(R.id.snoozeSwitch).performClick();
        Phone.seek((SeekBar) alarm.findViewById(R.id.volumeBar), 50);
        Phone.seek((SeekBar) alarm.findViewById(R.id.volumeBar), 0);
        Phone.seek((SeekBar) alarm.findViewById(R.id.brightnessBar), 60);
        phone.settle();
        // Five actions yield six commands in this order; the 01 01 and 02 pair also appears after
        // time picking, volume 50 is sent as 0x32, and a volume of 0 is expected as 05, not 00.
        assertEquals(Arrays.asList("01 01 00 00", "02 00 05 00", "07 01 00 00", "03 32 00 00", "03 05 00 00", "08 03 00 00"),
                phone.unit.commands());
        assertTrue(alarm.findViewById(R.id.alarmSwitch).isSelected());
        assertTrue(phone.settings().isAlarmOn());
    }

    @Test
    public void timePickerWheelsSendTheTimeWhenThePickerCloses() throws Exception {
        phone = Phone.start(true);
        AlarmActivity alarm = openAlarm();
        phone.unit.clear();
        alarm.findViewById(R.id.row1).performClick();
        AlarmClockPicker picker = phone.open();
        // Closing the picker without turning a wheel sends nothing and keeps 12:00 AM.
        picker.findViewById(R.id.backgroundButton).performClick();
        assertEquals(alarm, phone.screen());
        assertEquals("12:00 AM", text(R.id.alarmTimeTextView));
        assertTrue(phone.unit.commands().isEmpty());

        alarm.findViewById(R.id.row1).performClick();
        picker = phone.open();
        Phone.scroll((WheelView) picker.findViewById(R.id.hourWheel), 7);
        Phone.scroll((WheelView) picker.findViewById(R.id.minuteWheel), 30);
        // Hour 7, minute 30 and the second AM/PM item give 7:30 PM; the expected time command
        // carries 19 and 30 and is preceded by 01 01.
        Phone.scroll((WheelView) picker.findViewById(R.id.ampmWheel), 1);
        picker.findViewById(R.id.backgroundButton).performClick();
        assertEquals(alarm, phone.screen());
        phone.settle();
        assertEquals(Arrays.asList("01 01 00 00", "02 19 30 00"), phone.unit.commands());
        assertEquals("7:30 PM", text(R.id.alarmTimeTextView));
    }

    @Test
    public void alarmToneByFavouriteChannelOrSoothingTrack() throws Exception {
        phone = Phone.start(true);
        ChannelList favourites = new ChannelList();
        favourites.addChannel(new Channel(985));
        // Stores one favourite in the same form ChannelList is kept in; by the Channel unit, 985
        // is 98.5 MHz.
        phone.app.getSharedPreferences("WLPreferences", 0).edit().putString("CHANNEL_LIST", new Gson().toJson(favourites)).commit();
        AlarmActivity alarm = openAlarm();
        alarm.findViewById(R.id.row3).performClick();
        AlarmToneActivity tone = phone.open();

        tone.findViewById(R.id.row1).performClick();
        RadioChannelForAlarmActivity channels = phone.open();
        phone.unit.clear();
        Phone.tapRow((ListView) channels.findViewById(R.id.channelListView), 0);
        channels.findViewById(R.id.backButton).performClick();
        phone.screen();
        // 985 is 0x03D9, so the channel appears as high byte 03 and low byte D9 in both the 04 and
        // the 0D commands.
        assertEquals(Arrays.asList("04 AA 03 D9", "0D 03 D9 00", "0E 00 00 00"), phone.unit.commands());

        tone.findViewById(R.id.row2).performClick();
        SoothingMusicActivity tracks = phone.open();
        // 0 is View.VISIBLE and 8 is View.GONE: row7 is shown and the first arrow is hidden.
        assertEquals(0, tracks.findViewById(R.id.row7).getVisibility());
        assertEquals(8, tracks.findViewById(R.id.imageViewArrow1).getVisibility());
        phone.unit.clear();
        tracks.findViewById(R.id.row3).performClick();
        tracks.findViewById(R.id.backButton).performClick();
        phone.screen();
        // The third row puts 03 into both the 04 BB and the 0B commands, followed by 0C.
        assertEquals(Arrays.asList("04 BB 03 00", "0B 03 00 00", "0C 00 00 00"), phone.unit.commands());

        // After this report, row1 still sends 04 BB 01 00 but no 0B 01 00 00; the assertions below
        // pin that difference.
        phone.report(0x1F, 0, 1, 1, 0, 0);
        tone.findViewById(R.id.row2).performClick();
        tracks = phone.open();
        phone.unit.clear();
        tracks.findViewById(R.id.row1).performClick();
        phone.settle();
        assertEquals(Arrays.asList("04 BB 01 00"), phone.unit.commands().subList(0, 1));
        assertFalse(phone.unit.commands().contains("0B 01 00 00"));
        tracks.finish();
        tone.finish();
        phone.screen();
        // The tone row now shows the name of the chosen track.
        assertEquals("Ocean waves", text(R.id.alarmToneTextView));
    }

    @Test
    public void alarmGoingOffShowsSnoozeOrStopDialogAndRefusesOtherCommands() throws Exception {
        phone = Phone.start(true);
        // The last argument is 1 here and 0 at the second such report; with 1, the 0x22 report
        // raises the snooze dialog, and with 0 it raises the stop dialog.
        phone.report(0x1C, 1, 0x07, 0x00, 50, 1);
        phone.unit.clear();
        phone.report(0x22, 1, 1, 0, 0, 0);
        assertTrue(Utilities.snoozeAlertDialog.isShowing());
        phone.screen().findViewById(R.id.row3).performClick();
        // While the alarm is going off, other commands are refused with this alert.
        assertEquals("please turn off the alarm first", phone.alert());
        Utilities.snoozeAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        // The snooze dialog's positive button sends 15 01.
        assertEquals(Arrays.asList("15 01 00 00"), phone.unit.commands());

        phone.report(0x22, 1, 1, 0, 0, 0);
        Utilities.snoozeAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.report(0x1C, 1, 0x07, 0x00, 50, 0);
        phone.report(0x22, 1, 1, 0, 0, 0);
        AlertDialog stop = Utilities.stopAlarmAlertDialog;
        assertTrue(stop.isShowing());
        stop.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.report(0x22, 1, 1, 0, 0, 0);
        Utilities.stopAlarmAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        // Commands have not been cleared since the first check, so 15 01 stays at the front; the
        // three later button taps add only two 15 00 commands.
        assertEquals(Arrays.asList("15 01 00 00", "15 00 00 00", "15 00 00 00"), phone.unit.commands());

        phone.report(0x22, 1, 1, 0, 0, 0);
        phone.report(0x22, 0, 0, 0, 0, 0);
        // A 0x22 report with 0 closes the stop dialog and clears isAlarmGoing.
        assertFalse(Utilities.stopAlarmAlertDialog.isShowing());
        assertFalse(phone.settings().isAlarmGoing());
    }
}
