package com.velbevio.accuprobe.native_module.db.models;

import java.util.HashMap;

/**
 * A row of the devices table: a probe that has been connected, keyed by its mac.
 */
public class NAPDevice {
    public String mac;
    public String name;
    public boolean isSelected;
    public int batteryLevel;

    public HashMap<String, Object> toObject() {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("mac", mac);
        fields.put("name", name);
        fields.put("isSelected", isSelected);
        fields.put("batteryLevel", batteryLevel);
        return fields;
    }
}
