import javax.microedition.lcdui.Graphics;

public class Sprite {
    /** Seed bytes for the checksum of the first block of a module row */
    protected static byte[] dataBufferC;

    /** Seed bytes for the checksum of the second block of a module row */
    protected static byte[] dataBufferD;

    /** When set, palette checks only look at the cached pixels */
    boolean clipEnabled = false;

    static int baseOffset;

    /** Cached pixels of the whole sprite */
    int[] cachedPixels;

    /** Images of the recorded operations */
    Object[][] markedImages;

    /** X of the recorded operations */
    short[][] markX;

    /** Y of the recorded operations */
    short[][] markY;

    /** Width of the recorded operations */
    short[][] markWidth;

    /** Height of the recorded operations */
    short[][] markHeight;

    /** Source X offset of the recorded operations */
    short[][] markFromX;

    /** Source Y offset of the recorded operations */
    short[][] markFromY;

    /** Flip flags of the recorded operations */
    int[][] markFlags;

    /** Index of the next recorded operation */
    static int markIndex;

    /** Bank the operations are recorded into */
    static int markBank;

    /** Operation mode: 0 performs operations, 2 records them */
    static int boundsMode;

    /** Number of modules */
    int moduleCount;

    /** Animation table with byte entries */
    byte[] animBytes;

    /** Animation table with short entries */
    short[] animModuleCountShorts;

    /** Data per cache index; null where a cache is not used */
    short[][] cacheData;

    /** Compressed data of each module */
    byte[][] moduleBlocks;

    /** Sprite flags */
    int flags;

    /** Per frame caches, used when GLLibConfig.GLLIB_SPRITE_ROTATE is enabled */
    short[][][] frameRectCache;

    /** Per frame caches, used when GLLibConfig.GLLIB_SPRITE_ROTATE is disabled */
    int[][][] frameImageIntCache;

    /** Module rows, each block followed by its checksum */
    byte[] paletteData;

    /** Number of different palettes available for this sprite */
    int paletteCount;

    /** Module marking mask */
    byte[] moduleUsage;

