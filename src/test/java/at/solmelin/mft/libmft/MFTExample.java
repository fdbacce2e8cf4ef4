/*
 * Runs the library once the way a game would: init with the real settings, scanning, connecting
 * the phone's rotation sensor, calibrating level, then printing the position level and pitched 15
 * degrees, and finalising. Events and positions are printed to standard output instead of being
 * asserted. The test only shows the order of calls and the looper time each step needs.
 */
package at.solmelin.mft.libmft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game's part, as a start: mvn -B test -Dtest=MFTExample
 * A plain Activity stands in for the Unity game, Robolectric's SensorManager for the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MFTExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build();
        shadowOf(sensors).addSensor(rotation);

        MFT mft = new MFT();
        // Counted down when isInitialized arrives, so the test can wait for initialisation without
        // reading the event list.
        CountDownLatch initialized = new CountDownLatch(1);
        mft.init(activity, new String(Files.readAllBytes(Paths.get("src/main/assets/settings.xml")), "UTF-8"),
                (status, info) -> {
                    System.out.println("(\"" + status + "\", \"" + info + "\")");
                    if (status.equals("isInitialized")) initialized.countDown();
                });
        // Runs the tasks init posted, so that the isInitialized event can be dispatched before the
        // wait.
        shadowOf(Looper.getMainLooper()).idle();
        initialized.await(10, TimeUnit.SECONDS);

        mft.scan();
        run(Duration.ofSeconds(10));
        mft.connectSensor("internal");
        // The phone sensor opens only after this stretch of looper time.
        run(Duration.ofSeconds(10));
        for (int i = 0; i < 3; i++) tilt(sensors, rotation, 0);
        mft.calibrate();
        // Calibration needs a run of steady samples at the same pitch before it finishes.
        for (int i = 0; i < 21; i++) tilt(sensors, rotation, 0);
        System.out.println("level:   " + Arrays.toString(mft.getSensorData()));
        for (int i = 0; i < 20; i++) tilt(sensors, rotation, 15);
        System.out.println("15 deg:  " + Arrays.toString(mft.getSensorData()));
        mft.finalizeLib();
    }

    /** Runs the main looper for a while. */
    private static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** One sample of the phone's rotation vector, pitched by the given degrees. */
    private static void tilt(SensorManager sensors, Sensor rotation, double pitch) {
        double half = Math.toRadians(pitch) / 2;
        // The rotation is about x only; 15 degrees gives a half angle of 7.5, so q = (sin 7.5, 0,
        // 0, cos 7.5).
        float[] quaternion = { (float) Math.sin(half), 0f, 0f, (float) Math.cos(half) };
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(quaternion).build());
    }
}
