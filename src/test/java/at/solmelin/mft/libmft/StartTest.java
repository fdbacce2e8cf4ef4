/*
 * Checks the library's start-up when the game passes its settings: the Android service is bound,
 * initialization is reported through the game's callbacks, and settings that are unparsable or
 * name no supported sensor are rejected. Each test starts a Game helper, then checks the service
 * connections Robolectric records and the event strings the game collected.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The game starts the library. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void initBindsTheServiceAndReportsInitialized() throws Exception {
        Game game = new Game().withPhoneSensor().start(Game.settings());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals("isInitialized true", game.events.get(0));
        // Starting only initializes, and no sensor is connected until one is asked for.
        assertFalse(game.mft.isConnected());
    }

    @Test
    public void unparsableSettingsBindNothing() {
        Game game = new Game();
        // The XML is cut off, so parsing fails, and idling the main looper lets any posted work
        // run before checking that nothing was bound or reported.
        game.mft.init(game.activity, "<settings><sensors>", game);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(Collections.emptyList(), game.events);
    }

    @Test
    public void settingsWithoutSupportedSensorReportNotSupported() {
        // Neither listed type counts as a supported sensor, so the state arrives with an empty
        // sensor name.
        new Game().start("<settings><sensors><sensor type=\"serial\"/><sensor type=\"internal\"/></sensors></settings>")
                .waitFor("setString SENSOR_state::NOT_SUPPORTED:");
    }

    @Test
    public void serviceBoundWithoutSettingsStillInitializes() throws Exception {
        Game game = new Game().start(Game.settings());
        // Clearing the earlier events makes the waitFor below match only a report caused by this
        // new bind.
        game.events.clear();
        // A second service instance is bound with a bare Intent that carries no settings.
        Robolectric.buildService(CoordiService.class).create().get().onBind(new Intent());
        game.waitFor("isInitialized true");
    }
}
