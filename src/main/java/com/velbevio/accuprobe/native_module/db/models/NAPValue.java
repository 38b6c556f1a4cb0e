package com.velbevio.accuprobe.native_module.db.models;

import java.util.HashMap;

/**
 * A row of the values table: one reading of one probe, null celsius when the probe was absent.
 */
public class NAPValue {
    public long id;
    public long timestamp;
    public Double celsius;
    public int probeIndex;

    public HashMap<String, Object> toObject() {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("timestamp", timestamp);
        fields.put("celsius", celsius);
        fields.put("probeIndex", probeIndex);
        return fields;
    }
}
