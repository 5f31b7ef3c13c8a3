/*
 * Fixed byte layouts of the protocol's messages, with listener interfaces that carry them to
 * callbacks. Each parsing constructor copies fields out of a buffer starting at an offset, and
 * getSize or sizeFor gives how many bytes one entry takes, so a caller can step from entry to
 * entry. The two toBytes methods and AlarmSetting.toBytes serialize back. Multi-byte integers go
 * through ByteUtil as little-endian. Constructors check no bounds, so the buffer must hold a whole
 * entry past the offset, or indexing or arraycopy throws.
 */
package com.actions.ibluz.protocol;

import com.actions.ibluz.protocol.FrameCodec.ByteUtil;

import java.util.List;

/**
 * Protocol data structures with their raw byte layouts.
 */
public final class Messages {

    public interface DeviceInfoListener {
        void onDeviceInfo(List<DeviceInfo> nodes);
    }

    public interface RecordListener {
        void onRecords(List<RecordInfo> nodes);
    }

    public interface AlarmListener {
        void onAlarms(List<AlarmSetting> nodes);
    }

    public interface CounterListener {
        void onCounters(List<CounterInfo> nodes);
    }

    public interface ProfileListener {
        void onProfiles(List<ProfileInfo> nodes);
    }

    public interface ResponseListener {
        /**
         * Delivers four status structures together in one callback.
         */
        void onResponse(SystemInfo system, ConnectionParams params, ResultInfo data, StatusInfo status);
    }

    public interface DataBlockListener {
        void onDataBlock(DataBlock payload);
    }

    public interface MessageListener {
        /**
         * The parameters mirror those of FrameCodec.FrameBuilder.build: a key-like int, two int
         * arguments and a raw payload.
         */
        void onMessage(int what, int arg1, int arg2, byte[] payload);
    }

    public interface RawDataListener {
        void onData(int index, byte[] payload);
    }

    /**
     * Fixed 9-byte command: opcode at byte 0, an optional subcode at byte 1 and up to seven values
     * after them; bytes that are not set stay zero.
     */
    public static class CommandFrame {
        byte[] data = new byte[9];

        public CommandFrame(int opcode) {
            this.data[0] = (byte) opcode;
        }

        public CommandFrame(int opcode, int subcode) {
            this.data[0] = (byte) opcode;
            this.data[1] = (byte) subcode;
        }

        /**
         * values needs at least seven entries: values[0..6] fill bytes 2..8, each cut to its low
         * byte, so 300 is stored as 44.
         */
        public CommandFrame(int opcode, int subcode, int[] values) {
            this.data[0] = (byte) opcode;
            this.data[1] = (byte) subcode;
            for (int i = 2; i < this.data.length; i++) {
                this.data[i] = (byte) values[i - 2];
            }
        }

        /**
         * Returns the internal array itself, so changes made through it alter this frame.
         */
        public byte[] getData() {
            return this.data;
        }
    }

    public static class ConfigFrame {
        byte[] data = new byte[7];

        /**
         * values needs at least seven entries; only the first seven are used, each cut to a byte.
         */
        public ConfigFrame(int[] values) {
            for (int i = 0; i < 7; i++) {
                this.data[i] = (byte) values[i];
            }
        }

        public byte[] getData() {
            return this.data;
        }
    }

    /**
     * 32-byte entry: a type byte, a name charset byte, then a 30-byte name copied as raw bytes.
     */
    public static class DeviceInfo {
        public byte type;
        public byte nameCharset;
        public byte[] name = new byte[30];

        public DeviceInfo(byte[] buffer, int offset) {
            this.type = buffer[offset];
            this.nameCharset = buffer[offset + 1];
            System.arraycopy(buffer, offset + 2, this.name, 0, 30);
        }

        public static int getSize() {
            return 32;
        }
    }

