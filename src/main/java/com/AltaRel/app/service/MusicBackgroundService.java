package com.AltaRel.app.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.AltaRel.sort.SortModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Plays the music list handed over by the music screen (MediaStore audio ids) while the screens
 * are bound to it. The play mode is kept in the preferences, every song change is broadcast with
 * its list position, and in sleep mode a stop timer pauses the music when it runs out.
 */
public class MusicBackgroundService extends Service implements MediaPlayer.OnCompletionListener {
    private static final String TAG = "MusicBackgroundService";

    /** Plays the list once in order and stops after the last song. */
    public static final int MODE_IN_ORDER = 123123;
    /** Picks each next song at random. */
    public static final int MODE_RANDOM = 23333;
    /** Plays the current song again. */
    public static final int MODE_REPEAT_ONE = 758258;
    /** Plays the list in order and starts over after the last song. */
    public static final int MODE_LOOP = 123321;

    public static final String ACTION_MEDIA_CHANGE = "com.AltaRel.app.server.music.media.change";
    /** Heard by the sleep mode screen, which turns its switch off. */
    public static final String ACTION_SLEEP_SWITCH_REFRESH = "action.sleepmode.refresh.switch.state";

    /**
     * A player that remembers whether it holds a prepared song, so the screens read the position
     * and duration only when there is one.
     */
    public static class Player extends MediaPlayer {
        private boolean prepared = false;

        public boolean isPrepared() {
            return prepared;
        }

        @Override
        public void prepare() throws IOException, IllegalStateException {
            super.prepare();
            // This is set only after prepare returns; a failed prepare leaves the flag false.
            prepared = true;
        }

        @Override
        public void reset() {
            prepared = false;
            super.reset();
        }

        @Override
        public void release() {
            prepared = false;
            super.release();
        }
    }

    /** Made when the service is created, so a bound screen always finds one. */
    public static Player player;

    public class MusicBinder extends Binder {
        public MusicBackgroundService getService() {
            return MusicBackgroundService.this;
        }
    }

    private final IBinder binder = new MusicBinder();
    private final Random random = new Random();
    private final Handler timerHandler = new Handler();
    private ArrayList<SortModel> playList = new ArrayList<SortModel>();
    private int currentIndex = 0;
    private int playModel = MODE_IN_ORDER;
    private boolean sleepMode = false;
    private SharedPreferences preferences;

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
            // The sleep time is over, so sleep mode ends with it.
            sleepMode = false;
            sendBroadcast(new Intent(ACTION_SLEEP_SWITCH_REFRESH));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new Player();
        player.setOnCompletionListener(this);
        preferences = getSharedPreferences("playModelSetting", MODE_PRIVATE);
        // With nothing saved, the list plays in order.
        playModel = preferences.getInt("playModel", MODE_IN_ORDER);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        cancelStopTimer();
        // The static player stays set but released; isPrepared is false, so the getters return 0.
        player.release();
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next();
    }

    /**
     * Replaces the list; the current index is kept when it is still inside the new list.
     */
    public void setPlayList(ArrayList<SortModel> list) {
        // The list is kept as given, not copied.
        playList = list;
        if (currentIndex >= playList.size()) {
            // An empty list also gives 0, and playAt then does nothing.
            currentIndex = 0;
        }
    }

    /**
     * Resumes the prepared song, or starts the current one when none is prepared.
     */
    public void play() {
        if (player.isPrepared()) {
            player.start();
        } else {
            playAt(currentIndex);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /**
     * Plays the song the play mode picks after the current one; in order, nothing follows the last
     * song and the player stops there.
     */
    public void next() {
        int index = nextIndex(1);
        if (index < 0) {
            // At the end of an in-order list the finished song stays prepared, so play() starts it
            // again rather than the first song.
            pause();
        } else {
            playAt(index);
        }
    }

    /**
     * Plays the song the play mode picks before the current one; in order, nothing comes before
     * the first song and the current one goes on.
     */
    public void prev() {
        int index = nextIndex(-1);
        if (index >= 0) {
            playAt(index);
        }
    }

    public void playSelected() {
        playAt(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void seekTo(long position) {
        if (player.isPrepared()) {
            // The position is in milliseconds, narrowed to the int MediaPlayer takes.
            player.seekTo((int) position);
        }
    }

    public long getCurrentPosition() {
        return player.isPrepared() ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return player.isPrepared() ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return player.isPrepared() && player.isPlaying();
    }

    public int getPlayModel() {
        return playModel;
    }

    public void setPlayModel(int model) {
        playModel = model;
        preferences.edit().putInt("playModel", model).commit();
    }

    public void setSleepMode(boolean on) {
        sleepMode = on;
    }

    /**
     * (Re)starts the stop timer; it runs only in sleep mode and pauses the music after the given
     * minutes.
     */
    public void startStopTimer(int minutes) {
        cancelStopTimer();
        if (sleepMode) {
            // The delay is counted in long to avoid int overflow: 30 minutes gives 1 800 000 ms.
            // Sleep mode has to be on before this call, or no timer is set.
            timerHandler.postDelayed(stopRunnable, minutes * 60L * 1000L);
        }
    }

    public void cancelStopTimer() {
        timerHandler.removeCallbacks(stopRunnable);
    }

    /**
     * The index after (step 1) or before (step -1) the current one in the play mode, or -1 when
     * the list is empty or an in-order list has ended.
     */
    private int nextIndex(int step) {
        int size = playList.size();
        if (size == 0) {
            return -1;
        }
        switch (playModel) {
            case MODE_RANDOM:
                // This ignores step, so prev is random too, and the same song can come up again.
                return random.nextInt(size);
            case MODE_REPEAT_ONE:
                // Next, prev and the end of a song all replay the current one.
                return currentIndex;
            case MODE_LOOP:
                // The second modulo keeps the result in range: index 0, step -1, size 5 gives (-1
                // % 5 + 5) % 5 = 4.
                return ((currentIndex + step) % size + size) % size;
            default:
                int index = currentIndex + step;
                return index >= 0 && index < size ? index : -1;
        }
    }

    private void playAt(int index) {
        if (index < 0 || index >= playList.size()) {
            return;
        }
        // The index is set before loading, so a song that fails to load still becomes current.
        currentIndex = index;
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                playList.get(index).getId());
        try {
            player.reset();
            player.setDataSource(this, uri);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + uri, e);
        }
        Intent intent = new Intent(ACTION_MEDIA_CHANGE);
        // This is the index in the play list, not a MediaStore id.
        intent.putExtra("position", index);
        sendBroadcast(intent);
    }
}
