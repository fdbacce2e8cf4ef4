/*
 * Drives a Bluetooth LE sensor through RxAndroidBle. openSensor checks permissions and the
 * adapter, then scanOrConnect tries the stored MAC, then bonded devices, then a low-latency scan.
 * Each candidate goes through checkAndConnectDevice, which accepts a device only if its name
 * parses to vendor and device ids and shouldConnect approves it; it then stops the scan and opens
 * a GATT connection. connectDevice reads the battery level once and subscribes to battery and data
 * notifications, and each data packet becomes three signed 16-bit axis values passed to add.
 * Errors and timeouts go through handleConnectError and reconnectDevice, which drop the link and
 * schedule openSensor again through mReopenTimer.
 */
package at.solmelin.mft.sensor;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.exceptions.BleGattException;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.helpers.ValueInterpreter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MFTSensorBTLE extends MFTSensor
{
    /**
     * The data characteristic is looked up in this service: the V2 characteristic is tried first
     * and MFT_DATA_CHAR is the fallback.
     */
    private static final UUID MFT_DATA_SERVICE = UUID.fromString("a86b7954-7829-11e4-b116-123b93f75cba");
    private static final UUID MFT_DATA_CHAR = UUID.fromString("a86b7954-7829-11e4-b116-223b93f75cba");
    private static final UUID MFT_DATA_CHAR_V2 = UUID.fromString("a86b7955-7829-11e4-b116-123b93f75cba");
    private static final UUID BATTERY_LEVEL_CHAR = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Requires both the BLE system feature and a Bluetooth system service; the manager skips this
     * sensor type otherwise.
     */
    public static boolean IsSupported(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && context.getSystemService(Context.BLUETOOTH_SERVICE) != null;
    }

    @Override
    public Type getType()
    {
        return Type.BTLE;
    }

    private final RxBleClient mRxBleClient;
    /**
     * Set to "BTLE-" plus the MAC of the last accepted device; the manager compares it with its
     * stored id and saves it when this sensor reports CONNECTED.
     */
    private String mIdentifier = null;
    private Disposable mScanSubscription = null;
    /**
     * Non-null while a connection is being set up or is up; disconnectDevice nulls it before
     * disposing, which lets handleConnectError and setState tell a requested disconnect from a
     * failure.
     */
    private Disposable mConnectSubscription = null;
    /**
     * Watchdog started in connectDevice; if CONNECTED is not reached before it fires, the link is
     * dropped and a reopen is scheduled.
     */
    private final CallbackTimer mConnectWatchTimer = new CallbackTimer(() -> { mLog.warn("connection timeout: fallback to scanning"); reconnectDevice(); });
    /**
     * Runs openSensor again after reconnectDevice's delay, so permissions, the adapter and
     * scanning are all checked anew.
     */
    private final CallbackTimer mReopenTimer = new CallbackTimer(this::openSensor);

    MFTSensorBTLE(MFTSensorManager manager)
    {
        super(manager);

        // Global RxJava hook: errors that can no longer be delivered to a subscriber are logged
        // instead of going to the default handler, and each new instance replaces the hook.
        RxJavaPlugins.setErrorHandler(e -> mLog.error("RxJava exception: " + e.getMessage()));
        // Verbose RxAndroidBle logging with full MAC addresses is enabled only at log levels above
        // 5.
        if (Log.getLevel() > 5)
            RxBleClient.updateLogOptions(new LogOptions.Builder().setLogLevel(LogConstants.VERBOSE).setMacAddressLogSetting(LogConstants.MAC_ADDRESS_FULL).setShouldLogScannedPeripherals(true).build());
        mRxBleClient = RxBleClient.create(mManager.getActivity());
    }

    @Override
    public String getIdentifier()
    {
        return mIdentifier;
    }

    @Override
    protected void setState(State state, String errorMessage)
    {
        // Reaching CONNECTED cancels the pending reopen and the connection watchdog, so neither
        // tears down a working link.
        if (state == State.CONNECTED)
        {
            mReopenTimer.stop();
            mConnectWatchTimer.stop();
        }
        else if (state == State.DISCONNECTED)
        {
            // A non-null subscription here means the link dropped without disconnectDevice being
            // called; disconnectDevice then disposes it and stops both timers before the base
            // class records the state.
            if (mConnectSubscription != null)
                mLog.debug("sensor disconnected unexpectedly");
            disconnectDevice();
        }
        super.setState(state, errorMessage);
    }

    @Override
    protected boolean openSensor()
    {
        String[] permissions;
        // From SDK 31 scanning and connecting need the dedicated Bluetooth permissions; older
        // releases need fine location for BLE scans.
        if (Build.VERSION.SDK_INT >= 31)
            permissions = new String[]
                {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                };
        else
            permissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };

        PermissionChecker permissionChecker = new PermissionChecker(mManager.getEventHandler(), permissions);
        // On denial this returns false without scanning; a permanent denial only reports the
        // state, otherwise the user is asked, but no new request is issued while one is still
        // pending.
        if (permissionChecker.isDenied())
        {
            if (permissionChecker.isPermanentlyDenied())
                setState(State.PERMISSION_DENIED_PERMANENTLY);
            else
            {
                setState(State.PERMISSION_DENIED);

                if (!permissionChecker.isRequestingPermissions())
                {
                    mLog.warn("asking for bluetooth permission");

                    // The rationale dialog text is German when the default locale's language is
                    // German and English otherwise.
                    boolean isDE = Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage());
                    permissionChecker.requestPermissions(isDE ? "Bluetooth Zugriff Verweigert"
                            : "Bluetooth Permission Denied", isDE ? "Die App ben" + (char)0xf6 + "tigt den Zugriff auf den Standort um Bluetooth verwenden zu k" + (char)0xf6
                            + "nnen!" : "Please grant permission to location services to use Bluetooth!");
                }
            }

            return false;
        }

        try
        {
            Activity activity = mManager.getActivity();
            if (activity == null)
                throw new Exception("could not get Activity");
            BluetoothManager bluetoothManager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
                throw new Exception("could not get BluetoothManager");
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null)
                throw new Exception("could not get BluetoothAdapter");
            // A disabled adapter is asked to turn on, but this call still fails with false;
            // scanning starts only when openSensor runs again.
            if (!bluetoothAdapter.isEnabled())
            {
                bluetoothAdapter.enable();
                mLog.warn("bluetooth is disabled on device");
                return false;
            }
        }
        catch (Exception e)
        {
            // Any missing system object ends up here and is reported as ERROR with its message.
            setState(State.ERROR, "open failed: " + e.getMessage());
            return false;
        }

        // True means scanning or connecting has started, not that a device is connected.
        scanOrConnect();
        return true;
    }

    @Override
    protected void closeSensor()
    {
        // The scan is stopped before the link is dropped, so no further scan results reach
        // checkAndConnectDevice.
        stopScan();
        disconnectDevice();
    }

    private void scanOrConnect()
    {
        // SCANNING is reported even when the stored MAC lets the scan be skipped.
        setState(State.SCANNING);

        boolean isPreConnected = false;

        String sensorId = mManager.getSensorId();
        // A stored id such as "BTLE-AA:BB:CC:DD:EE:FF" skips the scan: substring(5) drops "BTLE-"
        // and leaves the MAC. If the id holds no MAC, getBleDevice rejects the MAC, or the device
        // has no cached name, this falls back to scanning.
        if (sensorId != null && sensorId.startsWith(getTypeName()))
        {
            try
            {
                // skip the "BTLE-" prefix of the identifier
                String macAddress = sensorId.substring(5);
                // getBleDevice may throw for a malformed MAC; the exception is swallowed and the
                // scan follows.
                isPreConnected = checkAndConnectDevice(mRxBleClient.getBleDevice(macAddress));
            }
            catch (Exception ignored) {}
        }

        if (!isPreConnected)
            startScan();
    }

    private void startScan()
    {
        // Bonded devices are checked before scanning because they may already be known without
        // advertising. A bonded device that is connected ends it without a scan.
        Set<RxBleDevice> bondedDevices = mRxBleClient.getBondedDevices();
        for (RxBleDevice bleDevice : bondedDevices)
            if (checkAndConnectDevice(bleDevice))
                return;

        // Low latency with first-match callbacks reports each device when it is first seen; the
        // return value of checkAndConnectDevice is ignored here because it stops the scan itself
        // on success.
        mScanSubscription = mRxBleClient
                .scanBleDevices(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH).build())
                .subscribe(
                        scanResult -> checkAndConnectDevice(scanResult.getBleDevice()),
                        throwable -> {
                            // Only a BleScanException ends the scan with ERROR; any other error is
                            // logged and the scan keeps its subscription.
                            if (throwable instanceof BleScanException)
                            {
                                setState(State.ERROR, "scanning failed: " + throwable.getMessage());
                                stopScan();
                            }
                            else
                                mLog.warn("error while scanning: " + throwable.getMessage());
                        });
    }

    private void stopScan()
    {
        // Does nothing when no scan runs, so closeSensor and checkAndConnectDevice may both call
        // it.
        if (mScanSubscription != null)
        {
            mScanSubscription.dispose();
            mScanSubscription = null;
            mLog.debug("scanning stopped");
        }
    }

    private boolean checkAndConnectDevice(RxBleDevice rxBleDevice)
    {
        // Devices without a known name are ignored before any id parsing.
        String name = rxBleDevice != null ? rxBleDevice.getName() : null;
        if (name == null)
            return false;

        // vendor id, device id, protocol version
        int[] ids = new int[]{-1,-1,1};

        // Two name formats: "MFT Sensor" gives vendor 0, device 1, protocol 1; "MFT S" plus two id
        // characters, e.g. "MFT S3B", gives vendor 3, device 11 ('B' is 10 + 1), protocol 2. Any
        // other name keeps the -1 ids and is rejected.
        if (name.equals("MFT Sensor"))
            ids = new int[]{0,1,1};
        else if (name.startsWith("MFT S") && name.length() == 7)
            ids = new int[]{ charToId(name, 5), charToId(name, 6), 2 };

        if (ids[0] >= 0 && ids[1] >= 0)
        {
            // Identifier and ids are stored even when shouldConnect declines, so a listing scan
            // can report the device with its id.
            mIdentifier = "BTLE-" + rxBleDevice.getMacAddress();
            mVendorId = ids[0];
            mDeviceId = ids[1];
            mVersion  = ids[2];
            mLog.debug("found device " + name + ": " + mIdentifier);

            // On approval the scan stops before connecting, so no second device is picked up.
            if (shouldConnect())
            {
                stopScan();
                connectDevice(rxBleDevice);
                return true;
            }
        }

        return false;
    }

    private void connectDevice(RxBleDevice rxBleDevice)
    {
        // Holds both notification subscriptions; doOnDispose clears it, so the notifications end
        // together with the connection.
        CompositeDisposable disposable = new CompositeDisposable();

        mConnectWatchTimer.start(30000, false);
        // establishConnection(false) connects directly instead of waiting with auto-connect; FOUND
        // is reported as soon as a connection object arrives, before service discovery.
        mConnectSubscription = rxBleDevice
                .establishConnection(false)
                .doOnNext(rxBleConnection -> setState(State.FOUND))
                .flatMapSingle(rxBleConnection ->
                        rxBleConnection
                                .discoverServices()
                                .flatMap(services -> services.getService(MFT_DATA_SERVICE).map(service ->
                                {
                                    // If neither characteristic exists, the chain fails with
                                    // BleCharacteristicNotFoundException and handleConnectError
                                    // deals with it.
                                    BluetoothGattCharacteristic c = service.getCharacteristic(MFT_DATA_CHAR_V2);
                                    if (c == null)
                                        c = service.getCharacteristic(MFT_DATA_CHAR);
                                    if (c == null)
                                        throw new BleCharacteristicNotFoundException(MFT_DATA_CHAR);
                                    return c;
                                }))
                                .flatMap(characteristic -> rxBleConnection
                                        .readCharacteristic(BATTERY_LEVEL_CHAR)
                                        .doOnSuccess(bytes ->
                                        {
                                            mLog.debug("reading BATTERY_LEVEL_CHAR = " + updateBatteryLevel(bytes));
                                            // Both notification streams are subscribed on their
                                            // own inside the disposable, and their errors also go
                                            // to handleConnectError.
                                            disposable.add(rxBleConnection.setupNotification(BATTERY_LEVEL_CHAR).flatMap(observable -> observable)
                                                            .doOnSubscribe(notifySubscription -> mLog.debug("notify on BATTERY_LEVEL_CHAR"))
                                                            .subscribe(this::updateBatteryLevel, this::handleConnectError));
                                            disposable.add(rxBleConnection.setupNotification(characteristic).flatMap(observable -> observable)
                                                            .doOnSubscribe(notifySubscription -> mLog.debug("notify on MFT_DATA_CHAR"))
                                                            .subscribe(this::updateData, this::handleConnectError));
                                        })))
                .doOnDispose(() -> { mLog.debug("disposing connection"); disposable.clear(); })
                .subscribe(bytes -> mLog.debug("connected GATT"), this::handleConnectError);
    }

    private int updateBatteryLevel(byte[] bytes)
    {
        // The first byte is read as unsigned 0..255 and capped at 100, e.g. a byte of 120 gives
        // 100; the manager is told after the value is set.
        int batteryLevel = Math.min(100, ValueInterpreter.getIntValue(bytes, BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        setBatteryLevel(batteryLevel);
        mManager.handleBatteryLevel(this);
        return batteryLevel;
    }

    private void updateData(byte[] bytes)
    {
        // Three little-endian signed 16-bit values at offsets 0, 2 and 4, e.g. bytes FF FF give
        // -1.
        int vax = ValueInterpreter.getIntValue(bytes, BluetoothGattCharacteristic.FORMAT_SINT16, 0);
        int vay = ValueInterpreter.getIntValue(bytes, BluetoothGattCharacteristic.FORMAT_SINT16, 2);
        int vaz = ValueInterpreter.getIntValue(bytes, BluetoothGattCharacteristic.FORMAT_SINT16, 4);

        add(vax, vay, vaz);
    }

    private void handleConnectError(Throwable e)
    {
        // A null subscription means the link was already dropped on purpose, so only errors other
        // than a disconnect are logged; while connected, errors are only logged; otherwise the
        // error came during connection setup and is mapped to a status.
        if (mConnectSubscription == null)
        {
            if (!(e instanceof BleDisconnectedException))
                mLog.warn("disconnection error: " + e.getMessage());
        }
        else if (isConnected())
            mLog.warn("connection error: " + e.getMessage());
        else
        {
            // Disconnects map to 133, GATT errors carry their own status, other BLE errors become
            // 512 and anything else -1.
            int status;

            if (e instanceof BleDisconnectedException)
                // this should better reflect the true location of the error?
                status = 133;
            else if (e instanceof BleGattException)
                status = ((BleGattException)e).getStatus();
            else if (e instanceof BleException)
                status = 512;
            else
                status = -1;

            // -1 and 8 only log and leave the state as is; 22 and 133 log a warning and retry; 512
            // logs an error and falls through to the default, which reports ERROR and retries.
            switch (status)
            {
                case -1:
                case 8:
                    mLog.error("internal connection error: " + e.getMessage());
                    break;

                case 22:
                case 133:
                    mLog.warn("connecting to device: disconnected (status=" + status + ")");
                    reconnectDevice();
                    break;

                case 512:   // != BluetoothGatt.GATT_FAILURE
                    mLog.error("failed to connect: " + e.getMessage());
                    // fall through

                default:
                    setState(State.ERROR, "connecting to device (status=" + status + ")");
                    reconnectDevice();
                    break;
            }
        }
    }

    private void reconnectDevice()
    {
        // disconnectDevice runs first because it stops mReopenTimer; starting the timer before it
        // would cancel the reopen.
        disconnectDevice();
        mReopenTimer.start(2000, false);
    }

    private void disconnectDevice()
    {
        // The field is cleared before disposing, so an error or DISCONNECTED raised during dispose
        // sees a null subscription and is treated as requested.
        Disposable connectSubscription = mConnectSubscription;
        mConnectSubscription = null;
        mReopenTimer.stop();
        mConnectWatchTimer.stop();
        if (connectSubscription != null)
        {
            connectSubscription.dispose();
            mLog.debug("disconnected GATT");
        }
    }

    // Maps the character at pos ('0'-'9', 'A'-'Z' or 'a'-'z') to 0..35, or -1 if invalid
    private int charToId(String id, int pos)
    {
        if (id != null && id.length() > pos)
        {
            int c = id.charAt(pos) - '0';
            if (c < 0)
                return -1;
            if (c > 9)
            {
                // Upper case is tried first; a result above 35 means the character lies past 'Z',
                // so lower case is tried: 'c' gives 44, then 12; ':' gives 3 and is rejected by
                // the 10..35 check.
                c = id.charAt(pos) - 'A' + 10;
                if (c > 35)
                    c = id.charAt(pos) - 'a' + 10;
                if (c < 10 || c > 35)
                    return -1;
            }
            return c;
        }

        return -1;
    }

    @Override
    public String getTypeName()
    {
        return "BTLE";
    }
}
