/*
 * Tests the song browser and the music player under Robolectric, using empty files whose metadata
 * and playback length come from Robolectric's media shadows. setUp creates four songs before each
 * test and removeSongs deletes them afterwards, so every test sees the same four files. The
 * browser test checks grouping and ordering by artist, album and title. The player test reads
 * MusicPlayerService's MediaPlayer to check what is playing and at which position.
 */
package com.elmebex.wl_api12;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the songs on the phone and the music player. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends OnThePhone {
    /**
     * setUp and removeSongs both work on this one folder; removeSongs deletes every file in it and
     * then the folder itself.
     */
    private static final File DIR = new File("/mnt/wl_api12_test_songs");

    private String song(String name, String artist, String album, String title) throws Exception {
        File file = new File(DIR, name);
        file.createNewFile();
        String path = file.getAbsolutePath();
        // Metadata is registered by absolute path, so the app finds it only when it looks up that
        // same path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        // Every song lasts 100000 ms and is prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(100000, 0));
        return path;
    }

    @Before
    public void setUp() throws Exception {
        DIR.mkdirs();
        song("one.mp3", "beta", "Night", "Zebra");
        song("TWO.WAV", "Alpha", "Night", "apple");
        // Has no artist, album or title, so it appears under Unknown, with its file name as its
        // title.
        song("three.Wma", null, null, null);
        // Gamma and Other never appear in the expected rows, so this file is not listed, while the
        // three above are listed whatever the case of their extension.
        song("four.ogg", "Gamma", "Other", "Skip");
    }

    @After
    public void removeSongs() {
        for (File file : DIR.listFiles()) {
            file.delete();
        }
        DIR.delete();
    }

    private List<String> rows(SongCollectionActivity songs) {
        ListView list = songs.findViewById(R.id.collectionListView);
        // Robolectric lays out the list items, so getChildAt can read each row's musicName text.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.musicName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void songsAreFoundAndBrowsedByArtistAlbumAndTitle() throws Exception {
        phone = Phone.start(false);
        phone.screen().findViewById(R.id.row2).performClick();
        SongCollectionActivity songs = phone.open();
        // Artists sort without regard to case, and songs with no metadata are grouped under
        // Unknown.
        assertEquals(Arrays.asList("Alpha", "beta", "Unknown"), rows(songs));
        Phone.tapRow((ListView) songs.findViewById(R.id.collectionListView), 2);
        // Tapping Unknown lists its one song by file name.
        assertEquals(Arrays.asList("three.Wma"), rows(songs));

        songs.findViewById(R.id.albumButton).performClick();
        assertTrue(songs.findViewById(R.id.albumButton).isSelected());
        assertEquals(Arrays.asList("Night", "Unknown"), rows(songs));
        Phone.tapRow((ListView) songs.findViewById(R.id.collectionListView), 0);
        // Within Night, titles sort without regard to case, so apple comes before Zebra.
        assertEquals(Arrays.asList("apple", "Zebra"), rows(songs));
        songs.findViewById(R.id.backButton).performClick();
        // Back from an album returns to the album list; back from the top level finishes the
        // screen.
        assertEquals(Arrays.asList("Night", "Unknown"), rows(songs));

        songs.findViewById(R.id.songButton).performClick();
        // All songs are listed, with three.Wma sorted by its file name between apple and Zebra.
        assertEquals(Arrays.asList("apple", "three.Wma", "Zebra"), rows(songs));
        songs.findViewById(R.id.backButton).performClick();
        assertTrue(songs.isFinishing());
    }

    @Test
    public void playerPlaysPausesSkipsSeeksAndShowsAlbumArt() throws Exception {
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only TWO.WAV gets album art, so the background bitmap is set for apple and is empty for
        // Zebra.
        ShadowSongPictures.pictures.put(new File(DIR, "TWO.WAV").getAbsolutePath(), png.toByteArray());
        phone = Phone.start(false);
        phone.screen().findViewById(R.id.row2).performClick();
        SongCollectionActivity songs = phone.open();
        songs.findViewById(R.id.songButton).performClick();
        // Row 0 of the song list is apple, which is TWO.WAV.
        Phone.tapRow((ListView) songs.findViewById(R.id.collectionListView), 0);
        MusicPlayer player = phone.open();
        phone.settle();

        Field field = MusicPlayerService.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        // Reads the private MediaPlayer by reflection from the service at index 1 of
        // phone.services; the field name must match the one in MusicPlayerService.
        MediaPlayer mediaPlayer = (MediaPlayer) field.get(phone.services.get(1));
        assertEquals(DataSource.toDataSource(new File(DIR, "TWO.WAV").getAbsolutePath()), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("apple", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
        ImageView background = player.findViewById(R.id.backgroundImageView);
        assertNotNull(((BitmapDrawable) background.getDrawable()).getBitmap());

        // Advances the main looper by 40 s; the bar then reads about 40, so a step either way is
        // accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        SeekBar bar = player.findViewById(R.id.songProgressBar);
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 39 && bar.getProgress() <= 41);
        // Seeking to 75 on a 100000 ms song puts the player at 75000 ms; onStopTrackingTouch is
        // called by hand because setProgress alone does not trigger it.
        bar.setProgress(75);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        phone.settle();
        assertEquals(75000, mediaPlayer.getCurrentPosition());

        player.findViewById(R.id.playButton).performClick();
        phone.settle();
        assertEquals(false, mediaPlayer.isPlaying());
        assertEquals(R.drawable.music_play, shadowOf(((ImageView) player.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.playButton).performClick();
        phone.settle();
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(R.drawable.music_pause, shadowOf(((ImageView) player.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId());

        // Previous from apple, the first song in the list, wraps round to Zebra, the last; next
        // then wraps back to apple.
        player.findViewById(R.id.previousButton).performClick();
        phone.settle();
        assertEquals("Zebra", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(DataSource.toDataSource(new File(DIR, "one.mp3").getAbsolutePath()), shadowOf(mediaPlayer).getDataSource());
        assertNull(((BitmapDrawable) background.getDrawable()).getBitmap());
        player.findViewById(R.id.nextButton).performClick();
        phone.settle();
        assertEquals("apple", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());

        phone.services.get(1).onDestroy();
        // Destroying the service leaves the MediaPlayer in END, its released state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }
}
