// Stand-in for the smart plug itself (a Bluetooth LE device), brought to the app by Robolectric's
// Bluetooth shadows: it advertises its name and address to the LE scanner, bonds when asked,
// answers GATT connections with the characteristics of ble/SmartPlugs.plugCharacteristics, decodes
// writes and encodes reads with its own PIN through the app's SmartPlugs (AES/ECB), keeps its
// state (owner, Wi-Fi and the LAN IP it gets with them, power, date-time, schedules, real-time
// data) and notifies NOTIFY_VALUE_CHANGE with the index of what changed. Each connection has its
// own characteristics, and a read is answered on the connection that holds it. Connections, read
// replies and notifications come from the plug's own "radio" thread, as from a binder thread on a
// phone; write confirmations come at once from the shadow. Once on Wi-Fi it tells its cloud (the
// property buddee.api) its serial and Bluetooth address. Use: new Plug(name, mac, pin, serial)
// .wifi(ssid, password).powerOn() with Bluetooth on; powerOff() in tearDown.
package standin.plug;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.ble.SmartPlugs.plugCharacteristics;

import static org.robolectric.Shadows.shadowOf;

public class Plug {

    /** CUSTOMER_ID of a plug nobody owns. */
    public static final String NO_OWNER = "1234567890";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name, address, pin, serial;

    // state, read by tests; written by the app over BLE
    public volatile String owner = NO_OWNER;
    public volatile String ssid = "", password = "", lanIp = "0.0.0.0", dateTime = "";
    public volatile int authType = -1, power, scheduleToggle, realtime, showYourself, debugLevel;
    public volatile byte[] scheduleAm = new byte[0], schedulePm = new byte[0];
    /** The load plugged in, in watts, drawn while the power is on. */
    public volatile double loadWatts = 100;
    /** Every characteristic written, in order (its enum name). */
    public final List<String> writes = new ArrayList<>();

    private final Map<String, String> networks = new HashMap<>();
    /** Each connection's own characteristics (what its phone side holds), by UUID. */
    private final Map<BluetoothGatt, Map<UUID, Characteristic>> chars = new HashMap<>();
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    private ScheduledExecutorService radio;
    private BluetoothDevice device;
    private ScanResult advertisement;
    private int lastBondState;

    public Plug(String name, String address, String pin, String serial) {
        this.name = name;
        this.address = address;
        this.pin = pin;
        this.serial = serial;
    }

    /** A Wi-Fi network in the plug's reach, which it joins with this password. */
    public Plug wifi(String ssid, String password) {
        networks.put(ssid, password);
        return this;
    }

