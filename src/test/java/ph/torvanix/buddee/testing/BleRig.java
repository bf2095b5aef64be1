package ph.torvanix.buddee.testing;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import ph.torvanix.buddee.ble.SmartPlugBleService;
import ph.torvanix.buddee.ble.SmartPlugs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's Bluetooth side under Robolectric: Bluetooth on, the services the app starts
 * brought up as a phone would (one SmartPlugBleService, its intents handled in turn on its worker
 * thread), and the app's clock moved on while the plug stand-in and the service work in real time.
 */
public final class BleRig {
    private static ServiceController<SmartPlugBleService> service;
    private static int startId;

    /** Bluetooth on, location allowed, no live plugs, the service's locks back to one permit. */
    public static void setUp() {
        service = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Semaphore s : new Semaphore[]{SmartPlugBleService.writeToPlug, SmartPlugBleService.factoryReset,
                SmartPlugBleService.readPlugDetails, SmartPlugBleService.configureWifiLock, SmartPlugBleService.connectPlugLock,
                SmartPlugBleService.writeScheduleLock, SmartPlugBleService.writeScheduleToggleLock}) {
            s.drainPermits();
            s.release();
        }
        SmartPlugs.getInstance().getBleDevices().clear();
        SmartPlugs.getInstance().configureModel = null;
    }

    /** Stops the service: its worker thread, maybe still waiting on a lock, is interrupted. */
    public static void tearDown() {
        if (service == null) return;
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        service.destroy();
        worker.getThread().interrupt();
        service = null;
    }

    /**
     * Moves the main looper's clock on by 100 ms at a time and starts the services the app asked
     * for, until the condition holds; false after timeoutMs of real time.
     */
    public static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    private static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!SmartPlugBleService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(SmartPlugBleService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    private BleRig() {
    }
}
