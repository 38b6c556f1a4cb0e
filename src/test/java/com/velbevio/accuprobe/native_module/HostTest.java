package com.velbevio.accuprobe.native_module;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velbevio.accuprobe.native_module.db.NAPDBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays React Native's part as the start example does: the module comes from NAPPackage on the
 * MainApplication that Robolectric starts, its methods run on a worker thread, and JS events are
 * collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected Application app;
    protected ReactApplicationContext context;
    protected NAPModule module;
    protected final LinkedBlockingQueue<Map.Entry<String, HashMap<String, Object>>> events = new LinkedBlockingQueue<>();

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(Map.entry(name, ((ReadableMap) data).toHashMap())));
        module = (NAPModule) new NAPPackage().createNativeModules(context).get(0);
    }

    @After
    public void closeDatabase() {
        NAPDBManager.getDB().close();
    }

    /** Calls a module method on a worker thread and returns what it resolves, idling the main looper meanwhile. */
    protected <T> T call(Consumer<Promise> method) {
        return await(start(method));
    }

    /** Calls a module method on a worker thread and waits for it to return; the future completes with what it resolves. */
    protected CompletableFuture<Object> start(Consumer<Promise> method) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        run(() -> method.accept(value -> result.complete(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value)));
        return result;
    }

    @SuppressWarnings("unchecked")
    protected <T> T await(CompletableFuture<Object> result) {
        waitFor(result::isDone);
        return (T) result.join();
    }

    /** Runs on a worker thread, as React Native calls module methods, and waits for it. */
    protected void run(Runnable work) {
        Thread thread = new Thread(work);
        thread.start();
        waitFor(() -> !thread.isAlive());
    }

    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next JS event of that name, skipping others. */
    protected HashMap<String, Object> event(String name) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Map.Entry<String, HashMap<String, Object>> event = events.poll(5, TimeUnit.MILLISECONDS);
                if (event != null && event.getKey().equals(name)) {
                    return event.getValue();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    protected Intent nextStartedService(String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no service started with " + action, intent);
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    protected static WritableMap js(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Arguments.makeNativeMap(map);
    }

    @SuppressWarnings("unchecked")
    protected static Object get(Object mapOrList, Object... path) {
        Object value = mapOrList;
        for (Object key : path) {
            value = key instanceof Integer ? ((ArrayList<Object>) value).get((Integer) key) : ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    /** How many hardware updates were asked of the service since the last look. */
    protected int hardwareUpdates() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            count += "requestSendStateUpdateToHardware".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    protected HashMap<String, Object> state() {
        return call(module::getState);
    }
}
