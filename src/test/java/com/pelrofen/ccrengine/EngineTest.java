/*
 * Calls the engine directly through CCREngine on frames drawn by CardImages, with no screen or
 * camera. The tests cover border detection, recognition of upright and turned cards, reading from
 * files and cutting the card out. CARD gives the upright card's corners, and assertNear allows a
 * few pixels either way. box turns eight corner coordinates into a bounding box so that positions
 * can be compared whatever corner order the engine returns. The last tests check that release
 * leaves the engine usable, including while another thread is recognizing.
 */
package com.pelrofen.ccrengine;

import static com.pelrofen.ccrengine.CardImages.FRAME_HEIGHT;
import static com.pelrofen.ccrengine.CardImages.FRAME_WIDTH;
import static com.pelrofen.ccrengine.CardImages.frame;
import static com.pelrofen.ccrengine.CardImages.nv21;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelrofen.ccrengine.CCREngine.ResultData;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's jobs through CCREngine, on the card images of CardImages (card 460x290 centred
 * in the 640x480 frame: x 90..550, y 95..385).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * Corners run clockwise from top-left as x,y pairs: (90,95), (550,95), (550,385), (90,385).
     */
    static final int[] CARD = {90, 95, 550, 95, 550, 385, 90, 385};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CCREngine engine = new CCREngine();

    private ResultData recognize(int rotation) {
        return engine.recognize(nv21(frame(CardImages.PRINTED_NUMBER, rotation)), FRAME_WIDTH, FRAME_HEIGHT);
    }

    private static void assertNear(int[] expected, int[] actual, int tolerance) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            // Every coordinate is checked on its own, so one corner off by more than the tolerance
            // fails the test and is named by its index.
            assertTrue(i + ": " + expected[i] + " vs " + actual[i], Math.abs(expected[i] - actual[i]) <= tolerance);
        }
    }

    /** The number's box, from the corner points: left, top, right, bottom. */
    private static int[] box(int[] corners) {
        // Seeded with the int extremes, so the first corner sets all four sides.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < 8; i += 2) {
            box[0] = Math.min(box[0], corners[i]);
            box[1] = Math.min(box[1], corners[i + 1]);
            box[2] = Math.max(box[2], corners[i]);
            box[3] = Math.max(box[3], corners[i + 1]);
        }
        return box;
    }

    @Test
    public void detectBorderFindsTheCard() {
        byte[] card = nv21(frame());
        // -1 in all four limits is treated here as no limit; both calls must find the same
        // corners.
        assertNear(CARD, engine.detectBorder(card, FRAME_WIDTH, FRAME_HEIGHT, -1, -1, -1, -1), 2);
        assertNear(CARD, engine.detectBorder(card, FRAME_WIDTH, FRAME_HEIGHT, 60, 60, 580, 420), 2);
        // no card: an empty frame, or limits that leave only background
        assertNull(engine.detectBorder(nv21(frame(null, 0)), FRAME_WIDTH, FRAME_HEIGHT, -1, -1, -1, -1));
        // Limits from x 0 to 85 cover only background left of the card at x 90, so nothing is
        // found.
        assertNull(engine.detectBorder(card, FRAME_WIDTH, FRAME_HEIGHT, 0, 0, 85, 480));
    }

    @Test
    public void recognizeReadsTheCard() {
        ResultData result = recognize(0);
        assertTrue(result.getCode() > 0);
        assertEquals(CardImages.NUMBER, result.getCardNumber());
        assertEquals(CardImages.VALID_THRU, result.getCardValidThru());
        assertEquals(CardImages.HOLDER, result.getCardHolderName());
        assertEquals(CCREngine.CCR_CARD_TYPE_CHINA_UNIONPAY, result.getCreditCardType());
        assertEquals(CCREngine.CCR_TYPE_DEBIT_CARD, result.getBankCardType());
        assertEquals("01020000", result.getCardInsId());
        assertEquals("中国工商银行", result.getCardInsName());
        assertEquals(0, result.getRotateAngle());
        // the number is printed at x 40.., baseline 160 of the card, 32 px high
        int[] pos = result.getCardNumPos();
        // The first corner is left of the second and above the fourth: the corners start at
        // top-left.
        assertTrue(pos[0] < pos[2] && pos[1] < pos[7]);
        // 40 + 90 = 130 on the left, and the baseline of 160 + 95 = 255 sits near the bottom of
        // 257.
        assertNear(new int[] {130, 232, 495, 257}, box(pos), 12);
    }

    @Test
    public void recognizeFailsWithoutAValidNumber() {
        byte[] badNumber = nv21(frame(CardImages.BAD_PRINTED_NUMBER, 0));
        // Both a number that fails Luhn and a frame with no card give a code of 0 or below.
        assertTrue(engine.recognize(badNumber, FRAME_WIDTH, FRAME_HEIGHT).getCode() <= 0);
        assertTrue(engine.recognize(nv21(frame(null, 0)), FRAME_WIDTH, FRAME_HEIGHT).getCode() <= 0);
    }

    @Test
    public void recognizeSelectReadsAFile() throws Exception {
        File png = CardImages.write(frame(), folder.newFile("card.png"));
        File jpg = CardImages.write(frame(), folder.newFile("card.jpg"));
        ResultData whole = engine.recognizeSelect(png.getPath(), null);
        // The JPEG is read only within the card region, while the PNG is read whole.
        ResultData region = engine.recognizeSelect(jpg.getPath(), CARD);
        assertEquals(CardImages.NUMBER, whole.getCardNumber());
        assertEquals(CardImages.NUMBER, region.getCardNumber());
        assertEquals("01020000", region.getCardInsId());
        // positions are those of the file, not of the region
        assertNear(box(whole.getCardNumPos()), box(region.getCardNumPos()), 3);
        // A file that doesn't exist gives a failing code, not an exception.
        assertTrue(engine.recognizeSelect(new File(folder.getRoot(), "none.jpg").getPath(), null).getCode() <= 0);
    }

    @Test
    public void processImageCutsTheCard() throws Exception {
        byte[] card = nv21(frame());
        // ProcessImage keeps the card at its own size, 460x290, and in RGB_565.
        Bitmap small = engine.ProcessImage(card, FRAME_WIDTH, FRAME_HEIGHT, CARD, 0);
        assertEquals(Bitmap.Config.RGB_565, small.getConfig());
        assertEquals(460, small.getWidth());
        assertEquals(290, small.getHeight());
        // Point (5, 5) lies inside the card, so the card's green of 225 comes through within 4.
        assertEquals(225, Color.green(small.getPixel(5, 5)), 4);
        Bitmap full = CCREngine.processPreviewImage(card, FRAME_WIDTH, FRAME_HEIGHT, CARD, 90, false);
        assertEquals(Bitmap.Config.ARGB_8888, full.getConfig());
        // processPreviewImage with 90 swaps the sides, giving 290x460, and keeps ARGB_8888.
        assertEquals(290, full.getWidth());
        assertEquals(460, full.getHeight());
        // the card's own colours: red stays red, blue stays blue
        int pixel = full.getPixel(5, 5);
        assertEquals(250, Color.red(pixel), 3);
        assertEquals(225, Color.green(pixel), 3);
        // All three channels are checked, so swapped red and blue or swapped U and V would fail.
        assertEquals(150, Color.blue(pixel), 3);
        File file = CardImages.write(frame(), folder.newFile("card.png"));
        Bitmap fromFile = engine.ProcessImageSelect(file.getPath(), CARD, 180);
        assertEquals(460, fromFile.getWidth());
        assertEquals(290, fromFile.getHeight());
        // no border, or one outside the frame
        assertNull(engine.ProcessImage(card, FRAME_WIDTH, FRAME_HEIGHT, null, 0));
        // Corners wholly outside the 640x480 frame give null, as no border does.
        assertNull(engine.ProcessImage(card, FRAME_WIDTH, FRAME_HEIGHT, new int[] {700, 500, 800, 500, 800, 600, 700, 600}, 0));
    }

    @Test
    public void processImageTurnsTheCardUpright() {
        // the card turned a quarter, cut out and turned back, matches the upright card
        Bitmap upright = CCREngine.processPreviewImage(nv21(frame()), FRAME_WIDTH, FRAME_HEIGHT, CARD, 0, false);
        // Turned a quarter about (320, 240), the card spans x 320 ± 145 and y 240 ± 230, which is
        // 175..465 by 10..470.
        int[] turned = {175, 10, 465, 10, 465, 470, 175, 470};
        Bitmap back = CCREngine.processPreviewImage(nv21(frame(CardImages.PRINTED_NUMBER, 90)),
                FRAME_WIDTH, FRAME_HEIGHT, turned, 270, false);
        long difference = 0;
        for (int y = 0; y < 290; y++) {
            for (int x = 0; x < 460; x++) {
                difference += Math.abs(Color.green(upright.getPixel(x, y)) - Color.green(back.getPixel(x, y)));
            }
        }
        // Integer division gives the mean green difference per pixel, and it must be below 3.
        assertTrue("mean difference " + difference / (460 * 290), difference / (460 * 290) < 3);
    }

    @Test
    public void institutionAndRelease() {
        assertArrayEquals(new String[] {"中国工商银行", "Industrial and Commercial Bank of China"},
                CCREngine.GetInstitution("01020000"));
        // An id the engine doesn't know gives null.
        assertNull(CCREngine.GetInstitution("99999999"));
        // After release the engine must still read the card.
        engine.release();
        assertEquals(CardImages.NUMBER, recognize(0).getCardNumber());
    }

    @Test
    public void recognizeTurnedCards() {
        ResultData upsideDown = recognize(180);
        assertEquals(CardImages.NUMBER, upsideDown.getCardNumber());
        assertEquals(180, upsideDown.getRotateAngle());
        // the native corners run from the text's top-left; at 180 they come back in frame order
        int[] pos = upsideDown.getCardNumPos();
        assertTrue(pos[0] < pos[2] && pos[1] < pos[7]);
        // At 180° each point maps to (640 - x, 480 - y): the upright box 130..495 by 232..257
        // becomes 145..510 by 223..248.
        assertNear(new int[] {145, 223, 510, 248}, box(pos), 12);
        for (int rotation : new int[] {90, 270}) {
            ResultData quarter = recognize(rotation);
            assertEquals(CardImages.NUMBER, quarter.getCardNumber());
            // A card turned by 90 is reported at 270, and one turned by 270 at 90.
            assertEquals(360 - rotation, quarter.getRotateAngle());
            int[] box = box(quarter.getCardNumPos());
            // On a turned card the number runs down the frame, so its box is more than three times
            // taller than wide.
            assertTrue(box[3] - box[1] > 3 * (box[2] - box[0]));
        }
    }

    @Test
    public void releaseWhileRecognizing() throws Exception {
        final byte[] card = nv21(frame());
        final ResultData[] results = new ResultData[3];
        Thread worker = new Thread(() -> {
            for (int i = 0; i < results.length; i++) {
                results[i] = engine.recognize(card, FRAME_WIDTH, FRAME_HEIGHT);
            }
        });
        worker.start();
        // release is called every 20 ms for as long as the worker keeps recognizing, so some calls
        // land in the middle of a recognition.
        while (worker.isAlive()) {
            engine.release();
            Thread.sleep(20);
        }
        // Every one of the three results must still hold the number; a release mid-run must not
        // spoil it.
        for (ResultData result : results) {
            assertEquals(CardImages.NUMBER, result.getCardNumber());
        }
    }
}
