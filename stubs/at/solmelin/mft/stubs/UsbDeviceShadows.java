/*
 * Lets USB tests record permission requests and write into the library's open connection.
 */
package at.solmelin.mft.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a USB device on Robolectric's USB shadows (not a device, no driver): a request
 * fills its buffer from the start as a device does, and the permission requests and the last
 * opened connection are recorded for the test to answer and feed.
 */
public class UsbDeviceShadows {

    /** Fills the queued buffer from its start with the next packet. */
    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            buffer.clear();
            return super.queue(buffer, length);
        }
    }

    /** Records permission requests and the last connection that openDevice gave. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        public final List<UsbDevice> permissionRequests = new ArrayList<>();
        public UsbDeviceConnection connection;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            permissionRequests.add(device);
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            connection = super.openDevice(device);
            return connection;
        }
    }
}
