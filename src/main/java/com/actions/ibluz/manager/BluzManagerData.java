/*
 * Groups the value and callback types of the manager interfaces as nested members, so every
 * manager imports them from this one class. The entry classes are bare public fields with no
 * checks, so a field stays null, zero or false until whoever fills the entry sets it. The
 * listeners carry primitives, entries or raw bytes back to whoever registered them.
 */
package com.actions.ibluz.manager;

import java.util.List;

/**
 * The entries the managers hand out and the listeners a caller sets on them.
 */
public class BluzManagerData {

    /**
     * Handed out in lists by IGlobalManager.getMusicFolderList and
     * IAlarmManager.getRingFolderList.
     */
    public static class FolderEntry {
        public int value;
        public int modeCommand;
        public String name;
    }

    /**
     * Delivered through OnMusicEntryChangedListener; unlike PListEntry it carries a lyric flag.
     */
    public static class MusicEntry {
        public int index;
        public boolean lyric;
        public String mimeType;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;
    }

    /**
     * Play list entries arrive in batches through OnPListEntryReadyListener after
     * IMusicManager.getPList.
     */
    public static class PListEntry {
        public int index;
        public String mimeType;
        public String name;
        public String title;
        public String artist;
        public String album;
        public String genre;
    }

    public static class AlarmEntry {
        public int index;
        public String title;
        public boolean state;
        public int hour;
        public int minute;
        /** Day i repeats when repeat[i] is set. */
        public boolean[] repeat = new boolean[7];
        public int ringType;
        public int ringId;
    }

    public static class RingEntry {
        public int source;
        public int id;
        public String name;
    }

    /**
     * Both IRadioManager.getList and the scan completion listener hand these out.
     */
    public static class RadioEntry {
        public int channel;
    }

    /**
     * Passed to each sub-manager getter of IBluzManager.
     */
    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnGlobalUIChangedListener {
        void onVolumeChanged(int volume, boolean mute);

        void onBatteryChanged(int level, boolean charging);

        void onEQChanged(int eq);

        void onModeChanged(int mode);
    }

    public interface OnDAEChangedListener {
        void onDAEModeChanged(int mode);

        void onDAEOptionChanged(int option);
    }

    public interface OnHotplugChangedListener {
        void onCardChanged(boolean visibility);

        void onUhostChanged(boolean visibility);

        void onLineinChanged(boolean visibility);
    }

    /** The answers to a dialog from the device. */
    public interface CallbackListener {
        void onPositive();

        void onNegative();

        void onReceive(int percent);
    }

    public interface OnMessageListener {
        void onDialog(int type, int id, CallbackListener callback);

        void onToast(int id);

        void onCancel();
    }

    /**
     * onReady receives the same four values that IBluzManager.sendCustomCommand takes, and
     * Transport.TransportListener.onClientMessage has the same shape.
     */
    public interface OnCustomCommandListener {
        void onReady(int what, int arg1, int arg2, byte[] data);
    }

    public interface OnMusicUIChangedListener {
        void onStateChanged(int state);

        void onLoopChanged(int loop);
    }

    public interface OnMusicEntryChangedListener {
        void onChanged(MusicEntry entry);
    }

    public interface OnPListEntryReadyListener {
        void onReady(List<PListEntry> list);
    }

    public interface OnLyricEntryReadyListener {
        void onReady(byte[] lyric);
    }

    public interface OnAlarmUIChangedListener {
        void onStateChanged(int state);
    }

    public interface OnAuxUIChangedListener {
        void onStateChanged(int state);
    }

    public interface OnRadioUIChangedListener {
        void onStateChanged(int state);

        void onChannelChanged(int channel);

        void onBandChanged(int band);
    }

    public interface OnScanCompletionListener {
        void onCompletion(List<RadioEntry> list);
    }
}
