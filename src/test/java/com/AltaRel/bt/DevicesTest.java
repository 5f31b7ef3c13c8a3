/*
 * Exercises the device list dialog of BTMusicLight's control fragment and the SPP link behind it,
 * with SppLink faking scan results, bond changes and the RFCOMM socket. Each test starts from a
 * fresh Device singleton and a new activity, opens the dialog through the fragment's list button,
 * and then drives broadcasts and clicks while running the main looper. The later tests read the
 * bytes the app wrote from the shadow socket's sink, checking frame layout, the send queue and
 * reconnection after a blocked write. Sockets left with a blocked write are recorded in stuck so
 * that endStuckWrites can free them.
 */
package com.AltaRel.bt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.app.bluetooth.BulbControlFragment;
import com.AltaRel.app.bluetooth.LampControlFragment;
import com.AltaRel.application.R;
import com.AltaRel.bt.connection.CommandManager;
import com.AltaRel.bt.connection.SppConnection;
import com.AltaRel.bt.protocol.command.ColorCommand;
import com.AltaRel.bt.protocol.command.RenameCommand;
import com.AltaRel.bt.protocol.command.SwitchCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The device list dialog of the control pages, and the SPP link behind it. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private Device device;
    private BTMusicLight activity;
    /**
     * Sockets whose sink stickWrite filled; endStuckWrites reads each one after the test.
     */
    private final List<BluetoothSocket> stuck = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before the activity is set up, so the singleton has already been reset and the
        // adapter turned on when the activity starts.
        device = SppLink.freshDevice();
        activity = Robolectric.setupActivity(BTMusicLight.class);
    }

    /** A write left stuck would hold AsyncTask's serial executor for the tests that follow. */
    @After
    public void endStuckWrites() throws Exception {
        for (BluetoothSocket socket : stuck) {
            // Only a sink with unread bytes is read; reading frees room so that a write blocked on
            // it can return and its task can end.
            if (shadowOf(socket).getOutputStreamSink().available() > 0) {
                shadowOf(socket).getOutputStreamSink().read(new byte[2048]);
            }
        }
    }

    /**
     * The control fragment is found by its tag; idling after the click lets the dialog show and
     * scanning start before the latest dialog is taken.
     */
    private Dialog openList() {
        activity.getLocalFragmentManager().findFragment("tag.control").getView()
                .findViewById(R.id.btn_show_list).performClick();
        SppLink.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View row(Dialog dialog, int index) {
        return ((ListView) dialog.findViewById(R.id.bond_device_list)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int signal(View row) {
        return shadowOf(row.findViewById(R.id.device_signal).getBackground()).getCreatedFromResId();
    }

    /**
     * A down at x=100 and an up at 100+dx, at the same time and the same y, form a horizontal
     * swipe of dx pixels.
     */
    private static void swipe(View view, float dx) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 20, 0));
        SppLink.idle();
    }

    @Test
    public void listButtonScansAndListsKnownDevicesOnceWithIdRssiAndSignal() {
        Dialog dialog = openList();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.RIGHT, dialog.getWindow().getAttributes().gravity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dim_layer).getVisibility());
        // Opening the list starts discovery on the adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        SppLink.found("00:11:22:33:44:5A", "Smart-Bulb2", -45);
        SppLink.found("00:11:22:33:44:6B", "Smart-Lamp2", -95);
        SppLink.found("00:11:22:33:44:7C", "Other-Speaker", -30);
        // The row text is ID: plus the last byte of the address, three spaces and the RSSI;
        // Other-Speaker gets no row, as the count of 2 below shows.
        assertEquals("ID:5A   -45", text(row(dialog, 0), R.id.device_msg));
        // An RSSI of -45 maps to signal_7; below, -30 gives signal_8 and -95 gives signal_2.
        assertEquals(R.drawable.signal_7, signal(row(dialog, 0)));
        // Seen again: the shown row is updated in place, not added.
        SppLink.found("00:11:22:33:44:5A", "Smart-Bulb2", -30);

        assertEquals(2, ((ListView) dialog.findViewById(R.id.bond_device_list)).getAdapter().getCount());
        assertEquals("Smart-Bulb2", text(row(dialog, 0), R.id.device_name));
        assertEquals("ID:5A   -30", text(row(dialog, 0), R.id.device_msg));
        assertEquals(R.drawable.signal_8, signal(row(dialog, 0)));
        assertEquals("Smart-Lamp2", text(row(dialog, 1), R.id.device_name));
        assertEquals("ID:6B   -95", text(row(dialog, 1), R.id.device_msg));
        assertEquals(R.drawable.signal_2, signal(row(dialog, 1)));
        assertEquals("disconnected", text(row(dialog, 1), R.id.bt_connect));

        // Four rows fit; a fifth light seen again below them keeps its RSSI for when it scrolls in.
        SppLink.found("00:11:22:33:44:8D", "Smart-Bulb3", -50);
        SppLink.found("00:11:22:33:44:9E", "Smart-Box", -50);
        BluetoothDevice fan = SppLink.found("00:11:22:33:44:AF", "Smart-Fan", -50);
        // Five devices have been listed by now, but only four rows are laid out, so Smart-Fan has
        // no view to update.
        assertEquals(4, ((ListView) dialog.findViewById(R.id.bond_device_list)).getChildCount());
        SppLink.found("00:11:22:33:44:AF", "Smart-Fan", -40);
        // The new RSSI reaches the Device's record even without a visible row.
        assertEquals(-40, device.findDevice(fan).getRssi());
    }

    @Test
    public void tapBondsAndConnectsThenReleasesAndClosingRefreshesControlPage() throws Exception {
        Dialog dialog = openList();
        BluetoothDevice lamp = SppLink.found("00:11:22:33:44:6B", "Smart-Lamp2", -50);
        ((ListView) dialog.findViewById(R.id.bond_device_list)).performItemClick(row(dialog, 0), 0, 0);
        // The tap on the only row starts bonding, and each bond broadcast updates its status text,
        // from pairing to connected.
        SppLink.bond(lamp, BluetoothDevice.BOND_BONDING);
        assertEquals("pairing", text(row(dialog, 0), R.id.bt_connect));
        SppLink.bond(lamp, BluetoothDevice.BOND_BONDED);
        // Connecting runs on a background thread, so the looper is polled until the command
        // manager reports state 2.
        SppLink.awaitConnected(device.getCommandManager());
        assertEquals("connected", text(row(dialog, 0), R.id.bt_connect));

        View root = dialog.findViewById(R.id.device_choose_dialog);
        // A 40-pixel swipe leaves the dialog open while 41 pixels closes it, so the closing
        // distance lies between the two.
        swipe(root, 40);
        assertTrue(dialog.isShowing());
        swipe(root, 41);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.dim_layer).getVisibility());
        // Closing with the lamp connected shows LampControlFragment as the control page.
        assertTrue(activity.getLocalFragmentManager().findFragment("tag.control") instanceof LampControlFragment);

        // Clear empties the list, but the lamp still connected keeps its control page.
        dialog = openList();
        dialog.findViewById(R.id.clear_device).performClick();
        dialog.cancel();
        SppLink.idle();
        assertTrue(activity.getLocalFragmentManager().findFragment("tag.control") instanceof LampControlFragment);

        dialog = openList();
        SppLink.found("00:11:22:33:44:6B", "Smart-Lamp2", -50);
        ((ListView) dialog.findViewById(R.id.bond_device_list)).performItemClick(row(dialog, 0), 0, 0);
        // Tapping a connected row releases it instead of reconnecting: nothing is connected
        // afterward and the row reads disconnected.
        SppLink.idle();
        assertNull(device.getConnectedDevice());
        assertEquals("disconnected", text(row(dialog, 0), R.id.bt_connect));
        dialog.cancel();
        SppLink.idle();
        // With nothing connected, closing the dialog puts BulbControlFragment back as the control
        // page.
        assertTrue(activity.getLocalFragmentManager().findFragment("tag.control") instanceof BulbControlFragment);
    }

    @Test
    public void searchRotatesUntilTwoMinutesOrSecondTapAndClearEmptiesList() {
        Dialog dialog = openList();
        BluetoothDevice bulb = SppLink.found("00:11:22:33:44:5A", "Smart-Bulb2", -45);
        Button search = dialog.findViewById(R.id.bt_search_device);
        search.performClick();
        assertNotNull(search.getAnimation());
        // After 119 of the 120 seconds the search button still rotates; one more second stops it,
        // restores its label and ends discovery.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertNotNull(search.getAnimation());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(search.getAnimation());
        assertEquals(activity.getString(R.string.divicer_search), search.getText().toString());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A second tap while searching stops the search at once, so two taps in a row leave no
        // animation.
        search.performClick();
        search.performClick();
        assertNull(search.getAnimation());

        dialog.findViewById(R.id.clear_device).performClick();
        SppLink.idle();
        assertEquals(0, ((ListView) dialog.findViewById(R.id.bond_device_list)).getAdapter().getCount());
        // Clear removes the device from the Device's records as well as from the list's rows.
        assertNull(device.findDevice(bulb));
    }

    @Test
    public void framesReachSocketAsWriteEncodedAndOnlyNewestQueuedSendIsKept() throws Exception {
        InputStream sink = SppLink.connect(device, "00:11:22:33:44:5A", "Smart-Bulb2");
        CommandManager commands = device.getCommandManager();
        // Three sends in a row: the color frame is written first while the other two wait in the
        // queue.
        commands.send(new ColorCommand((byte) 18, (byte) 200, (byte) 10, (byte) 30));
        commands.send(new SwitchCommand((byte) 1, (byte) 1));
        commands.send(new RenameCommand("AB"));

        byte[] raw = new byte[7];
        new DataInputStream(sink).readFully(raw);
        // Byte 1 masks the four command bytes by XOR; both signed bytes widen alike, so casting
        // the XOR back to byte gives the original values.
        int mask = raw[1];
        int sum = 0;
        // Adding signed bytes still gives the right low eight bits; the seven bytes of a valid
        // frame sum to 0 modulo 256, so the last byte acts as a checksum.
        for (byte b : raw) {
            sum += b;
        }
        assertEquals(7, raw[0]);
        assertArrayEquals(new byte[]{18, (byte) 200, 10, 30},
                new byte[]{(byte) (raw[2] ^ mask), (byte) (raw[3] ^ mask), (byte) (raw[4] ^ mask), (byte) (raw[5] ^ mask)});
        assertEquals(0, sum & 0xff);
        // The switch frame queued behind it was replaced by the newer rename.
        assertArrayEquals(new int[]{15, 2, 'A', 'B'}, SppLink.readFrame(sink));

        // A frame in flight when the link is released still goes out.
        SppLink.settle(commands);
        // Taken before release so that the same connection object can be checked after the manager
        // lets it go.
        SppConnection spp = ReflectionHelpers.getField(commands, "mSppConnection");
        commands.send(new SwitchCommand((byte) 1, (byte) 0));
        commands.release();
        assertArrayEquals(new int[]{1, 0}, SppLink.readFrame(sink));
        assertNull(commands.getConnectedDevice());
        // The closed connection is back at state 0 and connects again.
        assertEquals(0, spp.getState());
        // Connecting again runs in the background, so waitFor keeps the looper going until state
        // 2.
        spp.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:5A"));
        waitFor(() -> spp.getState() == 2);
        assertEquals(2, spp.getState());
    }

    /** Runs the looper, 500 ms of clock a step, until done or 10 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms of real sleep give the background threads time, while each
        // round moves the looper's clock 500 ms.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    /** Fills the link's pipe so that the frame sent next stays stuck in its write; returns the socket. */
    private BluetoothSocket stickWrite(CommandManager commands) throws Exception {
        // Reaches the live socket through SppConnection's private field.
        BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(commands, "mSppConnection"), "socket");
        // Brings the unread bytes up to 1024, so the next frame's write cannot finish until the
        // sink is read.
        socket.getOutputStream().write(new byte[1024 - shadowOf(socket).getOutputStreamSink().available()]);
        // This send runs on a background task and blocks on the full sink.
        commands.send(new SwitchCommand((byte) 1, (byte) 1));
        stuck.add(socket);
        return socket;
    }

    @Test
    public void stuckWriteReconnectsOnANewLinkOffTheMainThreadAndReportsAFailure() throws Exception {
        SppLink.connect(device, "00:11:22:33:44:5A", "Smart-Bulb2");
        CommandManager commands = device.getCommandManager();
        SppConnection spp = ReflectionHelpers.getField(commands, "mSppConnection");
        BluetoothSocket first = stickWrite(commands);
        // The 2 s write timeout must replace the socket and reach state 2 again; only a different
        // socket object in state 2 ends the wait.
        waitFor(() -> spp.getState() == 2 && ReflectionHelpers.getField(spp, "socket") != first);
        assertNotSame(first, ReflectionHelpers.getField(spp, "socket"));
        // The old socket is closed as part of reconnecting.
        assertFalse(first.isConnected());
        shadowOf(first).getOutputStreamSink().read(new byte[2048]); // the old write ends
        // The blocked send task has to finish before the next stuck write, as it would otherwise
        // hold AsyncTask's serial executor.
        waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(spp, "sendTask").getStatus() == AsyncTask.Status.FINISHED);

        // With the adapter disabled, the reconnect after the next timeout cannot succeed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // the reconnect fails
        stickWrite(commands);
        // After the failed reconnect the connection ends at state 0.
        waitFor(() -> spp.getState() == 0);
        assertEquals(0, spp.getState());
    }
}
