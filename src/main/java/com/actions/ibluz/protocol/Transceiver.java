package com.actions.ibluz.protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actions.ibluz.connection.CommandListener;
import com.actions.ibluz.protocol.FrameCodec.ByteUtil;

import java.io.IOException;

public class Transceiver extends Thread implements Transport {
    TransportListener listener = null;
    CommandListener port = null;
    private boolean running = true;
    private boolean skipKeyCheck = false;
    private SegmentRequest segment = null;
    private byte[] pendingData;
    private boolean streaming = false;
    private int retryCount = 0;
    private Handler handler = new Handler();
    private Runnable timeoutTask = new Runnable() {

        @Override // java.lang.Runnable
        public synchronized void run() {
            if (retryCount >= 3) {
                notifyFail();
                return;
            }
            try {
                synchronized (timeoutTask) {
                    scheduleTimeout();
                }
                Log.i("BluzTransceiver", "segment timeout");
                retryCount++;
            } catch (Exception e) {
                notifyFail();
            }
        }
    };

    public Transceiver(CommandListener commandListener, boolean z) {
        this.port = commandListener;
        this.skipKeyCheck = z;
        dump(true, null);
    }

    public Transceiver(CommandListener commandListener) {
        this(commandListener, false);
    }

    private void dumpByte(byte b) {
        dumpBytes(new byte[]{(byte) (b & 255)});
    }

    private void dumpShort(short value) {
        dumpBytes(new byte[]{(byte) (value & 255), (byte) ((value >> 8) & 255)});
    }

    private void dumpBytes(byte[] data) {
        dump(false, data);
    }

    private void dump(boolean z, byte[] bArr) {
    }

    private void handleException(Exception exc) {
        exc.printStackTrace();
        this.running = false;
    }

    // frames start with the bytes 0x01 0xFE
    private boolean readHeader() {
        try {
            int g = this.port.readByte();
            dumpByte((byte) g);
            if (g != 1) {
                return false;
            }
            int g2 = this.port.readByte();
            dumpByte((byte) g2);
            if (g2 != 254) {
                return false;
            }
            dumpShort(this.port.readShort());
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean checkKey(int i) {
        if (this.skipKeyCheck) {
            return true;
        }
        dumpShort((short) i);
        int i2 = i & 65280;
        if (i2 == 16640 || i2 == 20992) {
            return true;
        }
        Log.e("BluzTransceiver", "key:" + i);
        return false;
    }

    private void sendNextSegment() throws IOException {
        synchronized (this.timeoutTask) {
            this.retryCount = 0;
            this.handler.removeCallbacks(this.timeoutTask);
        }
        SegmentRequest segmentRequest = this.segment;
        if (segmentRequest == null || segmentRequest.isComplete()) {
            this.pendingData = null;
            this.segment = null;
        } else {
            byte[] bArr = this.pendingData;
            if (bArr != null) {
                this.segment.advance(bArr.length);
            }
            this.pendingData = this.segment.buildFrame();
            scheduleTimeout();
        }
    }

    private void notifyFail() {
        Log.e("BluzTransceiver", "segment notifyFail");
    }

    private void readPayload(byte[] bArr) throws IOException, InterruptedException {
        for (int i = 0; i < bArr.length; i++) {
            bArr[i] = (byte) this.port.readByte();
        }
        dumpBytes(bArr);
    }

    private boolean isErrorKey(int key) {
        return (key & 0xFF00) == 0x5200;
    }

    public void sendMessage(int i, int i2, int i3, byte[] bArr) {
        if (!this.running) {
            return;
        }
        try {
            if (i != 20736 && i != 16640) {
                Log.i("BluzTransceiver", "send key:" + i);
            }
            if (bArr != null && (this.streaming || bArr.length >= 200)) {
                this.segment = new SegmentRequest(i, i2, i3, bArr);
                this.pendingData = null;
                sendNextSegment();
                return;
            }
            writeFrame(FrameCodec.FrameBuilder.build(i, i2, i3, bArr));
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override // com.actions.ibluz.protocol.Transport
    public void setListener(TransportListener transportListener) {
        this.listener = transportListener;
    }

    public void setStreaming(boolean z) {
        this.streaming = z;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        Looper.prepare();
        while (true) {
            if (!this.running) {
                break;
            }
            try {
                if (!readHeader()) {
                    continue;
                }
                short shortValue = this.port.readShort();
                if (!checkKey((int) shortValue)) {
                    continue;
                }
                byte[] byteArray = new byte[4];
                byte[] byteArray2 = new byte[0];
                this.port.readFully(byteArray, 0, 2);
                int readShort = ByteUtil.readShort(byteArray, 0);
                this.port.readFully(byteArray, 0, 4);
                int int1 = ByteUtil.readInt(byteArray, 0);
                this.port.readFully(byteArray, 0, 4);
                int int2 = ByteUtil.readInt(byteArray, 0);
                // a 0x52xx key answers a segment: continue with the next one
                if (isErrorKey(shortValue)) {
                    sendNextSegment();
                } else {
                    if (shortValue != 20736 && shortValue != 16640) {
                        Log.v("BluzTransceiver", "key:" + ((int) shortValue));
                        Log.v("BluzTransceiver", "length:" + readShort);
                        Log.v("BluzTransceiver", "arg1:" + int1);
                        Log.v("BluzTransceiver", "arg2:" + int2);
                    }
                    short s = (short) (readShort - 16);
                    if (s > 0) {
                        byteArray2 = new byte[s];
                        readPayload(byteArray2);
                    }
                    if (this.listener != null) {
                        this.listener.onClientMessage((int) shortValue, int1, int2, byteArray2);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
        Looper.myLooper().quit();
        Looper.loop();
        Log.w("BluzTransceiver", "thread finish");
    }

    private void scheduleTimeout() throws IOException {
        sendSegment();
        this.handler.postDelayed(this.timeoutTask, 500L);
    }

    private void sendSegment() throws IOException {
        writeFrame(this.pendingData);
    }

    private void writeFrame(byte[] data) throws IOException {
        this.port.flush();
        this.port.write(data);
        this.port.flush();
    }
}
