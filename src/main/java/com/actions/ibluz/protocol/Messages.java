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
        void onResponse(SystemInfo system, ConnectionParams params, ResultInfo data, StatusInfo status);
    }

    public interface DataBlockListener {
        void onDataBlock(DataBlock payload);
    }

    public interface MessageListener {
        void onMessage(int opcode, int index, int mode, byte[] payload);
    }

    public interface RawDataListener {
        void onData(int opcode, byte[] payload);
    }

    public static class CommandFrame {
        byte[] data = new byte[9];

        public CommandFrame(int opcode) {
            this.data[0] = (byte) opcode;
        }

        public CommandFrame(int opcode, int subcode) {
            this.data[0] = (byte) opcode;
            this.data[1] = (byte) subcode;
        }

        public CommandFrame(int opcode, int subcode, int[] values) {
            this.data[0] = (byte) opcode;
            this.data[1] = (byte) subcode;
            for (int i = 2; i < this.data.length; i++) {
                this.data[i] = (byte) values[i - 2];
            }
        }

        public byte[] getData() {
            return this.data;
        }
    }

    public static class ConfigFrame {
        byte[] data = new byte[7];

        public ConfigFrame(int[] values) {
            for (int i = 0; i < 7; i++) {
                this.data[i] = (byte) values[i];
            }
        }

        public byte[] getData() {
            return this.data;
        }
    }

    public static class DeviceInfo {
        public byte type;
        public byte nameCharset;
        public byte[] name = new byte[30];

        public DeviceInfo(byte[] buffer, int offset) {
            int i = offset + 1;
            this.type = buffer[offset];
            this.nameCharset = buffer[i];
            System.arraycopy(buffer, i + 1, this.name, 0, 30);
        }

        public static int getSize() {
            return 32;
        }
    }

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

        public RecordInfo(byte[] buffer, int offset, int fields) {
            this.recordId = ByteUtil.readInt(buffer, offset);
            int index = offset + 4;
            this.kind = buffer[index];
            int index2 = index + 1;
            if ((fields & 16777216) != 0) {
                int i = index2 + 1;
                this.nameCharset = buffer[index2];
                this.name = new byte[64];
                System.arraycopy(buffer, i, this.name, 0, 64);
                index2 = i + 64;
            }
            if ((fields & 33554432) != 0) {
                int i2 = index2 + 1;
                this.titleCharset = buffer[index2];
                this.title = new byte[92];
                System.arraycopy(buffer, i2, this.title, 0, 92);
                index2 = i2 + 92;
            }
            if ((67108864 & fields) != 0) {
                int i3 = index2 + 1;
                this.artistCharset = buffer[index2];
                this.artist = new byte[52];
                System.arraycopy(buffer, i3, this.artist, 0, 52);
                index2 = i3 + 52;
            }
            if ((134217728 & fields) != 0) {
                int i4 = index2 + 1;
                this.albumCharset = buffer[index2];
                this.album = new byte[52];
                System.arraycopy(buffer, i4, this.album, 0, 52);
                index2 = i4 + 52;
            }
            if ((fields & 268435456) != 0) {
                this.genreCharset = buffer[index2];
                this.genre = new byte[52];
                System.arraycopy(buffer, index2 + 1, this.genre, 0, 52);
            }
        }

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
            int index = offset + 32;
            int i = index + 1;
            this.index = buffer[index];
            int i2 = i + 1;
            this.type = buffer[i];
            int i3 = i2 + 1;
            this.state = buffer[i2];
            int i4 = i3 + 1;
            this.repeat = buffer[i3];
            int i5 = i4 + 1;
            this.hour = buffer[i4];
            int i6 = i5 + 1;
            this.minute = buffer[i5];
            int i7 = i6 + 1;
            this.flags = buffer[i6];
            this.ringType = buffer[i7];
            this.ringId = ByteUtil.readInt(buffer, i7 + 1);
        }

        public AlarmSetting() {
            this.name = new String("Alarm Stub").getBytes();
            this.index = (byte) 1;
            this.state = (byte) 0;
            this.repeat = (byte) 127;
            this.hour = (byte) 10;
            this.minute = (byte) 30;
            this.ringType = (byte) 3;
            this.ringId = 0;
        }

        public static int getSize() {
            return 44;
        }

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

        public SystemInfo(byte[] buffer, int offset) {
            int index = offset + 1;
            this.mode = buffer[offset];
            int index2 = index + 1;
            this.brightness = buffer[index];
            int index3 = index2 + 1;
            this.contrast = buffer[index2];
            int index4 = index3 + 1;
            this.volume = buffer[index3];
            int index5 = index4 + 1;
            this.eqMode = buffer[index4];
            int index6 = index5 + 1;
            this.muted = buffer[index5];
            int index7 = index6 + 1;
            this.charging = buffer[index6];
            int index8 = index7 + 1;
            this.batteryLevel = buffer[index7];
            int index9 = index8 + 1;
            this.cardStatus = buffer[index8];
            int index10 = index9 + 1;
            this.uhostStatus = buffer[index9];
            int index11 = index10 + 1;
            this.timeout = buffer[index10];
            int index12 = index11 + 1;
            this.lineinStatus = buffer[index11];
            int index13 = index12 + 1;
            this.vibrate = buffer[index12];
            int index14 = index13 + 1;
            this.musicReady = buffer[index13];
            int index15 = index14 + 1;
            this.alarmState = buffer[index14];
            int index16 = index15 + 1;
            this.contentChanged = buffer[index15];
            int index17 = index16 + 1;
            this.messageType = buffer[index16];
            int index18 = index17 + 1;
            this.dialogType = buffer[index17];
            int index19 = index18 + 1;
            this.messageId = buffer[index18];
            int index20 = index19 + 1;
            this.flagF = buffer[index19];
            this.daeMode = buffer[index20];
            this.daeOption = buffer[index20 + 1];
        }

        public SystemInfo() {
            this.brightness = (byte) 31;
            this.contrast = (byte) 0;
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

        public ResultInfo(byte[] buffer, int offset) {
            int index = offset + 1;
            this.status = buffer[offset];
            this.muted = buffer[index];
            // one byte between muted and band is skipped
            int index3 = index + 1 + 1;
            this.band = buffer[index3];
            this.channel = ByteUtil.readInt(buffer, index3 + 1);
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

        public ConnectionParams(byte[] buffer, int offset) {
            int index = offset + 1;
            this.loopMode = buffer[offset];
            int index2 = index + 1;
            this.playState = buffer[index];
            int index3 = index2 + 1;
            this.protocol = buffer[index2];
            int index4 = index3 + 1;
            this.musicFormat = buffer[index3];
            int index5 = index4 + 1;
            this.compression = buffer[index4];
            int index6 = index5 + 1;
            this.lyric = buffer[index5];
            this.maxPacket = buffer[index6];
            int index7 = index6 + 1 + 1;
            this.position = ByteUtil.readInt(buffer, index7);
            int index8 = index7 + 4;
            this.duration = ByteUtil.readInt(buffer, index8);
            int index9 = index8 + 4;
            this.songIndex = ByteUtil.readInt(buffer, index9);
            this.listSize = ByteUtil.readInt(buffer, index9 + 4);
        }

        public ConnectionParams() {
            this.songIndex = 0;
            this.listSize = 10;
            this.duration = 300000;
            this.playState = (byte) 2;
            this.lyric = (byte) 1;
        }
    }

    public static class StatusInfo {
        public byte status;
        public byte[] reserved = new byte[3];

        public StatusInfo(byte[] buffer, int offset) {
            this.status = buffer[offset];
        }

        public StatusInfo() {
        }
    }

    public static class ProfileInfo {
        public byte source;
        public byte nameCharset;
        public byte[] reserved = new byte[2];
        public byte[] name = new byte[60];

        public ProfileInfo(byte[] buffer, int offset) {
            this.source = buffer[offset];
            // two reserved bytes follow the source
            int index = offset + 1 + 2;
            this.nameCharset = buffer[index];
            System.arraycopy(buffer, index + 1, this.name, 0, 60);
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

        public DataBlock(byte[] buffer, int offset) {
            int index = offset + 1;
            this.kind = buffer[offset];
            int index2 = index + 1;
            this.nameCharset = buffer[index];
            System.arraycopy(buffer, index2, this.name, 0, 64);
            int index3 = index2 + 64;
            int index4 = index3 + 1;
            this.titleCharset = buffer[index3];
            System.arraycopy(buffer, index4, this.title, 0, 92);
            int index5 = index4 + 92;
            int index6 = index5 + 1;
            this.artistCharset = buffer[index5];
            System.arraycopy(buffer, index6, this.artist, 0, 52);
            int index7 = index6 + 52;
            int index8 = index7 + 1;
            this.albumCharset = buffer[index7];
            System.arraycopy(buffer, index8, this.album, 0, 52);
            int index9 = index8 + 52;
            this.genreCharset = buffer[index9];
            System.arraycopy(buffer, index9 + 1, this.genre, 0, 52);
        }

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
