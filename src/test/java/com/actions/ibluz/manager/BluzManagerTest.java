/*
 * Exercises BluzManager against SpeakerStandIn, a scripted speaker whose fields (mode, volume,
 * songs, alarms, radio channels) the tests set and whose replies are handled on the Robolectric
 * main looper. open() builds the manager and lets its startup reads finish; poll() advances the
 * clock so one status poll goes out and is answered; settle() repeats until the link is quiet and
 * the main looper is idle. Every listener writes a string into log, and take() returns and clears
 * them, so each assertion sees only what happened since the last take. The feature tests take
 * music, alarm, radio and aux managers from the manager and check both the callbacks and the state
 * left in dev.
 */
package com.actions.ibluz.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actions.ibluz.manager.BluzManagerData.*;
import com.actions.ibluz.standin.SpeakerStandIn;
import com.actions.ibluz.standin.SpeakerStandIn.Alarm;
import com.actions.ibluz.standin.SpeakerStandIn.Item;
import com.actions.ibluz.standin.SpeakerStandIn.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Runs BluzManager as a caller does, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluzManagerTest {
    /**
     * Holds the speaker's state; tests change its fields between polls to stand for changes made
     * on the device.
     */
    private final SpeakerStandIn dev = new SpeakerStandIn();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final List<String> log = new ArrayList<String>();
    /**
     * A single slot, so the anonymous message listener can hand out the dialog callback it
     * receives; a captured local would have to be final.
     */
    private final CallbackListener[] dialog = new CallbackListener[1];
    private BluzManager manager;

    /** Until the link is quiet and the main thread has nothing left to do now. */
    private void settle() throws InterruptedException {
        // Handling a reply on the main thread may send a new request, so the quiet link and the
        // idle looper are checked again until both hold at once.
        while (true) {
            dev.awaitQuiet();
            if (main.isIdle()) {
                return;
            }
            main.idle();
        }
    }

    private void poll() throws InterruptedException {
        // 400 ms of clock is enough for the manager's next status poll to go out; settle then
        // handles its reply.
        main.idleFor(Duration.ofMillis(400));
        settle();
    }

    private List<String> take() {
        // Copies before clearing, so later callbacks do not change the returned list.
        List<String> taken = new ArrayList<String>(log);
        log.clear();
        return taken;
    }

    private void open() throws InterruptedException {
        // The third argument is the ready callback, which the tests expect to log ready exactly
        // once.
        manager = new BluzManager(RuntimeEnvironment.getApplication(), dev, () -> log.add("ready"));
        // The first 100 ms of clock let the startup requests go out before waiting on their
        // replies.
        main.idleFor(Duration.ofMillis(100));
        settle();
    }

    private void listenGlobal() {
        // Each listener logs its callback as a short string, in arrival order, so tests compare
        // exact sequences.
        manager.setOnGlobalUIChangedListener(new OnGlobalUIChangedListener() {
            public void onVolumeChanged(int volume, boolean mute) { log.add("volume " + volume + " " + mute); }
            public void onBatteryChanged(int level, boolean charging) { log.add("battery " + level + " " + charging); }
            public void onEQChanged(int eq) { log.add("eq " + eq); }
            public void onModeChanged(int mode) { log.add("mode " + mode); }
        });
        manager.setOnDAEChangedListener(new OnDAEChangedListener() {
            public void onDAEModeChanged(int mode) { log.add("dae " + mode); }
            public void onDAEOptionChanged(int option) { log.add("option " + option); }
        });
        manager.setOnHotplugChangedListener(new OnHotplugChangedListener() {
            public void onCardChanged(boolean in) { log.add("card " + in); }
            public void onUhostChanged(boolean in) { log.add("uhost " + in); }
            public void onLineinChanged(boolean in) { log.add("linein " + in); }
        });
        manager.setOnMessageListener(new OnMessageListener() {
            public void onDialog(int type, int id, CallbackListener callback) { log.add("dialog " + type + " " + id); dialog[0] = callback; }
            public void onToast(int id) { log.add("toast " + id); }
            public void onCancel() { log.add("cancel"); }
        });
    }

    @Test
    public void openingReadsFeaturesAndFoldersSignalsReadyOnceAndPolls() throws Exception {
        dev.mode = 1;
        dev.volume = 9;
        dev.folders.add(new Item(1, "音乐"));
        dev.folders.add(new Item(3, "Stories"));
        // Sets bit 31 of the feature flags, checked below with isFeatureSupport(31).
        dev.features |= 0x80000000;
        open();
        assertEquals(Arrays.asList("ready"), take());
        assertTrue(manager.isFeatureSupport(4));
        assertTrue(manager.isFeatureSupport(31));
        assertFalse(manager.isFeatureSupport(40)); // flags2 is 0
        assertFalse(manager.isFeatureSupport(0)); // set in the defaults, not by the device
        List<FolderEntry> folders = manager.getMusicFolderList();
        assertEquals(2, folders.size());
        // Folder values count up from 16 in list order, while modeCommand is 0x100 plus the item's
        // id: item 1 gives 16 and 0x101, item 3 gives 17 and 0x103.
        assertEquals(16, folders.get(0).value);
        assertEquals(0x101, folders.get(0).modeCommand);
        assertEquals("音乐", folders.get(0).name);
        assertEquals(17, folders.get(1).value);
        assertEquals(0x103, folders.get(1).modeCommand);
        listenGlobal();
        poll();
        // Two polls after the listeners are set; the ready callback is not called again.
        poll();
        List<String> heard = take();
        assertTrue(heard.contains("volume 9 false"));
        assertFalse(heard.contains("ready"));
    }

    @Test
    public void foldersAreNotReadWithoutFeature4() throws Exception {
        // 0x1F000000 sets bits 24 to 28 only, so bit 4 is clear and the folder list is never
        // requested.
        dev.features = 0x1F000000;
        dev.folders.add(new Item(1, "Music"));
        open();
        assertEquals(Arrays.asList("ready"), take());
        assertTrue(manager.getMusicFolderList().isEmpty());
    }

    @Test
    public void pollingReportsOnlyChangesAndAnswersMessages() throws Exception {
        dev.mode = 1;
        dev.volume = 12;
        dev.battery = 80;
        dev.charging = 1;
        dev.eq = 2;
        open();
        listenGlobal();
        take();
        poll();
        // The first poll with listeners set reports every value once, since none has been reported
        // to them yet; charging 1 prints as true.
        assertEquals(Arrays.asList("volume 12 false", "battery 80 true", "eq 2", "dae 0", "option 0", "mode 1",
                "card false", "uhost false", "linein false"), take());
        poll();
        // Values that have not changed are not reported again.
        assertEquals(Arrays.asList(), take());
        // Volume, mute and the DAE option change through the manager; battery, charging and
        // line-in change on the device.
        manager.setVolume(20);
        manager.switchMute();
        manager.setDAEOption(1);
        dev.battery = 60;
        dev.charging = 0;
        dev.lineIn = 1;
        poll();
        // Only the changed values come back, and switchMute turns mute true.
        assertEquals(Arrays.asList("volume 20 true", "battery 60 false", "option 1", "linein true"), take());
        dev.card = 1;
        poll();
        assertEquals(Arrays.asList("card true"), take());
        poll(); // an inserted card reports the active mode again, once
        assertEquals(Arrays.asList("mode 1"), take());
        // Message type 1 shows a dialog with the given type and id.
        dev.message(1, 4, 9);
        poll();
        assertEquals(Arrays.asList("dialog 4 9"), take());
        // onNegative answers 1; onPositive answers 0 and onReceive passes 55 as progress, both
        // checked on dev below.
        dialog[0].onNegative();
        settle();
        assertEquals(1, dev.dialogAnswer);
        dialog[0].onPositive();
        dialog[0].onReceive(55);
        settle();
        assertEquals(0, dev.dialogAnswer);
        assertEquals(55, dev.dialogProgress);
        // Type 2 gives a toast with its id and type 5 a cancel; the extra poll lets the cancel
        // arrive.
        dev.message(2, 0, 7);
        poll();
        dev.message(5, 0, 0);
        poll();
        poll();
        assertEquals(Arrays.asList("toast 7", "cancel"), take());
    }

    @Test
    public void twentyFiveUnansweredPollsDisconnectAndAnAnswerStartsTheCountAgain() throws Exception {
        open();
        poll();
        dev.silent = true;
        // Each unanswered poll takes 1400 ms of clock to time out, and 20 of them stay under the
        // limit.
        main.idleFor(Duration.ofMillis(20 * 1400)); // 20 polls time out
        dev.awaitQuiet();
        dev.silent = false;
        // One answered poll restarts the count, so the 25 that follow are counted from zero.
        poll();
        dev.silent = true;
        main.idleFor(Duration.ofMillis(25 * 1400 + 700)); // 25 more
        // At 25 × 1400 + 700 ms there is no disconnect yet; 1400 ms more brings exactly one, and
        // ten further seconds add none.
        assertEquals(0, dev.disconnects);
        main.idleFor(Duration.ofMillis(1400));
        assertEquals(1, dev.disconnects);
        main.idleFor(Duration.ofSeconds(10));
        assertEquals(1, dev.disconnects);
        // the dropped link ends the reader thread
        for (int i = 0; i < 200 && !readerFinished(); i++) {
            Thread.sleep(10);
        }
        // The reader thread ends on its own, so the loop above waits up to 200 × 10 ms of real
        // time for its log line.
        assertTrue(readerFinished());
    }

    private static boolean readerFinished() {
        // The reader thread's end shows only as the message it logs under the BluzTransceiver tag.
        return ShadowLog.getLogsForTag("BluzTransceiver").stream().anyMatch(l -> l.msg.equals("thread finish"));
    }

    private IMusicManager openMusic() throws Exception {
        dev.mode = 1;
        // Songs are numbered from 1 in list order: dev.song = 2 is 二.flac, the second entry.
        dev.songs.add(new Song(0, "一.mp3", "Eins", "Ärzte", "A1", "Rock", null, 180000));
        dev.songs.add(new Song(3, "二.flac", "Zwei 二", "Bjørk", "A2", "Pop", "[00:01]two", 200000));
        dev.songs.add(new Song(1, "three.wma", "Three", "C", "A3", "Jazz", "[00:02]three", 240000));
        dev.song = 2;
        dev.playing = true;
        dev.charsets = new int[] {0, 1, 2, 3, 9}; // 9 is no charset: UTF-8
        open();
        poll(); // the mode is known before the music manager is taken
        // music ready is logged only after the current song's entry, on the second poll in the
        // test below.
        IMusicManager music = manager.getMusicManager(() -> log.add("music ready"));
        music.setOnMusicEntryChangedListener(e -> log.add(e.index + " " + e.mimeType + " " + e.name + "|" + e.title
                + "|" + e.artist + "|" + e.album + "|" + e.genre + " " + e.lyric));
        music.setOnMusicUIChangedListener(new OnMusicUIChangedListener() {
            public void onStateChanged(int state) { log.add("state " + state); }
            public void onLoopChanged(int loop) { log.add("loop " + loop); }
        });
        take();
        return music;
    }

    @Test
    public void musicManagerReadiesOnTheCurrentSongPagesAndControlsPlayback() throws Exception {
        IMusicManager music = openMusic();
        poll();
        assertEquals(Arrays.asList("state 1", "loop 0"), take());
        poll();
        // The current entry prints FLAC for the .flac name and true because the song has a lyric;
        // music ready follows it.
        assertEquals(Arrays.asList("2 FLAC 二.flac|Zwei 二|Bjørk|A2|Pop true", "music ready"), take());
        assertEquals(3, music.getPListSize());
        assertEquals(200000, music.getDuration());
        // the second page's key sorts first; each reply goes to its own request
        music.getPList(2, 2, list -> { for (PListEntry e : list) log.add(e.index + " " + e.mimeType + " " + e.name + "|" + e.title + "|" + e.artist + "|" + e.album + "|" + e.genre); });
        music.getPList(1, 1, list -> { for (PListEntry e : list) log.add("first " + e.index + " " + e.name + "|" + e.artist); });
        settle();
        // Page (2,2) returns indices 2 and 3 and page (1,1) returns index 1, each to its own
        // callback.
        assertEquals(Arrays.asList("2 FLAC 二.flac|Zwei 二|Bjørk|A2|Pop", "3 WMA three.wma|Three|C|A3|Jazz", "first 1 一.mp3|Ärzte"), take());
        music.getLyric(lyric -> log.add(new String(lyric, UTF_8)));
        settle();
        // The lyric of the current song, 二.flac, arrives as bytes and is decoded as UTF-8.
        assertEquals(Arrays.asList("[00:01]two"), take());
        music.pause();
        settle();
        poll();
        music.play();
        settle();
        poll();
        // pause reports state 2 and play reports state 1, each on the poll after its command.
        assertEquals(Arrays.asList("state 2", "state 1"), take());
        music.select(3);
        settle();
        poll();
        music.previous();
        settle();
        poll();
        music.setLoopMode(2);
        settle();
        poll();
        // select(3) and previous each report the new current entry, and the loop mode change
        // reports loop 2.
        assertEquals(Arrays.asList("3 WMA three.wma|Three|C|A3|Jazz true", "2 FLAC 二.flac|Zwei 二|Bjørk|A2|Pop true", "loop 2"), take());
    }

    @Test
    public void aPageInFlightWhenTheModeChangesIsDroppedAndANewManagerPages() throws Exception {
        IMusicManager music = openMusic();
        poll();
        poll();
        take();
        dev.mode = 2;
        main.idleFor(Duration.ofMillis(400)); // the poll that brings the new mode goes out first
        music.getPList(1, 1, list -> log.add("old page"));
        settle();
        // The page requested by the manager taken under the old mode gets no callback.
        assertEquals(Arrays.asList(), take());
        // A manager taken after the mode change serves pages again; its first entry is 一.mp3.
        manager.getMusicManager(() -> { }).getPList(1, 1, list -> log.add("page " + list.get(0).name));
        settle();
        assertEquals(Arrays.asList("page 一.mp3"), take());
    }

    @Test
    public void lyricOfASongTheManagerDoesNotKnowAsCurrentIsDropped() throws Exception {
        IMusicManager music = openMusic();
        poll();
        poll();
        take();
        dev.song = 3; // changed on the speaker, not yet polled
        music.getLyric(lyric -> log.add(new String(lyric, UTF_8)));
        settle();
        // The manager still holds song 2 as current, so the lyric reply for song 3 is not
        // delivered.
        assertEquals(Arrays.asList(), take());
        poll();
        music.getLyric(lyric -> log.add(new String(lyric, UTF_8)));
        settle();
        // Once the poll reports song 3 as current, its entry is logged and its lyric comes
        // through.
        assertEquals(Arrays.asList("3 WMA three.wma|Three|C|A3|Jazz true", "[00:02]three"), take());
    }

    @Test
    public void alarmManagerLoadsSetsRemovesSnoozesAndTurnsOff() throws Exception {
        Alarm work = new Alarm();
        work.id = 1;
        work.title = "Work";
        work.on = 1;
        work.hour = 7;
        work.minute = 30;
        // 0x1F sets the low five day bits, read back below as the first five repeat flags true.
        work.days = 0x1F;
        work.ringType = 1;
        work.ringId = 2;
        dev.alarms.add(work);
        dev.rings.add(new Item(0, "Bell"));
        dev.rings.add(new Item(0, "Birds"));
        dev.rings.add(new Item(1, "雨"));
        dev.ringFolders.add(new Item(1, "Rings"));
        open();
        poll();
        IAlarmManager alarms = manager.getAlarmManager(() -> log.add("alarms ready"));
        alarms.setOnAlarmUIChangedListener(state -> log.add("alarm " + state));
        take();
        settle();
        assertEquals(Arrays.asList("alarms ready"), take());
        AlarmEntry loaded = alarms.getList().get(0);
        assertEquals("1 Work true 7:30 [true, true, true, true, true, false, false] 1/2", text(loaded));
        List<RingEntry> rings = alarms.getRingList();
        // Ring ids count from 1 within each source: the two source-0 rings get 0/1 and 0/2, and
        // the source-1 ring gets 1/1.
        assertEquals(Arrays.asList("0/1 Bell", "0/2 Birds", "1/1 雨"), Arrays.asList(rings.get(0).source + "/" + rings.get(0).id + " " + rings.get(0).name,
                rings.get(1).source + "/" + rings.get(1).id + " " + rings.get(1).name, rings.get(2).source + "/" + rings.get(2).id + " " + rings.get(2).name));
        assertEquals("Rings", alarms.getRingFolderList().get(0).name);

        AlarmEntry gym = new AlarmEntry();
        gym.index = 2;
        gym.title = "Gym";
        gym.state = true;
        gym.hour = 18;
        gym.minute = 5;
        // Days 0 and 2 set encode as 1 + 4 = 5 in the stored alarm.
        gym.repeat[0] = gym.repeat[2] = true;
        gym.ringId = 1;
        alarms.set(gym);
        alarms.remove(loaded);
        settle();
        assertEquals(1, alarms.getList().size());
        // set added Gym and remove dropped Work, both in the manager's list and on dev.
        assertEquals(1, dev.alarms.size());
        Alarm stored = dev.alarms.get(0);
        assertEquals("2 Gym 1 18:5 5", stored.id + " " + stored.title + " " + stored.on + " " + stored.hour + ":" + stored.minute + " " + stored.days);
        dev.alarmState = 1;
        poll();
        alarms.snooze();
        settle();
        poll();
        alarms.off();
        settle();
        poll();
        // Alarm state 1 is reported from the device; snooze reports 2 and off reports 0.
        assertEquals(Arrays.asList("alarm 1", "alarm 2", "alarm 0"), take());
        alarms.removeAll();
        settle();
        assertTrue(alarms.getList().isEmpty());
        assertTrue(dev.alarms.isEmpty());

        dev.alarms.add(work); // a mode change drops the manager: the next one loads again
        manager.setMode(2);
        settle();
        poll();
        IAlarmManager again = manager.getAlarmManager(() -> log.add("alarms ready"));
        settle();
        // The mode change dropped the old manager, so this one is new and loads Work from dev
        // again.
        assertNotSame(alarms, again);
        assertEquals("1 Work true 7:30 [true, true, true, true, true, false, false] 1/2", text(again.getList().get(0)));
    }

    private static String text(AlarmEntry a) {
        // The seven repeat days print as booleans, and the ring as type/id.
        return a.index + " " + a.title + " " + a.state + " " + a.hour + ":" + a.minute + " " + Arrays.toString(a.repeat) + " " + a.ringType + "/" + a.ringId;
    }

    private static String channels(List<RadioEntry> list) {
        StringBuilder b = new StringBuilder();
        for (RadioEntry e : list) {
            b.append(e.channel).append(' ');
        }
        // Channels joined by spaces, with the final space trimmed.
        return b.toString().trim();
    }

    @Test
    public void radioScansSelectsAndChangesBandAuxMutes() throws Exception {
        dev.mode = 4;
        dev.channel = 87500;
        // channels is the saved list for each band, and stations is what a scan of band 0 finds.
        dev.channels.put(0, Arrays.asList(87500, 91000));
        dev.stations.put(0, Arrays.asList(87500, 91000, 99100));
        dev.channels.put(1, Arrays.asList(531, 999));
        open();
        poll();
        IRadioManager radio = manager.getRadioManager(() -> log.add("radio ready"));
        radio.setOnRadioUIChangedListener(new OnRadioUIChangedListener() {
            public void onStateChanged(int state) { log.add("state " + state); }
            public void onChannelChanged(int channel) { log.add("channel " + channel); }
            public void onBandChanged(int band) { log.add("band " + band); }
        });
        take();
        settle();
        assertEquals("87500 91000", channels(radio.getList()));
        poll();
        // radio ready comes first, then the poll reports band, channel and state.
        assertEquals(Arrays.asList("radio ready", "band 0", "channel 87500", "state 1"), take());
        radio.scan(list -> log.add("found " + channels(list)));
        settle();
        poll();
        poll();
        // A scan reports state 3 while running and 1 when done, and then the scan callback gets
        // all three stations.
        assertEquals(Arrays.asList("state 3", "state 1", "found 87500 91000 99100"), take());
        radio.select(99100);
        radio.switchMute();
        settle();
        poll();
        // Selecting reports the new channel, and switchMute then reports state 2.
        assertEquals(Arrays.asList("channel 99100", "state 2"), take());
        assertEquals(99100, radio.getCurrentChannel());
        radio.setBand(1);
        settle();
        assertEquals("531 999", channels(radio.getList()));
        poll();
        // Band 1 loads its own saved list, and the channel moves to its first entry, 531.
        assertEquals(Arrays.asList("band 1", "channel 531"), take());

        manager.setMode(3);
        settle();
        poll();
        IAuxManager aux = manager.getAuxManager(() -> log.add("aux ready"));
        aux.setOnAuxUIChangedListener(state -> log.add("aux " + state));
        settle();
        poll();
        aux.mute();
        settle();
        poll();
        // aux ready, then aux 1 from the poll and aux 2 after mute.
        assertEquals(Arrays.asList("aux ready", "aux 1", "aux 2"), take());
    }

    @Test
    public void commandsReachTheDeviceAndLongOrStreamedPayloadsGoInSegments() throws Exception {
        open();
        take();
        manager.setOnCustomCommandListener((what, arg1, arg2, data) -> log.add(Integer.toHexString(what) + " " + arg1 + " " + arg2 + " " + Arrays.toString(data)));
        // The key is built from 3 and 0x90; when the device sends the command back, the listener
        // prints its what value in hex as 4190.
        int key = BluzManager.buildKey(3, 0x90);
        manager.sendCustomCommand(key, 7, 8, new byte[] {1, 2, 3, 4});
        settle();
        assertEquals(Arrays.asList("4190 7 8 [1, 2, 3, 4]"), take());
        // Transfer mode 1 around the send does not change what arrives.
        manager.setTransferMode(1);
        manager.sendCustomCommand(key, 5, 6, new byte[] {9, 9, 9, 9});
        manager.setTransferMode(0);
        settle();
        assertEquals(Arrays.asList("4190 5 6 [9, 9, 9, 9]"), take());
        byte[] big = new byte[3403];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        manager.sendCustomCommand(key, 1, 2, big);
        settle();
        // 18 segments, their sequence numbers modulo 16; frames are padded to four bytes, so the
        // 3403 bytes arrive with one zero
        assertEquals(Arrays.asList("4190 1 2 " + Arrays.toString(Arrays.copyOf(big, 3404))), take());

        // Settings sent back to back under transfer mode 1 all reach dev, and each is checked
        // below.
        manager.setTransferMode(1);
        manager.setMode(4);
        manager.setEQMode(5);
        manager.setEQParam(new int[] {1, -2, 3, -4, 5, -6, 7});
        manager.setVolume(17);
        manager.switchMute();
        manager.setSystemTime();
        manager.setTransferMode(0);
        settle();
        assertEquals(4, dev.mode);
        assertEquals(5, dev.eq);
        assertArrayEquals(new int[] {1, -2, 3, -4, 5, -6, 7}, dev.eqParam);
        assertEquals(17, dev.volume);
        assertEquals(1, dev.muted);
        Calendar now = Calendar.getInstance();
        // The time string is checked only down to the hour.
        assertTrue(dev.time.startsWith(String.format("%04d-%02d-%02d %02d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY))));
    }
}