    /**
     * Variable-length record. Bits 24 to 28 of fields pick which text fields are present, each a
     * charset byte followed by a fixed-size array. Absent fields stay null.
     */
    public static class RecordInfo {
        public int recordId;
        public byte kind;
        public byte nameCharset;
        public byte titleCharset;
        public byte artistCharset;
        public byte albumCharset;
        public byte genreCharset;
        public byte[] name = null;
        public byte[] title = null;
        public byte[] artist = null;
        public byte[] album = null;
        public byte[] genre = null;

        /**
         * The 4-byte id and the kind byte come first. index then moves past each present field, so
         * a later field starts right after the previous one, always in the order name, title,
         * artist, album, genre. For example, with only bits 24 and 26 set, artist's charset is
         * read at offset + 70.
         */
        public RecordInfo(byte[] buffer, int offset, int fields) {
            this.recordId = ByteUtil.readInt(buffer, offset);
            this.kind = buffer[offset + 4];
            int index = offset + 5;
            if ((fields & 16777216) != 0) {
                this.nameCharset = buffer[index];
                this.name = new byte[64];
                System.arraycopy(buffer, index + 1, this.name, 0, 64);
                index += 65;
            }
            if ((fields & 33554432) != 0) {
                this.titleCharset = buffer[index];
                this.title = new byte[92];
                System.arraycopy(buffer, index + 1, this.title, 0, 92);
                index += 93;
            }
            if ((fields & 67108864) != 0) {
                this.artistCharset = buffer[index];
                this.artist = new byte[52];
                System.arraycopy(buffer, index + 1, this.artist, 0, 52);
                index += 53;
            }
            if ((fields & 134217728) != 0) {
                this.albumCharset = buffer[index];
                this.album = new byte[52];
                System.arraycopy(buffer, index + 1, this.album, 0, 52);
                index += 53;
            }
            // Genre is the last field, so index is not advanced after it.
            if ((fields & 268435456) != 0) {
                this.genreCharset = buffer[index];
                this.genre = new byte[52];
                System.arraycopy(buffer, index + 1, this.genre, 0, 52);
            }
        }

        /**
         * The base is 5 bytes for the id and kind; the name bit folds its 65 bytes into the
         * starting value 70. Bits 24 and 25 give 70 + 93 = 163, and all five bits give 322. Pass
         * the same fields value as the constructor received, or stepping between records goes out
         * of line.
         */
        public static int sizeFor(int fields) {
            int size = (16777216 & fields) != 0 ? 70 : 5;
            if ((33554432 & fields) != 0) {
                size += 93;
            }
            if ((67108864 & fields) != 0) {
                size += 53;
            }
            if ((134217728 & fields) != 0) {
                size += 53;
            }
            if ((fields & 268435456) != 0) {
                size += 53;
            }
            return size;
        }
    }

    /**
     * 44-byte alarm: a 32-byte name, eight single-byte settings at bytes 32-39, and a
     * little-endian ringId at 40.
     */
    public static class AlarmSetting {
        public byte[] name = new byte[32];
        public byte index;
        public byte type;
        public byte state;
        public byte repeat;
        public byte hour;
        public byte minute;
        public byte flags;
        public byte ringType;
        public int ringId;

        public AlarmSetting(byte[] buffer, int offset) {
            System.arraycopy(buffer, offset, this.name, 0, 32);
            this.index = buffer[offset + 32];
            this.type = buffer[offset + 33];
            this.state = buffer[offset + 34];
            this.repeat = buffer[offset + 35];
            this.hour = buffer[offset + 36];
            this.minute = buffer[offset + 37];
            this.flags = buffer[offset + 38];
            this.ringType = buffer[offset + 39];
            this.ringId = ByteUtil.readInt(buffer, offset + 40);
        }

        /**
         * Default entry built without a buffer: name holds the string's bytes, shorter than 32,
         * and type and flags stay zero.
         */
        public AlarmSetting() {
            this.name = "Alarm Stub".getBytes();
            this.index = 1;
            this.state = 0;
            this.repeat = 127;
            this.hour = 10;
            this.minute = 30;
            this.ringType = 3;
            this.ringId = 0;
        }

        public static int getSize() {
            return 44;
        }

