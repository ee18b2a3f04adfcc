import javax.microedition.lcdui.Image;

public class Sprite {
    protected static byte[] dataBufferA;
    protected static byte[] dataBufferB;
    protected static byte[] dataBufferC;
    protected static byte[] dataBufferD;
    protected static byte[] dataBufferE;
    protected static byte[] dataBufferF;
    protected static byte[] dataBufferG;
    static byte[] tempBytesA;
    static byte[] tempBytesB;
    static int pngEndIndex;
    static int frameIndex;
    static int chunkOffset;
    static int[] crcTable = new int[256];
    static int chunkStep;
    int cacheSlot;
    static boolean initDoneFlag;
    static boolean loadedFlag;
    static int workValueA;
    static int workValueB;
    static int workValueC;
    static int workValueD;
    static int workValueE;
    static int workValueF;
    static int[] workArrayA;
    static int[] workArrayB;
    int selectedIndex = -1;
    static short[][] sharedShortTable;
    static int[] sharedIntsA;
    static int[] sharedIntsB;
    static Sprite[][] slotOwners;
    int cachedFrameA = -1;
    int cachedFrameB = -1;
    int cachedFrameC = -1;
    int cachedFrameD = -1;
    boolean dirtyFlag = false;
    byte[] rawData;
    static final boolean sceneEnabled;
    static int[] cacheEffectParams;
    static boolean sharedFlag;
    static byte[] sharedBytes;
    BitmapFont bitmapFont;
    int fontIndexA;
    int fontIndexB;
    boolean clipEnabled = false;
    static int curIndex;
    static int baseY;
    static int textPosX;
    static int textPosY;
    static int textWidth;
    boolean verticalMode = false;
    int moduleCountA;
    int avgWidth;
    int lineHeight;
    int extraLineSpacing;
    int charSpacing;
    int spaceWidth;
    boolean textFlagA = false;
    boolean textFlagB = false;
    static byte[] sharedPixels;
    /**
     * This copies the value sharedPixels holds when the object is constructed. A later assignment
     * to sharedPixels does not change this field.
     */
    byte[] charIndexMap = Sprite.sharedPixels;
    short[][] shortCharMap;
    short scalarShort;
    int[][] intCharMap;
    int charCount;
    int fontScale = -1;
    int[] buffer4 = new int[4];
    static short[] shortBuf;
    static int lineStart;
    static int lineEnd;
    static int lastIndexC;
    int[] cachedPixels;
    boolean clearOnBuild = false;
    Object[][] cachedObjects;
    short[][] gridA;
    short[][] gridB;
    short[][] gridC;
    short[][] gridD;
    short[][] gridE;
    short[][] gridF;
    int[][] intGrid;
    static int markIndex;
    static int markBank;
    static int boundsMode;
    static int[] sharedOffsets;
    static short[] sharedShorts;
    static byte[] byteBuffer;
    static int[] sharedIntsC;
    static int[] sharedIntsD;
    int moduleCount;
    byte[] moduleXBytes;
    byte[] moduleYBytes;
    short[] largeOffsetX;
    short[] largeOffsetY;
    short[] moduleLeft;
    short[] moduleTop;
    byte[] byteAltValues;
    byte[] byteGlyphWidths;
    short[] curveData;
    short[] curveIndex;
    byte[] animTable;
    short[] animTableWide;
    short[] frameModuleOffsets;
    byte[] frameExtraBytes;
    short[] frameRectShorts;
    byte[] frameAuxBytes;
    short[] frameBoxShorts;
    byte[] frameDataBytes;
    short[] frameDataShorts;
    short[] frameByteOffsets;
    byte[] charModuleData;
    byte[] charModuleTable;
    short[] charModuleShortTable;
    byte[] fModuleType;
    short[] fModuleXShort;
    short[] fModuleYShort;
    byte[] fModuleXByte;
    byte[] fModuleYByte;
    byte[] fModuleExtra;
    byte[] fModuleAltX;
    byte[] fModuleAltY;
    byte[] animBytes;
    short[] animModuleCountShorts;
    short[] animFrameStart;
    byte[] animFrameQuadData;
    byte[] animFrameBytes;
    short[] animFrameShortsB;
    byte[] animExtraBytes;
    short[] animOffsetsA;
    short[] animOffsetsB;
    byte[] animFlagsA;
    byte[] animFlagsB;
    byte[] animFlagsC;
    short[][] cacheData;
    int cacheCount;
    byte[] cacheFlags;
    Sprite[] linkedSprites;
    byte[] linkedIndices;
    short[] linkedOffsets;
    byte[] paletteFlags;
    short[] paletteShorts;
    int[] paletteInts;
    byte[][] paletteBytes;
    int flags;
    int flags2;
    short[][][] frameRectCache;
    int[][][] frameImageIntCache;
    byte[][] paletteBytes2;
    byte[] paletteExtra;
    int paletteCount;
    int currentPalette;
    int[] paletteOffsets;
    int colorKey;
    boolean alphaEnabled;
    boolean paletteEnabled;
    int pixelFormat;
    short formatVersion;
    int[] pixelBuffer;
    int[] pixelBufferAlt;
    static int[] sharedPixelBuffer;
    static int paramPrimary;
    static int paramSecondary;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static int drawFlags;
    static int drawPalette;
    static int drawOffsetX;
    static int drawOffsetY;
    short[][][] imageDataCache;
    Image[][][] imageCache;
    int[][][] rgbCache;
    Image[][] moduleImages;
    byte[][] moduleImageFlags;
    int[][][] rgbCacheAlt;
    Image[][][] imageCacheAlt;
    byte[][][] byteCache;
    static boolean cacheEnabled;
    byte[][] moduleBytes;
    static int[] tempRgb;
    Image[] fallbackImages;
    int[] frameOffsetsX;
    int[] frameOffsetsY;
    int[] frameIdsA;
    int[] frameIdsC;
    int[] frameIdsB;
    static int tempWidth;
    static int tempHeight;
    static final int[] transformSwapFlips;
    static final int[] transformFlipX;
    static final int[] transformFlipY;
    static final int[] transformRotate;
    byte[] alphaData;
    byte[] moduleByte;
    byte[] colorIndices;
    int[] colors;
    byte[] moduleUsage;
    byte blendMode;
    byte[][] moduleImages2;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static int[] boxRect;
    static boolean cacheLocked;
    static boolean cacheDirty;
    static int cursorX;
    static int cursorY;
    boolean autoWrap;
    static char breakChar;
    static boolean wrapFlag;
    static char fillChar;
    int pendingIndex = -1;
    static boolean defaultReverse;
    static boolean rightToLeft;
    static int highlightModule;
    static boolean highlightEnabled;
    static int highlightFrame;
    static int highlightX;
    static int highlightY;
    static boolean highlightBlink;
    static boolean highlightVisible;

