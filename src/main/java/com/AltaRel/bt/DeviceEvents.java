package com.AltaRel.bt;

/**
 * Events of the SPP link and of the production-test bookkeeping.
 */
public class DeviceEvents {
    /**
     * Every method is a default, so a listener overrides only the events it takes.
     */
    public interface DeviceEventListener {
        /** SPP to a device is up. */
        default void onServiceConnectOnLine() {
        }

        /** Test or rename marks changed: the shown list is refreshed. */
        default void onMarksChanged() {
        }

        default void onDeviceReady() {
        }

        default void onDeviceIdle() {
        }

        default void onDeviceStopped() {
        }

        default void setKeepScreenOn(boolean isKeep) {
        }
    }
}
