/*
 * Draws single characters from a packed bitmap font onto a MIDP Graphics and returns how far the
 * pen should move. drawChar handles space and the break character first. It then picks one of
 * three renderers from Settings: an image cache shared by every font instance, per-pixel line
 * drawing, or an RGB blit of pixels decoded by renderGlyph. Each glyph is glyphWidth rows of
 * widths[ci] pixels, packed into bitData from offsets[ci]. Every renderer returns 0 until loaded
 * is true, and colors come from setMainColor and setAltColor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Taken from instanceCount, so the first font is 1; it goes into cache tags so that glyphs of
     * different fonts get different tags while colorIndex stays below 256.
     */
    int fontId;
    byte spaceAdvance;
    byte[] widths;
    byte[] advances;
    /**
     * Scratch buffer that renderGlyph fills; it must hold glyphWidth times the widest glyph's
     * width.
     */
    int[] pixelBuffer;
    String charset;
    byte[] bitData;
    int[] offsets;
    /**
     * Part of the cache tag; a negative value sends drawChar past the cache.
     */
    int colorIndex;
    int glyphWidth;
    int spaceWidth;
    int colorMain;
    int colorAlt;
    boolean hasAltColor;
    /**
     * Pixel i of a glyph sits in byte offsets[ci] + (i >> shiftX), at bit shift (i & maskX) <<
     * shiftBits, masked by maskBits; with shiftX 2, maskX 3, shiftBits 1 and maskBits 3, pixel 5
     * is read from byte 1 at shift 2.
     */
    int shiftX;
    int maskX;
    int maskBits;
    int shiftBits;
    boolean loaded = false;
    /**
     * Shared by all fonts: cacheKeys holds one character per slot, cacheTags the matching tag and
     * glyphCache the image, and all three need cacheSize entries.
     */
    static int cacheSize = 0;
    static int cacheCursor = 0;
    static String cacheKeys;
    static int[] cacheTags;
    static Image[] glyphCache;
    static int instanceCount = 0;

    public BitmapFont() {
            instanceCount++;
            fontId = instanceCount;
    }

    //draw one character and return its horizontal advance
    int drawChar(Graphics g, char ch, int x, int y) {
            // Space is never drawn or looked up in charset; only its advance counts.
            if (ch == ' ') return Settings.useAdvances ? spaceAdvance : spaceWidth;
            if (ch == Sprite.breakChar) return 0;
            // The cache is used only when it has slots and a color index is set.
            if (Settings.useCache && cacheSize > 0 && colorIndex >= 0) return drawCached(g, ch, x, y);
            if (Settings.useOutline) return drawOutlined(g, ch, x, y);
            return drawPlain(g, ch, x, y);
    }

    void setColorIndex(int textColorIndex) {
            this.colorIndex = textColorIndex;
    }

    int drawCached(Graphics g, char ch, int x, int y) {
            if (!loaded) {
                    if (Settings.debugLog) GameDebug.logLine("ERROR: Not load data bitmap font yet");
                    return 0;
            }
            int ci = indexOfChar(ch);
            if (ci == -1) return 0;
            byte cw = widths[ci];
            // A character may fill several slots, one per font and color, so a hit with the wrong
            // tag keeps scanning from that slot onward.
            int cacheIndex = cacheKeys.indexOf(ch);
            //requires character and bitmap font to be the same to use cache purposes.
            int textColor = colorIndex|( fontId << 8);
            if (cacheIndex >= 0 && cacheTags[cacheIndex] != textColor) {
                    boolean found = true;
                    while (cacheIndex >= 0 && cacheIndex < cacheSize) {
                            cacheIndex = cacheKeys.indexOf(ch, cacheIndex);
                            if (cacheIndex < 0) continue;
                            if (cacheTags[cacheIndex] == textColor) {
                                    found = false;
                                    break;
                            }
                            cacheIndex++;
                    }
                    // found is still true here when no slot matched, so the glyph must be built.
                    if (found) cacheIndex = -1;

            }
            if (cacheIndex < 0) {
                    // Slots are reused in ring order and the cursor moves before writing, so with
                    // cacheSize 4 a cursor of 3 writes slot 0.
                    cacheCursor = (cacheCursor+1) % cacheSize;
                    StringBuffer sb = new StringBuffer(cacheKeys);
                    sb.setCharAt(cacheCursor, ch);
                    cacheKeys  = sb.toString();
                    cacheTags[cacheCursor] = textColor;
                    renderGlyph(ci, pixelBuffer);
                    try {
                            glyphCache[cacheCursor] = DrawUtil.createRgbImage(pixelBuffer, cw, glyphWidth, true);
                    } catch (Exception ex) {
                    }
                    g.drawImage(glyphCache[cacheCursor], x, y,0);
            } else g.drawImage(glyphCache[cacheIndex], x, y,0);
            // With useAdvances the stored advance replaces the drawn width.
            return Settings.useAdvances ? advances[ci] : cw;
    }

    //return the horizontal advance after drawing the character
    int drawPlain(Graphics g, char ch, int x, int y) {
            if (!loaded) {
                    if (Settings.debugLog) GameDebug.logLine("ERROR: Not load data bitmap font yet");
                    return 0;
            }

            int ci = indexOfChar(ch);
            if (ci == -1) return 0;
            renderGlyph(ci, pixelBuffer);
            byte cw = widths[ci];
            DrawUtil.drawRgb(g, pixelBuffer, 0, cw, x, y, cw, glyphWidth, true);
            return Settings.useAdvances ? advances[ci] : cw;
    }

    int drawOutlined(Graphics g, char ch, int x, int y) {
            if (!loaded) {
                    if (Settings.debugLog) GameDebug.logLine("ERROR: Not load data bitmap font yet");
                    return 0;
            }
            int ci = indexOfChar(ch);
            if (ci == -1) return 0;
            byte cw = widths[ci];
            // Pixels are visited row by row: x wraps back to originX after cw columns and y moves
            // down one row.
            int count = glyphWidth * cw;
            int index = 0;
            int index2 = 0;
            int originX = x;
            int oldColor = g.getColor();
            g.setColor(colorMain);
            for (int i = 0; i < count; i++) {
                    int i0 = i >> shiftX;
                    int i1 = (i & maskX) << shiftBits;
                    int u = (bitData[offsets[ci] + i0] >> i1) & maskBits;
                    // After the decrement 0 means the main color, above 0 the alternate color, and
                    // below 0 nothing is drawn.
                    u--;
                    if (u == 0) {
                            g.drawLine(x, y, x, y);
                    } else if (hasAltColor && u > 0) {
                            g.setColor(colorAlt);
                            g.drawLine(x, y, x, y);
                            g.setColor(colorMain);
                    }
                    x++;
                    if (x - originX >= cw) {
                            x = originX;
                            y++;
                    }
            }
            // Restores the caller's color so later drawing keeps it.
            g.setColor(oldColor);
            return Settings.useAdvances ? advances[ci] : cw;
    }

    //return the horizontal advance of this character
    int advanceOf(char ch) {
            if (ch == ' ') return Settings.useAdvances ? spaceAdvance : spaceWidth;
            if (ch == Sprite.breakChar) return 0;

            int ci = indexOfChar(ch);
            if (ci == -1) return 0;
            return Settings.useAdvances ? advances[ci] : widths[ci];
    }

    //return index of character in the font, or -1 if it does not exist
    int indexOfChar(char ch) {
            return charset.indexOf(ch);
    }

    void renderGlyph(int glyphIndex, int[] dst) {
            int count = glyphWidth * widths[glyphIndex];
            int index = 0;
            int index2 = 0;
            if (dst == null) dst = new int[count];
            // Fills dst from the last pixel down and writes every pixel, so nothing from a
            // previous glyph stays behind.
            for (int i = count; --i >= 0; ) {
                    int i0 = i >> shiftX;
                    int i1 = (i & maskX) << shiftBits;
                    int s = (bitData[offsets[glyphIndex] + i0] >> i1) & maskBits;
                    s--;
                    // Value 1 takes the main color, larger values the alternate color only after
                    // setAltColor, and the rest become 0.
                    if (s == 0) dst[i] = colorMain | 0xf000000;
                    else if (hasAltColor && s > 0) dst[i] = colorAlt | 0xf000000;
                    else dst[i] = 0;
            }
    }

    void setMainColor(int col) {
            colorMain = col|0xff000000; //alpha
    }

    void setAltColor(int col) {
            hasAltColor = true;
            colorAlt = col|0xff000000; //alpha
    }
}
