/*
 * Builds the package's module list for React Native, which holds one NAPModule made on the given
 * context for each call.
 */
package com.velbevio.accuprobe.native_module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands NAPModule to React Native.
 */
public class NAPPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Tests and the start example cast get(0) to NAPModule, so it must stay first.
        modules.add(new NAPModule(reactContext));
        return modules;
    }
}
