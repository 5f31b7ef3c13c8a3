package com.actions.ibluz.factory;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.connection.CommandListener;

/**
 * A connected speaker as the SDK's caller hands it in: its byte port and a way to drop the link.
 */
public interface IBluzDevice {
    /**
     * This returns the device's byte port, the one CommandListener wraps.
     */
    CommandListener getIO();

    void disconnect(BluetoothDevice device);
}
