/*
 * Wraps one scanned BluetoothDevice with the name and RSSI seen in the scan. Its connection state
 * is not stored; it is worked out each time from the shared CommandManager's peer. A connect
 * request is remembered in connectRequested. When a bond must come first, Device passes the bond
 * broadcast to onBondStateChanged, which opens SPP once bonding succeeds, and onSppConnected
 * clears the flag and reports the device to Device. The test, rename and jumped flags are set from
 * Device's production-test bookkeeping through package-private setters.
 */
package com.AltaRel.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.AltaRel.bt.connection.CommandManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One remote device as found by a scan. Its connection is the SPP link that Device's
 * CommandManager holds.
 */
public class BtDevice {
    public interface StateListener {
        void onBondStateChanged(BtDevice device, int state);
    }

    private final Device manager;
    private final BluetoothDevice device;
    private final String name;
    private int rssi;
    private boolean connectRequested;
    private boolean testComplete;
    private boolean renameComplete;
    private boolean jumped;
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    BtDevice(Device manager, BluetoothDevice device, String name, int rssi) {
        this.manager = manager;
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // A scan can report no name; the MAC address then serves as the label, so lists always
        // have text to show.
        return name != null ? name : device.getAddress();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBondState() {
        return device.getBondState();
    }

    public boolean isNotBonded() {
        return getBondState() == BluetoothDevice.BOND_NONE;
    }

    /**
     * Connected while the CommandManager's SPP link is to this device; connecting while a connect
     * asked for here is under way (bonding, or SPP opening).
     */
    public int getConnectionState() {
        CommandManager commands = manager.getCommandManager();
        // BluetoothDevice.equals returns false for a null peer, so having no link at all means not
        // connected.
        if (device.equals(commands.getConnectedDevice())) {
            return BluetoothProfile.STATE_CONNECTED;
        }
        // Without a pending request from this object, a device that bonds on its own, or a link
        // opening to some other device, is not shown as connecting.
        if (connectRequested && (getBondState() == BluetoothDevice.BOND_BONDING || commands.getState() == 1)) {
            return BluetoothProfile.STATE_CONNECTING;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnected() {
        return getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isBusy() {
        return getConnectionState() == BluetoothProfile.STATE_CONNECTING;
    }

    public void setConnectRequested(boolean requested) {
        if (requested) {
            connect(true);
        } else {
            connectRequested = false;
        }
    }

    /**
     * With bond, an unbonded device is bonded first and SPP opens once the bond is made (see
     * onBondStateChanged); otherwise SPP opens at once.
     */
    public void connect(boolean bond) {
        connectRequested = true;
        // A device that is already bonding gets no second createBond; the request flag alone makes
        // the bond broadcast open SPP when bonding ends.
        if (bond && getBondState() != BluetoothDevice.BOND_BONDED) {
            if (getBondState() == BluetoothDevice.BOND_NONE) {
                device.createBond();
            }
            return;
        }
        manager.getCommandManager().connect(device);
    }

    public void disconnect() {
        connectRequested = false;
        CommandManager commands = manager.getCommandManager();
        // Only a link to this device is released; if the CommandManager is linked elsewhere,
        // disconnecting here just drops the pending request.
        if (device.equals(commands.getConnectedDevice())) {
            commands.release();
        }
        // Listeners refresh even when no link was released, because clearing connectRequested can
        // turn a connecting device into a disconnected one.
        manager.notifyDevicesChanged();
    }

    /**
     * Called by SppConnection once the link is up.
     */
    public void onSppConnected() {
        connectRequested = false;
        manager.notifyConnected(this);
    }

    void onBondStateChanged(int state) {
        for (StateListener listener : stateListeners) {
            listener.onBondStateChanged(this, state);
        }
        // A bond that completes while a request is pending opens SPP at once; a bond that fails or
        // is removed (BOND_NONE) cancels the request, so the device stops showing as connecting.
        if (state == BluetoothDevice.BOND_BONDED && connectRequested) {
            manager.getCommandManager().connect(device);
        } else if (state == BluetoothDevice.BOND_NONE) {
            connectRequested = false;
        }
    }

    public void addStateListener(StateListener listener) {
        // Duplicates are ignored; the copy-on-write list lets a listener remove itself while
        // listeners are being called.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean isTestComplete() {
        return testComplete;
    }

    void setTestComplete() {
        testComplete = true;
    }

    public boolean isRenameComplete() {
        return renameComplete;
    }

    void setRenameComplete() {
        renameComplete = true;
    }

    boolean isJumped() {
        return jumped;
    }

    void setJumped(boolean jumped) {
        this.jumped = jumped;
    }
}
