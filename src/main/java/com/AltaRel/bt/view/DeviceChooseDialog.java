/*
 * Shows a full-height dialog along the right edge that lists Bluetooth devices, runs discovery and
 * lets the user tap a row to connect or disconnect that device. The constructor registers the
 * dialog with the Device listener manager and starts discovery. onStart then loads the device
 * list, subscribes to each device's state changes, wires the views and builds the adapter.
 * Listener callbacks either rebuild the adapter from a fresh copy of the list or only redraw it,
 * while RSSI updates patch just the visible row. The search button toggles a scan that a handler
 * message stops after 120000 ms; onStop cancels discovery, unsubscribes and drops any pending
 * timeout.
 */
package com.AltaRel.bt.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AltaRel.application.R;
import com.AltaRel.bt.BtDevice;
import com.AltaRel.bt.BtConnectionController;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.DeviceServiceListener;
import com.AltaRel.bt.connection.CommandManager;

import java.util.ArrayList;

/**
 * 蓝牙界面右滑
 * 
 */
@SuppressLint("RtlHardcoded")
public class DeviceChooseDialog extends Dialog implements DeviceServiceListener, BtDevice.StateListener {

    /**
     * Used only as the what code of the delayed search-timeout message that is posted to and
     * removed from timeoutHandler.
     */
    private static final int MSG_DEVICECHOOSEDIALOG_TIMEOUT = 303003;

    private ListView listView;
    /**
     * Working list from bluetoothManager.getDevices, replaced on each loadDevices call; the
     * adapter holds its own copy of it.
     */
    private ArrayList<BtDevice> devices;
    private Context context;
    private Device bluetoothManager;
    private Button searchButton, clearButton;
    private RelativeLayout rootLayout;
    private boolean searching = false;
    /**
     * Static, so the device last tapped while disconnected is shared across dialog instances;
     * onBondStateChanged ignores every other device.
     */
    private static BtDevice selectedDevice;
    private BtConnectionController connectionController;
    private Animation rotateAnimation;
    private CommandManager commandManager;
    DeviceListAdapter adapter;
    /**
     * X of the last ACTION_DOWN on the root layout, compared with the ACTION_UP X to detect a
     * rightward swipe.
     */
    float downX = 0;

