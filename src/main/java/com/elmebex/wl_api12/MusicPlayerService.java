/*
 * Runs a MediaPlayer inside a started service and controls it only through broadcasts. onCreate
 * builds the player and a receiver that listens for the service action, and the integer ACTION
 * extra on each broadcast selects a command. Some commands only act on the player. Others send a
 * reply broadcast under a different action, carrying the duration, the position or the playing
 * state. The player and receiver are created together in onCreate and released together in
 * onDestroy, so commands only work while the service exists.
 */
package com.elmebex.wl_api12;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class MusicPlayerService extends Service
{
    /**
     * One player is reused for every song; playNewSong resets it instead of creating a new
     * instance.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Incoming commands must use this action. Replies use a different action string, so the
     * service never receives its own replies.
     */
    public static final String ACTION_MUSIC_PLAYER_SERVICE  = "com.elmebex.wl_api12.MusicPlayerService";
    public static final String ACTION                       = "ACTION";
    public static final String MUSIC_PATH                   = "MUSIC_PATH";
    public static final String SEEKBAR_POSITION             = "SEEKBAR_POSITION";

    /**
     * Values of the ACTION extra. A missing extra reads as 0, which matches no case, so that
     * broadcast is ignored.
     */
    public static final int ACTION_START = 1;
    public static final int ACTION_PAUSE = 2;
    public static final int ACTION_STOP = 3;
    public static final int ACTION_PLAY_NEW_SONG = 4;
    public static final int ACTION_START_TRACKING_TOUCH = 5;
    public static final int ACTION_STOP_TRACKING_TOUCH = 6;
    public static final int ACTION_CHANGE_PLAYING_STATUS = 7;
    public static final int ACTION_SEEK_TO_POSITION = 8;

    @Override
    public void onCreate()
    {
        super.onCreate();

        mMediaPlayer = new MediaPlayer();

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

                // Example: a broadcast with ACTION=8 and SEEKBAR_POSITION=30000 moves playback to
                // 30000 ms.
                switch(intent.getIntExtra(ACTION, 0))
                {
                    case ACTION_START:
                        mMediaPlayer.start();
                        break;

                    case ACTION_PAUSE:
                        mMediaPlayer.pause();
                        break;

                    case ACTION_STOP:
                        mMediaPlayer.stop();
                        break;

                    case ACTION_PLAY_NEW_SONG:
                        String path = intent.getStringExtra(MUSIC_PATH);
                        playNewSong(path);
                        break;

                    case ACTION_START_TRACKING_TOUCH:
                        startTrackingTouch();
                        break;

                    case ACTION_STOP_TRACKING_TOUCH:
                        stopTrackingTouch();
                        break;

                    case ACTION_CHANGE_PLAYING_STATUS:
                        playingStatusIsChanged();
                        break;

                    case ACTION_SEEK_TO_POSITION:
                        int position = intent.getIntExtra(SEEKBAR_POSITION, 0);
                        seekToPosition(position);
                        break;

                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MUSIC_PLAYER_SERVICE);
        // From TIRAMISU on, the receiver is registered as not exported, so only broadcasts from
        // this app reach it. Older versions lack the flag overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering first means no later broadcast can drive the player after it has been
        // released.
        unregisterReceiver(mBroadcastReceiver);
        mMediaPlayer.release();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so clients talk to the service only through broadcasts.
        return null;
    }

    private void playNewSong(String path)
    {
        try
        {
            // reset returns the player to the idle state from any state, and setDataSource
            // requires that state.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            // prepare blocks until the source is ready. It runs on the main thread, because the
            // receiver is registered without a handler.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        }
        catch (Exception e)
        {
            Log.e(ACTION_MUSIC_PLAYER_SERVICE, e.toString());
        }
    }

    /**
     * Replies under the app's own action with the duration and current position, both in
     * milliseconds.
     */
    private void startTrackingTouch()
    {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12");
        intent.putExtra(ACTION, IntentMessager.ACTION_START_TRACKING_TOUCH);
        intent.putExtra("DURATION", mMediaPlayer.getDuration());
        intent.putExtra("CURRENT_POSITION", mMediaPlayer.getCurrentPosition());
        sendBroadcast(intent);
    }

    /**
     * Same reply as startTrackingTouch, but it carries only the duration.
     */
    private void stopTrackingTouch()
    {
        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12");
        intent.putExtra(ACTION, IntentMessager.ACTION_STOP_TRACKING_TOUCH);
        intent.putExtra("DURATION", mMediaPlayer.getDuration());
        sendBroadcast(intent);

    }

    private void playingStatusIsChanged()
    {
        // isPlaying is false while the player is paused, stopped or not yet started.
        boolean isPlaying = (mMediaPlayer.isPlaying() && mMediaPlayer != null);

        Intent intent = new Intent();
        intent.setAction("com.elmebex.wl_api12");
        intent.putExtra(ACTION, IntentMessager.ACTION_RETURN_PLAYING_STATUS);
        intent.putExtra("VALUE_IS_PLAYING", isPlaying);
        sendBroadcast(intent);
    }

    private void seekToPosition(int position)
    {
        // MediaPlayer.seekTo reads the position as milliseconds from the start of the track.
        mMediaPlayer.seekTo(position);
    }
}
