/*
 * Every setter takes plain ints, except setEQParam, which takes an int array, and setSystemTime,
 * which takes no time value. Reports arrive through three listeners: volume, battery, EQ and mode;
 * card, uhost and line-in; and dialogs, toasts and cancel.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnHotplugChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMessageListener;

import java.util.List;

/**
 * Settings that hold in every mode: mode, volume, EQ, clock, and what the device reports of them.
 */
public interface IGlobalManager {
    void setMode(int mode);

    void setVolume(int volume);

    void switchMute();

    void setEQMode(int mode);

    void setEQParam(int[] data);

    void setSystemTime();

    boolean isContentChanged();

    List<FolderEntry> getMusicFolderList();

    void setOnGlobalUIChangedListener(OnGlobalUIChangedListener listener);

    void setOnHotplugChangedListener(OnHotplugChangedListener listener);

    void setOnMessageListener(OnMessageListener listener);
}
