/*
 * Exposes probe, Bluetooth, settings, sound and alert operations to React Native JavaScript,
 * backed by NAPPersistence, NAPSettings, NAPNotifier and NAPBleService. The constructor registers
 * three broadcast receivers. Temperature events are stored, checked for alerts and, when flagged,
 * pushed to JavaScript as device_state_change. Bluetooth events update the cached bleState and
 * emit ble_state_change, and battery events are stored. Most methods resolve with a success flag
 * plus freshly read probes, settings or state, so JavaScript need not refetch. Temp target and
 * boolean setting changes schedule a debounced state push to the hardware, and invalidate
 * unregisters the receivers.
 */
package com.velbevio.accuprobe.native_module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;

public class NAPModule extends ReactContextBaseJavaModule {

    private final static String TAG = "NAPModule";

    /**
     * Kept per module instance, so the first getState after a reload repeats the probe creation
     * and the state request.
     */
    private boolean hasCreatedProbes = false;
    private final static int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Last state reported by the service. It starts as disconnected and is included in every
     * createState map.
     */
    private String bleState = "disconnected";
    /**
     * Holds the promise of a pending enable-Bluetooth request until onActivityResult resolves it.
     */
    private Promise requestBluetoothOnPromise;
    private final NAPSoundPlayer soundPlayer = new NAPSoundPlayer();
    /**
     * Used only for the debounced hardware update, which is what lets
     * postRequestSendStateUpdateToHardware clear all of its messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every receiver registered by this instance, kept so that invalidate can unregister them.
     */
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    private final Runnable sendStateUpdateToHardwareRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the send when no context is available.
            if (getReactApplicationContext() != null) {
                NAPBleService.requestSendStateUpdateToHardware(getReactApplicationContext());
            }
        }
    };

    public NAPModule(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Results for other request codes are ignored. The promise is cleared after
                // resolving, so a later result cannot resolve it a second time.
                if (requestCode == REQUEST_ENABLE_BLUETOOTH && requestBluetoothOnPromise != null) {
                    WritableMap result = Arguments.createMap();
                    result.putBoolean("enabled", resultCode == Activity.RESULT_OK);
                    requestBluetoothOnPromise.resolve(result);
                    requestBluetoothOnPromise = null;
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });

        registerAppReceiver(reactContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final ArrayList probeTemperatures = (ArrayList) intent.getSerializableExtra("data");
                final boolean broadcast = intent.getBooleanExtra("broadcast", false);

                NAPUtils.debugLog(TAG, "Temp event received: " + probeTemperatures);
                // Storage and alert checks run on a new low-priority thread, one per event, so
                // onReceive returns quickly.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        NAPPersistence.insertProbeValues(probeTemperatures);

                        // Runs after the insert on the same thread, so alerting never runs ahead
                        // of storage.
                        NAPNotifier.showAlertIfNeeded(getReactApplicationContext(), probeTemperatures);

                        // Only events flagged broadcast reach JavaScript, and only while a
                        // JavaScript instance is running. createState is built after the insert.
                        if (broadcast && getReactApplicationContext().hasActiveCatalystInstance()) {
                            getReactApplicationContext()
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("device_state_change", createState());
                        }
                    }
                });

                thread.start();
            }
        }, new IntentFilter(NAPBleService.TEMPERATURE_EVENT));

        registerAppReceiver(reactContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents without a bleState extra are ignored and leave the cached state
                // unchanged.
                if (intent == null || !intent.hasExtra("bleState")) {
                    return;
                }

                // With no running JavaScript instance the event is dropped before bleState is
                // assigned, so the cached value stays as it was until a later event arrives.
                if (getReactApplicationContext() == null || !getReactApplicationContext().hasActiveCatalystInstance()) {
                    return;
                }

                bleState = intent.getStringExtra("bleState");

                WritableMap args = Arguments.createMap();
                args.putString("bleState", bleState);

                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("ble_state_change", args);
            }
        }, new IntentFilter(NAPBleService.BLUETOOTH_EVENT));

        registerAppReceiver(reactContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !intent.hasExtra("mac") || !intent.hasExtra("batteryLevel")) {
                    return;
                }

                final String mac = intent.getStringExtra("mac");
                final int batteryLevel = intent.getIntExtra("batteryLevel", -1);

                NAPUtils.debugLog(TAG, "Battery event received: " + batteryLevel);
                // Battery levels are only stored and are not emitted to JavaScript.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        NAPPersistence.updateBatteryLevel(mac, batteryLevel);
                    }
                });

                thread.start();
            }
        }, new IntentFilter(NAPBleService.BATTERY_EVENT));

        // Runs after all three receivers are registered, so any event that this request triggers
        // can be received.
        NAPBleService.requestStateEvent(reactContext);
    }

    /**
     * Debounces hardware updates: each call cancels any pending send and schedules a new one 2000
     * ms later. Example: edits at 0 s, 0.5 s and 1 s produce one send, at 3 s.
     */
    private void postRequestSendStateUpdateToHardware() {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(sendStateUpdateToHardwareRunnable, 2000);
    }

    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * from other apps do not reach it. RECEIVER_NOT_EXPORTED exists only from that version on.
     */
    private void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @ReactMethod
    public void scanForDevices(final Promise promise) {
        // Each call builds a new scanner because a scanner reports only once. The 5000 ms scan
        // always resolves and never rejects, and errorCode is null on success.
        new NAPBLEScanner(getReactApplicationContext()).startScanning(5000, new NAPCallback<NAPBLEScanner.ScanResult>() {
            @Override
            public void invoke(NAPBLEScanner.ScanResult result) {
                WritableMap map = Arguments.createMap();
                map.putString("errorCode", result.errorCode);

                WritableArray devices = Arguments.createArray();

                if (result.devices != null) {
                    for (NAPBLEScanner.Device device : result.devices) {
                        devices.pushMap(Arguments.makeNativeMap(device.toObject()));
                    }
                }

                map.putArray("devices", devices);

                promise.resolve(map);
            }
        });
    }

    @ReactMethod
    public void requestBluetoothOn(final Promise promise) {
        // Without a foreground activity the system dialog cannot be shown, so the promise resolves
        // at once with enabled false.
        if (getCurrentActivity() != null) {
            requestBluetoothOnPromise = promise;
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getCurrentActivity().startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            WritableMap map = Arguments.createMap();
            map.putBoolean("enabled", false);
            promise.resolve(map);
        }
    }

    @ReactMethod
    public void connect(ReadableMap connectedDevice, Promise promise) {
        WritableMap map = Arguments.createMap();

        // Every failure path still returns the current state, so JavaScript can redraw from it.
        if (getReactApplicationContext() == null) {
            map.putMap("state", createState());
            map.putBoolean("success", false);
            promise.resolve(map);
            return;
        }

        if (!connectedDevice.hasKey("mac") || !connectedDevice.hasKey("name")) {
            map.putMap("state", createState());
            map.putBoolean("success", false);
            promise.resolve(map);
            return;
        }

        // The device is stored and selected before NAPBleService is asked to connect to its MAC.
        NAPPersistence.createAndSelectDevice(connectedDevice.getString("mac"), connectedDevice.getString("name"));
        NAPBleService.connect(getReactApplicationContext(), connectedDevice.getString("mac"));

        map.putMap("state", createState());
        map.putBoolean("success", true);
        promise.resolve(map);
    }


    @ReactMethod
    public void disconnect(ReadableMap connectedDevice, Promise promise) {
        WritableMap map = Arguments.createMap();

        if (getReactApplicationContext() == null) {
            map.putMap("state", createState());
            map.putBoolean("success", false);
            promise.resolve(map);
            return;
        }

        NAPPersistence.deselectDevice(connectedDevice.getString("mac"), connectedDevice.getString("name"));
        // The stored selection is cleared before the service is told to disconnect, and success is
        // reported without waiting on either step.
        NAPBleService.disconnect(getReactApplicationContext());

        map.putMap("state", createState());
        map.putBoolean("success", true);
        promise.resolve(map);
    }

    /**
     * Snapshot of the stored devices, the probes with their values, and the cached bleState. It is
     * called from React methods and from the temperature worker thread.
     */
    private WritableMap createState() {
        ArrayList<HashMap<String, Object>> devices = NAPPersistence.getDevices();
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putArray("devices", Arguments.makeNativeArray(devices));
        map.putArray("probes", Arguments.makeNativeArray(probes));
        map.putString("bleState", bleState);

        return map;
    }

    @ReactMethod
    public void getState(Promise promise) {
        // Runs once per module instance. It makes sure the probe rows exist before the first state
        // read and asks the service for a fresh state event.
        if (!hasCreatedProbes) {
            hasCreatedProbes = true;
            NAPPersistence.createProbesIfNotExists();

            if (getReactApplicationContext() != null) {
                NAPBleService.requestStateEvent(getReactApplicationContext());
            }
        }

        promise.resolve(createState());
    }

    @ReactMethod
    public void setupProbe(ReadableMap probe, Promise promise) {
        // Returns the refreshed probe list along with the flag. No hardware update is scheduled
        // for probe setup or reset.
        boolean success = NAPPersistence.setupProbe(probe.toHashMap());
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putArray("probes", Arguments.makeNativeArray(probes));
        promise.resolve(map);
    }

    @ReactMethod
    public void resetProbe(ReadableMap probe, Promise promise) {
        // The probe is identified by its index key alone.
        boolean success = NAPPersistence.resetProbe(probe.getInt("index"));
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putArray("probes", Arguments.makeNativeArray(probes));
        promise.resolve(map);
    }

    @ReactMethod
    public void getSettings(Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putMap("settings", Arguments.makeNativeMap(NAPSettings.getSettings(getReactApplicationContext())));
        promise.resolve(map);
    }

    @ReactMethod
    public void setSettingString(String key, String value, Promise promise) {
        WritableMap map = Arguments.createMap();
        // String settings are saved without scheduling a hardware update.
        map.putBoolean("success", NAPSettings.setSetting(getReactApplicationContext(), key, value));
        map.putMap("settings", Arguments.makeNativeMap(NAPSettings.getSettings(getReactApplicationContext())));
        promise.resolve(map);
    }

    @ReactMethod
    public void setSettingBoolean(String key, Boolean value, Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("success", NAPSettings.setSetting(getReactApplicationContext(), key, value));
        map.putMap("settings", Arguments.makeNativeMap(NAPSettings.getSettings(getReactApplicationContext())));

        // Boolean settings, unlike string settings, schedule the debounced hardware update after
        // saving.
        this.postRequestSendStateUpdateToHardware();

        promise.resolve(map);
    }

    @ReactMethod
    public void setAlert(String alertName, String message, Double secondsFromNow) {
        // Returns nothing to JavaScript, and the call is dropped when there is no context.
        if (getReactApplicationContext() == null) {
            return;
        }

        NAPNotifier.setAlert(getReactApplicationContext(), alertName, message, secondsFromNow);
    }

    @ReactMethod
    public void deleteAlert(String alertName, String message) {
        if (getReactApplicationContext() == null) {
            return;
        }

        NAPNotifier.deleteAlert(getReactApplicationContext(), alertName, message);
    }

    @ReactMethod
    public void addTempTarget(ReadableMap tempTarget, Promise promise) {
        boolean success = NAPPersistence.insertTempTarget(tempTarget.toHashMap());
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putArray("probes", Arguments.makeNativeArray(probes));

        // Every temp target change returns the refreshed probes and then schedules the debounced
        // update, so a burst of edits sends a single update.
        this.postRequestSendStateUpdateToHardware();

        promise.resolve(map);
    }

    @ReactMethod
    public void removeAllTempTargets(Integer probe, Promise promise) {
        boolean success = NAPPersistence.removeAllTempTargets(probe);
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putArray("probes", Arguments.makeNativeArray(probes));

        this.postRequestSendStateUpdateToHardware();

        promise.resolve(map);
    }

    @ReactMethod
    public void updateTempTarget(ReadableMap tempTarget, Promise promise) {
        boolean success = NAPPersistence.updateTempTarget(tempTarget.toHashMap());
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putArray("probes", Arguments.makeNativeArray(probes));

        this.postRequestSendStateUpdateToHardware();

        promise.resolve(map);
    }

    @ReactMethod
    public void deleteTempTarget(Integer tempTargetId, Promise promise) {
        boolean success = NAPPersistence.deleteTempTarget(tempTargetId);
        ArrayList<HashMap<String, Object>> probes = NAPPersistence.getProbesWithValues();

        WritableMap map = Arguments.createMap();
        map.putBoolean("success", success);
        map.putArray("probes", Arguments.makeNativeArray(probes));

        this.postRequestSendStateUpdateToHardware();

        promise.resolve(map);
    }

    @ReactMethod
    public void previewSound(String soundName, Promise promise) {
        soundPlayer.play(getReactApplicationContext(), soundName, 10000);
        promise.resolve(true);
    }

    @ReactMethod
    public void stopPreviewSound(Promise promise) {
        soundPlayer.stop();
        promise.resolve(true);
    }

    @ReactMethod
    public void setDeviceDisconnectionMessage(String key, String value, Promise promise) {
        WritableMap map = Arguments.createMap();
        // Goes through the same setting call as setSettingString and schedules no hardware update.
        map.putBoolean("success", NAPSettings.setSetting(getReactApplicationContext(), key, value));
        map.putMap("settings", Arguments.makeNativeMap(NAPSettings.getSettings(getReactApplicationContext())));

        promise.resolve(map);
    }

    /**
     * React Native calls this before the instance goes away, as on a reload. The receivers go with
     * it, so only the new module's receivers store and alert each event.
     */
    @Override
    public void invalidate() {
        for (BroadcastReceiver receiver : receivers) {
            getReactApplicationContext().unregisterReceiver(receiver);
        }
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module in NativeModules.
        return "NAPModule";
    }
}
