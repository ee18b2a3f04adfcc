import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

    protected static byte dataBufferA[];
    protected static byte dataBufferB[];
    protected static byte dataBufferC[];
    protected static byte dataBufferD[];
    protected static byte dataBufferE[];
    protected static byte dataBufferF[];
    protected static byte dataBufferG[];

    static byte pngHeaderBytes[];
    static byte pngBuffer[];
    static int bufferPos;
    static int bufferMark;
    static int frameIndex;
    static int crcTable[] = new int[256];
    static int chunkStep;
    int frameNumber;
    static boolean loadedFlag;
    static int scaleShiftX;
    static int scaleShiftY;
    int cacheSlot = -1;
    static short shortTable[][];
    static int slotCursor[];
    static int slotCapacity[];
    static Sprite slotOwners[][];
    static int cacheEffectParams[];
    static int baseOffset;
    boolean clearOnBuild = false;
    static int rgbBuffer[];
    static byte byteBuffer[];
    static int intScratch[];
    int moduleCount;
    int flags;
    int paletteCount;
    int currentPalette;
    boolean hasAlpha;
    int cacheFlags;
    short paletteShortCache[][][];
    int cachedPixels2[][][];
    Image cachedImages[][];
    int cachedFrameRgb[][][];
    Image imageCache[][][];
    byte byteFrames[][][];
    static boolean keyColorHit;
    byte paletteIndexFrames[][];
    static int frameTemp[];
    int frameOffsetsX[];
    int frameOffsetsY[];
    int frameIdsA[];
    int frameIdsC[];
    int frameIdsB[];
    static final int rotateTable[];
    int alphaLevel = -1;

    /**
     * Builds the standard reflected CRC-32 table (polynomial 0xedb88320) used for PNG chunk CRCs.
     * pngBuffer is allocated here only when PNG building is on, so buildPng must not run before
     * this.
     */
    static void initCrcTable()
    {
        if(Settings.buildPngImages || Settings.useCrcTable)
        {
            if(Settings.buildPngImages)
                pngBuffer = new byte[Settings.pngBufferSize];
            for(int i = 0; i < 256; i++)
            {
                int crc = i;
                for(int b = 8; b > 0; b--)
                    if((crc & 1) == 1)
                        crc = crc >>> 1 ^ 0xedb88320;
                    else
                        crc >>>= 1;

                crcTable[i] = crc;
            }

        }
    }

    void writeChunkHeader(byte[] chunkType, int chunkLength)
    {
        if(Settings.buildPngImages)
        {
            BufferUtil.writeInt(chunkLength);
            // The mark is set after the length and before the type, so the CRC written by endChunk
            // covers type plus data, as PNG requires.
            bufferMark = bufferPos;
            BufferUtil.writeBytes(chunkType);
        }
    }

    void endChunk()
    {
        if(!Settings.buildPngImages)
            return;
        if(Settings.usePrecomputedCrc)
        {
            // With precomputed CRCs, chunkStep picks the stored value by chunk order: 0 is the
            // header chunk (per frame), 1 and 2 the palette chunks (per palette), 3 the data chunk
            // (per frame). chunkStep advances on every call, including runtime-CRC ones.
            if(Settings.allowRuntimeCrc && (flags & 0x2000000) == 0)
                BufferUtil.writeInt(BufferUtil.updateCrc32(pngBuffer, bufferMark, bufferPos - bufferMark, 0));
            else
            {
                // precomputed CRCs, picked by the number of chunks already closed
                switch(chunkStep)
                {
                case 0:
                    BufferUtil.writeInt(frameIdsA[frameIndex]);
                    break;

                case 1:
                    BufferUtil.writeInt(frameOffsetsX[frameNumber]);
                    break;

                case 2:
                    BufferUtil.writeInt(frameOffsetsY[frameNumber]);
                    break;

                case 3:
                    BufferUtil.writeInt(frameIdsB[frameIndex]);
                    break;
                }
            }
            chunkStep++;
        } else
        {
            BufferUtil.writeInt(BufferUtil.updateCrc32(pngBuffer, bufferMark, bufferPos - bufferMark, 0));
        }
    }

    Image buildFramePng(int palette, boolean skipPalette, int frame, int width, int height, int transform)
    {
        if(Settings.buildPngImages)
        {
            // frameIndex selects the precomputed CRC and Adler values for this frame in endChunk
            // and buildPng.
            frameIndex = frame;
            return buildPng(palette, skipPalette, decodeFrameBytes(frame), width, height, transform);
        } else
        {
            return null;
        }
    }

    Image buildPng(int palette, boolean skipPalette, byte pixels[], int width, int height, int transform)
    {
        if(!Settings.buildPngImages)
            return null;
        long adler = 1L;
        if(Settings.usePrecomputedCrc)
        {
            // frameNumber holds the palette so endChunk can pick the palette chunks' precomputed
            // CRCs.
            frameNumber = palette;
            chunkStep = 0;
        }
        int bufferPosStart = bufferPos;
        // Returns before bufferPos is reset, so an empty frame leaves the shared buffer state
        // unchanged.
        if(width == 0 || height == 0)
            return null;
        // Rotated output swaps the image dimensions; the pixel loops below rely on this swap.
        if(Settings.allowRotatedPng && (transform & 4) != 0)
        {
            int temp = width;
            width = height;
            height = temp;
        }
        bufferPos = 0;
        BufferUtil.writeBytes(dataBufferA);
        // The header chunk is always 13 bytes: width, height and the 5 bytes of dataBufferF.
        writeChunkHeader(dataBufferB, 13);
        BufferUtil.writeInt(width);
        BufferUtil.writeInt(height);
        BufferUtil.writeBytes(dataBufferF);
        endChunk();
        int nrColours = 0;
        short sc[] = null;
        int c[] = null;
        if(Settings.useShortPalettes)
            sc = (short[])(short[])getPalette(0, palette);
        else
            c = (int[])(int[])getPalette(0, palette);
        nrColours = Settings.useShortPalettes ? sc.length : c.length;
        // Each chunk costs 12 bytes beyond its data (4 length, 4 type, 4 CRC), e.g. 16 colours
        // reserve 60 bytes here and 28 for alpha. Whatever pngBuffer already holds at these
        // offsets is kept; the offset never moves because the header chunk has a fixed length.
        if(skipPalette)
        {
            // leave room for the palette chunks without filling them
            bufferPos += 12 + nrColours * 3;
            if(hasAlpha)
                bufferPos += 12 + nrColours;
            if(Settings.usePrecomputedCrc)
            {
                // Keeps chunkStep where the two palette chunks would have left it, so the data
                // chunk still finds its precomputed CRC.
                chunkStep++;
                chunkStep++;
            }
        } else
        {
            writeChunkHeader(dataBufferC, nrColours * 3);
            for(int i = 0; i < nrColours; i++)
            {
                // Palette entries are 0xAARRGGBB; RGB goes into the colour chunk and the top byte
                // into the alpha chunk.
                int col = getPaletteEntry(0, palette, i);
                pngBuffer[bufferPos++] = (byte)((col & 0xff0000) >>> 16);
                pngBuffer[bufferPos++] = (byte)((col & 0xff00) >>> 8);
                pngBuffer[bufferPos++] = (byte)(col & 0xff);
            }

            endChunk();
            if(hasAlpha)
            {
                writeChunkHeader(dataBufferD, nrColours);
                for(int i = 0; i < nrColours; i++)
                {
                    int col = getPaletteEntry(0, palette, i);
                    pngBuffer[bufferPos++] = (byte)((col & 0xff000000) >>> 24);
                }

                endChunk();
            }
        }
        // One filter byte per row precedes the row's pixels, e.g. 10x4 gives 44 raw bytes.
        int nrRawBytes = width * height + height;
        // 11 extra bytes: 3 from pngHeaderBytes, the 2-byte length and its 2-byte complement, and
        // the 4-byte Adler-32 at the end.
        writeChunkHeader(dataBufferE, nrRawBytes + 11);
        System.arraycopy(pngHeaderBytes, 0, pngBuffer, bufferPos, 3);
        bufferPos += 3;
        // Length and its one's complement go low byte first, as a deflate stored block requires.
        // Only 16 bits are written, so nrRawBytes must stay below 65536.
        pngBuffer[bufferPos++] = (byte)(nrRawBytes & 0xff);
        pngBuffer[bufferPos++] = (byte)((nrRawBytes & 0xff00) >> 8);
        pngBuffer[bufferPos++] = (byte)(~nrRawBytes & 0xff);
        pngBuffer[bufferPos++] = (byte)((~nrRawBytes & 0xff00) >> 8);
        // Adler-32 covers only the raw row bytes after the length fields.
        int adlerStart = bufferPos;
        int nBytes = height * width;
        // These size checks only log; the copy below still runs.
        if(nBytes >= pixels.length)
            GameDebug.logLine((new StringBuffer()).append("ERROR\t\t: BuildPNG8 data array too small look at, TMP_BUFFER_SIZE constant").toString());
        if(bufferPos + nBytes >= pngBuffer.length)
            GameDebug.logLine((new StringBuffer()).append("ERROR\t\t: BuildPNG8 _png_result array too small look at, PNG_BUFFER_SIZE constant").toString());
        switch(transform & 7)
        {
        case 0:
            for(int y = 0; y < height; y++)
            {
                // Filter type 0: the row is stored unfiltered.
                pngBuffer[bufferPos++] = 0;
                System.arraycopy(pixels, y * width, pngBuffer, bufferPos, width);
                bufferPos += width;
            }

            break;

        // Mirror: each row is read from its end backwards.
        case 1:
            if(Settings.allowFlippedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    int i = (y + 1) * width;
                    pngBuffer[bufferPos++] = 0;
                    for(int x = 0; x < width; x++)
                        pngBuffer[bufferPos++] = pixels[--i];

                }

            }
            break;

        // Vertical flip: source rows are taken bottom first.
        case 2:
            if(Settings.allowFlippedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    pngBuffer[bufferPos++] = 0;
                    System.arraycopy(pixels, (height - y - 1) * width, pngBuffer, bufferPos, width);
                    bufferPos += width;
                }

            }
            break;

        // Both flips: the whole source is read backwards.
        case 3:
            if(Settings.allowFlippedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    int i = (height - y) * width;
                    pngBuffer[bufferPos++] = 0;
                    for(int x = 0; x < width; x++)
                        pngBuffer[bufferPos++] = pixels[--i];

                }

            }
            break;

        // Rotated cases read the source by columns; a source row is `height` pixels long because
        // width and height were swapped above.
        case 4:
            if(Settings.allowRotatedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    pngBuffer[bufferPos++] = 0;
                    for(int x = 0; x < width; x++)
                        pngBuffer[bufferPos++] = pixels[(width - 1 - x) * height + y];

                }

            }
            break;

        case 5:
            if(Settings.allowRotatedPng && Settings.allowFlippedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    pngBuffer[bufferPos++] = 0;
                    for(int x = 0; x < width; x++)
                        pngBuffer[bufferPos++] = pixels[(width - 1 - x) * height + (height - 1 - y)];

                }

            }
            break;

        case 6:
            if(Settings.allowRotatedPng && Settings.allowFlippedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    pngBuffer[bufferPos++] = 0;
                    for(int x = 0; x < width; x++)
                        pngBuffer[bufferPos++] = pixels[x * height + y];

                }

            }
            break;

        case 7:
            if(Settings.allowRotatedPng && Settings.allowFlippedPng)
            {
                for(int y = 0; y < height; y++)
                {
                    pngBuffer[bufferPos++] = 0;
                    for(int x = 0; x < width; x++)
                        pngBuffer[bufferPos++] = pixels[x * height + (height - 1 - y)];

                }

            }
            break;
        }
        if(Settings.usePrecomputedCrc)
        {
            if(Settings.allowRuntimeCrc && (flags & 0x2000000) == 0)
                BufferUtil.writeInt((int)BufferUtil.updateAdler32(adler, pngBuffer, adlerStart, nrRawBytes));
            else
                BufferUtil.writeInt(frameIdsC[frameIndex]);
        } else
        {
            BufferUtil.writeInt((int)BufferUtil.updateAdler32(adler, pngBuffer, adlerStart, nrRawBytes));
        }
        endChunk();
        // The finished PNG occupies pngBuffer[0, bufferPos); the buffer is shared, so the image
        // must be created before the next build.
        BufferUtil.writeBytes(dataBufferG);
        return GameLoopBase.createImageFromBytes(pngBuffer, 0, bufferPos);
    }

    int[] scaleFrameRgb(int frame)
    {
        if(!Settings.allowScaledFrames)
            return null;
        // fRGB is the shared rgbBuffer from decodeImage.
        int fRGB[] = decodeFrameRgb(frame);
        int fW = getModuleX(frame);
        int fH = getModuleY(frame);
        if(Settings.allocateScaledFrames)
        {
            int r[] = new int[BufferUtil.scaleWidth(fW) * BufferUtil.scaleHeight(fH)];
            scalePixels(fRGB, r, fW, fH, BufferUtil.scaleWidth(fW), BufferUtil.scaleHeight(fH));
            return r;
        } else
        {
            // Without allocation the result is the shared intScratch, overwritten by the next
            // scaled frame.
            scalePixels(fRGB, intScratch, fW, fH, BufferUtil.scaleWidth(fW), BufferUtil.scaleHeight(fH));
            return intScratch;
        }
    }

    void scalePixels(int input[], int output[], int inputW, int inputH, int outputW, int outputH)
    {
        if(!Settings.allowScaledFrames)
            return;
        int offc = 0;
        // Shift scaling maps output pixel ox to input ox >> scaleShiftX. The other branch scales
        // by ratio, e.g. inputW 10, outputW 15: ox 14 reads input 14*10/15 = 9. Both fill the
        // output from the last pixel back.
        if(loadedFlag)
        {
            // nearest-neighbour scaling by fixed shifts
            for(int oy = outputH - 1; oy >= 0; oy--)
            {
                offc = (oy >> scaleShiftY) * inputW;
                int y = (oy + 1) * outputW - 1;
                for(int ox = outputW - 1; ox >= 0; ox--)
                    output[y--] = input[offc + (ox >> scaleShiftX)];

            }

        } else
        {
            for(int oy1 = outputH - 1; oy1 >= 0; oy1--)
            {
                offc = oy1 * inputH / outputH * inputW;
                int y = (oy1 + 1) * outputW - 1;
                for(int ox = outputW - 1; ox >= 0; ox--)
                    output[y--] = input[offc + ox * inputW / outputW];

            }

        }
    }

    final void cacheFrameImage(int cacheIndex, Object imageCache)
    {
        cacheFrameData(cacheIndex, 0, imageCache);
    }

    /**
     * nrPixels is ignored when Image objects are cached; cacheFrameImage passes 0 for that case.
     */
    void cacheFrameData(int cacheIndex, int nrPixels, Object imageCache)
    {
        if(!Settings.useFrameCache || cacheSlot < 0)
            return;
        if(Settings.useShortPalettes)
        {
            // An entry already cached returns early, so one frame never takes two ring positions.
            if(paletteShortCache[currentPalette][cacheIndex] != null)
                return;
        } else
        if(Settings.cacheFramesAsRgb || Settings.allowRgbCacheFlag && (cacheFlags & 1) != 0)
        {
            if(cachedPixels2[currentPalette][cacheIndex] != null)
                return;
        } else
        if(cachedImages[currentPalette][cacheIndex] != null)
            return;
        // evict the entry that currently holds this ring-buffer position
        int ix = slotCursor[cacheSlot];
        short t1 = shortTable[cacheSlot][ix];
        int c = t1 >> 10;
        int i = t1 & 0x3ff;
        if(t1 >= 0)
        {
            Sprite s = slotOwners[cacheSlot][ix];
            // The previous owner's reference is cleared so its frame is rebuilt next time it is
            // needed.
            if(s != null)
                if(Settings.useShortPalettes)
                    s.paletteShortCache[c][i] = null;
                else
                if(Settings.cacheFramesAsRgb || Settings.allowRgbCacheFlag && (cacheFlags & 1) != 0)
                    s.cachedPixels2[c][i] = null;
                else
                    s.cachedImages[c][i] = null;
        }
        shortTable[cacheSlot][ix] = (short)((cacheIndex & 0x3ff) + (currentPalette << 10));
        slotOwners[cacheSlot][ix] = this;
        slotCursor[cacheSlot] = (slotCursor[cacheSlot] + 1) % slotCapacity[cacheSlot];
        if(Settings.useShortPalettes)
        {
            // The array is reused when its length already matches.
            if(paletteShortCache[currentPalette][cacheIndex] == null || paletteShortCache[currentPalette][cacheIndex].length != nrPixels)
                paletteShortCache[currentPalette][cacheIndex] = new short[nrPixels];
            short t2[] = (short[])(short[])imageCache;
            short newCache[] = paletteShortCache[currentPalette][cacheIndex];
            for(int j = 0; j < nrPixels; j++)
                newCache[j] = t2[j];

        } else
        if(Settings.cacheFramesAsRgb || Settings.allowRgbCacheFlag && (cacheFlags & 1) != 0)
        {
            if(cachedPixels2[currentPalette][cacheIndex] == null || cachedPixels2[currentPalette][cacheIndex].length != nrPixels)
                cachedPixels2[currentPalette][cacheIndex] = new int[nrPixels];
            System.arraycopy((int[])(int[])imageCache, 0, cachedPixels2[currentPalette][cacheIndex], 0, nrPixels);
        } else
        {
            cachedImages[currentPalette][cacheIndex] = (Image)imageCache;
        }
    }

    void initCacheEffect(int cacheId)
    {
        if(!Settings.useCacheEffects || cacheEffectParams[0] != 1)
            return;
        // -1 as the end frame means up to the last module; [6]..[8] is an inclusive frame range.
        if(cacheEffectParams[7] == -1)
            cacheEffectParams[8] = moduleCount - 1;
        else
            cacheEffectParams[8] = cacheEffectParams[7];
        // Param [1] == 0 uses the caller's cache id; otherwise a missing or out-of-range id gets a
        // new slot.
        if(cacheEffectParams[1] == 0)
            cacheEffectParams[9] = cacheId;
        else
        if(cacheEffectParams[9] < 0)
            cacheEffectParams[9] = appendCacheSlot();
        else
        if(cacheEffectParams[9] >= paletteCount)
        {
            GameDebug.logLine((new StringBuffer()).append("BCI_InitCacheEffect: CacheID parameter is out-of-range of the current valid cache's! Cache ID is ").append(cacheEffectParams[9]).append(" while max num is ").append(paletteCount).toString());
            GameDebug.logLine("BCI_InitCacheEffect: Assigning new cache ID and making new slot...");
            cacheEffectParams[9] = appendCacheSlot();
        }
    }

    void applyCacheEffect(int pixels[], int width, int height, int currentCacheID, int currentFrame)
    {
        if(!Settings.useCacheEffects || cacheEffectParams[0] != 1)
        {
            GameDebug.logLine((new StringBuffer()).append("Unknown Cache Effect is set: ").append(cacheEffectParams[0]).toString());
            return;
        }
        // The gradient changes pixels in place. For the effect's own cache the result is cached
        // once; for any other cache the original is cached first, then the gradient copy under the
        // effect's cache id.
        boolean applyGradient = currentFrame >= cacheEffectParams[6] && currentFrame <= cacheEffectParams[8];
        if(currentCacheID == cacheEffectParams[9])
        {
            if(applyGradient)
                PixelEffects.applyAlphaGradient(pixels, width, height, cacheEffectParams[2], cacheEffectParams[3], cacheEffectParams[4], cacheEffectParams[5], 0);
            cacheFramePixels(pixels, width, height, currentCacheID, currentFrame);
        } else
        {
            cacheFramePixels(pixels, width, height, currentCacheID, currentFrame);
            if(applyGradient)
            {
                PixelEffects.applyAlphaGradient(pixels, width, height, cacheEffectParams[2], cacheEffectParams[3], cacheEffectParams[4], cacheEffectParams[5], 0);
                cacheFramePixels(pixels, width, height, cacheEffectParams[9], currentFrame);
            }
        }
    }

    final Image getCurrentFrame(int modMapIdx)
    {
        return getFrameAt(modMapIdx, currentPalette);
    }

    final Image getFrameAt(int modMapIdx, int palIdx)
    {
        return buildFrameImage(modMapIdx, palIdx, 0);
    }

    Image buildFrameImage(int modMapIdx, int cacheIndex, int transform)
    {
        int fW = getFrameWidth(modMapIdx);
        int fH = getFrameHeight(modMapIdx);
        // Scale effects take width and height percentages, e.g. 48 at 50% gives 24.
        if(Settings.useScaleEffect && PixelEffects.isFlagSet(13))
        {
            int percW = PfxEffects.getSlotValueC();
            int percH = PfxEffects.getSlotValueA();
            fW = (fW * percW) / 100;
            fH = (fH * percH) / 100;
        } else
        if(Settings.useAltScaleEffect && PixelEffects.isFlagSet(17))
        {
            int percW = PfxEffects.getSlotValueD();
            int percH = PfxEffects.getSlotValueB();
            fW = (fW * percW) / 100;
            fH = (fH * percH) / 100;
        }
        if(fW == 0 || fH == 0)
            return null;
        int pixels[] = buildFrameRgb(modMapIdx, cacheIndex, transform);
        if(Settings.remapTransforms)
            transform = (transform & 0xfffffff8) | rotateTable[transform & 7];
        if(pixels == null)
            return null;
        // Bit 4 means rotated, so the image is created with width and height swapped.
        if((transform & 4) != 0)
            return DrawUtil.createRgbImage(pixels, fH, fW, keyColorHit);
        else
            return DrawUtil.createRgbImage(pixels, fW, fH, keyColorHit);
    }

    final int[] buildFrameRgb(int modMapIdx, int cacheIndex, int transform)
    {
        return renderFrameRgb(modMapIdx, cacheIndex, null, 2, transform);
    }

    int[] renderFrameRgb(int modMapIdx, int cacheIndex, int pixels[], int shiftValue, int transform)
    {
        boolean foundKeyColor = false;
        int fW = getFrameWidth(modMapIdx);
        int fH = getFrameHeight(modMapIdx);
        int fX = getFrameRectLeft(modMapIdx);
        int fY = getFrameRectTop(modMapIdx);
        // Flipping moves the frame rectangle to the other side of the origin, e.g. left -5, width
        // 20 becomes -15. Rotation then swaps the offsets.
        if((transform & 1) != 0)
            fX = -fX - fW;
        if((transform & 2) != 0)
            fY = -fY - fH;
        if((transform & 4) != 0)
        {
            int tmp = fX;
            fX = -fY - fH;
            fY = tmp;
        }
        // Negating the top-left makes the frame draw with its rectangle starting at 0,0 in the
        // buffer.
        int fX1 = fX * -1;
        int fY1 = fY * -1;
        if(Settings.useScaleEffect && PixelEffects.isFlagSet(13))
        {
            int percW = PfxEffects.getSlotValueC();
            int percH = PfxEffects.getSlotValueA();
            fW = (fW * percW) / 100;
            fH = (fH * percH) / 100;
            fX1 = (fX1 * percW) / 100;
            fY1 = (fY1 * percH) / 100;
        } else
        if(Settings.useAltScaleEffect && PixelEffects.isFlagSet(17))
        {
            int percW = PfxEffects.getSlotValueD();
            int percH = PfxEffects.getSlotValueB();
            fW = (fW * percW) / 100;
            fH = (fH * percH) / 100;
            fX1 = (fX1 * percW) / 100;
            fY1 = (fY1 * percH) / 100;
        }
        int nrPixels = fW * fH;
        if(fW == 0 || fH == 0)
            return pixels;
        // A caller buffer is reused only if it is large enough.
        if(pixels == null || pixels.length < nrPixels)
            pixels = new int[nrPixels];
        int prevPal = currentPalette;
        // currentPalette is switched for drawing and restored at the end; the remapped transform
        // only decides the swap, drawFrame gets the original.
        currentPalette = cacheIndex;
        int keepTransform = transform;
        if(Settings.remapTransforms)
            transform = (transform & 0xfffffff8) | rotateTable[transform & 7];
        if(Settings.useCacheFramesWithCustomBlit)
        {
            if(!Settings.allowPixelArrayGraphics)
                GameDebug.assertCondition(false, "BuildFrameRGB: sprite_useCacheFramesWithCustomBlit is set to TRUE but sprite_allowPixelArrayGraphics is FALSE, please enable it!");
            if(clearOnBuild)
            {
                for(int i = 0; i < nrPixels; i++)
                    pixels[i] = alphaLevel;

            }
            bindPixelBuffer(pixels, fW, fH, shiftValue);
            drawFrame(GameLoopBase.currentGraphics, modMapIdx, fX1, fY1, keepTransform);
            setGraphicsBuffer(null, 0, 0);
            // keyColorHit is static and shared by all sprites; buildFrameImage reads it right
            // after this call.
            keyColorHit = true;
        } else
        {
            if((transform & 4) != 0)
            {
                int tmp = fW;
                fW = fH;
                fH = tmp;
            }
            // The magenta background marks untouched pixels.
            Image tmpImg = GameLoopBase.createBlankImage(fW, fH);
            Graphics g = DrawUtil.createGraphics(tmpImg);
            g.setColor(0xffff00ff);
            g.fillRect(0, 0, fW, fH);
            if((transform & 4) != 0)
                ClipCheck.setScreenSize(fH, fW);
            drawFrame(g, modMapIdx, fX1, fY1, keepTransform);
            if((transform & 4) != 0)
                ClipCheck.setScreenSize(GameLoopBase.getScreenWidth(), GameLoopBase.getScreenHeight());
            DrawUtil.getImageRgb(tmpImg, pixels, 0, fW, 0, 0, fW, fH);
            // pixels still showing the magenta background become the transparent key colour
            int keyColor = DrawUtil.toDisplayColor(0xff00ff);
            int j = nrPixels;
            while(--j >= 0)
                if((pixels[j] & 0xffffff) == keyColor)
                {
                    pixels[j] = 0xff00ff;
                    foundKeyColor = true;
                }
            keyColorHit = foundKeyColor;
        }
        currentPalette = prevPal;
        return pixels;
    }

    int[] getCachedFrameRgb(int modMapIdx, int cacheSlot)
    {
        return lookupFrameRgb(modMapIdx, currentPalette, false);
    }

    int[] lookupFrameRgb(int modMapIdx, int cacheSlot, boolean buildIfMissing)
    {
        // Once the slot array exists its entry is returned as is, even null; building happens only
        // when the whole slot is missing.
        if(cachedFrameRgb != null && cachedFrameRgb[cacheSlot] != null)
            return cachedFrameRgb[cacheSlot][modMapIdx];
        if(buildIfMissing)
            return buildFrameRgb(modMapIdx, cacheSlot, 0);
        else
            return null;
    }

    Image getCachedFrameImage(int modMapIdx, int cacheSlot)
    {
        if(imageCache != null && imageCache[cacheSlot] != null)
        {
            // Module-map caches are stored at getCacheIndex() + 1.
            int palIndex = getCacheIndex() + 1;
            if(palIndex >= imageCache[cacheSlot].length)
                GameDebug.assertCondition(false, (new StringBuffer()).append("GetFrameImage: module map ").append(palIndex - 1).append(" was not loaded the first time that was cached a frame for this sprite").toString());
            return imageCache[cacheSlot][palIndex][modMapIdx];
        } else
        {
            return null;
        }
    }

    final boolean isFrameCached(int modMapIdx, int palIdx)
    {
        int palIndex = getCacheIndex() + 1;
        if(imageCache != null && imageCache[palIdx] != null && palIndex >= imageCache[palIdx].length)
            GameDebug.assertCondition(false, (new StringBuffer()).append("IsFrameCached: module map ").append(palIndex - 1).append(" was not loaded the first time that was cached a frame for this sprite").toString());
        // True if any of the cache forms holds the frame.
        return imageCache != null && imageCache[palIdx] != null && imageCache[palIdx][palIndex][modMapIdx] != null || cachedFrameRgb != null && cachedFrameRgb[palIdx] != null && cachedFrameRgb[palIdx][modMapIdx] != null || byteFrames != null && byteFrames[palIdx] != null && byteFrames[palIdx][modMapIdx] != null || Settings.usePaletteIndexCache && paletteIndexFrames != null && paletteIndexFrames[modMapIdx] != null;
    }

    int[] mapPaletteIndexFrame(int frame, int palette)
    {
        if(frame < 0)
            GameDebug.assertCondition(false, (new StringBuffer()).append("GetPalIndexCachedFrameRGB: frame ").append(frame).append(" should not be negative.").toString());
        if(palette < 0)
            GameDebug.assertCondition(false, (new StringBuffer()).append("GetPalIndexCachedFrameRGB: palette index ").append(palette).append(" should not be negative.").toString());
        if(!Settings.usePaletteIndexCache)
            GameDebug.assertCondition(false, "GetPalIndexCachedFrameRGB: you must enable sprite_usePaletteIndexCache to use this.");
        byte frame_3BArray[] = paletteIndexFrames[frame];
        Object frame_byteArray2 = null;
        Object frame_intArray4 = null;
        int len = frame_3BArray.length;
        // Returns the shared frameTemp; only its first len entries are set, and the next call
        // overwrites them.
        if(frameTemp == null)
            frameTemp = new int[Settings.tmpFrameBufferSize];
        if(getFrameWidth(frame) * getFrameHeight(frame) > Settings.tmpFrameBufferSize)
            GameDebug.assertCondition(false, (new StringBuffer()).append("GetPalIndexCachedFrameRGB: Frame WxH > _frame_image_temp.length (").append(getFrameWidth(frame)).append(" x ").append(getFrameHeight(frame)).append(" = ").append(getFrameWidth(frame) * getFrameHeight(frame)).append(" > ").append(frameTemp.length).append(")! Either decrease frame size or increase GLLibConfig.sprite_tmpFrameBufferSize!").toString());
        if(Settings.useShortPalettes)
        {
            int i2 = len;
            while(--i2 >= 0) 
                ;
        } else
        {
            int pal[] = (int[])(int[])getPalette(0, palette);
            for(int j = len; --j >= 0;)
                frameTemp[j] = pal[frame_3BArray[j] & 0xff];

        }
        return frameTemp;
    }

    int[] decodeFrameRgb(int frame)
    {
        if(Settings.useCreateRgb)
        {
            if(hasPalette(frame) && decodeImage(getExtraByte(frame), getPixelData(frame), getPaletteIndex(frame, 0), getModuleX(frame), getModuleY(frame)))
                return rgbBuffer;
        } else
        {
            GameDebug.logLine("DecodeImage_int: sprite_useCreateRGB is FALSE, can't use this function!");
        }
        return null;
    }

    byte[] decodeFrameBytes(int frame)
    {
        if(hasPalette(frame) && decodeImage(getExtraByte(frame), getPixelData(frame), getPaletteIndex(frame, 0), getModuleX(frame), getModuleY(frame)))
            return byteBuffer;
        else
            return null;
    }

    byte[] decodeFrameBytesAt(int x, byte p[], int b1, int b2, int b3)
    {
        if(decodeImage(x, p, b1, b2, b3))
            return byteBuffer;
        else
            return null;
    }

}
