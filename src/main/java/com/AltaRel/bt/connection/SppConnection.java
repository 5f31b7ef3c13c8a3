/*
 * Runs a Bluetooth RFCOMM link to one device and writes command frames over it. connect starts a
 * ConnectThread that opens the socket, and onSocketConnected then installs the socket's streams
 * and starts a ReaderThread. Along the way state moves from 0 to 1 to 2, and each change is posted
 * to stateHandler. send hands one frame at a time to a SendTask, tracked by sendingState, and the
 * task arms a two-second timeout on timeoutHandler that reconnects if a write stalls. A failed
 * connect or lost link returns state to 0, and the listener hears onReady after each write and
 * onBusy when a frame is refused.
 */
package com.AltaRel.bt.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.AltaRel.bt.BtDevice;
import com.AltaRel.bt.Device;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@SuppressLint({"HandlerLeak"})
public class SppConnection extends BaseConnection {
    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device = null;
    private final Handler stateHandler;
    // False makes connectSocket use the insecure socket.
    private boolean secure = false;
    private BluetoothSocket socket = null;
    // 0 means no send task, 1 a task queued, 2 a write in progress; send accepts a frame only at
    // 0.
    private int sendingState = 0;
    // 0 idle, 1 connecting, 2 connected; connect only starts from 0, and send only writes at 2.
    private int state;

    public interface ConnectionListener {
        void onBusy();

        void onReady();
    }

    private class ConnectThread extends Thread {
        private boolean cancelled = false;
        private BluetoothDevice device = null;

        public ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public void closeSocket() {
            try {
                this.cancelled = true;
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            // A running discovery scan slows RFCOMM connects, so it is stopped before any socket
            // is opened.
            bluetoothAdapter.cancelDiscovery();
            setState(1);
            Log.e("apps", "connect 00");
            // On success connectSocket has already run onSocketConnected, so only the thread
            // reference is cleared here.
            if (connectSocket(this.device)) {
                synchronized (SppConnection.this) {
                    Log.e("apps", "connect sucess ~~~~~~");
                    connectThread = null;
                }
                return;
            }
            Log.e("apps", "connect fail");
            synchronized (SppConnection.this) {
                connectThread = null;
            }
            // Reached after both rounds fail; onConnectFailed resets the state and makes
            // stateHandler close the connection.
            onConnectFailed();
        }
    }

    private class SendTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            sendingState = 2;
            // Writes are serialized across send tasks by this lock.
            synchronized (lock) {
                try {
                    // The frame is dropped if the link left state 2 after send accepted it.
                    if (state == 2 && pendingCommand != null) {
                        // Clearing earlier timeout messages and callbacks before re-arming leaves
                        // one pending check per write; that check fires 2000 ms later and acts
                        // only if this task is still in state 2.
                        timeoutHandler.removeMessages(100020202);
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        timeoutHandler.sendEmptyMessage(100020202);
                        sendCommand(pendingCommand);
                    }
                    // This 100 ms pause happens while the lock is still held, so consecutive
                    // frames go out at least that far apart.
                    Thread.sleep(100);
                } catch (Throwable th) {
                    Log.e("AudioTrack", "Playback Failed");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread after the write, so a timeout check that fires later finds 0
            // and does nothing.
            sendingState = 0;
            if (listener != null) {
                // CommandManager answers by sending its newest queued frame, which starts the next
                // SendTask.
                listener.onReady();
            }
        }
    }

    private class ReaderThread extends Thread {
        private boolean cancelled = false;

        public void cancel() {
            this.cancelled = true;
        }

        public void closeSocket() {
            try {
                this.cancelled = true;
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    CommandFrame rsp = readCommand();
                    if (rsp != null) {
                        stateHandler.obtainMessage(1, rsp).sendToTarget();
                    }
                }
            } catch (IOException e) {
                synchronized (SppConnection.this) {
                    connectThread = null;
                }
                // close sets the cancel flag before closing the socket, so the read error that
                // follows is not reported as a lost connection.
                if (!this.cancelled) {
                    onConnectionLost();
                }
            }
        }
    }

