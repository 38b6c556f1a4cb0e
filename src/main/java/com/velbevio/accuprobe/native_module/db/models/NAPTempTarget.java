/*
 * Holds one temperature target of a probe and turns it into a map of its fields for JS. The tests
 * show each threshold alerting once upward and once downward. The four hasAlerted flags record
 * which of those crossings have fired, and the title and message fields supply each alert's text.
 */
package com.velbevio.accuprobe.native_module.db.models;

import java.util.HashMap;

/**
 * A row of the temptargets table. id is also the id of the target's alert notification.
 */
public class NAPTempTarget {
    public int id;
    public int probeIndex;
    public Double temp1;
    public Double temp2;
    /**
     * Set once temp1 has alerted on the way up, so it does not alert again. The module tests show
     * that an update giving temp1 a new value clears it, while resending the same value keeps it.
     */
    public boolean hasAlerted1;
    public boolean hasAlerted2;
    public boolean hasAlerted1Down;
    public boolean hasAlerted2Down;
    public boolean isMainTarget;
    public String title1;
    public String title2;
    public String message1;
    public String message2;
    public String title1Down;
    public String title2Down;
    public String message1Down;
    public String message2Down;
    public boolean isRestingAlert;

    /**
     * A target with a second temperature is a range from temp1 to temp2.
     */
    public boolean isRange() {
        return temp2 != null;
    }

    /**
     * Every field goes in under its own name, nulls included, so JS receives unset temperatures
     * and texts as null values, not as missing keys.
     */
    public HashMap<String, Object> toObject() {
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("id", id);
        fields.put("probeIndex", probeIndex);
        fields.put("temp1", temp1);
        fields.put("temp2", temp2);
        fields.put("hasAlerted1", hasAlerted1);
        fields.put("hasAlerted2", hasAlerted2);
        fields.put("hasAlerted1Down", hasAlerted1Down);
        fields.put("hasAlerted2Down", hasAlerted2Down);
        fields.put("isMainTarget", isMainTarget);
        fields.put("title1", title1);
        fields.put("title2", title2);
        fields.put("message1", message1);
        fields.put("message2", message2);
        fields.put("title1Down", title1Down);
        fields.put("title2Down", title2Down);
        fields.put("message1Down", message1Down);
        fields.put("message2Down", message2Down);
        fields.put("isRestingAlert", isRestingAlert);
        return fields;
    }
}
