/*
 * Radio side: scan delivers the found channels to its OnScanCompletionListener, and cancelScan
 * stops it. State, channel and band changes come through OnRadioUIChangedListener.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.OnRadioUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnScanCompletionListener;
import com.actions.ibluz.manager.BluzManagerData.RadioEntry;

import java.util.List;

public interface IRadioManager {
    List<RadioEntry> getList();

    int getCurrentChannel();

    void scan(OnScanCompletionListener listener);

    void cancelScan();

    void select(int channel);

    void setBand(int band);

    void switchMute();

    void setOnRadioUIChangedListener(OnRadioUIChangedListener listener);
}