    /** Plugged in: advertises and accepts connections. Bluetooth must be on. */
    public Plug powerOn() {
        radio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "plug-" + address);
            t.setDaemon(true);
            return t;
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        lastBondState = device.getBondState();
        radio.scheduleWithFixedDelay(this::watchBond, 50, 50, TimeUnit.MILLISECONDS);
        advertisement = new ScanResult(device, null, -55, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(advertisement);
        for (ScanCallback cb : shadowOf(scanner).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
        return this;
    }

    /** Unplugged: every connection drops (reported on the calling thread). */
    public void powerOff() {
        radio.shutdownNow();
        List<BluetoothGatt> connected;
        synchronized (gatts) {
            connected = new ArrayList<>(gatts);
            gatts.clear();
        }
        for (BluetoothGatt gatt : connected) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /**
     * A reply reaches the phone after its UI thread has finished what it was doing: waits until
     * the main looper has run (at most 10 s), as the air time of a real reply lets it.
     */
    private static void afterMainThread() {
        CountDownLatch ran = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(ran::countDown);
        try {
            ran.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The stack's part of bonding: announces each bond state change of the plug's device. */
    private void watchBond() {
        int state = device.getBondState();
        if (state != lastBondState) {
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, lastBondState);
            lastBondState = state;
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    /** The app called connectGatt on the plug's device: serve the services, then connect. */
    private void connecting(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services(gatt)) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(chars.get(gatt).get(uuid(plugCharacteristics.NOTIFY_VALUE_CHANGE)));
        radio.schedule(() -> {
            afterMainThread();
            synchronized (gatts) {
                gatts.add(gatt);
            }
            shadow.notifyConnection(address);
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** The services of one connection, its characteristics answering on that connection. */
    private List<BluetoothGattService> services(BluetoothGatt gatt) {
        Map<Character, BluetoothGattService> byGroup = new LinkedHashMap<>();
        Map<UUID, Characteristic> own = new HashMap<>();
        synchronized (chars) {
            chars.put(gatt, own);
        }
        for (plugCharacteristics c : plugCharacteristics.values()) {
            char group = (char) Integer.parseInt(c.toString().substring(4, 6), 16);
            BluetoothGattService service = byGroup.get(group);
            if (service == null) {
                service = new BluetoothGattService(UUID.fromString("4254" + c.toString().substring(4, 6) + "00-436F-6E63-6570-63696F6E5350"),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                byGroup.put(group, service);
            }
            Characteristic ch = new Characteristic(c, gatt);
            own.put(uuid(c), ch);
            service.addCharacteristic(ch);
        }
        return new ArrayList<>(byGroup.values());
    }

    private static UUID uuid(plugCharacteristics c) {
        return UUID.fromString(c.toString());
    }

    /** Sends NOTIFY_VALUE_CHANGE = index to every connection that enabled notifications. */
    public void notifyChange(final int index) {
        radio.execute(() -> {
            afterMainThread();
            List<BluetoothGatt> connected;
            synchronized (gatts) {
                connected = new ArrayList<>(gatts);
            }
            for (BluetoothGatt gatt : connected) {
                Characteristic notify;
                synchronized (chars) {
                    notify = chars.get(gatt).get(uuid(plugCharacteristics.NOTIFY_VALUE_CHANGE));
                }
                if (!shadowOf(gatt).isConnected()
                        || !Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue())) {
                    continue;
                }
                notify.local = SmartPlugs.encryptData(index, 16, pin);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, notify.local);
            }
        });
    }

    private String text(byte[] value) {
        return (String) SmartPlugs.decryptData(value, false, pin);
    }

    private int number(byte[] value) {
        return (int) SmartPlugs.decryptData(value, true, pin);
    }

    /** A value the app wrote, decoded with the plug's PIN. */
    synchronized void written(plugCharacteristics c, byte[] value) {
        writes.add(c.name());
        switch (c) {
            case WIFI_SSID: ssid = text(value); lanIp = "0.0.0.0"; break;
            case WIFI_PASSWORD: password = text(value); break;
            case WIFI_AUTHENTICATION_TYPE: authType = number(value); joinWifi(); break;
            case CUSTOMER_ID: owner = text(value); break;
            case DATETIME: dateTime = text(value); break;
            case DEBUG_LEVEL: debugLevel = number(value); break;
            case SCHEDULE_AM: scheduleAm = SmartPlugs.decryptData(value, pin); break;
            case SCHEDULE_PM: schedulePm = SmartPlugs.decryptData(value, pin); break;
            case SCHEDULE_TOGGLE: scheduleToggle = number(value); break;
            case REALTIME_TOGGLE:
                realtime = number(value);
                if (realtime == 1) notifyChange(0);
                break;
            case TOGGLE_POWER:
                power = number(value) == 1 ? 1 : 0;
                notifyChange(5);
                break;
            case SHOW_YOURSELF: showYourself = number(value); break;
            case FACTORY_RESET:
                owner = NO_OWNER; ssid = ""; password = ""; authType = -1; lanIp = "0.0.0.0";
                scheduleAm = new byte[0]; schedulePm = new byte[0]; scheduleToggle = 0;
                break;
            default: break;
        }
    }

    /** Joins the network if it is in reach and the password and security type (WPA/WPA2 = 2, open = 0) fit. */
    private void joinWifi() {
        String expected = networks.get(ssid);
        boolean open = authType == 0 && expected != null && expected.isEmpty();
        if (expected != null && (open || (authType > 0 && expected.equals(password)))) {
            lanIp = "192.168.1." + (100 + (Math.abs(serial.hashCode()) % 100));
            notifyChange(8);
            radio.execute(this::reportOnline);
        } else {
            lanIp = "0.0.0.0";
        }
    }

    /**
     * Online, the plug tells its cloud (the system property buddee.api, where it is set) its serial
     * and Bluetooth address, 12 hex digits as /get_all_device lists them.
     */
    private void reportOnline() {
        String cloud = System.getProperty("buddee.api");
        if (cloud == null) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(cloud + "/_plug_online").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(new JSONObject().put("serial", serial).put("bl_mac_address", address.replace(":", ""))
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
        } catch (Exception e) {
            System.err.println("plug " + serial + ": its cloud is not reached: " + e);
        }
    }

    /** A value the app reads, encoded with the plug's PIN. */
    synchronized byte[] read(plugCharacteristics c) {
        switch (c) {
            case MODEL: return SmartPlugs.encryptData("BUDDEE-SP1", 16, pin);
            case SERIAL_NUMBER: return SmartPlugs.encryptData(serial, 0, pin);
            case CC3200_SERIAL: return SmartPlugs.encryptData("CC" + serial, 0, pin);
            case CC2451_SERIAL: return SmartPlugs.encryptData("BT" + serial, 0, pin);
            case RF_HARDWARE: return SmartPlugs.encryptData("RF-1.0", 16, pin);
            case POWER_BOARD_VERSION: return SmartPlugs.encryptData("PB-1.0", 16, pin);
            case BLUETOOTH_MAC_ADDRESS:
            case WIFI_MAC_ADDRESS: return SmartPlugs.encrypt(Arrays.copyOf(mac(c == plugCharacteristics.WIFI_MAC_ADDRESS), 16), pin);
            case WIFI_SSID: return SmartPlugs.encryptData(ssid, 32, pin);
            case WIFI_PASSWORD: return SmartPlugs.encryptData("", 64, pin);
            case WIFI_AUTHENTICATION_TYPE: return SmartPlugs.encryptData(authType, 16, pin);
            case CUSTOMER_ID: return SmartPlugs.encryptData(owner, 16, pin);
            case DATETIME: return SmartPlugs.encryptData(dateTime, 16, pin);
            case DEBUG_LEVEL: return SmartPlugs.encryptData(debugLevel, 16, pin);
            case SCHEDULE_AM: return SmartPlugs.encrypt(block(scheduleAm), pin);
            case SCHEDULE_PM: return SmartPlugs.encrypt(block(schedulePm), pin);
            case SCHEDULE_TOGGLE: return SmartPlugs.encryptData(scheduleToggle, 16, pin);
            case REALTIME_TOGGLE: return SmartPlugs.encryptData(realtime, 16, pin);
            case AUTHENTICATION_STATUS: return SmartPlugs.encryptData(1, 16, pin);
            case WIFI_STATE:
            case INTERNET_CONNECTION: return SmartPlugs.encryptData("0.0.0.0".equals(lanIp) ? 0 : 1, 16, pin);
            case POWER_STATE: return SmartPlugs.encryptData(power, 16, pin);
            case ERROR_STATE: return SmartPlugs.encryptData(0, 16, pin);
            case LAN_IP: return SmartPlugs.encryptData(lanIp, 16, pin);
            case REALTIME_DATA: return SmartPlugs.encryptData(realtimeData(), 0, pin);
            default: return SmartPlugs.encryptData(0, 16, pin);
        }
    }

    /** {"P": milliwatts, "V": centivolts, "C": milliamperes}, at 230 V. */
    private String realtimeData() {
        double watts = power == 1 ? loadWatts : 0;
        try {
            return new JSONObject().put("P", Math.round(watts * 1000)).put("V", 23000)
                    .put("C", Math.round(watts / 230 * 1000)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] mac(boolean wifi) {
        String[] parts = address.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        if (wifi) {
            b[5]++;
        }
        return b;
    }

    private static byte[] block(byte[] data) {
        return Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16));
    }

    /**
     * A characteristic as the phone holds it: a local value that the app sets and reads; a
     * write (the shadow's writeIncomingCharacteristic) hands it to the plug at once, a read (the
     * shadow's readIncomingCharacteristic) is answered later from the radio thread (the shadow
     * reports nothing itself when the value it is given is null).
     */
    final class Characteristic extends BluetoothGattCharacteristic {
        final plugCharacteristics which;
        /** The connection whose phone side holds it: its reads are answered there. */
        final BluetoothGatt gatt;
        volatile byte[] local;

        Characteristic(plugCharacteristics which, BluetoothGatt gatt) {
            super(UUID.fromString(which.toString()),
                    PROPERTY_READ | PROPERTY_WRITE | (which == plugCharacteristics.NOTIFY_VALUE_CHANGE ? PROPERTY_NOTIFY : 0),
                    PERMISSION_READ | PERMISSION_WRITE);
            this.which = which;
            this.gatt = gatt;
            if (which == plugCharacteristics.NOTIFY_VALUE_CHANGE) {
                addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            }
        }

        @Override
        public boolean setValue(byte[] value) {
            local = value;
            return true;
        }

        @Override
        public byte[] getValue() {
            String op = gattOperation();
            if ("writeIncomingCharacteristic".equals(op) && local != null) {
                written(which, local);
            } else if ("readIncomingCharacteristic".equals(op)) {
                radio.execute(() -> {
                    afterMainThread();
                    if (shadowOf(gatt).isConnected()) {
                        local = read(which);
                        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, this, local, BluetoothGatt.GATT_SUCCESS);
                    }
                });
                return null;
            }
            return local;
        }

        private String gattOperation() {
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().endsWith("ShadowBluetoothGatt")) {
                    return e.getMethodName();
                }
            }
            return null;
        }
    }
}
