/*
 * Checks Utilities.canSendCommand against MachineSettings stored as Gson JSON under
 * MACHINE_SETTINGS, one case after another in a single test. The settings are stored again after
 * every change so the guard sees it. phone.alert gives the message that a refusal showed, if any.
 */
package com.elmebex.wl_api12;

import android.app.Activity;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rule every guarded job rests on: Utilities.canSendCommand and its modes. */
@RunWith(RobolectricTestRunner.class)
public class CommandGuardTest {
    private final Phone phone = new Phone();
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    private void store(MachineSettings settings) {
        phone.app.getSharedPreferences("WLPreferences", 0).edit().putString("MACHINE_SETTINGS", new Gson().toJson(settings)).commit();
    }

    @Test
    public void refusesWhileDisconnectedSleepTimerOrAlarmRunsUnlessTheModeAllowsIt() {
        MachineSettings settings = new MachineSettings();
        store(settings);
        // Default settings are disconnected, and this message shows even with the third argument
        // false.
        assertFalse(Utilities.canSendCommand(screen, Utilities.ALARM_MODE, false));
        assertEquals("device not connected", phone.alert());

        settings.setDeviceConnected(true);
        settings.setSleepGoing(true);
        store(settings);
        // Cancelling removes the earlier alert, so the next null check sees only what the next
        // call shows.
        Utilities.alertDialog.cancel();
        assertFalse(Utilities.canSendCommand(screen, Utilities.OTHER_MODE, false));
        // With the third argument false, the sleep-timer refusal shows no alert.
        assertNull(phone.alert());
        // INFO_MODE passes while the sleep timer runs, but the call with no mode is refused.
        assertTrue(Utilities.canSendCommand(screen, Utilities.INFO_MODE));
        assertFalse(Utilities.canSendCommand(screen));
        assertEquals("please turn off the sleep timer first", phone.alert());

        settings.setSleepGoing(false);
        settings.setSnoozeGoing(true);
        store(settings);
        // A running snooze on its own does not block commands.
        assertTrue(Utilities.canSendCommand(screen));
        settings.setAlarmOn(true);
        store(settings);
        assertFalse(Utilities.canSendCommand(screen, Utilities.INFO_MODE));
        assertEquals("please turn off the alarm first", phone.alert());
        // Alarm on blocks INFO_MODE but not ALARM_MODE.
        assertTrue(Utilities.canSendCommand(screen, Utilities.ALARM_MODE));
    }
}
