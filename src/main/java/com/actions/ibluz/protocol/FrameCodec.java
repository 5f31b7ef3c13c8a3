/*
 * Builds and reads the fixed 16-byte frame header. ByteUtil reads and writes little-endian shorts
 * and ints, and FrameBuilder uses it to lay out a whole frame: a key, two int arguments and an
 * optional payload padded to a multiple of four bytes.
 */
package com.actions.ibluz.protocol;

public class FrameCodec {

    public static class ByteUtil {
        /**
         * Bytes are read little-endian, so {0x34, 0x12} gives 0x1234; the short cast turns values
         * from 0x8000 up negative.
         */
        public static short readShort(byte[] buffer, int offset) {
            return (short) (((buffer[offset + 1] & 255) << 8) + (buffer[offset] & 255));
        }

        public static int readInt(byte[] buffer, int offset) {
            return ((buffer[offset + 3] & 255) << 24) + ((buffer[offset + 2] & 255) << 16) + ((buffer[offset + 1] & 255) << 8) + (buffer[offset] & 255);
        }

        public static void writeInt(byte[] buffer, int offset, int value) {
            buffer[offset] = (byte) ((value >> 0) & 255);
            buffer[offset + 1] = (byte) ((value >> 8) & 255);
            buffer[offset + 2] = (byte) ((value >> 16) & 255);
            buffer[offset + 3] = (byte) ((value >> 24) & 255);
        }
    }

    public static class FrameBuilder {
        /**
         * Bytes 0-1 hold 0x01 0xFE and bytes 2-3 stay zero. The key is big-endian at 4-5, the
         * total length little-endian at 6-7, and arg1 and arg2 sit at 8 and 12. A 5-byte payload
         * gives 21, which pads to 24; a null payload gives a bare 16-byte frame.
         */
        public static byte[] build(int key, int arg1, int arg2, byte[] payload) {
            int frameLength = 16;
            if (payload != null) {
                frameLength = payload.length + 16;
                int mod = frameLength & 3;
                if (mod != 0) {
                    frameLength += 4 - mod;
                }
            }
            byte[] frameBytes = new byte[frameLength];
            frameBytes[0] = 1;
            frameBytes[1] = -2;
            frameBytes[4] = (byte) ((key >> 8) & 255);
            frameBytes[5] = (byte) ((key >> 0) & 255);
            frameBytes[6] = (byte) ((frameLength >> 0) & 255);
            frameBytes[7] = (byte) ((frameLength >> 8) & 255);
            ByteUtil.writeInt(frameBytes, 8, arg1);
            ByteUtil.writeInt(frameBytes, 12, arg2);
            if (payload != null) {
                System.arraycopy(payload, 0, frameBytes, 16, payload.length);
            }
            return frameBytes;
        }
    }
}
