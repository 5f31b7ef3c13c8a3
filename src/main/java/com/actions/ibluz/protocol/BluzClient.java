package com.actions.ibluz.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.actions.ibluz.connection.CommandListener;

import java.util.ArrayList;

/**
 * Facade for communicating with the device. Sending requests and receiving
 * replies is performed with several nested listener interfaces. The
 * main-thread handler is implemented by this class, while the worker thread
 * part is implemented by the Transceiver class.
 */

public class BluzClient implements Transport.TransportListener {
	private Messages.CounterListener channelCallback = null;
	private Messages.AlarmListener alarmCallback = null;
	private Messages.ProfileListener ringCallback = null;
	private Messages.DeviceInfoListener folderCallback = null;
	private Messages.ResponseListener statusCallback = null;
	private Messages.DataBlockListener songCallback = null;
	private Messages.RawDataListener lyricCallback = null;
	private Messages.RecordListener recordCallback = null;
	private Messages.MessageListener fallbackListener = null;
	private Messages.MessageListener featureListener = null;
	private Transceiver worker = null;
	/**
	 * Taken from the 16642 reply on the worker thread, and used to size records; -1 until that
	 * reply arrives.
	 */
	private int featureFlags = -1;
	private Handler handler = null;

	public BluzClient(CommandListener commandListener) {
		worker = new Transceiver(commandListener);
		worker.start();
		worker.setListener(this);
		// Runs after the worker starts, so messages delivered earlier find no handler and are
		// dropped with a warning.
		initHandler();
	}

