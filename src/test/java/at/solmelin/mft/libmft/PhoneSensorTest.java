/*
 * Tests the phone's rotation sensor as the game drives MFT: scanning, connecting, calibrating,
 * mapping tilt to positions within the actor range, smoothing, and losing and regaining the
 * sensor. Further tests cover energy saving, background exit, finalising, restarting the app, and
 * the repeating CallbackTimer. Each test builds a Game with its settings and moves the main
 * looper's clock, so timeouts of many seconds run at once. Raw settings make positions equal the
 * sensor counts, 12 per degree.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import at.solmelin.mft.sensor.CallbackTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The phone's rotation sensor, as the game calls MFT. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSensorTest {

    private static final float EPS = 1e-3f;

    @Test
    public void scanListsTheSensorAndConnectsNone() throws Exception {
        Game game = new Game().withPhoneSensor().start(Game.settings());
        game.mft.scan();
        game.idleFor(10000);
        // Scanning reports the phone sensor as internal:0:1:1, and the zero-tilt sample after it
        // must not connect it.
        game.waitFor("foundSensor internal:0:1:1:internal");
        game.tilt(0, 0);
        assertFalse(game.events.contains("setInt MFT_connected:1"));
        assertFalse(game.mft.isConnected());
    }

    @Test
    public void connectCalibrateAndPosition() throws Exception {
        Game game = new Game().withPhoneSensor().start(Game.settings()).connectPhone();
        assertTrue(game.events.contains("setString SENSOR_state:internal:CONNECTED:null"));
        assertTrue(game.mft.isConnected());

        game.calibrate(0);
        // Progress must reach 100 before the game is sent to START.
        assertTrue(game.events.indexOf("setFixed MFT_startProgress:100") < game.events.indexOf("goto START"));
        // settings.xml: +-360 (30 degrees) spans the radius 0.5 around (0.5, 0.5), times 1.1
        assertArrayEquals(new float[] { 0.775f, 0.5f }, game.hold(15, 0), EPS);
    }

    @Test
    public void calibrationRestartsOnMovementAndEndsAfter20SteadySamples() {
        Game game = new Game().withPhoneSensor().start(Game.rawSettings(1)).connectPhone();
        game.mft.calibrate();
        for (int i = 0; i < 10; i++) game.tilt(0, 0);
        // One degree is 12 counts, which counts as movement, so the calibration progress is reset
        // to 0.
        game.tilt(1, 0);   // 12 counts: movement
        assertEquals("setFixed MFT_startProgress:0", game.events.get(game.events.size() - 1));
        for (int i = 0; i < 20; i++) game.tilt(1, 0);
        // Twenty samples after the reset are not enough; only the 22nd at this pitch ends
        // calibration, matching the 22 in Game.calibrate.
        assertFalse(game.events.contains("goto START"));
        game.tilt(1, 0);
        assertTrue(game.events.contains("goto START"));
        // the zero is the mean of the 20 steady samples, so pitch 1 is the centre
        assertArrayEquals(new float[] { 0f, 0f }, game.mft.getSensorData(), EPS);
    }

    @Test
    public void phoneSamplesArePitchAndRollIn1080() {
        Game game = new Game().withPhoneSensor().start(Game.rawSettings(1)).connectPhone().calibrate(0);
        // Worked example: 12 counts per degree, so pitch 30 gives 360 and roll 45 gives -540, with
        // roll counted negative.
        assertArrayEquals(new float[] { 360f, 0f }, game.hold(30, 0), 0.01f);
        assertArrayEquals(new float[] { 0f, -540f }, game.hold(0, 45), 0.01f);
        // Roll 100 stops at -1080, the count for 90 degrees.
        assertArrayEquals(new float[] { 0f, -1080f }, game.hold(0, 100), 0.01f);
    }

    @Test
    public void eachSideScalesByItsOwnRangeAndPositionsStayInTheCircle() {
        Game game = new Game().withPhoneSensor()
                .start(Game.phoneSettings(-180, 360, 1, "centerX=\"1\" centerY=\"1\" radius=\"1\"")).connectPhone()
                .calibrate(0);
        // Worked example: pitch -7.5 gives -90 counts; -90 of the lower limit -180 is half, times
        // 1.1 times radius 1 is -0.55 about centre 1, giving 0.45.
        assertEquals(1 - 0.55f, game.hold(-7.5, 0)[0], EPS);
        // Pitch 15 gives 180 of the upper limit 360, so the same 0.55, this time added.
        assertEquals(1 + 0.55f, game.hold(15, 0)[0], EPS);
        // Pitch 60 would reach 1 + 2.2, but the position is held to the radius, at 2.
        assertArrayEquals(new float[] { 2f, 1f }, game.hold(60, 0), EPS);
        float[] diagonal = game.hold(30, -30);
        // Both axes would reach 1.1 from the centre, about 1.56 along the diagonal; the position
        // is pulled back onto the circle of radius 1.
        assertEquals(1.0, Math.hypot(diagonal[0] - 1, diagonal[1] - 1), EPS);
    }

    @Test
    public void oversampleAveragesTheSamples() {
        Game game = new Game().withPhoneSensor().start(Game.rawSettings(4)).connectPhone().calibrate(0);
        game.tilt(30, 0);
        // The expected values fit a step of a quarter of the remaining distance per sample: 0 +
        // 360/4 = 90, then 90 + (360 - 90)/4 = 157.5.
        assertEquals(90f, game.mft.getSensorData()[0], 0.01f);
        game.tilt(30, 0);
        assertEquals(157.5f, game.mft.getSensorData()[0], 0.01f);
    }

    @Test
    public void actorRangeChangesLaterPositionsAndKeepsOldValuesForInvalidOnes() throws Exception {
        Game game = new Game().withPhoneSensor().start(Game.settings()).connectPhone().calibrate(0);
        game.mft.setActorRange(2, 10, 20);
        // The numbers fit radius 2 with centre (10, 20): pitch 15 gives half the radius times 1.1
        // = 1.1, so x = 11.1.
        assertArrayEquals(new float[] { 11.1f, 20f }, game.hold(15, 0), EPS);
        game.mft.setActorRange(0, -1, -1);
        // Non-positive values are ignored, so all three old values stay.
        assertArrayEquals(new float[] { 11.1f, 20f }, game.hold(15, 0), EPS);
        game.mft.setActorRange(1, -1, 5);
        // Radius 1 is taken and the invalid centre x keeps 10: 10 + 0.55 = 10.55, while y moves to
        // the new centre 5.
        assertArrayEquals(new float[] { 10.55f, 5f }, game.hold(15, 0), EPS);
    }

    @Test
    public void settingsWithoutSectionForTheSensorKeepTheDataGoing() {
        Game game = new Game().withPhoneSensor()
                .start("<settings><sensors><sensor type=\"internal\" vendor=\"7\"/></sensors></settings>");
        game.mft.connectSensor("internal");
        game.idleFor(10000);
        game.tilt(0, 0);
        game.waitFor("setString SENSOR_state:internal:CONNECTED:null");
        game.tilt(10, 0);
        assertTrue(game.mft.isConnected());
    }

    @Test
    public void lostSensorIsReportedRescannedAndResumesWithTheSameCalibration() throws Exception {
        Game game = new Game().withPhoneSensor().start(Game.settings()).connectPhone().calibrate(0);
        // After 4 s without samples the sensor is reported disconnected.
        game.idleFor(4000);
        game.waitFor("setInt MFT_connected:0").waitFor("setString SENSOR_state:internal:DISCONNECTED:null");
        game.events.clear();

        game.idleFor(10000);
        // The rescan after 10 s, then one sample, brings the connection back.
        game.tilt(0, 0);
        game.waitFor("setInt MFT_connected:1").waitFor("setString SENSOR_state:internal:CONNECTED:null");
        assertArrayEquals(new float[] { 0.775f, 0.5f }, game.hold(15, 0), EPS);
        // The same position without a new START shows that the calibration survived the loss.
        assertFalse(game.events.contains("goto START"));
    }

    @Test
    public void disconnectClosesAndTheNextConnectMapsAsTheFirst() {
        String settings = Game.phoneSettings(-300, 300, 1, "centerX=\"0\" centerY=\"0\" radius=\"1\"");
        Game game = new Game().withPhoneSensor().start(settings).connectPhone().calibrate(5);
        float[] first = game.hold(20, 0);

        game.mft.disconnectSensor();
        game.waitFor("setString SENSOR_state:internal:CLOSED:null");
        assertFalse(game.mft.isConnected());
        game.events.clear();

        game.connectPhone().calibrate(5);
        assertArrayEquals(first, game.hold(20, 0), EPS);
        // Worked example: calibrated at 5 and held at 20 is 15 degrees or 180 counts; 180/300
        // times 1.1 times radius 1 is 0.66.
        assertEquals(0.66f, first[0], EPS);
    }

    @Test
    public void energySavingLeavesThePhoneSensorAlone() throws Exception {
        Game game = new Game().withPhoneSensor().start(Game.settings()).connectPhone();
        game.mft.enableEnergySaveMode(true);
        game.tilt(0, 0);
        assertTrue(game.mft.isConnected());
        // Unlike the BLE sensor, the phone sensor stays open while energy saving is on.
        assertFalse(game.events.contains("setString SENSOR_state:internal:CLOSED:null"));
    }

    @Test
    public void backgroundExitFinalisesAfter120sUnlessActivated() {
        Game game = new Game().withPhoneSensor().start(Game.rawSettings(1));
        game.mft.deactivate();
        game.idleFor(119000);
        // Activating at 119 s cancels the pending exit; the further 10 s show that it does not
        // fire later.
        game.mft.activate();
        game.idleFor(10000);
        assertFalse(game.activity.isFinishing());

        game.mft.deactivate();
        game.idleFor(120000);
        assertTrue(game.activity.isFinishing());
        // Finishing also unbinds the library's service connection.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void backgroundExitWithTheActivityCollectedStillSendsTheExit() {
        Game game = new Game();
        // The activity given to init is destroyed and no longer referenced here, so the exit must
        // still be sent after it may have been collected.
        initWithActivityGone(game);
        game.mft.deactivate();
        game.idleFor(120000);
        assertTrue(game.events.contains("goto @EXIT_APP"));
    }

    private static void initWithActivityGone(Game game) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy().get();
        game.mft.init(activity, Game.rawSettings(1), game);
        activity = null;
        // A few gc calls make it likely that a weakly held activity is collected, though the JVM
        // does not promise it.
        for (int i = 0; i < 3; i++) System.gc();
    }

    @Test
    public void repeatingTimerWithoutDelayRunsOncePerLooperTask() {
        int[] runs = { 0 };
        CallbackTimer timer = new CallbackTimer(() -> runs[0]++);
        timer.start(0, true);
        // With zero delay the repeating timer runs once per looper task: three tasks give three
        // runs, without looping within one task.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        timer.stop();
        assertEquals(3, runs[0]);
    }

    @Test
    public void finaliseUnbindsAndLaterEventsAreOnlyLogged() {
        Game game = new Game().withPhoneSensor().start(Game.rawSettings(1));
        game.mft.finalizeLib();
        // Finalising unbinds exactly one service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        int count = game.events.size();
        // After finalising, the game handler receives no more events; a goto is only logged.
        MFT.flashGoto("START");
        assertEquals(count, game.events.size());
    }

    @Test
    public void restartSchedulesTheRelaunchAndExits() {
        Game game = new Game().withPhoneSensor();
        // A launcher activity under this class name must be registered so that restartApp has an
        // activity to relaunch.
        ComponentName launcher = new ComponentName(game.activity, "com.daldato.SKC.UnityPlayerActivity");
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        game.start(Game.rawSettings(1));

        long now = System.currentTimeMillis();
        MFT.restartApp();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) game.activity
                .getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // An RTC alarm about 2 s ahead, within 1 s either way, relaunches the app, and the game is
        // told to exit.
        assertEquals(now + 2000, alarm.getTriggerAtMs(), 1000);
        assertTrue(game.events.contains("goto @EXIT_APP"));
    }
}
