/*
 * Robolectric tests of the production test on the testing page, which is reached by tapping the
 * settings title five times and then opening its row. Found devices are bonded first and then
 * reported through SppLink. The test under each case is started from the page and moved on by
 * advance, which settles the command manager and then runs the main looper for a number of
 * seconds. Frames the app sends are read from the stream SppLink.awaitConnected returns, and each
 * case checks the device's test and rename flags plus which device is connected.
 */
package com.AltaRel.app.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AltaRel.app.BTMusicLight;
import com.AltaRel.application.R;
import com.AltaRel.bt.BtDevice;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.SppLink;
import com.AltaRel.bt.model.device.DeviceTypes;
import com.AltaRel.bt.view.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** The testing page of Settings: the production test walks the found devices one by one. */
@RunWith(RobolectricTestRunner.class)
public class ProductionTestTest {
    private Device device;
    private BTMusicLight activity;
    private View page;

    /**
     * Five taps on the title make the testing row visible before it is clicked.
     */
    @Before
    public void openTestingPage() {
        device = SppLink.freshDevice();
        activity = Robolectric.setupActivity(BTMusicLight.class);
        activity.findViewById(R.id.tab_settings).performClick();
        SppLink.idle();
        View list = activity.getLocalFragmentManager().findFragment("tag.setting.list").getView();
        for (int i = 0; i < 5; i++) {
            list.findViewById(R.id.title).performClick();
        }
        list.findViewById(R.id.layout_testing).performClick();
        SppLink.idle();
        page = activity.getLocalFragmentManager().findFragment("tag.testing.view").getView();
    }

    /**
     * The device is marked bonded before it is reported found, so the page lists it. The return
     * value is the BtDevice the device model keeps for that address.
     */
    private BtDevice found(String address, String name) {
        BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bd).setBondState(BluetoothDevice.BOND_BONDED);
        return device.findDevice(SppLink.found(address, name, -50));
    }

    /**
     * Link work is settled first so the looper's timed steps see the connection state they depend
     * on.
     */
    private void advance(int seconds) throws InterruptedException {
        SppLink.settle(device.getCommandManager());
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void ageingTestSendsCommandsMarksTestedAndMovesOn() throws Exception {
        ((EditText) page.findViewById(R.id.et_search)).setText("Smart-Test9");
        page.findViewById(R.id.bt_search_device).performClick();
        assertTrue(DeviceTypes.contains("Smart-Test9"));
        BtDevice bulb = found("00:11:22:33:44:5A", "Smart-Bulb2");
        BtDevice typed = found("00:11:22:33:44:6B", "Smart-Test9");
        found("00:11:22:33:44:7C", "Other-Speaker");
        ListView list = page.findViewById(R.id.bond_device_list);
        assertEquals(2, list.getAdapter().getCount());

        ((Switch) page.findViewById(R.id.turn_ageing_test)).setChecked(true);
        page.findViewById(R.id.bt_start_test).performClick();
        advance(4);
        InputStream sink = SppLink.awaitConnected(device.getCommandManager());
        assertSame(bulb, device.getConnectedDevice());
        advance(5);
        assertArrayEquals(new int[]{17, 4, 50, 255, 0, 0}, SppLink.readFrame(sink));
        assertArrayEquals(new int[]{17, 4, 50, 255, 0, 0}, SppLink.readFrame(sink));
        advance(200);
        assertFalse(bulb.isTestComplete());
        advance(10);
        assertArrayEquals(new int[]{16, 0}, SppLink.readFrame(sink));
        assertTrue(bulb.isTestComplete());
        assertNull(device.getConnectedDevice());

        // About 30 s later the next listed device is connected, and the first row's button reads
        // "complete".
        advance(30);
        SppLink.awaitConnected(device.getCommandManager());
        assertSame(typed, device.getConnectedDevice());
        assertEquals("complete", ((TextView) list.getChildAt(0).findViewById(R.id.bt_connect)).getText().toString());

        // Clearing empties the list and leaves the adapter off.
        page.findViewById(R.id.bt_clear_device).performClick();
        SppLink.idle();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void renameIsSentThenReconnectedDeviceGetsFinalCommandAndIsMarkedRenamed() throws Exception {
        BtDevice bulb = found("00:11:22:33:44:5A", "Smart-Bulb2");
        ((Switch) page.findViewById(R.id.turn_rename)).setChecked(true);
        ((EditText) page.findViewById(R.id.et_rename)).setText("Smart-Renamed");
        page.findViewById(R.id.bt_start_test).performClick();
        // Starting the test registers the new name as a known type and locks the name field.
        assertTrue(DeviceTypes.contains("Smart-Renamed"));
        assertFalse(page.findViewById(R.id.et_rename).isEnabled());
        advance(4);
        InputStream sink = SppLink.awaitConnected(device.getCommandManager());
        // Three ticks without ageing: tested, and the rename goes out.
        advance(91);
        // The frame is 15, then the name length (13 for "Smart-Renamed"), then one value per
        // character. new String(int[], int, int) reads them as code points.
        int[] rename = SppLink.readFrame(sink);
        assertEquals(15, rename[0]);
        assertEquals(13, rename[1]);
        assertEquals("Smart-Renamed", new String(rename, 2, 13));
        assertTrue(bulb.isTestComplete());
        assertFalse(bulb.isRenameComplete());

        // The renamed device restarts: one byte from it ends the reader, and the link is lost.
        Object spp = ReflectionHelpers.getField(device.getCommandManager(), "mSppConnection");
        shadowOf((BluetoothSocket) ReflectionHelpers.getField(spp, "socket")).getInputStreamFeeder().write(1);
        while (device.getConnectedDevice() != null) {
            Thread.sleep(10);
            SppLink.idle();
        }
        // After the link drops, the device reconnects within 90 s. 3 s later it gets {17, 1, 90,
        // 0, 0, 255} and is marked renamed.
        advance(90);
        sink = SppLink.awaitConnected(device.getCommandManager());
        advance(3);
        assertArrayEquals(new int[]{17, 1, 90, 0, 0, 255}, SppLink.readFrame(sink));
        assertTrue(bulb.isRenameComplete());
    }

    @Test
    public void keepScreenOnFollowsItsArgumentAndLeavingThePageEndsTheTest() throws Exception {
        // setKeepScreenOn sets or clears only FLAG_KEEP_SCREEN_ON on the activity window.
        BluetoothDeviceFragment f = (BluetoothDeviceFragment) activity.getLocalFragmentManager().findFragment("tag.testing.view");
        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        f.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & keep);
        f.setKeepScreenOn(true);
        assertEquals(keep, activity.getWindow().getAttributes().flags & keep);

        found("00:11:22:33:44:5A", "Smart-Bulb2");
        page.findViewById(R.id.bt_start_test).performClick();
        // Going back while the test runs removes the page. After its timers run, the command
        // manager's state must be 0.
        activity.onBackPressed();
        SppLink.idle();
        assertNull(activity.getLocalFragmentManager().findFragment("tag.testing.view"));
        advance(100);
        Thread.sleep(300);
        assertEquals(0, device.getCommandManager().getState());
    }
}
