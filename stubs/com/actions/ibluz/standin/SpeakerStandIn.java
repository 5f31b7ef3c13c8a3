/*
 * Stands in for the speaker device (the hardware on the far end of the Bluetooth link), for tests
 * and for trying the SDK without a speaker. It is not part of the SDK. The device side runs on its
 * own thread at the other end of an in-memory pipe: it reads the frames the SDK sends, answers each
 * request key (0x51xx) with key - 0x1000 and a payload built from the state below, lets the
 * commands change that state, and acknowledges segmented frames with a 0x52xx key.
 */
package com.actions.ibluz.standin;

import android.bluetooth.BluetoothDevice;

import com.actions.ibluz.connection.CommandListener;
import com.actions.ibluz.factory.IBluzDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeakerStandIn implements IBluzDevice, Runnable {
    /** The device's charset numbers; other numbers mean UTF-8. */
    private static final String[] CHARSETS = {"GBK", "UTF-16LE", "UTF-16BE", "UTF-8"};
    private static final int[] MODE_KEYS = {0x500A, 0x500F, 0x5010, 0x500C, 0x500D, 0x500E, 0x5012, 0x5011};
    private static final int[] MODES = {0, 1, 2, 3, 4, 8, 9, 10};

    public static class Song {
        final int kind, duration;
        final String name, title, artist, album, genre, lyric;

        /** kind: 0 MP3, 1 WMA, 2 WAV, 3 FLAC, 4 APE; lyric may be null. */
        public Song(int kind, String name, String title, String artist, String album, String genre,
                String lyric, int duration) {
            this.kind = kind;
            this.name = name;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.genre = genre;
            this.lyric = lyric;
            this.duration = duration;
        }
    }

    public static class Alarm {
        public int id, on, days, hour, minute, ringType, ringId;
        public String title;
    }

    /** A music folder, ring folder or ring: its type (or ring source) and name. */
    public static class Item {
        final int type;
        final String name;

        public Item(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    // global state; mode 1 and 2 play songs, 3 is line-in (aux), 4 is radio
    public volatile int mode, volume, muted, battery, charging, eq, daeMode, daeOption;
    public volatile int card, uhost, lineIn, alarmState;
    public volatile int[] eqParam;
    public volatile String time;
    /** Feature bits (low word); bits 24..28 also choose the fields of playlist records. */
    public volatile int features = 0x1F000010;
    /** Charsets of names and of song name, title, artist, album, genre. */
    public volatile int[] charsets = {0, 1, 2, 3, 3};
    public final List<Item> folders = new CopyOnWriteArrayList<Item>();
    // music
    public final List<Song> songs = new CopyOnWriteArrayList<Song>();
    public volatile int song, loop, position;
    public volatile boolean playing;
    public volatile short[] order;
    // alarms
    public final List<Alarm> alarms = new CopyOnWriteArrayList<Alarm>();
    public final List<Item> rings = new CopyOnWriteArrayList<Item>();
    public final List<Item> ringFolders = new CopyOnWriteArrayList<Item>();
    // radio and aux
    public volatile int band, channel, radioMuted, auxMuted;
    public volatile boolean scanning;
    /** Saved channels and the stations a scan finds, per band. */
    public final Map<Integer, List<Integer>> channels = new ConcurrentHashMap<Integer, List<Integer>>();
    public final Map<Integer, List<Integer>> stations = new ConcurrentHashMap<Integer, List<Integer>>();
    // messages and the answers sent back
    public volatile int dialogAnswer = -1, dialogProgress = -1;
    private volatile int msgType, msgDialog, msgId;
    // link
    public volatile boolean silent;
    public volatile int disconnects;

    private final Counter clientIn, deviceIn;
    private final Written clientOut, deviceOut;
    private final DataInputStream in;
    private final CommandListener io;
    private ByteArrayOutputStream parts;
    private int partKey, partArg1, partArg2, nextSeq;

    public SpeakerStandIn() {
        try {
            PipedInputStream toDevice = new PipedInputStream(1 << 16);
            PipedInputStream toClient = new PipedInputStream(1 << 16);
            clientOut = new Written(new PipedOutputStream(toDevice));
            deviceOut = new Written(new PipedOutputStream(toClient));
            clientIn = new Counter(toClient);
            deviceIn = new Counter(toDevice);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        in = new DataInputStream(deviceIn);
        io = new CommandListener(clientIn, clientOut);
        Thread thread = new Thread(this, "speaker-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public CommandListener getIO() {
        return io;
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        disconnects++;
        try {
            clientOut.close();
            deviceOut.close();
        } catch (IOException ignored) {
        }
    }

    /** Shows a dialog (type 1), a toast (other types) or a cancel (type 5) in the next status. */
    public void message(int type, int dialog, int id) {
        msgDialog = dialog;
        msgId = id;
        msgType = type;
    }

    /** Waits until both ends have read all that was written and wait for more. */
    public void awaitQuiet() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!(deviceIn.waiting && deviceIn.count == clientOut.count
                && clientIn.waiting && clientIn.count == deviceOut.count)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("link did not settle");
            }
            Thread.sleep(1);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != 0xFE) {
                    continue;
                }
                int flags = in.readUnsignedByte();
                int seq = in.readUnsignedByte();
                int key = in.readUnsignedShort();
                int length = Short.reverseBytes(in.readShort()) & 0xFFFF;
                int arg1 = Integer.reverseBytes(in.readInt());
                int arg2 = Integer.reverseBytes(in.readInt());
                byte[] data = new byte[length - 16];
                in.readFully(data);
                if (flags == 0) {
                    handle(key, arg1, arg2, data);
                } else {
                    segment(flags, seq, key, arg1, arg2, data);
                }
            }
        } catch (IOException closed) {
            // the link is gone
        }
    }

    // flags 20 first, 24 middle, 28 last (alone when the payload fits one frame); seq counts
    // segments from 0, modulo 16, so only a first or lone frame starts a payload. The SDK ends
    // each segmented send with an empty last frame, which is acked and dropped.
    private void segment(int flags, int seq, int key, int arg1, int arg2, byte[] data) throws IOException {
        send(0x5200 | seq, 0, 0, null);
        if (flags == 20 || (flags == 28 && parts == null && data.length > 0)) {
            parts = new ByteArrayOutputStream();
            partKey = key;
            partArg1 = arg1;
            partArg2 = arg2;
        } else if (parts == null || seq != nextSeq) {
            return;
        }
        parts.write(data, 0, data.length);
        nextSeq = (seq + 1) & 15;
        if (flags == 28) {
            byte[] all = parts.toByteArray();
            parts = null;
            handle(partKey, partArg1, partArg2, all);
        }
    }

    private void handle(int key, int arg1, int arg2, byte[] data) throws IOException {
        ByteBuffer b;
        switch (key) {
        case 0x5100:
            reply(key, 0, 0, status());
            return;
        case 0x5102:
            reply(key, features, 0, null);
            return;
        case 0x5103:
        case 0x5132: {
            List<Item> list = key == 0x5103 ? folders : ringFolders;
            b = buffer(list.size() * 32);
            for (Item item : list) {
                b.put((byte) item.type);
                text(b, item.name, charsets[0], 30);
            }
            reply(key, list.size(), 0, b.array());
            return;
        }
        case 0x5131:
            b = buffer(rings.size() * 64);
            for (Item ring : rings) {
                b.put((byte) ring.type).put((byte) 0).put((byte) 0);
                text(b, ring.name, charsets[0], 60);
            }
            reply(key, rings.size(), 0, b.array());
            return;
        case 0x5130:
            b = buffer(alarms.size() * 44);
            for (Alarm a : alarms) {
                field(b, a.title, "UTF-8", 32);
                b.put(new byte[] {(byte) a.id, 0, (byte) a.on, (byte) a.days, (byte) a.hour,
                        (byte) a.minute, 0, (byte) a.ringType}).putInt(a.ringId);
            }
            reply(key, 0, 0, b.array());
            return;
        case 0x5120: {
            List<Integer> list = channelsOf(band);
            b = buffer(list.size() * 4);
            for (int c : list) {
                b.putInt(c);
            }
            reply(key, 0, 0, b.array());
            return;
        }
        case 0x5110: {
            Song s = current();
            b = buffer(318);
            if (s != null) {
                b.put((byte) s.kind);
                text(b, s.name, charsets[0], 64);
                text(b, s.title, charsets[1], 92);
                text(b, s.artist, charsets[2], 52);
                text(b, s.album, charsets[3], 52);
                text(b, s.genre, charsets[4], 52);
            }
            reply(key, 0, 0, b.array());
            return;
        }
        case 0x5111: {
            Song s = current();
            reply(key, song, 0, s == null || s.lyric == null ? null : s.lyric.getBytes("UTF-8"));
            return;
        }
        case 0x5112:
            records(key, arg1, arg2);
            return;
        case 0x5300:
            if (arg1 == 0) {
                time = String.format("%04d-%02d-%02d %02d:%02d:%02d", (data[0] & 255) | (data[1] & 255) << 8,
                        data[2], data[3], data[4], data[5], data[6]);
            } else if (arg1 == 1) {
                volume = arg2;
            } else if (arg1 == 2) {
                eq = arg2;
            } else if (arg1 == 3) {
                eqParam = values(data, 0, 7);
            } else if (arg1 == 4 && data[0] == 2) {
                daeOption = data[1];
            } else if (arg1 == 4) {
                daeMode = data[0] == 0 ? 0 : data[1];
            }
            return;
        case 0x5302:
            if (arg1 == 0) {
                dialogProgress = arg2;
            } else {
                loop = arg2;
            }
            return;
        case 0x5310:
            dialogAnswer = arg2;
            return;
        case 0x5311:
            for (Alarm a : alarms) {
                if (arg1 == -1 || a.id == arg1) {
                    alarms.remove(a);
                }
            }
            return;
        case 0x5312: {
            short[] o = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(o);
            int n = o.length;
            while (n > 0 && o[n - 1] == 0) {
                n--; // padding
            }
            order = Arrays.copyOf(o, n);
            return;
        }
        case 0x5320:
            channel = arg1;
            return;
        case 0x5321: {
            band = arg1;
            List<Integer> list = channelsOf(band);
            channel = list.isEmpty() ? 0 : list.get(0);
            return;
        }
        case 0x5330:
            setAlarm(data);
            return;
        case 0x5331:
            song = arg1;
            position = 0;
            playing = true;
            return;
        case 0x430B:
            playing = true;
            return;
        case 0x430C:
            playing = false;
            return;
        case 0x430D:
            song = song > 1 ? song - 1 : songs.size();
            position = 0;
            return;
        case 0x430E:
            auxMuted ^= 1;
            return;
        case 0x4312:
            muted ^= 1;
            return;
        case 0x4323:
            alarmState = 2;
            return;
        case 0x432D:
            alarmState = 0;
            return;
        case 0x4324:
            scanning = false;
            return;
        case 0x432C:
            scanning = true;
            return;
        case 0x4327:
            radioMuted ^= 1;
            return;
        default:
            if ((key & 0xFF00) == 0x5000) {
                mode = key & 0xFF;
                for (int i = 0; i < MODE_KEYS.length; i++) {
                    if (MODE_KEYS[i] == key) {
                        mode = MODES[i];
                    }
                }
            } else if ((key & 0xFF00) == 0x5100) {
                // a custom request: its answer carries what was sent
                reply(key, arg1, arg2, data);
            }
        }
    }

    private byte[] status() {
        int m = mode;
        ByteBuffer b = buffer(m == 3 ? 28 : m == 4 ? 32 : 48);
        b.put(new byte[] {(byte) m, 0, 0, (byte) volume, (byte) eq, (byte) muted, (byte) charging,
                (byte) battery, (byte) card, (byte) uhost, 0, (byte) lineIn, 0,
                (byte) (m == 1 || m == 2 ? 1 : 0), (byte) alarmState, 0, (byte) msgType,
                (byte) msgDialog, (byte) msgId, 0, (byte) daeMode, (byte) daeOption, 0, 0});
        msgType = 0;
        if (m == 3) {
            b.put((byte) (auxMuted != 0 ? 1 : 2));
        } else if (m == 4) {
            b.put((byte) (scanning ? 1 : 0)).put((byte) radioMuted).put((byte) 0).put((byte) band).putInt(channel);
            if (scanning) {
                // the scan ends after it was reported once
                scanning = false;
                List<Integer> found = stations.get(band);
                channels.put(band, found == null ? new ArrayList<Integer>() : found);
            }
        } else {
            Song s = current();
            b.put(new byte[] {(byte) loop, (byte) (playing ? 2 : 1), 0, 0, 0,
                    (byte) (s != null && s.lyric != null ? 1 : 0), 0, 0});
            b.putInt(position).putInt(s == null ? 0 : s.duration).putInt(s == null ? 0 : song).putInt(playList().length);
        }
        return b.array();
    }

    // begin counts from 1, as song numbers do
    private void records(int key, int begin, int count) throws IOException {
        int[] list = playList();
        int mask = features;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        for (int i = begin; i < begin + count && i >= 1 && i <= list.length; i++, n++) {
            Song s = songs.get(list[i - 1] - 1);
            ByteBuffer b = buffer(512);
            b.putInt(list[i - 1]).put((byte) s.kind);
            String[] fields = {s.name, s.title, s.artist, s.album, s.genre};
            int[] sizes = {64, 92, 52, 52, 52};
            for (int f = 0; f < 5; f++) {
                if ((mask & (0x1000000 << f)) != 0) {
                    text(b, fields[f], charsets[f], sizes[f]);
                }
            }
            out.write(b.array(), 0, b.position());
        }
        reply(key, n, 0, out.toByteArray());
    }

    private void setAlarm(byte[] d) {
        Alarm a = new Alarm();
        int end = 0;
        while (end < 32 && d[end] != 0) {
            end++;
        }
        a.title = new String(d, 0, end, Charset.forName("UTF-8"));
        a.id = d[32];
        a.on = d[34];
        a.days = d[35];
        a.hour = d[36];
        a.minute = d[37];
        a.ringType = d[39];
        a.ringId = ByteBuffer.wrap(d, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        for (Alarm old : alarms) {
            if (old.id == a.id) {
                alarms.remove(old);
            }
        }
        alarms.add(a);
    }

    private int[] playList() {
        short[] o = order;
        int[] list = new int[o != null ? o.length : songs.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = o != null ? o[i] : i + 1;
        }
        return list;
    }

    private Song current() {
        int s = song;
        return s >= 1 && s <= songs.size() ? songs.get(s - 1) : null;
    }

    private List<Integer> channelsOf(int b) {
        List<Integer> list = channels.get(b);
        return list == null ? new ArrayList<Integer>() : list;
    }

    private static int[] values(byte[] data, int from, int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            v[i] = data[from + i];
        }
        return v;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Puts the charset number, then the text in that charset in a zero-filled field. */
    private static void text(ByteBuffer b, String s, int charset, int size) {
        b.put((byte) charset);
        field(b, s, charset >= 0 && charset < 4 ? CHARSETS[charset] : "UTF-8", size);
    }

    private static void field(ByteBuffer b, String s, String charset, int size) {
        byte[] bytes = s.getBytes(Charset.forName(charset));
        int start = b.position();
        b.put(bytes, 0, Math.min(bytes.length, size));
        b.position(start + size);
    }

    private void reply(int key, int arg1, int arg2, byte[] data) throws IOException {
        send(key - 0x1000, arg1, arg2, data);
    }

    private void send(int key, int arg1, int arg2, byte[] data) throws IOException {
        if (silent) {
            return;
        }
        int n = data == null ? 0 : data.length;
        ByteBuffer b = buffer(16 + n);
        b.put((byte) 1).put((byte) 0xFE).putShort((short) 0).put((byte) (key >> 8)).put((byte) key);
        b.putShort((short) (16 + n)).putInt(arg1).putInt(arg2);
        if (data != null) {
            b.put(data);
        }
        deviceOut.write(b.array());
        deviceOut.flush();
    }

    /** Counts the bytes read and tells whether its reader waits for more. */
    private static class Counter extends FilterInputStream {
        volatile long count;
        volatile boolean waiting;

        Counter(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            waiting = true;
            int b = super.read();
            waiting = false;
            count += b < 0 ? 0 : 1;
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            waiting = true;
            int n = super.read(buffer, offset, length);
            waiting = false;
            count += Math.max(n, 0);
            return n;
        }
    }

    /** Counts the bytes written, before they go out. */
    private static class Written extends FilterOutputStream {
        volatile long count;

        Written(OutputStream out) {
            super(out);
        }

        @Override
        public synchronized void write(byte[] data, int offset, int length) throws IOException {
            count += length;
            out.write(data, offset, length);
        }
    }
}