    static {
        // The 256-entry CRC table is filled at class load, before any Sprite is constructed.
        initCrcTable();
        initDoneFlag = false;
        loadedFlag = false;
        sceneEnabled = Settings.sceneEnabled;
        cacheEffectParams = null;
        sharedFlag = false;
        sharedBytes = null;
        lineStart = -1;
        lineEnd = -1;
        lastIndexC = -1;
        markIndex = -1;
        markBank = -1;
        boundsMode = 0;
        paramPrimary = Settings.spriteParamPrimary;
        paramSecondary = Settings.spriteParamSecondary;
        // Each table is a permutation of the transform codes 0–7. Applying transformFlipX or
        // transformFlipY twice returns the starting code, and applying transformRotate four times
        // does too (0→4→3→7→0).
        transformSwapFlips = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        transformFlipX = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        transformFlipY = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        transformRotate = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
        boxRect = new int[4];
        cacheLocked = true;
        cacheDirty = false;
        breakChar = '|';
        defaultReverse = false;
        rightToLeft = false;
        highlightModule = -1;
        highlightFrame = -1;
    }

    /**
     * The arrays freed here mirror the choices made while loading. Where a setting allows either
     * width, both arrays are cleared because either one may have been allocated.
     */
    void releaseBuffers() {
        if (Settings.moduleXYShort) {
            largeOffsetY = null;
            largeOffsetX = null;
        } else {
            moduleXBytes = null;
            moduleYBytes = null;
        }
        if (Settings.moduleWHShort) {
            moduleLeft = null;
            moduleTop = null;
        } else {
            byteAltValues = null;
            byteGlyphWidths = null;
        }
        if (Settings.fmoduleIndexAlwaysShort) {
            charModuleShortTable = null;
        } else if (Settings.fmoduleIndexShortAllowed) {
            charModuleShortTable = null;
            charModuleTable = null;
        } else {
            charModuleTable = null;
        }
        if (Settings.animTableAlwaysShort) {
            animTableWide = null;
        } else if (Settings.animTableShortAllowed) {
            animTableWide = null;
            animTable = null;
        } else {
            animTable = null;
        }
        if (Settings.animFrameAlwaysShort) {
            animFrameShortsB = null;
        } else if (Settings.animFrameShortAllowed) {
            animFrameShortsB = null;
            animFrameBytes = null;
        } else {
            animFrameBytes = null;
        }
        if (Settings.animAlwaysShort) {
            animModuleCountShorts = null;
        } else if (Settings.animShortAllowed) {
            animModuleCountShorts = null;
            animBytes = null;
        } else {
            animBytes = null;
        }
        frameModuleOffsets = null;
        frameExtraBytes = null;
        frameRectShorts = null;
        frameAuxBytes = null;
        frameBoxShorts = null;
        frameDataBytes = null;
        frameDataShorts = null;
        frameByteOffsets = null;
        charModuleData = null;
        animFrameStart = null;
        animFrameQuadData = null;
        // Inner arrays are cleared before the outer reference so the rows are released even if
        // another reference to the outer array still exists.
        if (cacheData != null) {
            for (int i = 0; i < cacheData.length; i++) {
                cacheData[i] = null;
            }
            cacheData = null;
        }
        if (paletteBytes2 != null) {
            for (int i = 0; i < paletteBytes2.length; i++) {
                paletteBytes2[i] = null;
            }
            paletteBytes2 = null;
        }
        if (Settings.frameCacheShort) {
            if (frameRectCache != null) {
                for (int i = 0; i < frameRectCache.length; i++) {
                    frameRectCache[i] = null;
                }
                frameRectCache = null;
            }
        } else if (Settings.frameCacheInt) {
            if (frameImageIntCache != null) {
                for (int i = 0; i < frameImageIntCache.length; i++) {
                    frameImageIntCache[i] = null;
                }
                frameImageIntCache = null;
            }
        }
        // clearCaches() runs before the remaining frame arrays are cleared. Anything it needs from
        // fields already set to null above is gone by then.
        clearCaches();
        fallbackImages = null;
        frameOffsetsX = null;
        frameOffsetsY = null;
        frameIdsA = null;
        frameIdsC = null;
        frameIdsB = null;
    }



