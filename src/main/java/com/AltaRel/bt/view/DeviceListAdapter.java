/*
 * Turns a list of BtDevice into rows, each showing a pairing or connection status button, the
 * name, a short address ID and a signal level. The mode chosen at construction decides the row
 * look. Scan-only mode hides the message line and puts ID and RSSI in the name, while
 * scan-and-connect mode shows them on the message line with a signal icon. The command manager is
 * fetched once from the Device singleton and used to tell the command device apart from other
 * connected devices. bindDeviceMessage lets a caller update one visible row's RSSI without
 * rebuilding the list.
 */
package com.AltaRel.bt.view;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.AltaRel.application.R;
import com.AltaRel.bt.BtDevice;
import com.AltaRel.bt.Device;
import com.AltaRel.bt.connection.CommandManager;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    /**
     * Row-layout mode constants, compared only with each other; MODE_SCAN_AND_CONNECT is
     * package-private and is also the field's default.
     */
    public static final int MODE_SCANONLY = 1000201;
    static final int MODE_SCAN_AND_CONNECT = 1000202;

    /**
     * Held by reference and never copied here; DeviceChooseDialog passes in a fresh copy, so its
     * own list changes show only through a new adapter.
     */
    ArrayList<BtDevice> devices;
    private Context context;
    private int mode = MODE_SCAN_AND_CONNECT;
    private CommandManager commandManager;

    public DeviceListAdapter(Context context, ArrayList<BtDevice> devices, int mode) {
        this.context = context;
        this.devices = devices;
        this.mode = mode;
        // When Device.getInstance returns null, commandManager stays null and connected rows
        // always get the media label.
        Device bluetoothManager = Device.getInstance(this.context);
        if (bluetoothManager != null) {
            commandManager = bluetoothManager.getCommandManager();
        }
    }

    /**
     * Returns the last two characters of the address with colons removed, so an address ending in
     * ':B2' gives 'B2'. A null address, or one of two characters or fewer after stripping, gives
     * an empty string.
     */
    String getShortAddress(BtDevice device) {
        String address = device.getAddress();
        if (address != null) {
            address = address.replace(":", "");
        }
        if (address != null && address.length() > 2) {
            return address.substring(address.length() - 2, address.length());
        }
        return "";
    }

    private void setSignalIcon(ImageView signal, int level) {
        int id;

        // level is RSSI divided by 10 with the sign dropped: -35 gives 3 and signal_8, -95 gives 9
        // and signal_2, and 0 or any magnitude above 10 gives signal_0.
        switch (Math.abs(level)) {
            case 1:
            case 2:
            case 3:
                id = R.drawable.signal_8;
                break;
            case 4:
                id = R.drawable.signal_7;
                break;
            case 5:
                id = R.drawable.signal_6;
                break;
            case 6:
                id = R.drawable.signal_5;
                break;
            case 7:
                id = R.drawable.signal_4;
                break;
            case 8:
                id = R.drawable.signal_3;
                break;
            case 9:
                id = R.drawable.signal_2;
                break;
            case 10:
                id = R.drawable.signal_1;
                break;
            default:
                id = R.drawable.signal_0;
                break;
        }
        signal.setBackgroundResource(id);
    }

    private void bindDeviceInfo(BtDevice device, TextView msg, TextView name, String id,
            ImageView signal) {
        if (mode == MODE_SCANONLY) {
            msg.setVisibility(View.GONE);
            int rssi = device.getRssi();
            String rssiStr = "";
            // A zero RSSI is padded with spaces, so the name ends 'RSSI: 0 dB', while -60 gives
            // 'RSSI:-60dB'.
            if (rssi == 0) {
                rssiStr = rssiStr + " 0 ";
            } else {
                rssiStr = rssiStr + rssi;
            }
            name.setText(device.getName() + " ID:" + id + "  RSSI:" + rssiStr + "dB");
        } else {
            msg.setVisibility(View.VISIBLE);
            name.setText(device.getName());
            msg.setText("ID:" + id + "   " + device.getRssi());
            // Same level calculation as bindDeviceMessage, so a full bind and an RSSI-only update
            // pick the same icon.
            setSignalIcon(signal, device.getRssi() / 10);
        }
    }

    public void bindDeviceMessage(View view, String id, int rssi) {
        TextView msg = (TextView) view.findViewById(R.id.device_msg);
        msg.setText("ID:" + id + "   " + rssi);
        ImageView signal = (ImageView) view.findViewById(R.id.device_signal);
        setSignalIcon(signal, rssi / 10);
    }

    @Override
    public int getCount() {
        if (devices != null) {
            return devices.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null, which getView turns into an untagged row; negative
        // positions are not checked.
        if (!devices.isEmpty() && position < devices.size()) {
            return devices.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The background is set only on first inflation; recycled views keep it because the
            // mode never changes after construction.
            convertView = inflater.inflate(R.layout.device_choose_bond_list_item, null);
            if (mode == MODE_SCAN_AND_CONNECT) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.color_fragment_content_background));
            }
        }
        BtDevice device = (BtDevice) getItem(position);
        if (device != null) {
            TextView name = (TextView) convertView.findViewById(R.id.device_name);
            TextView msg = (TextView) convertView.findViewById(R.id.device_msg);
            Button connectButton = (Button) convertView.findViewById(R.id.bt_connect);
            ImageView signal = (ImageView) convertView.findViewById(R.id.device_signal);
            Log.d("apps", "device BondState = " + device.getBondState());
            // A bonding device shows the pairing label whatever its connection state. Otherwise
            // the label follows the connection state, and a state matching no case leaves the
            // recycled view's text as it was.
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                connectButton.setText(R.string.connect_status_pairing);
                connectButton.setBackgroundResource(R.drawable.bt_disconnected_bg);
            } else {
                int status = device.getConnectionState();
                switch (status) {
                    case BluetoothProfile.STATE_CONNECTED:
                        BluetoothDevice remoteDevice = null;
                        // A connected device is labelled connected only when it equals the command
                        // manager's connected device; any other connected device gets the media
                        // label.
                        if (commandManager != null && device.getBluetoothDevice() != null) {
                            remoteDevice = commandManager.getConnectedDevice();
                        }
                        if (remoteDevice != null && device.getBluetoothDevice().equals(remoteDevice)) {
                            connectButton.setText(R.string.connect_status_connected);

                        } else {
                            connectButton.setText(R.string.connect_status_media);
                        }
                        connectButton.setBackgroundResource(R.drawable.bt_connected_bg);
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        connectButton.setText(R.string.connect_status_connectting);
                        connectButton.setBackgroundResource(R.drawable.bt_disconnected_bg);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // A disconnected device that finished a test or rename shows the complete
                        // label instead of the disconnect one.
                        connectButton.setText(device.isTestComplete() || device.isRenameComplete() ? R.string.connect_status_connect_complete : R.string.connect_status_disconnect);
                        connectButton.setBackgroundResource(R.drawable.bt_disconnected_bg);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        connectButton.setText(R.string.connect_status_disconnectting);
                        connectButton.setBackgroundResource(R.drawable.bt_connected_bg);
                        break;
                }
            }
            bindDeviceInfo(device, msg, name, getShortAddress(device), signal);
            // DeviceChooseDialog reads this tag on click; clearing it for empty rows keeps a
            // recycled view from carrying an old device.
            convertView.setTag(device);
        } else {
            convertView.setTag(null);
        }
        return convertView;
    }

}