    /**
     * Bound to the thread that creates the dialog; its only message ends a search started from the
     * search button.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICECHOOSEDIALOG_TIMEOUT:
                    stopSearch();
                    break;
            }
        }
    };

    /**
     * Sets content and window attributes first, then registers as a DeviceServiceListener and
     * starts discovery, so scanning begins when the dialog is built rather than when it is shown.
     */
    public DeviceChooseDialog(Context context, Device bluetoothManager,
            BtConnectionController connectionController) {
        super(context, R.style.DeviceChooseDialog);
        setContentView(R.layout.second_device_choose_dialog);
        Window window = this.getWindow();
        // Wrap width, full height and right gravity make the dialog a side panel along the right
        // edge.
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.RIGHT);
        window.setWindowAnimations(R.style.dialog_animation);
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.connectionController = connectionController;
        commandManager = bluetoothManager.getCommandManager();
        bluetoothManager.getListenerManager().addListener(this);
        startDiscovery();
    }

    private void loadDevices() {
        // Replaces the list reference rather than merging, so a device appended to the old list
        // survives only if getDevices returns it too.
        devices = (ArrayList<BtDevice>) bluetoothManager.getDevices(this);
    }

    private void onSearchChanged(boolean searching) {
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.device_choose_dialog);
        // Always returns true, so the layout consumes every touch. A release more than 40 pixels
        // right of the press cancels the dialog: down at 100 and up at 150 gives 50 and closes it,
        // while up at 130 gives 30 and keeps it open.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        Log.e("apps", "downX = " + downX);
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX = event.getX();
                        Log.e("apps", "Math.abs(upX)- Math.abs(downX) = " + (upX - downX));

                        if (upX - downX > 40) {
                            Log.e("apps", "upX = " + upX);
                            cancel();
                        }
                        break;
                }
                return true;
            }
        });
        listView = (ListView) findViewById(R.id.bond_device_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The device comes from the row's tag, set in DeviceListAdapter.getView; position
                // is not used.
                BtDevice device = (BtDevice) view.getTag();
                TextView btName = (TextView) view.findViewById(R.id.device_name);

                String name = device.getDisplayName();
                Log.d("DeviceChooseDialog", "----------name = " + name + " ----------");
                if (device.isBusy()) {
                    Log.e("apps", "device.isBusy");
                }
                // A busy device only gets its name label rewritten. An idle connected device is
                // handled according to commandManager.getState. An idle disconnected device is
                // marked for connection and remembered as selectedDevice.
                if (device != null && !device.isBusy()) {
                    Log.e("apps", "device is idle");
                    int state = commandManager.getState();
                    if (device.isConnected()) {
                        Log.e("apps", "device  isConnected ");
                        Log.e("apps", "state = " + state);
                        // State 2 releases the command channel before the device disconnects, and
                        // state 0 opens the command channel to the connected device; any other
                        // state does nothing.
                        if (state == 2) {
                            commandManager.release();
                            btName.setText(name);
                            device.disconnect();
                        } else if (state == 0) {
                            commandManager.connect(device.getBluetoothDevice());
                        }
                    } else {
                        Log.e("apps", "device.isNotConnected()");
                        // No connection call is made here; the device is only flagged and stored
                        // as selectedDevice, which also makes onBondStateChanged react to it.
                        device.setConnectRequested(true);
                        btName.setText(name);
                        selectedDevice = device;
                    }
                } else {
                    btName.setText(name);
                }
            }
        });

        searchButton = (Button) findViewById(R.id.bt_search_device);
        // The search button may be absent from the layout, but the clear button below is used
        // unchecked and must exist.
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Starting a scan replaces any earlier timeout, so each start gets a full
                    // 120000 ms before stopSearch runs.
                    if (searching) {
                        stopSearch();
                    } else {
                        startSearch();
                        timeoutHandler.removeMessages(MSG_DEVICECHOOSEDIALOG_TIMEOUT);
                        timeoutHandler.sendEmptyMessageDelayed(
                                MSG_DEVICECHOOSEDIALOG_TIMEOUT, 120000);
                    }
                }
            });
        }
        refreshAdapter();// 刷新adaper
        clearButton = (Button) findViewById(R.id.clear_device);
        // Unsubscribes before devices.clear(), because unregisterListeners walks devices and would
        // find nothing afterwards. The scan state is set inactive last, so a later startDiscovery
        // marks it active again.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDiscovery();
                unregisterListeners();
                bluetoothManager.clearDevices();
                timeoutHandler.removeMessages(MSG_DEVICECHOOSEDIALOG_TIMEOUT);
                devices.clear();
                refreshAdapter();
                bluetoothManager.getScanState().setActive(false);
            }
        });
    }

    /**
     * Undoes startSearch's visuals by clearing the rotation and restoring the search background
     * and label; called by the button and by the timeout message.
     */
    private void stopSearch() {
        searching = false;
        stopDiscovery();
        searchButton.clearAnimation();
        searchButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.device_search_btn_bg));
        searchButton.setText(context.getString(R.string.divicer_search));
    }

    /**
     * Swaps in the blank scanning background and spins the button. The rotate animation is loaded
     * once and reused with a linear interpolator, which keeps the speed constant.
     */
    private void startSearch() {
        searching = true;
        startDiscovery();
        searchButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.scan_status_search_btn_bg));
        searchButton.setText("");
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
            LinearInterpolator interpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(interpolator);
        }
        searchButton.startAnimation(rotateAnimation);
    }

    private void refreshAdapter() {
        // The adapter gets a copy of the list, so later changes to devices show only after another
        // refresh.
        adapter = new DeviceListAdapter(context, new ArrayList<BtDevice>(devices), DeviceListAdapter.MODE_SCAN_AND_CONNECT);
        listView.setAdapter(adapter);
    }

    private void startDiscovery() {
        // Marks the shared scan state active before asking the controller to discover;
        // stopDiscovery does not reset it, only the clear button does.
        if (!bluetoothManager.getScanState().isActive()) {
            bluetoothManager.getScanState().setActive(true);
        }
        connectionController.startDiscovery(true);
    }

    private void stopDiscovery() {
        connectionController.cancelDiscovery();
    }

    /**
     * Any exception, including a NullPointerException when devices is null, silently ends the loop
     * and leaves the remaining devices unsubscribed.
     */
    private void registerListeners() {
        try {
            if (!devices.isEmpty()) {
                for (BtDevice device : devices) {
                    device.addStateListener(this);
                }
            }
        } catch (Exception e) {
        }
    }

    private void unregisterListeners() {
        try {
            if (!devices.isEmpty()) {
                for (BtDevice device : devices) {
                    device.removeStateListener(this);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches by address rather than by object identity and returns the first listed device with
     * the same address, or null.
     */
    public BtDevice findMatchingDevice(BtDevice device) {
        for (BtDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return d;
            }
        }
        return null;
    }

    @Override
    public void onBondStateChanged(BtDevice device, int state) {
        // Only selectedDevice is tracked. BOND_BONDING and BOND_NONE redraw the list so the row's
        // pairing label can appear or go away. Any other state, or a missing adapter, returns
        // without redrawing.
        if (!device.equals(selectedDevice))
            return;
        if (state == BluetoothDevice.BOND_BONDING) {
            if (adapter == null) {
                return;
            }
            Log.e("apps", "onDeviceBondStateChanged notifyDataSetChanged!!");

        } else if (state != BluetoothDevice.BOND_NONE || adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDevicesChanged() {
        // Redraws only from the adapter's copy; devices added to or removed from the list appear
        // after refreshAdapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeviceAdded(BtDevice device) {
        // Ignores null devices, addresses already listed, and any event while the controller state
        // is not BluetoothAdapter.STATE_ON.
        if (device == null || findMatchingDevice(device) != null) {
            return;
        }
        int status = connectionController.getState();
        if (status != BluetoothAdapter.STATE_ON) {
            return;
        }
        // Reloading and rebuilding happen before the supported check, so the new adapter reflects
        // getDevices. A supported device appended below is subscribed to and reaches the adapter
        // at the next refresh.
        loadDevices();
        refreshAdapter();
        if (Device.isSupported(device)) {
            Log.e("apps", "DeviceChooseDialog  onDeviceAdded!!!!!!!!!!!!!");
            device.addStateListener(this);
            devices.add(device);
        }
    }

    @Override
    public void onRssiChanged(BtDevice device) {
        // Finds the device by address, stores its RSSI and, if the row is on screen, rebinds only
        // that row's text and icon instead of redrawing the whole list.
        for (int i = 0; i < devices.size(); i++) {
            BtDevice btDevice = devices.get(i);
            if (!btDevice.getAddress().equals(device.getAddress())) {
                continue;
            }
            btDevice.setRssi(device.getRssi());
            // Converts a list position to a child index among the visible rows: position 7 with
            // first visible position 5 is child 2.
            int childIndex = i - listView.getFirstVisiblePosition();
            if (childIndex >= 0 && childIndex < listView.getChildCount()) {
                adapter.bindDeviceMessage(listView.getChildAt(childIndex),
                        adapter.getShortAddress(btDevice), btDevice.getRssi());
            }
            break;
        }
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onDiscoveryChanged(boolean searching) {
        // Forwards to onSearchChanged, which has an empty body, so discovery changes made
        // elsewhere do not update the search button.
        onSearchChanged(searching);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Matches the addListener calls in the constructor and in onStart.
        bluetoothManager.getListenerManager().removeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Order matters here: devices must be loaded before listeners are registered and before
        // initViews builds the adapter from them. Discovery restarts only when the list is empty.
        loadDevices();
        registerListeners();
        initViews();
        bluetoothManager.getListenerManager().addListener(this);
        if (devices.isEmpty()) {
            startDiscovery();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("apps", "onStop");
        // The bluetoothManager listener stays registered here; it is removed in
        // onDetachedFromWindow.
        stopDiscovery();
        unregisterListeners();
        timeoutHandler.removeMessages(MSG_DEVICECHOOSEDIALOG_TIMEOUT);
    }

}
