/*
 * Checks that the older classes newSDK and oldSDK refuse keys at init the way CCREngine does. It
 * also checks that, once initialised, they give exactly what CCREngine gives for one synthetic
 * card frame: the border, every result field, the processed image and the institution lookup.
 * Recognition through newSDK and oldSDK also appends a time stamp to INVOKETIMES in the
 * "CCREngnie" preferences, and the second test counts and bounds those entries.
 */
package com.pelrofen.ccrengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** newSDK and oldSDK, the older engine classes: the licence check at init, then recognition behind it. */
@RunWith(RobolectricTestRunner.class)
public class OlderEnginesTest {

    /** Under 26 characters, last '-' at 20: the licence server's check in both. */
    static final String SHORT_KEY = AppKeyHelpersTest.PREFIX + "-Npzr";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initRefusesEveryKey() {
        newSDK newer = new newSDK();
        // Null and the dash key fail the local check with ERROR_APP_KEY. The short key passes that
        // check and then fails at the unreachable licence server with INTERNET_ERROR.
        assertEquals(newSDK.ERROR_APP_KEY, newer.init(app, null));
        assertEquals(newSDK.ERROR_APP_KEY, newer.init(app, AppKeyHelpersTest.DASH_KEY));
        assertEquals(newSDK.INTERNET_ERROR, newer.init(app, SHORT_KEY));
        // oldSDK has its own constants; the same three keys must give its codes in the same order.
        oldSDK older = new oldSDK();
        assertEquals(oldSDK.ERROR_APP_KEY, older.init(app, null));
        assertEquals(oldSDK.ERROR_APP_KEY, older.init(app, AppKeyHelpersTest.DASH_KEY));
        assertEquals(oldSDK.INTERNET_ERROR, older.init(app, SHORT_KEY));
    }

    @Test
    public void recognitionGivesWhatCCREngineGivesAndIsRecorded() {
        // One NV21 frame from CardImages, FRAME_WIDTH by FRAME_HEIGHT, fed unchanged to all three
        // engines.
        byte[] nv21 = CardImages.nv21(CardImages.frame());
        int w = CardImages.FRAME_WIDTH, h = CardImages.FRAME_HEIGHT;
        CCREngine engine = new CCREngine();
        // Even though init refuses the dash key, recognition still runs and must read the card, so
        // CCREngine's output can serve as the reference.
        engine.init(app, AppKeyHelpersTest.DASH_KEY);
        // -1 for all four guide edges, passed identically to every engine below.
        int[] border = engine.detectBorder(nv21, w, h, -1, -1, -1, -1);
        CCREngine.ResultData card = engine.recognize(nv21, w, h);
        Bitmap image = engine.ProcessImage(nv21, w, h, border, card.getRotateAngle());
        String[] inst = CCREngine.GetInstitution(card.getCardInsId());
        assertNotNull(border);
        assertEquals(CardImages.NUMBER, card.getCardNumber());
        assertEquals("01020000", card.getCardInsId());
        // The result's toString plus every getter, joined with '|', lets one string comparison
        // cover all fields. getCardNumPos goes through Arrays.toString because an array's own
        // toString shows only its identity.
        String expected = card + "|" + card.getCardInsId() + "|" + card.getCardInsName() + "|"
                + card.getBankCardType() + "|" + Arrays.toString(card.getCardNumPos());
        SharedPreferences prefs = app.getSharedPreferences("CCREngnie", 0);
        // Whole seconds, taken before the older engines run, so each stored stamp must lie between
        // this and the time of the check.
        long start = System.currentTimeMillis() / 1000;

        newSDK newer = new newSDK();
        newer.init(app, AppKeyHelpersTest.DASH_KEY);
        assertArrayEquals(border, newer.detectBorder(nv21, w, h, -1, -1, -1, -1));
        newSDK.ResultData n = newer.recognize(nv21, w, h);
        assertEquals(expected, n + "|" + n.getCardInsId() + "|" + n.getCardInsName() + "|"
                + n.getBankCardType() + "|" + Arrays.toString(n.getCardNumPos()));
        // sameAs compares size, config and every pixel, so the older ProcessImage must produce an
        // identical bitmap.
        assertTrue(image.sameAs(newer.ProcessImage(nv21, w, h, border, n.getRotateAngle())));
        assertArrayEquals(inst, newSDK.GetInstitution(n.getCardInsId()));
        // After the first recognition through newSDK there is exactly one decimal entry.
        assertTrue(prefs.getString("INVOKETIMES", "").matches("\\d+"));

        oldSDK older = new oldSDK();
        older.init(app, AppKeyHelpersTest.DASH_KEY);
        assertArrayEquals(border, older.detectBorder(nv21, w, h, -1, -1, -1, -1));
        oldSDK.ResultData o = older.recognize(nv21, w, h);
        assertEquals(expected, o + "|" + o.getCardInsId() + "|" + o.getCardInsName() + "|"
                + o.getBankCardType() + "|" + Arrays.toString(o.getCardNumPos()));
        assertTrue(image.sameAs(older.ProcessImage(nv21, w, h, border, o.getRotateAngle())));
        assertArrayEquals(inst, oldSDK.GetInstitution(o.getCardInsId()));
        // one entry, in seconds, per recognition
        String[] times = prefs.getString("INVOKETIMES", "").split(";");
        // Two entries separated by ';', one from newSDK and one from oldSDK.
        assertEquals(2, times.length);
        for (String t : times) {
            long s = Long.parseLong(t);
            assertTrue(s >= start && s <= System.currentTimeMillis() / 1000);
        }
    }
}
