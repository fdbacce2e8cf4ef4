/*
 * Checks that launching ResetAppActivity empties the game's stored player prefs and finishes the
 * activity at once.
 */
package com.daldato.skc;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Android starts ResetAppActivity to reset the game. */
@RunWith(RobolectricTestRunner.class)
public class ResetAppActivityTest {

    @Test
    public void clearsThePlayerPrefsAndCloses() {
        // The test writes to this prefs file by name, so it only proves the reset if the activity
        // clears the same file.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.daldato.SKC.v2.playerprefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("level", 7).commit();

        // setup() runs create, start and resume, so the reset has already happened when the
        // assertions run.
        ResetAppActivity activity = Robolectric.buildActivity(ResetAppActivity.class).setup().get();

        assertTrue(prefs.getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
