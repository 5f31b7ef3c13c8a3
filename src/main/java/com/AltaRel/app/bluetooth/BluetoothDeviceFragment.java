/*
 * Lists supported Bluetooth devices found by discovery and runs a timed test pass that connects to
 * them one after another, optionally sending test and rename commands. Lifecycle callbacks
 * register this fragment with the inherited deviceManager and with each listed device. The
 * fragment's fields are shared by those callbacks, the list adapter and a set of delayed handler
 * messages, chiefly testRunning, timeCount, currentDevice and nextDevice. The start button sets
 * testRunning and schedules tick messages. Each tick counts toward MAX_COUNT and, once a device's
 * time is up, marks it done and asks the manager for the next device, while connection callbacks
 * schedule command sends and the final rename message.
 */
package com.AltaRel.app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.AltaRel.application.R;
import com.AltaRel.bt.BtDevice;
import com.AltaRel.bt.BtDevice.StateListener;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.DeviceEvents.DeviceEventListener;
import com.AltaRel.bt.DeviceServiceListener;
import com.AltaRel.bt.protocol.command.DeviceCommand;
import com.AltaRel.bt.protocol.command.RenameCommand;
import com.AltaRel.bt.protocol.command.TestCommand;
import com.AltaRel.bt.model.device.DeviceTypes;
import com.AltaRel.bt.view.DeviceListAdapter;
import com.AltaRel.bt.view.Switch;
import com.AltaRel.config.AppConfig;

import java.util.ArrayList;

/**
 * Serves as listener for clicks, service events, per-device state changes and device events,
 * registering itself on the manager's notifiers and on every listed device.
 */
