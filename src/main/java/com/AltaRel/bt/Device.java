/*
 * Holds a single Bluetooth hub for the app. The constructor registers a receiver for scan, bond
 * and adapter broadcasts, and the receiver turns each broadcast into calls on the
 * DeviceServiceListener list or on the matching BtDevice. Found devices are filtered through
 * DeviceTypes and kept in a list that getDevices copies out. The connected device is resolved from
 * the CommandManager's current peer. BtDevice calls back into notifyDevicesChanged and
 * notifyConnected, which fan out to the service and event listeners, and the production-test
 * methods mark devices and report each change through onMarksChanged.
 */
package com.AltaRel.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.AltaRel.bt.connection.CommandManager;
import com.AltaRel.bt.model.device.DeviceTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Bluetooth side: the adapter, the SPP CommandManager, the devices found by scans and
 * the lists of listeners told about them. One instance, made by the first getInstance(context).
 */
public class Device {
    /**
     * Set once by getInstance; every later caller gets this same object.
     */
    private static Device instance;

    /** A list of listeners with add and remove. */
    public static class Listeners<T> {
        /**
         * Copy-on-write, so the receiver's loops keep working when a listener adds or removes
         * itself during a callback.
         */
        private final List<T> list = new CopyOnWriteArrayList<>();

        public void addListener(T listener) {
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }

        public void removeListener(T listener) {
            list.remove(listener);
        }
    }

    /** Whether a scan has been asked for by a screen. */
    public static class ScanState {
        private boolean active;

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    private final BtConnectionController adapter;
    private final CommandManager commandManager;
    private final DeviceListener deviceListener;
    private final ScanState scanState = new ScanState();
    /**
     * Copy-on-write because findDevice and the test walks iterate it while onFound may add to it.
     */
    private final List<BtDevice> devices = new CopyOnWriteArrayList<>();
    /** The device whose SPP link came up last; clearDevices() leaves it. */
    private BtDevice lastConnected;
    private final Listeners<DeviceServiceListener> serviceListeners = new Listeners<>();
    private final Listeners<DeviceEvents.DeviceEventListener> eventListeners = new Listeners<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                onFound(intent);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BtDevice device = findDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                if (device != null) {
                    device.onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
                    notifyDevicesChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                for (DeviceServiceListener listener : serviceListeners.list) {
                    listener.onDiscoveryChanged(true);
                    listener.onScanToggled(true);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Each listener gets three calls in this order, so onDeviceDiscoveryFinished
                // arrives after the scan flags are already off.
                for (DeviceServiceListener listener : serviceListeners.list) {
                    listener.onDiscoveryChanged(false);
                    listener.onScanToggled(false);
                    listener.onDeviceDiscoveryFinished();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                for (DeviceServiceListener listener : serviceListeners.list) {
                    listener.onStateChanged(state);
                }
            }
        }
    };

    private Device(Context context) {
        // getDefaultAdapter returns null on hardware without Bluetooth; BtConnectionController
        // absorbs that case.
        adapter = new BtConnectionController(BluetoothAdapter.getDefaultAdapter());
        commandManager = new CommandManager(context);
        deviceListener = new DeviceListener(context);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // getInstance passes the application context, so this registration does not hold on to the
        // activity that first asked for the instance.
        context.registerReceiver(receiver, filter);
    }

