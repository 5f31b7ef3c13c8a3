/*
 * Robolectric tests run the BTMusicLight music tab against a content provider registered under
 * MediaStore's "media" authority, which returns the SONGS rows, while ShadowMediaPlayer reports a
 * 20-minute track for each song URI. setUp has to register the provider, the media info and the
 * service binding before any activity is built. That way the page binds to the same
 * MusicBackgroundService instance the assertions read. openMusic then polls until the loader has
 * given the list an adapter. The tests cover sort order, side-bar jumps, buttons and broadcasts,
 * play mode, the sleep timer, stopping with the page, and a failed device link. Whatever a test
 * changes in AppConfig it resets in a finally block.
 */
package com.AltaRel.app.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.app.service.MusicBackgroundService;
import com.AltaRel.application.R;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.SppLink;
import com.AltaRel.config.AppConfig;
import com.AltaRel.sort.SideBar;
import com.AltaRel.sort.SortAdapter;
import com.AltaRel.sort.SortComparator;
import com.AltaRel.sort.SortModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * The music tab over a MediaStore stand-in of 9 rows (2 without a title, 1 a ringtone that a music
 * selection leaves out) and the played service.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {
    /**
     * Each row is an id and a title. Rows 3 and 7 have an empty or null title and do not appear in
     * the sorted list below. A third element marks a row that Media skips when the selection asks
     * for music only.
     */
    static final Object[][] SONGS = {{1L, "Yesterday"}, {2L, "月亮代表我的心"}, {3L, ""}, {4L, "Bohemian"},
            {5L, "9 Crimes"}, {6L, "爱你"}, {7L, null}, {8L, "Lemon"}, {9L, "Alarm", "not music"}};
    /**
     * One minute in milliseconds. The tracks are 20 * MINUTE = 1,200,000 ms long, and the timers
     * below count in the same unit.
     */
    static final int MINUTE = 60000;

    /** MediaStore's audio table: answers any query with SONGS in the asked columns. */
    public static class Media extends ContentProvider {
        /**
         * Returning true marks the provider as loaded so queries reach it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            for (Object[] song : SONGS) {
                if (song.length > 2 && s != null && s.contains("is_music=1")) continue;
                MatrixCursor.RowBuilder row = c.newRow();
                for (String col : cols) row.add(col.equals("_id") ? song[0] : col.equals("title") ? song[1] : "x");
            }
            return c;
        }
        /**
         * Only queries matter here: the other operations change nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Application app = RuntimeEnvironment.getApplication();
    Device device;
    MusicBackgroundService service;
    ActivityController<BTMusicLight> controller;
    View page;
    ListView list;

    /**
     * The player is keyed by content URI, so each song id's URI is given a 20-minute duration with
     * no preparation delay. Binding the service's own binder makes every bindService from the app
     * reach this one instance.
     */
    @Before
    public void setUp() {
        device = SppLink.freshDevice();
        Robolectric.buildContentProvider(Media.class).create("media");
        for (Object[] song : SONGS) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) song[0]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(20 * MINUTE, 0));
        }
        service = Robolectric.setupService(MusicBackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicBackgroundService.class), service.onBind(null));
    }

    /** Starts the app, opens the music tab and waits for the loader's list. */
    void openMusic() throws InterruptedException {
        controller = Robolectric.buildActivity(BTMusicLight.class).setup();
        controller.get().findViewById(R.id.tab_music).performClick();
        SppLink.idle();
        page = controller.get().getLocalFragmentManager().findFragment("tag.music").getView();
        list = page.findViewById(R.id.music_list);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            SppLink.idle();
        }
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, so delayed play,
     * pause and timer work happens without real waiting.
     */
    static void tick(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The id of the current song as text, taken from the last path segment of the player's source
     * URI, e.g. ".../media/6" gives "6".
     */
    String playing() {
        return shadowOf(MusicBackgroundService.player).getSourceUri().getLastPathSegment();
    }

    @Test
    public void listsSongsByPinyinLetterAndSideBarJumps() throws Exception {
        openMusic();
        SortAdapter adapter = (SortAdapter) list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.append(adapter.getModel(i).getSortLetter()).append(adapter.getModel(i).getId()).append(' ');
        }
        // Ids 3 and 7 (no title) and 9 (skipped by the music-only selection) are missing, which
        // leaves six rows. Letters run A to Z, ids 1 and 2 share Y in their id order, and "9
        // Crimes" falls under "#" after the letters.
        assertEquals("A6 B4 L8 Y1 Y2 #5 ", rows.toString());

        SideBar bar = page.findViewById(R.id.sidrbar);
        // The touch lands in the middle of slot 24 of the bar, whose height is split evenly over
        // LETTERS. The jump goes to list position 3, the first Y row (Y1).
        float y = (24 + 0.5f) * bar.getHeight() / SideBar.LETTERS.length; // "Y"
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        SppLink.idle();
        assertEquals(3, list.getFirstVisiblePosition());
    }

    @Test
    public void songsSharingASortLetterKeepTheirOrder() {
        java.util.List<SortModel> songs = new java.util.ArrayList<>();
        for (String letter : "# A # B #".split(" ")) {
            SortModel song = new SortModel();
            song.setId(songs.size());
            song.setSortLetter(letter);
            songs.add(song);
        }
        java.util.Collections.sort(songs, new SortComparator());
        StringBuilder ids = new StringBuilder();
        for (SortModel song : songs) {
            ids.append(song.getId());
        }
        assertEquals("13024", ids.toString());
    }

    @Test
    public void controlsDriveServiceAndPageFollowsIt() throws Exception {
        openMusic();
        View play = page.findViewById(R.id.play), pause = page.findViewById(R.id.pause);
        SeekBar bar = page.findViewById(R.id.seekBar);
        // Play starts at the top row, id 6. next moves to row 1 (id 4) and prev back to id 6, so
        // both follow list order.
        play.performClick();
        tick(1000);
        assertEquals("6", playing());
        assertEquals(View.VISIBLE, pause.getVisibility());
        page.findViewById(R.id.next).performClick();
        assertEquals("4", playing());
        page.findViewById(R.id.prev).performClick();
        assertEquals("6", playing());

        // Position 5 is the last row, "#5".
        list.performItemClick(null, 5, 5);
        assertEquals("5", playing());
        SppLink.idle();
        assertEquals(4, list.getFirstVisiblePosition()); // the media change broadcast scrolled to 5
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        // A seek is applied only at onStopTrackingTouch. The assertion expects progress 5000 to
        // land at 10 of the 20 minutes, half the bar.
        bar.setProgress(5000);
        seek.onStopTrackingTouch(bar);
        SppLink.idle();
        assertEquals(10 * MINUTE, service.getCurrentPosition());

        pause.performClick();
        tick(1000);
        assertFalse(service.isPlaying());
        // The bar keeps its last progress after a pause.
        assertEquals(5000, bar.getProgress());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.INVISIBLE, pause.getVisibility());

        // The broadcasts reach the same service. From row 5, prev goes to row 4 (id 2) and next
        // returns to row 5 (id 5).
        app.sendBroadcast(new Intent("music.action.play.pause"));
        SppLink.idle();
        assertTrue(service.isPlaying());
        app.sendBroadcast(new Intent("music.action.prev"));
        SppLink.idle();
        assertEquals("2", playing());
        app.sendBroadcast(new Intent("music.action.next"));
        SppLink.idle();
        assertEquals("5", playing());
    }

    @Test
    public void playModeCyclesIsKeptAndGuidesNext() throws Exception {
        openMusic();
        View mode = page.findViewById(R.id.play_model);
        // The codes each click stores in the "playModel" preference, in click order.
        int[] modes = {23333, 758258, 123321, 123123};
        for (int m : modes) {
            mode.performClick();
            assertEquals(m, app.getSharedPreferences("playModelSetting", 0).getInt("playModel", 0));
        }
        // Two more clicks after the fourth code lead to the mode marked on the next line. In it,
        // next() keeps song 5. One more click gives loop, where next() from the last row wraps to
        // the first row, id 6.
        mode.performClick();
        mode.performClick(); // repeat one
        list.performItemClick(null, 5, 5);
        service.next();
        assertEquals("5", playing());
        mode.performClick(); // loop
        service.next();
        assertEquals("6", playing());

        // The stored mode has to survive a full teardown; reopening must draw the loop icon from
        // the preference.
        controller.pause().stop().destroy();
        openMusic();
        assertEquals(R.drawable.play_mode_loop,
                shadowOf(page.findViewById(R.id.play_model).getBackground()).getCreatedFromResId());
    }

    @Test
    public void sleepTimerStopsMusicAndSwitchOffCancelsIt() throws Exception {
        openMusic();
        list.performItemClick(null, 0, 0);
        controller.get().findViewById(R.id.tab_settings).performClick();
        SppLink.idle();
        LocalFragmentManager fm = controller.get().getLocalFragmentManager();
        fm.findFragment("tag.setting.list").getView().findViewById(R.id.layout_sleep_mode).performClick();
        SppLink.idle();
        View sleep = fm.findFragment("tag.setting.sleepmode").getView();
        com.AltaRel.bt.view.Switch on = sleep.findViewById(R.id.turn);
        on.setChecked(true);
        sleep.findViewById(R.id.layout_down_time).performClick();
        SppLink.idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.time_list)).performItemClick(null, 0, 0); // 10 min
        SppLink.idle();
        tick(10 * MINUTE - 100);
        assertTrue(service.isPlaying());
        tick(200);
        assertFalse(service.isPlaying());
        assertFalse(on.isChecked());

        // Turning the switch off again cancels the timer: 11 minutes later music still plays.
        service.play();
        on.setChecked(true);
        on.setChecked(false);
        tick(11 * MINUTE);
        assertTrue(service.isPlaying());
    }

    @Test
    public void musicPausesWhenPageStopsUnlessScreenState() throws Exception {
        openMusic();
        page.findViewById(R.id.play).performClick();
        // With ScreenState true, stopping the page leaves music playing. The flag is static, so
        // finally resets it for the next part and for other tests.
        AppConfig.ScreenState = true;
        try {
            controller.pause().stop();
            assertTrue(service.isPlaying());
        } finally {
            AppConfig.ScreenState = false;
        }
        controller.restart().resume().pause().stop();
        assertFalse(service.isPlaying());
    }

    @Test
    public void controlBroadcastsAndStopBeforeTheServiceConnectsDoNothing() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicBackgroundService.class));
        controller = Robolectric.buildActivity(BTMusicLight.class).setup();
        controller.get().findViewById(R.id.tab_music).performClick();
        SppLink.idle();
        for (String action : new String[]{"music.action.play.pause", "music.action.next", "music.action.prev"}) {
            app.sendBroadcast(new Intent(action));
        }
        SppLink.idle();
        controller.pause().stop();
        assertFalse(service.isPlaying());
    }

    @Test
    public void failedDeviceLinkPausesMusic() throws Exception {
        openMusic();
        page.findViewById(R.id.play).performClick();
        BluetoothDevice bd = SppLink.found("00:11:22:33:44:5A", "Smart-Bulb2", -40);
        SppLink.bond(bd, BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // no socket can be made
        device.getCommandManager().connect(bd);
        for (int i = 0; i < 500 && service.isPlaying(); i++) {
            Thread.sleep(10);
            SppLink.idle();
        }
        assertFalse(service.isPlaying());
    }
}
