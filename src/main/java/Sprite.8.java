import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    static int baseOffset;
    static int[] frameRectScratch;
    byte[] byteAltValues;
    byte[] byteGlyphWidths;
    short[] curveIndex;
    int paletteCount;
    short[] moduleLeft;
    short[] moduleTop;
    int moduleCount;
    int cacheFlags;
    byte[] moduleUsage;
    byte[][] bytesP;
    short[][][] paletteShortCache; // Cached modules by palette id as [palette id][module id][pixelData]
    int[][][] cachedPixels2; // Cached modules by palette id as [palette id][module id][pixelsData]
    Image[][] cachedImages; //   Cached images by palette id as [palette id][module id][image]


    /**
     * Decodes modules loadCount..lastModule into one palette index per pixel in bytesP. A
     * lastModule of -1 means through the last module. Nothing is built when the sprite has no
     * modules.
     */
    void buildPaletteIndexCache(int loadCount, int lastModule) {
        if (!Config.spriteUsePaletteIndexCache) {
            Debug.assertCondition(false, "BuildPaletteIndexCacheImages: you must enable sprite_usePaletteIndexCache to use this.");
        }
        if (loadCount < 0) {
            Debug.assertCondition(false, new StringBuffer().append("BuildPaletteIndexCacheImages: Module index is ").append(loadCount).append(", it can't be negative!").toString());
        }
        if (moduleCount == 0) {
            return;
        }
        if (lastModule == -1) {
            lastModule = moduleCount - 1;
        }
        if (bytesP == null) {
            bytesP = new byte[moduleCount][];
        }
        int savedPalette = getCurrentPalette();
        int[] savedIntPalette = null;
        short[] savedShortPalette = null;
        short[] shortPalette = null;
        int[] intPalette = null;
        // This value is used as the number of palette-0 entries to save, overwrite and later
        // restore.
        int colorCount = getFrameRectIndex(0);
        // Decoding must go through palette 0, because that is the palette replaced with the
        // identity map below.
        setCurrentPalette(0);
        // Temporarily replace palette 0 with an identity map so decoded pixels hold palette indices
        if (Config.useShortPixels) {
            savedShortPalette = new short[colorCount];
            shortPalette = ((short[]) ((short[])
                    getPalette(0, 0)));
            System.arraycopy(shortPalette, 0, savedShortPalette, 0, colorCount);
            for (int c = colorCount; --c >= 0; ) {
                shortPalette[c] = (short) c;
            }
        } else {
            savedIntPalette = new int[colorCount];
            intPalette = ((int[]) ((int[]) getPalette(0, 0)));
            System.arraycopy(intPalette, 0, savedIntPalette, 0, colorCount);
            for (int c = colorCount; --c >= 0; ) {
                intPalette[c] = c;
            }
        }
        // Modules excluded by moduleUsage, or alpha modules when skipAlphaModules is set, keep
        // whatever bytesP entry they already had.
        for (int module = loadCount; module <= lastModule; module++) {
            if (!Config.useModuleUsage
                    || (moduleUsage == null
                    || moduleUsage[module] != 0)) {
                if (!Config.skipAlphaModules || getAlphaValue(module) == 0) {
                    int width = getModuleX(module);
                    int height = getModuleY(module);
                    int size = width * height;
                    // An existing buffer is reused, so it must already hold width*height bytes.
                    if (bytesP[module] == null) {
                        bytesP[module] = new byte[size];
                    }
                    int[] pixels = decodeFrameRgb(module);
                    byte[] bytes = bytesP[module];
                    if (Config.supportRotation) {
                        // Store the indices transposed (column by column)
                        int dst = size;
                        for (int x = width; --x >= 0; ) {
                            int src = x;
                            for (int y = height; --y >= 0; ) {
                                // Each pixel lands at bytes[x*height + (height-1-row)]. For width
                                // 3 and height 2, pixels[2] (row 0, column 2) goes to bytes[5] and
                                // pixels[5] goes to bytes[4].
                                bytes[--dst] = (byte) pixels[src];
                                src += width;
                            }
                        }
                    } else {
                        int p = size;
                        while (--p >= 0) {
                            // The cast keeps only the low 8 bits, so an index above 255 does not
                            // survive.
                            bytes[p] = (byte) pixels[p];
                        }
                    }
                }
            }
        }
        // Palette 0 and the current palette are restored only after every module has been decoded.
        setCurrentPalette(savedPalette);
        if (Config.useShortPixels) {
            System.arraycopy(savedShortPalette, 0, shortPalette, 0, colorCount);
        } else {
            System.arraycopy(savedIntPalette, 0, intPalette, 0, colorCount);
        }
    }

    /**
     * Allocates the outer array and this palette's per-module row in whichever cache the current
     * flags select. Bit 0 of cacheFlags picks the raw pixel cache over Image objects.
     * appendCacheSlot, growCacheTo and clearCaches use the same branch conditions, so all four
     * must be changed together.
     */
    void ensureCacheSlot(int curPalette) {
        if (Config.useShortPixels) {
            if (Config.useRawCacheFlag && (cacheFlags & 1) != 0) {
                if (paletteShortCache == null) {
                    paletteShortCache = new short[paletteCount][][];
                }
                if (paletteShortCache[curPalette] == null) {
                    paletteShortCache[curPalette] = new short[moduleCount][];
                }
            } else {
                if (cachedImages == null) {
                    cachedImages = new Image[paletteCount][];
                }
                if (cachedImages[curPalette] == null) {
                    cachedImages[curPalette] = new Image[moduleCount];
                }
            }
        } else if (!Config.forceRawIntCache && (!Config.useRawCacheFlag ||
                (cacheFlags & 1) == 0)) {
            if (cachedImages == null) {
                cachedImages = new Image[paletteCount][];
            }
            if (cachedImages[curPalette] == null) {
                cachedImages[curPalette] = new Image[moduleCount];
            }
        } else {
            if (cachedPixels2 == null) {
                cachedPixels2 = new int[paletteCount][][];
            }
            if (cachedPixels2[curPalette] == null) {
                cachedPixels2[curPalette] = new int[moduleCount][];
            }
        }
    }

    /**
     * Adds one palette slot after the last existing one and returns its index. Returns -1 if the
     * selected cache has not been allocated yet.
     */
    int appendCacheSlot() {
        int i;
        i = -1;
        if (Config.useShortPixels) {
            if (Config.useRawCacheFlag && (cacheFlags & 1) != 0) {
                if (paletteShortCache != null) {
                    i = paletteShortCache.length;
                }
            } else if (cachedImages != null) {
                i = cachedImages.length;
            }
        } else if (!Config.forceRawIntCache && (!Config.useRawCacheFlag || (cacheFlags & 1) == 0)) {
            if (cachedImages != null) {
                i = cachedImages.length;
            }
        } else if (cachedPixels2 != null) {
            i = cachedPixels2.length;
        }
        if (i >= 0) {
            return growCacheTo(i);
        }
        return i;
    }

    /**
     * Grows the selected cache's outer array to nextSlot+1 entries, carrying over the existing
     * rows. paletteCount is raised to match so the rows that ensureCacheSlot allocates line up.
     * Returns -1 when the selected cache is null.
     */
    int growCacheTo(int nextSlot) {
        int slot = -1;
        if (nextSlot < 0) {
            Debug.assertCondition(false, new StringBuffer().append("AllocateExtraCache: cache id(").append(nextSlot).append(") must be >= 0.").toString());
        }
        if (Config.useShortPixels) {
            if (Config.useRawCacheFlag && (cacheFlags & 1) != 0) {
                if (paletteShortCache != null) {
                    slot = nextSlot;
                    if (slot >= paletteShortCache.length) {
                        int i = slot + 1;
                        short[][][] oldCache = paletteShortCache;
                        paletteShortCache = new short[i][][];
                        int k = oldCache.length;
                        while (--k >= 0) {
                            paletteShortCache[k] = oldCache[k];
                        }
                    }
                }
            } else if (cachedImages != null) {
                slot = nextSlot;
                if (slot >= cachedImages.length) {
                    int i = slot + 1;
                    Image[][] oldImages = cachedImages;
                    cachedImages = new Image[i][];
                    int k = oldImages.length;
                    while (--k >= 0) {
                        cachedImages[k] = oldImages[k];
                    }
                }
            }
        } else if (!Config.forceRawIntCache && (!Config.useRawCacheFlag || (cacheFlags & 1) == 0)) {
            if (cachedImages != null) {
                slot = nextSlot;
                if (slot >= cachedImages.length) {
                    int i = slot + 1;
                    Image[][] oldImages = cachedImages;
                    cachedImages = new Image[i][];
                    int k = oldImages.length;
                    while (--k >= 0) {
                        cachedImages[k] = oldImages[k];
                    }
                }
            }
        } else if (cachedPixels2 != null) {
            slot = nextSlot;
            if (slot >= cachedPixels2.length) {
                int i = slot + 1;
                int[][][] oldPixels = cachedPixels2;
                cachedPixels2 = new int[i][][];
                int k = oldPixels.length;
                while (--k >= 0) {
                    cachedPixels2[k] = oldPixels[k];
                }
            }
        }

        if (slot > -1) {
            if (paletteCount <= slot) {
                paletteCount = slot + 1;
            }
            ensureCacheSlot(slot);
        }
        return slot;
    }

    /**
     * Only the cache kind chosen by the current flags is released. If bit 0 of cacheFlags changed
     * after allocation, the other cache stays.
     */
    void clearCaches() {
        if (Config.useShortPixels) {
            if (Config.useRawCacheFlag && (cacheFlags & 1) != 0) {
                if (paletteShortCache != null) {
                    for (int i = 0; i < paletteShortCache.length; i++) {
                        if (paletteShortCache[i] != null) {
                            for (int module = 0; module < paletteShortCache[i].length; module++) {
                                paletteShortCache[i][module] = null;
                            }
                            paletteShortCache[i] = null;
                        }
                    }
                    paletteShortCache = null;
                }
            } else if (cachedImages != null) {
                for (int i = 0; i < cachedImages.length; i++) {
                    cachedImages[i] = null;
                }
                cachedImages = null;
            }
        } else if (!Config.forceRawIntCache && (!Config.useRawCacheFlag || (cacheFlags & 1) == 0)) {
            if (cachedImages != null) {
                for (int i = 0; i < cachedImages.length; i++) {
                    cachedImages[i] = null;
                }
                cachedImages = null;
            }
        } else if (cachedPixels2 != null) {
            for (int i = 0; i < cachedPixels2.length; i++) {
                if (cachedPixels2[i] != null) {
                    for (int module = 0; module < cachedPixels2[i].length; module++) {
                        cachedPixels2[i][module] = null;
                    }
                    cachedPixels2[i] = null;
                }
            }
            cachedPixels2 = null;
        }
        if (Config.spriteUsePaletteIndexCache && bytesP != null) {
            for (int i = 0; i < bytesP.length; i++) {
                bytesP[i] = null;
            }
            bytesP = null;
        }
    }

    /**
     * curveIndex holds key/value pairs at even/odd positions. The first matching key wins, and -1
     * means no match or no table.
     */
    int findPairValue(int key) {
        if (curveIndex != null) {
            for (int i = 0; i < curveIndex.length; i += 2) {
                if (curveIndex[i] == key) {
                    return curveIndex[i + 1];
                }
            }
        }
        return -1;
    }

    /**
     * Returns 0 when rotation support is off.
     */
    int getScaledIndexValue(int nodeIndex, int flags) {
        if (Config.supportRotation) {
            int i = 0;
            if (Config.useShortModuleSizes) {
                i = moduleTop[nodeIndex];
            } else {
                i = byteGlyphWidths[nodeIndex];
            }
            if (Config.useShortModuleSizes) {
                // Transform values 4..7 in the low three bits read the alternate array instead.
                if ((flags & 0x7) > 3) {
                    i = moduleLeft[nodeIndex];
                }
            } else if ((flags & 0x7) > 3) {
                i = byteAltValues[nodeIndex];
            }
            // Corrects byte values read back as negative, e.g. -56 becomes 199.
            if (i < 0) {
                i += 255;
            }
            // Scales are percentages, e.g. 40 at 150 gives 60. The primary scale takes precedence
            // when both flags are set.
            if (Config.supportPrimaryScale
                    && StateFlags.isFlagSet(13)) {
                i = i * ScaleSettings.getSlotValueA() / 100;
            } else if (Config.supportSecondaryScale
                    && StateFlags.isFlagSet(17)) {
                i = i * ScaleSettings.getSlotValueB() / 100;
            }
            return i;
        }
        return 0;
    }

    void drawSprite(Graphics g, int relitivePositionX, int relitivePositionY, int pivotX, int pivotY, int trans, int palette) {
        // frameRectScratch is static and shared by all sprites. It needs at least two entries, and
        // every call overwrites them.
        frameRectScratch[0] = trans;
        frameRectScratch[1] = palette;
        drawModule(g, relitivePositionX, relitivePositionY, pivotX, pivotY, frameRectScratch);
    }
}
