/*
 * Manages one device connection through BluzClient. It asks the device for its feature bits and,
 * when bit 4 is set, for its folder list, then reports ready and starts a status poll. Each poll
 * reply is split into system, music, radio and aux parts that update cached fields and fire
 * listeners only when a value differs; listener setters reset those caches to -1 so the next poll
 * reports everything. The music, alarm, radio and aux managers are inner classes that share this
 * state and the protocol client, and they hand the single pending OnManagerReadyListener its
 * onReady: aux at once, the others after their first data reply. Polling runs on a Handler,
 * retries when a reply does not come, and disconnects the device after 25 retries in a row.
 */
package com.actions.ibluz.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.*;
import com.actions.ibluz.protocol.BluzClient;
import com.actions.ibluz.protocol.Messages;
import com.actions.ibluz.protocol.Messages.AlarmListener;
import com.actions.ibluz.protocol.Messages.AlarmSetting;
import com.actions.ibluz.protocol.Messages.CommandFrame;
import com.actions.ibluz.protocol.Messages.ConfigFrame;
import com.actions.ibluz.protocol.Messages.ConnectionParams;
import com.actions.ibluz.protocol.Messages.CounterInfo;
import com.actions.ibluz.protocol.Messages.CounterListener;
import com.actions.ibluz.protocol.Messages.DataBlock;
import com.actions.ibluz.protocol.Messages.DataBlockListener;
import com.actions.ibluz.protocol.Messages.DeviceInfo;
import com.actions.ibluz.protocol.Messages.DeviceInfoListener;
import com.actions.ibluz.protocol.Messages.MessageListener;
import com.actions.ibluz.protocol.Messages.ProfileInfo;
import com.actions.ibluz.protocol.Messages.ProfileListener;
import com.actions.ibluz.protocol.Messages.RawDataListener;
import com.actions.ibluz.protocol.Messages.RecordInfo;
import com.actions.ibluz.protocol.Messages.RecordListener;
import com.actions.ibluz.protocol.Messages.ResponseListener;
import com.actions.ibluz.protocol.Messages.ResultInfo;
import com.actions.ibluz.protocol.Messages.StatusInfo;
import com.actions.ibluz.protocol.Messages.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BluzManager implements IBluzManager, IGlobalManager {
    private static final String TAG = "BluzManager";

    /**
     * Indexed by a block's or record's kind through mimeTypeAt; an index outside the seven entries
     * gives null, and several indices share the same name.
     */
    private static String[] MIME_TYPES = {
            "MP3",
            "WMA",
            "WAV",
            "FLAC",
            "APE",
            "MP3",
            "MP3",
    };
    /**
     * Indexed by a name's charset byte through charsetAt; indices outside 0 to 3 fall back to
     * UTF-8, the same charset the one-argument decodeString uses.
     */
    private static String[] CHARSETS = {
            "GBK",
            "UTF-16LE",
            "UTF-16BE",
            "UTF-8",
    };

    private IBluzDevice device;
    private BluzClient protocol;

    /**
     * Cached device state from the last poll. Each update method compares the new value with these
     * and fires a listener only on a difference, so setting a field to -1 forces the next poll to
     * report it.
     */
    private int mode;
    private int volume;
    private int muted;
    private int batteryLevel;
    private int charging;
    private int cardStatus;
    private int uhostStatus;
    private int lineinStatus;
    private int eqMode;
    private int daeMode;
    private int daeOption;
    // music
    private int musicState;
    private int musicDuration;
    private int musicPosition;
    private int musicListSize;
    private int loopMode;
    private int songIndex;
    // alarm
    private int alarmState;
    // aux
    private int auxState;
    // radio
    private int radioState;
    private int radioBand;
    private int radioChannel;
    /**
     * Scan progress: scan sets 1, a poll with status 1 moves it to 2, and a later poll with status
     * 0 moves it to 3 and reloads the channel list.
     */
    private int radioScanState;

    private MusicManagerImpl musicManager;
    private AuxManagerImpl auxManager;
    private AlarmManagerImpl alarmManager;
    private RadioManagerImpl radioManager;
    private OnGlobalUIChangedListener globalUIListener = null;
    private OnDAEChangedListener daeListener = null;
    /**
     * Holds the one listener waiting for onReady. Each get…Manager method overwrites it and
     * notifyReady clears it after calling it, so a ready only reaches the latest caller.
     */
    private OnManagerReadyListener readyListener = null;
    private OnHotplugChangedListener hotplugListener = null;
    private OnMessageListener messageListener = null;
    private OnCustomCommandListener customCommandListener = null;

    /**
     * Filled by queryFolders and returned as is by getMusicFolderList, so callers see later
     * refills of the same list.
     */
    private ArrayList<FolderEntry> folderList = new ArrayList<FolderEntry>();
    /**
     * Counted down when the folder reply arrives. It is created inside the feature reply before
     * featureLatch is released, so waitForReady finds it whenever bit 4 is already set.
     */
    private CountDownLatch folderLatch = null;
    private CountDownLatch featureLatch = null;

    // 防止重复查询
    private boolean pollIdle = true;
    /**
     * Counts consecutive poll timeouts; each status reply resets it to 0.
     */
    private int pollFailCount = 0;

    // 标记是否前台
    private boolean foreground = true;

    // 收音机列表是否已加载
    private boolean radioListReady = false;

    // 轮询无响应时重试，超过次数后断开连接
    private Runnable pollTimeoutTask = new Runnable() {
        @Override
        public synchronized void run() {
            // pollIdle is false only while a status request is unanswered, so once a reply has
            // come this does nothing. The count is checked before it is incremented: counts 0 to
            // 24 each retry, giving 25 retries, and the 26th timeout in a row disconnects.
            if(!pollIdle) {
                if (pollFailCount < 25) {
                    Log.w(TAG, "poll no reponse");
                    // Resuming marks the poll idle and schedules the next one 400 ms out instead
                    // of waiting longer for the lost reply.
                    resumePolling();
                } else {
                    Log.w(TAG, "poll quit");
                    device.disconnect(null);
                }
                pollFailCount++;
            }
        }
    };

    // 在后台时不查询设备状态
    private Runnable pollTask = new Runnable() {
        @Override
        public synchronized void run() {
            // Skips while a request is outstanding or the app is in the background. Nothing here
            // reschedules a skipped poll; polling resumes through the timeout path or
            // setForeground(true).
            if (pollIdle && foreground) {
                // The timeout is armed before the request, so a reply that never comes still
                // restarts polling after 1 s.
                handler.removeCallbacks(pollTimeoutTask);
                handler.postDelayed(pollTimeoutTask, 1000);
                queryStatus();
            }
        }
    };


    /**
     * Bound to the looper of the thread that builds the manager. Message 258 delivers the pending
     * onReady on that thread, which is how managers that already hold their data report ready.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 258:
                    notifyReady();
                    break;
            }
        }
    };

    /**
     * Starts the feature query at once through init. The ready listener fires from waitForReady,
     * about 100 ms later at the earliest.
     */
    public BluzManager(Context context, IBluzDevice device, OnManagerReadyListener listener) {
        super();
        Log.v(TAG, "BluzManager create");
        this.device = device;
        this.readyListener = listener;
        init();
    }

    /**
     * Decodes the folder name with the charset picked by its charset index and keeps the raw type
     * in value; queryFolders later rewrites value.
     */
    private FolderEntry createFolderEntry(DeviceInfo info) {
        FolderEntry entry = new FolderEntry();
        entry.value = info.type;
        entry.name = decodeString(info.name, charsetAt(info.nameCharset));
        return entry;
    }

    /**
     * Removing first keeps at most one poll pending, so repeated calls move the next poll rather
     * than stacking several.
     */
    private void schedulePoll(int restMillis) {
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, restMillis);
    }

    private void updateAuxState(StatusInfo info) {
        if (info == null) {
            return;
        }

        // Status 2 maps to state 1 and any other status to 2. Because setOnAuxUIChangedListener
        // resets auxState to -1, the first poll after it always reports.
        int newState = 2;
        if (info.status == 2) {
            newState = 1;
        }
        if (auxState != newState) {
            auxState = newState;
            if (auxUIListener != null) {
                auxUIListener.onStateChanged(auxState);
            }
        }
    }

    private void updateStatus(SystemInfo info) {
        if (info == null) {
            return;
        }
        // Either volume or mute changing reports both, with mute as nonzero.
        if (volume != info.volume
                || muted != info.muted) {
            volume = info.volume;
            muted = info.muted;
            if (globalUIListener != null) {
                globalUIListener.onVolumeChanged(volume, muted != 0);
            }
        }

        // power
        if (batteryLevel != info.batteryLevel
                || charging != info.charging) {
            // Battery level and charging share one callback. Charging counts as true only for the
            // value 1, while mute counts as on for any nonzero value.
            batteryLevel = info.batteryLevel;
            charging = info.charging;
            if (globalUIListener != null) {
                globalUIListener.onBatteryChanged(batteryLevel, charging == 1);
            }
        }

        // eq
        if (eqMode != info.eqMode) {
            eqMode = info.eqMode;
            if (globalUIListener != null) {
                globalUIListener.onEQChanged(eqMode);
            }
        }

        // dae
        if (daeMode != info.daeMode) {
            daeMode = info.daeMode;
            if (daeListener != null) {
                daeListener.onDAEModeChanged(daeMode);
            }
        }
        if (daeOption != info.daeOption) {
            daeOption = info.daeOption;
            if (daeListener != null) {
                daeListener.onDAEOptionChanged(daeOption);
            }
        }

        // mode
        if (mode != info.mode || (isActiveMode() && hotplugPending)) {
            // Runs when the mode differs or, in an active mode, when a card or uhost insert has
            // been flagged. This block comes before the hotplug checks, so a flag raised by this
            // poll forces the re-handling on a later poll. resetSubManagers then drops page
            // requests and the alarm manager.
            hotplugPending = false;
            Log.i(TAG, "mode changed. from " + mode + " to " + info.mode);
            mode = info.mode;
            resetSubManagers();
            if (globalUIListener != null) {
                globalUIListener.onModeChanged(mode);
            }
        }

        // A nonzero musicReady field marks the music manager as ready. That also gates
        // song-change handling in updateMusicState.
        if (info.musicReady != 0) {
            if (musicManager != null) {
                musicManager.markMusicReady();
            }
        }

        // alarm
        if (alarmState != info.alarmState && alarmUIListener != null) {
            // The alarm state is stored only while an alarm UI listener is set, so a change seen
            // with no listener is reported on the first poll after one is set.
            alarmState = info.alarmState;
            alarmUIListener.onStateChanged(alarmState);
        }

        // hotplug
        if (info.cardStatus != cardStatus) {
            // A value of 1 for card or uhost flags hotplugPending for the mode block. The listener
            // treats any nonzero value as present.
            cardStatus = info.cardStatus;
            if (cardStatus == 1) {
                hotplugPending = true;
            }
            if (hotplugListener != null) {
                hotplugListener.onCardChanged(cardStatus != 0);
            }
        }
        if (info.uhostStatus != uhostStatus) {
            uhostStatus = info.uhostStatus;
            if (uhostStatus == 1) {
                hotplugPending = true;
            }
            if (hotplugListener != null) {
                hotplugListener.onUhostChanged(uhostStatus != 0);
            }
        }
        if (info.lineinStatus != lineinStatus) {
            lineinStatus = info.lineinStatus;
            if (hotplugListener != null) {
                hotplugListener.onLineinChanged(lineinStatus != 0);
            }
        }

        // msg
        if (info.messageType != 0 && messageListener != null) {
            // There is no change check here, so the listener is called again on each poll that
            // still reports a nonzero message type. Type 1 opens a dialog whose answers go back to
            // the device, type 5 cancels, and any other nonzero type is shown as a toast.
            if (info.messageType == 1) {
                messageListener.onDialog(info.dialogType, info.messageId, new CallbackListener() {

                    @Override
                    public void onNegative() {
                        // The dialog answers are sent back. Negative sends 1, positive sends 0,
                        // and a progress value is forwarded as is.
                        protocol.sendDialogAnswer(1);
                    }

                    @Override
                    public void onPositive() {
                        protocol.sendDialogAnswer(0);
                    }

                    @Override
                    public void onReceive(int percent) {
                        protocol.sendDialogProgress(percent);
                    }
                });
            }
            else if (info.messageType == 5) {
                messageListener.onCancel();
            }
            else {
                messageListener.onToast(info.messageId);
            }
        }

        // contentChanged follows the device flag only in active modes; in other modes it keeps its
        // last value for isContentChanged.
        if (isActiveMode()) {
            if (info.contentChanged == 1) {
                contentChanged = true;
            } else {
                contentChanged = false;
            }
        }
    }

    /**
     * Set by a card or uhost status of 1 and cleared when the mode block runs in an active mode.
     */
    private boolean hotplugPending;
    private void updateMusicState(ConnectionParams info) {
        if (info == null) {
            return;
        }

        // Duration, position and list size are stored on every poll without change detection.
        musicDuration = info.duration;
        musicPosition = info.position;
        musicListSize = info.listSize;

        // state
        int newState = 2;
        // Play state 2 maps to state 1 and anything else to state 2, the same scheme as the aux
        // state.
        if (info.playState == 2) {
            newState = 1;
        }
        if (musicState != newState) {
            musicState = newState;
            if (musicUIListener != null) {
                musicUIListener.onStateChanged(musicState);
            }
        }

        // loop mode
        if (loopMode != info.loopMode) {
            loopMode = info.loopMode;
            if (musicUIListener != null) {
                musicUIListener.onLoopChanged(loopMode);
            }
        }

        // song
        if (info.songIndex != 0 && info.songIndex != songIndex
                && musicManager != null && musicManager.isMusicReady()) {
            // A song counts as changed only when the index is nonzero, differs from the stored one
            // and the music manager is ready. queryStatus runs this before updateStatus, so the
            // poll that first reports musicReady does not check songs yet; the next poll does.
            Log.i(TAG, "song changed. from " + songIndex + " to " + info.songIndex + ", lyric:" + info.lyric);
            songIndex = info.songIndex;

            // Stored before the request because the current-song reply reads it to stamp the new
            // song.
            lyricAvailable = info.lyric != 0;

            musicManager.requestCurrentSong();
        }
 
    }

    /**
     * Lyric flag from the latest song change, copied into each current-song reply.
     */
    private boolean lyricAvailable;
    private void updateRadioState(ResultInfo info) {
        if (info == null) {
            return;
        }
        // band
        if (radioBand != info.band && radioListReady) {
            // The band is taken only once a channel list has loaded. setBand clears
            // radioListReady, so band changes wait until loadRadioList replies.
            radioBand = info.band;
            if (radioUIListener != null) {
                radioUIListener.onBandChanged(radioBand);
            }
        }
        
        if (radioChannel != info.channel) {
            radioChannel = info.channel;
            if (radioUIListener != null) {
                radioUIListener.onChannelChanged(radioChannel);
            }
        }

        // Status 1 maps to state 3, muted set with status 0 maps to state 2, and otherwise
        // the state is 1.
        int newState = 1;
        if (info.status == 1) {
            newState = 3;
        }
        else if (info.muted != 0) {
            newState = 2;
        }
        if (radioState != newState) {
            radioState = newState;
            if (radioUIListener != null) {
                radioUIListener.onStateChanged(radioState);
            }
        }

        // Example: scan sets 1, a poll with status 1 makes it 2, and a later poll with status 0
        // makes it 3 and reloads the list, whose reply hands the channels to the scan listener. A
        // poll with status 0 before any status 1 leaves the state at 1.
        if (info.status == 1
                && radioScanState == 1) {
            radioScanState = 2;
        }
        else if (info.status == 0
                && radioScanState == 2) {
            radioScanState = 3;
            if (radioManager != null) {
                radioManager.loadRadioList();
            }
        }
    }

    /**
     * Updated by updateStatus only in active modes.
     */
    private boolean contentChanged = false;

    /**
     * UTF-8 decoding used for alarm names, which carry no charset index.
     */
    private static String decodeString(byte[] buffer) {
        return decodeString(buffer, "UTF-8");
    }

    private static String charsetAt(int index) {
        if (index < 0 || index >= CHARSETS.length) {
            return "UTF-8";
        }
        return CHARSETS[index];
    }

    /**
     * Returns null for kinds outside the table, which leaves the entry's mime type null.
     */
    private static String mimeTypeAt(int index) {
        if (index < 0 || index >= MIME_TYPES.length) {
            return null;
        }
        return MIME_TYPES[index];
    }

    /**
     * Cuts the buffer at its terminator: for UTF-16 the first zero pair at an even offset,
     * otherwise the first zero byte. With no terminator the whole buffer is used. Example:
     * UTF-16LE bytes 41 00 42 00 00 00 stop at offset 4 and give AB. An unsupported charset name
     * returns null.
     */
    private static String decodeString(byte[] buffer, String charset) {
        int bufferLength = buffer.length;
        int strLength = bufferLength;
        if (charset.startsWith("UTF-16")) {
            // 末尾不完整的单个字节不计入
            strLength = bufferLength & ~1;
            // Only even offsets are checked, so a zero high byte followed by the zero low byte of
            // the next character is not taken as the end.
            for (int i = 0; i + 1 < bufferLength; i += 2) {
                if (buffer[i] == 0 && buffer[i + 1] == 0) {
                    strLength = i;
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < bufferLength; i++) {
                if (buffer[i] == 0) {
                    strLength = i;
                    break;
                }
            }
        }
        try {
            return new String(buffer, 0, strLength, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a type and value to a key code by adding a per-type offset when the value is in that
     * type's range; any other type or value returns -1. Example: type 1 with 24 gives 0x5018, type
     * 2 with 55 gives 0x4337, and type 3 with 100 gives -1.
     */
    public static int buildKey(int type, int value) {
        switch (type) {
        case 1:
            if (value >= 24 && value <= 33) {
                return value + 0x5000;
            }
            break;
        case 2:
            if ((value >= 0 && value <= 9) || (value >= 50 && value <= 59)) {
                return value + 0x4300;
            }
            break;
        case 3:
            if (value >= 128 && value <= 191) {
                return value + 0x5100;
            }
            break;
        case 4:
            if (value >= 128 && value <= 191) {
                return value + 0x5300;
            }
            break;
        case 5:
            if (value >= 128 && value <= 191) {
                return value + 0x4100;
            }
            break;
        }
        return -1;
    }

    /**
     * Runs on the handler thread and blocks it for up to 2 s waiting for features, then up to 1 s
     * more for folders. A timeout is not treated as an error: the manager goes ready with whatever
     * has arrived, and polling starts only after this wait.
     */
    private void waitForReady() {
        try {
            featureLatch.await(2 * 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The default feature flags leave bit 4 clear, so without a feature reply no folder wait
        // happens and folderLatch, which only queryFolders creates, is not touched.
        if (isFeatureSupport(4)) {
            try {
                folderLatch.await(1 * 1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 开启轮询
        schedulePoll(100);
        notifyReady();
    }

    /**
     * The protocol is created before anything uses it. waitForReady is posted rather than called,
     * so the constructor returns without blocking.
     */
    private void init() {
        protocol = new BluzClient(device.getIO());
        queryFeatures();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                waitForReady();
            }
        }, 100);
    }

    /**
     * Read by isFeatureSupport until the device replies, and kept if it never replies.
     */
    private long featureFlags = 1091L;
    private void queryFeatures() {
        featureLatch = new CountDownLatch(1);
        protocol.requestFeatures(new MessageListener() {
            @Override
            public void onMessage(int what, int flags1, int flags2, byte[] data) {
                // flags1 forms the low 32 bits, taken unsigned so a set bit 31 leaves the high
                // word to flags2.
                featureFlags = ((long)flags2 << 32) | (flags1 & 0xFFFFFFFFL);
                Log.i(TAG, "feature suport:" + featureFlags);
                // Folders are requested inside the reply and before the countdown, so folderLatch
                // exists when waitForReady checks bit 4.
                if (isFeatureSupport(4)) {
                    queryFolders();
                }
                featureLatch.countDown();
            }
        });
    }

    private void queryFolders() {
        folderLatch = new CountDownLatch(1);
        protocol.requestFolders(new DeviceInfoListener() {

            @Override
            public void onDeviceInfo(List<DeviceInfo> infos) {
                if (infos != null) {
                    folderList.clear();
                    // Folders are renumbered from 16 in reply order, while modeCommand keeps the
                    // device type ORed with 0x100. Example: replies of types 2 and 5 give values
                    // 16 and 17 with commands 0x102 and 0x105. A null reply keeps the old list but
                    // still releases the latch.
                    int start = 16;
                    for (DeviceInfo info : infos) {
                        FolderEntry entry = createFolderEntry(info);
                        entry.modeCommand = 0x100 | entry.value;
                        entry.value = start;
                        start++;
                        folderList.add(entry);
                    }
                }
                folderLatch.countDown();
            }
        });
    }

    /**
     * One-shot: the listener is cleared after its call, so any later ready is ignored until a
     * get…Manager method sets a new listener.
     */
    private void notifyReady() {
        if (readyListener != null) {
            readyListener.onReady();
            readyListener = null;
        }
    }

    /**
     * The DAE setters only send command frames and do not touch the cached daeMode or daeOption;
     * the next poll refreshes them.
     */
    public void setDAEEQMode(int mode) {
        CommandFrame frame = new CommandFrame(1, mode);
        protocol.sendCommandFrame(frame);
    }

    public void setDAEEQParam(int[] data) {
        CommandFrame frame = new CommandFrame(1, 7, data);
        protocol.sendCommandFrame(frame);
    }

    public void setDAENoDigitalSound() {
        CommandFrame frame = new CommandFrame(0);
        protocol.sendCommandFrame(frame);
    }

    public void setDAEOption(int option) {
        CommandFrame frame = new CommandFrame(2, option);
        protocol.sendCommandFrame(frame);
    }

    /**
     * Called on mode change and on release. Music page requests are cancelled, and the alarm
     * manager is dropped so the next getAlarmManager builds a new one that reloads folders, rings
     * and alarms. The radio and aux managers are kept.
     */
    private void resetSubManagers() {
        if (musicManager != null) {
            musicManager.cancelPList();
        }
        if (alarmManager != null) {
            alarmManager = null;
        }
    }    

    /**
     * Marks the poll busy until the reply comes. The reply updates music, radio and aux before
     * system state, so the music-ready flag set by updateStatus is first seen by updateMusicState
     * on the following poll.
     */
    private synchronized void queryStatus() {
        pollIdle = false;
        protocol.requestStatus(new ResponseListener() {
            @Override
            public void onResponse(SystemInfo system, ConnectionParams music,
                    ResultInfo radio, StatusInfo aux) {
                updateMusicState(music);
                updateRadioState(radio);
                updateAuxState(aux);
                updateStatus(system);

                // A reply clears the timeout count and schedules the next poll 400 ms later; the
                // armed timeout then finds pollIdle true and does nothing.
                pollFailCount = 0;
                resumePolling();
            }
        });
    }

    /**
     * Modes 0, 3, 4 and 8 are not active. Only active modes get hotplug re-handling and updates to
     * the content-changed flag.
     */
    private boolean isActiveMode() {
        return mode != 0 && mode != 8
                && mode != 3 && mode != 4;
    }

    private void resumePolling() {
        pollIdle = true;
        schedulePoll(400);
    }

    /**
     * Reuses the alarm manager until a mode change drops it. If its alarms are already loaded,
     * message 258 delivers ready on the handler thread; otherwise loadAlarms does it when the
     * reply comes. Removing old 258 messages keeps only one notification queued.
     */
    @Override
    public IAlarmManager getAlarmManager(OnManagerReadyListener listener) {
        this.readyListener = listener;
        if (alarmManager == null) {
            alarmManager = new AlarmManagerImpl();
        }
        if (alarmManager.isReady()) {
            handler.removeMessages(258);
            handler.sendEmptyMessage(258);
        }
        return alarmManager;
    }

    /**
     * Builds a new aux manager on each call. It needs no data, so ready is posted at once.
     */
    @Override
    public IAuxManager getAuxManager(OnManagerReadyListener listener) {
        this.readyListener = listener;
        this.auxManager = new AuxManagerImpl();
        handler.removeMessages(258);
        handler.sendEmptyMessage(258);
        return this.auxManager;
    }

    @Override
    public List<FolderEntry> getMusicFolderList() {
        return folderList;
    }

    @Override
    public IMusicManager getMusicManager(OnManagerReadyListener listener) {
        // No immediate ready here. It comes from the first current-song reply or from
        // markMusicReady with an empty list. Resetting songIndex makes the next nonzero index count as a change.
        this.readyListener = listener;
        this.musicManager = new MusicManagerImpl();
        this.songIndex = 0;
        return this.musicManager;
    }

    /**
     * Same pattern as getAlarmManager, but the radio manager is kept for the life of this object
     * and ready follows the first channel list.
     */
    @Override
    public IRadioManager getRadioManager(OnManagerReadyListener listener) {
        this.readyListener = listener;
        if (radioManager == null) {
            radioManager = new RadioManagerImpl();
        }
        if (radioManager.isReady()) {
            handler.removeMessages(258);
            handler.sendEmptyMessage(258);
        }
        return radioManager;
    }

    @Override
    public boolean isContentChanged() {
        return contentChanged;
    }

    /**
     * Tests one bit of the 64-bit flags: flag 4 checks the mask 16, and flags 32 to 63 read the
     * high word taken from flags2.
     */
    @Override
    public boolean isFeatureSupport(int flag) {
        return (featureFlags & (1L << flag)) != 0;
    }

    /**
     * Clearing foreground makes any queued pollTask skip; the queued pollTask itself is not
     * removed.
     */
    @Override
    public void release() {
        protocol.release();
        foreground = false;
        handler.removeCallbacks(pollTimeoutTask);
        resetSubManagers();
    }

    @Override
    public void sendCustomCommand(int what, int arg1, int arg2, byte[] data) {
        protocol.sendRaw(what, arg1, arg2, data);
    }

    @Override
    public void setEQMode(int mode) {
        protocol.setEqMode(mode);
    }

    @Override
    public void setEQParam(int[] data) {
        ConfigFrame conf = new ConfigFrame(data);
        protocol.sendConfigFrame(conf);
    }

    /**
     * Coming to the foreground polls after 100 ms. Going to the background only makes pollTask
     * skip, so a request already sent can still be answered.
     */
    @Override
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (foreground) {
            schedulePoll(100);
        }
    }
    
    @Override
    public void setMode(int mode) {
        protocol.setMode(mode);
    }

    @Override
    public void setOnCustomCommandListener(OnCustomCommandListener listener) {
        this.customCommandListener = listener;
        // The fallback reads customCommandListener when a message arrives, so a later listener, or
        // null, takes effect at once.
        protocol.setFallbackListener(new MessageListener() {
            @Override
            public void onMessage(int what, int arg1, int arg2, byte[] data) {
                if (customCommandListener != null) {
                    customCommandListener.onReady(what, arg1, arg2, data);
                }
            }
        });
    }

    /**
     * Resetting both to -1 makes the next poll report the DAE mode and option to the new listener.
     */
    public void setOnDAEChangedListener(OnDAEChangedListener listener) {
        daeMode = -1;
        daeOption = -1;
        this.daeListener = listener;
    }

    @Override
    public void setOnGlobalUIChangedListener(OnGlobalUIChangedListener listener) {
        // Resetting mode to -1 also sends the next poll down the mode-change path, which calls
        // resetSubManagers and onModeChanged. Muted and charging are not reset, but their
        // callbacks fire anyway because volume and battery are reset.
        mode = eqMode = volume = batteryLevel = -1;
        this.globalUIListener = listener;
    }

    @Override
    public void setOnHotplugChangedListener(OnHotplugChangedListener listener) {
        // Resetting to -1 makes the next poll report card, uhost and line-in, and a card or uhost
        // value of 1 then sets hotplugPending.
        cardStatus = uhostStatus = lineinStatus = -1;
        this.hotplugListener = listener;
    }

    @Override
    public void setOnMessageListener(OnMessageListener listener) {
        this.messageListener = listener;
    }

    /**
     * Splits the year into a low byte, year % 256, and a high byte, year / 256. Calendar supplies
     * local time with the hour in 24-hour form.
     */
    @Override
    public void setSystemTime() {
        Calendar calendar = Calendar.getInstance();
        Messages.ShortFrame frame = new Messages.ShortFrame();
        frame.yearLow = (byte)(calendar.get(Calendar.YEAR) % 256);
        frame.yearHigh = (byte)(calendar.get(Calendar.YEAR) / 256);
        frame.month = (byte)(calendar.get(Calendar.MONTH) + 1); // Calendar is 0-based.
        frame.day = (byte)calendar.get(Calendar.DATE);
        frame.hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        frame.minute = (byte)calendar.get(Calendar.MINUTE);
        frame.second = (byte)calendar.get(Calendar.SECOND);
        protocol.sendShortFrame(frame);
    }

    /**
     * Only mode 1 turns streaming on; any other value turns it off.
     */
    @Override
    public void setTransferMode(int mode) {
        boolean on = (mode == 1);
        protocol.setStreaming(on);
    }

    @Override
    public void setVolume(int volume) {
        protocol.setVolume(volume);
    }

    @Override
    public void switchMute() {
        protocol.switchMute();
    }

	private OnAuxUIChangedListener auxUIListener = null;
    /**
     * Mute is forwarded to the device, and the state comes back through polls in updateAuxState.
     */
    private class AuxManagerImpl implements IAuxManager {

		@Override
		public void mute() {
			protocol.switchAuxMute();
		}

		@Override
		public void setOnAuxUIChangedListener(OnAuxUIChangedListener listener) {
			auxState = -1;
			auxUIListener = listener;
		}
    	
    }
    
    private OnAlarmUIChangedListener alarmUIListener = null;
    /**
     * Loads ring folders, rings and alarms on construction, but only the alarm reply decides
     * readiness. The lists are returned live and refilled by each reply.
     */
    private class AlarmManagerImpl implements IAlarmManager {
        private ArrayList<AlarmEntry> alarms;
        private ArrayList<RingEntry> rings;
        private ArrayList<FolderEntry> ringFolders;
        /**
         * True until a non-null alarm reply arrives; isReady returns the inverse.
         */
        private boolean alarmsPending = true;

        public AlarmManagerImpl() {
            alarms = new ArrayList<AlarmEntry>();
            rings = new ArrayList<RingEntry>();
            ringFolders = new ArrayList<FolderEntry>();
            loadRingFolders();
            loadRings();
            loadAlarms();
        }

        /**
         * Repeat flags are packed into a bit mask with day i at bit i. Example: repeat[0] and
         * repeat[2] set give 5. The title is encoded with the platform default charset.
         */
        private AlarmSetting toProtocolAlarm(AlarmEntry entry) {
            AlarmSetting converted = new AlarmSetting();
            converted.name = entry.title.getBytes();
            converted.index = (byte)entry.index;
            converted.state = (byte)(entry.state ? 1 : 0);
            converted.hour = (byte)entry.hour;
            converted.minute = (byte)entry.minute;
            converted.repeat = 0;
            for (int i = 0; i < entry.repeat.length; i++) {
                if (entry.repeat[i]) {
                    converted.repeat |= 1 << i;
                }
            }
            converted.ringType = (byte)entry.ringType;
            converted.ringId = entry.ringId;
            return converted;
        }

        /**
         * Reverses toProtocolAlarm, reading as many repeat bits as the AlarmEntry repeat array
         * holds. The name decodes as UTF-8 up to its first zero byte.
         */
        private AlarmEntry toAlarmEntry(AlarmSetting item) {
            AlarmEntry converted = new AlarmEntry();
            converted.title = decodeString(item.name);
            converted.index = item.index;
            converted.state = item.state != 0;
            converted.hour = item.hour;
            converted.minute = item.minute;
            for (int i = 0; i < converted.repeat.length; i++) {
                converted.repeat[i] = (item.repeat & 1 << i) != 0;
            }
            converted.ringId = item.ringId;
            converted.ringType = item.ringType;
            return converted;
        }

        private RingEntry toRingEntry(ProfileInfo info) {
            RingEntry converted = new RingEntry();
            converted.source = info.source;
            converted.name = decodeString(info.name, charsetAt(info.nameCharset));
            return converted;
        }

        /**
         * Ring folders keep the device type in value, unlike the music folders that queryFolders
         * renumbers. A null reply keeps the old list.
         */
        private void loadRingFolders() {
            protocol.requestRingFolders(new DeviceInfoListener() {
                @Override
                public void onDeviceInfo(List<DeviceInfo> infos) {
                    if (infos != null) {
                        ringFolders.clear();
                        for (DeviceInfo info : infos) {
                            ringFolders.add(createFolderEntry(info));
                        }
                    }
                }
            });
        }
        
        private void loadRings() {
            protocol.requestRings(new ProfileListener() {
                @Override
                public void onProfiles(List<ProfileInfo> infos) {
                    rings.clear();
                    // A null reply leaves the ring list empty.
                    if (infos == null) {
                        return;
                    }
                    // Ring ids count from 1 within each source from 0 to 7. Example: sources 0, 0,
                    // 1 give ids 1, 2, 1. A ring whose source is outside that range gets no id
                    // here.
                    int[] ids = new int[8];
                    for (ProfileInfo info : infos) {
                        RingEntry entry = toRingEntry(info);
                        if (entry.source >= 0 && entry.source < ids.length) {
                            ids[entry.source]++;
                            entry.id = ids[entry.source];
                        }
                        rings.add(entry);
                    }
                }
            });
        }
        
        private void loadAlarms() {
            protocol.requestAlarms(new AlarmListener() {
                @Override
                public void onAlarms(List<AlarmSetting> items) {
                    alarms.clear();
                    // A null reply empties the list and leaves the manager not ready.
                    if (items == null) {
                        return;
                    }
                    for (AlarmSetting alarm : items) {
                        alarms.add(toAlarmEntry(alarm));
                    }
                    if (alarmsPending) {
                        notifyReady();
                        alarmsPending = false;
                    }
                }
            });
        }

        public boolean isReady() {
            return !alarmsPending;
        }

        @Override
        public List<AlarmEntry> getList() {
            return alarms;
        }

        @Override
        public List<FolderEntry> getRingFolderList() {
            return ringFolders;
        }

        @Override
        public List<RingEntry> getRingList() {
            return rings;
        }

        @Override
        public void off() {
            protocol.alarmOff();
        }

        /**
         * Removes by device index and drops the local entry; removeAll sends -1 to clear every
         * alarm on the device.
         */
        @Override
        public void remove(AlarmEntry entry) {
            protocol.removeAlarm(entry.index);
            alarms.remove(entry);
        }

        @Override
        public void removeAll() {
            protocol.removeAlarm(-1);
            alarms.clear();
        }

        /**
         * Sends the entry and adds it locally only if the list does not already contain it by
         * equals, so setting an existing entry again does not duplicate it.
         */
        @Override
        public void set(AlarmEntry entry) {
            protocol.setAlarm(entry.index, entry.state, toProtocolAlarm(entry));
            if (!alarms.contains(entry)) {
                alarms.add(entry);
            }
        }

        @Override
        public void setOnAlarmUIChangedListener(OnAlarmUIChangedListener listener) {
            alarmUIListener = listener;
        }

        @Override
        public void snooze() {
            protocol.snoozeAlarm();
        }
    }
    
    private OnRadioUIChangedListener radioUIListener = null;
    /**
     * Loads the channel list on creation, after each setBand and after a finished scan. Each reply
     * replaces the list, sets radioListReady and serves a waiting scan listener.
     */
    private class RadioManagerImpl implements IRadioManager {
        private ArrayList<RadioEntry> radioList;
        private OnScanCompletionListener scanListener = null;
        /**
         * True until the first list arrives. isReady returns the inverse.
         */
        private boolean listPending = true;

        public RadioManagerImpl() {
            radioList = new ArrayList<RadioEntry>();
            loadRadioList();
        }

        public boolean isReady() {
            return !listPending;
        }

        public void loadRadioList() {
            protocol.requestRadioChannels(new CounterListener() {
                @Override
                public void onCounters(List<CounterInfo> counters) {
                    radioList.clear();
                    for (CounterInfo counter : counters) {
                        RadioEntry entry = new RadioEntry();
                        entry.channel = counter.channel;
                        radioList.add(entry);
                    }
                    // Setting radioListReady lets updateRadioState accept band changes again.
                    radioListReady = true;
                    if (listPending) {
                        notifyReady();
                        listPending = false;
                    }
                    // One-shot: the scan listener is cleared after use, so it receives only the
                    // first list loaded after scan was called.
                    if (scanListener != null) {
                        scanListener.onCompletion(radioList);
                        scanListener = null;
                    }
                }
            });
        }

        @Override
        public void cancelScan() {
            protocol.cancelScan();
        }

        @Override
        public int getCurrentChannel() {
            return radioChannel;
        }

        @Override
        public List<RadioEntry> getList() {
            return radioList;
        }

        @Override
        public void scan(OnScanCompletionListener listener) {
            // Setting scan state 1 before the start command lets updateRadioState follow the scan
            // through the status values of the next polls.
            radioScanState = 1;
            scanListener = listener;
            protocol.startScan();
        }

        @Override
        public void select(int index) {
            protocol.selectRadioChannel(index);
        }

        /**
         * Clearing radioListReady blocks band updates from polls until the reloaded list arrives.
         */
        @Override
        public void setBand(int band) {
            protocol.setRadioBand(band);
            radioChannel = 0;
            radioListReady = false;
            loadRadioList();
        }

        @Override
        public void setOnRadioUIChangedListener(OnRadioUIChangedListener listener) {
            // The channel resets to 0 rather than -1, so a channel of 0 is not reported. Band and
            // state at -1 are reported on the next poll, the band only once the list is ready.
            radioChannel = 0;
            radioBand = radioState = -1;
            radioUIListener = listener;
        }

        @Override
        public void switchMute() {
            protocol.switchRadioMute();
        }
    }

    private OnMusicUIChangedListener musicUIListener = null;
    /**
     * Serves the current song, lyrics and the paged play list. Page requests go out one at a time
     * from a queue keyed by begin and count, and each is guarded by a 5 s timeout.
     */
    private class MusicManagerImpl implements IMusicManager {

        private MusicEntry currentSong = null;
        private int plistIndex;
        private OnLyricEntryReadyListener lyricListener = null;
        private OnMusicEntryChangedListener entryListener = null;
        /**
         * Pending page listeners keyed by begin | count << 16, kept in key order by the
         * SparseArray.
         */
        private SparseArray<OnPListEntryReadyListener> plistListeners
            = new SparseArray<OnPListEntryReadyListener>();
        /**
         * Guards notifyReadyOnce so this manager reports ready at most once.
         */
        private boolean notifyPending = true;

        /**
         * Set by markMusicReady from polls; updateMusicState waits for it before requesting songs.
         */
        private boolean musicReady = false;

        private MusicEntry toMusicEntry(DataBlock block) {
            MusicEntry music = new MusicEntry();
            music.mimeType = mimeTypeAt(block.kind);
            music.name = decodeString(block.name, charsetAt(block.nameCharset));
            music.title = decodeString(block.title, charsetAt(block.titleCharset));
            music.artist = decodeString(block.artist, charsetAt(block.artistCharset));
            music.album = decodeString(block.album, charsetAt(block.albumCharset));
            music.genre = decodeString(block.genre, charsetAt(block.genreCharset));
            return music;
        }

        /**
         * Null fields stay unset instead of being decoded.
         */
        private PListEntry toPListEntry(RecordInfo record) {
            PListEntry entry = new PListEntry();
            entry.index = record.recordId;
            entry.mimeType = mimeTypeAt(record.kind); 
            if (record.name != null)
            entry.name = decodeString(record.name, charsetAt(record.nameCharset));
            if (record.title != null)
            entry.title = decodeString(record.title, charsetAt(record.titleCharset));
            if (record.artist != null)
            entry.artist = decodeString(record.artist, charsetAt(record.artistCharset));
            if (record.album != null)
            entry.album = decodeString(record.album, charsetAt(record.albumCharset));
            if (record.genre != null)
            entry.genre = decodeString(record.genre, charsetAt(record.genreCharset));
            return entry;
        }

        /**
         * plistIdle is false while a page request is unanswered; plistCancelled stops all further
         * requests for this instance.
         */
        private boolean plistIdle = true;
        private int plistRetries = 0;
        private boolean plistCancelled = false;
        private Runnable plistTimeoutTask = new Runnable() {
            @Override
            public synchronized void run() {
                if (!plistIdle) {
                    // Retries twice, 5 s apart, then gives up on that page and goes on with the
                    // next queued one, which gets its own retries.
                    if (plistRetries < 2) {
                        Log.w(TAG, "plist no reponse:" + plistIndex);
                        requestPList(plistIndex);
                    } else {
                        Log.w(TAG, "plist quit");
                        plistListeners.remove(plistIndex);
                        plistRetries = 0;
                        requestNextPList();
                        return;
                    }
                    plistRetries++;
                }
            }
        };

        /**
         * Returns at once after cancelPList. Otherwise it arms the timeout before sending and
         * splits the key back into its parts: the low 16 bits are begin and the next 16 are count.
         * Example: begin 20 with count 10 is queued as key 655380 and sent as 20 and 10.
         */
        private synchronized void requestPList(int listIndex) {
            if (plistCancelled) {
                return;
            }
            plistIdle = false;
            plistIndex = listIndex;
            handler.removeCallbacks(plistTimeoutTask);
            handler.postDelayed(plistTimeoutTask, 5000);
            protocol.requestRecords(listIndex & 0xFFFF, (listIndex >> 16) & 0xFFFF,
                                    new RecordListener() {
                @Override
                public void onRecords(List<RecordInfo> infos) {
                    // A null reply is ignored, which leaves the request busy so the timeout
                    // retries it.
                    if (infos == null) {
                        return;
                    }

                    plistIdle = true;
                    plistRetries = 0;
                    // The reply belongs to the request in flight, plistIndex. The SparseArray is
                    // sorted by key, so its head is the smallest begin|count key, not that request.
                    OnPListEntryReadyListener currentListener = plistListeners.get(plistIndex);
                    if (currentListener != null) {
                        ArrayList<PListEntry> list = new ArrayList<PListEntry>();
                        for (RecordInfo info : infos) {
                            list.add(toPListEntry(info));
                        }
                        currentListener.onReady(list);
                    }

                    // remove handled listener
                    plistListeners.remove(plistIndex);

                    // continue handle remains
                    requestNextPList();
                }
            });
        }

        /**
         * Picks the smallest pending key, not the oldest: with the same count, begin 0 is served
         * before begin 40 whatever order the calls came in.
         */
        private void requestNextPList() {
            if (plistListeners.size() > 0) {
                requestPList(plistListeners.keyAt(0));
            }
        }

        private void notifyReadyOnce() {
            if (notifyPending) {
                Log.v(TAG, "music notifyReady, songNum:" + musicListSize);
                notifyPending = false;
                notifyReady();
            }
        }

        /**
         * Once cancelled, this instance sends no more page requests; getMusicManager creates a
         * fresh manager.
         */
        public synchronized void cancelPList() {
            plistCancelled = true;
            handler.removeCallbacks(plistTimeoutTask);
            plistListeners.clear();
        }

        public boolean isMusicReady() {
            return musicReady;
        }

        /**
         * musicListSize comes from updateMusicState earlier in the same poll. With an empty list,
         * ready is reported now; otherwise it waits for the current-song reply.
         */
        public void markMusicReady() {
            musicReady = true;
            if (musicListSize == 0) {
                notifyReadyOnce();
            }
        }

        /**
         * The reply is stamped with songIndex and lyricAvailable as they stand when it arrives. It
         * goes to the entry listener before the first ready is reported.
         */
        public void requestCurrentSong() {
            protocol.requestCurrentSong(new DataBlockListener() {
                @Override
                public void onDataBlock(DataBlock block) {
                    currentSong = toMusicEntry(block);
                    currentSong.lyric = lyricAvailable;
                    currentSong.index = songIndex;

                    if (entryListener != null) {
                        entryListener.onChanged(currentSong);
                    }
                    notifyReadyOnce();
                }
            });
        }

        public void requestLyric() {
            protocol.requestLyric(new RawDataListener() {
                @Override
                public void onData(int index, byte[] lyric) {
                    // Delivered only if the lyric is for the song playing now; a reply for another
                    // song leaves the listener waiting.
                    if (lyricListener != null && index == songIndex) {
                        lyricListener.onReady(lyric);
                        lyricListener = null;
                    }
                }
            });
        }

        @Override
        public int getCurrentPosition() {
            return musicPosition;
        }

        @Override
        public int getDuration() {
            return musicDuration;
        }

        @Override
        public void getLyric(OnLyricEntryReadyListener listener) {
            lyricListener = listener;
            requestLyric();
        }

        /**
         * Only a call that finds the queue empty sends a request; later calls wait for the running
         * chain. A repeat of the same begin and count replaces the earlier listener in the
         * SparseArray, so only the latest one is answered.
         */
        @Override
        public void getPList(int begin, int count, OnPListEntryReadyListener listener) {
            boolean firstListener = (plistListeners.size() == 0);
            int listIndex = begin | (count << 16);
            plistListeners.append(listIndex, listener);
            if (firstListener) {
                requestPList(listIndex);
            }
        }

        @Override
        public int getPListSize() {
            return musicListSize;
        }

        @Override
        public void next() {
            protocol.next();
        }

        @Override
        public void pause() {
            protocol.pause();
        }

        @Override
        public void play() {
            protocol.play();
        }

        @Override
        public void previous() {
            protocol.previous();
        }

        @Override
        public void select(int index) {
            protocol.selectSong(index);
        }

        @Override
        public void setLoopMode(int mode) {
            protocol.setLoopMode(mode);
        }

        @Override
        public void setOnMusicEntryChangedListener(OnMusicEntryChangedListener listener) {
            entryListener = listener;
        }

        @Override
        public void setOnMusicUIChangedListener(OnMusicUIChangedListener listener) {
            // eqMode is reset as well, so the global listener's onEQChanged also fires on the next
            // poll.
            eqMode = loopMode = musicState = -1;
            musicUIListener = listener;
        }

        /**
         * Packs each short little-endian, two bytes per item. Example: 0x1234 gives 0x34 then
         * 0x12.
         */
        @Override
        public void setPList(short[] items) {
            byte[] data = new byte[items.length * 2];
            for (int i = 0, dataOffset = 0; i < items.length; i++) {
                data[dataOffset] = (byte)(items[i] & 0xFF);
                dataOffset++;
                data[dataOffset] = (byte)((items[i] >> 8) & 0xFF);
                dataOffset++;
            }

            protocol.setPList(data);
        }
    }
}
