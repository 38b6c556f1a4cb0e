package com.velbevio.accuprobe.native_module.db.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A probe with its stored values and its temp targets.
 */
public class NAPProbeWithValuesAndTargets {
    public NAPProbe probe;
    public List<NAPValue> values;
    public List<NAPTempTarget> tempTargets;

    /**
     * The probe's fields, with "values" and "tempTargets" as lists of their fields.
     */
    public HashMap<String, Object> toObject() {
        HashMap<String, Object> fields = probe.toObject();
        ArrayList<HashMap<String, Object>> valueObjects = new ArrayList<>();
        for (NAPValue value : values) {
            valueObjects.add(value.toObject());
        }
        ArrayList<HashMap<String, Object>> tempTargetObjects = new ArrayList<>();
        for (NAPTempTarget tempTarget : tempTargets) {
            tempTargetObjects.add(tempTarget.toObject());
        }
        fields.put("values", valueObjects);
        fields.put("tempTargets", tempTargetObjects);
        return fields;
    }
}
