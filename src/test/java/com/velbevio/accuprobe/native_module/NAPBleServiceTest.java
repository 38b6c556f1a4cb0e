/*
 * Drives NAPBleService with the module's intents against a probe faked with Robolectric's
 * Bluetooth shadows. It checks readings, alerts, the frames written to the probe, write retries
 * and reconnection. connectProbe asks the module to connect and starts the service from the intent
 * the module started. It then builds the probe's GATT service for hardware version 1 or 2 and
 * wraps the service's GATT callback, so every write is recorded and can be made to fail or go
 * unanswered. reading pushes notification frames into that wrapped callback, and each test checks
 * what reaches JS, the database or the notification manager.
 */
package com.velbevio.accuprobe.native_module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.velbevio.accuprobe.R;
import com.velbevio.accuprobe.native_module.db.NAPDBManager;
import com.velbevio.accuprobe.native_module.db.models.NAPProbe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * NAPBleService as Android runs it, started with the module's intents, against a probe played
 * with Robolectric's Bluetooth shadows.
 */
public class NAPBleServiceTest extends HostTest {
    /**
     * One mac for every connect, so the module, the device lookup and the GATT shadows all refer
     * to one probe.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private ServiceController<NAPBleService> service;
    private BluetoothGatt gatt;
    /**
     * The notifying characteristic that reading() fills and pushes; it is set in connectProbe.
     */
    private BluetoothGattCharacteristic readings;
    /** Every value the service wrote to the probe, failed attempts included. */
    private final List<byte[]> writes = new ArrayList<>();
    /** How many of the next writes the probe answers with a failure. */
    private int failingWrites;
    /** How many of the next writes the probe never answers. */
    private int unansweredWrites;

