/*
 * Simulates, through Robolectric's Bluetooth shadows, the radio and MFT sensors that carry a data
 * service and a battery service. Each new GATT connection to a device built by device() gets fresh
 * characteristics and is passed through a queue to acceptConnection(), which keeps it in gatt.
 * After that, notify() feeds values straight into the library's GATT callback. The data and
 * battery fields always point at the characteristics of the latest connection, so a test must
 * accept a reconnection before it streams to it.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Robolectric's Bluetooth shadows as the radio, and one sensor with the MFT data and battery services. */
class Ble {

    static final UUID DATA_SERVICE = UUID.fromString("a86b7954-7829-11e4-b116-123b93f75cba");
    static final UUID DATA_CHAR = UUID.fromString("a86b7955-7829-11e4-b116-123b93f75cba");
    static final UUID BATTERY_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    final BluetoothAdapter adapter;
    /**
     * Hands each intercepted GATT connection from the library's thread to the test thread; the
     * blocking queue lets acceptConnection() wait for it.
     */
    final LinkedBlockingQueue<BluetoothGatt> gatts = new LinkedBlockingQueue<>();
    /**
     * The connection last taken by acceptConnection(); notify() sends on it, so it must be set
     * before any notification.
     */
    BluetoothGatt gatt;
    /**
     * Replaced on every connection by the interceptor, so it refers to the newest GATT only.
     */
    BluetoothGattCharacteristic data;
    BluetoothGattCharacteristic battery;

    Ble(Game game) {
        // Without the BLE feature and an enabled adapter, the library would not get as far as
        // using Bluetooth at all.
        shadowOf(game.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) game.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    static void grant() {
        // Grants both the Bluetooth permissions and fine location, so the tests that skip this
        // call reach the permission flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A sensor of that name; its services are offered to each new GATT connection. */
    BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The interceptor runs once per connectGatt, building new services, so a reconnection
        // never sees the previous connection's characteristics.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(data = notifying(DATA_CHAR, gatt));
            BluetoothGattService batteryService = new BluetoothGattService(
                    UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            batteryService.addCharacteristic(battery = notifying(BATTERY_CHAR, gatt));
            // The battery level starts at 80, which the scan test expects as its first
            // MFT_batteryLevel event.
            battery.setValue(new byte[] { 80 });
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.addDiscoverableService(service);
            shadow.addDiscoverableService(batteryService);
            gatts.add(gatt);
        });
        return device;
    }

    /**
     * Builds a readable characteristic with the notify property and one read/write descriptor, and
     * lets the shadow GATT deliver notifications for it.
     */
    private static BluetoothGattCharacteristic notifying(UUID uuid, BluetoothGatt gatt) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).allowCharacteristicNotification(c);
        return c;
    }

    /** The device advertises to every scan. */
    void advertise(BluetoothDevice device) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // A fixed scan record with signal strength -50 and timestamp 0; the shadow scanner reports
        // it to every scan started later.
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(new byte[] { 2, 1, 6 }), -50, 0));
    }

    /** Waits for the library's next GATT connection and lets the device accept it. */
    void acceptConnection(BluetoothDevice device) throws InterruptedException {
        // Waits up to 10 s for the interceptor to queue a connection and fails the test if none
        // arrives.
        gatt = gatts.poll(10, TimeUnit.SECONDS);
        assertTrue("no GATT connection", gatt != null);
        // Reports a successful connected state to the library's callback, which starts its service
        // discovery.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Connects the game to the device by its id and sends the data until the game hears it connected. */
    void connect(Game game, BluetoothDevice device, int... bytes) throws InterruptedException {
        // The "BTLE-" prefix plus the address matches the ids in the foundSensor events.
        game.mft.connectSensor("BTLE-" + device.getAddress());
        acceptConnection(device);
        streamUntil(game, "setInt MFT_connected:1", bytes);
    }

    /** Sends the data until the game hears the event: notifications before the subscription are lost. */
    void streamUntil(Game game, String event, int... bytes) throws InterruptedException {
        // Sends at most 200 notifications 50 ms apart, about 10 s in all, and stops early once the
        // event is there. It does not run the main looper itself.
        for (int i = 0; i < 200 && !game.events.contains(event); i++) {
            notify(data, bytes);
            Thread.sleep(50);
        }
        // Fails if the event still has not come after waitFor's own 10 s of looper time.
        game.waitFor(event);
    }

    /** A notification from the device. */
    void notify(BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        // Each int is cut to its low byte, so 0xFF is sent as the byte -1 and 0x110 would arrive
        // as 0x10.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
