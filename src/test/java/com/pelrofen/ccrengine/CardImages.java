/*
 * Draws the synthetic card that the scan and engine tests read, and turns it into the forms those
 * tests feed in. frame paints a dark 640x480 background and, unless the number is null, a card
 * centred on it with the number, valid-thru and holder drawn in card coordinates. nv21 converts
 * any such image into the preview byte layout that the engine and the camera shadow take. write
 * saves an image for the tests that work from files.
 */
package com.pelrofen.ccrengine;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test input: a light gold card (CARD_COLOUR) with a printed number, valid-thru and holder's
 * name on a darker background, as an image, an NV21 frame or an image file.
 */
public final class CardImages {

    /** Passes the Luhn check; 622202 is an ICBC UnionPay prefix. */
    public static final String NUMBER = "6222021234567894";
    public static final String PRINTED_NUMBER = "6222 0212 3456 7894";
    /** The same number with its last digit changed: fails the Luhn check. */
    public static final String BAD_PRINTED_NUMBER = "6222 0212 3456 7895";
    public static final String VALID_THRU = "12/28";
    public static final String HOLDER = "ZHANG SAN";

    /**
     * The frame and card sizes place the upright card at x 90..550, y 95..385: (640 - 460) / 2 =
     * 90 and (480 - 290) / 2 = 95.
     */
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    public static final int CARD_WIDTH = 460;
    public static final int CARD_HEIGHT = 290;
    public static final Color CARD_COLOUR = new Color(250, 225, 150);

    private CardImages() {
    }

    /** A frame of FRAME_WIDTH x FRAME_HEIGHT with the card centred, turned clockwise by rotation. */
    public static BufferedImage frame(String printedNumber, int rotation) {
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(60, 60, 60));
        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        // A null number gives the background alone, which the tests use as a frame with no card in
        // it.
        if (printedNumber == null) {
            g.dispose();
            return image;
        }
        // Move to the frame's centre, rotate there, then step back by half the card, so the card
        // turns about its own centre. Angles are positive clockwise because y points down.
        AffineTransform centre = new AffineTransform();
        centre.translate(FRAME_WIDTH / 2.0, FRAME_HEIGHT / 2.0);
        centre.rotate(Math.toRadians(rotation));
        centre.translate(-CARD_WIDTH / 2.0, -CARD_HEIGHT / 2.0);
        g.transform(centre);
        g.setColor(CARD_COLOUR);
        g.fillRect(0, 0, CARD_WIDTH, CARD_HEIGHT);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        // Text positions are in card coordinates, so they turn with the card; the number's
        // baseline at 160 falls at frame y 255 when upright.
        g.drawString(printedNumber, 40, 160);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(VALID_THRU, 180, 205);
        g.drawString(HOLDER, 40, 250);
        g.dispose();
        return image;
    }

    /** The card frame upright. */
    public static BufferedImage frame() {
        return frame(PRINTED_NUMBER, 0);
    }

    /** NV21: the luma plane, then interleaved V,U at half resolution. */
    public static byte[] nv21(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // One luma byte per pixel plus one V,U pair per 2x2 block: 640x480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // Full-range BT.601 weights; pure white gives 255, black gives 0.
                out[y * w + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                // Only the top-left pixel of each 2x2 block gives the chroma, with no averaging
                // over the block.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // A chroma row holds w bytes, w/2 pairs, so an even x points straight at its
                    // pair: at (4, 2), w 640, h 480, the V byte is at 307200 + 640 + 4.
                    int chroma = w * h + (y >> 1) * w + x;
                    out[chroma] = (byte) Math.round(128 + 0.5 * r - 0.419 * g - 0.081 * b);
                    out[chroma + 1] = (byte) Math.round(128 - 0.169 * r - 0.331 * g + 0.5 * b);
                }
            }
        }
        return out;
    }

    /** Writes the image as PNG or JPEG, by the file's ending. */
    public static File write(BufferedImage image, File file) throws IOException {
        // Any name that doesn't end in .png is written as JPEG.
        String format = file.getName().endsWith(".png") ? "png" : "jpg";
        ImageIO.write(image, format, file);
        return file;
    }
}
