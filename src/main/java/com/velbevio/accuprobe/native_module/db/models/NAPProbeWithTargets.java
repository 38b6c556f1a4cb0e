package com.velbevio.accuprobe.native_module.db.models;

import java.util.List;

/**
 * A probe with the temp targets whose probeIndex is its index.
 */
public class NAPProbeWithTargets {
    public NAPProbe probe;
    public List<NAPTempTarget> tempTargets;
}