        /**
         * name is copied to the start and a 0 is written right after it. A full 32-byte name puts
         * that 0 at byte 32, which index then overwrites. The layout only holds when name is at
         * most 32 bytes.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[44];
            System.arraycopy(this.name, 0, bytes, 0, this.name.length);
            bytes[this.name.length] = 0;
            bytes[32] = this.index;
            bytes[33] = this.type;
            bytes[34] = this.state;
            bytes[35] = this.repeat;
            bytes[36] = this.hour;
            bytes[37] = this.minute;
            bytes[38] = this.flags;
            bytes[39] = this.ringType;
            ByteUtil.writeInt(bytes, 40, this.ringId);
            return bytes;
        }
    }

    /**
     * Each entry is one little-endian int of 4 bytes.
     */
    public static class CounterInfo {
        public int channel;

        public CounterInfo(byte[] buffer, int offset) {
            this.channel = ByteUtil.readInt(buffer, offset);
        }

        public CounterInfo() {
        }

        public static int getSize() {
            return 4;
        }
    }

    public static class SystemInfo {
        public byte mode;
        public byte brightness;
        public byte contrast;
        public byte volume;
        public byte eqMode;
        public byte muted;
        public byte charging;
        public byte batteryLevel;
        public byte cardStatus;
        public byte uhostStatus;
        public byte timeout;
        public byte lineinStatus;
        public byte vibrate;
        public byte musicReady;
        public byte alarmState;
        public byte contentChanged;
        public byte messageType;
        public byte dialogType;
        public byte messageId;
        public byte flagF;
        public byte daeMode;
        public byte daeOption;
        public byte[] reserved = new byte[2];

        /**
         * Parses 22 single bytes; getSize counts 24, and the last two are not read, so reserved
         * stays zero.
         */
        public SystemInfo(byte[] buffer, int offset) {
            this.mode = buffer[offset];
            this.brightness = buffer[offset + 1];
            this.contrast = buffer[offset + 2];
            this.volume = buffer[offset + 3];
            this.eqMode = buffer[offset + 4];
            this.muted = buffer[offset + 5];
            this.charging = buffer[offset + 6];
            this.batteryLevel = buffer[offset + 7];
            this.cardStatus = buffer[offset + 8];
            this.uhostStatus = buffer[offset + 9];
            this.timeout = buffer[offset + 10];
            this.lineinStatus = buffer[offset + 11];
            this.vibrate = buffer[offset + 12];
            this.musicReady = buffer[offset + 13];
            this.alarmState = buffer[offset + 14];
            this.contentChanged = buffer[offset + 15];
            this.messageType = buffer[offset + 16];
            this.dialogType = buffer[offset + 17];
            this.messageId = buffer[offset + 18];
            this.flagF = buffer[offset + 19];
            this.daeMode = buffer[offset + 20];
            this.daeOption = buffer[offset + 21];
        }

        /**
         * Only brightness is set non-zero here; every other byte field starts at 0.
         */
        public SystemInfo() {
            this.brightness = 31;
            this.contrast = 0;
        }

        public static int getSize() {
            return 24;
        }
    }

    public static class ResultInfo {
        public byte status;
        public byte muted;
        public byte band;
        public int channel;

        /**
         * Reads 8 bytes in all; channel is the little-endian int at offsets 4-7.
         */
        public ResultInfo(byte[] buffer, int offset) {
            this.status = buffer[offset];
            this.muted = buffer[offset + 1];
            // one byte between muted and band is skipped
            this.band = buffer[offset + 3];
            this.channel = ByteUtil.readInt(buffer, offset + 4);
        }

        public ResultInfo() {
        }
    }

    public static class ConnectionParams {
        public byte loopMode;
        public byte playState;
        public byte protocol;
        public byte musicFormat;
        public byte compression;
        public byte lyric;
        public byte maxPacket;
        public int position;
        public int duration;
        public int songIndex;
        public int listSize;

