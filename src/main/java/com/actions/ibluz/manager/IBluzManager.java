/*
 * Each sub-manager getter takes an OnManagerReadyListener that is called back through onReady.
 * sendCustomCommand takes what, arg1, arg2 and data, the same four values that
 * OnCustomCommandListener.onReady hands back.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.OnCustomCommandListener;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;

/**
 * The speaker as a whole: its sub-managers, its features and the raw command path.
 */
public interface IBluzManager {
    IAlarmManager getAlarmManager(OnManagerReadyListener listener);

    IAuxManager getAuxManager(OnManagerReadyListener listener);

    IMusicManager getMusicManager(OnManagerReadyListener listener);

    IRadioManager getRadioManager(OnManagerReadyListener listener);

    boolean isFeatureSupport(int flag);

    void setForeground(boolean foreground);

    void setTransferMode(int mode);

    void sendCustomCommand(int what, int arg1, int arg2, byte[] data);

    void setOnCustomCommandListener(OnCustomCommandListener listener);

    void release();
}