    /**
     * Stores the values into the row mi of palette_data: the lower three bytes in the first block, the top byte in the
     * second block, then updates the checksums of both blocks.
     */
    void writeIntModule(final int mi, final int[] src) {
        final int frameRects = getFrameRectIndex(0);
        // Row layout is a first block of frameRects*3 data bytes plus a 4-byte checksum, then a
        // second block of frameRects data bytes plus a 4-byte checksum. With frameRects = 5 this
        // gives xl = 19, wh = 9 and len = 28, and row 2 starts at byte 56.
        final int xl = frameRects * 3 + 4;
        final int wh = frameRects + 4;
        final int len = xl + wh;

        // ps walks the first block three bytes per value while pi walks the second block one byte
        // per value. src must hold at least frameRects values.
        int ps = mi * len, pi = ps + xl;
        for (int i = 0; i < frameRects; i++) {
            paletteData[pi++] = (byte) ((src[i] >> 24) & 0xff);
            paletteData[ps++] = (byte) ((src[i] >> 16) & 0xff);
            paletteData[ps++] = (byte) (src[i] >> 8 & 0xff);
            paletteData[ps++] = (byte) (src[i] & 0xff);
        }

        // Recompute the checksums for both blocks
        int crc = BufferUtil.updateCrc32(dataBufferC, 0, 4, 0);
        // The checksums must be computed after the data loop, since they cover the bytes just
        // written. Each one is seeded with its own four bytes before the block's data.
        crc = BufferUtil.updateCrc32(paletteData, mi * len, xl - 4, crc);
        ps = mi * len + xl - 4;
        // Stored high byte first in the last four bytes of the first block.
        paletteData[ps++] = (byte) ((crc >> 24) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 16) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 8) & 0xff);
        paletteData[ps++] = (byte) (crc & 0xff);

        crc = BufferUtil.updateCrc32(dataBufferD, 0, 4, 0);
        crc = BufferUtil.updateCrc32(paletteData, mi * len + xl, wh - 4, crc);
        // This is the end of the row, so the second checksum takes the last four bytes before row
        // mi + 1.
        ps = (mi + 1) * len - 4;
        paletteData[ps++] = (byte) ((crc >> 24) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 16) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 8) & 0xff);
        paletteData[ps++] = (byte) (crc & 0xff);
    }

    /**
     * Stores the values into the row mi of palette_data, one nibble per byte, then updates the checksums of both blocks.
     */
    void writeShortModule(final int mi, final short[] src) {
        final int frameRects = getFrameRectIndex(0);
        final int xl = frameRects * 3 + 4;
        final int wh = frameRects + 4;
        final int len = xl + wh;

        // Same row layout as writeIntModule. Each stored byte holds one nibble from 0 to 15, so a
        // value of 0x1234 stores 1 in the second block and 2, 3 and 4 in the first.
        int ps = mi * len, pi = ps + xl;
        for (int i = 0; i < frameRects; i++) {
            paletteData[pi++] = (byte) ((src[i] >> 12) & 0xf);
            paletteData[ps++] = (byte) ((src[i] >> 8) & 0xf);
            paletteData[ps++] = (byte) ((src[i] >> 4) & 0xf);
            paletteData[ps++] = (byte) (src[i] & 0xf);
        }

        // Recompute the checksums for both blocks
        int crc = BufferUtil.updateCrc32(dataBufferC, 0, 4, 0);
        crc = BufferUtil.updateCrc32(paletteData, mi * len, xl - 4, crc);
        ps = mi * len + xl - 4;
        paletteData[ps++] = (byte) ((crc >> 24) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 16) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 8) & 0xff);
        paletteData[ps++] = (byte) (crc & 0xff);

        crc = BufferUtil.updateCrc32(dataBufferD, 0, 4, 0);
        crc = BufferUtil.updateCrc32(paletteData, mi * len + xl, wh - 4, crc);
        ps = (mi + 1) * len - 4;
        paletteData[ps++] = (byte) ((crc >> 24) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 16) & 0xff);
        paletteData[ps++] = (byte) ((crc >> 8) & 0xff);
        paletteData[ps++] = (byte) (crc & 0xff);
    }

    /**
     * Checks if the given palette of the sprite can be used.
     *
     * @param m Passed on to the palette lookup
     * @param paletteId Palette Id
     * @return Is possible to use the palette
     */
    boolean hasPalette(final int m, final int paletteId) {
        // The range checks only assert. Callers must pass 0 <= paletteId < MAX_SPRITE_PALETTES.
        if (paletteId < 0) {
            GameDebug.assertCondition(false, "DeallocatePalette: invalid palette(" + paletteId + ") passed");
        }

        // The palette index is beyond the configured maximum
        if (paletteId >= GLLibConfig.MAX_SPRITE_PALETTES) {
            GameDebug.assertCondition(false, "DeallocatePalette: palId(" + paletteId + ") is bigger then MAX_SPRITE_PALETTES. Increase this value in GLLibConfig!");
        }

        // The palette index is bigger then what the sprite has
        if (paletteId >= paletteCount) {
            // This also covers a sprite with no palettes, where paletteCount is 0 and every id is
            // rejected.
            return false;
        }

        // Always ready to use, so return success
        if (GLLibConfig.GLLIB_SPRITE_SIMPLE && (!GLLibConfig.sprite_useBSpriteFlags || (flags & 0x20000000) != 0)) {
            return true;
        }

        // In speed mode with clipping, the palette id plays no part past the range checks. Only
        // whether pixels are cached matters.
        if (GLLibConfig.GLLIB_SPRITE_FOR_SPEED && clipEnabled) {
            return cachedPixels != null;
        }

        // No cache allocated at all
        if (GLLibConfig.GLLIB_SPRITE_ROTATE) {
            // Without caches there is nothing to build, so any palette within range counts as
            // usable.
            if (frameRectCache == null) {
                return true;
            }
        } else if (frameImageIntCache == null) {
            return true;
        }

        // Return if there exists the palette array entry in the cache
        return getPalette(m, paletteId) != null;
    }

    /**
     * Paints all the animation frames, and optionally all the frames, in the mode set for this pass.
     *
     * @param fill Whether to also paint every frame
     * @param mask Value to fill the module usage with; 0 keeps the current usage
     */
    void drawAllModules(final boolean fill, final int mask) {
        if (GLLibConfig.sprite_useModuleUsageFromSprite && GLLibConfig.sprite_useOperationMark) {
            // Painting runs without a target
            Graphics g = null;

            // Fill the module usage for all modules
            if (mask != 0) {
                // A nonzero mask replaces any existing usage array. The byte cast keeps only its
                // low eight bits, so 0x101 marks every module with 1.
                moduleUsage = new byte[moduleCount];
                for (int i = 0; i < moduleCount; i++) {
                    moduleUsage[i] = (byte) mask;
                }
            }

            int af = getAnimTableSize();
            if (af == 0) {
                // Returning here leaves boundsMode untouched, since mode 3 is only set below.
                return;
            }

            // While boundsMode is 3 and GLLIB_SPRITE_MUMF is on, recordOperation returns false
            // without recording. The mode is reset to 0 at the end of the pass, not to its earlier
            // value.
            boundsMode = 3;
            int nfm;
            // The count comes from whichever animation table flag 0x80000 and the short-count
            // options select. A missing table counts as zero.
            if (!GLLibConfig.sprite_forceShortNumOfAFrames && (!GLLibConfig.sprite_allowShortNumOfAFrames || (flags & 0x80000) == 0)) {
                nfm = (animBytes == null ? 0 : animBytes.length);
            } else {
                nfm = (animModuleCountShorts == null ? 0 : animModuleCountShorts.length);
            }

            if (GLLibConfig.GLLIB_SPRITE_BLINKING) {
                // Remember the current cache index
                int oci = getCacheIndex();

                // Go over the default cache (-1) and every used cache index
                for (int ci = -1; ci < GLLibConfig.SPRITE_BLINK_CACHE_NUMBER; ci++) {
                    // Index -1 is always visited. Cache indices 0 and up are visited only when
                    // their data exists.
                    if (ci >= 0 && cacheData[ci] == null) {
                        continue;
                    }

                    setCacheIndex(ci);

                    if (fill) {
                        for (int i = 0; i < af; i++) {
                            drawFrame(g, i, 0, 0, 0);
                        }
                    }
                    for (int i = 0; i < nfm; i++) {
                        int fm = getAnimModuleCount(i);
                        for (int j = 0; j < fm; j++) {
                            paintFrame(g, i, j, 0, 0, 0);
                        }
                    }
                }

                // Return back the initial state
                setCacheIndex(oci);
            } else {
                if (fill) {
                    for (int i = 0; i < af; i++) {
                        drawFrame(g, i, 0, 0, 0);
                    }
                }
                for (int i = 0; i < nfm; i++) {
                    int fm = getAnimModuleCount(i);
                    for (int j = 0; j < fm; j++) {
                        paintFrame(g, i, j, 0, 0, 0);
                    }
                }
            }

            // Return to the normal operation mode
            boundsMode = 0;
        }
    }

    /**
     * Checks whether the operation is to be performed; in recording mode it is stored instead.
     *
     * @param img Image to draw
     * @param x1 Screen X to operate at
     * @param y1 Screen Y to opreate at
     * @param w Width of operation
     * @param h Height of operation
     * @param flip Flipping
     * @param fromX X offset of source
     * @param fromY Y offset of source
     * @return Whether to perform the operation
     */
    boolean recordOperation(final Object img, final int x1, final int y1, final int w, final int h, final int flip, final int fromX, final int fromY) {
        // This is checked before the mode, so a null image is never recorded and never reported as
        // performable.
        if (img == null) {
            GameDebug.logLine("ERROR\t\t: CheckOperation img is null");
            return false;
        }
        // With GLLIB_SPRITE_MUMF off, every operation with an image is performed.
        if (GLLibConfig.GLLIB_SPRITE_MUMF) {
            // No need to record this operation
            if (boundsMode == 0) {
                return true;
            }
            // Recording stores the operation at markIndex of markBank and returns false so it is
            // not drawn. markIndex must stay below the bank's array length. Coordinates and sizes
            // are cast to short, so values outside -32768..32767 wrap.
            if (boundsMode == 2) {
                // Record operations
                markedImages[markBank][markIndex] = img;
                markX[markBank][markIndex] = (short) x1;
                markY[markBank][markIndex] = (short) y1;
                markWidth[markBank][markIndex] = (short) w;
                markHeight[markBank][markIndex] = (short) h;
                markFlags[markBank][markIndex] = flip;

                // When the background color option is on, the source offsets of this slot keep
                // their old values.
                if (!GLLibConfig.SPRITE_PALETTE_BACKGROUND_COLOR_ENABLED) {
                    markFromX[markBank][markIndex] = (short) fromX;
                    markFromY[markBank][markIndex] = (short) fromY;
                }
                markIndex++;
                return false;
            }
            // Any other mode, such as 3 during drawAllModules, neither records nor performs the
            // operation.
            return false;
        }

        return true;
    }

    /**
     * Releases the compressed data of the modules that are not marked.
     *
     * @param reset Whether to drop the marking array afterwards
     */
    void releaseUnmarkedData(boolean reset) {
        if (!GLLibConfig.sprite_useOperationMark) {
            GameDebug.assertCondition(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useOperationMark to use this function!");
        }
        if (!GLLibConfig.sprite_useDoubleArrayForModuleData) {
            GameDebug.assertCondition(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useDoubleArrayForModuleData to use this function!");
        }
        if (moduleUsage == null) {
            GameDebug.assertCondition(false, "ReleaseUnmarkedModuleCompressedData: Marking array is not allocated! Make sure to call ModuleMarking_Init() first!");
        }

        // The work is guarded by the same options as the checks above, so with either option off
        // nothing is released.
        if (GLLibConfig.sprite_useOperationMark && GLLibConfig.sprite_useDoubleArrayForModuleData) {
            // Release the data of the modules not in use
            for (int i = 0; i < moduleCount; i++) {
                // Only modules with usage 0 lose their data. The usage array must have at least
                // moduleCount entries.
                if (moduleUsage[i] == 0) {
                    moduleBlocks[i] = null;
                }
            }

            // Depending on the flag, reset the array at the end
            if (reset) {
                // After a reset, the marking array must be set up again before the next call, or
                // the null check above fires.
                moduleUsage = null;
            }
        }
    }

    /**
     * Copies bytes from the source into every step-th slot of the destination.
     *
     * @param src Source array
     * @param srcPos Read position in the source
     * @param dst Destination array
     * @param len Number of bytes
     * @param ofs Offset in the destination array
     * @param step Step in the destination array
     * @return Updated read position
     */
    int copyBytesInterleaved(final byte[] src, int srcPos, final byte[] dst, final int len, final int ofs, final int step) {
        // The destination index is i * step + ofs. With len 3, ofs 1 and step 4, the bytes land at
        // 1, 5 and 9. srcPos advances by len.
        for (int i = 0; i < len; i++) {
            dst[i * step + ofs] = src[srcPos++];
        }
        return srcPos;
    }

    /**
     * Reads values from the source, either as signed bytes or as little-endian unsigned byte pairs.
     *
     * @return Updated read position
     */
    int readShortsFromBytes(final byte[] src, int srcPos, final short[] dst, final int ofs, final int len, final boolean signed, final boolean inverse) {
        for (int i = 0; i < len; i++) {
            // Signed mode reads one byte per value with sign extension. Otherwise it reads two
            // bytes, low byte first, so 0x34, 0x12 gives 0x1234, and pairs above 0x7FFF wrap to
            // negative shorts. The position advances by len or by 2 * len.
            dst[i + ofs] = (signed ? (short) src[srcPos++] : (short) ((src[srcPos++] & 0xff) + ((src[srcPos++] & 0xff) << 8)));
        }
        return srcPos;
    }

    static final int[] copyIntRegion(final int[] args, final int x, final int y, final int width) {
        return ImageTransform.transformImage(args, x, y, width, null);
    }

    static final int[] allocIntBuffer(final int[] scratch, final int intW, final int intH) {
        int[] buf = null;
        // Device allocation asks the pool without the scratch array and swaps an identical result
        // for a new intW * intH array, so the output never shares storage with the source.
        if (GLLibConfig.GLLIB_SPRITE_DEVICE_ALLOCATION) {
            buf = PixelBufferPool.getIntPixelBuffer(null);

            // If the same array as the one from the source image is returned,
            // then replace it with a new one!
            if (buf == scratch) {
                buf = new int[intW * intH];
            }
        } else {
            buf = PixelBufferPool.getIntPixelBuffer(scratch);
        }
        return buf;
    }

    /**
     * Applies the requested transformation to an RGB array for a specified width and height.
     *
     * @param pixels Buffer source
     * @param w Initial image width
     * @param h Initial image height
     * @param trans The requested transform
     * @param buffer Output buffer, or null to use a temporary one
     * @return The transformed data
     */
    static final byte[] transformRGB(byte[] pixels, int w, int h, final int trans, byte[] buffer) {
        int len = w * h;

        // No transformation, return the source
        if ((trans & 7) == 0) {
            // Only the low three bits select the transform. When they are zero, the caller gets
            // the same array back, not a copy.
            return pixels;
        }

        // Transform data
        byte[] data;

        // The given buffer must hold at least w * h bytes and must not be pixels itself, since
        // every case reads the source while writing the output.
        if (buffer != null) {
            if (buffer.length < len) {
                GameDebug.assertCondition(false, "TransformRGB ERROR: The output_image buffer specified is not big enough");
            }
            data = buffer;
        } else {
            data = allocByteBuffer(pixels, w, h);

            if (data.length < (w * h)) {
                GameDebug.assertCondition(false, "TransformRGB ERROR: The output buffer specified is not big enough (" + w + " x " + h + " = " + (w * h) + " > " + data.length
                        + ")! (increase GLLibConfig.TMP_BUFFER_SIZE)");
            }
        }

        // Source and destination offsets
        int src = 0, dst = 0;

        // Perform the transformation
        switch (trans & 7) {
            // Copies rows in reverse order. With h = 3, source row 0 lands at output row 2.
            case 2:
                dst = (h - 1) * w;
                for (int y = h; --y >= 0;) {
                    System.arraycopy(pixels, src, data, dst, w);
                    dst -= w;
                    src += w;
                }
                break;

            // Reverses the whole array, so index 0 and index w * h - 1 trade places.
            case 3:
                src = w * h - 1;
                for (; src >= 0;) {
                    data[dst++] = pixels[src--];
                }
                break;

            // Each source row is written reversed into the same row. dst fills from the end while
            // src starts at the last row, and src -= 2 * w steps back to the previous row start
            // after reading w values.
            case 1:
                dst = w * h;
                src = w * (h - 1);
                for (int y = h; --y >= 0;) {
                    for (int x = w; --x >= 0;) {
                        data[--dst] = pixels[src++];
                    }
                    src -= w << 1;
                }
                break;

            // Cases 7, 6, 4 and 5 read the source with a row stride of h and fill the output
            // backwards, w values per output row. Here output row y, column x takes source element
            // (h-1-y) + x*h.
            case 7:
                dst = w * h;
                src = dst - h;
                for (int y = h; --y >= 0;) {
                    int csrc = src++;
                    for (int x = w; --x >= 0;) {
                        data[--dst] = pixels[csrc];
                        csrc -= h;
                    }
                }
                break;

            // Output row y, column x takes source element y + x*h. With w = 2 and h = 3, output
            // row 1 is source elements 1 and 4.
            case 6:
                dst = w * h;
                src = dst - 1;
                for (int y = h; --y >= 0;) {
                    int csrc = src--;
                    for (int x = w; --x >= 0;) {
                        data[--dst] = pixels[csrc];
                        csrc -= h;
                    }
                }
                break;

            // Output row y, column x takes source element y + (w-1-x)*h.
            case 4:
                dst = w * h;
                for (int y = h; --y >= 0;) {
                    src = y;
                    for (int x = w; --x >= 0;) {
                        data[--dst] = pixels[src];
                        src += h;
                    }
                }
                break;

            // Output row y, column x takes source element (h-1-y) + (w-1-x)*h.
            case 5:
                dst = w * h;
                for (int y = h; --y >= 0;) {
                    int csrc = (h - 1) - y;
                    for (int x = w; --x >= 0;) {
                        data[--dst] = pixels[csrc];
                        csrc += h;
                    }
                }
                break;

            default:
                break;
        }

        return data;
    }

    /**
     * Applies the requested transformation to an RGB array for a specified width and height.
     *
     * @param pixels Buffer source
     * @param w Initial image width
     * @param h Initial image height
     * @param trans The requested transform
     * @return The transformed data
     */
    static final byte[] transformRGB(byte[] pixels, int w, int h, final int trans) {
        // Passing null makes transformRGB take a pooled buffer.
        return transformRGB(pixels, w, h, trans, (byte[]) null);
    }

    /**
     * Gets a temporary byte buffer.
     *
     * @param scratch Source buffer that must not be returned
     * @param intW Width
     * @param intH Height
     * @return Allocated buffer
     */
    static final byte[] allocByteBuffer(final byte[] scratch, final int intW, final int intH) {
        byte[] buf = null;
        if (GLLibConfig.GLLIB_SPRITE_DEVICE_ALLOCATION) {
            // Same aliasing guard as allocIntBuffer, for byte buffers.
            buf = PixelBufferPool.getBytePixelBuffer(null);

            // If the same array as the one from the source image is returned,
            // then replace it with a new one!
            if (buf == scratch) {
                buf = new byte[intW * intH];
            }
        } else {
            buf = PixelBufferPool.getBytePixelBuffer(scratch);
        }
        return buf;
    }

    static final void validateSpriteFlags(final int flags) {
        if (GLLibConfig.sprite_useBSpriteFlags) {
            // Validate the sprite flags
            if (!GLLibConfig.sprite_useModuleXY && (flags & 2) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
            }
            if (!GLLibConfig.sprite_useModuleWHShort && (flags & 0x10) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleWHShort is FALSE!");
            }
            if (!GLLibConfig.sprite_useModuleXYShort && (flags & 0x20) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_XY_SHORT but sprite_useModuleXYShort is FALSE!");
            }
            if (!GLLibConfig.sprite_useModuleUsageFromSprite && (flags & 0x40) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
            }
            if (!GLLibConfig.sprite_useFMOffShort && !GLLibConfig.sprite_allowFMOffShort && (flags & 0x400) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FM_OFF_SHORT but sprite_useFMOffShort and sprite_allowFMOffShort are " +
                        "FALSE! Enable only one of them.");
            }
            if (!GLLibConfig.sprite_useFrameCollRC && (flags & 0x2000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
            }
            if (!GLLibConfig.sprite_useFMPalette && (flags & 0x4000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");
            }
            if (!GLLibConfig.sprite_useFrameRects && (flags & 0x8000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FRAME_RECTS but sprite_useFrameRects is FALSE!");
            }
            if (!GLLibConfig.sprite_useAfOffShort && (flags & 0x40000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_AF_OFF_SHORT but sprite_useAfOffShort is FALSE!");
            }
            // This check runs the other way: the option requires flag bit 0x1000 on every sprite.
            if (GLLibConfig.sprite_alwaysBsSkipFrameRc && (flags & 0x1000) == 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite_alwaysBsSkipFrameRc is TRUE but this sprite does not have " +
                        "BS_SKIP_FRAME_RC set!");
            }
            if (!GLLibConfig.sprite_allowRAWSprites && (flags & 8) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");
            }
            if (!GLLibConfig.sprite_forceShortIndexForFModules && !GLLibConfig.sprite_allowShortIndexForFModules && (flags & 0x100000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_FM_INDEX_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortIndexForFModules or sprite_allowShortIndexForFModules to TRUE");
            }
            if (GLLibConfig.sprite_allowShortIndexForFModules && !GLLibConfig.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortIndexForFModules! Either enable bsprite flags or use sprite_forceShortIndexForFModules instead.");
            }
            if (!GLLibConfig.sprite_forceShortNumOfFModules && !GLLibConfig.sprite_allowShortNumOfFModules && (flags & 0x800) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_NFM_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortNumOfFModules or sprite_allowShortNumOfFModules to TRUE");
            }
            if (GLLibConfig.sprite_allowShortNumOfFModules && !GLLibConfig.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortNumOfFModules! Either enable bsprite flags or use sprite_forceShortNumOfFModules instead.");
            }
            if (!GLLibConfig.sprite_forceShortIndexForAFrames && !GLLibConfig.sprite_allowShortIndexForAFrames && (flags & 0x200000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_AF_INDEX_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortIndexForAFrames or sprite_allowShortIndexForAFrames to TRUE");
            }
            if (GLLibConfig.sprite_allowShortIndexForAFrames && !GLLibConfig.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortIndexForAFrames! Either enable bsprite flags or use sprite_forceShortIndexForAFrames instead.");
            }
            if (!GLLibConfig.sprite_forceShortNumOfAFrames && !GLLibConfig.sprite_allowShortNumOfAFrames && (flags & 0x80000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_NAF_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortNumOfAFrames or sprite_allowShortNumOfAFrames to TRUE");
            }
            if (GLLibConfig.sprite_allowShortNumOfAFrames && !GLLibConfig.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortNumOfAFrames! Either enable bsprite flags or use sprite_forceShortNumOfAFrames instead.");
            }
            if (!GLLibConfig.sprite_useBSpriteExtraFlags && (flags & 0x400000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using Extra Flags but sprite_useBSpriteExtraFlags is FALSE!");
            }
        }
    }

    static final void validateExtraFlags(final int flags) {
        if (GLLibConfig.sprite_useBSpriteExtraFlags) {
            // Only bit 0x10 is known. Any other bit is logged as a warning rather than asserted.
            if ((flags & ~0x10) != 0) {
                GameDebug.logLine("Sprite Extra Flags Warning: flags 0x" + Integer.toHexString(flags) + " are still not supported by GLLib.");
            }
            if (!GLLibConfig.sprite_useFMBlendMode && ((flags & 0x10) != 0)) {
                GameDebug.assertCondition(false, "Sprite Extra Flag Error: Using BS_FM_BLEND_MODE but sprite_useFMBlendMode is FALSE!");
            }
        }
    }
}