        /**
         * 24-byte layout: seven single bytes at 0-6, byte 7 not read, then four little-endian ints
         * at 8, 12, 16 and 20.
         */
        public ConnectionParams(byte[] buffer, int offset) {
            this.loopMode = buffer[offset];
            this.playState = buffer[offset + 1];
            this.protocol = buffer[offset + 2];
            this.musicFormat = buffer[offset + 3];
            this.compression = buffer[offset + 4];
            this.lyric = buffer[offset + 5];
            this.maxPacket = buffer[offset + 6];
            this.position = ByteUtil.readInt(buffer, offset + 8);
            this.duration = ByteUtil.readInt(buffer, offset + 12);
            this.songIndex = ByteUtil.readInt(buffer, offset + 16);
            this.listSize = ByteUtil.readInt(buffer, offset + 20);
        }

        /**
         * Fills fields without a buffer, e.g. a 300000 duration and a list of 10; the other fields
         * stay 0.
         */
        public ConnectionParams() {
            this.songIndex = 0;
            this.listSize = 10;
            this.duration = 300000;
            this.playState = 2;
            this.lyric = 1;
        }
    }

    public static class StatusInfo {
        public byte status;
        public byte[] reserved = new byte[3];

        /**
         * Only the first byte is read; reserved stays zero, and the entry spans 4 bytes.
         */
        public StatusInfo(byte[] buffer, int offset) {
            this.status = buffer[offset];
        }

        public StatusInfo() {
        }
    }

    /**
     * 64 bytes = 1 source + 2 reserved + 1 charset + 60 name; the reserved array is never filled
     * from the buffer.
     */
    public static class ProfileInfo {
        public byte source;
        public byte nameCharset;
        public byte[] reserved = new byte[2];
        public byte[] name = new byte[60];

        public ProfileInfo(byte[] buffer, int offset) {
            this.source = buffer[offset];
            // two reserved bytes follow the source
            this.nameCharset = buffer[offset + 3];
            System.arraycopy(buffer, offset + 4, this.name, 0, 60);
        }

        public static int getSize() {
            return 64;
        }
    }

    public static class DataBlock {
        public byte kind;
        public byte nameCharset;
        public byte[] name = new byte[64];
        public byte titleCharset;
        public byte[] title = new byte[92];
        public byte artistCharset;
        public byte[] artist = new byte[52];
        public byte albumCharset;
        public byte[] album = new byte[52];
        public byte genreCharset;
        public byte[] genre = new byte[52];

        /**
         * Fixed 318-byte layout with the field sizes of a RecordInfo that has all five fields,
         * minus its 4-byte id. Kind is at 0, then charset and array pairs start at 1, 66, 159, 212
         * and 265. For example, title's charset is at 66 = 2 + 64, right after the 64-byte name.
         */
        public DataBlock(byte[] buffer, int offset) {
            this.kind = buffer[offset];
            this.nameCharset = buffer[offset + 1];
            System.arraycopy(buffer, offset + 2, this.name, 0, 64);
            this.titleCharset = buffer[offset + 66];
            System.arraycopy(buffer, offset + 67, this.title, 0, 92);
            this.artistCharset = buffer[offset + 159];
            System.arraycopy(buffer, offset + 160, this.artist, 0, 52);
            this.albumCharset = buffer[offset + 212];
            System.arraycopy(buffer, offset + 213, this.album, 0, 52);
            this.genreCharset = buffer[offset + 265];
            System.arraycopy(buffer, offset + 266, this.genre, 0, 52);
        }

        /**
         * All arrays stay zero-filled and kind and every charset stay 0.
         */
        public DataBlock() {
        }
    }

    public static class ShortFrame {
        public byte yearLow;
        public byte yearHigh;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte second;

        /**
         * The seven fields land at bytes 0-6 in declaration order; byte 7 is always 0. The year is
         * split across yearLow and yearHigh by whoever sets them.
         */
        public byte[] toBytes() {
            byte[] bytes = new byte[8];
            bytes[0] = this.yearLow;
            bytes[1] = this.yearHigh;
            bytes[2] = this.month;
            bytes[3] = this.day;
            bytes[4] = this.hour;
            bytes[5] = this.minute;
            bytes[6] = this.second;
            return bytes;
        }
    }
}
