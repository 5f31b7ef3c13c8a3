package com.AltaRel.bt;

/**
 * What Device tells about the adapter and the devices it finds. The device list dialog and the
 * testing page each take the events they need, so every method is a default.
 */
public interface DeviceServiceListener {
    /**
     * This carries no device, while the add, found, remove and RSSI events name the one concerned.
     */
    default void onDevicesChanged() {
    }

    default void onDeviceAdded(BtDevice device) {
    }

    default void onDeviceFound(BtDevice device) {
    }

    default void onDeviceRemoved(BtDevice device) {
    }

    default void onRssiChanged(BtDevice device) {
    }

    default void onStateChanged(int state) {
    }

    default void onDiscoveryChanged(boolean searching) {
    }

    default void onScanToggled(boolean isScanning) {
    }

    default void onDeviceDiscoveryFinished() {
    }

    default void onScanError(int error) {
    }
}
