/*
 * Playback control plus access to the device's play list. getPListSize gives the count, getPList
 * delivers count entries starting at begin to its listener, and setPList takes short item values.
 * Track changes, play state and loop mode are reported through the two listeners.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.OnLyricEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicEntryChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnPListEntryReadyListener;

public interface IMusicManager {
    void play();

    void pause();

    void next();

    void previous();

    void select(int index);

    void setLoopMode(int mode);

    int getCurrentPosition();

    int getDuration();

    int getPListSize();

    void getPList(int begin, int count, OnPListEntryReadyListener listener);

    void setPList(short[] items);

    void getLyric(OnLyricEntryReadyListener listener);

    void setOnMusicEntryChangedListener(OnMusicEntryChangedListener listener);

    void setOnMusicUIChangedListener(OnMusicUIChangedListener listener);
}
