/*
 * Drives the app inside Robolectric the way Android would around it. start builds WLActivity and
 * waits for it to ask for its next screen. It then opens that screen and creates and starts each
 * service requested in the meantime. The stack list holds the activity controllers: open pushes a
 * screen and pauses the one below, and screen pops finished screens and resumes the one they
 * uncover. Tests must therefore call screen after a finish to see where the app is. settle and
 * waitFor run the main looper in 20 ms steps of real time, and the static helpers act on single
 * widgets without touching the stack.
 */
package com.elmebex.wl_api12;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import kankan.wheel.widget.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for tests and the start command: what Android does around the app's own
 * classes. It sets the locale, attaches the stand-in unit, launches WLActivity, creates and starts
 * the services it asks for, and keeps the stack of activities the app opens.
 */
public class Phone {
    /**
     * The Application Robolectric built for the current test; every preference, service and
     * activity below goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when the phone was started without the unit; report then throws a NullPointerException.
     */
    public UnitStandIn unit;
    /**
     * Activity controllers, with the bottom one first and the one on screen last; open pushes and
     * screen pops.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Services in the order the app asked for them at start, so tests can take one by index.
     */
    public final List<Service> services = new ArrayList<>();

    /** Each test is a new app process: no dialog or tracking state is left from another. */
    public Phone() {
        // Static fields keep their values between tests in the same run, so the dialogs and
        // sleeping flags are reset before the app runs.
        Utilities.alertDialog = null;
        Utilities.snoozeAlertDialog = null;
        Utilities.stopAlarmAlertDialog = null;
        Utilities.firmwareUpdateCompletedAlertDialog = null;
        SleepingService.sIsSleeping = false;
        SleepingService.sIsPausing = false;
    }

    /** Starts the app as a phone does, with the unit attached when attached is true. */
    public static Phone start(boolean attached) throws Exception {
        Phone phone = new Phone();
        // Written before WLActivity is built, so it is in place before any activity is created.
        Settings.System.putString(phone.app.getContentResolver(), "system_locales", "en-US");
        if (attached) {
            // Attached before the launch, so the unit is already there when WLActivity starts.
            phone.unit = UnitStandIn.attach(phone.app);
        }
        phone.stack.add(Robolectric.buildActivity(WLActivity.class).setup());
        // The request for the next screen may come from posted work; waitFor gives it up to 5
        // seconds, and if none came, open fails on the missing intent.
        phone.waitFor(() -> shadowOf(phone.app).peekNextStartedActivity() != null);
        phone.open();
        Intent service;
        // Each call takes one requested service off Robolectric's record, so the loop starts every
        // service once, in request order.
        while ((service = shadowOf(phone.app).getNextStartedService()) != null) {
            phone.startService(service);
        }
        phone.settle();
        return phone;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here: the class comes from the intent's component, which must
        // name a Service subclass.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Builds the service with the intent, then runs onCreate and onStartCommand with flags 0
        // and start id 1.
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
    }

    /** Opens the activity the app asked for last, over the one on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open() throws ClassNotFoundException {
        // Runs posted work first, so a startActivity made from a handler is recorded before the
        // record is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes the request from Robolectric's record; with none, the next line throws a
        // NullPointerException.
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            // The screen below is only paused, not stopped, and it stays on the stack so the app
            // can come back to it.
            top().pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        // The unchecked cast is checked at the caller's assignment: a wrong T throws
        // ClassCastException there.
        return (T) top().get();
    }

    /**
     * Throws IndexOutOfBoundsException when the stack is empty.
     */
    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity on the screen, after closing those that finished. */
    public Activity screen() {
        // Settling first lets finish calls made in posted work show up in isFinishing.
        settle();
        boolean closed = false;
        // Only finished activities on top are closed, so a finished one under a live screen stays
        // until that screen goes. Example: for stack A, B, C with B and C finishing, this pops C
        // and B and then resumes A once.
        while (!stack.isEmpty() && top().get().isFinishing()) {
            top().pause().stop().destroy();
            stack.remove(stack.size() - 1);
            closed = true;
        }
        if (closed && !stack.isEmpty()) {
            // Restart and resume run once, after all the pops, for the screen uncovered last.
            top().restart().resume();
        }
        if (closed) {
            // A second settle handles what the resumed screen posts.
            settle();
        }
        // Null once every activity has finished.
        return stack.isEmpty() ? null : top().get();
    }

    /** The user leaves the app from the screen on top and comes back to it. */
    public void leaveAndReturn() {
        // The activity is stopped but not destroyed, so it keeps its state as it would when the
        // user goes home.
        top().pause().stop().restart().resume();
        settle();
    }

    /** Handles what is posted to the main thread, bytes from the unit included. */
    public void settle() {
        // Always runs for 300 ms of wall-clock time, about fifteen passes, so work that arrives
        // from other threads meanwhile is handled as well as work already queued.
        long until = System.currentTimeMillis() + 300;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < until);
    }

    public void waitFor(BooleanSupplier condition) {
        // Returns after 5 seconds even if the condition is still false; callers must check the
        // outcome themselves.
        long until = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** The unit's report 5A A5 cmd d3..d7, handled by the app. */
    public void report(int cmd, int d3, int d4, int d5, int d6, int d7) throws Exception {
        // Without an attached unit, unit is null and this throws.
        unit.send(cmd, d3, d4, d5, d6, d7);
        settle();
    }

    /** The user drags the bar to progress. */
    public static void seek(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // Calls the listener with fromUser true, as a real drag does; setProgress alone reports
        // the change as not coming from the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /** The user drags the wheel by items (up for positive) and lets go. */
    public static void scroll(WheelView wheel, int items) {
        // Example: with current item 3 and items 2, the target is 5, and the finger rises one
        // pixel per move until item 5 is current.
        int target = wheel.getCurrentItem() + items;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The 10000-move cap ends the drag when the wheel never reaches the target; items 0 sends
        // no moves at all.
        for (int i = 0; i < 10000 && wheel.getCurrentItem() != target; i++) {
            y -= Math.signum(items);
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10000, MotionEvent.ACTION_UP, 10, y, 0));
    }

    public static void tapRow(ListView list, int position) {
        // Builds the row views first; without them performItemClick has no row at position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    public static void press(View view) {
        // Goes through dispatchTouchEvent rather than performClick, so touch listeners on the view
        // see the down and the up, which are 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Saves what the screen shows to target/name (in a test with native graphics). */
    public void screenshot(String name) throws IOException {
        View root = screen().getWindow().getDecorView();
        // The view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public MachineSettings settings() {
        // Gson returns null for the empty default, so this is null until the app has stored its
        // settings.
        String json = app.getSharedPreferences("WLPreferences", 0).getString("MACHINE_SETTINGS", "");
        return new com.google.gson.Gson().fromJson(json, MachineSettings.class);
    }

    public String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as no alert and gives null.
        return (dialog == null || !dialog.isShowing()) ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Detaches the unit and lets the app hear it. */
    public void close() throws Exception {
        if (unit != null) {
            // Settling lets the app handle the detach before the test ends.
            unit.detach(app);
            settle();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; later sleeps then return at once, so settle and
            // waitFor still stop on their deadlines.
            Thread.currentThread().interrupt();
        }
    }
}
