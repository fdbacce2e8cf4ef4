/*
 * Checks that the sensor log passes only messages at or below the set level, both to Android's log
 * under the tag MFT.Sensor and to the registered callback.
 */
package at.solmelin.mft.sensor;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The sensor log's level filter and callback. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void reset() {
        // Level and callback are set on the Log class itself, so they are put back after each test
        // to keep them from reaching other tests.
        Log.setLevel(5);
        Log.setLogCallback(null);
    }

    @Test
    public void messagesAtOrBelowTheLevelReachAndroidsLogAndTheCallback() {
        List<String> heard = new ArrayList<>();
        Log.setLogCallback((level, msg) -> heard.add(level + " " + msg));
        Log.setLevel(1);
        Log.error("e");
        Log.warn("w");
        Log.info("i");
        Log.trace("t");
        // Error is level 0 and warn level 1, so at level 1 only these two pass and info and trace
        // are dropped.
        assertEquals(List.of("0 e", "1 w"), heard);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MFT.Sensor");
        assertEquals(2, logs.size());
        assertEquals(android.util.Log.ERROR, logs.get(0).type);
        assertEquals(android.util.Log.WARN, logs.get(1).type);

        // A level below 0 drops even errors, so the callback hears nothing more.
        Log.setLevel(-1);
        Log.error("none");
        assertEquals(2, heard.size());
    }
}
