/*
 * A reader thread parses incoming frames and hands each to the TransportListener, while
 * sendMessage writes outgoing frames. Payloads of 200 bytes or more, or any payload while
 * streaming is on, go out through a SegmentRequest one frame at a time. Each frame is kept in
 * pendingData and resent on a 500 ms timeout until a 0x52xx frame arrives in run, which calls
 * sendNextSegment. Any exception clears running, which stops the reader and makes sendMessage do
 * nothing.
 */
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
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so timeout
     * tasks run there and not on the reader thread; that thread must already have a Looper.
     */
    private Handler handler = new Handler();
    private Runnable timeoutTask = new Runnable() {

        @Override
        public synchronized void run() {
            // The first three timeouts each resend pendingData and repost the task while
            // retryCount goes 0, 1, 2. The fourth timeout sees 3 and calls notifyFail without
            // posting again.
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

    public Transceiver(CommandListener commandListener, boolean skipKeyCheck) {
        this.port = commandListener;
        this.skipKeyCheck = skipKeyCheck;
        dump(true, null);
    }

    public Transceiver(CommandListener commandListener) {
        this(commandListener, false);
    }

    private void dumpByte(byte b) {
        dumpBytes(new byte[]{b});
    }

    private void dumpShort(short value) {
        dumpBytes(new byte[]{(byte) (value & 255), (byte) ((value >> 8) & 255)});
    }

    private void dumpBytes(byte[] data) {
        dump(false, data);
    }

    private void dump(boolean start, byte[] data) {
    }

    private void handleException(Exception exc) {
        exc.printStackTrace();
        this.running = false;
    }

    // frames start with the bytes 0x01 0xFE
    private boolean readHeader() {
        try {
            // A first byte other than 0x01 is dropped and run retries, so the stream is scanned
            // byte by byte for a frame start. The two bytes after 0xFE are read and thrown away.
            int first = this.port.readByte();
            dumpByte((byte) first);
            if (first != 1) {
                return false;
            }
            int second = this.port.readByte();
            dumpByte((byte) second);
            if (second != 254) {
                return false;
            }
            dumpShort(this.port.readShort());
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean checkKey(int key) {
        if (this.skipKeyCheck) {
            return true;
        }
        dumpShort((short) key);
        // Masking with 0xFF00 accepts keys in the 0x41xx and 0x52xx groups (16640, 20992). Any
        // other key drops the frame, and run goes back to scanning for a header.
        int group = key & 65280;
        if (group == 16640 || group == 20992) {
            return true;
        }
        Log.e("BluzTransceiver", "key:" + key);
        return false;
    }

    /**
     * Runs both to start a transfer and on each acknowledgment. It first cancels the pending
     * timeout and resets retries under the timeoutTask lock, so no resend overlaps. pendingData is
     * null only before the first frame, so that frame is not advanced past; after that, the
     * acknowledged frame's length moves the offset. Once the request is complete, both fields are
     * cleared.
     */
    private void sendNextSegment() throws IOException {
        synchronized (this.timeoutTask) {
            this.retryCount = 0;
            this.handler.removeCallbacks(this.timeoutTask);
        }
        if (this.segment == null || this.segment.isComplete()) {
            this.pendingData = null;
            this.segment = null;
        } else {
            if (this.pendingData != null) {
                this.segment.advance(this.pendingData.length);
            }
            this.pendingData = this.segment.buildFrame();
            scheduleTimeout();
        }
    }

    private void notifyFail() {
        Log.e("BluzTransceiver", "segment notifyFail");
    }

    private void readPayload(byte[] payload) throws IOException, InterruptedException {
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) this.port.readByte();
        }
        dumpBytes(payload);
    }

    private boolean isSegmentAck(int key) {
        return (key & 0xFF00) == 0x5200;
    }

    public void sendMessage(int key, int arg1, int arg2, byte[] payload) {
        if (!this.running) {
            return;
        }
        try {
            if (key != 20736 && key != 16640) {
                Log.i("BluzTransceiver", "send key:" + key);
            }
            // A new segmented request replaces any transfer already in progress. Smaller payloads
            // go out as one padded frame with no timeout.
            if (payload != null && (this.streaming || payload.length >= 200)) {
                this.segment = new SegmentRequest(key, arg1, arg2, payload);
                this.pendingData = null;
                sendNextSegment();
                return;
            }
            writeFrame(FrameCodec.FrameBuilder.build(key, arg1, arg2, payload));
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    public void setListener(TransportListener transportListener) {
        this.listener = transportListener;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    @Override
    public void run() {
        Looper.prepare();
        while (this.running) {
            try {
                if (!readHeader()) {
                    continue;
                }
                short key = this.port.readShort();
                if (!checkKey(key)) {
                    continue;
                }
                byte[] field = new byte[4];
                byte[] payload = new byte[0];
                this.port.readFully(field, 0, 2);
                // length covers the whole frame, header and padding included, and comes from
                // header bytes 6-7.
                int length = ByteUtil.readShort(field, 0);
                this.port.readFully(field, 0, 4);
                int arg1 = ByteUtil.readInt(field, 0);
                this.port.readFully(field, 0, 4);
                int arg2 = ByteUtil.readInt(field, 0);
                // a 0x52xx key answers a segment: continue with the next one
                if (isSegmentAck(key)) {
                    sendNextSegment();
                } else {
                    if (key != 20736 && key != 16640) {
                        Log.v("BluzTransceiver", "key:" + key);
                        Log.v("BluzTransceiver", "length:" + length);
                        Log.v("BluzTransceiver", "arg1:" + arg1);
                        Log.v("BluzTransceiver", "arg2:" + arg2);
                    }
                    // A length of 24, from a 5-byte payload padded, gives an 8-byte read that
                    // includes the padding.
                    short payloadLength = (short) (length - 16);
                    if (payloadLength > 0) {
                        payload = new byte[payloadLength];
                        readPayload(payload);
                    }
                    if (this.listener != null) {
                        this.listener.onClientMessage(key, arg1, arg2, payload);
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

    /**
     * Writes pendingData, then arms the 500 ms timeout; the timeout task calls this again to
     * resend.
     */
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
