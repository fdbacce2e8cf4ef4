/*
 * Drives the USB sensor path end to end: a fake device is registered without permission, the
 * library asks for permission, the test grants it, and raw packets are then written into the
 * connection the library opened. The game sees the state strings, the connection flag, calibration
 * and finally positions computed from the packets. Sample values are checked through the x and y
 * the game receives.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import at.solmelin.mft.stubs.UsbDeviceShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

/** The USB sensor, through MFT as the game calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UsbDeviceShadows.Request.class, UsbDeviceShadows.Manager.class })
public class UsbSensorTest {

    // Each value is negated and written big-endian as two bytes, in bytes 0–1, 2–3 and 5–6; byte 4
    // and the remaining bytes of the 64-byte packet stay zero.
    private static byte[] packet(int left, int right, int third) {
        byte[] p = new byte[64];
        p[0] = (byte) (-left >> 8); p[1] = (byte) -left;
        p[2] = (byte) (-right >> 8); p[3] = (byte) -right;
        p[5] = (byte) (-third >> 8); p[6] = (byte) -third;
        return p;
    }

    @Test
    public void permissionThenPacketsGiveSamplesAndPositions() throws Exception {
        Game game = new Game();
        // Address 0x81 has the USB direction bit set, so this is an IN interrupt endpoint whose
        // 64-byte maximum matches the packet size.
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, "sensor", 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] { endpoint });
        UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0, 50);
        configuration.setInterfaces(new UsbInterface[] { usbInterface });
        // The serial reader returns "1", the same serial given to the builder.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 6069, 16, 0, 0, 0, "MFT", "MFT Sensor",
                "1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usbManager = (UsbManager) game.activity.getSystemService(Context.USB_SERVICE);
        UsbDeviceShadows.Manager usb = Shadow.extract(usbManager);
        // The device is added without permission, so the library's first open fails and it falls
        // back to asking the user.
        usb.addOrUpdateUsbDevice(device, false);
        game.start(Game.settings());

        game.mft.connectSensor("USB");
        game.waitFor("setString SENSOR_state:USB:ERROR:failed to open: asking user for permission");
        // The stub manager records the request instead of prompting, so the test can check it and
        // answer it itself.
        assertEquals(Arrays.asList(device), usb.permissionRequests);

        // Permission is granted on the shadow before the broadcast, so the library's retry can
        // open the device.
        usb.addOrUpdateUsbDevice(device, true);
        // This broadcast stands in for the system's answer to the permission request, carrying the
        // granted flag.
        game.activity.sendBroadcast(new Intent("at.solmelin.mft.sensor.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        game.idleFor(10000);
        game.waitFor("setString SENSOR_state:USB:FOUND:null");

        // FF 9C 00 C8 00 FE D4 gives the sample (100, -200, 300)
        for (int i = 0; i < 3; i++) shadowOf(usb.connection).writeIncomingData(packet(100, -200, 300));
        game.waitFor("setInt MFT_connected:1").waitFor("setString SENSOR_state:USB:CONNECTED:null");
        assertTrue(game.mft.isConnected());

        // While calibrating, the 22 identical packets give the zero point (100, -200, 300), after
        // which the game moves to START.
        game.mft.calibrate();
        for (int i = 0; i < 22; i++) shadowOf(usb.connection).writeIncomingData(packet(100, -200, 300));
        game.waitFor("goto START");
        // settings.xml: +-300 around the zero span the radius 0.5 around (0.5, 0.5), times 1.1
        for (int i = 0; i < 30; i++) shadowOf(usb.connection).writeIncomingData(packet(250, -200, 300));
        // Left rises 150 over its zero: 150 / 300 × 0.5 = 0.25, × 1.1 = 0.275, + 0.5 = 0.775;
        // right is unchanged, so y stays at the centre 0.5.
        assertArrayEquals(new float[] { 0.775f, 0.5f }, game.awaitX(0.775f), 1e-3f);
    }
}