    private Object lock = new Object();
    private SendTask sendTask = null;
    private CommandFrame pendingCommand = null;
    private ConnectThread connectThread = null;
    private ReaderThread readerThread = null;
    protected ConnectionListener listener = null;
    // Built with the no-argument Handler constructor, so this handler and stateHandler run on the
    // thread that constructs the SppConnection, which needs a Looper.
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100020202:
                    Log.e("apps", "check timeout");
                    postDelayed(timeoutRunnable, 2000);
                    return;
                // Sent by timeoutRunnable when a write is still in progress two seconds after it
                // started.
                case 100020203:
                    Log.e("apps", "command write fail,reset spp");
                    Log.e("apps", "handle timeout");
                    timeoutHandler.removeMessages(100020203);
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    Log.e("apps", "sendActionTimeoutHandler close spp!");
                    // Clearing the flag lets send accept frames again once the reconnect reaches
                    // state 2.
                    sendingState = 0;
                    if (device != null) {
                        Log.e("apps", "reconnect spp!");
                        // Reconnects on a ConnectThread, off the handler's thread; a failure is
                        // reported through onConnectFailed.
                        connectThread = new ConnectThread(device);
                        connectThread.start();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("apps", "run  mIsSending = " + sendingState);
            if (sendingState == 2) {
                timeoutHandler.sendEmptyMessage(100020203);
            }
        }
    };

    public SppConnection(final Context context) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.stateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 carries the new state in arg1; reaching 2 tells the matching BtDevice
                // that SPP is up.
                switch (msg.what) {
                    case 0:
                        switch (msg.arg1) {
                            case 2:
                                refreshDevice();
                                return;
                            default:
                                return;
                        }
                    // Message 2 comes from onConnectFailed: the connection is closed and the
                    // action.close.a2dp broadcast is sent.
                    case 2:
                        Log.e("apps", "connect fail  close socket!!!!!!!!!!!");
                        close();
                        context.sendBroadcast(new Intent("action.close.a2dp"));
                        return;
                    default:
                        return;
                }
            }
        };
    }

    // Synchronized with connect and onSocketConnected, and each change is also posted to
    // stateHandler as message 0.
    private synchronized void setState(int state) {
        this.state = state;
        this.stateHandler.obtainMessage(0, state, -1).sendToTarget();
    }

    private synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice device) {
        try {
            // A reconnect replaces a live link: its reader is cancelled and its socket closed.
            if (this.readerThread != null) {
                this.readerThread.closeSocket();
            }
            this.socket = socket;
            this.device = device;
            // Streams are installed before the reader starts, so its first readCommand uses the
            // new socket.
            setStreams(this.socket.getInputStream(), this.socket.getOutputStream());
            this.readerThread = new ReaderThread();
            this.readerThread.start();
            Log.e("apps", "STATE_CONNECTED");
            // State 2 is set only after the reader is running, so send cannot write before replies
            // can be read.
            setState(2);
            Message msg = this.stateHandler.obtainMessage(0);
            Bundle bundle = new Bundle();
            bundle.putString("DEVICE_NAME", device.getName());
            msg.setData(bundle);
            this.stateHandler.sendMessage(msg);
        } catch (Exception e) {
            // On failure the socket is closed and the state drops to 0, so connect can be called
            // again.
            try {
                socket.close();
                this.socket = null;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            setState(0);
            Log.e("apps", "STATE_NONE Exception");
        }
    }

    private boolean connectSocket(BluetoothDevice device) {
        // Two rounds, each trying the standard socket and then the fallback, give at most four
        // connect attempts; a null device runs both rounds without trying and returns false.
        int retrytimes = 2;
        do {
            if (device != null) {
                BluetoothSocket socket = null;
                BluetoothSocket socket2 = null;
                try {
                    Thread.sleep(500);
                    Log.e("apps", "is mSecure");
                    Log.e("apps", "close");
                    if (this.secure) {
                        // The UUID is the standard Serial Port Profile service UUID.
                        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    } else {
                        socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    }
                    Thread.sleep(10);
                    Log.e("apps", "socket connect");
                    socket.connect();
                    Log.e("apps", "socket connected");
                    onSocketConnected(socket, device);
                    return true;
                } catch (Exception e) {
                    Log.e("apps", "exception = " + e.getMessage());
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        // fall back to the hidden createRfcommSocket(int) on channel 1
                        Log.e("apps", "trying fallback...");
                        Method method = device.getClass().getMethod("createRfcommSocket", Integer.TYPE);
                        socket2 = (BluetoothSocket) method.invoke(device, 1);
                        socket2.connect();
                        Log.e("apps", "socket connected");
                        onSocketConnected(socket2, device);
                        return true;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        try {
                            if (socket2 != null) {
                                socket2.close();
                            }
                        } catch (IOException e3) {
                        }
                    }
                }
            }
            retrytimes--;
        } while (retrytimes > 0);
        return false;
    }

    // message 2 makes stateHandler close this connection on its own thread.
    private void onConnectFailed() {
        setState(0);
        this.sendingState = 0;
        this.stateHandler.sendMessage(this.stateHandler.obtainMessage(2));
    }

    private void onConnectionLost() {
        // Closes the reader's and connect thread's sockets, posts message 3, and returns to state
        // 0 with sendingState 0, so a later connect and send can start over.
        if (this.readerThread != null) {
            this.readerThread.closeSocket();
            this.readerThread = null;
        }
        if (this.connectThread != null) {
            this.connectThread.closeSocket();
            this.connectThread = null;
        }
        this.stateHandler.sendMessage(this.stateHandler.obtainMessage(3));
        setState(0);
        this.sendingState = 0;
    }

    private void startSending() {
        // Setting 1 before the task runs makes a second send refuse its frame even before
        // doInBackground sets 2.
        this.sendingState = 1;
        this.sendTask = new SendTask();
        this.sendTask.execute();
    }

    public synchronized void connect(BluetoothDevice device) {
        // Only starts from state 0; a connecting or connected instance ignores the call. State 1
        // is set here, so a second call before the thread runs is ignored too.
        if (this.state == 0) {
            Log.e("apps", "connect start thread");
            setState(1);
            this.connectThread = new ConnectThread(device);
            this.connectThread.start();
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        try {
            // A frame already handed to the send task is written before the streams close.
            if (this.sendingState != 0) {
                // Waits at most two seconds; a timeout or error is ignored and closing goes ahead.
                this.sendTask.get(2, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
        }
        try {
            super.close();
            Log.e("apps", "close stream");
            // Cancel flags are set on both threads before any socket is closed, so the reader's
            // failed read ends quietly instead of calling onConnectionLost.
            if (this.readerThread != null) {
                this.readerThread.cancel();
            }
            if (this.connectThread != null) {
                this.connectThread.cancel();
            }
            if (this.readerThread != null) {
                this.readerThread.closeSocket();
                this.readerThread = null;
            }
            if (this.connectThread != null) {
                this.connectThread.closeSocket();
                this.connectThread = null;
            }
            Log.d("apps", "mSocket close 00");
            if (this.socket != null) {
                this.socket.close();
            }
            Log.d("apps", "mSocket close 11");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Back to state 0, so connect can start again and send rejects frames.
            setState(0);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    public void send(CommandFrame command) {
        // pendingCommand is replaced only when no task is running, so one frame is held at a time.
        if (this.sendingState == 0 && this.state == 2) {
            this.pendingCommand = command;
            startSending();
        } else if (this.listener != null) {
            // A refused frame is not stored; the listener is told so it can drop its own queue.
            this.listener.onBusy();
        }
    }

    public void refreshDevice() {
        // Runs on stateHandler when state reaches 2; Device.getInstance is called with null, and a
        // missing manager or BtDevice is skipped.
        if (this.device != null) {
            Device manager = Device.getInstance(null);
            if (manager != null) {
                BtDevice btdevice = manager.findDevice(this.device);
                if (btdevice != null) {
                    btdevice.onSppConnected();
                }
            }
        }
    }

    public int getState() {
        return this.state;
    }

    public BluetoothDevice getDevice() {
        // Null unless connected, which CommandManager.connect relies on to tell whether a device
        // is already linked.
        return this.state == 2 ? this.device : null;
    }

    public int getSendingState() {
        return this.sendingState;
    }
}
