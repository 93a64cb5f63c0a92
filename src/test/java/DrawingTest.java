/*
 * Checks the canvas's software blitters against a tiny known image. Each of the four flip
 * combinations is drawn from both an 8-bit and a packed 4-bit source, four ways: whole, partly off
 * the viewport, scaled to twice the size, and scaled with a clip. After each draw the pixel buffer
 * is compared digit by digit and then cleared, so one draw cannot leak into the next assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest {
    /** A 3 x 2 image, 1 2 3 over 4 5 6, as 8-bit and as packed 4-bit indices. */
    static final byte[] PIXELS = {1, 2, 3, 4, 5, 6};
    /**
     * Each row of three nibbles, high nibble first, is padded to a whole byte, so row 2 starts at
     * byte 2.
     */
    static final byte[] PACKED = {0x12, 0x30, 0x45, 0x60};
    final int[] palette = new int[256];
    PuzzleCanvas canvas;

    /** The 6 x 4 viewport row by row, then cleared. */
    private String screen() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 24; ++i) {
            // A slash before every sixth pixel splits the rows, and the palette values are single
            // digits, so each pixel prints as one character.
            rows.append(i > 0 && i % 6 == 0 ? "/" : "").append(this.canvas.pixelBuffer[i]);
        }
        Arrays.fill(this.canvas.pixelBuffer, 0);
        return rows.toString();
    }

    @Test
    public void blitsMirrorClipAndScaleIntoThePixelBuffer() {
        Phone.boot();
        this.canvas = Phone.canvas;
        this.canvas.setViewport(0, 0, 6, 4);
        // setViewport does not allocate the buffer; the first blit must, since screen() reads it
        // afterwards.
        assertNull(this.canvas.pixelBuffer);
        Graphics graphics = Image.createImage(6, 4).getGraphics();
        for (int i = 1; i < 16; ++i) {
            this.palette[i] = i;
            // Index i and i shifted up four bits both give colour i, so packed and unpacked
            // sources are expected to print the same digits.
            this.palette[i << 4] = i;
        }
        // no flip, flipX, flipY, both
        String[] whole = {"123000/456000/000000/000000", "321000/654000/000000/000000", "456000/123000/000000/000000", "654000/321000/000000/000000"};
        String[] clipped = {"000000/000000/000000/230000", "000000/000000/000000/210000", "000000/000000/000000/560000", "000000/000000/000000/540000"};
        String[] scaled = {"112233/112233/445566/445566", "332211/332211/665544/665544", "445566/445566/112233/112233", "665544/665544/332211/332211"};
        String[] scaledClipped = {"223300/223300/556600/556600", "221100/221100/554400/554400", "556600/556600/223300/223300", "554400/554400/221100/221100"};
        for (int flips = 0; flips < 4; ++flips) {
            boolean flipX = (flips & 1) != 0;
            boolean flipY = (flips & 2) != 0;
            for (int packed = 0; packed < 2; ++packed) {
                byte[] src = packed == 1 ? PACKED : PIXELS;
                this.canvas.blitIndexed4(graphics, src, packed == 1, 3, 2, this.palette, 0, 0, flipX, flipY, 0, 0, 6, 4);
                assertEquals(whole[flips], this.screen());
                // At (-1, 3) only columns 1 and 2 of the first drawn row land, on the last screen
                // row: 2 and 3 with no flip, 5 and 6 with flipY.
                this.canvas.blitIndexed4(graphics, src, packed == 1, 3, 2, this.palette, -1, 3, flipX, flipY, 0, 0, 6, 4);
                assertEquals(clipped[flips], this.screen());
                this.canvas.blitScaled(graphics, src, packed == 1, 3, 2, this.palette, 0, 0, 6, 4, flipX, flipY, 0, 0, 6, 4);
                assertEquals(scaled[flips], this.screen());
                // Scaled to 6 x 4 at x = -2 and clipped to width 4, the doubled row 112233 loses
                // its first two columns and its last two are cut, giving 223300.
                this.canvas.blitScaled(graphics, src, packed == 1, 3, 2, this.palette, -2, 0, 6, 4, flipX, flipY, 0, 0, 4, 4);
                assertEquals(scaledClipped[flips], this.screen());
            }
        }
    }
}
