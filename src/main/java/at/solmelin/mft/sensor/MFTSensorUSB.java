/*
 * Reads samples from a USB sensor through Android's USB host API. openSensor gets the handler
 * Activity and registers a receiver for permission results. It then finds the device by vendor and
 * product ID, checks its first endpoint, and opens and claims the interface. Last, it starts a
 * thread that reads 64-byte packets in a loop and passes three decoded values to add().
 * closeSensor stops that thread, closes the request and connection and unregisters the receiver.
 * The connection and request fields are shared by openSensor, the read thread and closeUsbRequest.
 */
package at.solmelin.mft.sensor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class MFTSensorUSB extends MFTSensor {

    /**
     * A device is picked only when both its vendor ID and product ID equal these values.
     */
    private static final int MFT_VENDOR_ID = 6069;
    private static final int MFT_PRODUCT_ID = 16;

    /**
     * Used as the read buffer size, as the length of each queued read, and as the endpoint's
     * required max packet size.
     */
    private static final int MFT_PACKET_SIZE = 64;

    private static final String ACTION_USB_PERMISSION = "at.solmelin.mft.sensor.USB_PERMISSION";

    /**
     * Null until the first open and again after closeSensor; while null, openSensor fetches the
     * Activity and registers the receiver.
     */
    private Activity mActivity = null;
    private UsbDeviceConnection mUsbConnection = null;
    private UsbRequest mUsbRequest = null;

    /**
     * Only checks that the system provides the USB service, not that a matching device is
     * attached.
     */
    public static boolean IsSupported(Context context) {
        // supported if the system offers a USB service
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        return manager != null;
    }

    MFTSensorUSB(MFTSensorManager manager) {
        super(manager);
    }

    @Override
    public Type getType() {
        return Type.USB;
    }

    private class USBThread extends Thread {
        @Override
        public void run() {
            // One buffer is reused for every read; each packet overwrites the previous one.
            ByteBuffer buffer = ByteBuffer.allocate(MFT_PACKET_SIZE);

            mLog.debug("enter sensor thread");
            // Stops when interrupted, or when closeSensor has cleared mUSBThread after its join.
            while (!isInterrupted() && mUSBThread != null) {
                queueRequest(buffer);
                // Only one request is ever queued, so any other return value, including null, ends
                // the thread; the connection stays open until closeSensor closes it.
                if (mUsbConnection.requestWait() != mUsbRequest) {
                    mLog.error("requestWait() failed");
                    break;
                }

                buffer.order(ByteOrder.BIG_ENDIAN);
                // Rewinding makes the reads below start at byte 0, whatever position the finished
                // transfer left.
                buffer.rewind();
                // Bytes 0-1, 2-3 and 5-6 are signed big-endian 16-bit values, each negated. For
                // example, bytes 0xFF 0x38 read as -200, so l becomes 200; since the result is an
                // int, -32768 becomes 32768 without overflow.
                int l = -buffer.getShort();
                int r = -buffer.getShort();
                // skip one byte
                buffer.get();
                int c = -buffer.getShort();

                add(l, r, c);
            }
            mLog.debug("exit sensor thread");
        }

        private void queueRequest(ByteBuffer buffer) {
            mUsbRequest.queue(buffer, MFT_PACKET_SIZE);
        }
    }
    private USBThread mUSBThread;

    /**
     * Only logs the user's answer and does not reopen the device; a grant takes effect the next
     * time openSensor runs and hasPermission returns true.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        mLog.info("user accepted access to device");
                    }
                    else {
                        mLog.warn("user denied access to device!");
                    }
                }
            }
        }
    };
    /**
     * Created once and kept across close and open; it delivers the permission answer to
     * mUsbReceiver.
     */
    private PendingIntent mPermissionIntent = null;

    @Override
    protected boolean openSensor() {
        UsbManager usbManager;
        UsbDevice usbDevice = null;

        try {
            // This keeps the receiver from being registered twice; closeSensor unregisters it and
            // clears mActivity.
            if (mActivity == null) {
                mActivity = mManager.getActivity();
                if (mActivity == null) throw new Exception("could not get Activity");

                if (mPermissionIntent == null)
                    mPermissionIntent = PendingIntent.getBroadcast(mActivity,
                       0, new Intent(ACTION_USB_PERMISSION),
                       PendingIntent.FLAG_IMMUTABLE);
                mActivity.registerReceiver(mUsbReceiver,
                        new IntentFilter(ACTION_USB_PERMISSION));
            }

            usbManager = getUsbManager();
            if (usbManager == null) throw new Exception("could not get UsbManager");

            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            // The first match ends the search; if several devices match, the map's iteration order
            // decides.
            for (UsbDevice device : devices.values()) {
                if (device.getVendorId() == MFT_VENDOR_ID
                     && device.getProductId() == MFT_PRODUCT_ID) {
                    usbDevice = device;
                    break;
                }
            }
        }
        catch (Exception e) {
            setState(State.ERROR, "failed to open: " + e.getMessage());
            return false;
        }

        if (usbDevice == null) {
            setState(State.NOT_FOUND);
            return false;
        }

        // When the base class says not to connect, open reports success without opening the
        // device, starting a thread or changing the state.
        if (!shouldConnect())
            return true;

        try {
            // Only the first interface's first endpoint is checked. It must be inbound, of
            // interrupt type and with 64-byte packets, or the state becomes ERROR.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(0);

            if (usbEndpoint.getDirection() != UsbConstants.USB_DIR_IN)
                throw new Exception("endpoint: dir is not inbound");
            if (usbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
                throw new Exception("endpoint: type is not interrupt");
            if (usbEndpoint.getMaxPacketSize() != MFT_PACKET_SIZE)
                throw new Exception("endpoint: wrong packet size");

            // Without permission, the system request has now been started, and this open fails; a
            // later open can succeed once permission is granted.
            if (!getUsbPermission(usbDevice))
                throw new Exception("asking user for permission");

            mUsbConnection = usbManager.openDevice(usbDevice);
            if (mUsbConnection == null) throw new Exception("could not open device");

            if (!mUsbConnection.claimInterface(usbInterface, true))
                throw new Exception("could not claim interface");

            mUsbRequest = new UsbRequest();
            if (!mUsbRequest.initialize(mUsbConnection, usbEndpoint))
                throw new Exception("could not init usb request");

            setState(State.FOUND);
            mUSBThread = new USBThread();
            mUSBThread.start();
        }
        catch (Exception e) {
            setState(State.ERROR, "failed to open: " + e.getMessage());
            // Releases a connection opened before a later step failed, such as claimInterface or
            // request initialization.
            closeUsbRequest();
            return false;
        }

        return true;
    }
    @Override
    protected void closeSensor() {
        if (mUSBThread != null && mUSBThread.isAlive()) {
            mUSBThread.interrupt();
            try {
                // Waits at most 10 seconds; closing goes on even if the thread is still running.
                mUSBThread.join(10000);
            }
            catch (InterruptedException e) {}
        }
        // Also closes a request and connection left by a thread that ended after a failed read.
        closeUsbRequest();
        mUSBThread = null;

        if (mActivity != null) {
            try {
                // Exceptions are swallowed, so a receiver that is not registered does not stop the
                // close.
                mActivity.unregisterReceiver(mUsbReceiver);
            } catch (Exception e) {
                // ignore
            }
            mActivity = null;
        }
    }

    /**
     * The request is closed before the connection, and both fields are cleared, so repeated calls
     * do nothing.
     */
    private void closeUsbRequest() {
        if (mUsbRequest != null) {
            mUsbRequest.close();
            mUsbRequest = null;
        }
        if (mUsbConnection != null) {
            mUsbConnection.close();
            mUsbConnection = null;
        }
    }

    /**
     * Needs mActivity to be set, which openSensor does before any call here.
     */
    private UsbManager getUsbManager() {
        return (UsbManager)mActivity.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns true only if permission is already held. Otherwise it starts the asynchronous system
     * request, whose answer reaches mUsbReceiver through mPermissionIntent, and returns false.
     */
    private boolean getUsbPermission(UsbDevice device) {
        UsbManager usbManager = getUsbManager();
        if (usbManager == null)
            return false;
        boolean result = usbManager.hasPermission(device);
        if (!result)
            usbManager.requestPermission(device, mPermissionIntent);
        return result;
    }

    @Override
    public String getTypeName() {
        return "USB";
    }
}
