/*
 * Tests each NAPModule method the way React Native calls it, through HostTest's worker-thread call
 * and start helpers, and reads results back as maps whose numbers are Doubles. Bluetooth tests
 * drive Robolectric's adapter, scanner, device and activity shadows. Target and settings tests
 * count the hardware-update intents the module starts for the service. Alarm, notification and
 * sound tests use Robolectric's alarm and media player shadows to see what the module scheduled,
 * posted or played. Tests that touch probes call getState first, since it creates the four probe
 * rows.
 */
package com.velbevio.accuprobe.native_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.facebook.react.bridge.ReactApplicationContext;
import com.velbevio.accuprobe.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

public class NAPModuleTest extends HostTest {

    @Test
    public void getStateCreatesFourProbesAndAsksTheServiceForItsState() {
        // One state() call, so getState runs once before the intents below are checked.
        HashMap<String, Object> state = state();

        List<?> probes = (List<?>) get(state, "probes");
        assertEquals(4, probes.size());
        // Indexes run from 0 to 3 and come back as Double.
        assertEquals(3.0, get(probes, 3, "index"));
        assertNull(get(probes, 0, "foodType"));
        assertEquals(List.of(), get(probes, 0, "values"));
        assertEquals(List.of(), get(probes, 0, "tempTargets"));
        assertEquals(List.of(), get(state, "devices"));
        assertEquals("disconnected", state.get("bleState"));
        // nextStartedService skips other intents, and two requestStateEvent starts must already be
        // on record.
        nextStartedService("requestStateEvent");
        nextStartedService("requestStateEvent");

        // A second getState still gives four probes, so existing rows are not duplicated.
        assertEquals(4, ((List<?>) get(state(), "probes")).size());
    }

    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Builds a scan result from raw advertising data. The optional first structure has length 3
     * and type 0x03 (complete 16-bit service UUIDs) and holds 0xFF00 low byte first, the service
     * id the BLE tests serve. A complete local name structure of type 0x09 follows. Its length
     * byte also counts the type byte, so "ACCU-PROBE 1" gives 12 + 1 = 13.
     */
    private static ScanResult advertisement(String mac, String name, boolean withProbeService, long time) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (withProbeService) {
            bytes.writeBytes(new byte[]{3, 0x03, 0x00, (byte) 0xFF});
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        bytes.write(nameBytes.length + 1);
        bytes.write(0x09);
        bytes.writeBytes(nameBytes);
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), -50, time);
    }

    /**
     * Starts the scan without blocking, lets 5 s of looper time pass so the scan can end, then
     * waits for it to resolve.
     */
    private HashMap<String, Object> scan() {
        CompletableFuture<Object> result = start(module::scanForDevices);
        idleFor(5000);
        return await(result);
    }

    @Test
    public void scanForDevicesFindsEachProbeOnceByServiceAndName() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // Five results: two probes, a duplicate by mac, the probe service under another name, and
        // a probe name without the service. Only the first two devices are kept, once each.
        scanner.addScanResult(advertisement("00:11:22:33:44:01", "ACCU-PROBE 1", true, 1));
        scanner.addScanResult(advertisement("00:11:22:33:44:02", "NAP_KT 2", true, 2));
        scanner.addScanResult(advertisement("00:11:22:33:44:02", "NAP_KT 2", true, 3));
        scanner.addScanResult(advertisement("00:11:22:33:44:03", "Speaker", true, 4));
        scanner.addScanResult(advertisement("00:11:22:33:44:04", "ACCU-PROBE 4", false, 5));

        HashMap<String, Object> result = scan();

        assertNull(result.get("errorCode"));
        List<?> devices = (List<?>) result.get("devices");
        assertEquals(2, devices.size());
        assertTrue(devices.contains(Map.of("name", "ACCU-PROBE 1", "mac", "00:11:22:33:44:01")));
        assertTrue(devices.contains(Map.of("name", "NAP_KT 2", "mac", "00:11:22:33:44:02")));
        // No callbacks are left, so the scan was stopped when it resolved.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void scanForDevicesReportsEachErrorWithNoDevices() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Each check in turn (no BLE feature, no location permission, adapter off) resolves with
        // its error code and an empty device list.
        assertEquals(Map.of("errorCode", "no_ble", "devices", List.of()), scan());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Map.of("errorCode", "no_permission", "devices", List.of()), scan());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter()).setEnabled(false);
        assertEquals(Map.of("errorCode", "bluetooth_off", "devices", List.of()), scan());

        shadowOf(adapter()).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // start waits for the worker thread, so the scan callback is already registered when it is
        // failed here, which gives scan_failed.
        CompletableFuture<Object> result = start(module::scanForDevices);
        scanner.getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(Map.of("errorCode", "scan_failed", "devices", List.of()), await(result));

        // Switching the adapter off mid-scan still resolves after 5 s, with no devices.
        CompletableFuture<Object> switchedOff = start(module::scanForDevices);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        shadowOf(adapter()).setEnabled(false);
        idleFor(5000);
        assertEquals(List.of(), get(await(switchedOff), "devices"));
    }

    @Test
    public void requestBluetoothOnResolvesFromTheActivityResult() {
        // With no current activity, the request resolves false at once.
        assertEquals(false, get(call(module::requestBluetoothOn), "enabled"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host gives the module an activity from which to start the enable request.
        context.onHostResume(activity);
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            CompletableFuture<Object> result = start(module::requestBluetoothOn);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

            // The result comes back with the same request code: OK resolves true, CANCELED false.
            context.onActivityResult(activity, request.requestCode, resultCode, null);
            assertEquals(resultCode == Activity.RESULT_OK, get(await(result), "enabled"));
        }
    }

    /**
     * A device's field from a fresh getState, or null when no stored device has that mac.
     */
    private Object device(String mac, String key) {
        for (Object device : (List<?>) get(state(), "devices")) {
            if (mac.equals(get(device, "mac"))) {
                return get(device, key);
            }
        }
        return null;
    }

    @Test
    public void connectSelectsTheDeviceAndStartsTheServiceOnIt() {
        String first = "00:11:22:33:44:01", second = "00:11:22:33:44:02";
        // Connecting a second device keeps both stored and moves the selection to the second.
        assertEquals(true, get(call(p -> module.connect(js("mac", first, "name", "ACCU-PROBE 1"), p)), "success"));
        HashMap<String, Object> result = call(p -> module.connect(js("mac", second, "name", "ACCU-PROBE 2"), p));

        assertEquals(true, result.get("success"));
        assertEquals(2, ((List<?>) get(result, "state", "devices")).size());
        assertEquals(false, device(first, "isSelected"));
        assertEquals(true, device(second, "isSelected"));
        // The first connect intent is skipped, and the second carries the second mac.
        Intent connect = nextStartedService("connect");
        connect = nextStartedService("connect");
        assertEquals(second, connect.getStringExtra("mac"));

        // Starting the service on that intent opens one GATT to the second device.
        Robolectric.buildService(NAPBleService.class, connect).create().startCommand(0, 1);
        assertEquals(1, shadowOf(adapter().getRemoteDevice(second)).getBluetoothGatts().size());

        // Disconnecting deselects the device and starts the service with a disconnect intent.
        assertEquals(true, get(call(p -> module.disconnect(js("mac", second, "name", "ACCU-PROBE 2"), p)), "success"));
        assertEquals(false, device(second, "isSelected"));
        nextStartedService("disconnect");
    }

    @Test
    public void connectWithoutMacOrNameFailsAndStoresNothing() {
        // A missing mac or a missing name fails, and neither call stores a device.
        assertEquals(false, get(call(p -> module.connect(js("mac", "00:11:22:33:44:01"), p)), "success"));
        assertEquals(false, get(call(p -> module.connect(js("name", "ACCU-PROBE 1"), p)), "success"));
        assertEquals(List.of(), get(state(), "devices"));
    }

    /**
     * Broadcasts a reading for probe 1 only and waits for the resulting state event, so the value
     * is stored before the next step.
     */
    private void storeReading(double celsius) {
        ArrayList<Double> data = new ArrayList<>(Arrays.asList(null, celsius, null, null));
        app.sendBroadcast(new Intent(NAPBleService.TEMPERATURE_EVENT).putExtra("data", data).putExtra("broadcast", true));
        event("device_state_change");
    }

    @Test
    public void setupProbeStoresItsFieldsAndResetClearsThemKeepingTheNewestValue() {
        state();
        HashMap<String, Object> result = call(p -> module.setupProbe(js("index", 1, "foodType", "beef", "doneness", "medium", "label", "Roast"), p));

        assertEquals(true, result.get("success"));
        assertEquals("beef", get(result, "probes", 1, "foodType"));
        assertEquals("medium", get(result, "probes", 1, "doneness"));
        assertEquals("Roast", get(result, "probes", 1, "label"));
        // Two readings give probe 1 two stored values.
        storeReading(40.0);
        storeReading(41.0);
        assertEquals(2, ((List<?>) get(state(), "probes", 1, "values")).size());

        // Reset clears the setup fields and keeps only the newest value, 41.0.
        result = call(p -> module.resetProbe(js("index", 1), p));
        assertEquals(true, result.get("success"));
        assertNull(get(result, "probes", 1, "foodType"));
        assertNull(get(result, "probes", 1, "doneness"));
        assertNull(get(result, "probes", 1, "label"));
        List<?> values = (List<?>) get(result, "probes", 1, "values");
        assertEquals(1, values.size());
        assertEquals(41.0, get(values, 0, "celsius"));
    }

    @Test
    public void setupProbeWithoutDonenessFails() {
        state();
        // foodType without doneness fails, and neither field is stored.
        HashMap<String, Object> result = call(p -> module.setupProbe(js("index", 1, "foodType", "beef"), p));
        assertEquals(false, result.get("success"));
        assertNull(get(result, "probes", 1, "foodType"));
    }

    private Object target(HashMap<String, Object> result, int index, String key) {
        return get(result, "probes", 0, "tempTargets", index, key);
    }

    @Test
    public void tempTargetsAreAddedUpdatedAndDeletedWithOneHardwareUpdateAfterABurst() {
        state();
        // Drains the intents started so far, so later counts start from zero.
        hardwareUpdates();
        HashMap<String, Object> result = call(p -> module.addTempTarget(js("probeIndex", 0, "temp1", 60, "isMainTarget", true, "title1", "Steak"), p));
        assertEquals(true, result.get("success"));
        assertEquals(60.0, target(result, 0, "temp1"));
        assertNull(target(result, 0, "temp2"));
        assertEquals(true, target(result, 0, "isMainTarget"));
        assertEquals("Steak", target(result, 0, "title1"));
        // The second add comes 1500 ms after the first and restarts the 2 s wait. There is no
        // update 1999 ms after it, and exactly one at 2000 ms, 3500 ms after the first add.
        idleFor(1500);
        result = call(p -> module.addTempTarget(js("probeIndex", 0, "temp1", 50, "temp2", 70), p));
        assertEquals(70.0, target(result, 1, "temp2"));
        idleFor(1999);
        assertEquals(0, hardwareUpdates());
        idleFor(1);
        assertEquals(1, hardwareUpdates());

        // A reading of 65 on probe 0 passes the 60 target and sets its hasAlerted1.
        run(() -> NAPNotifier.showAlertIfNeeded(app, new ArrayList<>(List.of(65.0))));
        int id = ((Double) target(state(), 0, "id")).intValue();
        // Resending temp1 60 keeps the flag. A new temp1 of 62 clears it and stores the message,
        // and the two updates produce one hardware update.
        result = call(p -> module.updateTempTarget(js("id", id, "temp1", 60), p));
        assertEquals(true, result.get("success"));
        assertEquals(true, target(result, 0, "hasAlerted1"));
        result = call(p -> module.updateTempTarget(js("id", id, "temp1", 62, "message1", "Done"), p));
        assertEquals(62.0, target(result, 0, "temp1"));
        assertEquals(false, target(result, 0, "hasAlerted1"));
        assertEquals("Done", target(result, 0, "message1"));
        idleFor(2000);
        assertEquals(1, hardwareUpdates());

        // Deleting the first target leaves the 50 to 70 range as the only one.
        result = call(p -> module.deleteTempTarget(id, p));
        assertEquals(true, result.get("success"));
        assertEquals(1, ((List<?>) get(result, "probes", 0, "tempTargets")).size());
        assertEquals(70.0, target(result, 0, "temp2"));
        idleFor(2000);
        assertEquals(1, hardwareUpdates());

        result = call(p -> module.removeAllTempTargets(0, p));
        assertEquals(true, result.get("success"));
        assertEquals(List.of(), get(result, "probes", 0, "tempTargets"));
        idleFor(2000);
        assertEquals(1, hardwareUpdates());
    }

    @Test
    public void settingsHaveDefaultsAndStoreStringsBooleansAndTheDisconnectionMessage() {
        // Defaults when nothing has been stored.
        assertEquals(Map.of("regionCode", "CAN", "metric", true, "keepDisplayOn", false, "vibrate", true, "alarm", true,
                "alertSound", "viber", "timerSound", "viber", "language", "", "isAnyTimerRunning", false,
                "disconnectionMessage", "Connection lost!"), get(call(module::getSettings), "settings"));
        assertEquals("Connection lost!", NAPSettings.getDisconnectionMessage(app));

        // After draining, a sound setting starts no hardware update, while the metric setting
        // starts one after 2 s.
        hardwareUpdates();
        HashMap<String, Object> result = call(p -> module.setSettingString("alertSound", "bell", p));
        assertEquals(true, result.get("success"));
        assertEquals("bell", get(result, "settings", "alertSound"));
        idleFor(2000);
        assertEquals(0, hardwareUpdates());

        result = call(p -> module.setSettingBoolean("metric", false, p));
        assertEquals(false, get(result, "settings", "metric"));
        assertFalse(NAPSettings.isMetric(app));
        idleFor(2000);
        assertEquals(1, hardwareUpdates());

        // Stored under its key and read back by NAPSettings; the BLE tests show this text in the
        // drop notification.
        result = call(p -> module.setDeviceDisconnectionMessage("disconnectionMessage", "Probe lost", p));
        assertEquals("Probe lost", get(result, "settings", "disconnectionMessage"));
        assertEquals("Probe lost", NAPSettings.getDisconnectionMessage(app));
    }

    @Test
    public void aReloadedModuleAloneTakesTemperatureEventsAndEmitsNothingBeforeJSRuns() throws InterruptedException {
        state();
        // Invalidating and rebuilding on a fresh context plays a JS reload. The new context has no
        // event emitter registered.
        module.invalidate();
        module = (NAPModule) new NAPPackage().createNativeModules(new ReactApplicationContext(app)).get(0);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected, so a crash off the test thread still
        // fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            app.sendBroadcast(new Intent(NAPBleService.TEMPERATURE_EVENT)
                    .putExtra("data", new ArrayList<>(Arrays.asList(70.0, null, null, null))).putExtra("broadcast", true));
            // lastSeen being set shows the new module stored the reading. The extra 500 ms lets
            // late work run before the checks.
            waitFor(() -> get(state(), "probes", 0, "lastSeen") != null);
            Thread.sleep(500);
        } finally {
            // Restored in finally, so later tests get the default handler back.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
        // events fills only through the old context, so an empty queue means the invalidated
        // module emitted nothing.
        assertTrue(events.isEmpty());
    }

    @Test
    public void setAlertSchedulesAWakeUpAlarmThatPostsATimerNotification() {
        call(p -> module.setSettingString("timerSound", "bell", p));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = SystemClock.elapsedRealtime();
        // The second setAlert with the same id replaces the first. 90000.7 ms lands at now +
        // 90000, with the fraction dropped.
        run(() -> module.setAlert("7", "Tea", 1000.0));
        run(() -> module.setAlert("7", "Tea is ready", 90000.7));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 90000, alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);

        // Firing the alarm posts notification 7, the id parsed as a number, with the timer icon
        // and the timerSound channel sound.
        alarms.fireAlarm(alarm);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(7) != null);
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tea is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_stat_timer, notification.getSmallIcon().getResId());
        // The channel's sound URI ends in the bell resource id.
        assertEquals(String.valueOf(R.raw.bell), notifications.getNotificationChannel(notification.getChannelId()).getSound().getLastPathSegment());

        // Once 7 has fired, only the alarm for 8 is counted, and deleting it leaves none.
        run(() -> module.setAlert("8", "Eggs", 60000.0));
        assertEquals(1, alarms.getScheduledAlarms().size());
        run(() -> module.deleteAlert("8", "Eggs"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private DataSource sound(int id) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id);
    }

    @Test
    public void previewSoundPlaysTheNamedSoundForTenSecondsOrUntilStopped() {
        for (int sound : new int[]{R.raw.armywakeup, R.raw.bell, R.raw.matrixphone, R.raw.tubularbells, R.raw.viber}) {
            // Registering sixty-second media info lets the shadow players prepare and play each
            // sound.
            ShadowMediaPlayer.addMediaInfo(sound(sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Collects, in order, every player the module creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        assertEquals(true, call(p -> module.previewSound("bell", p)));
        ShadowMediaPlayer bell = shadowOf(players.get(0));
        assertEquals(sound(R.raw.bell), bell.getDataSource());
        // Playback lasts 10 s: the player is still playing at 9999 ms and has ended at 10000.
        idleFor(9999);
        assertTrue(players.get(0).isPlaying());
        idleFor(1);
        assertEquals(ShadowMediaPlayer.State.END, bell.getState());

        // An unknown name falls back to viber.
        call(p -> module.previewSound("unknown", p));
        ShadowMediaPlayer viber = shadowOf(players.get(1));
        assertEquals(sound(R.raw.viber), viber.getDataSource());
        assertTrue(players.get(1).isPlaying());
        // Stopping ends the player before its 10 s are up.
        assertEquals(true, call(module::stopPreviewSound));
        assertEquals(ShadowMediaPlayer.State.END, viber.getState());
    }
}
