/*
 * Keeps one SPP connection and feeds it commands. connect builds a fresh SppConnection and
 * registers this object as its listener. send writes a frame at once when the link is idle and
 * otherwise queues it in mPendingCmd. The onReady and onBusy callbacks either send from that queue
 * or empty it. release closes the link and empties the queue.
 */
package com.AltaRel.bt.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CommandManager implements SppConnection.ConnectionListener {
    private Context context;
    private boolean isConnected;
    private final List<CommandFrame> mPendingCmd = new ArrayList<>();
    private SppConnection mSppConnection = null;

    public CommandManager(Context context) {
        this.isConnected = true;
        this.context = context;
        this.mPendingCmd.clear();
    }

    private void closeConnection() {
        try {
            this.mPendingCmd.clear();
            // Only closes a link while isConnected is true; after a close, isConnected stays false
            // until connect succeeds again.
            if (this.mSppConnection != null && this.isConnected) {
                Log.e("apps", "SppCommandManager   close spp!!!!!");
                this.mSppConnection.close();
                this.mSppConnection = null;
                this.isConnected = false;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect(BluetoothDevice device) {
        // getDevice returns a device only while connected, so a repeat call for the device already
        // connected does nothing, while the same device in an idle or failed state is tried again.
        if (device != null && (this.mSppConnection == null || !device.equals(this.mSppConnection.getDevice()))) {
            Log.e("apps", "SppCommandManager  connectDevice!!");
            // State 1 means a connect is still in progress, and it is left to finish.
            if (this.mSppConnection == null || this.mSppConnection.getState() != 1) {
                BluetoothDevice connectedDevice = getConnectedDevice();
                // Switching away from another connected device closes that link first and waits
                // 500 ms before the new socket is opened.
                if (connectedDevice != null && !device.equals(connectedDevice)) {
                    release();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    this.mSppConnection = new SppConnection(this.context);
                    this.mSppConnection.setListener(this);
                    this.mSppConnection.connect(device);
                    this.isConnected = true;
                } catch (Exception e) {
                    this.mSppConnection = null;
                }
            } else {
                Log.e("apps", "connectDevice  SppConnection.STATE_CONNECTING !!!!!");
            }
        }
    }

    public void send(CommandFrame command) {
        if (this.mSppConnection != null) {
            try {
                // A frame is written at once only when nothing is queued and the connection
                // reports sending state 0; otherwise it waits for onReady.
                if (this.mPendingCmd.size() != 0 || this.mSppConnection.getSendingState() != 0) {
                    this.mPendingCmd.add(command);
                } else {
                    this.mSppConnection.send(command);
                }
            } catch (Exception e) {
            }
        }
    }

    public BluetoothDevice getConnectedDevice() {
        if (this.mSppConnection != null) {
            return this.mSppConnection.getDevice();
        }
        return null;
    }

    public int getState() {
        if (this.mSppConnection != null) {
            return this.mSppConnection.getState();
        }
        return 0;
    }

    public void release() {
        Log.d("SppConnectionTest", "release\ufffd\ufffd~~");
        closeConnection();
    }

    @Override
    public void onReady() {
        CommandFrame command = null;
        // Only the newest queued frame is sent and the older ones are discarded, so a burst of
        // commands collapses to the last one.
        if (this.mPendingCmd.size() > 0) {
            command = this.mPendingCmd.get(this.mPendingCmd.size() - 1);
            this.mPendingCmd.clear();
        }
        if (command != null && this.mSppConnection != null) {
            this.mSppConnection.send(command);
        }
    }

    @Override
    public void onBusy() {
        // SppConnection calls this when it refuses a frame, so the queued frames are dropped along
        // with the refused one.
        this.mPendingCmd.clear();
    }
}
