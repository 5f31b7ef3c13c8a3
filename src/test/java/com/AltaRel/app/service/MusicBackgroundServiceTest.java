/*
 * Runs MusicBackgroundService under Robolectric over three tracks, with content URIs built from
 * ids 1 to 3 and registered with ShadowMediaPlayer as five minutes long. Advancing the main
 * looper's clock makes each track finish on schedule. setUp registers the media info before the
 * service is created and given the list. Each test then calls play() and steps time with tick to
 * see which track is current and whether playback has stopped.
 */
package com.AltaRel.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;

import com.AltaRel.sort.SortModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The play-mode and stop-timer rules at their edges, on a list of three 5-minute songs. */
@RunWith(RobolectricTestRunner.class)
public class MusicBackgroundServiceTest {
    /**
     * One minute in milliseconds; song lengths and timer waits are written as multiples of it.
     */
    static final int MINUTE = 60000;
    Application app = RuntimeEnvironment.getApplication();
    MusicBackgroundService service;

    @Before
    public void setUp() {
        ArrayList<SortModel> songs = new ArrayList<SortModel>();
        for (long id = 1; id <= 3; id++) {
            // A preparation delay of zero means a track starts at once and completes exactly five
            // looper minutes later.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)),
                    new ShadowMediaPlayer.MediaInfo(5 * MINUTE, 0));
            SortModel song = new SortModel();
            song.setId(id);
            songs.add(song);
        }
        service = Robolectric.setupService(MusicBackgroundService.class);
        service.setPlayList(songs);
    }

    /**
     * Runs the main-looper tasks due within ms of looper time, which is where track completions
     * and the stop timer fire.
     */
    static void tick(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void listEndsFollowPlayMode() {
        service.play();
        service.prev(); // in order: nothing before the first song, it goes on
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Songs 0 and 1 take five minutes each, so the extra second lands one second into song 2.
        tick(10 * MINUTE + 1000); // two songs end, the next ones follow
        assertEquals(2, service.getCurrentIndex());
        service.next(); // in order: nothing after the last, the music stops
        assertEquals(2, service.getCurrentIndex());
        assertFalse(service.isPlaying());

        service.setPlayModel(MusicBackgroundService.MODE_LOOP);
        service.next();
        assertEquals(0, service.getCurrentIndex());
        service.prev();
        assertEquals(2, service.getCurrentIndex());

        service.setPlayModel(MusicBackgroundService.MODE_REPEAT_ONE);
        // Five minutes and a second is enough for song 2 to end once; in repeat-one the index
        // stays 2 and playback goes on.
        tick(5 * MINUTE + 1000); // the song ends and starts again
        assertEquals(2, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        // A second service instance reads back MODE_REPEAT_ONE, so the chosen mode is kept beyond
        // one service object.
        assertEquals(MusicBackgroundService.MODE_REPEAT_ONE,
                Robolectric.setupService(MusicBackgroundService.class).getPlayModel());
    }

    @Test
    public void stopTimerRunsOnlyInSleepModeAndEndsIt() {
        service.play();
        service.startStopTimer(1);
        tick(MINUTE + 1000);
        assertTrue(service.isPlaying()); // not in sleep mode

        service.setSleepMode(true);
        service.startStopTimer(2);
        service.startStopTimer(1); // restarts: only the newest time counts
        // The 2-minute timer was replaced, so one minute and a second is enough for playback to
        // stop.
        tick(MINUTE + 1000);
        assertFalse(service.isPlaying());
        // The newest broadcast the app has sent is the sleep-switch refresh.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(MusicBackgroundService.ACTION_SLEEP_SWITCH_REFRESH, last.getAction());

        service.play();
        service.startStopTimer(1); // sleep mode ended with the timer
        // Two minutes is well past the 1-minute timer, yet playback goes on.
        tick(2 * MINUTE);
        assertTrue(service.isPlaying());
    }
}
