/*
 * Sends one payload as successive frames of at most 200 payload bytes. buildFrame builds the frame
 * for the current offset. advance, called with that frame's length once it is acknowledged, moves
 * on to the next chunk and counts the frames sent.
 */
package com.actions.ibluz.protocol;

import com.actions.ibluz.protocol.FrameCodec.ByteUtil;

public class SegmentRequest {
    private byte[] payload;
    private int arg1;
    private int arg2;
    private int offset;
    private int sentSegments;
    private int key;

    public void advance(int frameLength) {
        // frameLength includes the 16-byte header and the padding. Subtracting 16 and capping at
        // what remains keeps padding from counting: a 50-byte chunk padded to a 68-byte frame
        // advances by 50.
        this.offset += Math.min(frameLength - 16, this.payload.length - this.offset);
        this.sentSegments++;
    }

    public boolean isComplete() {
        return this.offset >= this.payload.length;
    }

    public SegmentRequest(int key, int arg1, int arg2, byte[] payload) {
        this.key = key;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.payload = payload;
        this.offset = 0;
        this.sentSegments = 0;
    }

    public byte[] buildFrame() {
        int headerFlags = 0;
        int chunkSize = 0;
        int frameLength = 16;
        if (this.payload != null) {
            // Flag 28 is chosen when the rest fits in one chunk: a 450-byte payload at offset 400
            // gives a 50-byte chunk. Otherwise the chunk is 200 bytes, with flag 20 at offset 0
            // and 24 after that.
            if (this.offset + 200 >= this.payload.length) {
                headerFlags = 28;
                chunkSize = this.payload.length - this.offset;
            } else {
                headerFlags = this.offset == 0 ? 20 : 24;
                chunkSize = 200;
            }
            frameLength = 16 + chunkSize;
            int mod = frameLength & 3;
            if (mod != 0) {
                frameLength += 4 - mod;
            }
        }
        byte[] frameBytes = new byte[frameLength];
        frameBytes[0] = 1;
        frameBytes[1] = -2;
        frameBytes[2] = (byte) (headerFlags & 255);
        // Only the low 4 bits of the frame count are sent, so it wraps after 16.
        frameBytes[3] = (byte) (this.sentSegments & 15);
        frameBytes[4] = (byte) ((this.key >> 8) & 255);
        frameBytes[5] = (byte) ((this.key >> 0) & 255);
        frameBytes[6] = (byte) ((frameLength >> 0) & 255);
        frameBytes[7] = (byte) ((frameLength >> 8) & 255);
        // Only the first frame carries the caller's arguments; later frames carry the frame count
        // and 0.
        ByteUtil.writeInt(frameBytes, 8, this.offset == 0 ? this.arg1 : this.sentSegments);
        ByteUtil.writeInt(frameBytes, 12, this.offset == 0 ? this.arg2 : 0);
        if (this.payload != null) {
            System.arraycopy(this.payload, this.offset, frameBytes, 16, chunkSize);
        }
        return frameBytes;
    }
}
