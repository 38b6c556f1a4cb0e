/*
 * Declares the probe, reading, temperature-target and device queries as abstract methods, and adds
 * plain Java wrappers that chain several of them. The wrappers call only the abstract methods, so
 * they run against whatever implementation the database supplies. insertProbeValues takes one
 * reading list per poll, where list position is the probe index, and updates each stored probe's
 * lastSeen before appending a reading row.
 */
package com.velbevio.accuprobe.native_module.db;

import com.velbevio.accuprobe.native_module.db.models.NAPDevice;
import com.velbevio.accuprobe.native_module.db.models.NAPProbe;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPProbeWithValuesAndTargets;
import com.velbevio.accuprobe.native_module.db.models.NAPTempTarget;
import com.velbevio.accuprobe.native_module.db.models.NAPValue;

import java.util.ArrayList;
import java.util.List;

public abstract class NAPDao {
    public abstract List<NAPProbe> getProbe(int probeIndex);

    public abstract NAPProbeWithTargets getProbeWithTargets(int probeIndex);

    public abstract NAPProbeWithValuesAndTargets getProbeWithValuesAndTargets(int probeIndex);

    public abstract List<NAPProbeWithValuesAndTargets> getProbesWithValuesAndTargets();

    public abstract void updateProbe(NAPProbe probe);

    public abstract int setupProbe(int probeIndex, String foodType, String doneness, String label);

    public abstract void deleteAllButLastValueForProbe(int probeIndex);

    public abstract void deleteValuesForProbe(int probeIndex);

    public abstract void insertValue(NAPValue value);

    public abstract long insertProbe(NAPProbe probe);

    public abstract NAPTempTarget getTempTarget(int id);

    public abstract int updateTempTarget(NAPTempTarget tempTarget);

    public abstract int deleteTempTarget(int id);

    public abstract long insertTempTarget(NAPTempTarget tempTarget);

    public abstract int removeAllTempTargets(int probeIndex);

    public abstract List<NAPDevice> getDevices();

    public abstract void insertDevice(NAPDevice device);

    public abstract void setOtherDevicesNotSelected(String selectedMac);

    public abstract void updateBatteryLevel(String mac, int batteryLevel);

    /******************************************************************************************************************************************************************
     * Wrappers
     */

    public boolean resetProbe(int probeIndex) {
        // Passes null for food type, doneness and label; only this count decides the result, so
        // true means at least one probe row matched probeIndex.
        int rowsChanged = setupProbe(probeIndex, null, null, null);
        // Runs even when no probe row matched, and has no effect on the returned flag.
        deleteAllButLastValueForProbe(probeIndex);
        return rowsChanged > 0;
    }

    public void selectDevice(NAPDevice device) {
        // The insert runs first so the device's row exists before every other MAC is marked not
        // selected.
        insertDevice(device);
        setOtherDevicesNotSelected(device.mac);
    }

    public void insertProbeValues(ArrayList<Double> celsiusValues) {
        long timestamp = System.currentTimeMillis();

        // Each list position is a probe index, and every probe in one call shares the timestamp
        // taken above; for example, [21.5, null] gives probe 0 lastSeen = now and probe 1 lastSeen
        // = null, and both log a row stamped now.
        for (int probeIndex = 0; probeIndex < celsiusValues.size(); ++probeIndex) {
            NAPProbe probe = null;
            List<NAPProbe> probesList = getProbe(probeIndex);
            // Indexes with no stored probe row leave probe null and are skipped, so no reading is
            // kept for them.
            if (probesList != null && probesList.size() > 0) {
                probe = probesList.get(0);
            }

            if (probe != null) {
                if (celsiusValues.get(probeIndex) != null) {
                    probe.lastSeen = timestamp;
                } else {
                    probe.lastSeen = null;
                }

                updateProbe(probe);

                // if probe isn't setup, remove all stored values
                if (!probe.isSetup()) {
                    deleteValuesForProbe(probeIndex);
                }
                NAPValue value = new NAPValue();
                value.celsius = celsiusValues.get(probeIndex);
                value.probeIndex = probeIndex;
                value.timestamp = timestamp;
                insertValue(value);
            }
        }
    }
}
