/*
 * Tests the sleep tracker: a night tracked from start to stop, the month's statistics and the
 * calibration reset. No real time is waited for. moves sends accelerometer samples through the
 * shadow SensorManager and shifts both the running SleepingService's start time and the stored
 * SLEEP_TIME back, so the service sees minutes pass. Results are read from SleepDatabase, from
 * preferences and from the ViewFlipper child shown. night writes finished nights straight into the
 * database for the statistics tests.
 */
package com.elmebex.wl_api12;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 to 19: tracking a night, the statistics, resetting the calibration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SleepTest extends OnThePhone {
    /**
     * The pattern moves uses to parse SLEEP_TIME and write it back, and the one night uses to
     * store its times.
     */
    private static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SleepTrackerActivity tracker;

    /**
     * alarmButton opens a menu screen whose row6 starts SleepTrackerActivity; both screens stay on
     * the stack.
     */
    private void openTracker() throws Exception {
        phone.screen().findViewById(R.id.alarmButton).performClick();
        phone.open().findViewById(R.id.row6).performClick();
        tracker = phone.open();
    }

    private String text(int id) {
        return ((TextView) tracker.findViewById(id)).getText().toString();
    }

    /**
     * Index of the ViewFlipper child on screen: tracking shows 3, and a finished night or an
     * opened statistics row shows 4.
     */
    private int shownView() {
        return ((ViewFlipper) tracker.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    /** The phone lies still but for moves small shifts of 0.35 g, then a sample at the interval's end. */
    private void moves(SensorManager sensors, Sensor accelerometer, int moves, int minutesPassed) throws Exception {
        // Sends moves plus one samples with x alternating between 0 and 0.35; moves 6 gives 0,
        // .35, 0, .35, 0, .35, 0, which is six changes.
        for (int i = 0; i <= moves; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] { (i % 2) * 0.35f, 0, 9.8f }).build());
        }
        // Index 2 relies on the order in which the app asked for its services at start.
        SleepingService service = (SleepingService) phone.services.get(2);
        Field start = SleepingService.class.getDeclaredField("mStartTimeInMillisecond");
        start.setAccessible(true);
        // Moves the private start time back by minutesPassed minutes; minutesPassed 6 takes off
        // 360000 ms, and the shifts add up from one call to the next.
        start.setLong(service, start.getLong(service) - minutesPassed * 60000L);
        SharedPreferences prefs = phone.app.getSharedPreferences("WLPreferences", 0);
        Date sleep = STORED.parse(prefs.getString("SLEEP_TIME", ""));
        // SLEEP_TIME is moved back by the same amount, so the service field and the stored start
        // stay the same distance apart.
        prefs.edit().putString("SLEEP_TIME", STORED.format(new Date(sleep.getTime() - minutesPassed * 60000L))).commit();
        // A still sample after the shift lets the service act on the time that has now passed.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
        phone.settle();
    }

    private int intervals() {
        // SLEEP_ID names the night being tracked; the default is 0 when none was stored.
        return intervals(phone.app.getSharedPreferences("WLPreferences", 0).getInt("SLEEP_ID", 0));
    }

    private int intervals(int night) {
        // The count is in the first column of the cursor's first row.
        Cursor cursor = new SleepDatabase(phone.app).getSleepDetailRecordCount(night);
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    @Test
    public void trackingANightStoresMovementTriggersTheAlarmOnceAndShowsTheNight() throws Exception {
        phone = Phone.start(true);
        SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Calendar alarm = Calendar.getInstance();
        alarm.add(Calendar.MINUTE, 20);
        // The unit reports an alarm 20 minutes ahead with d3 1, the hour and minute passed through
        // convertDecimalToBcd, and 50.
        phone.report(0x1C, 1, Utilities.convertDecimalToBcd(alarm.get(Calendar.HOUR_OF_DAY)),
                Utilities.convertDecimalToBcd(alarm.get(Calendar.MINUTE)), 50, 0);
        openTracker();

        tracker.findViewById(R.id.sleepButton).performClick();
        // After the wake-up wheel is turned two items and the user goes to statistics and back,
        // the explanation must mention 20 minutes.
        Phone.scroll((WheelView) tracker.findViewById(R.id.wakeUpDurationWheel), 2);
        tracker.findViewById(R.id.statisticsButton).performClick();
        tracker.findViewById(R.id.sleepButton).performClick();
        assertTrue(text(R.id.sleepActivityExplain).contains("20 minutes"));
        Phone.press(tracker.findViewById(R.id.startSleepTrackerButton));
        phone.settle();
        assertEquals(3, shownView());
        SimpleDateFormat shown = new SimpleDateFormat("h:mm aaa");
        assertEquals(shown.format(alarm.getTime()), text(R.id.alarmTimeLabel));
        // The earliest wake-up is the alarm time less 20 minutes.
        alarm.add(Calendar.MINUTE, -20);
        assertEquals(shown.format(alarm.getTime()), text(R.id.earliestWakeUpTimeLabel));
        // With the alarm 20 minutes away, no whole hours are left.
        assertEquals("00", text(R.id.timeLeftHourLabel));
        SleepingService service = (SleepingService) phone.services.get(2);
        assertTrue(shadowOf(sensors).hasListener(service));

        phone.unit.clear();
        // Six changes over six minutes store the first interval and send 0A once.
        moves(sensors, accelerometer, 6, 6);
        assertEquals(1, intervals());
        assertEquals(Collections.singletonList("0A 00 00 00"), phone.unit.commands());
        // The second interval is stored, but 0A is not sent again.
        moves(sensors, accelerometer, 6, 5);
        assertEquals(2, intervals());
        assertEquals(1, phone.unit.commands().size());

        Phone.press(tracker.findViewById(R.id.sleepPauseButton));
        phone.settle();
        assertEquals(View.INVISIBLE, tracker.findViewById(R.id.nowTrackingLayout).getVisibility());
        // While tracking is paused, twelve minutes of movement store no interval.
        moves(sensors, accelerometer, 6, 12);
        assertEquals(2, intervals());
        Phone.press(tracker.findViewById(R.id.sleepResumeButton));
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.nowTrackingLayout).getVisibility());
        // The three earlier shifts already put the start 23 minutes back; this call adds none, and
        // a third interval is still stored.
        moves(sensors, accelerometer, 6, 0);
        assertEquals(3, intervals());

        Phone.press(tracker.findViewById(R.id.sleepStopButton));
        phone.settle();
        assertEquals(4, shownView());
        assertEquals("20", text(R.id.totalSleepMinuteLabel));
        assertEquals("( 1 night )", text(R.id.numOfNightLabel));
        assertFalse(shadowOf(sensors).hasListener(service));
        Field timer = SleepingService.class.getDeclaredField("updateTimeLeftTimer");
        Field handler = SleepingService.class.getDeclaredField("updateTimeLeftHandler");
        timer.setAccessible(true);
        handler.setAccessible(true);
        // Reads the private timer and handler by reflection; after the stop, the time-left
        // runnable must no longer be queued.
        assertFalse(((Handler) handler.get(service)).hasCallbacks((Runnable) timer.get(service)));

        // SLEEP_ID of the finished night, kept so it can be checked after the next start.
        int tracked = phone.app.getSharedPreferences("WLPreferences", 0).getInt("SLEEP_ID", 0);
        // With d3 0 in this 0x1C report, the next start shows --:-- for the alarm, and the kept
        // night's interval count reads 0.
        phone.report(0x1C, 0, 0x07, 0x00, 50, 0);
        tracker.findViewById(R.id.sleepButton).performClick();
        Phone.press(tracker.findViewById(R.id.startSleepTrackerButton));
        phone.settle();
        assertEquals("--:--", text(R.id.alarmTimeLabel));
        assertEquals(0, intervals(tracked));
        // After two back clicks the tracker has finished; screen pops it, and row6 on the menu
        // beneath opens a new one.
        tracker.findViewById(R.id.backButton).performClick();
        tracker.findViewById(R.id.backButton).performClick();
        phone.screen().findViewById(R.id.row6).performClick();
        tracker = phone.open();
        phone.report(0x1C, 0, 0x07, 0x00, 50, 0);
        tracker.findViewById(R.id.sleepButton).performClick();
        phone.settle();
        // Tracking outlived the screen: the new tracker goes straight to view 3, and this time
        // stopping returns to view 2.
        assertEquals(3, shownView());
        Phone.press(tracker.findViewById(R.id.sleepStopButton));
        phone.settle();
        assertEquals(2, shownView());

        tracker.findViewById(R.id.sleepButton).performClick();
        Phone.press(tracker.findViewById(R.id.startSleepTrackerButton));
        phone.settle();
        phone.unit.clear();
        // With no alarm set, an interval is stored but no command reaches the unit.
        moves(sensors, accelerometer, 6, 6);
        assertEquals(1, intervals());
        assertEquals(Collections.emptyList(), phone.unit.commands());
    }

    /** A night from 23:00 on the given day of this month to 7:00, with four intervals. */
    private int night(SleepDatabase db, int day, int duration) {
        // Only the day of the month changes, so the night falls in the current month and starts at
        // 23:00:00.
        Calendar bed = Calendar.getInstance();
        bed.set(Calendar.DAY_OF_MONTH, day);
        bed.set(Calendar.HOUR_OF_DAY, 23);
        bed.set(Calendar.MINUTE, 0);
        bed.set(Calendar.SECOND, 0);
        int id = (int) db.addSleepRecord(STORED.format(bed.getTime()));
        // Eight hours after 23:00 is 7:00 the next morning, and the record is closed then with
        // duration.
        bed.add(Calendar.HOUR_OF_DAY, 8);
        db.updateSleepRecord(id, STORED.format(bed.getTime()), duration, 1);
        // Each value goes to addSleepDetailRecord as its fifth argument, one row per value,
        // numbered 1 to 4.
        int[] quarters = { 0, 0, 10, 100 };
        for (int i = 0; i < quarters.length; i++) {
            db.addSleepDetailRecord(id, i + 1, 0, 0, quarters[i], 0, 50);
        }
        return id;
    }

    @Test
    public void statisticsListTheMonthAndShowEachNightWithWrapAround() throws Exception {
        phone = Phone.start(true);
        SleepDatabase db = new SleepDatabase(phone.app);
        night(db, 1, 480);
        night(db, 2, 420);
        night(db, 3, 360);
        // A record with only a start time; the counts below show it is not taken as a fourth
        // night.
        db.addSleepRecord(STORED.format(new Date()));
        openTracker();
        tracker.findViewById(R.id.statisticsButton).performClick();
        Calendar today = Calendar.getInstance();
        assertEquals(new SimpleDateFormat("MMMM    yyyy").format(today.getTime()), text(R.id.dateLabel));

        ListView days = tracker.findViewById(R.id.dayListView);
        int count = days.getAdapter().getCount();
        // There is one row per day of the month, newest first: position 0 is the last day, so day
        // = count - position.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), count);
        for (int position = 0; position < count; position++) {
            View row = days.getAdapter().getView(position, null, days);
            int day = count - position;
            assertEquals("" + day, ((TextView) row.findViewById(R.id.dayLabel)).getText().toString());
            Calendar date = Calendar.getInstance();
            date.set(Calendar.DAY_OF_MONTH, day);
            int colour = ((TextView) row.findViewById(R.id.weekdayLabel)).getCurrentTextColor();
            // Only Sunday's weekday label is red.
            assertEquals(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY, colour == Color.RED);
            int bars = ((ViewGroup) row.findViewById(R.id.graphLayout)).getChildCount();
            // Days 1 to 3 have stored nights, each with four interval bars and a sleep time
            // layout; the other days have neither.
            assertEquals(day <= 3 ? 4 : 0, bars);
            assertEquals(day <= 3, row.findViewById(R.id.sleepTimeLayout) != null);
        }
        // count - 3 is the position of day 3; after setSelection its row is laid out, so its
        // minute label must have a width and end inside the screen.
        days.setSelection(count - 3);
        phone.settle();
        View minutes = days.getChildAt(count - 3 - days.getFirstVisiblePosition()).findViewById(R.id.minuteLabel);
        int[] at = new int[2];
        minutes.getLocationOnScreen(at);
        assertTrue(minutes.getWidth() > 0);
        assertTrue(at[0] + minutes.getWidth() <= tracker.getResources().getDisplayMetrics().widthPixels);
        phone.screenshot("month.png");
        View third = days.getAdapter().getView(count - 3, null, days);
        // Read from a fresh adapter view rather than the row on screen.
        assertEquals("20", ((TextView) third.findViewById(R.id.minuteLabel)).getText().toString());

        shadowOf(days).performItemClick(count - 3);
        assertEquals(4, shownView());
        Calendar bed = Calendar.getInstance();
        bed.set(Calendar.DAY_OF_MONTH, 3);
        assertEquals(new SimpleDateFormat("d MMM yyyy").format(bed.getTime()).toUpperCase(), text(R.id.statisticsDetailDateLabel));
        assertEquals("[ " + new SimpleDateFormat("EEEE").format(bed.getTime()).toUpperCase() + " ]", text(R.id.statisticsDetailWeekdayLabel));
        assertEquals("11:00 PM", text(R.id.timeToBedTimeLabel));
        assertEquals("7:00 AM", text(R.id.timeWokeUpTimeLabel));
        assertEquals("15", text(R.id.deepSleepMinuteLabel));
        // Average over the three finished nights: (480 + 420 + 360) / 3 = 420 minutes, shown as 7h
        // 0m.
        assertEquals("7h 0m", text(R.id.averageTimeLabel));
        assertEquals("( 3 nights )", text(R.id.numOfNightLabel));
        assertEquals(4, ((ViewGroup) tracker.findViewById(R.id.statisticsDetailGraphLayout)).getChildCount());
        // The hour labels start at the bed time, 23:00.
        assertEquals("11PM", ((TextView) ((ViewGroup) tracker.findViewById(R.id.hourLabelLayout)).getChildAt(0)).getText().toString());

        // Next from day 3, the last night, wraps to day 1; previous from day 1 wraps to day 3, and
        // once more reaches day 2.
        tracker.findViewById(R.id.detailNextButton).performClick();
        assertTrue(text(R.id.statisticsDetailDateLabel).startsWith("1 "));
        tracker.findViewById(R.id.detailPreviousButton).performClick();
        tracker.findViewById(R.id.detailPreviousButton).performClick();
        assertTrue(text(R.id.statisticsDetailDateLabel).startsWith("2 "));

        tracker.findViewById(R.id.backButton).performClick();
        assertEquals(2, shownView());
        // previousButton on the month list goes back one month.
        tracker.findViewById(R.id.previousButton).performClick();
        today.add(Calendar.MONTH, -1);
        assertEquals(new SimpleDateFormat("MMMM    yyyy").format(today.getTime()), text(R.id.dateLabel));
    }

    @Test
    public void resetCalibrationDeletesEveryNightOnlyWhenConfirmed() throws Exception {
        phone = Phone.start(true);
        SleepDatabase db = new SleepDatabase(phone.app);
        night(db, 1, 480);
        openTracker();
        tracker.findViewById(R.id.sleepButton).performClick();
        Phone.press(tracker.findViewById(R.id.resetCalibrationButton));
        // The negative button keeps the stored night; the count is read from the cursor's first
        // column after moveToFirst.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.settle();
        Cursor nights = db.getSleepRecordCount();
        nights.moveToFirst();
        assertEquals(1, nights.getInt(0));
        Phone.press(tracker.findViewById(R.id.resetCalibrationButton));
        // Confirming deletes every stored night, leaving a count of 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        nights = db.getSleepRecordCount();
        nights.moveToFirst();
        assertEquals(0, nights.getInt(0));
    }
}
