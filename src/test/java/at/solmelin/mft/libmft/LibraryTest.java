/*
 * Tests the library parts that need no sensor: choosing the language from the default locale,
 * tracking and printLog output on the log tag "MFT", the XMLSettings reader with its typed
 * getters, defaults, sub-settings and siblings, and the parsing of axis names. Each test builds
 * its own MFT or XMLSettings, and the locale changed in one test is restored after each.
 */
package at.solmelin.mft.libmft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

/** Language, tracking and log, the settings reader, and the axis names of the settings. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void languageIsTheDevicesIfListedElseEnglish() {
        MFT mft = new MFT();
        Locale.setDefault(new Locale("de", "AT"));
        assertEquals("de", mft.getLanguage());
        Locale.setDefault(Locale.JAPAN);
        // Japanese is not among the listed languages, so English is the fallback.
        assertEquals("en", mft.getLanguage());
    }

    @Test
    public void trackingAndPrintLogWriteUnderTagMFTAtTheLevelAsked() {
        MFT mft = new MFT();
        mft.enableTracking(true);
        mft.trackScreenName("menu", "ui");
        mft.trackEvent("game", "start", "level", "3");
        mft.printLog(0, "e");
        mft.printLog(1, "w");
        mft.printLog(2, "i");
        mft.printLog(3, "d");
        // The tracking lines are written at info level. printLog levels 0 to 3 map to error, warn,
        // info and debug, and 9 gives verbose.
        mft.printLog(9, "v");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MFT");
        // Only the last seven entries are read, since earlier tests in the same run may have
        // logged under the tag too.
        int n = logs.size();
        assertEquals("track | event: (game, start, level, 3)", logs.get(n - 6).msg);
        assertEquals(Log.INFO, logs.get(n - 6).type);
        assertEquals("track | screen: menu", logs.get(n - 7).msg);
        int[] levels = { Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE };
        for (int i = 0; i < 5; i++) assertEquals(levels[i], logs.get(n - 5 + i).type);
    }

    @Test
    public void settingsGiveTypedValuesSubSettingsAndSiblings() {
        XMLSettings xml = XMLSettings.createFromString("<?xml version=\"1.0\"?><a n=\"42\" d=\" 2.5 \" b=\"Yes\" f=\"no\">"
                + "<s i=\"1\"/><t/><s i=\"2\"/></a>");
        assertEquals(42, xml.getInt("@n"));
        // The spaces around 2.5 are accepted for doubles, unlike for ints.
        assertEquals(2.5, xml.getDouble("@d"), 0);
        // "Yes" counts as true despite its capital letter.
        assertTrue(xml.getBool("@b"));
        assertFalse(xml.getBool("@f", true));
        // A path to an element gives true when the element exists, even though it has no value.
        assertTrue(xml.getBool("t"));
        // getNextSibling skips the <t/> between the two s elements; after the last one it gives
        // null.
        XMLSettings second = xml.getSettings("s").getNextSibling("s");
        assertEquals(2, second.getInt("@i"));
        assertNull(second.getNextSibling("s"));
        assertEquals("<s i=\"2\"/>", second.toString());
    }

    @Test
    public void settingsDefaultsAsDocumented() {
        XMLSettings xml = XMLSettings.createFromString("<a n=\" 7\" x=\"0x10\"/>");
        // The leading space and the hex form both make parsing fail, so the given default -1 comes
        // back.
        assertEquals(-1, xml.getInt("@n", -1));       // no whitespace for ints
        assertEquals(-1, xml.getInt("@x", -1));
        assertEquals(0, xml.getInt("@missing"));
        assertEquals(1.5, xml.getDouble("@missing", 1.5), 0);
        // A missing attribute gives "", not the default passed in.
        assertEquals("", xml.getString("@missing", "def"));
        assertTrue(xml.getBool("@missing", true));
        // A missing element gives false even with the default true, while a missing attribute
        // keeps its default.
        assertFalse(xml.getBool("missing", true));
        // An invalid path such as "[" gives false or null instead of throwing.
        assertFalse(xml.getBool("[", true));
        assertNull(xml.getSettings("missing"));
        assertNull(xml.getSettings("["));
        // Unclosed XML gives null instead of a settings object.
        assertNull(XMLSettings.createFromString("<a>"));
        // a comment before the root element is not the root
        assertEquals(1, XMLSettings.createFromString("<!-- c --><a n=\"1\"/>").getInt("@n"));
    }

    @Test
    public void axisNamesParseAnyCaseAndSign() {
        assertEquals(CoordiAxis.X, CoordiAxis.fromString("X"));
        assertEquals(CoordiAxis.MINUS_Y, CoordiAxis.fromString("-y"));
        // Any case and a minus before or after are accepted; in "y-x" the result is the negative x
        // axis.
        assertEquals(CoordiAxis.MINUS_X, CoordiAxis.fromString("y-x"));
        assertEquals(CoordiAxis.MINUS_Z, CoordiAxis.fromString("z-"));
        // An unknown letter gives NONE, and a null name gives the default passed in.
        assertEquals(CoordiAxis.NONE, CoordiAxis.fromString("w"));
        assertEquals(CoordiAxis.Y, CoordiAxis.fromString(null, CoordiAxis.Y));
        assertEquals("-z", CoordiAxis.MINUS_Z.toString());
    }
}