	/**
	 * Initializes the handler for the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		// The no-argument Handler binds to the looper of the constructing thread, so the client
		// must be built on the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				byte[] payload = (byte[]) msg.obj;
				if (msg.what != 16640) {
					Log.v("BluzClient", "msg what:" + msg.what);
				}
				switch (msg.what) {
				case 16640: {
					if (statusCallback != null) {
						Messages.SystemInfo systemInfo = new Messages.SystemInfo(
								payload, 0);
						Messages.ConnectionParams connectionParams = null;
						Messages.ResultInfo resultInfo = null;
						Messages.StatusInfo statusInfo = null;
						// The tail after SystemInfo is decoded only when the payload is longer.
						// Mode 4 gives ResultInfo, mode 3 StatusInfo, and any other mode
						// ConnectionParams. The two unused extras stay null.
						if (payload.length > Messages.SystemInfo.getSize()) {
							switch (systemInfo.mode) {
							case 4: {
								resultInfo = new Messages.ResultInfo(
										payload,
										Messages.SystemInfo.getSize());
							}
								break;
							case 3: {
								statusInfo = new Messages.StatusInfo(
										payload, Messages.SystemInfo.getSize());
							}
								break;
							default: {
								connectionParams = new Messages.ConnectionParams(
										payload, Messages.SystemInfo.getSize());
							}
								break;
							}
						}

						statusCallback.onResponse(systemInfo, connectionParams,
								resultInfo, statusInfo);
					}
				}
					break;
				case 16657: {
					if (lyricCallback != null) {
						lyricCallback.onData(msg.arg1, payload);
						// One-shot: the listener is cleared after its reply, so later replies are
						// ignored until the next request.
						lyricCallback = null;
					}
				}
					break;
				case 16658: {
					if (recordCallback != null) {
						ArrayList<Messages.RecordInfo> data = new ArrayList<Messages.RecordInfo>();
						int recordSize = Messages.RecordInfo.sizeFor(featureFlags);
						// Reads at most arg1 entries and stops before one would run past the
						// payload; e.g. record size 20, 50 bytes, arg1 5 gives 2 records. Because
						// the size depends on featureFlags, features should be requested first.
						// This listener is not cleared.
						for (int i = 0; i < msg.arg1
								&& fitsEntry(payload, i, recordSize); i++) {
							int offset = i
									* recordSize;
							data.add(new Messages.RecordInfo(payload,
									offset, featureFlags));
						}
						recordCallback.onRecords(data);
					}
				}
					break;
				case 16656: {
					if (songCallback != null) {
						Messages.DataBlock dataBlock = new Messages.DataBlock(
								payload, 0);
						songCallback.onDataBlock(dataBlock);
						songCallback = null;
					}
				}
					break;
				case 16688: {
					if (alarmCallback != null) {
						ArrayList<Messages.AlarmSetting> list = new ArrayList<Messages.AlarmSetting>();
						for (int i = 0; i < payload.length; i += Messages.AlarmSetting
								.getSize()) {
							Messages.AlarmSetting setting = new Messages.AlarmSetting(
									payload, i);
							list.add(setting);
						}
						alarmCallback.onAlarms(list);
						alarmCallback = null;
					}
				}
					break;
				case 16689: {
					if (ringCallback != null) {
						ArrayList<Messages.ProfileInfo> profiles = new ArrayList<Messages.ProfileInfo>();
						for (int i = 0; i < msg.arg1
								&& fitsEntry(payload, i,
										Messages.ProfileInfo.getSize()); i++) {
							profiles.add(new Messages.ProfileInfo(payload, i
									* Messages.ProfileInfo.getSize()));
						}
						ringCallback.onProfiles(profiles);
						ringCallback = null;
					}
				}
					break;
				case 16672: {
					if (channelCallback != null) {
						ArrayList<Messages.CounterInfo> data = new ArrayList<Messages.CounterInfo>();
						for (int i = 0; i < payload.length; i += Messages.CounterInfo
								.getSize()) {
							Messages.CounterInfo counterInfo = new Messages.CounterInfo(
									payload, i);
							data.add(counterInfo);
						}
						channelCallback.onCounters(data);
						channelCallback = null;
					}
				}
					break;
				default: {
					if (fallbackListener != null) {
						fallbackListener.onMessage(msg.what, msg.arg1,
								msg.arg2, payload);
					}
				}
					break;
				}
			}
		};
	}

	/**
	 * Tells whether the entry at the given index lies wholly inside the
	 * payload.
	 */
	private static boolean fitsEntry(byte[] payload, int index, int entrySize) {
		if (payload == null || index < 0 || entrySize < 0) {
			return false;
		}
		// Widened to long so a large index times size cannot wrap around to a small value.
		// Example: index 2, size 20 needs 60 bytes.
		return ((long) index + 1) * entrySize <= payload.length;
	}

	/**
	 * Decides if a message should be handled on the main thread; the others
	 * are handled on the worker thread.
	 */
	private boolean isHandledOnMain(int what) {
		// These three replies are decoded on the transport's thread, so their listeners run off
		// the main thread.
		switch (what) {
		case 16643: {
			return false;
		}
		case 16690: {
			return false;
		}
		case 16642: {
			return false;
		}
		default:
			return true;
		}
	}

	/**
	 * Sends a command with no arguments and no payload.
	 * 
	 * @param what
	 *            Command code
	 */
	private void sendSimple(int what) {
		// 0x80000000 (Integer.MIN_VALUE) marks an argument as not set.
		dispatch(what, 0x80000000, 0x80000000, null);
	}

	/**
	 * Sends a command with only the first argument set.
	 * 
	 * @param what
	 *            Command code
	 * @param arg1
	 *            First argument
	 */
	private void sendCommand(int what, int arg1) {
		dispatch(what, arg1, 0x80000000, null);
	}

	/**
	 * Sends a command with both arguments set.
	 * 
	 * @param what
	 *            Command code
	 * @param arg1
	 *            First argument
	 * @param arg2
	 *            Second argument
	 */
	private void sendCommand(int what, int arg1, int arg2) {
		dispatch(what, arg1, arg2, null);
	}

	/**
	 * Sends a command with the first argument and a payload.
	 * 
	 * @param what
	 *            Command code
	 * @param arg1
	 *            First argument
	 * @param payload
	 *            Byte array
	 */
	private void sendCommand(int what, int arg1, byte[] payload) {
		dispatch(what, arg1, 0x80000000, payload);
	}