    /**
     * Loads with no external image. The remaining arguments passed to load are fixed values.
     */
    void loadFromBytes(byte[] bytes, int offset) {
        load(bytes, offset, 16777215, 1, (Image) null);
    }



    /**
     * Arrays are sized to the full module count and allocated once per sprite, so any module index
     * fits. alphaData holds the type code: 0 for image, then 1 rect, 2 fill rect, 3 arc, 4 fill
     * arc, 5 marker, 6 triangle, 7 fill triangle, 8 line, 9 gradient rect.
     */
    void allocateModuleTypes(int count) {
        if (alphaData == null) {
            alphaData = new byte[count];
            for (int index = 0; index < count; index ++) {
                alphaData[index] = 0;
            }
        }
        // Only one color store exists per sprite: byte indices when moduleColorAsIndex is set,
        // otherwise 32-bit colors.
        if (Settings.moduleColorAsIndex) {
            if (colorIndices == null) {
                colorIndices = new byte[count];
            }
        } else if (colors == null) {
            colors = new int[count];
        }
    }

    /**
     * Returns the offset just past the module block, and the caller continues parsing from there.
     */
    int readModules(int offset, byte[] bytes) {
        // The count is a little-endian 16-bit value. For example, bytes 0x2C 0x01 give 300.
        moduleCount = (short) ((bytes[offset++] & 0xFF) + ((bytes[offset++] & 0xFF) << 8));
        if (Settings.debugSpriteLoading) {
            GameDebug.logLine("nModules = " + moduleCount);
        }
        if (moduleCount > 0) {
            if (Settings.moduleXYShort && (!Settings.checkSpriteFlags || ((flags & 0x20) != 0))) {
                largeOffsetX = new short[moduleCount];
                largeOffsetY = new short[moduleCount];
            } else if (Settings.moduleXYByte && (!Settings.checkSpriteFlags || ((flags & 2) != 0))) {
                moduleXBytes = new byte[moduleCount];
                moduleYBytes = new byte[moduleCount];
            }
            if (Settings.moduleWHShort) {
                moduleLeft = new short[moduleCount];
                moduleTop = new short[moduleCount];
            } else {
                byteAltValues = new byte[moduleCount];
                byteGlyphWidths = new byte[moduleCount];
            }
            int shapeCount = 0;
            int shapeIntCount = 0;
            short[][] moduleShapes = null;
            if (Settings.extendedModuleTypes && (flags & 4) != 0) {
                moduleByte = new byte[moduleCount];
            }

            // These keep their values from the previous module when a module type is invalid
            boolean hasValue, hasPosition, hasSize, isConvertedMarker;
            // They are declared outside the loop so that an invalid type byte, which only asserts,
            // leaves the previous module's read pattern in force.
            hasValue = hasPosition = hasSize = isConvertedMarker = false;

            for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex ++) {
                boolean hasArc = false;
                boolean hasTriangle = false;
                boolean hasGradient = false;
                if (Settings.extendedModuleTypes) {
                    // Type byte 0 is an image module. Its alphaData entry stays 0 and it carries
                    // position and size but no color.
                    if ((bytes[offset] & 0xFF) == 0) {
                        offset++;
                        hasValue = false;
                        hasPosition = true;
                        hasSize = true;
                        if ((flags & 4) != 0) {
                            // moduleByte exists only when flag bit 4 is set, matching its
                            // allocation before the loop. Without that bit, no byte is consumed
                            // here.
                            moduleByte[moduleIndex] = bytes[offset ++];
                        }
                    } else if ((bytes[offset] & 0xFF) == 255) {
                        if (Settings.disableModuleTypeRect) {
                            GameDebug.assertCondition(false, "Sprite contains a RECT MODULE TYPE, so you can't set sprite_disableModuleType_Rect");
                        }

                        offset++;
                        // This may be called for every non-image module. After the first call its
                        // null checks make it allocate nothing more.
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 1;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = true;
					} else if ((bytes[offset] & 0xFF) == 254) {
						if (Settings.disableModuleTypeFillRect) {
							GameDebug.assertCondition(false, "Sprite contains a FILL RECT MODULE TYPE, so you can't set sprite_disableModuleType_FillRect");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 2;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = true;
					} else if ((bytes[offset] & 0xFF) == 253) {
						if (Settings.disableModuleTypeMarker) {
							GameDebug.assertCondition(false, "Sprite contains a MARKER MODULE TYPE, so you can't set sprite_disableModuleType_Marker");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 5;

                        hasValue = false;
                        hasPosition = false;
                        hasSize = true;
					} else if ((bytes[offset] & 0xFF) == 252) {
						if (Settings.disableModuleTypeArc) {
							GameDebug.assertCondition(false, "Sprite contains a ARC MODULE TYPE, so you can't set sprite_disableModuleType_Arc");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 3;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = true;
                        hasArc = true;
					} else if ((bytes[offset] & 0xFF) == 251) {
						if (Settings.disableModuleTypeFillArc) {
							GameDebug.assertCondition(false, "Sprite contains a FILL ARC MODULE TYPE, so you can't set sprite_disableModuleType_FillArc");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 4;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = true;
                        hasArc = true;
					} else if ((bytes[offset] & 0xFF) == 250) {
						if (Settings.disableModuleTypeTriangle) {
							GameDebug.assertCondition(false, "Sprite contains a TRIANGLE MODULE TYPE, so you can't set sprite_disableModuleType_Triangle");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 6;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = false;
                        hasTriangle = true;
					} else if ((bytes[offset] & 0xFF) == 249) {
						if (Settings.disableModuleTypeFillTriangle) {
							GameDebug.assertCondition(false, "Sprite contains a FILL TRIANGLE MODULE TYPE, so you can't set sprite_disableModuleType_FillTriangle");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 7;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = false;
                        hasTriangle = true;
					} else if ((bytes[offset] & 0xFF) == 248) {
						if (Settings.disableModuleTypeLine) {
							GameDebug.assertCondition(false, "Sprite contains a LINE MODULE TYPE, so you can't set sprite_disableModuleType_Line");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 8;

                        hasValue = true;
                        hasPosition = false;
                        hasSize = true;
                        hasTriangle = false;
					} else if ((bytes[offset] & 0xFF) == 247) {
						if (Settings.disableModuleTypeFillRectGradient) {
							GameDebug.assertCondition(false, "Sprite contains a FILL RECT GRAD MODULE TYPE, so you can't set sprite_disableModuleType_FillRectGradient");
						}

						offset++;
                        allocateModuleTypes(moduleCount);
                        alphaData[moduleIndex] = 9;

                        hasValue = true;
                        hasGradient = true;
                        hasPosition = false;
                        hasSize = true;
                        hasTriangle = false;
                    } else {
                        GameDebug.assertCondition(false, "Invalid module type : " + (bytes[offset] & 0xFF) + "   module #" + moduleIndex);
                    }
                } else {
                    if ((bytes[offset] & 0xFF) == 0) {
                        offset ++;
                        hasValue = false;
                        hasPosition = true;
                        hasSize = true;
                    } else if (Settings.convertMarkerToImage && (bytes[offset] & 0xFF) == 253) {
                        // Marker modules are read as image modules; their size is zeroed below
                        offset++;
                        hasValue = false;
                        hasPosition = true;
                        hasSize = true;
                        isConvertedMarker = true;
                        GameDebug.logLine("Warning: Converting from MD_MARKER to MD_IMAGE!!");
                    } else {
                        GameDebug.assertCondition(false, "Invalid module type : " + (bytes[offset] & 0xFF) + "   module #" + moduleIndex);
                    }
                }

                // The fields of one module are read in a fixed order: type byte, optional
                // moduleByte, color, gradient, position, size, then arc or triangle data.
                // Reordering these blocks would shift the offset for every following module.
                if (Settings.extendedModuleTypes) {
                    if (hasValue) {
						if (Settings.moduleColorAsIndex) {
							colorIndices[moduleIndex] = bytes[offset++];
							// A color index uses one byte but the field is always four bytes wide,
							// so the other three are skipped.
							offset += 3;
						} else {
							colors[moduleIndex] =
									(bytes[offset++] & 0xFF)
											+ ((bytes[offset++] & 0xFF) << 8)
											+ ((bytes[offset++] & 0xFF) << 16)
											+ ((bytes[offset++] & 0xFF) << 24);
						}
					}
					if (hasGradient) {
						if (moduleShapes == null) {
							moduleShapes = new short[moduleCount][];
						}
						short[] shape = new short[3];
						// Four little-endian bytes carry two 16-bit values, followed by one signed
						// byte. For example, 0x10 0x00 0x20 0x00 gives packedValue 0x00200010, so
						// shape[0] is 16 and shape[1] is 32.
						int packedValue
								= (bytes[offset++] & 0xFF)
								+ ((bytes[offset++] & 0xFF) << 8)
								+ ((bytes[offset++] & 0xFF) << 16)
								+ ((bytes[offset++] & 0xFF) << 24);
						shape[0] = (short) (packedValue & 0x0000FFFF);
						shape[1] = (short) ((packedValue >> 16) & 0x0000FFFF);
						shape[2] = (short) bytes[offset++];
                        moduleShapes[moduleIndex] = shape;
                        shapeCount ++;
                        shapeIntCount += 3;
                    }
                }

				if (hasPosition) {
					// If neither bit-flag branch applies, no position arrays were allocated and no
					// position bytes are consumed, so the module's data is read as if it had no
					// position.
					if (Settings.moduleXYShort && (!Settings.checkSpriteFlags || (flags & 0x20) != 0)) {
						largeOffsetX[moduleIndex] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						largeOffsetY[moduleIndex] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
					} else if (Settings.moduleXYByte && (!Settings.checkSpriteFlags || (flags & 2) != 0)) {
						moduleXBytes[moduleIndex] = bytes[offset++];
						moduleYBytes[moduleIndex] = bytes[offset++];
					}
                }

				if (hasSize) {
					if (Settings.moduleWHShort) {
						// When sprite flags are checked and bit 0x10 is clear, width and height
						// are one unsigned byte each (0–255). Otherwise each is a little-endian
						// 16-bit value.
						if (Settings.checkSpriteFlags && (flags & 0x10) == 0) {
							moduleLeft[moduleIndex] = (short) (bytes[offset++] & 0xFF);
							moduleTop[moduleIndex] = (short) (bytes[offset++] & 0xFF);
						} else {
							moduleLeft[moduleIndex] = (short) (
									(bytes[offset++] & 0xFF)
											+ ((bytes[offset++] & 0xFF) << 8));
							moduleTop[moduleIndex] = (short) (
									(bytes[offset++] & 0xFF)
											+ ((bytes[offset++] & 0xFF) << 8));
						}
					} else {
						byteAltValues[moduleIndex] = bytes[offset++];
						byteGlyphWidths[moduleIndex] = bytes[offset++];
					}

					// This runs after the size bytes are read, so the offset has already moved
					// past them before the stored values are zeroed.
					if (Settings.convertMarkerToImage && !Settings.extendedModuleTypes && isConvertedMarker) {
						if (Settings.moduleWHShort) {
							moduleLeft[moduleIndex] = 0;
							moduleTop[moduleIndex] = 0;
						} else {
							byteAltValues[moduleIndex] = 0;
							byteGlyphWidths[moduleIndex] = 0;
						}
					}
				}
                if (Settings.extendedModuleTypes) {
					if (hasArc) {
						if (moduleShapes == null) {
							moduleShapes = new short[moduleCount][];
						}
						short[] shape = new short[2];
						shape[0] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						shape[1] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						moduleShapes[moduleIndex] = shape;
						shapeCount++;
						shapeIntCount += 2;
					}

					if (hasTriangle) {
						if (moduleShapes == null) {
							moduleShapes = new short[moduleCount][];
						}
						short[] shape = new short[4];
						shape[0] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						shape[1] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						shape[2] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						shape[3] = (short) (
								(bytes[offset++] & 0xFF)
										+ ((bytes[offset++] & 0xFF) << 8));
						moduleShapes[moduleIndex] = shape;
						shapeCount++;
						shapeIntCount += 4;
					}
                }
            }

            if (Settings.extendedModuleTypes) {
                if (shapeCount > 0) {
                    // Packs the per-module shape data into one array, indexed by (module, offset) pairs
                    curveData = new short[shapeIntCount];
                    // curveIndex holds one (module index, start offset in curveData) pair per
                    // shaped module, in module order. For example, an arc at module 2 and a
                    // triangle at module 5 give curveIndex {2, 0, 5, 2} and a curveData of length
                    // 6: arc values at 0–1, then triangle values at 2–5.
                    curveIndex = new short[shapeCount << 1];
                    int relocated = 0;
                    short shapeOffset = 0;
                    for (short shapeIdx = 0; shapeIdx < moduleCount; shapeIdx ++) {
                        int count;
                        // The per-module value count chosen here must match the size of the shape
                        // array built while reading: 2 for arc and fill arc, 4 for triangle and
                        // fill triangle, 3 for gradient. A mismatch would misalign every later
                        // offset in curveData.
                        if (!Settings.disableModuleTypeArc && alphaData[shapeIdx] == 3
                            ) {
                            count = 2;
                        } else if (!Settings.disableModuleTypeFillArc && alphaData[shapeIdx] == 4
                            ) {
                            count = 2;
                        } else if (!Settings.disableModuleTypeTriangle && alphaData[shapeIdx] == 6
                            ) {
                            count = 4;
                        } else if (!Settings.disableModuleTypeFillTriangle && alphaData[shapeIdx] == 7
                            ) {
                            count = 4;
                        } else if (!Settings.disableModuleTypeFillRectGradient && alphaData[shapeIdx] == 9
                            ) {
                            count = 3;
                        } else {
                            count = -1;
                        }
                        if (count > 0) {
                            curveIndex[((relocated << 1) + 0)] = shapeIdx;
                            curveIndex[((relocated << 1) + 1)] = shapeOffset;
                            for (int k = 0; k < count; k ++) {
                                curveData[shapeOffset] = moduleShapes[shapeIdx][k];
                                shapeOffset ++;
                            }
                            // Each temporary shape array is dropped once copied, so only the
                            // packed arrays remain after loading.
                            moduleShapes[shapeIdx] = null;
                            relocated ++;
                        }
                    }
                }
                moduleShapes = null;
            }
        }
        if (Settings.useModuleUsage) {
            if (Settings.debugSpriteLoading) {
                GameDebug.logLine("Module Usage: offset = " + offset + " _nModules = " + moduleCount);
            }
            // Each module usage is one byte
            if (!Settings.checkSpriteFlags || (flags & 0x40) != 0) {
                moduleUsage = new byte[moduleCount];
                System.arraycopy(bytes, offset, moduleUsage, 0, moduleCount);
                offset += moduleCount;
            }
        }

        return offset;
    }

    /**
     * Returns the offset just past the frame-module block. A count of 0 consumes only the two
     * count bytes.
     */
    int readFModules(int offset, byte[] bytes) {
        short count = (short) ((bytes[offset++] & 0xFF) + ((bytes[offset++] & 0xFF) << 8));
        if (Settings.debugSpriteLoading) {
            GameDebug.logLine("nFModules = " + count);
        }
        if (count > 0) {
            // charModuleData: four raw bytes per frame module
            if (Settings.rawFModules) {
                // Each frame module takes four raw bytes, copied unparsed. For example, 10 frame
                // modules copy 40 bytes.
                charModuleData = new byte[count << 2];
                System.arraycopy(bytes, offset, charModuleData, 0, charModuleData.length);
                offset += charModuleData.length;
            } else {
                // charModuleTable
                if (Settings.fmoduleIndexAlwaysShort || Settings.fmoduleIndexShortAllowed && (flags & 0x100000) != 0) {
                    charModuleShortTable = new short[count];
                } else {
                    charModuleTable = new byte[count];
                }
                // fModuleXByte/Y
                // fModuleXShort/Y
                if (Settings.fmoduleXYAlwaysShort || (Settings.fmoduleXYShortAllowed && (flags & 0x400) != 0)) {
                    fModuleXShort = new short[count];
                    fModuleYShort = new short[count];
                } else {
                    fModuleXByte = new byte[count];
                    fModuleYByte = new byte[count];
                }
                // fModuleType
                fModuleType = new byte[count];
                // fModuleExtra
                if (Settings.useFModuleExtra && (!Settings.checkSpriteFlags || (flags & 0x4000) != 0)) {
                    fModuleExtra = new byte[count];
                }
                // fModuleAltX/Y
                if (Settings.checkSpriteFlags2 && Settings.useFModuleAltCoords && (flags2 & 0x10) != 0) {
                    fModuleAltX = new byte[count];
                    fModuleAltY = new byte[count];
                }

                for (int index = 0; index < count; index ++) {
                    // charModuleTable
                    if (!Settings.fmoduleIndexAlwaysShort && !Settings.fmoduleIndexShortAllowed || (flags & 0x100000) == 0) {
						if (Settings.fmoduleIndexAlwaysShort) {
							charModuleShortTable[index] = (short) (bytes[offset++] & 0xFF);
						} else {
							charModuleTable[index] = bytes[offset++];
						}
                    } else {
                        charModuleShortTable[index] = (short) (
                                (bytes[offset++] & 0xFF)
                                        + ((bytes[offset++] & 0xFF) << 8));
                    }
                    // fModuleX/Y
                    if (!Settings.fmoduleXYAlwaysShort && (!Settings.fmoduleXYShortAllowed || (flags & 0x400) == 0)) {
                        fModuleXByte[index] = bytes[offset++];
                        fModuleYByte[index] = bytes[offset++];
                    } else if (!Settings.fmoduleXYShortAllowed && Settings.checkSpriteFlags && (flags & 0x400) == 0) {
                        fModuleXShort[index] = (short) bytes[offset++];
                        fModuleYShort[index] = (short) bytes[offset++];
                    } else {
                        fModuleXShort[index] = (short) (
                                (bytes[offset++] & 0xFF)
                                        + ((bytes[offset++] & 0xFF) << 8));
                        fModuleYShort[index] = (short) (
                                (bytes[offset++] & 0xFF)
                                        + ((bytes[offset++] & 0xFF) << 8));
                    }
                    // fModuleExtra
                    if (Settings.useFModuleExtra && (!Settings.checkSpriteFlags || ((flags & 0x4000) != 0))) {
                        fModuleExtra[index] = bytes[offset++];
                    }
                    // fModuleType
                    fModuleType[index] = bytes[offset++];

                    if (Settings.checkSpriteFlags2 && Settings.useFModuleAltCoords && (flags2 & 0x10) != 0) {
                        fModuleAltX[index] = bytes[offset++];
                        fModuleAltY[index] = bytes[offset++];
                    }
                }
            }

        }
        return offset;
    }
}
