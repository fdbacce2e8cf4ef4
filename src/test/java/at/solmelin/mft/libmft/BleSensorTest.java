/*
 * Tests the Bluetooth LE sensor the way the game drives it: scanning and filtering MFT devices,
 * connecting and reading samples and battery, calibrating, reconnecting after energy saving, and
 * connecting to a bonded device. The permission tests start the library without Bluetooth
 * permissions. They follow the PermissionChecker activity it launches, answer its request with
 * denials and check the dialogs, the retries and the final sensor state. Ble plays the radio and
 * Game records every event the library sends.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import at.solmelin.mft.sensor.PermissionChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Locale;

/** The Bluetooth LE sensor, through MFT as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String[] PERMISSIONS = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
    /**
     * Each sample is three little-endian 16-bit values; 0x10, 0xFF gives 0xFF10, which is -240.
     */
    private static final int[] OFFSET = { 0x10, 0xFF, 0x02, 0x00, 0x03, 0x00 };   // (-240, 2, 3)
    /**
     * After calibrating on OFFSET, this sample moves x by +250 and leaves y unchanged.
     */
    private static final int[] TILTED = { 0x0A, 0x00, 0x02, 0x00, 0x03, 0x00 };   // -240 + 250

    /**
     * Saved at construction, because one test switches the default to German and it has to be
     * restored for the tests after it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void scanListsMftSensorsAndConnectGivesSamplesAndBattery() throws Exception {
        Game game = new Game();
        Ble ble = new Ble(game);
        Ble.grant();
        BluetoothDevice s1b = ble.device(MAC, "MFT S1B");
        ble.advertise(s1b);
        ble.advertise(ble.device("AA:BB:CC:DD:EE:02", "MFT Sensor"));
        ble.advertise(ble.device("AA:BB:CC:DD:EE:03", "Headset"));
        game.start(Game.settings());

        game.mft.scan();
        // The numbers after "BTLE:" are vendor, device and version; the S1B is reported with
        // 1:11:2, while a plain "MFT Sensor" gets 0:1:1.
        game.waitFor("foundSensor BTLE:1:11:2:BTLE-" + MAC).waitFor("foundSensor BTLE:0:1:1:BTLE-AA:BB:CC:DD:EE:02");
        // The device named Headset advertises too but must never be reported.
        assertFalse(game.events.toString().contains("EE:03"));

        ble.connect(game, s1b, OFFSET);
        // The 80 is the value the interceptor put on the battery characteristic.
        game.waitFor("setInt MFT_batteryLevel:80").waitFor("setString SENSOR_state:BTLE:CONNECTED:null");
        assertTrue(game.mft.isConnected());

        // the section for vendor 1, device 11, version 2: +-500 span the radius 0.5, times 1.1
        calibrateAndTilt(game, ble);

        // The raw value 255 is expected to be reported as a level of 100.
        ble.notify(ble.battery, 0xFF);
        game.waitFor("setInt MFT_batteryLevel:100");
    }

    private static void calibrateAndTilt(Game game, Ble ble) throws InterruptedException {
        game.mft.calibrate();
        // Streams the zero sample until calibration completes, because notifications sent before
        // the library subscribes are lost.
        ble.streamUntil(game, "goto START", OFFSET);
        for (int i = 0; i < 30; i++) ble.notify(ble.data, TILTED);
        // Worked example: +250 of the +-500 span is half the radius 0.5, times 1.1, giving 0.275,
        // and 0.5 + 0.275 = 0.775; y stays at the centre 0.5.
        assertArrayEquals(new float[] { 0.775f, 0.5f }, game.awaitX(0.775f), 1e-3f);
    }

    @Test
    public void energySavingClosesTheSensorAndResumesWithoutRecalibrating() throws Exception {
        Game game = new Game();
        Ble ble = new Ble(game);
        Ble.grant();
        BluetoothDevice s1b = ble.device(MAC, "MFT S1B");
        game.start(Game.settings());
        ble.connect(game, s1b, OFFSET);
        calibrateAndTilt(game, ble);

        game.mft.enableEnergySaveMode(true);
        game.waitFor("setString SENSOR_state:BTLE:CLOSED:null");
        // Cleared so that the check for "goto START" below sees only events from after the resume.
        game.events.clear();

        game.mft.enableEnergySaveMode(false);
        // Turning energy saving off makes a new GATT connection, so the test must take it from the
        // queue before streaming on it.
        ble.acceptConnection(s1b);
        ble.streamUntil(game, "setInt MFT_connected:1", TILTED);
        // The same 0.775 as before the close shows that the old zero was kept without a new
        // calibration.
        assertArrayEquals(new float[] { 0.775f, 0.5f }, game.awaitX(0.775f), 1e-3f);
        assertFalse(game.events.contains("goto START"));
    }

    @Test
    public void bondedSensorConnectsWithoutAlsoScanning() throws Exception {
        Game game = new Game();
        Ble ble = new Ble(game);
        Ble.grant();
        BluetoothDevice s1b = ble.device(MAC, "MFT S1B");
        // The sensor is bonded and also advertising; an empty id in connectSensor must connect it
        // without any ERROR event.
        shadowOf(ble.adapter).setBondedDevices(Collections.singleton(s1b));
        ble.advertise(s1b);
        game.start(Game.settings());
        game.mft.connectSensor("");
        ble.acceptConnection(s1b);
        ble.streamUntil(game, "setInt MFT_connected:1", OFFSET);
        assertFalse(game.events.toString().contains("ERROR"));
    }

    /** Opens the BTLE sensor without permission; gives the started permission activity. */
    private static ActivityController<PermissionChecker.Activity> openWithoutPermission(Game game) {
        // Only sets the BLE feature and the enabled adapter; no permissions are granted, so
        // connecting reports PERMISSION_DENIED.
        new Ble(game);
        // Robolectric's lastUpdateTime is 0, PermissionChecker's default; a device never has 0
        shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName())
                .lastUpdateTime = 1000;
        // Settings with a single BTLE sensor and no calibration sections.
        game.start("<settings><sensors><sensor type=\"BTLE\"/></sensors></settings>");
        game.mft.connectSensor("BTLE");
        game.waitFor("setString SENSOR_state:BTLE:PERMISSION_DENIED:null");
        Intent started = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(PermissionChecker.Activity.class.getName(), started.getComponent().getClassName());
        // Builds the permission activity from the exact intent the library started, so its extras
        // are the same as in real use.
        return Robolectric.buildActivity(PermissionChecker.Activity.class, started).setup();
    }

    /** The user denies both permissions; gives the dialog that follows. */
    private static AlertDialog deny(Activity activity) {
        // The activity asks for permissions with an activity-for-result intent; the test reads it
        // and answers in place of the system.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The reply has the same shape as the system's permission result, with both entries
        // denied.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED }));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(Game game, AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for zero time runs the tasks already due on the main looper, such as the ones
        // posted by the click.
        game.idleFor(0);
    }

    @Test
    public void deniedWithRationaleAsksAgainAtMostTwiceAndGrantedReopens() {
        Game game = new Game();
        ActivityController<PermissionChecker.Activity> controller = openWithoutPermission(game);
        Activity activity = controller.get();
        // With the rationale flag set the denial is treated as not permanent, so the activity asks
        // again.
        for (String permission : PERMISSIONS)
            shadowOf(game.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);

        AlertDialog dialog = deny(activity);
        assertEquals("Bluetooth Permission Denied", shadowOf(dialog).getTitle().toString());
        ok(game, dialog);
        // After the first denial and OK, the activity stays open to ask a second time.
        assertFalse(activity.isFinishing());
        ok(game, deny(activity));
        // The second denial ends the asking: the activity finishes instead of asking a third time.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        Ble.grant();
        game.events.clear();
        // Ten seconds of looper time let the library retry; with the permissions now granted it
        // gets as far as scanning.
        game.idleFor(10000);
        game.waitFor("setString SENSOR_state:BTLE:SCANNING:null");
        assertFalse(game.events.contains("setString SENSOR_state:BTLE:PERMISSION_DENIED:null"));
    }

    @Test
    public void rotationWhileAskingKeepsTheRequest() {
        // recreate() destroys and rebuilds the activity as a rotation would; the rebuilt one must
        // still have the request pending for deny() to find.
        ActivityController<PermissionChecker.Activity> controller = openWithoutPermission(new Game()).recreate();
        assertEquals("Bluetooth Permission Denied", shadowOf(deny(controller.get())).getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void deniedWithoutRationaleIsPermanentAndRemovesTheSensor() {
        // The German default makes the dialog title appear in German.
        Locale.setDefault(Locale.GERMANY);
        Game game = new Game();
        ActivityController<PermissionChecker.Activity> controller = openWithoutPermission(game);
        Activity activity = controller.get();

        // No rationale flag is set here, so this single denial counts as permanent.
        AlertDialog dialog = deny(activity);
        assertEquals("Bluetooth Zugriff Verweigert", shadowOf(dialog).getTitle().toString());
        ok(game, dialog);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        game.idleFor(10000);
        game.waitFor("setString SENSOR_state:BTLE:PERMISSION_DENIED_PERMANENTLY:null");
        game.mft.scan();
        // After the permanent denial the BTLE sensor is gone, so scanning reports NOT_SUPPORTED
        // with an empty sensor type.
        game.waitFor("setString SENSOR_state::NOT_SUPPORTED:");
    }
}