	/**
	 * Sends a command with no arguments and a payload.
	 */
	private void sendCommand(int what, byte[] payload) {
		dispatch(what, 0x80000000, 0x80000000, payload);
	}

	/**
	 * Passes a message to the worker.
	 */
	private void dispatch(int what, int arg1, int arg2, byte[] payload) {
		worker.sendMessage(what, arg1, arg2, payload);
	}

	public void switchMute() {
		sendSimple(17170);
	}

	/**
	 * Modes 0-4 and 8-10 map to dedicated commands, any other mode is added to
	 * the base command code.
	 */
	public void setMode(int mode) {
		int command;
		switch (mode) {
		case 0: {
			command = 20490;
		}
			break;
		case 1: {
			command = 20495;
		}
			break;
		case 2: {
			command = 20496;
		}
			break;
		case 3: {
			command = 20492;
		}
			break;
		case 4: {
			command = 20493;
		}
			break;
		case 8: {
			command = 20494;
		}
			break;
		case 9: {
			command = 20498;
		}
			break;
		case 10: {
			command = 20497;
		}
			break;
		default:
			// Only the low 8 bits are added; e.g. mode 5 sends 20485, mode 261 also sends 20485.
			command = 20480
					+ (mode & 0xFF);
			break;
		}
		sendSimple(command);
	}

	/**
	 * Raw command dispatch.
	 * 
	 * @param what
	 *            Command code
	 * @param arg1
	 *            First argument
	 * @param arg2
	 *            Second argument
	 * @param payload
	 *            Optional byte array
	 */
	public void sendRaw(int what, int arg1, int arg2, byte[] payload) {
		dispatch(what, arg1, arg2, payload);
	}

	public void requestRecords(int start, int length,
			Messages.RecordListener listener) {
		this.recordCallback = listener;
		sendCommand(20754, start, length);
	}

	public void sendCommandFrame(Messages.CommandFrame commandFrame) {
		// Command 21248 carries a sub-type in arg1: 0 short frame, 1 volume, 2 EQ, 3 config frame,
		// 4 command frame. Unlike the others, arg2 is sent as 0 rather than unset.
		dispatch(21248, 4, 0,
				commandFrame.getData());
	}

	public void sendConfigFrame(Messages.ConfigFrame configFrame) {
		sendCommand(21248, 3,
				configFrame.getData());
	}

	public void sendShortFrame(Messages.ShortFrame shortFrame) {
		sendCommand(21248, 0,
				shortFrame.toBytes());
	}

	public void requestAlarms(Messages.AlarmListener listener) {
		alarmCallback = listener;
		sendSimple(20784);
	}

	public void setVolume(int volume) {
		sendCommand(21248, 1,
				volume);
	}

	/**
	 * @param state
	 *            Sent as 1 when true, 0 otherwise
	 * @param setting
	 *            Optional; no payload is sent when null
	 */
	public void setAlarm(int alarmIndex, boolean state,
			Messages.AlarmSetting setting) {
		// The state flag goes in arg2 and the optional setting as payload.
		dispatch(21296, alarmIndex, state ? 1 : 0, setting == null ? null
				: setting.toBytes());
	}

	public void removeAlarm(int index) {
		sendCommand(21265, index);
	}

	public void setPList(byte[] items) {
		sendCommand(21266, items);
	}

	/**
	 * Transport listener. Messages handled on the main thread are posted to
	 * the main queue, the rest are handled right away.
	 */
	@Override
	public void onClientMessage(int what, int arg1, int arg2, byte[] payload) {
		// Replies routed to the main queue run in handleMessage on the main thread. The rest call
		// their listeners on the calling thread before this returns.
		if (isHandledOnMain(what)) {
			if (handler != null) {
				Message msg = handler.obtainMessage(what, arg1, arg2, payload);
				handler.sendMessage(msg);
			} else {
				Log.w("BluzClient", "Handler not ready yet");
			}
		} else {
			handleWorkerMessage(what, arg1, arg2, payload);
		}
	}