    /**
     * With a null context this only returns the instance already made, or null.
     */
    public static synchronized Device getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new Device(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A device seen again updates its RSSI; a new one is kept when DeviceTypes knows its name, and
     * every listener hears of it.
     */
    private void onFound(Intent intent) {
        BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Short.MIN_VALUE stands for a scan result that carried no RSSI.
        int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        BtDevice device = findDevice(bd);
        // A device that is already kept only gets its RSSI refreshed, and listeners hear
        // onRssiChanged rather than onDeviceFound.
        if (device != null) {
            device.setRssi(rssi);
            for (DeviceServiceListener listener : serviceListeners.list) {
                listener.onRssiChanged(device);
            }
            return;
        }
        // The name carried by the broadcast takes priority over the BluetoothDevice's cached name;
        // the result may still be null.
        String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
        device = new BtDevice(this, bd, name != null ? name : bd.getName(), rssi);
        // An unsupported device is not stored, yet listeners still hear onDeviceFound and
        // onDeviceAdded for it; findDevice never returns it, so each later sighting builds and
        // reports a new BtDevice.
        if (isSupported(device)) {
            devices.add(device);
        }
        for (DeviceServiceListener listener : serviceListeners.list) {
            listener.onDeviceFound(device);
            listener.onDeviceAdded(device);
        }
    }

    public static boolean isSupported(BtDevice device) {
        return DeviceTypes.contains(device.getName());
    }

    public BtConnectionController getAdapter() {
        return adapter;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public DeviceListener getDeviceListener() {
        return deviceListener;
    }

    public ScanState getScanState() {
        return scanState;
    }

    public Listeners<DeviceServiceListener> getListenerManager() {
        return serviceListeners;
    }

    public Listeners<DeviceEvents.DeviceEventListener> getEventNotifier() {
        return eventListeners;
    }

    /**
     * A copy of the kept devices; the listener is registered for later changes.
     */
    public List<BtDevice> getDevices(DeviceServiceListener listener) {
        // A screen that reads the list is also registered for later changes; the copy it gets
        // stays fixed while scans add to the kept list.
        serviceListeners.addListener(listener);
        return new ArrayList<>(devices);
    }

    public void clearDevices() {
        // Listeners are not told about the clear here.
        devices.clear();
    }

    public BtDevice findDevice(BluetoothDevice bd) {
        for (BtDevice device : devices) {
            // BluetoothDevice.equals compares addresses, so a null bd matches nothing.
            if (device.getBluetoothDevice().equals(bd)) {
                return device;
            }
        }
        return null;
    }

    public BtDevice getConnectedDevice() {
        BluetoothDevice bd = commandManager.getConnectedDevice();
        BtDevice found = bd == null ? null : findDevice(bd);
        // When the list was cleared or never held the peer, lastConnected is used if it is that
        // same device; any other peer gives null.
        if (found == null && lastConnected != null && lastConnected.getBluetoothDevice().equals(bd)) {
            found = lastConnected;
        }
        return found;
    }

    public void releaseDevice(BtDevice device) {
        device.disconnect();
    }

    void notifyDevicesChanged() {
        for (DeviceServiceListener listener : serviceListeners.list) {
            listener.onDevicesChanged();
        }
    }

    void notifyConnected(BtDevice device) {
        // Stored before the listeners run, so getConnectedDevice resolves this device inside their
        // callbacks even if the list no longer holds it.
        lastConnected = device;
        notifyDevicesChanged();
        for (DeviceEvents.DeviceEventListener listener : eventListeners.list) {
            // Event listeners hear the connect only after the device lists have been refreshed.
            listener.onServiceConnectOnLine();
        }
    }

    private void notifyMarksChanged() {
        for (DeviceEvents.DeviceEventListener listener : eventListeners.list) {
            listener.onMarksChanged();
        }
    }

    // Production test bookkeeping: devices are walked in the order found; a jumped device is
    // skipped until renaming finishes.

    public void setJumpDevice(BtDevice device) {
        // A jumped device is passed over by getNextDevice until finishRenaming clears the flag on
        // every kept device.
        device.setJumped(true);
    }

    /**
     * The first device not jumped that still needs its test, or with rename, its rename.
     */
    public BtDevice getNextDevice(boolean rename) {
        for (BtDevice device : devices) {
            // For example, a device whose test is done is skipped when rename is false, but with
            // rename true it is returned again until its rename completes.
            if (!device.isJumped() && (!device.isTestComplete() || (rename && !device.isRenameComplete()))) {
                return device;
            }
        }
        return null;
    }

    public void setTestComplete(BtDevice device) {
        device.setTestComplete();
        notifyMarksChanged();
    }

    public void setRenameComplete(BtDevice device) {
        device.setRenameComplete();
        notifyMarksChanged();
    }

    public void finishRenaming() {
        for (BtDevice device : devices) {
            // Un-jumping every device lets the next getNextDevice walk start again from the first
            // device found.
            device.setJumped(false);
        }
        notifyMarksChanged();
    }
}
