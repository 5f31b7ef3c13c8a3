package com.AltaRel.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.AltaRel.bt.connection.CommandManager;
import com.AltaRel.bt.connection.SppConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the radio side of the app's Bluetooth, through Robolectric's shadows. Devices are
 * "found" by the adapter's broadcast, and the SPP link is the shadow RFCOMM socket, whose sink
 * gives the bytes the app writes.
 */
public final class SppLink {
    private SppLink() {
    }

    /** A fresh Device for this test's application, with the adapter on. */
    public static Device freshDevice() {
        // Clears the singleton, so each test's Device is built for its own application.
        ReflectionHelpers.setStaticField(Device.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Device.getInstance(RuntimeEnvironment.getApplication());
    }

    public static BluetoothDevice found(String address, String name, int rssi) {
        BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bd).setName(name);
        Context app = RuntimeEnvironment.getApplication();
        // The RSSI extra must be a short, as ACTION_FOUND carries it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bd)
                .putExtra(BluetoothDevice.EXTRA_NAME, name).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        // The receivers run on the main looper, so the broadcast lands only once it idles.
        idle();
        return bd;
    }

    public static void bond(BluetoothDevice bd, int state) {
        shadowOf(bd).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bd).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until no frame is being sent, so that a later jump of the clock does
     * not fire SppConnection's 2 s write timeout (which reconnects on a new socket).
     */
    public static void settle(CommandManager commands) throws InterruptedException {
        SppConnection spp = ReflectionHelpers.getField(commands, "mSppConnection");
        // No connection means nothing is being sent; state 0 means idle.
        while (spp != null && spp.getSendingState() != 0) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs the main looper until the CommandManager's SPP link is up (ConnectThread sleeps). */
    public static InputStream awaitConnected(CommandManager commands) throws InterruptedException {
        // A 10 s wall-clock bound, since ConnectThread sleeps in real time while the looper clock
        // stands still.
        long end = System.currentTimeMillis() + 10000;
        while (commands.getState() != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, commands.getState());
        // One more pass runs the work posted when the state turned 2, before the socket is read.
        idle();
        Object spp = ReflectionHelpers.getField(commands, "mSppConnection");
        BluetoothSocket socket = ReflectionHelpers.getField(spp, "socket");
        return shadowOf(socket).getOutputStreamSink();
    }

    /**
     * Reads one frame as CommandFrame.writeEncoded lays it out, checks its length and checksum,
     * and returns the unmasked cmd1, cmd2 and payload. Sends run on a background task, so this
     * keeps the main looper going until the bytes arrive.
     */
    public static int[] readFrame(InputStream sink) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (sink.available() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // The clock advances 10 ms a step, so the send's timeout does not fire while waiting.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        DataInputStream in = new DataInputStream(sink);
        int length = in.readUnsignedByte();
        // The length byte counts itself: a 7-byte frame leaves 6 more to read.
        byte[] rest = new byte[length - 1];
        in.readFully(rest);
        // The length, sequence, masked bytes and checksum must together sum to 0 mod 256.
        int sum = length;
        for (byte b : rest) {
            sum += b;
        }
        assertEquals("checksum", 0, sum & 0xff);
        int seq = rest[0] & 0xff;
        // Length minus the length byte, sequence and checksum: 7 gives 4 values.
        int[] frame = new int[length - 3];
        for (int i = 0; i < frame.length; i++) {
            // The mask is the sequence byte; & 0xff keeps results unsigned, so 200 reads as 200,
            // not -56.
            frame[i] = (rest[i + 1] ^ seq) & 0xff;
        }
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        return frame;
    }

    /** Finds, bonds and connects a device over SPP; returns the socket's sink. */
    public static InputStream connect(Device device, String address, String name) throws InterruptedException {
        BluetoothDevice bd = found(address, name, -45);
        bond(bd, BluetoothDevice.BOND_BONDED);
        BtDevice btDevice = device.findDevice(bd);
        assertNotNull(btDevice);
        btDevice.connect(true);
        return awaitConnected(device.getCommandManager());
    }
}
