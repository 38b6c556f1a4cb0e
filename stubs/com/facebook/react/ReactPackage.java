// Stand-in for React Native's ReactPackage (see README): the bridge needs React Native's native
// libraries on a phone, so this folder holds the few bridge types that the module uses.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
