/*
 * Alarm side of the device: alarm, ring and ring folder lists come back as BluzManagerData
 * entries, and an AlarmEntry is handed back to set or remove that alarm.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.AlarmEntry;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.OnAlarmUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.RingEntry;

import java.util.List;

public interface IAlarmManager {
    List<AlarmEntry> getList();

    List<RingEntry> getRingList();

    List<FolderEntry> getRingFolderList();

    void set(AlarmEntry entry);

    void remove(AlarmEntry entry);

    void removeAll();

    void snooze();

    void off();

    void setOnAlarmUIChangedListener(OnAlarmUIChangedListener listener);
}
