/*
 * Thin static layer between bridge-style calls and the DAO returned by NAPDBManager.getDB().
 * Incoming maps carry loosely typed values. Each map-based method checks the required keys, casts
 * numbers from Double to int and copies only the keys that are present and non-null onto a model
 * before one DAO call; when a required key is missing it returns false without touching the DB.
 * Most methods run their DAO call on the caller's thread, while the two callback methods read on a
 * new background thread and deliver the result on the main thread. Returned HashMaps come from
 * each model's toObject.
 */
package com.velbevio.accuprobe.native_module;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velbevio.accuprobe.native_module.db.NAPDBManager;
import com.velbevio.accuprobe.native_module.db.models.NAPDevice;
import com.velbevio.accuprobe.native_module.db.models.NAPProbe;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithValuesAndTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPTempTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NAPPersistence {
    
    /**
     * Creates and selects the specified device
     * @param mac
     * @param name
     */
    public static void createAndSelectDevice(String mac, String name) {
        
        // Builds a device with only mac, name and the selected flag; how other devices' selection
        // is affected is left to the DAO's selectDevice.
        NAPDevice device = new NAPDevice();
        device.mac = mac;
        device.name = name;
        device.isSelected = true;
        
        NAPDBManager.getDB().dao().selectDevice(device);
    }
    
    /**
     * Deselects the specified device
     * @param mac
     * @param name
     */
    public static void deselectDevice(String mac, String name) {
        // Makes the same DAO call as createAndSelectDevice but with isSelected false, so selecting
        // and deselecting share one write path.
        NAPDevice device = new NAPDevice();
        device.mac = mac;
        device.name = name;
        device.isSelected = false;
        
        NAPDBManager.getDB().dao().selectDevice(device);
    }
    
    
    /**
     * Insert values for all probes into the DB
     * @param data - An array of Doubles containing probe values
     */
    public static void insertProbeValues(ArrayList<Double> data) {
        // Passes the readings straight through; the DAO decides how each list position maps to a
        // probe.
        NAPDBManager.getDB().dao().insertProbeValues(data);
    }
    
    /**
     * Updates the battery level
     * @param mac
     * @param battery
     */
    public static void updateBatteryLevel(String mac, int battery) {
        // Runs synchronously on the caller's thread, like the other non-callback methods.
        NAPDBManager.getDB().dao().updateBatteryLevel(mac, battery);
    }
    
    /**
     * Converts each device with toObject so the caller receives plain maps; an empty table gives
     * an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getDevices() {
        List<NAPDevice> devices = NAPDBManager.getDB().dao().getDevices();
        ArrayList<HashMap<String, Object>>deviceObjects = new ArrayList<>();
        for (NAPDevice device : devices) {
            deviceObjects.add(device.toObject());
        }
        return deviceObjects;
    }
    
    /**
     * Loads the probe data on a background thread and passes it to the callback on the main thread
     * @param probeIndex
     * @param callback
     */
    public static void getProbeWithValuesAndTargets(final int probeIndex, final NAPCallback<NAPProbeWithValuesAndTargets> callback) {
        // Starts a new thread for each call, so several requests may run at once and their results
        // may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Lowers this thread's priority so the DB read competes less with the UI thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                final NAPProbeWithValuesAndTargets probe = NAPDBManager.getDB().dao().getProbeWithValuesAndTargets(probeIndex);
                // Posts to the main looper so the callback always runs on the UI thread, even
                // though the read happened on this thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(probe);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Loads the data of all probes on a background thread and passes it to the callback on the main thread
     * @param callback
     */
    public static void getProbesWithValuesAndTargets(final NAPCallback<List<NAPProbeWithValuesAndTargets>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Same query as getProbesWithValues, but read off the caller's thread and returned
                // as models instead of maps.
                final List<NAPProbeWithValuesAndTargets> probes = NAPDBManager.getDB().dao().getProbesWithValuesAndTargets();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(probes);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Synchronous counterpart of getProbesWithValuesAndTargets: it blocks the caller for the whole
     * query, then converts each probe with toObject.
     */
    public static ArrayList<HashMap<String, Object>> getProbesWithValues() {
        List<NAPProbeWithValuesAndTargets> probes = NAPDBManager.getDB().dao().getProbesWithValuesAndTargets();
        ArrayList<HashMap<String, Object>>probeObjects = new ArrayList<>();
        for (NAPProbeWithValuesAndTargets probe : probes) {
            probeObjects.add(probe.toObject());
        }
        return probeObjects;
    }
    
    /**
     * Inserts the four probes
     */
    public static void createProbesIfNotExists() {
        // Inserts probe rows with indices 0 to 3, one for each of four probe slots. Whether an
        // existing index is skipped or replaced depends on the DAO's insertProbe conflict
        // handling.
        for (int i = 0; i < 4; i++) {
            NAPProbe probe = new NAPProbe();
            probe.index = i;
            NAPDBManager.getDB()
                .dao()
                .insertProbe(probe);
        }
    }
    
    /**
     * Requires index, foodType and doneness, while label is optional and stays null when absent.
     * Returns true only when the DAO reports at least one updated row, so an index with no probe
     * row gives false.
     */
    public static boolean setupProbe(HashMap<String, Object> map) {
        
        if (!map.containsKey("index") || map.get("index") == null) {
            return false;
        }
        
        if (!map.containsKey("foodType") || map.get("foodType") == null) {
            return false;
        }
        
        if (!map.containsKey("doneness") || map.get("doneness") == null) {
            return false;
        }
        
        // Numbers arrive as Double, so 2.0 becomes probe index 2 after intValue; a value of any
        // other type fails this cast with ClassCastException.
        Double index = (Double)map.get("index");
        
        String label = null;
        if (map.containsKey("label") && map.get("label") != null) {
            label = (String)map.get("label");
        }
        
        // keys: 'index', 'foodType', 'doneness', 'label'
        int rowsUpdated = NAPDBManager.getDB()
                .dao()
                .setupProbe(
                    index.intValue(),
                    (String)map.get("foodType"),
                    (String)map.get("doneness"),
                    label
                );
        
        return rowsUpdated > 0;
    }
    
    /**
     * A null index returns false; otherwise the DAO's own boolean result is passed back.
     */
    public static boolean resetProbe(Integer probeIndex) {
        
        if (probeIndex == null) {
            return false;
        }
        
        return NAPDBManager.getDB()
                .dao()
                .resetProbe(probeIndex);
    }
    
    /**
     * Builds a new target from the map. probeIndex and temp1 are required; every other key is
     * optional and, when absent or null, leaves the field at NAPTempTarget's default. The alert
     * flags are never read from the map, so a new target starts with the model's default flags.
     */
    public static boolean insertTempTarget(HashMap<String, Object> map) {
        // keys: 'probeIndex', 'temp1', 'temp2', 'isMainTarget', 'title1', 'title2', 'message1', 'message2', 'title1Down', 'title2Down', 'message1Down', 'message2Down', 'isRestingAlert'
    
        if (!map.containsKey("probeIndex") || map.get("probeIndex") == null) {
            return false;
        }
    
        if (!map.containsKey("temp1") || map.get("temp1") == null) {
            return false;
        }
    
        // probeIndex arrives as a Double and is truncated to int, so 1.0 becomes 1.
        Double probeIndex = (Double)map.get("probeIndex");
        NAPTempTarget tempTarget = new NAPTempTarget();
        tempTarget.probeIndex = probeIndex.intValue();
        tempTarget.temp1 = (Double)map.get("temp1");
    
        // In NAPNotifier, temp2 is read only in the range branch; single targets use temp1 alone.
        if (map.containsKey("temp2") && map.get("temp2") != null) {
            tempTarget.temp2 = (Double)map.get("temp2");
        }
    
        if (map.containsKey("isMainTarget") && map.get("isMainTarget") != null) {
            tempTarget.isMainTarget = (Boolean)map.get("isMainTarget");
        }
    
        if (map.containsKey("title1") && map.get("title1") != null) {
            tempTarget.title1 = (String)map.get("title1");
        }
    
        if (map.containsKey("title2") && map.get("title2") != null) {
            tempTarget.title2 = (String)map.get("title2");
        }
    
        if (map.containsKey("message1") && map.get("message1") != null) {
            tempTarget.message1 = (String)map.get("message1");
        }
    
        if (map.containsKey("message2") && map.get("message2") != null) {
            tempTarget.message2 = (String)map.get("message2");
        }
    
        if (map.containsKey("title1Down") && map.get("title1Down") != null) {
            tempTarget.title1Down = (String)map.get("title1Down");
        }
    
        if (map.containsKey("title2Down") && map.get("title2Down") != null) {
            tempTarget.title2Down = (String)map.get("title2Down");
        }
    
        if (map.containsKey("message1Down") && map.get("message1Down") != null) {
            tempTarget.message1Down = (String)map.get("message1Down");
        }
    
        if (map.containsKey("message2Down") && map.get("message2Down") != null) {
            tempTarget.message2Down = (String)map.get("message2Down");
        }
    
        if (map.containsKey("isRestingAlert") && map.get("isRestingAlert") != null) {
            tempTarget.isRestingAlert = (Boolean)map.get("isRestingAlert");
        }
        
        long rowsInserted = NAPDBManager.getDB()
                .dao()
                .insertTempTarget(tempTarget);
    
        // The DAO returns a long, and any positive value counts as a successful insert.
        return rowsInserted > 0;
    }
    
    /**
     * Only a null index returns false; true comes back whatever number of rows the DAO removed,
     * including none.
     */
    public static boolean removeAllTempTargets(Integer probeIndex) {
    
        if (probeIndex == null) {
            return false;
        }
    
        NAPDBManager.getDB()
            .dao()
            .removeAllTempTargets(probeIndex);
    
        return true;
    }
    
    /**
     * Applies a partial update to an existing target: only keys present with a non-null value
     * overwrite fields, so a null in the map cannot clear a field. Returns false when id is
     * missing or no target has that id; otherwise returns true when the DAO reports an updated
     * row.
     */
    public static boolean updateTempTarget(HashMap<String, Object> map) {
        // keys: 'id', 'temp1', 'temp2', 'isMainTarget', 'title1', 'title2', 'message1', 'message2', 'title1Down', 'title2Down', 'message1Down', 'message2Down', 'isRestingAlert'
    
        if (!map.containsKey("id") || map.get("id") == null) {
            return false;
        }
    
        
        Double targetId = (Double)map.get("id");
        // Loading the stored row first keeps the fields and alert flags that the map does not
        // name.
        NAPTempTarget tempTarget = NAPDBManager.getDB().dao().getTempTarget(targetId.intValue());
        if (tempTarget == null) {
            return false;
        }
        
    
        if (map.containsKey("temp1") && map.get("temp1") != null) {
            Double newTemp = (Double)map.get("temp1");
            // Changing temp1 clears hasAlerted1 so NAPNotifier can alert again at the new value.
            // For example, moving from 70.0 to 75.0 re-arms the upward alert, while resending 70.0
            // keeps the flag. hasAlerted1Down keeps its stored value, and a stored null temp1
            // leaves the flag alone.
            if (tempTarget.temp1 != null && !tempTarget.temp1.equals(newTemp)) {
                tempTarget.hasAlerted1 = false;
            }
            tempTarget.temp1 = newTemp;
        }
    
        if (map.containsKey("temp2") && map.get("temp2") != null) {
            Double newTemp = (Double)map.get("temp2");
            // Same re-arming rule for temp2 and hasAlerted2.
            if (tempTarget.temp2 != null && !tempTarget.temp2.equals(newTemp)) {
                tempTarget.hasAlerted2 = false;
            }
            tempTarget.temp2 = newTemp;
        }
    
        if (map.containsKey("isMainTarget") && map.get("isMainTarget") != null) {
            tempTarget.isMainTarget = (Boolean)map.get("isMainTarget");
        }
    
        if (map.containsKey("title1") && map.get("title1") != null) {
            tempTarget.title1 = (String)map.get("title1");
        }

        if (map.containsKey("title2") && map.get("title2") != null) {
            tempTarget.title2 = (String)map.get("title2");
        }

        if (map.containsKey("message1") && map.get("message1") != null) {
            tempTarget.message1 = (String)map.get("message1");
        }

        if (map.containsKey("message2") && map.get("message2") != null) {
            tempTarget.message2 = (String)map.get("message2");
        }

        if (map.containsKey("title1Down") && map.get("title1Down") != null) {
            tempTarget.title1Down = (String)map.get("title1Down");
        }

        if (map.containsKey("title2Down") && map.get("title2Down") != null) {
            tempTarget.title2Down = (String)map.get("title2Down");
        }

        if (map.containsKey("message1Down") && map.get("message1Down") != null) {
            tempTarget.message1Down = (String)map.get("message1Down");
        }

        if (map.containsKey("message2Down") && map.get("message2Down") != null) {
            tempTarget.message2Down = (String)map.get("message2Down");
        }

        if (map.containsKey("isRestingAlert") && map.get("isRestingAlert") != null) {
            tempTarget.isRestingAlert = (Boolean)map.get("isRestingAlert");
        }

        // Writes the whole merged object back, including any alert flags left untouched.
        int rowsUpdated = NAPDBManager.getDB()
                .dao()
                .updateTempTarget(tempTarget);

        return rowsUpdated > 0;
    }
    
    /**
     * As with removeAllTempTargets, only a null id returns false; an id with no matching row still
     * returns true.
     */
    public static boolean deleteTempTarget(Integer targetId) {
        
        if (targetId == null) {
            return false;
        }
        NAPDBManager.getDB()
            .dao()
            .deleteTempTarget(targetId);
        
        return true;
    }
    
}
