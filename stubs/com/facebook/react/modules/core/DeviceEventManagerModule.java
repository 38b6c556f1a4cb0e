// Stand-in for React Native's DeviceEventManagerModule (see README): only the event emitter type
// that the host registers with the ReactApplicationContext.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
