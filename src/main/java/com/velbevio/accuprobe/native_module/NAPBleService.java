/*
 * Runs as an Android started service that keeps one Bluetooth LE link to a probe device chosen by
 * MAC address, decodes its temperature and battery notifications, and writes alert settings back
 * to it. Other components drive it through the static helpers, which send action intents to
 * onStartCommand, and hear from it through three broadcast actions. After a connect, the GATT
 * callback discovers services, picks the hardware generation from which characteristic exists,
 * then queues a read, a notification enable and a state write. All GATT operations pass through a
 * queue that runs one at a time: the completion callback starts the next one, and failed ones are
 * retried with growing delays. Parsed readings go on the main thread into a four-slot list, which
 * a 5-second timer rebroadcasts when it has changed.
 */
package com.velbevio.accuprobe.native_module;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.velbevio.accuprobe.R;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithValuesAndTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPTempTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class NAPBleService extends Service {
    private static final String TAG = "NAPBleService";

    /**
     * Broadcast actions sent by this service: TEMPERATURE_EVENT carries the four-slot list under
     * "data" and a "broadcast" flag, BLUETOOTH_EVENT a "bleState" string, and BATTERY_EVENT the
     * "mac" and "batteryLevel" extras.
     */
    public static final String BLUETOOTH_EVENT = "com.accuprobe.BLUETOOTH_EVENT";
    public static final String TEMPERATURE_EVENT = "com.accuprobe.TEMPERATURE_EVENT";
    public static final String BATTERY_EVENT = "com.accuprobe.BATTERY_EVENT";

    /**
     * Client characteristic configuration descriptor; the set-notify command writes the
     * enable-notification value to it.
     */
    private static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The device must expose this service with CHARACTERISTIC_UUID under it, or
     * onServicesDiscovered disconnects. That characteristic is read and notified for readings,
     * while state writes go to the V1 or V2 characteristic, and the presence of V2 is what marks a
     * device as generation 2.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID_V1 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID_V2 = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");

    /**
     * Framing bytes for the 10-byte generation-1 write frame; P0 to P3 are put in the first
     * payload byte for probe index 0 to 3.
     */
    private static final byte V1_WRITE_HEADER0 = (byte) 0xAB, V1_WRITE_HEADER1 = (byte) 0xAA;
    private static final byte V1_WRITE_END = (byte) 0x55;
    private static final byte V1_WRITE_P0 = (byte) 0x56, V1_WRITE_P1 = (byte) 0x57,V1_WRITE_P2 = (byte) 0x58,V1_WRITE_P3 = (byte) 0x59;

    /**
     * Only incoming values that begin with these two bytes are parsed, on either hardware
     * generation.
     */
    private static final byte V1_READ_HEADER0 = (byte) 0xAB, V1_READ_HEADER1 = (byte) 0xBB;

    /**
     * Framing and field values for the single 14-byte generation-2 write frame built in
     * sendStateUpdateToHardwareV2.
     */
    private static final byte V2_WRITE_CMD_FLAG = (byte) 0xAB;
    private static final byte V2_WRITE_CMD_GROUP = (byte) 0xBC;
    private static final byte V2_WRITE_END0 = (byte) 0x55;
    private static final byte V2_WRITE_END1 = (byte) 0xAA;
    private static final byte V2_WRITE_TEMP_C = (byte) 0x01;
    private static final byte V2_WRITE_TEMP_F = (byte) 0x00;
    private static final byte V2_WRITE_TIMER_ON = (byte) 0x0F;
    private static final byte V2_WRITE_TIMER_OFF = (byte) 0x00;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String mac;

    /**
     * Pending GATT operations. The head stays in the queue while it runs and is removed only in
     * completedCommand, so a failed head can be rerun. Access goes through the service monitor
     * because GATT callbacks may arrive on another thread.
     */
    private final Queue<Runnable> commandQueue = new LinkedList<>();
    /**
     * handler runs the broadcast timer, reconnect attempts and parsing; bleHandler delays queued
     * commands. Both post to the main looper, so their runnables never run at the same time.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler bleHandler = new Handler(Looper.getMainLooper());

    /**
     * Last state reported by the GATT callback; onStartCommand checks it to decide whether a
     * connect request must first drop an existing link.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * A command is attempted at most MAX_RETRIES + 1 times. retryAfter holds one delay per attempt
     * and is indexed by retryCount from 0 to 4, so it needs MAX_RETRIES + 1 entries.
     */
    private final static int MAX_RETRIES = 4;
    private static final long[] retryAfter = new long[]{200, 200, 300, 500, 700};

    /**
     * One slot per probe, null when that probe gives no valid reading; setProbeTemperature stores
     * values in Celsius. disconnect replaces the list with a new one rather than clearing it.
     */
    private ArrayList<Double> probeTemperatures = new ArrayList<>(Arrays.asList(null, null, null, null));
    /**
     * Set on every parsed reading and cleared by updateRunnable, so unchanged data is not
     * rebroadcast every cycle.
     */
    private boolean hasChangedTemperatureSinceLastBroadcast = false;

    private boolean isCommandQueueBusy = false;
    private int retryCount = 0;

    /**
     * Set in onServicesDiscovered; it selects the temperature offset, the minimum valid
     * temperature, battery handling and the state-write format.
     */
    private int accuprobeHardwareVersion = 1; // default to v1

    @Override
    public void onCreate() {
        super.onCreate();
        NAPUtils.debugLog(TAG, "onCreate");
        // Without a BluetoothManager the adapter stays null, so connect returns at once.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager == null) {
            Toast.makeText(this, "BLE not supported - BluetoothManager", Toast.LENGTH_SHORT).show();
            return;
        }
        bluetoothAdapter = manager.getAdapter();

        // Starts the self-reposting broadcast cycle, which onDestroy cancels.
        startBroadcastingUpdates();

        // Lets the service reconnect when the adapter is switched back on; onDestroy unregisters
        // it.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onDestroy(){
        handler.removeCallbacks(updateRunnable);
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away drops the link as a requested disconnect and ends the service, so
        // no reconnect is attempted.
        disconnect(bluetoothGatt);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void startBroadcastingUpdates() {
        // Fixed period in milliseconds between checks for changed temperatures.
        int postEvery = 5000;
        handler.postDelayed(updateRunnable, postEvery);
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends only when a reading arrived since the last send, then clears the flag.
            if (hasChangedTemperatureSinceLastBroadcast){
                broadcastTemperatures(false);
                hasChangedTemperatureSinceLastBroadcast = false;
            }
            // Reposts itself, so the cycle keeps running until onDestroy removes it.
            startBroadcastingUpdates();
        }
    };

    /**
     * forceMostRecentValues reaches receivers as the "broadcast" extra. It is true for a
     * disconnect and for a probe appearing or disappearing, and false for the periodic send.
     */
    private void broadcastTemperatures(boolean forceMostRecentValues) {
        Intent intent = new Intent(TEMPERATURE_EVENT);
        intent.putExtra("data", probeTemperatures);
        intent.putExtra("broadcast", forceMostRecentValues);
        sendBroadcast(intent);
    }

    private void broadcastBluetoothEvent(String state) {
        Intent intent = new Intent(BLUETOOTH_EVENT);
        intent.putExtra("bleState", state);
        sendBroadcast(intent);
    }

    /**
     * A level of -1 is sent for generation-1 devices, which give no battery reading.
     */
    private void broadcastBatteryEvent(int battery) {
        Intent intent = new Intent(BATTERY_EVENT);
        intent.putExtra("mac", mac);
        intent.putExtra("batteryLevel", battery);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        NAPUtils.debugLog(TAG, "onStartCommand: " + (intent != null ? intent.getAction() : "no-action"));
        // The action strings come from the static helpers below. A null intent, which START_STICKY
        // can deliver when the system restarts the service, falls through every branch.
        if (intent != null && "connect".equals(intent.getAction())) {
            String mac = intent.getStringExtra("mac");
            // When disconnected, the new address is remembered and connected. Otherwise a
            // different address first drops the current link, and the same address is ignored, so
            // a repeated connect does not open a second client.
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                this.mac = mac;
                connect(mac);
            } else {
                // already connecting/connected
                if (!mac.equals(this.mac)) {
                    // disconnect clears mac and marks the drop as requested, so its callback
                    // closes the old client instead of reconnecting; mac is then set again for the
                    // new device.
                    disconnect(bluetoothGatt);
                    this.mac = mac;
                    connect(mac);
                }
            }
        } else if (intent != null && "disconnect".equals(intent.getAction())) {
            disconnect(bluetoothGatt);
            stopSelf();
        } else if (intent != null && "requestStateEvent".equals(intent.getAction())) {
            // Replays the current state for a listener that subscribed after the last change.
            broadcastBluetoothEvent(bluetoothStateToString(connectionState));
        } else if (intent != null && "requestSendStateUpdateToHardware".equals(intent.getAction())) {
            sendStateUpdateToHardware();
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: callers use the action intents, not binding.
        return null;
    }

    @SuppressLint("MissingPermission")
    private void connect(String mac) {
        if (bluetoothAdapter == null) return;

        // getRemoteDevice builds a device object from the address without scanning.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        if (device == null) return;

        // A client left while disconnected (out of range, dropped, or the adapter was off) would
        // keep auto-connecting, so it is closed. A connected one is closed by its disconnect
        // callback.
        if (bluetoothGatt != null && connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            bluetoothGatt.close();
        }

        // autoConnect is true, so the platform waits for the device to come in range instead of
        // trying once; the client is kept in bluetoothGatt for the queue and the reconnect timer.
        bluetoothGatt = device.connectGatt(this, true, gattCallback);
    }

    @SuppressLint("MissingPermission")
    private void disconnect(BluetoothGatt gatt) {
        // The flag tells the disconnected callback to close the client instead of scheduling a
        // reconnect. Clearing mac makes isOurDevice false, so later callbacks from the old link
        // are ignored, and it stops the adapter receiver from reconnecting.
        requestedDisconnect = true;
        mac = null;
        // Resets all four slots and broadcasts them at once, so listeners stop showing readings.
        probeTemperatures = new ArrayList<>(Arrays.asList(null, null, null, null));
        broadcastTemperatures(true);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    // connection
    private boolean requestedDisconnect = false;
    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            NAPUtils.debugLog(TAG, "New state: " + newState);
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    setConnectionState(BluetoothProfile.STATE_CONNECTED);
                    // Services are discovered only for the device currently asked for, so a late
                    // connect from a replaced address goes no further.
                    if (isOurDevice(gatt))
                        gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    setConnectionState(BluetoothProfile.STATE_CONNECTING);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The disconnection alert is shown on every drop, requested or not.
                    notifyDisconnected();
                    setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                    // A command pending on the dropped link gets no callback, so the queue starts
                    // afresh.
                    synchronized (NAPBleService.this) {
                        commandQueue.clear();
                        isCommandQueueBusy = false;
                        retryCount = 0;
                    }
                    // An unrequested drop retries on the same BluetoothGatt after 2 seconds. A
                    // requested one closes that client and resets the flag, so the next unplanned
                    // drop reconnects again.
                    if (!requestedDisconnect){
                        // attempt reconnect
                        handler.postDelayed(new Runnable() {
                            @SuppressLint("MissingPermission")
                            @Override
                            public void run() {
                                // Uses the current bluetoothGatt field, which by then may be a
                                // different client from the one that dropped.
                                if (bluetoothGatt != null) {
                                    bluetoothGatt.connect();
                                }
                            }
                        }, 2_000);
                    } else {
                        gatt.close();
                        requestedDisconnect = false;
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            NAPUtils.debugLog(TAG, "onServicesDiscovered");
            // Callbacks from any device other than the remembered one are ignored.
            if (isOurDevice(gatt)) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service == null) {
                    disconnect(gatt);
                    return;
                }

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                if (characteristic == null) {
                    disconnect(gatt);
                    return;
                }

                // Whether the generation-2 write characteristic exists is the only test of
                // hardware generation.
                if (service.getCharacteristic(CHARACTERISTIC_UUID_V2) != null) {
                    accuprobeHardwareVersion = 2;
                } else {
                    broadcastBatteryEvent(-1); // v1 doesn't provide battery info
                    accuprobeHardwareVersion = 1;
                }


                // Enables notifications locally; the device starts sending only after the queued
                // set-notify command writes the configuration descriptor.
                gatt.setCharacteristicNotification(characteristic, true);
                // Queued in this order: a read that gives a first value at once, then the
                // descriptor write, then the state write. The queue runs them one at a time
                // because Android accepts only one outstanding GATT operation per connection.
                enqueueReadCharacteristic(characteristic);
                enqueueSetNotify(characteristic);

                sendStateUpdateToHardware();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            NAPUtils.debugLog(TAG, "onCharacteristicRead:" + characteristic.getUuid() + " - " + isSuccess(status));

            // A failed read is retried by leaving it at the queue head.
            if (!isSuccess(status)){
                completedCommand(false);
                return;
            }

            // A read value goes through the same parsing path as notifications.
            if (CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && isOurDevice(gatt)) {
                onMainCharacteristic(characteristic);
            }

            completedCommand(true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            NAPUtils.debugLog(TAG, "onCharacteristicChanged:" + characteristic.getUuid());
            // Notifications are not queued commands, so they do not call completedCommand.
            if (CHARACTERISTIC_UUID.equals(characteristic.getUuid()) && isOurDevice(gatt)) {
                onMainCharacteristic(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            NAPUtils.debugLog(TAG, "onDescriptorWrite: " + isSuccess(status));
            // Descriptor and characteristic writes end their queued command here; a failed status
            // leads to a retry.
            completedCommand(isSuccess(status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            NAPUtils.debugLog(TAG, "onCharacteristicWrite: " + isSuccess(status) + " " + NAPUtils.bytesToHex(characteristic.getValue()));
            completedCommand(isSuccess(status));
        }
    };


    private void setConnectionState(int state) {
        // Every transition is also broadcast, so listeners can track the state without asking.
        connectionState = state;
        broadcastBluetoothEvent(bluetoothStateToString(state));
    }

    private boolean isOurDevice(BluetoothGatt gatt) {
        // Compares the client's device address with mac; the result is false whenever mac is null,
        // as it is after disconnect.
        return gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null && gatt.getDevice().getAddress().equals(mac);
    }

    /**
     * Scans the targets in order and stops at the first main or range target: a main target gives
     * temp1, a range target gives temp2. Example: a range target with temp2 70 listed before a
     * main target with temp1 60 gives 70. A null list or no match gives null.
     */
    private Double getAlertTemperature(List<NAPTempTarget> tempTargets){
        if (tempTargets != null) {
            for (int i = 0; i < tempTargets.size(); i++) {
                NAPTempTarget tempTarget = tempTargets.get(i);
                if (tempTarget.isMainTarget) {
                    return tempTarget.temp1;
                } else if (tempTarget.isRange()) {
                    return tempTarget.temp2;
                }
            }
        }
        return null;
    }

    private void sendStateUpdateToHardwareV1(){
        // Loads the probes asynchronously, then builds one 10-byte frame per probe and queues each
        // as a separate write to the V1 characteristic.
        NAPPersistence.getProbesWithValuesAndTargets(new NAPCallback<List<NAPProbeWithValuesAndTargets>>() {
            @Override
            public void invoke(List<NAPProbeWithValuesAndTargets> probesWithTargets) {
                for (int i=0;i<probesWithTargets.size();i++) {
                    List<NAPTempTarget> tempTargets = probesWithTargets.get(i).tempTargets;

                    byte[] payload = new byte[6];
                    byte p = 0;
                    // Only the first four probes have a selector byte; any further probe is
                    // skipped.
                    switch (i){
                        case 0: p = V1_WRITE_P0; break;
                        case 1: p = V1_WRITE_P1; break;
                        case 2: p = V1_WRITE_P2; break;
                        case 3: p = V1_WRITE_P3; break;
                        default: continue;
                    }
                    payload[0] = p;
                    Double alertTemp = getAlertTemperature(tempTargets);
                    // Used as is when no alert temperature is set; otherwise only its first two
                    // bytes are replaced and the last two are kept.
                    byte[] temp = {(byte)0xE8, (byte)0x03, 0x50, 0x00}; // default alert temperature
                    if (alertTemp != null){
                        byte[] alertTempBytes = NAPUtils.getTempBytesFromCelsius(alertTemp, 1);
                        temp[0] = alertTempBytes[0];
                        temp[1] = alertTempBytes[1];
                    }
                    payload[1] = temp[0];
                    payload[2] = temp[1];
                    payload[3] = temp[2];
                    payload[4] = temp[3];
                    // The check byte is 7 XORed with payload bytes 0 to 4; payload[5] is still
                    // zero at this point, so including it changes nothing.
                    payload[5] = (byte) (7 ^ payload[0] ^ payload[1] ^ payload[2] ^ payload[3] ^ payload[4] ^ payload[5]);

                    // Frame layout: two header bytes, a fixed 0x07 byte, the six payload bytes,
                    // then the end byte.
                    byte[] stateUpdate = new byte[10];
                    stateUpdate[0] = V1_WRITE_HEADER0;
                    stateUpdate[1] = V1_WRITE_HEADER1;
                    stateUpdate[2] = (byte) 0x07;
                    stateUpdate[3] = payload[0];
                    stateUpdate[4] = payload[1];
                    stateUpdate[5] = payload[2];
                    stateUpdate[6] = payload[3];
                    stateUpdate[7] = payload[4];
                    stateUpdate[8] = payload[5];
                    stateUpdate[9] = V1_WRITE_END;

                    NAPUtils.debugLog(TAG, "About to send: " + NAPUtils.bytesToHex(stateUpdate));

                    // A missing service or characteristic returns from the whole callback, so no
                    // later probe is sent either.
                    if (bluetoothGatt != null) {
                        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
                        if (service == null) return;
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID_V1);
                        if (characteristic == null) return;

                        enqueueWriteCharacteristic(characteristic, stateUpdate);
                    }
                }
            }
        });
    }

    private void sendStateUpdateToHardwareV2(){
        NAPPersistence.getProbesWithValuesAndTargets(new NAPCallback<List<NAPProbeWithValuesAndTargets>>() {
            @Override
            public void invoke(List<NAPProbeWithValuesAndTargets> probesWithTargets) {
                // The unit and timer flags are read from settings when the probes have loaded, not
                // when the update was requested.
                byte tempUnit = NAPSettings.isMetric(NAPBleService.this) ? V2_WRITE_TEMP_C : V2_WRITE_TEMP_F;
                boolean anyTimerRunning = NAPSettings.isAnyTimerRunning(NAPBleService.this);

                // Probe i owns bytes 2i and 2i+1; a probe without an alert target keeps zeros.
                byte[] payload = new byte[8]; // (max 4 probes -> 2 byte temp each = 8 bytes)
                for (int i=0;i<payload.length;i++){
                    payload[i] = 0x00; // All set to zero except for the ones you want to set
                }

                for (int i=0;i<probesWithTargets.size();i++) {
                    List<NAPTempTarget> tempTargets = probesWithTargets.get(i).tempTargets;
                    Double alertTemp = getAlertTemperature(tempTargets);
                    if (alertTemp != null){
                        byte[] temp = NAPUtils.getTempBytesFromCelsius(alertTemp, 2);
                        payload[i*2] = temp[0];
                        payload[(i*2)+1] = temp[1];
                    }
                }

                // Frame layout: flag, group, unit byte, eight payload bytes, timer byte, then two
                // end bytes, sent as a single write.
                byte[] stateUpdate = new byte[14];
                stateUpdate[0] = V2_WRITE_CMD_FLAG;
                stateUpdate[1] = V2_WRITE_CMD_GROUP;
                stateUpdate[2] = tempUnit;
                stateUpdate[3] = payload[0];
                stateUpdate[4] = payload[1];
                stateUpdate[5] = payload[2];
                stateUpdate[6] = payload[3];
                stateUpdate[7] = payload[4];
                stateUpdate[8] = payload[5];
                stateUpdate[9] = payload[6];
                stateUpdate[10] = payload[7];
                stateUpdate[11] = anyTimerRunning ? V2_WRITE_TIMER_ON : V2_WRITE_TIMER_OFF;
                stateUpdate[12] = V2_WRITE_END0;
                stateUpdate[13] = V2_WRITE_END1;

                if (bluetoothGatt != null) {
                    BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
                    if (service == null) return;

                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID_V2);
                    if (characteristic == null) return;

                    enqueueWriteCharacteristic(characteristic, stateUpdate);
                }
            }
        });
    }

    private void sendStateUpdateToHardware() {
        // Uses whatever version the last service discovery set, which is generation 1 before any
        // connection.
        if (accuprobeHardwareVersion > 1){
            sendStateUpdateToHardwareV2();
        } else {
            sendStateUpdateToHardwareV1();
        }
    }

    // Task Queue: queue for read/write/notify commands
    private synchronized void completedCommand(boolean success) {
        // Called from the GATT callbacks, or directly when a command fails to start.
        isCommandQueueBusy = false;

        NAPUtils.debugLog(TAG, "completedCommand. success: " + success);
        // On failure the head stays queued and retryCount raises the next delay, so attempts wait
        // 200, 200, 300, 500 and 700 ms. After the fifth failure retryCount is 4, the command is
        // dropped and the count resets, as it also does after any success.
        if (!success && retryCount < MAX_RETRIES) {
            retryCount++;
        } else {
            commandQueue.poll();
            retryCount = 0;
        }
        runNextCommand();
    }

    private synchronized void runNextCommand() {
        // Only one command runs at a time; completedCommand clears the busy flag.
        if (isCommandQueueBusy) return;

        // Without a client nothing can run, so pending commands are dropped.
        if (bluetoothGatt == null) {
            NAPUtils.debugLog(TAG, "runNextCommand: bluetoothGatt == null");
            commandQueue.clear();
            isCommandQueueBusy = false;
            return;
        }

        // Execute the next command in the queue
        if (commandQueue.size() > 0) {
            // The command is peeked, not removed, so completedCommand can retry it.
            final Runnable bluetoothCommand = commandQueue.peek();
            isCommandQueueBusy = true;

            // Every command, including a first attempt, waits for the delay that matches the
            // current retry count before it runs on the main looper.
            bleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        bluetoothCommand.run();
                    } catch (Exception ex) {
                        NAPUtils.debugLog(TAG, "Error running ble command: " + ex.toString());
                    }
                }
            }, retryAfter[retryCount]);
        }
    }

    private void onMainCharacteristic(BluetoothGattCharacteristic characteristic){
        // Values shorter than 6 bytes are dropped because parseData reads up to index 5.
        if (characteristic.getValue() == null || characteristic.getValue().length < 6) {
            NAPUtils.debugLog(TAG, "onMainCharacteristic: payload too short");
            return;
        }
        // Copied because the characteristic's value can be replaced by the next notification
        // before the posted parse runs.
        final byte[] copiedPayload = new byte[characteristic.getValue().length];
        System.arraycopy(characteristic.getValue(), 0, copiedPayload, 0, characteristic.getValue().length);
        if (copiedPayload[0] == V1_READ_HEADER0 && copiedPayload[1] == V1_READ_HEADER1) {
            // Parsing runs on the main looper, so the temperature list changes only on the thread
            // that also broadcasts it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    parseData(copiedPayload);
                }
            });
        }
    }

    private void parseData(final byte[] payload){
        double temperatureOffset = accuprobeHardwareVersion > 1 ? 0 : -54; // v1 values carry an offset of 54
        // Byte 4 is the low byte and byte 5 the signed high byte. Example: 0x2C and 0x01 give 300,
        // which the generation-1 offset turns into 246 before setProbeTemperature converts it.
        double currentTemp = (payload[5] << 8 | payload[4] & 0xff) + temperatureOffset;
        // Byte 3 selects probe slot 0 to 3 or, on generation 2, a battery report whose level is
        // byte 4; any other value is ignored.
        switch (payload[3]){
            case (byte)0xE6: setProbeTemperature(0, currentTemp); break;
            case (byte)0xE7: setProbeTemperature(1, currentTemp); break;
            case (byte)0xE8: setProbeTemperature(2, currentTemp); break;
            case (byte)0xE9: setProbeTemperature(3, currentTemp); break;
            case (byte)0xEA:
                if (accuprobeHardwareVersion > 1) {
                    broadcastBatteryEvent(payload[4]);
                }
                break;
        }
    }

    public void setProbeTemperature(int probeIndex, Double temperature){
        // probeIndex must be 0 to 3, the size of the list.
        Double previousTemperature = this.probeTemperatures.get(probeIndex);

        if (temperature != null){
            // the hardware sends the temperature in fahrenheit, make sure we store celsius in the database
            temperature = NAPUtils.fToC(temperature);
            // Both bounds are exclusive: on generation 2 a result of exactly 0 counts as no probe,
            // on generation 1 exactly -40, and 5000 on both.
            double minTemperatureAllowed = accuprobeHardwareVersion > 1 ? 0 : -40;
            if (temperature > minTemperatureAllowed && temperature < 5000) { // out-of-range reads are treated as no probe
                this.probeTemperatures.set(probeIndex, temperature);
            } else {
                this.probeTemperatures.set(probeIndex, null);
            }
        } else {
            this.probeTemperatures.set(probeIndex, null);
        }

        Double currentTemperature = this.probeTemperatures.get(probeIndex);
        // A forced broadcast happens at once only when a slot switches between null and a value;
        // other changes wait for the 5-second cycle, which the flag below triggers.
        if ((previousTemperature == null && currentTemperature != null) || (previousTemperature != null && currentTemperature == null)){
            // the connection state has changed, trigger a broadcast
            NAPUtils.debugLog(TAG, "Connection state has changed for probe index " + probeIndex);
            broadcastTemperatures(true);
        }
        hasChangedTemperatureSinceLastBroadcast = true;
    }

    /**
     * Each static helper sends an action intent to onStartCommand, which starts the service first
     * if it is not running.
     */
    public static void connect(Context context, String mac) {
        Intent intent = new Intent(context, NAPBleService.class);
        intent.setAction("connect");
        intent.putExtra("mac", mac);
        context.startService(intent);
    }

    public static void disconnect(Context context) {
        Intent intent = new Intent(context, NAPBleService.class);
        intent.setAction("disconnect");
        context.startService(intent);
    }

    public static void requestStateEvent(Context context) {
        Intent intent = new Intent(context, NAPBleService.class);
        intent.setAction("requestStateEvent");
        context.startService(intent);
    }

    public static void requestSendStateUpdateToHardware(Context context) {
        Intent intent = new Intent(context, NAPBleService.class);
        intent.setAction("requestSendStateUpdateToHardware");
        context.startService(intent);
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean enqueueReadCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            NAPUtils.debugLog(TAG, "enqueueReadCharacteristic: bluetoothGatt == null");
            return false;
        }

        if (characteristic == null) {
            NAPUtils.debugLog(TAG, "enqueueReadCharacteristic: characteristic is null");
            return false;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            NAPUtils.debugLog(TAG, "enqueueReadCharacteristic: characteristic is not readable");
            return false;
        }

        boolean result = commandQueue.add(new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt == null || !bluetoothGatt.readCharacteristic(characteristic)) {
                    NAPUtils.debugLog(TAG, "enqueueReadCharacteristic: failed, uuid: " + characteristic.getUuid());
                    completedCommand(false);
                } else {
                    NAPUtils.debugLog(TAG, "enqueueReadCharacteristic: reading! uuid: " + characteristic.getUuid());
                }
            }
        });

        if (result) {
            runNextCommand();
        } else {
            NAPUtils.debugLog(TAG, "enqueueReadCharacteristic: could not enqueue, uuid: " + characteristic.getUuid());
        }

        return result;
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean enqueueWriteCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (bluetoothGatt == null) {
            NAPUtils.debugLog(TAG, "enqueueWriteCharacteristic: bluetoothGatt == null");
            return false;
        }
        if (characteristic == null) {
            NAPUtils.debugLog(TAG, "enqueueWriteCharacteristic: characteristic == null");
            return false;
        }

        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
            NAPUtils.debugLog(TAG, "enqueueWriteCharacteristic: characteristic cannot be written to");
            return false;
        }

        boolean result = commandQueue.add(new Runnable() {
            @Override
            public void run() {
                // The value is set just before the write runs, not when it is queued, because
                // other queued writes to the same characteristic object would overwrite it in the
                // meantime.
                characteristic.setValue(value);
                // Asks for a write with response, whose result arrives in onCharacteristicWrite
                // and frees the queue.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (bluetoothGatt == null || !bluetoothGatt.writeCharacteristic(characteristic)) {
                    NAPUtils.debugLog(TAG, "enqueueWriteCharacteristic: failed: uuid: " + characteristic.getUuid());
                    completedCommand(false);
                } else {
                    NAPUtils.debugLog(TAG, "enqueueWriteCharacteristic: success! uuid: " + characteristic.getUuid());
                }
            }
        });

        if (result) {
            runNextCommand();
        } else {
            NAPUtils.debugLog(TAG, "enqueueWriteCharacteristic: could not enqueue, uuid: " + characteristic.getUuid());
        }

        return result;
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean enqueueSetNotify(final BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null) {
            NAPUtils.debugLog(TAG, "enqueueSetNotify: bluetoothGatt == null");
            return false;
        }
        if (characteristic == null) {
            NAPUtils.debugLog(TAG, "enqueueSetNotify: characteristic == null");
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            NAPUtils.debugLog(TAG, "enqueueSetNotify: characteristic not notifiable, uuid: " + characteristic.getUuid());
            return false;
        }

        boolean result = commandQueue.add(new Runnable() {
            @Override
            public void run() {
                // onDescriptorWrite completes this command; a missing descriptor counts as a
                // failure and is retried like one.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (bluetoothGatt == null || !bluetoothGatt.writeDescriptor(descriptor)) {
                        NAPUtils.debugLog(TAG, "enqueueSetNotify: failed, uuid: " + characteristic.getUuid());
                        completedCommand(false);
                    } else {
                        NAPUtils.debugLog(TAG, "enqueueSetNotify: success! uuid: " + characteristic.getUuid());
                    }
                } else {
                    NAPUtils.debugLog(TAG, "enqueueSetNotify: failed, descriptor == null, uuid: " + characteristic.getUuid());
                    completedCommand(false);
                }
            }
        });

        if (result) {
            runNextCommand();
        } else {
            NAPUtils.debugLog(TAG, "enqueueSetNotify: could not enqueue, uuid: " + characteristic.getUuid());
        }

        return result;
    }

    public void notifyDisconnected() {
        // Shows the configured disconnection message as an alert titled with the app name.
        String message = NAPSettings.getDisconnectionMessage(this);
        NAPNotifier.showAlert(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name), message, false, -1);
    }

    private String bluetoothStateToString(int state) {
        // Any unknown state maps to "disconnected".
        switch (state){
            case BluetoothProfile.STATE_CONNECTED: return "connected";
            case BluetoothProfile.STATE_DISCONNECTED: return "disconnected";
            case BluetoothProfile.STATE_CONNECTING: return "connecting";
            case BluetoothProfile.STATE_DISCONNECTING: return "disconnecting";
        }
        return "disconnected";
    }

    private boolean isSuccess(int status){
        return status == BluetoothGatt.GATT_SUCCESS;
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATE_ON acts. A mac cleared by a requested disconnect means no reconnect, and
            // connect first closes a client that was left disconnected.
            int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch(extra) {
                case BluetoothAdapter.STATE_ON: {
                    if (mac != null) {
                        connect(mac);
                    }
                }
            }
        }
    };
}