public class BluetoothDeviceFragment extends BaseControlFragment implements
		View.OnClickListener, DeviceServiceListener, StateListener,
		DeviceEventListener {

	private EditText searchEdit;
	private EditText renameEdit;
	/**
	 * Filled from the rename field when a test starts with the rename switch on; the text is also
	 * registered as a device type.
	 */
	private String renameText = "";
	private Button searchButton;
	private Button clearButton;
	private Button startTestButton;
	private ListView deviceListView;
	private DeviceListAdapter adapter;
	private Switch ageingSwitch;
	private Switch renameSwitch;
	/**
	 * Set by beginTest and cleared by stopTest; several callbacks act only while it is true, and
	 * releaseCurrentDevice does nothing while it is true.
	 */
	private boolean testRunning = false;

	/**
	 * Counts tick messages for the device under test; connectNextDevice and onServiceConnectOnLine
	 * reset it to 0, and setting it to MAX_COUNT makes the next ageing tick finish at once.
	 */
	private int timeCount = 0;
	private BtDevice currentDevice;
	/**
	 * The device last chosen by the manager in connectNextDevice; the completion and rename steps
	 * act only when a callback's device is this one.
	 */
	private BtDevice nextDevice = null;

	/**
	 * Starts as the manager's list and grows in onDeviceFound; refreshAdapter copies it into a new
	 * adapter each time.
	 */
	private ArrayList<BtDevice> devices;

	/**
	 * Message codes handled by handler below; each runnable at the end only enqueues one of them.
	 */
	private final int MSG_TIME_COUNT = 10011;
	private final int MSG_STOP_TEST = 10012;
	private final int MSG_SEND_COMMAND = 10013;
	private final int MSG_CONNECT_NEXT = 10014;
	private final int MSG_ALL_DONE = 10015;
	/**
	 * Delays in milliseconds: ticks repeat every 30 s, the medium delay is 10 s (commands go after
	 * half of it, 5 s), and the short delay of 4 s comes before the first connect attempt.
	 */
	private final int LONG_DELAY = 30000;
	private final int MEDIUM_DELAY = 10000;
	private final int SHORT_DELAY = 4000;
	/**
	 * With 30 s ticks starting from 0, the seventh tick reaches this, about 210 s after an ageing
	 * test posts its first tick.
	 */
	private final int MAX_COUNT = 7;

	/**
	 * Returns "" for a view with no text, otherwise the trimmed text, so callers only need to
	 * compare with "".
	 */
	private String readText(EditText view) {
		if (view.getText() == null)
			return "";
		return view.getText().toString().trim();
	}

	public BluetoothDeviceFragment() {
	}

	/**
	 * Any exception from the loop is swallowed, so this does nothing harmful when devices has not
	 * been loaded yet.
	 */
	private void removeListeners() {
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
	 * Runs from onActivityCreated, after bindViews, because refreshAdapter needs deviceListView; a
	 * running test gets its tick rescheduled before the notifiers are hooked and discovery starts.
	 */
	private void attachListeners() {
		loadDevices();
		refreshAdapter();
		if (this.testRunning) {
			handler.postDelayed(tickRunnable, LONG_DELAY);
		}
		deviceManager.getListenerManager().addListener(this);
		deviceManager.getEventNotifier().addListener(this);
		startDiscovery();
	}

	/**
	 * Undoes the two registrations from attachListeners and cancels any discovery it started.
	 */
	private void detachListeners() {
		deviceManager.getListenerManager().removeListener(this);
		deviceManager.getAdapter().cancelDiscovery();
		deviceManager.getEventNotifier().removeListener(this);
	}

	private void loadDevices() {
		// The cast needs the manager to return an ArrayList, which onDeviceFound later adds to.
		this.devices = (ArrayList<BtDevice>) deviceManager.getDevices(this);
		addListeners();
	}

	private void addListeners() {
		try {
			if (!devices.isEmpty()) {
				for (BtDevice device : devices) {
					device.addStateListener(this);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Turns the adapter on first if needed, then starts discovery.
	 */
	private void startDiscovery() {
		if (!deviceManager.getAdapter().isEnabled()) {
			deviceManager.getAdapter().setEnabled(true);
		}
		deviceManager.getAdapter().startDiscovery(true);
	}

	private void refreshAdapter() {
		// A copy is passed, so devices added later appear only after the next refresh; the title
		// shows the count.
		adapter = new DeviceListAdapter(getActivity(), new ArrayList<BtDevice>(devices),
				DeviceListAdapter.MODE_SCANONLY);
		appendTitleValue(devices.size());
		deviceListView.setAdapter(adapter);
	}

	/**
	 * The test stops and the old devices are unhooked before the manager clears them. stopRunnable
	 * is posted only after stopTest has removed earlier ones, so the adapter-off message still
	 * runs.
	 */
	private void resetDevices() {
		stopTest();
		removeListeners();
		deviceManager.clearDevices();
		loadDevices();
		refreshAdapter();
		handler.post(stopRunnable);
	}

	private void jumpDevice() {
		if (nextDevice != null) {
			deviceManager.setJumpDevice(nextDevice);
		}
	}

	/**
	 * Releases only when no test runs and the manager's connected device is the very object picked
	 * by hand from the list.
	 */
	private void releaseCurrentDevice() {
		if (testRunning) {
			return;
		}
		BtDevice connectedDevice = deviceManager.getConnectedDevice();
		if (connectedDevice == currentDevice) {
			deviceManager.releaseDevice(connectedDevice);
		}
	}

	/**
	 * A connected device is disconnected and true is returned. Otherwise MSG_CONNECT_NEXT is
	 * queued after 4 s and connecting is returned; connectNextDevice leaves that false, so this
	 * branch gives false.
	 */
	private boolean startDeviceTest() {
		BtDevice connectedDevice = deviceManager.getConnectedDevice();
		if (connectedDevice != null) {
			connectedDevice.disconnect();
			return true;
		} else {
			this.handler.sendEmptyMessageDelayed(MSG_CONNECT_NEXT, SHORT_DELAY);
		}
		return connecting;
	}

	/**
	 * Does nothing if already running. With nothing connected, the first tick comes after 4 s with
	 * timeCount already at MAX_COUNT; with a device connected it comes after 30 s in ageing mode,
	 * else after 10 s.
	 */
	private void beginTest() {
		Log.e("apps", "start test");
		if (!testRunning) {
			testRunning = true;
			startTestButton
					.setBackgroundResource(R.drawable.bt_connected_bg);
			if (!startDeviceTest()) {
				startDiscovery();
				// In ageing mode the first tick then sees 8 >= 7 and finishes at once instead of
				// counting seven ticks.
				timeCount = MAX_COUNT;
				handler.postDelayed(tickRunnable, SHORT_DELAY);
			} else if (ageingSwitch.isChecked()) {
				handler.postDelayed(tickRunnable, LONG_DELAY);
			} else {
				handler.postDelayed(tickRunnable, MEDIUM_DELAY);
			}
		}
	}

	/**
	 * Each runnable only enqueues a message, so both the pending runnables and messages they
	 * already sent are removed; MSG_CONNECT_NEXT and MSG_ALL_DONE stay queued.
	 */
	private void stopTest() {
		testRunning = false;
		startTestButton
				.setBackgroundResource(R.drawable.bt_disconnected_bg);
		handler.removeCallbacks(commandRunnable);
		handler.removeMessages(MSG_SEND_COMMAND);
		handler.removeCallbacks(tickRunnable);
		handler.removeMessages(MSG_TIME_COUNT);
		handler.removeCallbacks(stopRunnable);
		handler.removeMessages(MSG_STOP_TEST);
		
	}

	/**
	 * Sends only non-empty text, read from the rename field at send time.
	 */
	private void renameDevice() {
		String name = this.readText(this.renameEdit);
		if (!"".equals(name)) {
			connection.send(new RenameCommand(name));
		}
	}

	private void bindViews(View rootView) {
		deviceListView = (ListView) rootView
				.findViewById(R.id.bond_device_list);
		// The row's tag holds its device. Unbonded rows get "(nb)"; clicks are ignored while
		// currentDevice is bonding; a connected device is disconnected with "(d)"; otherwise it
		// becomes currentDevice, connects, and shows its connection state.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				BtDevice device = (BtDevice) view.getTag();
				TextView nameView = (TextView) view
						.findViewById(R.id.device_name);
				String deviceName = device.getName();
				if (device == null || device.isNotBonded()) {
					deviceName += "(nb)";
					nameView.setText(deviceName);
					return;
				} else if (currentDevice != null
						&& currentDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
					return;
				} else if (device.isConnected()) {
					deviceName += "(d)";
					nameView.setText(deviceName);
					device.disconnect();
					return;
				} else {
					nameView.setText(deviceName + "(c)");
					currentDevice = device;
					device.connect(true);
					deviceName += "(" + device.getConnectionState() + ")";
				}
				nameView.setText(deviceName);
			}

		});
		searchButton = (Button) rootView.findViewById(R.id.bt_search_device);
		searchButton.setOnClickListener(this);
		clearButton = (Button) rootView.findViewById(R.id.bt_clear_device);
		clearButton.setOnClickListener(this);
		startTestButton = (Button) rootView.findViewById(R.id.bt_start_test);
		startTestButton.setOnClickListener(this);
		renameEdit = (EditText) rootView.findViewById(R.id.et_rename);
		searchEdit = (EditText) rootView.findViewById(R.id.et_search);
		ageingSwitch = (Switch) rootView.findViewById(R.id.turn_ageing_test);
		renameSwitch = (Switch) rootView.findViewById(R.id.turn_rename);
	}

	/**
	 * Three cases. If the device is nextDevice and untested, the test command is sent, it is
	 * disconnected and marked tested, even when sending fails. If nextDevice is tested and an
	 * enabled rename is pending, the rename step runs. Otherwise nextDevice is marked as the jump
	 * device and the next one is connected.
	 */
	private void onDeviceTestComplete(BtDevice remoteDevice) {
		Log.e("apps", "updateDeviceTestComplete");
		if (nextDevice != null && nextDevice == remoteDevice
				&& !nextDevice.isTestComplete()) {
			try {
				connection
						.send(new TestCommand((byte) 16));
				remoteDevice.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			deviceManager.setTestComplete(nextDevice);
		} else if (nextDevice != null) {
			if (nextDevice.isTestComplete()
					&& this.renameSwitch.isChecked()
					&& !nextDevice.isRenameComplete()) {
				onDeviceRenameComplete(remoteDevice);
			} else {
				Log.e("apps",
						"updateDeviceTestComplete setJumpDevice(mSelectedNextDevice)");
				deviceManager.setJumpDevice(nextDevice);
				this.connectNextDevice(renameSwitch.isChecked());
			}
		}

	}

	/**
	 * Both callers call this only with nextDevice set. It renames when the device is nextDevice
	 * and not yet renamed; once renamed, nextDevice becomes the jump device.
	 */
	private void onDeviceRenameComplete(BtDevice device) {

		Log.e("apps", "updateDeviceRenameComplete");
		if (nextDevice.isRenameComplete() == false
				&& nextDevice == device) {
			renameDevice();
		} else if (nextDevice != null && nextDevice.isRenameComplete()) {
			Log.i("apps",
					"updateDeviceRenameComplete setJumpDevice(mSelectedNextDevice)");
			deviceManager.setJumpDevice(nextDevice);
		}
	}

	/**
	 * Discovery is cancelled before connecting. If the manager offers no further device, renaming
	 * is finished when enabled and the previous currentDevice is disconnected; a new device
	 * restarts the tick count.
	 */
	private void connectNextDevice(boolean renameEnable) {
		Log.d("apps", "connectNextDevice!!!!");
		deviceManager.getAdapter().cancelDiscovery();
		// Captured first because the else branch disconnects it.
		BtDevice preDevice = currentDevice;
		nextDevice = deviceManager
				.getNextDevice(renameEnable);
		if (nextDevice != null) {
			Log.v("apps", "mSelectedNextDevice name = "
					+ nextDevice.getName());
			nextDevice.connect(true);
			connecting = true;
			timeCount = 0;
		} else {
			Log.e("apps", "curConnectDevice == null");
			if (this.renameSwitch.isChecked()) {
				deviceManager.finishRenaming();
			}
			if (preDevice != null) {
				preDevice.disconnect();
			}
		}
		connecting = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the screen on while the page is shown; ScreenState marks the page active until
		// onDestroy clears it.
		getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		View rootView = inflater.inflate(
				R.layout.second_bluetooth_device_fragment, container, false);
		AppConfig.ScreenState = true;
		bindViews(rootView);
		return rootView;
	}

	/**
	 * Compares addresses, not objects, so a new object for a listed device returns the listed one;
	 * null when none matches.
	 */
	public BtDevice findMatchingDevice(BtDevice device) {
		for (BtDevice dev : devices) {
			if (dev.getAddress().equals(device.getAddress())) {
				return dev;
			}
		}
		return null;
	}

	@Override
	public void onBondStateChanged(BtDevice device, int state) {
		// Only the hand-picked or tested device matters; losing its bond during a test skips to
		// the next device.
		if (device.equals(currentDevice) || device.equals(nextDevice)) {
			if (state == BluetoothDevice.BOND_NONE && testRunning) {
				this.jumpDevice();
				connectNextDevice(renameSwitch.isChecked());
			}
			if (this.adapter != null) {
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void setKeepScreenOn(boolean isKeep) {
		if (isKeep) {
			getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getActivity().getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onMarksChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDeviceFound(BtDevice device) {
		BtDevice deviceExists = this.findMatchingDevice(device);
		if (deviceExists != null) {
			return;
		}
		// Found devices are ignored unless the adapter is on. The address check above keeps
		// duplicates out of the list.
		if (this.deviceManager.getAdapter().getState() != BluetoothAdapter.STATE_ON) {
			return;
		}
		// Only supported devices join the list, each with this fragment as its state listener.
		if (Device.isSupported(device)) {
			device.addStateListener(this);
			this.devices.add(device);
			refreshAdapter();
		}
	}

	@Override
	public void onDeviceReady() {
	}

	@Override
	public void onDeviceRemoved(BtDevice device) {
	}

	@Override
	public void onScanError(int error) {

	}

	@Override
	public void onDeviceIdle() {
		if (this.testRunning) {

		}
	}

	@Override
	public void onDeviceStopped() {
		if (this.testRunning) {

		}
	}

	@Override
	public void onScanToggled(boolean isScanning) {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		attachListeners();
	}

	@Override
	public void onServiceConnectOnLine() {
		Log.e("apps", "onServiceConnectOnLine");
		// A listed, tested device with renaming on gets MSG_ALL_DONE after 3 s. Otherwise the
		// count restarts and commands follow after 5 s; releaseCurrentDevice then returns at once
		// because a test is running.
		if (testRunning) {
			BtDevice connectedDevice = deviceManager.getConnectedDevice();
			if (devices.contains(connectedDevice)
					&& connectedDevice.isTestComplete() && this.renameSwitch.isChecked()) {
				Log.i("apps",
						"onServiceConnectOnLine  sendEmptyMessageDelayed~~~~~~");
				this.handler.sendEmptyMessageDelayed(MSG_ALL_DONE, 3000);
				return;
			}
			timeCount = 0;
			handler.postDelayed(commandRunnable, MEDIUM_DELAY / 2);
			releaseCurrentDevice();
		}

	}

	@Override
	public void onDeviceDiscoveryFinished() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_clear_device:
			resetDevices();
			renameEdit.setEnabled(true);
			break;
		case R.id.bt_search_device:
			// A non-empty search name is registered as a device type before discovery starts.
			String name = this.readText(searchEdit);
			if (!"".equals(name)) {
				DeviceTypes.register(name);
			}
			Toast.makeText(getActivity(), "搜索设备", Toast.LENGTH_SHORT).show();
			startDiscovery();
			break;
		case R.id.bt_start_test:
			// The rename text is read and the field locked only when starting with renaming on;
			// the clear button enables it again.
			if (renameSwitch.isChecked()) {
				renameText = this.readText(renameEdit);
				if (!"".equals(renameText)) {
					DeviceTypes.register(renameText);
				}
				renameEdit.setEnabled(false);
			}
			beginTest();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Listeners are removed before the notifiers are detached, and the screen state flag is reset.
	 * Queued test ticks, commands and connects are dropped, so a running test ends with the page.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		removeListeners();
		detachListeners();
		AppConfig.ScreenState = false;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP_TEST:
				if (deviceManager.getAdapter().isEnabled()) {
					deviceManager.getAdapter().setEnabled(false);
				}
				break;
			// Ageing mode finishes at count 7, or after more than one tick with nothing connected,
			// then pins the count at MAX_COUNT. Otherwise the third tick (about 90 s) resets the
			// count, marks nextDevice tested, runs the rename step and connects the next device.
			case MSG_TIME_COUNT:
				Log.e("apps", "mTimeCount = " + timeCount);
				timeCount++;
				BtDevice device = deviceManager.getConnectedDevice();
				if (ageingSwitch.isChecked()) {
					if (testRunning
							&& (timeCount >= MAX_COUNT || ((device == null) && (timeCount > 1)))) {
						onDeviceTestComplete(device);
						timeCount = MAX_COUNT;
					} else {
						// While an ageing device is still within its time, discovery restarts on
						// every tick.
						deviceManager.getAdapter().startDiscovery(true);
					}
				} else {
					if (timeCount > 2) {
						timeCount = 0;
						if (nextDevice != null) {
							deviceManager.setTestComplete(nextDevice);
							if (renameSwitch.isChecked()) {
								onDeviceRenameComplete(device);
							}
						}
						connectNextDevice(renameSwitch.isChecked());
					}
				}
				// Every tick schedules the next one, so ticks continue until stopTest or onDestroy
				// removes them.
				handler.postDelayed(tickRunnable, LONG_DELAY);
				break;
			case MSG_SEND_COMMAND:
				// Sends only in ageing mode and only while connected; the same command goes out
				// twice, and send failures are printed.
				if (ageingSwitch.isChecked()) {
					try {
						if (connection.getState() == BluetoothProfile.STATE_CONNECTED) {
							connection.send(new DeviceCommand(
									(byte) 17,
									(byte) 4, (byte) 50,
									(byte) -1, (byte) 0,
									(byte) 0));
							connection.send(new DeviceCommand(
									(byte) 17,
									(byte) 4, (byte) 50,
									(byte) -1, (byte) 0,
									(byte) 0));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_CONNECT_NEXT:
				connectNextDevice(renameSwitch.isChecked());
				break;
			case MSG_ALL_DONE:
				Log.v("apps", "ALL_DONE");
				Log.v("apps",
						"mCommandManager.getConnectState() "
								+ connection.getState());
				// The final command and the renamed mark happen only if the connection is still
				// up; otherwise the message does nothing.
				if (connection.getState() == BluetoothProfile.STATE_CONNECTED) {
					connection
							.send(new DeviceCommand(
									(byte) 17,
									(byte) 1, (byte) 90,
									(byte) 0, (byte) 0,
									(byte) -1));
					if (nextDevice != null) {
						Log.v("apps", "setRenameComplete");
						deviceManager.setRenameComplete(nextDevice);
					}
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runnables and messages are paired so stopTest can remove a pending tick in either form.
	 */
	private Runnable tickRunnable = new Runnable() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_TIME_COUNT;
			handler.sendMessage(message);
		}
	};

	private Runnable stopRunnable = new Runnable() {
		public void run() {
			Message message = new Message();
			message.what = MSG_STOP_TEST;
			handler.sendMessage(message);
		}
	};

	private Runnable commandRunnable = new Runnable() {

		@Override
		public void run() {

			Message message = new Message();
			message.what = MSG_SEND_COMMAND;
			handler.sendMessage(message);
		}
	};
	/**
	 * Set true and back to false within connectNextDevice and read by startDeviceTest.
	 */
	private boolean connecting;

}
