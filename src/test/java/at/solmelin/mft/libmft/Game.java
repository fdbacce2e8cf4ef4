/*
 * Stands in for the game in the tests: it owns a real Robolectric activity and an MFT instance,
 * and records each event the library dispatches as "status info". The helpers drive the main
 * looper until an expected event appears. They also build settings XML for the phone sensor and
 * feed rotation-vector samples for given pitch and roll. A test calls start() first, then
 * connectPhone() and calibrate() before it reads positions.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.SensorBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's part in the tests: its activity, its handler and the phone's rotation sensor. */
class Game implements IEventDispatchHandler {

    /**
     * Copy-on-write, so a test can search or iterate the list while other threads append to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final MFT mft = new MFT();
    Sensor rotation;

    @Override
    public void onEvent(String status, String info) {
        events.add(status + " " + info);
    }

    static String settings() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return new String(Files.readAllBytes(Paths.get("src/main/assets/settings.xml")), StandardCharsets.UTF_8);
    }

    /** Settings for the phone's sensor with the given limits (x and y alike), oversample and actor range. */
    static String phoneSettings(int min, int max, int oversample, String actorRange) {
        // The same limits go on x and y; actorRange is inserted as raw attribute text.
        return "<settings><actorRange " + actorRange + "/><sensors><sensor type=\"internal\">"
                + "<calibration minX=\"" + min + "\" maxX=\"" + max + "\" minY=\"" + min + "\" maxY=\"" + max + "\"/>"
                + "<oversample>" + oversample + "</oversample></sensor></sensors></settings>";
    }

    /** Positions equal the raw samples: 1.1 * 2000 / 2200 = 1. */
    static String rawSettings(int oversample) {
        return phoneSettings(-2200, 2200, oversample, "centerX=\"0\" centerY=\"0\" radius=\"2000\"");
    }

    Game withPhoneSensor() {
        // Only tests that call this have a rotation-vector sensor for the library to find.
        rotation = SensorBuilder.newBuilder().setType(Sensor.TYPE_ROTATION_VECTOR).build();
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        return this;
    }

    Game start(String settings) {
        // init reports "isInitialized true" through onEvent, and start() waits for that.
        mft.init(activity, settings, this);
        return waitFor("isInitialized true");
    }

    /** Runs the main looper until the event arrives, at most 10 s. */
    Game waitFor(String event) {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event)) {
            // Runs every task that is due on the main looper, then sleeps 5 ms so that events from
            // other threads can arrive, failing after 10 s with all events seen.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no \"" + event + "\" in " + events);
            try { Thread.sleep(5); } catch (InterruptedException e) { fail(); }
        }
        return this;
    }

    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects the phone's sensor: it opens 10 s after connectSensor. */
    Game connectPhone() {
        mft.connectSensor("internal");
        // Without these 10 s of looper time the sensor is never opened, and the zero-tilt sample
        // after it is what brings the connected event.
        idleFor(10000);
        tilt(0, 0);
        return waitFor("setInt MFT_connected:1");
    }

    /** One rotation-vector event: pitch about x, then roll about y, in degrees. */
    void tilt(double pitch, double roll) {
        // Worked example: pitch 30 and roll 0 give p = 15 degrees, r = 0, so q = (sin 15, 0, 0,
        // cos 15), about (0.259, 0, 0, 0.966), with w last as in a rotation vector.
        double p = Math.toRadians(pitch) / 2, r = Math.toRadians(roll) / 2;
        float[] q = { (float) (Math.sin(p) * Math.cos(r)), (float) (Math.cos(p) * Math.sin(r)),
                (float) (-Math.sin(p) * Math.sin(r)), (float) (Math.cos(p) * Math.cos(r)) };
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(q).build());
    }

    /** Calibrates at the given pitch. */
    Game calibrate(double pitch) {
        mft.calibrate();
        for (int i = 0; i < 22; i++) tilt(pitch, 0);   // a first jump is not steady
        return waitFor("goto START");
    }

    /** Waits until x reaches the value, for samples that arrive on other threads; gives the position. */
    float[] awaitX(float x) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (Math.abs(mft.getSensorData()[0] - x) > 1e-3 && System.currentTimeMillis() < end) Thread.sleep(5);
        return mft.getSensorData().clone();
    }

    /** Holds the tilt until the moving average has settled; gives the position. */
    float[] hold(double pitch, double roll) {
        // Thirty equal samples let the smoothed value settle within the tolerance the tests use.
        for (int i = 0; i < 30; i++) tilt(pitch, roll);
        return mft.getSensorData().clone();
    }
}
