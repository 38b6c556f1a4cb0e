package com.velbevio.accuprobe.native_module.db.models;

import java.util.HashMap;

/**
 * A row of the probes table, one for each probe index 0 to 3.
 */
public class NAPProbe {
    public int index;
    public String foodType;
    public String doneness;
    public String label;
    public Long lastSeen;

    /**
     * setupProbe requires index, food type and doneness; resetProbe sets them back to null.
     */
    public boolean isSetup() {
        return foodType != null && doneness != null;
    }

    public HashMap<String, Object> toObject() {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("index", index);
        fields.put("foodType", foodType);
        fields.put("doneness", doneness);
        fields.put("label", label);
        fields.put("lastSeen", lastSeen);
        return fields;
    }
}