    /**
     * Expands a 16-bit id onto the Bluetooth base UUID, so "ff02" gives
     * 0000ff02-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothDevice device() {
        return app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
    }

    /** Connects through the module, then the probe of that hardware version accepts and is discovered. */
    private void connectProbe(int version, int expectedWrites) {
        // getState first creates the four probe rows that readings and frames refer to.
        state();
        call(p -> module.connect(js("mac", MAC, "name", "ACCU-PROBE"), p));
        // The module only starts the service. The controller takes the connect intent the module
        // asked for and runs onCreate, then onStartCommand with start id 1.
        service = Robolectric.buildService(NAPBleService.class, nextStartedService("connect")).create().startCommand(0, 1);
        gatt = shadowOf(device()).getBluetoothGatts().get(0);

        BluetoothGattService probe = new BluetoothGattService(uuid("ff00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readings = new BluetoothGattCharacteristic(uuid("ff02"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        readings.setValue(new byte[]{0});
        // 0x2902 is the standard client characteristic configuration descriptor, the one a client
        // writes to enable notifications.
        readings.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        probe.addCharacteristic(readings);
        // Only this id differs between versions in the fake probe, so it is what lets the service
        // tell version 1 (ff01) from version 2 (ff03).
        probe.addCharacteristic(new BluetoothGattCharacteristic(uuid(version == 1 ? "ff01" : "ff03"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(probe);
        shadowGatt.allowCharacteristicNotification(readings);
        BluetoothGattCallback serviceCallback = shadowGatt.getGattCallback();
        // BluetoothGattCallback methods do nothing by default, so every event the service handles
        // has to be forwarded. Only writes are intercepted.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                serviceCallback.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                serviceCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                serviceCallback.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                serviceCallback.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                serviceCallback.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Recorded before deciding on failure or silence, so writes counts every attempt.
                writes.add(characteristic.getValue().clone());
                // Post-decrement: with a value of 1, the first write gets no callback and the
                // counter then drops below zero, so later writes are answered. It is checked
                // before failingWrites, so a silent write uses up no failure.
                if (unansweredWrites-- > 0) {
                    return;
                }
                // Likewise, the first failingWrites answered writes report GATT_FAILURE, and later
                // ones pass the real status through.
                serviceCallback.onCharacteristicWrite(gatt, characteristic, failingWrites-- > 0 ? BluetoothGatt.GATT_FAILURE : status);
            }
        });
        // Connecting leads to discovery and the initial state frames. Waiting for expectedWrites
        // hands callers a probe that has already received them.
        shadowGatt.notifyConnection(MAC);
        until(() -> writes.size() >= expectedWrites);
    }

    /** Lets time pass on the main looper, 50 ms a step, until the condition holds. */
    private void until(BooleanSupplier condition) {
        // Each check first idles the main looper by 50 ms, so scheduled delays and retries elapse
        // while waiting. waitFor's ten-second wall-clock limit still applies.
        waitFor(() -> {
            idleFor(50);
            return condition.getAsBoolean();
        });
    }

    /** The probe notifies a reading: AB BB .. code lo hi. */
    private void reading(int code, int raw) {
        // Bytes 4 and 5 carry raw with the low byte first, so 266 becomes 0x0A, 0x01.
        readings.setValue(new byte[]{(byte) 0xAB, (byte) 0xBB, 0x06, (byte) code, (byte) raw, (byte) (raw >> 8)});
        // Calls the wrapped callback directly, as a notification would, then idles so that work
        // the service posts to the main thread runs.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, readings);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Last entry of the probe's values list. It throws when the list is empty, so it is only used
     * after a reading.
     */
    private static Object newestCelsius(Map<String, Object> state, int probe) {
        List<?> values = (List<?>) get(state, "probes", probe, "values");
        return get(values, values.size() - 1, "celsius");
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Gives probe 0 one main target at 60 and probe 1 a range from 50 to 70; the frame tests
     * expect exactly these targets.
     */
    private void addTargets() {
        state();
        call(p -> module.addTempTarget(js("probeIndex", 0, "temp1", 60, "isMainTarget", true), p));
        call(p -> module.addTempTarget(js("probeIndex", 1, "temp1", 50, "temp2", 70), p));
    }

    @Test
    public void liveTemperaturesAreStoredAndForcedOnesReachJS() {
        // Version 2 sends one state frame on connecting.
        connectProbe(2, 1);

        // Raw 212 under code 0xE6 is expected on probe 0 as 100.0. Numbers come back from the JS
        // map as Double.
        reading(0xE6, 212);
        assertEquals(100.0, newestCelsius(event("device_state_change"), 0));

        // Clearing first lets the later check see only what this reading caused. The value 90.0
        // gets stored, but no device_state_change follows, even after 5 s.
        events.clear();
        reading(0xE6, 194);
        idleFor(5000);
        until(() -> Double.valueOf(90.0).equals(newestCelsius(state(), 0)));
        assertTrue(events.stream().noneMatch(e -> e.getKey().equals("device_state_change")));

        // Raw 32 is stored as a null celsius, which is emitted at once and leaves probe 0's
        // lastSeen null.
        reading(0xE6, 32);
        assertNull(newestCelsius(event("device_state_change"), 0));
        assertNull(get(state(), "probes", 0, "lastSeen"));
    }

    @Test
    public void v1ReadingsCarryAnOffsetOfFiftyFourAndNoBatteryLevel() {
        // Version 1 gets four state frames, one per probe, and its device's battery level is
        // stored as -1.
        connectProbe(1, 4);
        until(() -> Double.valueOf(-1).equals(get(state(), "devices", 0, "batteryLevel")));

        // On version 1 the raw value is the reading plus 54. 212 + 54 = 266 under code 0xE8 reads
        // 100.0 on probe 2. Probe 0 must already hold a value, or newestCelsius would throw, and
        // the newest one is null.
        reading(0xE8, 212 + 54);
        HashMap<String, Object> state = event("device_state_change");
        assertEquals(100.0, newestCelsius(state, 2));
        assertNull(newestCelsius(state, 0));

        // -40 + 54 = 14 is expected to be stored as null.
        reading(0xE8, -40 + 54);
        assertNull(newestCelsius(event("device_state_change"), 2));
    }

    @Test
    public void aSingleTargetAlertsOnceWhenReached() {
        state();
        // The 60 target on probe 0 is stored before the probe connects.
        call(p -> module.addTempTarget(js("probeIndex", 0, "temp1", 60), p));
        connectProbe(2, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Per the assertions, 130 stays below the target and 140 reaches it. Each event wait lets
        // the reading be processed before the notifications are counted.
        reading(0xE6, 130);
        event("device_state_change");
        reading(0xE6, 0);
        event("device_state_change");
        assertEquals(0, shadowOf(notifications).size());

        reading(0xE6, 140);
        event("device_state_change");
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Probe 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.probe_ready, 1), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_stat_device_thermostat, notification.getSmallIcon().getResId());

        // After cancelling, a drop to 0 and a climb to 150 show nothing, because a single target
        // alerts only once.
        notifications.cancelAll();
        reading(0xE6, 0);
        event("device_state_change");
        reading(0xE6, 150);
        event("device_state_change");
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The text of the alert that a reading on probe 1 shows, or null. */
    private String alert(double celsius) {
        // Cancelling first leaves only this call's notification in the list.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        // A one-element list is a reading for probe 0 only. run waits for the worker thread, so
        // the notification is posted before it is read.
        run(() -> NAPNotifier.showAlertIfNeeded(app, new ArrayList<>(List.of(celsius))));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TITLE) + ": " + shown.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aRangeAlertsOnceUpAndOnceDownPerThreshold() {
        state();
        // Texts are given only for temp1 (up and down) and for temp2 going up, so the trace shows
        // both the given texts and the defaults.
        call(p -> module.addTempTarget(js("probeIndex", 0, "temp1", 50, "temp2", 70, "title1", "Low", "message1", "up 1",
                "title1Down", "Low", "message1Down", "down 1", "message2", "up 2"), p));
        String probeExceeded = app.getString(R.string.probe_exceeded, 1);

        // Trace: 40 is below 50. 55 crosses 50 upward and 56 stays above. 45 crosses back down and
        // 44 stays below. 75 shows the temp2 alert with the default title Probe 1 and message2. 76
        // stays above. 65 crosses 70 downward with the default title and text, and 64 stays
        // between the two.
        assertNull(alert(40));
        assertEquals("Low: up 1", alert(55));
        assertNull(alert(56));
        assertEquals("Low: down 1", alert(45));
        assertNull(alert(44));
        assertEquals("Probe 1: up 2", alert(75));
        // hasAlerted1 is still true after 75, so the downward alert at 45 did not rearm the upward
        // one for 50.
        assertEquals(true, get(state(), "probes", 0, "tempTargets", 0, "hasAlerted1"));
        assertNull(alert(76));
        assertEquals("Probe 1: " + probeExceeded, alert(65));
        assertNull(alert(64));
    }

    @Test
    public void aProbeWithoutARecordDoesNotStopTheAlertsOfTheNext() {
        // Only probe 1 gets a row here, so the probe 0 entry of the reading list has no probe
        // record.
        run(() -> {
            NAPProbe probe = new NAPProbe();
            probe.index = 1;
            NAPDBManager.getDB().dao().insertProbe(probe);
        });
        call(p -> module.addTempTarget(js("probeIndex", 1, "temp1", 60), p));
        // Readings for probes 0 and 1. The one notification shows that the missing probe 0 row did
        // not stop probe 1's alert.
        run(() -> NAPNotifier.showAlertIfNeeded(app, new ArrayList<>(List.of(70.0, 70.0))));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void v2StateUpdateIsOneFrameWithUnitTargetsAndTimer() {
        addTargets();
        connectProbe(2, 1);
        // The first version 2 frame for addTargets' targets, pinned byte for byte.
        assertArrayEquals(bytes(0xAB, 0xBC, 0x01, 0x8C, 0x00, 0x9E, 0x00, 0, 0, 0, 0, 0x00, 0x55, 0xAA), writes.get(0));

        // Metric off and a running timer change the frame. The request intent is found once 2 s
        // have passed, and it reaches the same service with start id 2.
        call(p -> module.setSettingBoolean("metric", false, p));
        call(p -> module.setSettingBoolean("isAnyTimerRunning", true, p));
        idleFor(2000);
        service.withIntent(nextStartedService("requestSendStateUpdateToHardware")).startCommand(0, 2);
        until(() -> writes.size() == 2);
        // Compared with the first frame, only the third and twelfth bytes differ.
        assertArrayEquals(bytes(0xAB, 0xBC, 0x00, 0x8C, 0x00, 0x9E, 0x00, 0, 0, 0, 0, 0x0F, 0x55, 0xAA), writes.get(1));
    }

    @Test
    public void v1StateUpdateIsOneFramePerProbe() {
        addTargets();
        // Version 1 sends one frame per probe, four in all, and their fourth bytes run from 0x56
        // to 0x59.
        connectProbe(1, 4);
        assertArrayEquals(bytes(0xAB, 0xAA, 0x07, 0x56, 0xC2, 0x00, 0x50, 0x00, 0xC3, 0x55), writes.get(0));
        assertArrayEquals(bytes(0xAB, 0xAA, 0x07, 0x57, 0xD4, 0x00, 0x50, 0x00, 0xD4, 0x55), writes.get(1));
        assertArrayEquals(bytes(0xAB, 0xAA, 0x07, 0x58, 0xE8, 0x03, 0x50, 0x00, 0xE4, 0x55), writes.get(2));
        assertArrayEquals(bytes(0xAB, 0xAA, 0x07, 0x59, 0xE8, 0x03, 0x50, 0x00, 0xE5, 0x55), writes.get(3));
    }

    @Test
    public void aFailedWriteIsTriedFiveTimesInAllThenTheQueueGoesOn() {
        // Six failures trace as follows: the 0x56 frame fails five times and is dropped, the 0x57
        // frame fails once and succeeds on its second try, and the last two succeed, for nine
        // writes. Three more seconds bring no further write.
        failingWrites = 6;
        connectProbe(1, 9);
        idleFor(3000);

        assertEquals(9, writes.size());
        for (int attempt = 0; attempt < 5; attempt++) {
            assertEquals(0x56, writes.get(attempt)[3]);
        }
        assertEquals(0x57, writes.get(5)[3]);
        assertEquals(0x57, writes.get(6)[3]);
        assertEquals(0x58, writes.get(7)[3]);
        assertEquals(0x59, writes.get(8)[3]);
    }

    @Test
    public void anUnrequestedDropShowsTheMessageAndReconnectsAfterTwoSeconds() {
        // Set before the drop, so the notification shows this text.
        call(p -> module.setDeviceDisconnectionMessage("disconnectionMessage", "Probe lost", p));
        // The first state frame goes unanswered, so the connection drops while that write is still
        // open.
        unansweredWrites = 1;
        connectProbe(2, 1);
        assertEquals("connected", event("ble_state_change").get("bleState"));

        shadowOf(gatt).notifyDisconnection(MAC);
        assertEquals("disconnected", event("ble_state_change").get("bleState"));
        // The disconnection notification uses id -1.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1);
        assertEquals("Probe lost", notification.extras.getString(Notification.EXTRA_TEXT));

        // 1999 ms after the drop there is still no connection. The next millisecond reconnects the
        // same GATT, and a state frame is written on it even though the earlier write never got an
        // answer.
        idleFor(1999);
        assertFalse(shadowOf(gatt).isConnected());
        idleFor(1);
        assertTrue(shadowOf(gatt).isConnected());
        assertEquals("connected", event("ble_state_change").get("bleState"));
        until(() -> writes.size() == 2);
    }

    @Test
    public void theAdapterComingOnReconnectsUntilARequestedDisconnect() {
        connectProbe(2, 1);
        // The Bluetooth-on broadcast makes the service open a new GATT to the probe, the second in
        // the device's list.
        Intent adapterOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        app.sendBroadcast(adapterOn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(device()).getBluetoothGatts().size());

        gatt = shadowOf(device()).getBluetoothGatts().get(1);
        // Cleared so that the connected event read next belongs to the second GATT.
        events.clear();
        shadowOf(gatt).notifyConnection(MAC);
        assertEquals("connected", event("ble_state_change").get("bleState"));
        // A disconnect requested through the module closes the GATT and stops reconnects. Three
        // seconds pass without one, and a later Bluetooth-on broadcast opens no third GATT.
        call(p -> module.disconnect(js("mac", MAC, "name", "ACCU-PROBE"), p));
        service.withIntent(nextStartedService("disconnect")).startCommand(0, 2);
        assertEquals("disconnected", event("ble_state_change").get("bleState"));
        assertTrue(shadowOf(gatt).isClosed());
        idleFor(3000);
        assertFalse(shadowOf(gatt).isConnected());

        app.sendBroadcast(adapterOn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(device()).getBluetoothGatts().size());
    }

    @Test
    public void aV2BatteryReadingIsStoredOnTheDevice() {
        connectProbe(2, 1);
        // On version 2, code 0xEA carries the battery level, so raw 85 is stored on the device as
        // 85.
        reading(0xEA, 85);
        until(() -> Double.valueOf(85).equals(get(state(), "devices", 0, "batteryLevel")));
    }
}
