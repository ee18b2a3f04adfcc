/*
 * Static helpers that route drawing calls through GameLoopBase.currentGraphics, read and write
 * little-endian integers in byte arrays and streams, and load typed, possibly nested, arrays from
 * a resource pack. Settings flags adjust pixels and colours: magenta key pixels, forced alpha and
 * a display colour override for magenta. The pack reader keeps its stream in
 * GameLoopBase.packStream and the current read offset in GameLoopBase.memoryCounter. A request for
 * an offset behind that position reopens the resource, because the stream can only move forward.
 * The graphics wrappers need currentGraphics to be set before any of them is called.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil {

    /**
     * Passes the region arguments unchanged to GameLoopBase.drawImageRegion, with true as its
     * final flag.
     */
    static final void drawImageAlpha(Image image, int i, int j, int k, int l, int i1,
                                     int j1, int k1, int l1) {
        GameLoopBase.drawImageRegion(image, i, j, k, l, i1, j1, k1, l1, true);
    }

    /**
     * This wrapper and the clip and rectangle wrappers below act on the shared
     * GameLoopBase.currentGraphics, not on a Graphics passed in.
     */
    static final void setColor(int i) {
        GameLoopBase.currentGraphics.setColor(i);
    }

    static final void setClip(int i, int j, int k, int l) {
        GameLoopBase.setClipRect(GameLoopBase.currentGraphics, i, j, k, l);
    }

    static final void drawRectangle(int i, int j, int k, int l) {
        GameLoopBase.drawRectOutline(GameLoopBase.currentGraphics, i, j, k, l);
    }

    static final int getClipX() {
        return GameLoopBase.getClipX(GameLoopBase.currentGraphics);
    }

    static final int getClipY() {
        return GameLoopBase.getClipY(GameLoopBase.currentGraphics);
    }

    static final int getClipWidth() {
        return GameLoopBase.getClipWidth(GameLoopBase.currentGraphics);
    }

    static final int getClipHeight() {
        return GameLoopBase.getClipHeight(GameLoopBase.currentGraphics);
    }

    static final void fillRectangle(int i, int j, int k, int l) {
        GameLoopBase.fillRect(GameLoopBase.currentGraphics, i, j, k, l);
    }

    /**
     * Adds the fixed trailing arguments true and 0 that GameLoopBase.drawRgb needs, so callers
     * only give the pixel block.
     */
    static final void drawRgb(Graphics g, int pixels[], int i, int j, int k, int l, int i1, int j1, boolean processAlpha) {
        GameLoopBase.drawRgb(g, pixels, i, j, k, l, i1, j1, processAlpha, true, 0);
    }

    /**
     * Arguments follow Image.getRGB: offset, scanlength, x, y, width, height. When
     * Settings.fixMagentaPixels is set, the copied pixels are then post-processed.
     */
    static final void getImageRgb(Image image, int pixels[], int i, int j, int k, int l, int i1, int j1) {
        image.getRGB(pixels, i, j, k, l, i1, j1);
        if (Settings.fixMagentaPixels) {
            // strip the alpha of magenta key pixels
            for (int k1 = i + i1 * j1; k1-- > i;) {
                // Only the low 24 bits are compared, so magenta matches at any alpha, and writing
                // 0xff00ff leaves the alpha byte zero. The loop walks width*height entries
                // downward from the offset; for offset 0 and a 4x2 region it visits indices 7 down
                // to 0.
                if ((pixels[k1] & 0xffffff) == 0xff00ff) {
                    pixels[k1] = 0xff00ff;
                }
            }
        }
    }

    static final Graphics createGraphics(Image image) {
        return image.getGraphics();
    }

    /**
     * When Settings.magentaDisplayColor is set (not -1), any magenta colour maps straight to it,
     * whatever its alpha bits. Every other colour goes to the device's getDisplayColor, which
     * needs currentGraphics.
     */
    static final int toDisplayColor(int i) {
        if (Settings.magentaDisplayColor != -1 && (i & 0xffffff) == 0xff00ff) {
            return Settings.magentaDisplayColor;
        }
        return GameLoopBase.currentGraphics.getDisplayColor(i);
    }

    /**
     * Settings.forceRgbAlpha overrides the caller's processAlpha and makes the image always honour
     * the alpha channel.
     */
    static final Image createRgbImage(int pixels[], int i, int j, boolean processAlpha) {
        Image image;
        if (Settings.forceRgbAlpha) {
            image = Image.createRGBImage(pixels, i, j, true);
        } else {
            image = Image.createRGBImage(pixels, i, j, processAlpha);
        }
        return image;
    }

    /**
     * A negative duration only logs an assertion; the call still goes on. Any exception from the
     * display is swallowed, so vibration can never stop the game.
     */
    static void vibrate(int i) {
        if (i < 0) {
            GameDebug.assertCondition(false, "Vibrate.duration is negative");
        }
        try {
            // Throttle: a pulse is sent only when lastFrameMemory is behind resumeTime. Setting it
            // to resumeTime + 200 blocks further pulses until resumeTime moves past that value.
            if (GameLoopBase.lastFrameMemory < GameLoopBase.resumeTime) {
                if (Settings.vibrateWithBacklight) {
                    GameLoopBase.display.flashBacklight(i);
                } else {
                    GameLoopBase.display.vibrate(i);
                }
                GameLoopBase.lastFrameMemory = GameLoopBase.resumeTime + 200L;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each writer stores at index i and returns the next free index, so calls can be chained
     * through one cursor.
     */
    static int writeByte(byte buffer[], int i, byte value) {
        buffer[i++] = value;
        return i;
    }

    /**
     * Little-endian: writeShort(buf, 5, (short)0x1234) stores 0x34 at 5 and 0x12 at 6, then
     * returns 7.
     */
    static int writeShort(byte buffer[], int i, short value) {
        buffer[i++] = (byte)(value & 0xff);
        buffer[i++] = (byte)(value >>> 8 & 0xff);
        return i;
    }

    /**
     * Four bytes, lowest first; the >>> shifts plus the 0xff masks keep sign bits out of the upper
     * bytes.
     */
    static int writeInt(byte buffer[], int i, int j) {
        buffer[i++] = (byte)(j & 0xff);
        buffer[i++] = (byte)(j >>> 8 & 0xff);
        buffer[i++] = (byte)(j >>> 16 & 0xff);
        buffer[i++] = (byte)(j >>> 24 & 0xff);
        return i;
    }

    /**
     * Returns -1 at end of stream without counting it. Each real byte increments
     * GameLoopBase.bytesReadCounter.
     */
    static int readStreamByte(InputStream inputstream) throws Exception {
        int i = inputstream.read();
        if (i >= 0) {
            GameLoopBase.bytesReadCounter++;
        }
        return i;
    }

    static int readStreamUnsignedShort(InputStream inputstream) throws Exception {
        // Java evaluates the left operand first, so the first byte read becomes the low byte. At
        // end of stream the -1 masks to 0xff rather than failing.
        return readStreamByte(inputstream) & 0xff | (readStreamByte(inputstream) & 0xff) << 8;
    }

    static int readStreamInt(InputStream inputstream) throws Exception {
        return readStreamByte(inputstream) & 0xff | (readStreamByte(inputstream) & 0xff) << 8 | (readStreamByte(inputstream) & 0xff) << 16 | (readStreamByte(inputstream) & 0xff) << 24;
    }

    /**
     * Reads one array whose header byte gives its type and length. Nested array types recurse, one
     * call per element. On any exception, including a negative length or a wrongly typed element,
     * it logs an assertion and returns null, because obj is assigned only after a case finishes.
     */
    static Object readArray(InputStream inputstream) {
        if (inputstream == null) {
            GameDebug.assertCondition(false, "Mem_ReadArray.is is null");
        }
        Object obj = null;
        try {
            // header: low 3 bits array type, bit 3 wide length, high nibble element size
            int i = readStreamByte(inputstream);
            // Example: header 0x12 gives element code 1 and type 2 with bit 3 clear. That means an
            // int array with a one-byte length whose entries are signed 16-bit values.
            int j = i >> 4;
            int k = i & 7;
            int l;
            if ((i & 8) != 0) {
                l = readStreamUnsignedShort(inputstream);
            } else {
                l = readStreamByte(inputstream);
            }
            switch (k) {
            case 0:
                byte bytes[] = new byte[l];
                for (int i1 = 0; i1 < l; i1++) {
                    bytes[i1] = (byte)readStreamByte(inputstream);
                }

                obj = bytes;
                break;

            case 1:
                short shorts[] = new short[l];
                // Element code 0 stores each short as one signed byte, sign-extended through the
                // byte cast.
                if (j == 0) {
                    for (int j1 = 0; j1 < l; j1++) {
                        shorts[j1] = (short)((byte)readStreamByte(inputstream));
                    }

                } else {
                    for (int k1 = 0; k1 < l; k1++) {
                        shorts[k1] = (short)readStreamUnsignedShort(inputstream);
                    }

                }
                obj = shorts;
                break;

            case 2:
                int ints[] = new int[l];
                if (j == 0) {
                    for (int l1 = 0; l1 < l; l1++) {
                        ints[l1] = (byte)readStreamByte(inputstream);
                    }

                } else if (j == 1) {
                    for (int i2 = 0; i2 < l; i2++) {
                        // The short cast sign-extends the 16-bit value into the int, so 0xffff
                        // becomes -1.
                        ints[i2] = (short)readStreamUnsignedShort(inputstream);
                    }

                } else {
                    for (int j2 = 0; j2 < l; j2++) {
                        ints[j2] = readStreamInt(inputstream);
                    }

                }
                obj = ints;
                break;

            // Types 3 to 7 are arrays of arrays. k & 3 picks the base type: 0 for byte, 1 for
            // short, anything else for int. Element code 2 gives one level of nesting; other codes
            // give two.
            default:
                Object arrays[];
                switch (k & 3) {
                default:
                    if (j == 2) {
                        arrays = new int[l][];
                    } else {
                        arrays = new int[l][][];
                    }
                    break;

                case 1:
                    if (j == 2) {
                        arrays = new short[l][];
                    } else {
                        arrays = new short[l][][];
                    }
                    break;

                case 0:
                    if (j == 2) {
                        arrays = new byte[l][];
                    } else {
                        arrays = new byte[l][][];
                    }
                    break;
                }
                for (int k2 = 0; k2 < l; k2++) {
                    // Each child is a full record with its own header. It must match the component
                    // type, or the store throws and the whole read returns null.
                    arrays[k2] = readArray(inputstream);
                }

                obj = arrays;
                break;
            }
        } catch (Exception ignored) {
            GameDebug.assertCondition(false, "Mem_ReadArray.IO error");
        }
        return obj;
    }

    /**
     * Reads the array record at absolute byte offset i of the pack resource, reusing the open
     * stream when the offset is at or ahead of the last position. IOExceptions are printed and
     * give null.
     */
    protected static Object readObjectAt(int i) {
        Object obj = null;
        try {
            // A forward-only stream cannot go back. For example, with memoryCounter at 100, a
            // request for offset 40 closes the stream, reopens it at 0 and then skips 40.
            if (GameLoopBase.packStream == null || i < GameLoopBase.memoryCounter) {
                if (GameLoopBase.packStream != null) {
                    GameLoopBase.packStream.close();
                }
                GameLoopBase.packStream = GameLoopBase.instance.openResource("/888");
                GameLoopBase.memoryCounter = 0;
            }
            GameLoopBase.packStream.skip(i - GameLoopBase.memoryCounter);
            int j = GameLoopBase.packStream.available();
            obj = readArray(GameLoopBase.packStream);
            // The drop in available() across the read gives the record's size in bytes, so
            // memoryCounter ends just past the record that was read.
            GameLoopBase.memoryCounter = i + (j - GameLoopBase.packStream.available());
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return obj;
    }

    /**
     * Little-endian reads matching writeShort and writeInt; the masks stop the sign extension of
     * each byte.
     */
    static short readShort(byte buffer[], int i) {
        return (short)((buffer[i++] & 0xff) | (buffer[i++] & 0xff) << 8);
    }

    static int readInt(byte buffer[], int i) {
        return (buffer[i++] & 0xff) | (buffer[i++] & 0xff) << 8 | (buffer[i++] & 0xff) << 16 | (buffer[i++] & 0xff) << 24;
    }

    /**
     * In pixel-array mode, an existing Sprite.scratchBuffer counts as ready even when g is null.
     */
    static final boolean isGraphicsReady(Graphics g) {
        if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null) {
            return true;
        }
        return g != null;
    }

    /**
     * Checks the anchor and adjusts it, scales the coordinates when needed, and then draws on
     * currentGraphics. Any drawing exception is swallowed.
     */
    static final void drawString(String s, int i, int j, int k) {
        if (s == null) {
            GameDebug.assertCondition(false, "DrawString.str is null");
        }
        // 0x32 is TOP|BOTTOM|VCENTER and 0xd is LEFT|RIGHT|HCENTER, so an anchor lacking one
        // vertical and one horizontal flag is reported. BASELINE alone is not accepted as
        // vertical.
        if ((k & 0x32) == 0) {
            GameDebug.assertCondition(false, "DrawString.anchor miss vertical positionning");
        }
        if ((k & 0xd) == 0) {
            GameDebug.assertCondition(false, "DrawString.anchor miss horizontal positionning");
        }
        k = GameLoopBase.adjustAnchor(k);
        // Coordinates are scaled only once Sprite.initDoneFlag is set. Earlier calls draw at the
        // raw positions.
        if (Settings.useScaling && Sprite.initDoneFlag) {
            i = BufferUtil.scaleWidth(i);
            j = BufferUtil.scaleHeight(j);
        }
        try {
            GameLoopBase.currentGraphics.drawString(s, i, j, k);
        } catch (Exception ignored) {
        }
    }
}
