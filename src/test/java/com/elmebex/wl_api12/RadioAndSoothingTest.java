/*
 * Tests the radio screen, its favourite list and the soothing music player through real clicks,
 * drags and long presses. Each test starts the phone with the unit attached and walks from the
 * home screen with screen and open. It then clears the unit's record and compares
 * phone.unit.commands() with the exact byte strings expected, in order. Reports sent with
 * phone.report change what the app shows or whether it sends anything, and the assertions after
 * them check both.
 */
package com.elmebex.wl_api12;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 12: radio control, radio favourites, soothing music. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioAndSoothingTest extends OnThePhone {

    /**
     * row1 on the home screen asks for RadioControlActivity; open takes that request, pushes the
     * screen and returns it, typed by the assignment.
     */
    private RadioControlActivity openRadio() throws Exception {
        phone.screen().findViewById(R.id.row1).performClick();
        return phone.open();
    }

    /** Drags the radio controller from its middle by dx, dy and, at the edge, holds it for moves more moves. */
    private void drag(View controller, float dx, float dy, int moves) {
        // Coordinates are in the controller's own frame, so the drag starts at its centre whatever
        // its size.
        float x = controller.getWidth() / 2f;
        float y = controller.getHeight() / 2f;
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The first move goes only an eighth of the way; the rest of the distance comes in one
        // step after it.
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx / 8, y + dy / 8, 0));
        // The loop runs moves plus one times, so moves 0 still sends one move at the end point and
        // moves 31 sends 32.
        for (int i = 0; i <= moves; i++) {
            controller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        controller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Settles so the commands triggered by the release are recorded before the test reads
        // them.
        phone.settle();
    }

    private String channelText(RadioControlActivity radio) {
        return ((TextView) radio.findViewById(R.id.channelText)).getText().toString();
    }

    @Test
    public void radioPlaysTunesWithWrapChangesVolumeAndQuickScans() throws Exception {
        phone = Phone.start(true);
        RadioControlActivity radio = openRadio();
        ImageView controller = radio.findViewById(R.id.radioControlButton);
        // Clears what the start and the screen change sent, so only the clicks below are compared.
        phone.unit.clear();
        radio.findViewById(R.id.radioPlayBtn).performClick();
        radio.findViewById(R.id.radioPlayBtn).performClick();
        radio.findViewById(R.id.radioPlayBtn).performClick();
        phone.settle();
        // Three clicks alternate: the first and third send the same 0D command, the second sends
        // 0E, and the button ends up selected.
        assertEquals(Arrays.asList("0D 03 6B 00", "0E 00 00 00", "0D 03 6B 00"), phone.unit.commands());
        assertTrue(radio.findViewById(R.id.radioPlayBtn).isSelected());

        phone.unit.clear();
        // Dragging down from the first channel shown goes to 108.0, and dragging up from there
        // goes back to 87.5, so vertical drags wrap at both ends; one more drag up steps to 87.6.
        drag(controller, 0, 160, 0);
        assertEquals("108.0", channelText(radio));
        drag(controller, 0, -160, 0);
        assertEquals("87.5", channelText(radio));
        drag(controller, 0, -160, 0);
        assertEquals("87.6", channelText(radio));
        drag(controller, 160, 0, 0);
        drag(controller, -160, 0, 0);
        drag(controller, 0, -160, 31);
        drag(controller, 0, 160, 31);
        // In order, the list holds one 0D for each wrap or step and one 00 05 for each horizontal
        // drag, whichever way it went. Each held drag then adds a 0D step followed by 10 00 when
        // held up or 10 01 when held down.
        assertEquals(Arrays.asList("0D 04 38 00", "0D 03 6B 00", "0D 03 6C 00", "00 05 00 00", "00 05 00 00",
                "0D 03 6D 00", "10 00 00 00", "0D 03 6C 00", "10 01 00 00"), phone.unit.commands());
        // Maps the drawable's centre through the image matrix to find where the knob is drawn;
        // after the release it must be back at the view's centre, within a pixel.
        float[] knob = { controller.getDrawable().getIntrinsicWidth() / 2f, controller.getDrawable().getIntrinsicHeight() / 2f };
        controller.getImageMatrix().mapPoints(knob);
        assertEquals(controller.getWidth() / 2f, knob[0], 1);
        assertEquals(controller.getHeight() / 2f, knob[1], 1);
        // Needs the native graphics mode set on this class.
        phone.screenshot("radio.png");

        radio.findViewById(R.id.radioPlayBtn).performClick();
        // Once this 1F report has arrived, a play click sends no command, as the empty list below
        // checks.
        phone.report(0x1F, 0, 1, 1, 0, 0);
        phone.unit.clear();
        radio.findViewById(R.id.radioPlayBtn).performClick();
        phone.settle();
        assertEquals(Collections.emptyList(), phone.unit.commands());
    }

    @Test
    public void favouritesAddListTuneAndDelete() throws Exception {
        phone = Phone.start(true);
        RadioControlActivity radio = openRadio();
        radio.findViewById(R.id.radioChannelButton).performClick();
        RadioChannelActivity list = phone.open();
        // With no favourites the list shows a single No record row; the test then finishes the
        // list itself and lets screen return to the radio.
        Phone.tapRow((ListView) list.findViewById(R.id.channelListView), 0);
        assertEquals("No record", ((TextView) ((ListView) list.findViewById(R.id.channelListView)).getChildAt(0)
                .findViewById(R.id.channelNumber)).getText().toString());
        list.finish();
        phone.screen();

        // Report 0x20 with 03 in d4 and D9 in d5 sets the channel that the list below shows as
        // 98.5 MHz.
        phone.report(0x20, 0, 0x03, 0xD9, 0, 0);
        // The same channel is added twice. Each confirm opens the list, which still holds one row,
        // and the second add leaves the already-exists alert.
        for (int i = 0; i < 2; i++) {
            radio.findViewById(R.id.radioAddFavourite).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            list = phone.open();
            ListView rows = list.findViewById(R.id.channelListView);
            shadowOf(rows).populateItems();
            assertEquals(1, rows.getCount());
            assertEquals("98.5 MHz", ((TextView) rows.getChildAt(0).findViewById(R.id.channelNumber)).getText().toString());
            // backgroundButton finishes the list; screen pops it and resumes the radio.
            list.findViewById(R.id.backgroundButton).performClick();
            phone.screen();
        }
        assertEquals("this channel already exists", phone.alert());

        // A second channel is added; the deletions below show it listed as 87.5 MHz under 98.5.
        phone.report(0x20, 0, 0x03, 0x6B, 0, 0);
        radio.findViewById(R.id.radioAddFavourite).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list = phone.open();
        phone.unit.clear();
        // Tapping row 0 closes the list and tunes the radio to 98.5, the first favourite.
        Phone.tapRow((ListView) list.findViewById(R.id.channelListView), 0);
        assertEquals(radio, phone.screen());
        assertEquals("98.5", channelText(radio));
        radio.findViewById(R.id.radioPlayBtn).performClick();
        radio.findViewById(R.id.radioChannelButton).performClick();
        list = phone.open();
        // This report has d3 1 and another channel, yet the tap below still sends 03 D9, the
        // channel of the row.
        phone.report(0x20, 1, 0x03, 0x6B, 0, 0);
        Phone.tapRow((ListView) list.findViewById(R.id.channelListView), 0);
        phone.screen();
        // The list holds everything since the clear: the first tap, the play click and the second
        // tap. The last two entries repeat 0D with the favourite's channel.
        assertEquals(Arrays.asList("0F 03 D9 00", "0E 00 00 00", "0D 03 D9 00", "0D 03 D9 00"), phone.unit.commands());

        radio.findViewById(R.id.radioChannelButton).performClick();
        list = phone.open();
        ListView rows = list.findViewById(R.id.channelListView);
        phone.unit.clear();
        // A long press asks for confirmation before anything is sent or closed; the negative
        // button keeps both rows.
        longPress(rows, 0);
        assertFalse(list.isFinishing());
        assertEquals(Collections.emptyList(), phone.unit.commands());
        assertEquals("Are you sure to delete channel 98.5", phone.alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, rows.getCount());
        longPress(rows, 0);
        // Confirming removes row 0, which is 98.5, and leaves 87.5; the list stays open while rows
        // remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertFalse(list.isFinishing());
        assertEquals(1, rows.getCount());
        assertEquals("87.5 MHz", ((TextView) rows.getChildAt(0).findViewById(R.id.channelNumber)).getText().toString());
        longPress(rows, 0);
        // Deleting the last row finishes the list and leaves an empty CHANNEL_LIST in preferences.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(list.isFinishing());
        assertEquals(0, new com.google.gson.Gson().fromJson(phone.app.getSharedPreferences("WLPreferences", 0)
                .getString("CHANNEL_LIST", ""), ChannelList.class).getChannels().size());
    }

    /** The user holds a row past the long-press timeout and lifts the finger. */
    private void longPress(ListView rows, int position) {
        // getChildAt counts only the rows on screen, so position is made relative to the first one
        // shown.
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        // A row's left and top are in the list's frame, which is the frame the list's
        // dispatchTouchEvent takes.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the looper's clock a second forward, past the long-press timeout, so the check the
        // list posted on the down event runs before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event keeps the down time, so it belongs to the same gesture.
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        phone.settle();
    }

    @Test
    public void soothingMusicPlaysStopsAndWrapsTracks() throws Exception {
        phone = Phone.start(true);
        // row3 on the home screen leads to the track list, where row7 is hidden.
        phone.screen().findViewById(R.id.row3).performClick();
        SoothingMusicActivity tracks = phone.open();
        assertEquals(View.GONE, tracks.findViewById(R.id.row7).getVisibility());
        tracks.findViewById(R.id.row1).performClick();
        SoothingMusicPlayer player = phone.open();
        ImageView background = player.findViewById(R.id.backgroundImageView);
        assertEquals(R.drawable.soothing_01_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        phone.unit.clear();

        // The five clicks give the five commands in order. Play sends 0B 01, previous from track 1
        // wraps to 0B 06, and next comes back to 0B 01. The second play sends 0C, and next after
        // it sends 0C again while the picture moves to track 2.
        player.findViewById(R.id.playButton).performClick();
        player.findViewById(R.id.previousButton).performClick();
        assertEquals(R.drawable.soothing_06_bg, shadowOf(background.getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.nextButton).performClick();
        player.findViewById(R.id.playButton).performClick();
        player.findViewById(R.id.nextButton).performClick();
        phone.settle();
        assertEquals(Arrays.asList("0B 01 00 00", "0B 06 00 00", "0B 01 00 00", "0C 00 00 00", "0C 00 00 00"), phone.unit.commands());
        assertEquals(R.drawable.soothing_02_bg, shadowOf(background.getDrawable()).getCreatedFromResId());

        // After report 0x1F with 02 in d4, play and next send nothing.
        phone.report(0x1F, 0, 2, 1, 0, 0);
        phone.unit.clear();
        player.findViewById(R.id.playButton).performClick();
        player.findViewById(R.id.nextButton).performClick();
        phone.settle();
        assertEquals(Collections.emptyList(), phone.unit.commands());
    }
}
