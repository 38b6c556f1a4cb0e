package com.velbevio.accuprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velbevio.accuprobe.native_module.NAPBleService;
import com.velbevio.accuprobe.native_module.NAPModule;
import com.velbevio.accuprobe.native_module.NAPPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays React Native's part on the Application that Robolectric starts from the manifest: makes
 * the context, prints each JS event, loads NAPPackage's modules and calls getState on a worker
 * thread. Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> System.out.println("JS event " + eventName + ": " + data));

        List<NativeModule> modules = new NAPPackage().createNativeModules(context);
        NAPModule module = (NAPModule) modules.get(0);

        CompletableFuture<Object> state = new CompletableFuture<>();
        new Thread(() -> module.getState(state::complete)).start();
        System.out.println("getState: " + state.get(30, TimeUnit.SECONDS));

        // Android would start the service that the module asked for; it answers with its state.
        Intent started = shadowOf(application).getNextStartedService();
        Robolectric.buildService(NAPBleService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
