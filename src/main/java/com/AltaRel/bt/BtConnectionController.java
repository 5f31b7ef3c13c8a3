/*
 * Wraps a BluetoothAdapter that may be null, so on hardware without Bluetooth every call becomes a
 * no-op, a false or STATE_OFF instead of a crash.
 */
package com.AltaRel.bt;

import android.bluetooth.BluetoothAdapter;

/**
 * The local Bluetooth adapter as the screens use it.
 */
public class BtConnectionController {
    private final BluetoothAdapter adapter;

    public BtConnectionController(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean isEnabled() {
        // Reports off both when there is no adapter and when the adapter is present but disabled.
        return adapter != null && adapter.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        if (adapter != null) {
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        }
    }

    /**
     * With restart, a discovery already running is cancelled and started again.
     */
    public void startDiscovery(boolean restart) {
        if (adapter == null) {
            return;
        }
        if (adapter.isDiscovering()) {
            if (!restart) {
                return;
            }
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
    }

    public void cancelDiscovery() {
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public int getState() {
        // Without an adapter this reports STATE_OFF, so callers comparing against BluetoothAdapter
        // states treat Bluetooth as off.
        return adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
    }
}
