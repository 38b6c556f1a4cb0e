/*
 * Base callback whose invoke does nothing, so callers override it to receive a result.
 */
package com.velbevio.accuprobe.native_module;

public class NAPCallback <T> {
    public void invoke(T result) { }
}
