/*
 * Line-in side: a mute call and a state listener.
 */
package com.actions.ibluz.manager;

import com.actions.ibluz.manager.BluzManagerData.OnAuxUIChangedListener;

public interface IAuxManager {
    void mute();

    void setOnAuxUIChangedListener(OnAuxUIChangedListener listener);
}
