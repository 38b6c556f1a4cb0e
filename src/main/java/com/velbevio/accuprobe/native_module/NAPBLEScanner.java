/*
 * Runs one timed Bluetooth LE scan and reports the probes it finds through a single callback.
 * startScanning checks BLE support, location permission, the manager, the adapter and the power
 * state in turn, and fails fast with an error ScanResult at the first one that is missing.
 * Otherwise it starts a filtered low-latency scan, and the scan callbacks feed addDeviceIfMatches,
 * which fills the shared results list. A main-thread timer then stops the scan and hands over the
 * collected devices. The hasCalledBack and isScanning flags let stopping and reporting happen at
 * most once, so each instance serves one scan.
 */
package com.velbevio.accuprobe.native_module;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NAPBLEScanner {

    private final Context context;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayList<Device> results = new ArrayList<Device>();
    /**
     * Set only once a scan has really started, so stopScanning issues stopScan only for a live
     * scan, and at most once.
     */
    private boolean isScanning = false;
    private NAPCallback<ScanResult> callback;
    /**
     * Never cleared, so a scanner reports only once.
     */
    private boolean hasCalledBack = false;

    public NAPBLEScanner(Context context) {
        this.context = context;
    }

    /**
     * Both the timer and onScanFailed can arrive, and the first one wins. Example: a failure at 2
     * s reports scan_failed, and the 5 s timer that fires later finds hasCalledBack set and does
     * nothing.
     */
    private void stopScanningAndInvokeCallback(ScanResult value) {
        if (!hasCalledBack) {
            hasCalledBack = true;

            stopScanning();

            callback.invoke(value);
        }
    }

    public void startScanning(final int scanDuration, NAPCallback<ScanResult> callback) {
        // Stored before the checks because every early error path reports through
        // stopScanningAndInvokeCallback, which reads this field.
        this.callback = callback;

        // check if device supports ble
        final boolean supportsBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (!supportsBLE) {
            this.stopScanningAndInvokeCallback(new ScanResult(ScanResult.ERROR_NO_BLE));
            return;
        }

        // check permissions
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.stopScanningAndInvokeCallback(new ScanResult(ScanResult.ERROR_NO_PERMISSION));
            return;
        }

        // get the bluetooth manager from the context
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        // if the bluetooth manager could not be found return an error
        if (bluetoothManager == null) {
            this.stopScanningAndInvokeCallback(new ScanResult(ScanResult.ERROR_NO_BLE));
            return;
        }

        // get the bluetooth adapter
        bluetoothAdapter = bluetoothManager.getAdapter();

        // if the adapter could not be found return an error
        if (bluetoothAdapter == null) {
            this.stopScanningAndInvokeCallback(new ScanResult(ScanResult.ERROR_NO_BLE));
            return;
        }

        // check if the bluetoothAdapter is active
        if (!bluetoothAdapter.isEnabled()) {
            this.stopScanningAndInvokeCallback(new ScanResult(ScanResult.ERROR_BLUETOOTH_OFF));
            return;
        }

        // start scanning
        isScanning = true;

        bluetoothAdapter
                .getBluetoothLeScanner()
                .startScan(
                        this.getScanFilters(),
                        this.getScanSettings(),
                        this.scanCallback
                );

        // stop scanning and report the collected devices after scanDuration
        Handler handler = new Handler(Looper.getMainLooper());
        // postDelayed takes milliseconds. The callback receives the live results list itself, not
        // a copy.
        handler.postDelayed(new Runnable() {
            public void run() {
                stopScanningAndInvokeCallback(new ScanResult(results));
            }
        }, scanDuration);
    }

    /**
     * The same instance is passed to startScan and to stopScan, and Android matches the scan to
     * stop by this object, so the field must not be replaced between the two calls.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final android.bluetooth.le.ScanResult result) {
            addDeviceIfMatches(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for (android.bluetooth.le.ScanResult r : results) {
                addDeviceIfMatches(r.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopScanningAndInvokeCallback(new ScanResult(ScanResult.ERROR_SCAN_FAILED));
        }
    };

    private void stopScanning() {
        if (isScanning) {
            isScanning = false;

            // The scanner is null once Bluetooth is off, and the system has then ended the scan.
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * A single filter on the service UUID, so only devices that advertise that service are
     * delivered. The name check in addDeviceIfMatches narrows the matches further.
     */
    private List<ScanFilter> getScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();

        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(String.valueOf(NAPBleService.SERVICE_UUID))).build();

        scanFilters.add(filter);
        return scanFilters;
    }

    private ScanSettings getScanSettings() {
        return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    /**
     * Keeps only devices whose advertised name contains NAP_KT or ACCU-PROBE, and rejects a null
     * name. Duplicates are dropped by MAC through Device.equals, so repeated advertisements from
     * one probe give one entry.
     */
    private void addDeviceIfMatches(BluetoothDevice bluetoothDevice) {
        final boolean deviceExists = bluetoothDevice != null;

        if (!deviceExists) {
            return;
        }

        // get the name of the bluetooth device
        String advertisedName = bluetoothDevice.getName();

        final boolean isPremiumProbe = advertisedName != null && (advertisedName.contains("NAP_KT") || advertisedName.contains("ACCU-PROBE"));

        if (!isPremiumProbe) {
            return;
        }

        Device device = new Device();
        device.name = bluetoothDevice.getName();
        device.mac = bluetoothDevice.getAddress();

        if (!results.contains(device)) {
            results.add(device);
        }
    }

    /**
     * Holds either a device list or an error code. On an error, devices is an empty list, and on
     * success errorCode stays null.
     */
    public static class ScanResult {
        public static final String ERROR_SCAN_FAILED = "scan_failed";
        public static final String ERROR_BLUETOOTH_OFF = "bluetooth_off";
        public static final String ERROR_NO_BLE = "no_ble";
        public static final String ERROR_NO_PERMISSION = "no_permission";

        public ArrayList<Device> devices;
        public String errorCode;

        public ScanResult(ArrayList<Device> d) {
            this.devices = d;
        }

        public ScanResult(String error) {
            this.errorCode = error;
            this.devices = new ArrayList<>();
        }
    }

    public static class Device {
        public String name;
        public String mac;

        /**
         * Equality is by MAC only and ignores the name. A device with no MAC equals nothing, so
         * such devices are never treated as duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Device)) {
                return false;
            }

            Device other = (Device) o;

            if (other.mac == null && this.mac == null) {
                return false;
            }

            return this.mac != null && this.mac.equals(other.mac);
        }

        /**
         * Map form that NAPModule turns into a React Native map for JavaScript.
         */
        public HashMap<String, Object> toObject() {
            HashMap<String, Object> fields = new HashMap<>();
            fields.put("name", name);
            fields.put("mac", mac);
            return fields;
        }
    }
}
