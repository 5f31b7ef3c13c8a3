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
	private Messages.CounterListener statusCallback = null;
	private Messages.AlarmListener dataCallback = null;
	private Messages.ProfileListener listCallback = null;
	private Messages.DeviceInfoListener entryCallback = null;
	private Messages.ResponseListener packetCallback = null;
	private Messages.DataBlockListener responseCallback = null;
	private Messages.RawDataListener simpleCallback = null;
	private Messages.RecordListener recordCallback = null;
	private Messages.MessageListener fallbackListener = null;
	private Messages.MessageListener commandListener = null;
	private Transceiver worker = null;
	private int lastCount = -1;
	private Handler handler = null;

	public BluzClient(CommandListener commandListener) {
		worker = new Transceiver(commandListener);
		worker.start();
		worker.setListener(this);
		initHandler();
	};

	/**
	 * Initializes the handler for the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				byte[] payload = (byte[]) msg.obj;
				if (msg.what != 16640) {
					Log.v("BluzClient", "msg what:" + msg.what);
				}
				switch (msg.what) {
				case 16640: {
					if (packetCallback != null) {
						Messages.SystemInfo systemInfo = new Messages.SystemInfo(
								payload, 0);
						Messages.ConnectionParams connectionParams = null;
						Messages.ResultInfo resultInfo = null;
						Messages.StatusInfo statusInfo = null;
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

						packetCallback.onResponse(systemInfo, connectionParams,
								resultInfo, statusInfo);
					}
				}
					break;
				case 16657: {
					if (simpleCallback != null) {
						simpleCallback.onData(msg.arg1, payload);
						simpleCallback = null;
					}
				}
					break;
				case 16658: {
					if (recordCallback != null) {
						ArrayList<Messages.RecordInfo> data = new ArrayList<Messages.RecordInfo>();
						int recordSize = Messages.RecordInfo.sizeFor(lastCount);
						for (int i = 0; i < msg.arg1
								&& fitsEntry(payload, i, recordSize); i++) {
							int offset = i
									* recordSize;
							data.add(new Messages.RecordInfo(payload,
									offset, lastCount));
						}
						recordCallback.onRecords(data);
					}
				}
					break;
				case 16656: {
					if (responseCallback != null) {
						Messages.DataBlock dataBlock = new Messages.DataBlock(
								payload, 0);
						responseCallback.onDataBlock(dataBlock);
						responseCallback = null;
					}
				}
					break;
				case 16688: {
					if (dataCallback != null) {
						ArrayList<Messages.AlarmSetting> list = new ArrayList<Messages.AlarmSetting>();
						for (int i = 0; i < payload.length; i += Messages.AlarmSetting
								.getSize()) {
							Messages.AlarmSetting setting = new Messages.AlarmSetting(
									payload, i);
							list.add(setting);
						}
						dataCallback.onAlarms(list);
						dataCallback = null;
					}
				}
					break;
				case 16689: {
					if (listCallback != null) {
						ArrayList<Messages.ProfileInfo> profiles = new ArrayList<Messages.ProfileInfo>();
						for (int i = 0; i < msg.arg1
								&& fitsEntry(payload, i,
										Messages.ProfileInfo.getSize()); i++) {
							profiles.add(new Messages.ProfileInfo(payload, i
									* Messages.ProfileInfo.getSize()));
						}
						listCallback.onProfiles(profiles);
						listCallback = null;
					}
				}
					break;
				case 16672: {
					if (statusCallback != null) {
						ArrayList<Messages.CounterInfo> data = new ArrayList<Messages.CounterInfo>();
						for (int i = 0; i < payload.length; i += Messages.CounterInfo
								.getSize()) {
							Messages.CounterInfo counterInfo = new Messages.CounterInfo(
									payload, i);
							data.add(counterInfo);
						}
						statusCallback.onCounters(data);
						statusCallback = null;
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
		return ((long) index + 1) * entrySize <= payload.length;
	}

	/**
	 * Decides if a message should be handled on the main thread; the others
	 * are handled on the worker thread.
	 */
	private boolean isHandledOnMain(int what) {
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

	public void requestReset() {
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
		dispatch(21248, 4, 0,
				commandFrame.getData());
	}

	public void sendConfigFrame(Messages.ConfigFrame captureFrame) {
		sendCommand(21248, 3,
				captureFrame.getData());
	}

	public void sendShortFrame(Messages.ShortFrame captureSlice) {
		sendCommand(21248, 0,
				captureSlice.toBytes());
	}

	public void requestData(Messages.AlarmListener tasReceiver) {
		dataCallback = tasReceiver;
		sendSimple(20784);
	}

	public void sendFlag(int setFlags) {
		sendCommand(21248, 1,
				setFlags);
	}

	/**
	 * @param state
	 *            Sent as 1 when true, 0 otherwise
	 * @param setting
	 *            Optional; no payload is sent when null
	 */
	public void setAlarm(int alarmIndex, boolean state,
			Messages.AlarmSetting setting) {
		dispatch(21296, alarmIndex, state ? 1 : 0, setting == null ? null
				: setting.toBytes());
	}

	public void sendSetting(int command) {
		sendCommand(21265, command);
	}

	public void sendBytes(byte[] initiationSequence) {
		sendCommand(21266, initiationSequence);
	}

	/**
	 * Transport listener. Messages handled on the main thread are posted to
	 * the main queue, the rest are handled right away.
	 */
	@Override
	public void onClientMessage(int what, int arg1, int arg2, byte[] payload) {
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
			if (entryCallback != null) {
				ArrayList<Messages.DeviceInfo> list = new ArrayList<Messages.DeviceInfo>();
				for (int i = 0; i < arg1
						&& fitsEntry(payload, i, Messages.DeviceInfo.getSize()); i++) {
					list.add(new Messages.DeviceInfo(payload, i
							* Messages.DeviceInfo.getSize()));
				}
				entryCallback.onDeviceInfo(list);
				entryCallback = null;
			}
		}
			break;
		case 16642: {
			if (commandListener != null) {
				lastCount = arg1;
				commandListener.onMessage(what, arg1, arg2, payload);
			}
		}
			break;
		default: {
			Log.w("BluzClient", "invalid command in non main thread:" + what);
		}
			break;
		}
	}

	public void requestCommands(Messages.MessageListener globalListener) {
		commandListener = globalListener;
		sendSimple(20738);
	}

	public void requestEntries(Messages.DeviceInfoListener dataReceiver) {
		entryCallback = dataReceiver;
		sendSimple(20739);
	}

	public void requestEntriesAgain(Messages.DeviceInfoListener dataReceiver) {
		entryCallback = dataReceiver;
		sendCommand(20786, -1);
	}

	public void requestSimple(Messages.RawDataListener dataReceiver) {
		this.simpleCallback = dataReceiver;
		sendSimple(20753);
	}

	public void requestResponse(Messages.DataBlockListener packetCallback) {
		this.responseCallback = packetCallback;
		sendSimple(20752);
	}

	public void requestStatus(Messages.CounterListener statusReceiver) {
		statusCallback = statusReceiver;
		sendSimple(20768);
	}

	public void requestList(Messages.ProfileListener listReceiver) {
		listCallback = listReceiver;
		sendSimple(20785);
	}

	public void requestPackets(Messages.ResponseListener packetCallback) {
		this.packetCallback = packetCallback;
		sendSimple(20736);
	}

	/**
	 * Receives the main-thread messages that have no dedicated callback.
	 */
	public void setFallbackListener(Messages.MessageListener callback) {
		fallbackListener = callback;
	}

	public void enableLog(boolean enabled) {
		worker.setStreaming(enabled);
	}

	public void requestPause() {
		sendSimple(17196);
	}

	public void requestPlay() {
		sendCommand(21249, 0);
	}

	public void requestStop() {
		sendSimple(17197);
	}

	public void requestStart() {
		sendSimple(17187);
	}

	public void requestNext() {
		sendSimple(17188);
	}

	public void requestPrevious() {
		sendSimple(17191);
	}

	public void requestMute() {
		sendSimple(17163);
	}

	public void requestUnmute() {
		sendSimple(17164);
	}

	public void requestClose() {
		sendSimple(17165);
	}

	public void setRepeat(int mode) {
		sendCommand(21248,
				2, mode);
	}

	public void setVolume(int volume) {
		sendCommand(21250,
				0, volume);
	}

	public void setLanguage(int language) {
		sendCommand(21250,
				1, language);
	}

	public void setEq(int eq) {
		sendCommand(21264,
				0, eq);
	}

	public void setSource(int source) {
		sendCommand(21297, source);
	}

	public void setBrightness(int brightness) {
		sendCommand(21281, brightness);
	}

	public void setTime(int time) {
		sendCommand(21280, time);
	}

	public void requestInfo() {
		sendSimple(17166);
	}

	public void requestSync() {
		sendSimple(17163);
	}
}