	/**
	 * Handles the messages that are not posted to the main thread.
	 */
	private void handleWorkerMessage(int what, int arg1, int arg2,
			byte[] payload) {
		switch (what) {
		case 16643:
		case 16690: {
			if (folderCallback != null) {
				ArrayList<Messages.DeviceInfo> list = new ArrayList<Messages.DeviceInfo>();
				for (int i = 0; i < arg1
						&& fitsEntry(payload, i, Messages.DeviceInfo.getSize()); i++) {
					list.add(new Messages.DeviceInfo(payload, i
							* Messages.DeviceInfo.getSize()));
				}
				folderCallback.onDeviceInfo(list);
				folderCallback = null;
			}
		}
			break;
		case 16642: {
			if (featureListener != null) {
				// Updated only while a feature listener is set.
				featureFlags = arg1;
				featureListener.onMessage(what, arg1, arg2, payload);
			}
		}
			break;
		default: {
			Log.w("BluzClient", "invalid command in non main thread:" + what);
		}
			break;
		}
	}

	public void requestFeatures(Messages.MessageListener listener) {
		featureListener = listener;
		sendSimple(20738);
	}

	public void requestFolders(Messages.DeviceInfoListener listener) {
		// Shares folderCallback with requestRingFolders; a second request before the reply
		// replaces the first listener.
		folderCallback = listener;
		sendSimple(20739);
	}

	public void requestRingFolders(Messages.DeviceInfoListener listener) {
		folderCallback = listener;
		sendCommand(20786, -1);
	}

	public void requestLyric(Messages.RawDataListener listener) {
		this.lyricCallback = listener;
		sendSimple(20753);
	}

	public void requestCurrentSong(Messages.DataBlockListener listener) {
		this.songCallback = listener;
		sendSimple(20752);
	}

	public void requestRadioChannels(Messages.CounterListener listener) {
		channelCallback = listener;
		sendSimple(20768);
	}

	public void requestRings(Messages.ProfileListener listener) {
		ringCallback = listener;
		sendSimple(20785);
	}

	public void requestStatus(Messages.ResponseListener statusCallback) {
		this.statusCallback = statusCallback;
		sendSimple(20736);
	}

	/**
	 * Receives the main-thread messages that have no dedicated callback.
	 */
	public void setFallbackListener(Messages.MessageListener callback) {
		fallbackListener = callback;
	}

	public void setStreaming(boolean enabled) {
		worker.setStreaming(enabled);
	}

	public void startScan() {
		sendSimple(17196);
	}

	public void release() {
		sendCommand(21249, 0);
	}

	public void alarmOff() {
		sendSimple(17197);
	}

	public void snoozeAlarm() {
		sendSimple(17187);
	}

	public void cancelScan() {
		sendSimple(17188);
	}

	public void switchRadioMute() {
		sendSimple(17191);
	}

	public void play() {
		sendSimple(17163);
	}

	public void pause() {
		sendSimple(17164);
	}

	public void previous() {
		sendSimple(17165);
	}

	public void setEqMode(int mode) {
		sendCommand(21248,
				2, mode);
	}

	public void sendDialogProgress(int percent) {
		sendCommand(21250,
				0, percent);
	}

	public void setLoopMode(int mode) {
		sendCommand(21250,
				1, mode);
	}

	public void sendDialogAnswer(int answer) {
		sendCommand(21264,
				0, answer);
	}

	public void selectSong(int index) {
		sendCommand(21297, index);
	}

	public void setRadioBand(int band) {
		sendCommand(21281, band);
	}

	public void selectRadioChannel(int channel) {
		sendCommand(21280, channel);
	}

	public void switchAuxMute() {
		sendSimple(17166);
	}

	public void next() {
		sendSimple(17163);
	}
}
