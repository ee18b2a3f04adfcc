import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite tables are decoded from one byte array. Each read method takes the start offset and
 * returns the offset just past what it consumed, so the methods must be called in stream order.
 * The bits in flags choose between byte and short storage for several tables.
 *
 * Decodes sprite pixel data into one of three static scratch buffers, chosen by
 * Settings.useIntBuffer, then Settings.useShortBuffer, else bytes. Every decode overwrites the
 * previous result.
 */
public class Sprite {
    protected static byte[] dataBufferA;
    protected static byte[] dataBufferB;
    /** Seed bytes for the checksum of the first block of a module row */
    protected static byte[] dataBufferC;
    /** Seed bytes for the checksum of the second block of a module row */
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
    /**
     * Decoded images or pixels are cached only while this is 0 or more.
     */
    int cacheSlot = -1;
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
    // 256 = unscaled, negative = off
    static int lineStart;
    static int lineEnd;
    static int lastIndexC;
    /** Cached pixels of the whole sprite */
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
    /** Index of the next recorded operation */
    static int markIndex;
    /** Bank the operations are recorded into */
    static int markBank;
    /**
     * Mode 1 grows the static bounds, mode 3 marks module usage, and any other value draws.
     */
    static int boundsMode;
    static int[] sharedOffsets;
    static short[] sharedShorts;
    static byte[] byteBuffer;
    static int[] sharedIntsC;
    static int[] sharedIntsD;
    /** Number of modules in sprite */
    int moduleCount;
    /**
     * Read as unsigned, so offsets range from 0 to 255.
     */
    byte[] moduleXBytes;
    byte[] moduleYBytes;
    /**
     * Signed offsets, from -32768 to 32767.
     */
    short[] largeOffsetX;
    short[] largeOffsetY;
    short[] moduleLeft;
    short[] moduleTop;
    byte[] byteAltValues;
    byte[] byteGlyphWidths;
    // shape parameters (angles, triangle points, gradient colors)
    short[] curveData;
    short[] curveIndex;
    byte[] animTable;
    short[] animTableWide;
    // First frame-module index of each frame
    short[] frameModuleOffsets;
    /** Frame bounds, four values (x, y, width, height) per frame */
    byte[] frameExtraBytes;
    short[] frameRectShorts;
    byte[] frameAuxBytes;
    short[] frameBoxShorts;
    byte[] frameDataBytes;
    short[] frameDataShorts;
    /** Per-frame offsets into the frame data; the last entry holds the total */
    short[] frameByteOffsets;
    // Packed frame modules, 4 bytes each: module, x, y, flags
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
    /** Animation table with byte entries */
    byte[] animBytes;
    /** Animation table with short entries */
    short[] animModuleCountShorts;
    short[] animFrameStart;
    /** Packed anim frames, five bytes each */
    byte[] animFrameQuadData;
    byte[] animFrameBytes;
    short[] animFrameIdShorts;
    byte[] animExtraBytes;
    short[] animOffsetsA;
    short[] animOffsetsB;
    byte[] animFlagsA;
    byte[] animFlagsB;
    byte[] animFlagsC;
    /** Data per cache index; null where a cache is not used */
    short[][] cacheData;
    int cacheCount;
    /**
     * Bit 1 selects the RGB pixel cache and bit 8 the palette index cache.
     */
    int cacheFlags;
    Sprite[] linkedSprites;
    byte[] linkedIndices;
    short[] linkedOffsets;
    byte[] paletteFlags;
    short[] paletteShorts;
    int[] paletteInts;
    byte[][] paletteBytes;
    /** Sprite flags */
    int flags;
    int flags2;
    /**
     * Short palettes indexed [palette offset][palette][color]; filled when sprite_useShortPalettes
     * is set.
     */
    short[][][] frameRectCache;
    /**
     * Int palettes, same indexing, filled when short palettes are off.
     */
    int[][][] frameImageIntCache;
    byte[][] paletteBytes2;
    /** Module rows, each block followed by its checksum */
    byte[] paletteData;
    /** Number of different palettes available for this sprite */
    int paletteCount;
    int currentPalette;
    int[] paletteOffsets;
    int colorKey;
    boolean alphaEnabled;
    boolean paletteEnabled;
    static int pixelFormat;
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
    // Transform flags to MIDP image transforms
    static final int[] flipTransforms;
    // Transform flags after a horizontal flip
    static final int[] flipXTable;
    // Transform flags after a vertical flip
    static final int[] flipYTable;
    // Transform flags after a rotation
    static final int[] rotateTable;
    byte[] alphaData;
    byte[] moduleByte;
    byte[] colorIndices;
    int[] colors;
    /**
     * Bit k set means module variant k gets an image slot.
     */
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
        // Each table is a permutation of the transform codes 0–7. Applying flipXTable or
        // flipYTable twice returns the starting code, and applying rotateTable four times
        // does too (0→4→3→7→0).
        flipTransforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
        flipXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
        flipYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
        rotateTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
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
            animFrameIdShorts = null;
        } else if (Settings.animFrameShortAllowed) {
            animFrameIdShorts = null;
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
            if (Settings.useMultipleModuleTypes && (flags & 4) != 0) {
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
                if (Settings.useMultipleModuleTypes) {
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
                    } else if (Settings.convertMarkersToImageTypes && (bytes[offset] & 0xFF) == 253) {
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
                if (Settings.useMultipleModuleTypes) {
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
					if (Settings.convertMarkersToImageTypes && !Settings.useMultipleModuleTypes && isConvertedMarker) {
						if (Settings.moduleWHShort) {
							moduleLeft[moduleIndex] = 0;
							moduleTop[moduleIndex] = 0;
						} else {
							byteAltValues[moduleIndex] = 0;
							byteGlyphWidths[moduleIndex] = 0;
						}
					}
				}
                if (Settings.useMultipleModuleTypes) {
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

            if (Settings.useMultipleModuleTypes) {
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
                if (Settings.useFMOffShort || (Settings.allowFMOffShort && (flags & 0x400) != 0)) {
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
                    if (!Settings.useFMOffShort && (!Settings.allowFMOffShort || (flags & 0x400) == 0)) {
                        fModuleXByte[index] = bytes[offset++];
                        fModuleYByte[index] = bytes[offset++];
                    } else if (!Settings.allowFMOffShort && Settings.checkSpriteFlags && (flags & 0x400) == 0) {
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
	static int[] scratchInts;
	byte[] animFrameByteA;
	short [] animFrameShortsA;
	short [] animFrameShortsB;
	byte[] animFrameByteB;
	byte[] animFrameByteC;
	byte[] animFrameExtraBytes;
	int cacheIndex;
	byte[] frameMappingConfigIds;
	Sprite[/*ConfigId*/] childSprites;
	/** frame mapping -
	 * color palette id*/
	byte[] frameBytes;
	/** frame mapping -
	 *  frame offset id*/
	short[] frameMappingFrameOffs;
	byte[] compressedModuleData;
	short[] frameShortsB;
	/**
	 * Start of each module's bytes within compressedModuleData, as running sums of the module
	 * sizes.
	 */
	int[] frameInts;
	/** Compressed data of each module */
	byte[/*ModuleIndex*/][] moduleBlocks;
	int activeModuleCount;
	// Cached modules by palette id as [palette id][module id][pixelData]
	int[][][] cachedPixels2;
	static int allocatedCount;
	static int allocatedBytes;
	static int[] frameRectScratch = new int[4];

	int readFrames(int startOffset, byte[] data)
	{
		int offset = startOffset;
		short frTr;
		if( Settings.loadFrameModuleData && (flags & 0x8000) != 0){
			// Two-byte little-endian value, low byte first. Java evaluates the left operand and
			// its offset++ before the right one, so bytes 0x03 0x01 give 0x0103 = 259.
			frTr = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
			if((flags & 0x400) == 0){
				// Four values per entry: four bytes, or with bit 0x400 four shorts taking eight
				// bytes.
				frameDataBytes = new byte[frTr << 2];
				System.arraycopy(data, offset, frameDataBytes, 0, frTr<<2);
				offset += frTr<<2;
			}
			else{
				frameDataShorts= new short[frTr<<2];
				offset = readShortsFromBytes(data, offset, frameDataShorts, 0, frTr<<2, false, false);
			}
		}

		// The cast to short makes counts of 0x8000 and above negative, so the check below treats
		// them like zero frames.
		frTr = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));

		int ds;
		if(Settings.debugSpriteLoading){
			GameDebug.logLine("nFrames = " + frTr + "    @ offset " + (offset-2) );
		}
		if(frTr > 0){
			if (Settings.animTableAlwaysShort || (Settings.animTableShortAllowed && (flags & 0x800) != 0)) {
				animTableWide = new short[frTr];
			} else {
				animTable = new byte[frTr];
			}

			frameModuleOffsets = new short[frTr];

			short offsetAFTb = 0;

			//////////////////////////////////////////////////////////////////////////

			if( Settings.loadFrameModuleData && (flags & 0x8000) != 0){
				frameByteOffsets = new short[frTr+1];
			}
			short totalNumAFBytes = 0;
			//////////////////////////////////////////////////////////////////////////

			for(int i=0; i<frTr; i++){
				if (Settings.debugSpriteLoading) {
					GameDebug.logLine("    " + i + "    @ offset " + offset);
				}
				// The condition groups as (neither 16-bit setting) or (bit 0x800 clear). With
				// frameModuleCountAlways16 and the bit clear, one unsigned byte is read into the
				// wide array, so the array picked above and the bytes consumed here must stay in
				// step.
				if (!Settings.animTableAlwaysShort && !Settings.animTableShortAllowed || (flags & 0x800) == 0) {
					if (Settings.animTableAlwaysShort) {
						animTableWide[i] = (short)(data[offset++] & 0x00FF);
					} else {
						animTable[i] = data[offset++];
					}
				} else {
					animTableWide[i] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
				}

				// Offsets become a running sum of module counts, so each frame's count must be
				// stored first. Counts 3, 2, 4 give offsets 0, 3, 5.
				if (Settings.computeFrameOffsets) {
					frameModuleOffsets[i] = offsetAFTb;
					offsetAFTb += getFrameModuleCount(i);
				}
				else {
					frameModuleOffsets[i] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
				}

				///////////////////////////////////////////////////////////////////////////////////
				if(Settings.loadFrameModuleData && (flags & 0x8000) != 0){
					if( (flags & 0x8000) != 0){
						frameByteOffsets[i] = totalNumAFBytes;
						totalNumAFBytes += data[offset++];
					}
				}
				///////////////////////////////////////////////////////////////////////////////////
			}
			// The extra last entry holds the total, so frame i's data spans frameByteOffsets[i] up
			// to frameByteOffsets[i + 1].
			if(Settings.loadFrameModuleData && (flags & 0x8000) != 0){
				frameByteOffsets[frameByteOffsets.length-1] = totalNumAFBytes;
			}
			//////////////////////////////////////////////////////////////////////////

			//////////////////////////////////////////////////////////////////////////
			// frame bounds follow unless they are skipped
			if(!Settings.alwaysBsSkipFrameRc && (flags & 0x1000)==0){
				if(Settings.useFrameRects){
					ds = (frTr<<2);
					if((flags & 0x400) == 0){
						this.frameExtraBytes = new byte[ds];
						for(int i=0;i<ds;i++)
							this.frameExtraBytes[i] = data[offset++];
					}
					else{
						this.frameRectShorts = new short[ds];
						for(int i2=0;i2<ds;i2++)
							this.frameRectShorts[i2] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
					}
				}else{
					// Rectangles that are not kept must still be stepped over: four values per
					// frame, one byte each, or two with bit 0x400. So 10 frames skip 40 or 80
					// bytes.
					if((flags & 0x400) == 0){
						offset+= (frTr<<2);
					}
					else{
						offset+= (frTr<<3);
					}
				}
			}
			//////////////////////////////////////////////////////////////////////////

			//////////////////////////////////////////////////////////////////////////
			if(Settings.loadFrameSecondaryRects){
				if(!Settings.checkSpriteFlags || (flags & 0x2000) != 0){
				 	ds = (frTr<<2);

					if((flags & 0x400) == 0){
						this.frameAuxBytes = new byte[ds];
						for(int i=0;i<ds;i++){
							this.frameAuxBytes[i] = data[offset++];
						}
					}
					else{
						this.frameBoxShorts = new short[ds];
						for(int i=0;i<ds;i++){
							this.frameBoxShorts[i] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
						}
					}
				}
			}
		}

		return offset;
	}


	int readAnimFrames(int startOffset, byte[] data)
	{
		int offset = startOffset;
		short nAFrames = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
		if (Settings.debugSpriteLoading) {
			GameDebug.logLine("nAFrames = " + nAFrames);
		}

		if (nAFrames > 0) {
			// The packed layout is five bytes per anim frame. getModuleType reads byte 1, the
			// offset getters bytes 2 and 3, and getModuleExtra the low nibble of byte 4.
			if (Settings.packedData) {
				this.animFrameQuadData = new byte[nAFrames * 5];
				System.arraycopy(data, offset, this.animFrameQuadData, 0, this.animFrameQuadData.length);
				offset += this.animFrameQuadData.length;
			}
			else {
				if (Settings.animFrameAlwaysShort || (Settings.animFrameShortAllowed && (flags & 0x200000) != 0)) {
					animFrameIdShorts = new short[nAFrames];
				} else
					this.animFrameBytes = new byte[nAFrames];
				this.animFrameByteA = new byte[nAFrames];

				if (Settings.allow16BitAnimFrameOffsets && (flags & 0x40000) != 0) {
					this.animFrameShortsA = new short[nAFrames];
					this.animFrameShortsB = new short[nAFrames];
				} else {
					this.animFrameByteB = new byte[nAFrames];
					this.animFrameByteC = new byte[nAFrames];
				}

				this.animFrameExtraBytes = new byte[nAFrames];

				// Unpacked entries are read field by field: id (one or two bytes), one type byte,
				// X and Y offsets (one byte each, or two each with bit 0x40000), then one extra
				// byte.
				for (int j = 0; j < nAFrames; j++) {
					// Same grouping as in readFrames: two bytes are read only when a 16-bit id
					// setting is on and bit 0x200000 is set. With animFrameIdAlways16 alone, one
					// unsigned byte goes into the short array.
					if (!Settings.animFrameAlwaysShort && !Settings.animFrameShortAllowed || (flags & 0x200000) == 0) {
						if (Settings.animFrameAlwaysShort) {
							this.animFrameIdShorts[j] = (short)(data[offset++] & 0x00FF);
						} else
							this.animFrameBytes[j] = data[offset++];
					} else {
						this.animFrameIdShorts[j] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
					}
					this.animFrameByteA[j] = data[offset++];

					if (Settings.allow16BitAnimFrameOffsets && (flags & 0x40000) != 0) {
						if (Settings.checkSpriteFlags && (flags & 0x40000) == 0) {
							this.animFrameShortsA[j] = data[offset++];
							this.animFrameShortsB[j] = data[offset++];
						} else {
							this.animFrameShortsA[j] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
							this.animFrameShortsB[j] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
						}
					} else {
						this.animFrameByteB[j] = data[offset++];
						this.animFrameByteC[j] = data[offset++];
					}
					this.animFrameExtraBytes[j] = data[offset++];
				}
			}
		}

		return offset;
	}


	int readAnims(int startOffset, byte[] data)
	{
		int offset = startOffset;
		short nAnims = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
		if (Settings.debugSpriteLoading) {
			GameDebug.logLine("nAnims = " + nAnims);
		}

		if (nAnims > 0) {
			int offsetInAF = 0;

			if (Settings.animAlwaysShort || (Settings.animShortAllowed && (flags & 0x80000) != 0)) {
				this.animModuleCountShorts = new short[nAnims];
			} else {
				this.animBytes = new byte[nAnims];
			}

			this.animFrameStart = new short[nAnims];
			for ( int a = 0; a < nAnims; a++) {
				// Two bytes per count only when a 16-bit setting is on and bit 0x80000 is set.
				// With animFrameCountAlways16 alone, one unsigned byte is widened into the short
				// array.
				if (!Settings.animAlwaysShort && !Settings.animShortAllowed || (flags & 0x80000) == 0) {
					if (Settings.animAlwaysShort) {
						this.animModuleCountShorts[a] = (short)(data[offset++] & 0x00FF);
					} else
						this.animBytes[a] = data[offset++];
				} else {
					this.animModuleCountShorts[a] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
				}

				// Start indices are a running sum of anim frame counts, so counts 4 and 6 give
				// starts 0 and 4. Anim a owns entries animFrameStart[a] up to animFrameStart[a] +
				// count - 1.
				if (Settings.computeAnimOffsets) {
					this.animFrameStart[a] = (short)offsetInAF;
					offsetInAF += getAnimModuleCount(a);
				}
				else {
					this.animFrameStart[a] = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
				}
			}
		}
		return offset;
	}


	void load(byte[] data, int startOffset, int textureImageHandleAtlas, int pixelSize, Image fallbackImage)
	{
		try
		{
			if(data == null){
				GameDebug.assertCondition(false,"Cant load sprite, file[] is null");
				return;
			}

			if(Settings.debugSpriteLoading){
				GameDebug.logLine("ASprite.Load("+data.length+" bytes, "+(startOffset)+")..."+this);
			}

			if(!Settings.ignoreCacheLock && cacheLocked ) {
			}

			int offset = startOffset;

			short bs_version = (short)((data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8));
			if(Settings.debugSpriteLoading)GameDebug.logLine("  bs_version = 0x" + Integer.toHexString(bs_version));

			// A wrong version is only reported through the debug assertion; loading goes on from
			// the same offset.
			if (bs_version != 1503) {
				GameDebug.assertCondition(false,"ASprite.Load.Invalid BSprite version !  GLLib supports only (0x" + Integer.toHexString(1503)+")"
						+ "    this sprite version (0x" + Integer.toHexString(bs_version) + ")");
			}

			this.flags = (data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8) + ((data[offset++] & 0x00FF) << 16)
				+ ((data[offset++] & 0x00FF) << 24);
			if(Settings.debugSpriteLoading)GameDebug.logLine("  bs_flags = 0x" + Integer.toHexString(this.flags));

			validateSpriteFlags(this.flags);

			// Four more little-endian flag bytes follow only when bit 0x400000 is set.
			if (Settings.useExtraFlags && (this.flags & 0x400000) != 0){
				this.flags2 = (data[offset++] & 0x00FF) + ((data[offset++] & 0x00FF) << 8) + ((data[offset++] & 0x00FF) << 16)
					+ ((data[offset++] & 0x00FF) << 24);
				if (Settings.debugSpriteLoading) {
					GameDebug.logLine("  bs_extra_flags0 = 0x" + Integer.toHexString(this.flags2));
				}

				validateExtraFlags(this.flags2);
			}

			if (Settings.useAlternateFormat) {
				// Each reader starts at the offset returned by the previous one, so this nesting
				// fixes the section order: modules, frame modules, frames, anim frames, anims.
				offset = readAnims2(readAnimFrames2(readFrames2(readModules3(loadModules(offset, data), data), data), data), data);
			} else {
				offset = readAnims(readAnimFrames(readFrames(readFModules(readModules(offset, data), data), data), data), data);
			}

			// With no modules, both branches return before image data, fallbackImages or the cache
			// array are set up.
			if (moduleCount <= 0) {
				if (Settings.debugSpriteLoading) {
					GameDebug.logLine("WARNING: sprite with num modules = " + moduleCount);
				}
				if (Settings.ignoreCacheLock || !cacheLocked) {
					return;
				} else {
					return;
				}
			}

			if (Settings.loadImageData && (!Settings.checkSpriteFlags || (this.flags & 0x1000000) != 0)) {
				offset = loadSpriteData(offset, data, textureImageHandleAtlas, pixelSize);
			}

			if (Settings.supportSingleImage && (!Settings.checkSpriteFlags || (this.flags & 0x20000000) != 0)) {
				offset = loadSingleImage(offset, data, textureImageHandleAtlas, pixelSize);
			}

			if (Settings.supportRawPixels && (!Settings.checkSpriteFlags || (this.flags & 8) != 0)) {
				loadRawData(offset, data);
			}

			if (Settings.useImageArray) {
				this.fallbackImages = new Image[Settings.imageArraySize];
				this.fallbackImages[0] = fallbackImage;
			}

			this.activeModuleCount = this.paletteCount;
			if (Settings.useCacheData) {
				this.cacheData = new short[Settings.cacheDataSize][];
				this.cacheIndex = -1;
			}

			if (Settings.keepCacheData && !Settings.keepCacheOnLoad) {
				if (Settings.useShortCache) {
					this.frameRectCache = null;
				}
				else {
					this.frameImageIntCache = null;
				}
			}

			// Rectangles skipped in the stream are rebuilt from getBounds, whose right and bottom
			// edges become width and height. In byte form each value keeps only its low eight
			// bits, so a width of 300 is stored as 44 unless bit 0x400 or cacheFlags bit 4 selects
			// shorts.
			if (Settings.useFrameRects && (Settings.alwaysBsSkipFrameRc || (this.flags & 0x1000) != 0)) {
				int totalNumFrames = getAnimTableSize();
				if (totalNumFrames > 0) {
					int offsetInDst=0, numFrames = totalNumFrames;
					// If this bit is not set, we store each bound property as a byte
					if ((this.flags & 0x400) == 0 && (this.cacheFlags & 4) == 0) {
						this.frameExtraBytes = new byte[numFrames << 2];
						for (int i = 0; i < numFrames; i++) {
							getBounds(frameRectScratch, i, 0, 0, 0);
							this.frameExtraBytes[offsetInDst++] = (byte)frameRectScratch[0];
							this.frameExtraBytes[offsetInDst++] = (byte)frameRectScratch[1];
							this.frameExtraBytes[offsetInDst++] = (byte)(frameRectScratch[2] - frameRectScratch[0]);
							this.frameExtraBytes[offsetInDst++] = (byte)(frameRectScratch[3] - frameRectScratch[1]);
						}
					}
					else {
						this.frameRectShorts = new short[numFrames << 2];
						for (int i = 0; i < numFrames; i++) {
							getBounds(frameRectScratch, i, 0, 0, 0);
							this.frameRectShorts[offsetInDst++] = (short)frameRectScratch[0];
							this.frameRectShorts[offsetInDst++] = (short)frameRectScratch[1];
							this.frameRectShorts[offsetInDst++] = (short)(frameRectScratch[2] - frameRectScratch[0]);
							this.frameRectShorts[offsetInDst++] = (short)(frameRectScratch[3] - frameRectScratch[1]);
						}
					}
				}
			}
			else if ((this.cacheFlags & 4) != 0) {
				GameDebug.logLine("SetForceShortFrameRC: You need to enable sprite_alwaysBsSkipFrameRc or export the sprite with BS_SKIP_FRAME_RC sprite flag to use this functionality!");
				setForceShortFrameRC(false);
			}

			if(Settings.debugSpriteLoading){
				GameDebug.logLine("ASprite.Load --- ok!");
			}

			if(!Settings.ignoreCacheLock && cacheLocked ) {
			}
		}
		catch(Exception exc){
			// Any exception from short or corrupt data, such as an out-of-range index, ends up
			// here and is logged and asserted instead of reaching the caller.
			if(Settings.debugSpriteLoading){
				GameDebug.logLine("ASprite.Load()." + exc);
			}
			exc.printStackTrace();
			GameDebug.assertCondition(false, "Asprite.Load. error while loading sprite : " + exc);
		}

		if (scratchInts != null) {
			getRect((int[]) null, 0,0,0,0);
		}
	}

	final void releaseCache() {
		freeCacheData(true);
	}

	void freeCacheData(boolean includeRaw) {
		// With keepCacheData set, nothing is released.
		if (Settings.keepCacheData) return;

		if (Settings.supportSingleImage) {
			if (Settings.trackSpriteMemory) {
				allocatedCount--;
				allocatedBytes -= getPixelData(0).length;
			}

			if (!Settings.checkSpriteFlags || (this.flags & 0x20000000) != 0) {
				this.paletteData = null;
			}
		}

		this.paletteData = null;
		this.frameRectCache = null;
		this.frameImageIntCache = null;

		if (Settings.useDoubleArrayForModuleData) {
			if (includeRaw) {
				if (moduleBlocks != null) {
					for(int i=0; i<moduleBlocks.length;i++){
						moduleBlocks[i] = null;
					}
					moduleBlocks = null;
				}
			}
			else {
				releaseUnmarkedData(true);
			}
		}
		else {
			// Partial release works only with per-module arrays. With the single compressed block,
			// everything is dropped even when includeRaw is false.
			if (!includeRaw)
				GameDebug.assertCondition(false, "FreeCacheData: Param is FALSE, but can't free partial compressed data unless sprite_useDoubleArrayForModuleData is TRUE!");

			compressedModuleData = null;
			if (Settings.useShortModuleOffsets) {
				frameShortsB = null;
			}
			else {
				this.frameInts = null;
			}
		}

		if(Settings.useModuleUsage || Settings.useModuleUsageCache)
			this.moduleUsage = null;

		// Raw pixel caches are dropped only for sprites with bit 8. They are kept if keepRawData
		// is on, or if allowKeepRawData is on and the sprite has cacheFlags bit 1.
		if (Settings.supportRawPixels && (this.flags & 8) != 0 && !Settings.keepRawData && (!Settings.allowKeepRawData || (cacheFlags & 1) == 0)) {
			if (Settings.debugSpriteLoading) {GameDebug.logLine("FreeCacheData: Releasing the RAW data since we should have an image cache.");}

			if (cachedPixels2 != null) {
				for (int i = 0; i < cachedPixels2.length; i++) {
					if (cachedPixels2[i] != null) {
						for (int j = 0; j < cachedPixels2[i].length; j++) {
							cachedPixels2[i][j] = null;
						}
					}

					cachedPixels2[i] = null;
				}
				cachedPixels2 = null;
			}
		}

		if(!Settings.ignoreCacheLock && cacheLocked ) {
		}
	}

	void setCacheIndex(int index) {
		if (Settings.useCacheData) {
			this.cacheIndex = index;
		}
	}

	int getCacheIndex() {
		if (Settings.useCacheData) {
			return this.cacheIndex;
		}
		// -1 matches the value load() sets before any index is assigned.
		return -1;
	}

	final void setFrameMappingData(Sprite[] sprites, byte[] paletteIds, short[] frameOffsets) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.SetFrameMappingData: you should enable sprite_useFrameMapping for using this functionality.");

		if (Settings.useFrameMapping) {
			// The arrays are kept as given, not copied, so later changes by the caller show
			// through.
			this.childSprites = sprites;
			this.frameBytes = paletteIds;
			this.frameMappingFrameOffs = frameOffsets;
		}
	}

	final boolean isFrameMappingEnabled(int frame) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");

		// A negative config id marks a frame as not mapped.
		return Settings.useFrameMapping && frameMappingConfigIds != null && getFrameMappingConfigId(frame) >= 0;
	}

	final int getFrameMappingConfigId(int frame) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigId: you should enable sprite_useFrameMapping for using this functionality.");

		if (frameMappingConfigIds == null)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigId: frame mapping is not enabled for this sprite.");

		// The assertions report misuse, but the array is still indexed, so a bad frame can still
		// throw.
		return Settings.useFrameMapping ? frameMappingConfigIds[frame] : -1;
	}

	final boolean hasFrameMappingSprite(int id) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.IsFrameMappingEnabled: you should enable sprite_useFrameMapping for using this functionality.");

		return Settings.useFrameMapping && getFrameMappingSprite(id) != null;
	}

	final Sprite getFrameMappingSprite(int id) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigSprite: you should enable sprite_useFrameMapping for using this functionality.");

		if (childSprites == null || id >= childSprites.length)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigSprite: frame mapping data is not set or it has not the correct size.");

		return Settings.useFrameMapping ? childSprites[id] : null;
	}

	final int getFrameMappingPaletteId(int id) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigPaletteId: you should enable sprite_useFrameMapping for using this functionality.");

		if (frameBytes == null || id >= frameBytes.length)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigPaletteId: frame mapping data is not set or it has not the correct size.");

		// Palette ids are stored as bytes and masked to 0 to 255.
		return Settings.useFrameMapping ? (frameBytes[id] & 0xff) : 0;
	}

	   final int getFrameMappingFrameOff(int id) {
		if (!Settings.useFrameMapping)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigFrameOff: you should enable sprite_useFrameMapping for using this functionality.");

		if (frameMappingFrameOffs == null || id >= frameMappingFrameOffs.length)
			GameDebug.assertCondition(false, "ASprite.GetFrameMappingConfigFrameOff: frame mapping data is not set or it has not the correct size.");

		return Settings.useFrameMapping ? frameMappingFrameOffs[id] : 0;
	}

	final int getModuleType(int animId, int moduleId) {
		if (Settings.packedData) {
			// Entry index times five plus the field position. Anim start 4 and module 2 give entry
			// 6, byte 31.
			return animFrameQuadData[(animFrameStart[animId] + moduleId) * 5 + 1] & 255;
		}
		else {
			return animFrameByteA[animFrameStart[animId] + moduleId] & 255;
		}
	}

	// Lower four bits of the anim frame's extra byte
	final int getModuleExtra(int animId, int moduleId) {
		if (Settings.packedData) {
			return animFrameQuadData[(animFrameStart[animId] + moduleId) * 5 + 4] & 0x0F;
		}
		return animFrameExtraBytes[animFrameStart[animId] + moduleId] & 0x0F;
	}

	final int getAnimModuleCount(int animId) {
		if (Settings.animAlwaysShort || (Settings.animShortAllowed && (this.flags & 0x80000) != 0)) {
			// The short form is returned unmasked; the byte form is masked to 0 to 255.
			return animModuleCountShorts[animId];
		} else {
			return animBytes[animId]& 0xFF;
		}
	}

	final int getFrameModuleCount(int frameId) {
		if (Settings.animTableAlwaysShort || (Settings.animTableShortAllowed && (this.flags & 0x800) != 0)) {
			return animTableWide[frameId];
		}
		else {
			return animTable[frameId]& 0xFF;
		}
	}

	final int getAlphaValue(int moduleId) {
		if (Settings.useModuleAlpha && alphaData != null) {
			return alphaData[moduleId];
		}

		return 0;
	}

	/*------------------------------------------------module data getters-----------------------------------------*/
	final int getModuleX(int index) {
		// Module positions are unsigned: 0 to 65535 in 16-bit form, 0 to 255 in byte form.
		return Settings.moduleWHShort ? moduleLeft[index]&0xFFFF : (byteAltValues[index]& 0xFF);
	}

	final int getModuleY(int index) {
		return Settings.moduleWHShort ? moduleTop[index]&0xFFFF : (byteGlyphWidths[index]& 0xFF);
	}

	final int getModuleOffsetX(int index) {
		if (Settings.allow16BitAnimFrameOffsets && (this.flags & 0x40000) != 0)
			return animFrameShortsA[index];

		// Anim frame offsets stay signed, -128 to 127 in byte form, so they can be negative.
		return animFrameByteB[index];
	}

	final int getAnimModuleOffsetX(int anim, int moduleId) {
		if (Settings.packedData) {
			int index = (animFrameStart[anim] + moduleId) * 5;
			return animFrameQuadData[index + 2];
		}
		else {
			return getModuleOffsetX(animFrameStart[anim] +  moduleId);
		}
	}

	final int getModuleOffsetY(int index) {
		if (Settings.allow16BitAnimFrameOffsets && (this.flags & 0x40000) != 0)
			return animFrameShortsB[index];

		return animFrameByteC[index];
	}

	final int getAnimModuleOffsetY(int anim, int moduleId) {
		if (Settings.packedData) {
			int index = (animFrameStart[anim] + moduleId) * 5;
			return animFrameQuadData[index + 3];
		}
		else {
			return getModuleOffsetY(animFrameStart[anim] + moduleId);
		}
	}

	/*------------------------------------------------module data end-----------------------------------------*/
	/*------------------------------------------------module pivot data start-----------------------------------------*/
	final int getPivotX(int index) {
		// The pivot width follows bit 0x400, the same bit that selects short frame rectangles and
		// short frame data.
		if (Settings.useFMOffShort || (Settings.allowFMOffShort && (this.flags & 0x400) != 0))
			return fModuleXShort[index];
		return fModuleXByte[index];

	}

	final int getPivotY(int index) {
		if (Settings.useFMOffShort || (Settings.allowFMOffShort && (this.flags & 0x400) != 0))
			return fModuleYShort[index];
		return fModuleYByte[index];
	}

	/*------------------------------------------------module pivot data end-----------------------------------------*/
	/*------------------------------------------------frame Data getters-----------------------------------------*/

	int getFrameWidth(int frame){
		if(Settings.useFrameRects){
			// This test must match the one used when the array was filled. Byte form stores (x, y,
			// w, h) per frame, so frame 3's width is at index 14 and reads as 0 to 255.
			if((this.flags & 0x400) == 0 && (cacheFlags & 4) == 0)
				// (x1,y1,w,h)
				return this.frameExtraBytes[(frame<<2)+2]&0xFF;
			else
				return this.frameRectShorts[(frame<<2)+2]&0xFFFF;
		}
		else{
			// Results pass through the static frameRectScratch, shared by every sprite, so they
			// must be read before any other call that uses it.
			this.getBounds(frameRectScratch, frame, 0,0,0);
			return frameRectScratch[2] - frameRectScratch[0];
		}
	}

	int getFrameHeight(int frame){
		if(Settings.useFrameRects){
			if((this.flags & 0x400) == 0 && (cacheFlags & 4) == 0)
				// (x1,y1,w,h)
				return this.frameExtraBytes[(frame<<2)+3]&0xFF;
			else
				return this.frameRectShorts[(frame<<2)+3]&0xFFFF;
		}
		else{
			this.getBounds(frameRectScratch, frame, 0,0,0);
			return frameRectScratch[3] - frameRectScratch[1];
		}
	}

	/**
	 * Left and top are returned signed, -128 to 127 in byte form, unlike width and height, which
	 * are masked.
	 */
	int getFrameRectLeft(int frame){
		if(Settings.useFrameRects){
			if((this.flags & 0x400) == 0 && (cacheFlags & 4) == 0)
				return this.frameExtraBytes[(frame<<2)+0];
			else
				return this.frameRectShorts[(frame<<2)+0];
		}
		else{
			this.getBounds(frameRectScratch, frame, 0,0,0);
			return frameRectScratch[0];
		}
	}

	int getFrameRectTop(int frame){
		if(Settings.useFrameRects){
			if((this.flags & 0x400) == 0 && (cacheFlags & 4) == 0)
				return this.frameExtraBytes[(frame<<2)+1];
			else
				return this.frameRectShorts[(frame<<2)+1];
		}
		else{
			this.getBounds(frameRectScratch, frame, 0,0,0);
			return frameRectScratch[1];
		}
	}

   static int baseOffset;
   /**
    * Color count for each palette offset.
    */
   int[] colorCounts;
   static int[] scratchBuffer;
   static int staticCountB;
   static int screenSize;
   static int screenWidth;
   static int screenHeight;
   static int customGraphicsFlags;
   /** Clip rectangle (x, y, width, height) of the pixel-array target; GameLoopBase.setClipRect sets it. */
   static int pixelClipX;
   static int pixelClipY;
   static int pixelClipWidth;
   static int pixelClipHeight;
   byte[] extraData;
   static int boundsMinX;
   static int boundsMinY;
   static int boundsMaxX;
   static int boundsMaxY;

   int getMarkerType(int frame, int fmodule) {
      int moduleId;
      int index;
      int typeFlags;
      if(Settings.packedData) {
         // Packed fmodules take four bytes each: id, x, y and flags. The shift applies to the
         // whole sum, so offset 10 and fmodule 2 give bytes 48 to 51.
         index = (this.frameModuleOffsets[frame] + fmodule << 2) + 3;
         typeFlags = this.charModuleData[index] & 255;
         moduleId = this.charModuleData[index - 3] & 255;
      } else {
         index = this.frameModuleOffsets[frame] + fmodule;
         typeFlags = this.fModuleType[index] & 255;
         // Ids are bytes unless short ids are switched on, either always or for this sprite
         // through flag bit 1048576.
         moduleId = !Settings.fmoduleIndexAlwaysShort && (!Settings.fmoduleIndexShortAllowed || (this.flags & 1048576) == 0)?this.charModuleTable[index] & 255:this.charModuleShortTable[index];
      }

      // the top two bits of the flags byte extend the byte id to ten bits
      if(Settings.spriteFModuleExtendedIds && !Settings.fmoduleIndexAlwaysShort && (!Settings.fmoduleIndexShortAllowed || (this.flags & 1048576) == 0)) {
         // Flags 0xC0 with byte id 0x12 give id 0x312, which is 786.
         moduleId |= (typeFlags & 192) << 2;
      }

      return moduleId;
   }

   int getMarkerFlags(int frame, int fmodule) {
      if(Settings.packedData) {
         int index = (this.frameModuleOffsets[frame] + fmodule << 2) + 3;
         return this.charModuleData[index] & 255;
      } else {
         return this.fModuleType[this.frameModuleOffsets[frame] + fmodule] & 255;
      }
   }

   final int getMarkerX(int frame, int fmodule) {
      if(Settings.packedData) {
         int index = (this.frameModuleOffsets[frame] + fmodule << 2) + 1;
         // Packed offsets are signed bytes, from -128 to 127.
         return this.charModuleData[index];
      } else {
         return this.getPivotX(this.frameModuleOffsets[frame] + fmodule);
      }
   }

   final int getMarkerY(int frame, int fmodule) {
      if(Settings.packedData) {
         int index = (this.frameModuleOffsets[frame] + fmodule << 2) + 2;
         return this.charModuleData[index];
      } else {
         return this.getPivotY(this.frameModuleOffsets[frame] + fmodule);
      }
   }

   int getFrameIndex(int anim, int aframe) {
      int frameId;
      if(Settings.packedData) {
         // Packed aframes take five bytes each. The frame id is at 0, the x and y offsets at 2 and
         // 3, and the flags at 4. The low four flag bits are the transform, and the top two extend
         // the id.
         int index = (this.animFrameStart[anim] + aframe) * 5;
         frameId = this.animFrameQuadData[index] & 255;
         if(Settings.spriteAFrameExtendedIds) {
            frameId |= (this.animFrameQuadData[index + 4] & 192) << 2;
         }
      } else {
         int index = this.animFrameStart[anim] + aframe;
         // Ids are bytes unless short ids are switched on, either always or for this sprite
         // through flag bit 2097152.
         frameId = !Settings.animFrameAlwaysShort && (!Settings.animFrameShortAllowed || (this.flags & 2097152) == 0)?this.animFrameBytes[index] & 255:this.animFrameIdShorts[index];
         if(Settings.spriteAFrameExtendedIds && !Settings.animFrameAlwaysShort && (!Settings.animFrameShortAllowed || (this.flags & 2097152) == 0)) {
            frameId |= (this.animFrameExtraBytes[index] & 192) << 2;
         }
      }

      return frameId;
   }

   void getAFrameBounds(int[] rect, int anim, int aframe, int x, int y, int flipFlags) {
      Graphics graphics = null;
      // If the pass records no area, rect keeps these start values, with each min above its max.
      boundsMinX = Integer.MAX_VALUE;
      boundsMinY = Integer.MAX_VALUE;
      boundsMaxX = Integer.MIN_VALUE;
      boundsMaxY = Integer.MIN_VALUE;
      // a paint pass in bounds mode only accumulates the covered area
      boundsMode = 1;
      // The bounds are static fields, so they must be read before the next bounds pass overwrites
      // them.
      this.paintAFrame(graphics, anim, aframe, x, y, flipFlags);
      boundsMode = 0;
      rect[0] = boundsMinX;
      rect[1] = boundsMinY;
      rect[2] = boundsMaxX;
      rect[3] = boundsMaxY;
   }

   final void getBounds(int[] rect, int frame, int x, int y, int flipFlags) {
      this.getBounds(rect, frame, x, y, flipFlags, false);
   }

   final void getBounds(int[] rect, int frame, int x, int y, int flipFlags, boolean screenSpace) {
      this.getBoundsRotated(rect, frame, x, y, flipFlags, screenSpace, true);
   }

   void getBoundsRotated(int[] rect, int frame, int x, int y, int flipFlags, boolean screenSpace, boolean measure) {
      // getBounds always passes measure as true, so the precomputed rectangle is used only when a
      // caller passes false.
      if(Settings.usePrecomputedFrameRect && !measure) {
         int left = this.getFrameRectLeft(frame);
         int top = this.getFrameRectTop(frame);
         int width = this.getFrameWidth(frame);
         int height = this.getFrameHeight(frame);
         if((flipFlags & 1) != 0) {
            // This mirrors the rectangle around the origin. Left -3 with width 10 covers -3 to 7,
            // which becomes -7 to 3.
            left = -left - width;
         }

         if((flipFlags & 2) != 0) {
            top = -top - height;
         }

         if((flipFlags & 4) != 0) {
            // A quarter turn maps (x, y) to (-y, x). Left 2, top 1, width 4 and height 6 become
            // left -7, top 2, width 6 and height 4.
            int oldLeft = left;
            left = -top - height;
            top = oldLeft;
            int oldWidth = width;
            width = height;
            height = oldWidth;
         }

         boundsMinX = x + left;
         boundsMinY = y + top;
         boundsMaxX = boundsMinX + width;
         boundsMaxY = boundsMinY + height;
      } else {
         Graphics graphics = null;
         boundsMinX = Integer.MAX_VALUE;
         boundsMinY = Integer.MAX_VALUE;
         boundsMaxX = Integer.MIN_VALUE;
         boundsMaxY = Integer.MIN_VALUE;
         boundsMode = 1;
         this.drawFrame(graphics, frame, x, y, flipFlags);
         boundsMode = 0;
      }

      // on a rotated screen the rectangle is turned into screen coordinates
      if(Settings.useRotatedCoordinates && screenSpace) {
         rect[0] = boundsMinY;
         // With a screen height of 320, x from 10 to 50 becomes y from 270 to 310, so max and min
         // trade places.
         rect[1] = GameLoopBase.getScreenHeight() - boundsMaxX;
         rect[2] = boundsMaxY;
         rect[3] = GameLoopBase.getScreenHeight() - boundsMinX;
      } else {
         rect[0] = boundsMinX;
         rect[1] = boundsMinY;
         rect[2] = boundsMaxX;
         rect[3] = boundsMaxY;
      }

   }

   void getRect(int[] rect, int index, int x, int y, int flipFlags) {
      rect[0] = x;
      rect[1] = y;
      rect[2] = x;
      rect[3] = y;
      // Rotation flag 4 swaps width and height.
      if((flipFlags & 4) == 0) {
         rect[2] += this.getModuleX(index);
         rect[3] += this.getModuleY(index);
      } else {
         rect[2] += this.getModuleY(index);
         rect[3] += this.getModuleX(index);
      }

   }

   int getExtraByte(int index) {
      // Without extra data every index reads 0. Values are signed bytes.
      return this.extraData == null?0:this.extraData[index];
   }

   int getPaletteEntry(int set, int palette, int color) {
      return Settings.useShortPalettes?((short[])this.getPalette(0, palette))[color]:((int[])this.getPalette(0, palette))[color];
   }

   Object getPalette(int set, int palette) {
      // Null is returned for an index outside the allocated palettes or for a slot that is not
      // loaded.
      if(palette >= 0 && palette < this.paletteCount) {
         if(Settings.spriteLazyPalettes && (!Settings.spriteLazyPalettesOptional || (this.flags & 536870912) != 0)) {
            return this.createPaletteFromRaw(palette);
         }

         if(Settings.useShortPalettes) {
            if(this.frameRectCache != null && palette < this.frameRectCache[set].length) {
               return this.frameRectCache[set][palette];
            }
         } else if(this.frameImageIntCache != null && palette < this.frameImageIntCache[set].length) {
            return this.frameImageIntCache[set][palette];
         }
      }

      return null;
   }

   int getAnimCount() {
      if(!Settings.animAlwaysShort && (!Settings.animShortAllowed || (this.flags & 524288) == 0)) {
         // A table that is not loaded counts as 0.
         return this.animBytes == null?0:this.animBytes.length;
      } else {
         return this.animModuleCountShorts == null?0:this.animModuleCountShorts.length;
      }
   }

   int getAnimTableSize() {
      if(!Settings.animTableAlwaysShort && (!Settings.animTableShortAllowed || (this.flags & 2048) == 0)) {
         // A table that is not loaded counts as 0.
         return this.animTable == null?0:this.animTable.length;
      } else {
         return this.animTableWide == null?0:this.animTableWide.length;
      }
   }

   /**
    * True only when the pixel data for index is loaded. In block mode that means its block;
    * otherwise both the offset table and the compressed data must be present.
    */
   boolean hasPalette(int index) {
      if(Settings.spriteModuleBlocks) {
         if(this.moduleBlocks == null) {
            return false;
         }

         if(this.moduleBlocks[index] == null) {
            return false;
         }
      } else {
         if(Settings.spriteShortModuleOffsets) {
            if(this.frameShortsB == null) {
               return false;
            }
         } else if(this.frameInts == null) {
            return false;
         }

         if(this.compressedModuleData == null) {
            return false;
         }
      }

      return true;
   }

   byte[] getPixelData(int index) {
      if(Settings.spriteModuleBlocks) {
         return this.moduleBlocks == null?null:this.moduleBlocks[index];
      } else {
         return this.compressedModuleData;
      }
   }

   int getPaletteIndex(int index, int extra) {
      if(Settings.spriteModuleBlocks) {
         return 0;
      } else if(Settings.spriteShortModuleOffsets) {
         // Offsets are read unsigned, up to 65535. A return of -1 means the table is not loaded.
         return this.frameShortsB != null?this.frameShortsB[index] & 0xffff:-1;
      } else {
         return this.frameInts != null?this.frameInts[index]:-1;
      }
   }

   int countFrameMarkers(int frame, int markerType) {
      if(Settings.spriteUseFrameMarkers) {
         if(!Settings.disableModuleTypeMarker) {
            int moduleCount = this.getFrameModuleCount(frame);
            int count = 0;

            for(int fmodule = 0; fmodule < moduleCount; ++fmodule) {
               // Fmodules with flag bit 16 are left out. A markerType of -1 counts every marker.
               int moduleId = this.getMarkerType(frame, fmodule);
               // module type 5 is a marker
               if((this.getMarkerFlags(frame, fmodule) & 16) == 0 && this.getAlphaValue(moduleId) == 5 && (markerType == -1 || markerType == this.markerTypeOrNone(moduleId))) {
                  ++count;
               }
            }

            return count;
         }

         GameDebug.assertCondition(false, "GetNumFrameMarkers: can't set sprite_disableModuleType_Marker if you want to use this functionality");
      }

      return 0;
   }

   final int[] getFrameMarkers(int frame) {
      return this.getFrameMarkers(frame, (int[])null, 0, -1);
   }

   int[] getFrameMarkers(int frame, int[] markers, int mode, int markerType) {
      if(Settings.spriteUseFrameMarkers && !Settings.disableModuleTypeMarker) {
         int count = this.countFrameMarkers(frame, markerType);
         if(count > 0) {
            int pos = 0;
            int[] result = markers;
            // two ints per marker, four in modes 1 and 3, plus a leading count in modes 2 and 3
            int size = (count << 1 + (mode & 1)) + (mode > 1?1:0);
            // Three markers in mode 3 need 3 << 2 plus 1, so 13 ints. The caller's array is reused
            // only when it is large enough, so callers must keep the returned array.
            if(result == null || result.length < size) {
               result = new int[size];
            }

            int moduleCount = this.getFrameModuleCount(frame);
            if(mode > 1) {
               // Once the count is written at the front, modes 2 and 3 work as modes 0 and 1.
               mode -= 2;
               result[pos] = count;
               ++pos;
            }

            for(int fmodule = 0; fmodule < moduleCount; ++fmodule) {
               int moduleId = this.getMarkerType(frame, fmodule);
               if((this.getMarkerFlags(frame, fmodule) & 16) == 0 && this.getAlphaValue(moduleId) == 5 && (markerType == -1 || markerType == this.markerTypeOrNone(moduleId))) {
                  result[pos] = this.getMarkerX(frame, fmodule);
                  result[pos + 1] = this.getMarkerY(frame, fmodule);
                  if(mode == 0) {
                     pos += 2;
                  } else {
                     result[pos + 2] = this.markerTypeOrNone(moduleId);
                     result[pos + 3] = fmodule;
                     pos += 4;
                  }
               }
            }

            return result;
         }

         return null;
      } else if(markers == null) {
         return null;
      } else {
         // Without marker support, each fmodule whose id equals markerType adds an x, y pair to
         // the caller's array until the array is full. Slots past the last match keep their old
         // values, and no match gives null.
         int[] result = markers;
         int pos = 0;
         int moduleCount = this.getFrameModuleCount(frame);
         int length = markers.length;
         int found = 0;

         for(int fmodule = 0; fmodule < moduleCount && pos < length; ++fmodule) {
            if(markerType == this.getMarkerType(frame, fmodule)) {
               result[pos] = this.getMarkerX(frame, fmodule);
               result[pos + 1] = this.getMarkerY(frame, fmodule);
               pos += 2;
               ++found;
            }
         }

         if(found == 0) {
            return null;
         }

         return result;
      }
   }

   final int markerTypeOrNone(int moduleId) {
      return Settings.spriteUseFrameMarkers?moduleId:-1;
   }

   int[] getAFrameMarkers(int anim, int aframe, int[] markers, int mode, int markerType) {
      if(anim < 0) {
         GameDebug.assertCondition(false, "GetAFrameMarkers.anim out of range");
      }

      if(anim >= this.getAnimCount()) {
         GameDebug.assertCondition(false, "GetAFrameMarkers.anim out of range");
      }

      if(aframe < 0) {
         GameDebug.assertCondition(false, "GetAFrameMarkers.aframe out of range");
      }

      if(aframe >= this.getAnimModuleCount(anim)) {
         GameDebug.assertCondition(false, "GetAFrameMarkers.aframe out of range");
      }

      int frame = this.getFrameIndex(anim, aframe);
      int[] result = this.getFrameMarkers(frame, markers, mode, markerType);
      if(result != null) {
         // In modes 2 and 3 the count is already in the first slot. The other modes count the
         // markers again.
         int count = mode != 2 && mode != 3?this.countFrameMarkers(frame, markerType):result[0];
         int aframeFlags = this.getModuleExtra(anim, aframe);
         int offsetX = this.getAnimModuleOffsetX(anim, aframe);
         int offsetY = this.getAnimModuleOffsetY(anim, aframe);
         if((aframeFlags & 4) != 0) {
            // Rotation in the aframe is not applied to the markers.
            GameDebug.assertCondition(false, "GetAFrameMarkers.function does not support rotation in aframe, please request this be added!");
         }

         int pos = mode == 2 || mode == 3?1:0;
         int stride = mode == 0 || mode == 2?2:4;

         for(int marker = 0; marker < count; pos += stride) {
            result[pos + 0] += offsetX;
            result[pos + 1] += offsetY;
            // After the offset is added, a flip mirrors the marker about that offset. With offset
            // 5 and marker x 3, the sum is 8, and -8 + 10 gives 2.
            if((aframeFlags & 1) != 0) {
               result[pos + 0] *= -1;
               result[pos + 0] += offsetX << 1;
            }

            if((aframeFlags & 2) != 0) {
               result[pos + 1] *= -1;
               result[pos + 1] += offsetY << 1;
            }

            ++marker;
         }
      }

      return result;
   }

   final int getFrameRectIndex(int index) {
      return this.colorCounts[index];
   }

   void setForceShortFrameRC(boolean force) {
      if(Settings.usePrecomputedFrameRect) {
         // The value 4 in cacheFlags holds this setting.
         if(force) {
            this.cacheFlags |= 4;
         } else {
            this.cacheFlags &= ~4;
         }
      } else {
         GameDebug.logWarning("SetForceShortFrameRC: You need to enable sprite_usePrecomputedFrameRect to use this functionality!");
      }

   }

   void setPalette(int set, int palette, int[] colors) {
      if(Settings.spriteLazyPalettes && (!Settings.spriteLazyPalettesOptional || (this.flags & 536870912) != 0)) {
         if(palette >= this.paletteCount) {
            GameDebug.assertCondition(false, "SetPalette: new palette slot has not been allocated yet. Use AllocateExtraPalette");
         }

         this.writeIntModule(palette, colors);
      } else {
         if(this.frameImageIntCache == null) {
            GameDebug.assertCondition(false, "SetPalette: Palette Array has not been initialized!");
         }

         if(palette < 0) {
            GameDebug.assertCondition(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         if(palette >= this.frameImageIntCache[set].length) {
            GameDebug.assertCondition(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         // The array itself is stored, so later changes the caller makes to it show in the
         // palette.
         this.frameImageIntCache[set][palette] = colors;
      }

   }

   void setPalette(int set, int palette, short[] colors) {
      if(Settings.spriteLazyPalettes && (!Settings.spriteLazyPalettesOptional || (this.flags & 536870912) != 0)) {
         if(palette >= this.paletteCount) {
            GameDebug.assertCondition(false, "SetPalette: new palette slot has not been allocated yet. Use AllocateExtraPalette");
         }

         this.writeShortModule(palette, colors);
      } else {
         if(this.frameRectCache == null) {
            GameDebug.assertCondition(false, "SetPalette: Palette Array has not been initialized!");
         }

         if(palette < 0) {
            GameDebug.assertCondition(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         if(palette >= this.frameRectCache[set].length) {
            GameDebug.assertCondition(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         // As with the int version, the array is stored, not copied.
         this.frameRectCache[set][palette] = colors;
      }

   }

   static final void setGraphics(int[] buffer, int width, int height) {
      setGraphicsBuffer(buffer, width, height, 2);
   }

   static void setGraphicsBuffer(int[] buffer, int width, int height, int format) {
      if(Settings.allowPixelArrayGraphics) {
         // The buffer must hold at least width times height pixels.
         if(buffer != null && buffer.length < width * height) {
            GameDebug.assertCondition(false, "SetGraphics: buffer size does not supported passed in dimensions!");
         }

         // without a buffer the screen size is used
         if(buffer == null) {
            width = GameLoopBase.getScreenWidth();
            height = GameLoopBase.getScreenHeight();
         }

         scratchBuffer = buffer;
         staticCountB = width;
         screenSize = height;
         pixelFormat = format;
         // On a rotated screen the logical width and height are swapped.
         if(Settings.useRotatedCoordinates) {
            screenWidth = screenSize;
            screenHeight = staticCountB;
         } else {
            screenWidth = staticCountB;
            screenHeight = screenSize;
         }

         DrawUtil.setClip(0, 0, width, height);
      } else {
         GameDebug.logWarning("SetGraphics: Trying to set a custom pixel graphics context but sprite_allowPixelArrayGraphics is not enabled!!");
      }

   }

   final void paintAFrame(Graphics graphics, int anim, int aframe, int x, int y, int flipFlags) {
      this.paintAFrame(graphics, anim, aframe, x, y, flipFlags, 0, 0);
   }

   void paintAFrame(Graphics graphics, int anim, int aframe, int x, int y, int flipFlags, int offsetX, int offsetY) {
      if(Settings.spriteAbsoluteAFrameOffsets) {
         int index = this.animFrameStart[anim] + aframe;
         int frameId;
         if(!Settings.animFrameAlwaysShort && (!Settings.animFrameShortAllowed || (this.flags & 2097152) == 0)) {
            if(Settings.packedData) {
               frameId = this.animFrameQuadData[index * 5] & 255;
               if(Settings.spriteAFrameExtendedIds) {
                  frameId |= (this.animFrameQuadData[index * 5 + 4] & 192) << 2;
               }
            } else {
               frameId = this.animFrameBytes[index] & 255;
            }
         } else {
            frameId = this.animFrameIdShorts[index];
         }

         if(Settings.spriteAFrameExtendedIds && !Settings.animFrameAlwaysShort && (!Settings.animFrameShortAllowed || (this.flags & 2097152) == 0)) {
            frameId |= (this.animFrameExtraBytes[index] & 192) << 2;
         }

         int frameOffsetX;
         int frameOffsetY;
         int frameFlags;
         if(Settings.packedData) {
            frameOffsetX = this.getAnimModuleOffsetX(anim, aframe);
            frameOffsetY = this.getAnimModuleOffsetY(anim, aframe);
            frameFlags = this.animFrameQuadData[index * 5 + 4] & 255;
         } else {
            frameOffsetX = this.getModuleOffsetX(index);
            frameOffsetY = this.getModuleOffsetY(index);
            frameFlags = this.animFrameExtraBytes[index] & 15;
         }

         // combine the aframe's own transform with the requested one
         if((flipFlags & 1) != 0) {
            // Only the low three bits are looked up in the table, and the higher bits pass
            // through. Both flips are combined before the rotation.
            frameFlags = flipXTable[frameFlags & 7] | frameFlags & ~7;
            frameOffsetX = -frameOffsetX;
         }

         if((flipFlags & 2) != 0) {
            frameFlags = flipYTable[frameFlags & 7] | frameFlags & ~7;
            frameOffsetY = -frameOffsetY;
         }

         if((flipFlags & 4) != 0) {
            frameFlags = rotateTable[frameFlags & 7] | frameFlags & ~7;
            // This is the same quarter turn as in the bounds, so an offset of (3, 5) becomes (-5,
            // 3).
            int oldOffsetX = frameOffsetX;
            frameOffsetX = -frameOffsetY;
            frameOffsetY = oldOffsetX;
         }

         // scale the offsets in percent while a scaling effect is active
         if(Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13)) {
            int scaleX = PfxEffects.getSlotValueC();
            int scaleY = PfxEffects.getSlotValueA();
            // The offsets scale in percent, so 150 turns 10 into 15. Integer division truncates
            // toward zero, so -7 becomes -10.
            frameOffsetX = scaleX * frameOffsetX / 100;
            frameOffsetY = scaleY * frameOffsetY / 100;
         } else if(Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17)) {
            int scaleX = PfxEffects.getSlotValueD();
            int scaleY = PfxEffects.getSlotValueB();
            frameOffsetX = scaleX * frameOffsetX / 100;
            frameOffsetY = scaleY * frameOffsetY / 100;
         }

         this.drawFrame(graphics, frameId, x + frameOffsetX, y + frameOffsetY, frameFlags, offsetX, offsetY);
      } else if(Settings.packedData) {
         int index = (this.animFrameStart[anim] + aframe) * 5;
         int frameId = this.animFrameQuadData[index] & 255;
         if(Settings.spriteAFrameExtendedIds) {
            frameId |= (this.animFrameQuadData[index + 4] & 192) << 2;
         }

         int drawOffsetX;
         int drawOffsetY;
         // The aframe offset is subtracted into drawOffsetX, which is then subtracted from x. An
         // offset of 4 draws at x + 4, or at x - 4 when the horizontal flip is on.
         if(Settings.spriteFlipOffsetsDisabled || !Settings.spriteFlipOffsets) {
            drawOffsetX = offsetX - this.animFrameQuadData[index + 2];
            drawOffsetY = offsetY - this.animFrameQuadData[index + 3];
         } else {
            if((flipFlags & 1) != 0) {
               drawOffsetX = offsetX + this.animFrameQuadData[index + 2];
            } else {
               drawOffsetX = offsetX - this.animFrameQuadData[index + 2];
            }

            if((flipFlags & 2) != 0) {
               drawOffsetY = offsetY + this.animFrameQuadData[index + 3];
            } else {
               drawOffsetY = offsetY - this.animFrameQuadData[index + 3];
            }
         }

         // The mask binds before the XOR, so only the aframe's low four flag bits are toggled into
         // the caller's flags, and two horizontal flips cancel out. drawOffsetX and drawOffsetY
         // are passed on as the running total.
         this.drawFrame(graphics, frameId, x - drawOffsetX, y - drawOffsetY, flipFlags ^ this.animFrameQuadData[index + 4] & 15, drawOffsetX, drawOffsetY);
      } else {
         int index = this.animFrameStart[anim] + aframe;
         int frameId;
         if(!Settings.animFrameAlwaysShort && (!Settings.animFrameShortAllowed || (this.flags & 2097152) == 0)) {
            frameId = this.animFrameBytes[index] & 255;
         } else {
            frameId = this.animFrameIdShorts[index];
         }

         if(Settings.spriteAFrameExtendedIds && !Settings.animFrameAlwaysShort && (!Settings.animFrameShortAllowed || (this.flags & 2097152) == 0)) {
            frameId |= (this.animFrameExtraBytes[index] & 192) << 2;
         }

         int drawOffsetX;
         int drawOffsetY;
         if(Settings.spriteFlipOffsetsDisabled || !Settings.spriteFlipOffsets) {
            drawOffsetX = offsetX - this.getModuleOffsetX(index);
            drawOffsetY = offsetY - this.getModuleOffsetY(index);
         } else {
            if((flipFlags & 1) != 0) {
               drawOffsetX = offsetX + this.getModuleOffsetX(index);
            } else {
               drawOffsetX = offsetX - this.getModuleOffsetX(index);
            }

            if((flipFlags & 2) != 0) {
               drawOffsetY = offsetY + this.getModuleOffsetY(index);
            } else {
               drawOffsetY = offsetY - this.getModuleOffsetY(index);
            }
         }

         this.drawFrame(graphics, frameId, x - drawOffsetX, y - drawOffsetY, flipFlags ^ this.animFrameExtraBytes[index] & 15, drawOffsetX, drawOffsetY);
      }

   }

   final void drawFrame(Graphics graphics, int frame, int x, int y, int flipFlags) {
      this.drawFrame(graphics, frame, x, y, flipFlags, 0, 0);
   }

   final void drawFrame(Graphics graphics, int frame, int x, int y, int flipFlags, int offsetX, int offsetY) {
      if(Settings.useFrameMapping && this.isFrameMappingEnabled(frame)) {
         // the frame is drawn from another sprite
         int config = this.getFrameMappingConfigId(frame);
         if(this.hasFrameMappingSprite(config)) {
            Sprite mapped = this.getFrameMappingSprite(config);
            int paletteId = this.getFrameMappingPaletteId(config);
            int frameOffset = this.getFrameMappingFrameOff(config);
            // This also changes the mapped sprite's current palette for its later draws. When the
            // config has no sprite, nothing is drawn.
            mapped.selectPalette(paletteId);
            // The frame number is shifted by the config's offset inside the other sprite.
            mapped.drawFrame(graphics, frame + frameOffset, x, y, flipFlags, offsetX, offsetY);
         }
      } else if(Settings.customFrameRenderer && customGraphicsFlags != 0 && boundsMode == 0) {
         // Bounds passes skip the custom renderer and go to renderFrame. The renderer gets the low
         // 16 bits of the flags, and bit 20 as a boolean.
         FrameRenderer.render(customGraphicsFlags & 0xffff, this, frame, x, y, flipFlags, offsetX, offsetY, (customGraphicsFlags & 1048576) != 0);
      } else {
         this.paintFrame(graphics, frame, x, y, flipFlags, offsetX, offsetY);
      }
   }
	// Painting mode; culling and frame caching only apply in mode 0
	static int renderMode;
	boolean hasAlpha;
	boolean hasPalette;
	byte[][] paletteIndexFrames;
	// Output buffer for the rotation helpers
	static int[] pointScratch;
	// Bits of the mask modules that let the following modules be painted
	static int moduleMaskBits;
	static int profileMarker;
	boolean opaque;
	int blendColor = -1;
	// Module tracking state
	static boolean trackPending;
	static int trackedModule;
	static boolean trackedVisible;
	static int lastTrackedModule;
	static int lastTrackedX;
	static int lastTrackedY;
	static boolean lastTrackedVisible;

	void paintFrame(Graphics graphics, int frame, int x, int y, int transform, int userParam1, int userParam2)
	{
		if (Settings.useFrameCulling && renderMode == 0)
		{
			int left = x + getFrameRectLeft(frame);
			int top = y + getFrameRectTop(frame);
			int clipX = GameLoopBase.getClipX(graphics);
			int clipY = GameLoopBase.getClipY(graphics);
			if (!GameDebug.rectsIntersect(left, top, left + getFrameWidth(frame) - 1, top + getFrameHeight(frame) - 1, clipX, clipY, clipX + GameLoopBase.getClipWidth(graphics) - 1, clipY + GameLoopBase.getClipHeight(graphics) - 1))
			{
				return;
			}
		}
		// Stays -1 when the cached frame was painted, so the per-module loop below is skipped. Any
		// count from getFModuleCount means falling back to painting each module.
		int fmoduleCount = -1;
		if (Settings.useFrameCache && renderMode == 0 && isFrameCached(frame, currentPalette))
		{
			if (Settings.useModuleMasking && (cacheFlags & 2) != 0)
			{
				GameDebug.logLine("PaintFrame: Frame is cached but because module masking is enabled it is not being used!");
				fmoduleCount = getFrameModuleCount(frame);
			}
			else if (!paintCachedFrame(graphics, frame, x, y, transform))
			{
				fmoduleCount = getFrameModuleCount(frame);
			}
		}
		else
		{
			fmoduleCount = getFrameModuleCount(frame);
		}
		if (fmoduleCount > 0)
		{
			if (GameLoopBase.profilingEnabled)
			{
				profileMarker = 268435455;
			}
			if (Settings.useModuleMasking && (cacheFlags & 2) != 0)
			{
				// Starting at 0 means modules placed before the first mask module are never
				// painted while masking is on.
				int maskBit = 0;
				for (int fmodule = 0; fmodule < fmoduleCount; fmodule++)
				{
					int module = getMarkerType(frame, fmodule);
					// Type 5 modules are masks that switch the following modules on or off
					if (getAlphaValue(module) == 5 && module < 32)
					{
						maskBit = 1 << module;
						if (Settings.useModuleTracking && (cacheFlags & 0x20) != 0)
						{
							trackPending = true;
							trackedModule = module;
							trackedVisible = (maskBit & moduleMaskBits) != 0;
							paintFModule(graphics, frame, fmodule, x, y, transform, userParam1, userParam2);
						}
					}
					else if ((maskBit & moduleMaskBits) != 0)
					{
						paintFModule(graphics, frame, fmodule, x, y, transform, userParam1, userParam2);
					}
				}
			}
			else
			{
				for (int fmodule = 0; fmodule < fmoduleCount; fmodule++)
				{
					if (Settings.useModuleTracking && (cacheFlags & 0x20) != 0)
					{
						int module = getMarkerType(frame, fmodule);
						if (getAlphaValue(module) == 5)
						{
							trackPending = true;
							trackedModule = module;
							trackedVisible = true;
						}
						paintFModule(graphics, frame, fmodule, x, y, transform, userParam1, userParam2);
					}
					else
					{
						paintFModule(graphics, frame, fmodule, x, y, transform, userParam1, userParam2);
					}
				}
			}
			// Closes the last tracked module of the frame and resets it to -1, so the next frame
			// does not close it again.
			if (Settings.useModuleTracking && (cacheFlags & 0x20) != 0 && lastTrackedModule >= 0)
			{
				GameDebug.ignoredDrawRegion(this, frame, lastTrackedModule, lastTrackedX, lastTrackedY, lastTrackedVisible);
				lastTrackedModule = -1;
			}
			if (GameLoopBase.profilingEnabled)
			{
				profileMarker = 268435455;
			}
		}
	}

	void paintFModule(Graphics graphics, int frame, int fmodule, int x, int y, int transform, int userParam1, int userParam2)
	{
		int offset;
		int fmFlags;
		int module;
		if (Settings.packedData)
		{
			// Packed frame modules take 4 bytes each, so the index is a byte offset. For example,
			// a start of 3 and fmodule 2 give offset 20.
			offset = (frameModuleOffsets[frame] + fmodule) << 2;
			fmFlags = charModuleData[offset + 3] & 0xff;
			module = charModuleData[offset] & 0xff;
		}
		else
		{
			offset = frameModuleOffsets[frame] + fmodule;
			fmFlags = fModuleType[offset] & 0xff;
			if (!Settings.fmoduleIndexAlwaysShort && (!Settings.fmoduleIndexShortAllowed || (flags & 0x100000) == 0))
			{
				module = charModuleTable[offset] & 0xff;
			}
			else
			{
				module = charModuleShortTable[offset];
			}
		}
		// The two high flag bits become bits 8 and 9 of the index, giving up to 1024 modules. For
		// example, flags 0x80 with byte index 5 give module 0x205, which is 517.
		if (Settings.extraModuleIndexBits && !Settings.fmoduleIndexAlwaysShort && (!Settings.fmoduleIndexShortAllowed || (flags & 0x100000) == 0))
		{
			// The top two flag bits extend the byte module index
			module |= (fmFlags & 0xc0) << 2;
		}
		// Overwrites currentPalette, so the palette stays in effect for later modules and later
		// frames until changed again.
		if (Settings.useFModuleExtra && (!Settings.checkSpriteFlags || (flags & 0x4000) != 0) && (cacheFlags & 0x10) == 0)
		{
			currentPalette = fModuleExtra[offset] & 0xff;
		}
		int effect = 0;
		if (Settings.useEffects && Settings.useFModuleEffects)
		{
			effect = beginFModuleEffect(offset);
		}
		int unmappedModule = module;
		if (Settings.useModuleMappings && (!Settings.useHyperFrames || (fmFlags & 0x10) == 0) && cacheIndex >= 0)
		{
			module = cacheData[cacheIndex][module];
		}
		int width = 0;
		int height = 0;
		// A hyper frame module refers to a frame, not a module, so its size stays 0.
		if (!Settings.useHyperFrames || (fmFlags & 0x10) == 0)
		{
			width = getModuleX(module);
			height = getModuleY(module);
		}
		// The unswapped size is kept for paintModule; width and height below may be swapped for a
		// rotated module.
		int moduleWidth = width;
		int moduleHeight = height;
		int offX;
		int offY;
		if (Settings.useTransformMappings)
		{
			if (Settings.packedData)
			{
				offX = charModuleData[offset + 1];
				offY = charModuleData[offset + 2];
			}
			else
			{
				offX = getPivotX(offset);
				offY = getPivotY(offset);
			}
			if ((fmFlags & 4) != 0)
			{
				int tmp = width;
				width = height;
				height = tmp;
			}
			if ((transform & 1) != 0)
			{
				// The table remaps only the three transform bits and keeps the higher flag bits.
				// The offset is mirrored about the origin: offX 5 with width 10 becomes -15, so
				// the module covers -15..-6 instead of 5..14.
				fmFlags = flipXTable[fmFlags & 7] | fmFlags & ~7;
				offX = -offX - width;
			}
			if ((transform & 2) != 0)
			{
				fmFlags = flipYTable[fmFlags & 7] | fmFlags & ~7;
				offY = -offY - height;
			}
			// Rotation is applied after both flips, so the order of these three steps must not
			// change.
			if ((transform & 4) != 0)
			{
				fmFlags = rotateTable[fmFlags & 7] | fmFlags & ~7;
				int tmp = offX;
				offX = -offY - height;
				offY = tmp;
			}
		}
		else
		{
			// Without the mapping tables, transforms are combined by XOR, which composes correctly
			// only for modules that are not rotated.
			if ((fmFlags & 4) != 0 && (transform & 3) != 0)
			{
				GameDebug.logLine("Warning: Applying FLIP to frame that contains a ROTATED module! This will not work correctly, please enable sprite_useTransMappings to have this work properly!");
			}
			fmFlags = transform ^ fmFlags;
			if ((fmFlags & 4) != 0)
			{
				int tmp = width;
				width = height;
				height = tmp;
			}
			if (Settings.packedData)
			{
				if (!Settings.simpleTransforms && Settings.adjustRotatedOffsets && (transform & 4) != 0)
				{
					if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
					{
						if ((transform & 1) != 0)
						{
							offY = -(charModuleData[offset + 1] + height);
						}
						else
						{
							offY = charModuleData[offset + 1];
						}
						if ((transform & 2) != 0)
						{
							offX = charModuleData[offset + 2] + width;
						}
						else
						{
							offX = -(charModuleData[offset + 2] + width);
						}
					}
					else
					{
						offY = charModuleData[offset + 1];
						offX = -(charModuleData[offset + 2] + width);
					}
				}
				else if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
				{
					if ((transform & 1) != 0)
					{
						offX = -(charModuleData[offset + 1] + width);
					}
					else
					{
						offX = charModuleData[offset + 1];
					}
					if ((transform & 2) != 0)
					{
						offY = -(charModuleData[offset + 2] + height);
					}
					else
					{
						offY = charModuleData[offset + 2];
					}
				}
				else
				{
					offX = charModuleData[offset + 1];
					offY = charModuleData[offset + 2];
				}
			}
			else if (!Settings.simpleTransforms && Settings.adjustRotatedOffsets && (transform & 4) != 0)
			{
				if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
				{
					if ((transform & 1) != 0)
					{
						offY = -(getPivotX(offset) + height);
					}
					else
					{
						offY = getPivotX(offset);
					}
					if ((transform & 2) != 0)
					{
						offX = getPivotY(offset) + width;
					}
					else
					{
						offX = -(getPivotY(offset) + width);
					}
				}
				else
				{
					offY = getPivotX(offset);
					offX = -(getPivotY(offset) + width);
				}
			}
			else if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
			{
				if ((transform & 1) != 0)
				{
					offX = -(getPivotX(offset) + width);
				}
				else
				{
					offX = getPivotX(offset);
				}
				if ((transform & 2) != 0)
				{
					offY = -(getPivotY(offset) + height);
				}
				else
				{
					offY = getPivotY(offset);
				}
			}
			else
			{
				offX = getPivotX(offset);
				offY = getPivotY(offset);
			}
		}
		// Scale and stretch are percentages and exclude each other, with scale taking precedence.
		// Division truncates toward zero: offX -7 at 150 percent gives -10.
		if (Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13) && (!Settings.effectsSkipMode1 || renderMode != 1))
		{
			int scaleX = PfxEffects.getSlotValueC();
			int scaleY = PfxEffects.getSlotValueA();
			offX = scaleX * offX / 100;
			offY = scaleY * offY / 100;
		}
		else if (Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17) && (!Settings.effectsSkipMode1 || renderMode != 1))
		{
			int stretchX = PfxEffects.getSlotValueD();
			int stretchY = PfxEffects.getSlotValueB();
			offX = stretchX * offX / 100;
			offY = stretchY * offY / 100;
		}
		// Rotates the module's centre and then re-anchors at half the rotated size. It uses width
		// and height after any rotation swap.
		if (Settings.useSpriteEffectRotate && PixelEffects.isFlagSet(16) && (!Settings.effectsSkipMode1 || renderMode != 1))
		{
			int angle = PfxEffects.getSlotValueE();
			PfxEffects.drawRegionAlt(angle, width, height, pointScratch);
			int rotatedWidth = pointScratch[0];
			int rotatedHeight = pointScratch[1];
			PfxEffects.drawRegion(angle, offX + (width >> 1), offY + (height >> 1), pointScratch);
			offX = pointScratch[0] - (rotatedWidth >> 1);
			offY = pointScratch[1] - (rotatedHeight >> 1);
		}
		int drawX = x + offX;
		int drawY = y + offY;
		// The recorded position is that of the first frame module painted after a mask module set
		// trackPending. Any earlier tracked module is closed first.
		if (Settings.useModuleTracking && (cacheFlags & 0x20) != 0 && trackPending)
		{
			trackPending = false;
			if (lastTrackedModule >= 0)
			{
				GameDebug.ignoredDrawRegion(this, frame, lastTrackedModule, lastTrackedX, lastTrackedY, lastTrackedVisible);
			}
			GameDebug.ignoredDraw(this, frame, trackedModule, fmFlags & 0xf, drawX, drawY, trackedVisible);
			lastTrackedModule = trackedModule;
			lastTrackedX = drawX;
			lastTrackedY = drawY;
			lastTrackedVisible = trackedVisible;
		}
		if (Settings.useHyperFrames && (fmFlags & 0x10) != 0)
		{
			drawFrame(graphics, module, drawX, drawY, fmFlags & 0xf, userParam1, userParam2);
		}
		else
		{
			drawSprite(graphics, unmappedModule, drawX, drawY, fmFlags & 0xf, moduleWidth, moduleHeight);
		}
		if (Settings.useEffects && Settings.useFModuleEffects)
		{
			endFModuleEffect(effect);
		}
	}

	/**
	 * Returns true when the frame was drawn from cached data, or when it lies wholly outside the
	 * clip. Returns false when no cached image or pixels exist, and the caller then paints module
	 * by module.
	 */
	boolean paintCachedFrame(Graphics graphics, int frame, int x, int y, int transform)
	{
		boolean painted = false;
		int width = getFrameWidth(frame);
		int height = getFrameHeight(frame);
		int offX = getFrameRectLeft(frame);
		int offY = getFrameRectTop(frame);
		// The rotation bit is handled twice: the offsets are swapped before the flips and rotated
		// after them.
		if ((transform & 4) != 0)
		{
			int tmp = offX;
			offX = offY;
			offY = tmp;
		}
		if ((transform & 1) != 0)
		{
			offX = -offX - width;
		}
		if ((transform & 2) != 0)
		{
			offY = -offY - height;
		}
		if ((transform & 4) != 0)
		{
			int tmp = offX;
			offX = -offY - height;
			offY = tmp;
		}
		int drawX = x + offX;
		int drawY = y + offY;
		// offX and offY become the difference between the unscaled and scaled offsets, which is
		// then subtracted from the draw position. For example, offX -20 at 50 percent becomes -10,
		// and drawX moves from x-20 to x-10.
		if (Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13))
		{
			int scaleX = PfxEffects.getSlotValueC();
			int scaleY = PfxEffects.getSlotValueA();
			offX -= scaleX * offX / 100;
			offY -= scaleY * offY / 100;
			drawX -= offX;
			drawY -= offY;
		}
		else if (Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17))
		{
			int stretchX = PfxEffects.getSlotValueD();
			int stretchY = PfxEffects.getSlotValueB();
			offX -= stretchX * offX / 100;
			offY -= stretchY * offY / 100;
			drawX -= offX;
			drawY -= offY;
		}
		if (Settings.useSpriteEffectRotate && PixelEffects.isFlagSet(16))
		{
			int angle = PfxEffects.getSlotValueE();
			PfxEffects.drawRegionAlt(angle, width, height, pointScratch);
			int rotatedWidth = pointScratch[0];
			int rotatedHeight = pointScratch[1];
			PfxEffects.drawRegion(angle, offX + (width >> 1), offY + (height >> 1), pointScratch);
			offX -= pointScratch[0] - (rotatedWidth >> 1);
			offY -= pointScratch[1] - (rotatedHeight >> 1);
			drawX -= offX;
			drawY -= offY;
		}
		if (Settings.useSpriteEffectScale && PixelEffects.isFlagSet(15))
		{
			drawX -= offX;
			drawY -= offY;
		}
		if (!Settings.disableClipCheck && DrawUtil.isGraphicsReady(graphics) && !ClipCheck.isClipVisible(graphics, drawX, drawY, width, height))
		{
			return true;
		}
		if (Settings.useRotatedCoordinates)
		{
			// Swap the flip bits unless both are set
			if ((transform & 1) == 0 || (transform & 2) == 0)
			{
				if ((transform & 1) != 0)
				{
					transform = transform & ~1 | 2;
				}
				else if ((transform & 2) != 0)
				{
					transform = transform & ~2 | 1;
				}
			}
			int scaledHeight = height;
			if (Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13))
			{
				scaledHeight = scaledHeight * PfxEffects.getSlotValueA() / 100;
			}
			else if (Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17))
			{
				scaledHeight = scaledHeight * PfxEffects.getSlotValueB() / 100;
			}
			int tmpX = drawX;
			// The frame position is turned a quarter turn on screen. For example, a screen width
			// of 240, drawY 30 and height 50 give drawX 160. Width and height are swapped after
			// this.
			drawX = GameLoopBase.getScreenWidth() - drawY - scaledHeight;
			drawY = tmpX;
			int tmpWidth = width;
			width = height;
			height = tmpWidth;
		}
		// Encoded data is tried first. The RGB-first branch and the image-first branch each fall
		// back to the other form of cached data.
		if (Settings.useEncodedFrames && (cacheFlags & 8) != 0 && paletteIndexFrames != null && paletteIndexFrames[frame] != null)
		{
			if (!GameLoopBase.hasSpriteBuffer || PixelEffects.hasPendingEffectsFlags() == 0 || !paintEncodedWithEffect(graphics, frame, drawX, drawY, width, height, transform))
			{
				GameLoopBase.drawRgbFull(graphics, mapPaletteIndexFrame(frame, currentPalette), 0, width, drawX, drawY, width, height, hasAlpha, hasPalette, transform, blendColor, false);
			}
			painted = true;
		}
		else if (Settings.preferCachedRGB && (cacheFlags & 1) != 0)
		{
			int[] rgb = getCachedFrameRgb(frame, currentPalette);
			if (rgb != null)
			{
				if (!GameLoopBase.hasSpriteBuffer || PixelEffects.hasPendingEffectsFlags() == 0 || !paintWithEffect(graphics, rgb, null, drawX, drawY, width, height, transform))
				{
					GameLoopBase.drawRgbFull(graphics, rgb, 0, width, drawX, drawY, width, height, !opaque, true, transform, blendColor, false);
				}
				painted = true;
			}
			else
			{
				Image image = getCachedFrameImage(frame, currentPalette);
				if (image != null)
				{
					if (GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0 && paintWithEffect(graphics, null, image, drawX, drawY, width, height, transform))
					{
						painted = true;
					}
					else if (transform == 0)
					{
						graphics.drawImage(image, drawX, drawY, 0);
						painted = true;
					}
					else if (Settings.useImageTransforms)
					{
						graphics.drawImage(Image.createImage(image, 0, 0, width, height, flipTransforms[transform & 7]), drawX, drawY, 0);
						painted = true;
					}
					else
					{
						DeviceCanvas.drawRegionClipped(graphics, image, 0, 0, width, height, flipTransforms[transform & 7], drawX, drawY, 0);
						painted = true;
					}
				}
			}
		}
		else
		{
			Image image = getCachedFrameImage(frame, currentPalette);
			if (image != null)
			{
				if (GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0 && paintWithEffect(graphics, null, image, drawX, drawY, width, height, transform))
				{
					painted = true;
				}
				else if (transform == 0)
				{
					graphics.drawImage(image, drawX, drawY, 0);
					painted = true;
				}
				else if (Settings.useImageTransforms)
				{
					graphics.drawImage(Image.createImage(image, 0, 0, width, height, flipTransforms[transform & 7]), drawX, drawY, 0);
					painted = true;
				}
				else
				{
					DeviceCanvas.drawRegionClipped(graphics, image, 0, 0, width, height, flipTransforms[transform & 7], drawX, drawY, 0);
					painted = true;
				}
			}
			else
			{
				int[] rgb = getCachedFrameRgb(frame, currentPalette);
				if (rgb != null)
				{
					if (!GameLoopBase.hasSpriteBuffer || PixelEffects.hasPendingEffectsFlags() == 0 || !paintWithEffect(graphics, rgb, null, drawX, drawY, width, height, transform))
					{
						GameLoopBase.drawRgb(graphics, rgb, 0, width, drawX, drawY, width, height, !opaque, true, transform);
					}
					painted = true;
				}
			}
		}
		return painted;
	}

	/**
	 * Always returns true, even when the effect yields no pixels, so the caller never draws the
	 * plain frame as well.
	 */
	boolean paintEncodedWithEffect(Graphics graphics, int frame, int x, int y, int width, int height, int transform)
	{
		int[] rgb = GameLoopBase.applyEffectsIndexed(graphics, paletteIndexFrames[frame], (int[]) getPalette(0, getCurrentPaletteFor(0)), x, y, width, height, transform, hasAlpha, hasPalette);
		if (rgb != null)
		{
			GameLoopBase.drawRgbFull(graphics, rgb, 0, GameLoopBase.effectOutWidth, x, y, GameLoopBase.effectOutWidth, GameLoopBase.effectOutHeight, GameLoopBase.effectInterpolate, true, 0, -1, false);
		}
		return true;
	}

	// Paints either pixel data or an image (exactly one of them) through the active effects
	boolean paintWithEffect(Graphics graphics, int[] rgb, Image image, int x, int y, int width, int height, int transform)
	{
		int[] result;
		if (rgb != null && image == null)
		{
			result = GameLoopBase.applyEffects(graphics, rgb, x, y, width, height, transform, hasAlpha, hasPalette);
		}
		else
		{
			if (image == null || rgb != null)
			{
				return false;
			}
			result = PfxEffects.drawSpriteEffects(graphics, image, x, y, width, height, transform, hasAlpha, hasPalette);
		}
		if (result != null)
		{
			GameLoopBase.drawRgbFull(graphics, result, 0, GameLoopBase.effectOutWidth, x, y, GameLoopBase.effectOutWidth, GameLoopBase.effectOutHeight, GameLoopBase.effectInterpolate, true, 0, -1, false);
		}
		return true;
	}

	// Starts the effect attached to a frame module; returns the effect to end afterwards, or 0
	final int beginFModuleEffect(int fmodule)
	{
		if ((flags2 & 0x10) != 0)
		{
			int type = getFModuleEffectType(fmodule);
			if (type >= 0)
			{
				int param = getFModuleEffectParam(fmodule);
				if (Settings.useSpriteEffectBlend && type == 0)
				{
					PixelEffects.startEffect(12);
					PixelEffects.setParam(12, 1, param);
					return 12;
				}
				if (Settings.useSpriteEffectAdditive && type == 24)
				{
					PixelEffects.startEffect(5);
					PixelEffects.setParam(5, 0, param);
					return 5;
				}
				if (Settings.useSpriteEffectMultiplicative && type == 29)
				{
					PixelEffects.startEffect(6);
					PixelEffects.setParam(6, 0, param);
					return 6;
				}
				if (Settings.useSpriteEffectOverlay && type == 9)
				{
					PixelEffects.startEffect(7);
					PixelEffects.setParam(7, 0, param);
					PixelEffects.setParam(7, 1, 0);
					return 7;
				}
				if (Settings.useSpriteEffectColorDodge && type == 13)
				{
					PixelEffects.startEffect(8);
					PixelEffects.setParam(8, 0, param);
					return 8;
				}
			}
		}
		return 0;
	}

	final void endFModuleEffect(int effect)
	{
		if (effect != 0)
		{
			PixelEffects.stopEffect(effect);
		}
	}

	/**
	 * A stored byte of -1, which is 0xFF, means no effect, so real types range from 0 to 254.
	 */
	final int getFModuleEffectType(int fmodule)
	{
		if (fModuleAltX[fmodule] != -1)
		{
			return fModuleAltX[fmodule] & 0xff;
		}
		return -1;
	}

	final int getFModuleEffectParam(int fmodule)
	{
		return fModuleAltY[fmodule] & 0xff;
	}

	/**
	 * Reads a little-endian 16-bit module count. For example, bytes 0x10 and 0x01 give 272. The
	 * table arrays are then read in this order: palette bytes, all X, all Y, all widths, all
	 * heights, and module usage. Returns the offset just past what was read.
	 */
	int loadModules(int offset, byte[] data)
	{
		// The short cast turns counts of 0x8000 and above negative, so no module arrays are
		// allocated for them.
		moduleCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
		if (Settings.debugSpriteLoading)
		{
			GameDebug.logLine("nModules = " + moduleCount);
		}
		// With a count of 0, the position and size arrays stay unallocated and no bytes are
		// consumed for them.
		if (moduleCount > 0)
		{
			if (Settings.moduleXYShort && (!Settings.checkSpriteFlags || (flags & 0x20) != 0))
			{
				largeOffsetX = new short[moduleCount];
				largeOffsetY = new short[moduleCount];
			}
			else if (Settings.moduleXYByte && (!Settings.checkSpriteFlags || (flags & 2) != 0))
			{
				moduleXBytes = new byte[moduleCount];
				moduleYBytes = new byte[moduleCount];
			}
			if (Settings.moduleWHShort)
			{
				moduleLeft = new short[moduleCount];
				moduleTop = new short[moduleCount];
			}
			else
			{
				byteAltValues = new byte[moduleCount];
				byteGlyphWidths = new byte[moduleCount];
			}
			if (Settings.useModulePalData)
			{
				moduleByte = new byte[moduleCount];
			}
			// Palette bytes are present in the data only when format flag 4 is set or format flags
			// are off. Allocation happens either way.
			if (Settings.useModulePalData && (!Settings.checkSpriteFlags || (flags & 4) != 0))
			{
				System.arraycopy(data, offset, moduleByte, 0, moduleCount);
				offset += moduleCount;
			}
			if (Settings.moduleXYShort && (!Settings.checkSpriteFlags || (flags & 0x20) != 0))
			{
				offset = readShortsFromBytes(data, readShortsFromBytes(data, offset, largeOffsetX, 0, moduleCount, false, false), largeOffsetY, 0, moduleCount, false, false);
			}
			else if (Settings.moduleXYByte && (!Settings.checkSpriteFlags || (flags & 2) != 0))
			{
				System.arraycopy(data, offset, moduleXBytes, 0, moduleCount);
				int next = offset + moduleCount;
				System.arraycopy(data, next, moduleYBytes, 0, moduleCount);
				offset = next + moduleCount;
			}
			if (Settings.moduleWHShort)
			{
				if (Settings.checkSpriteFlags && (flags & 0x10) == 0)
				{
					offset = readShortsFromBytes(data, readShortsFromBytes(data, offset, moduleLeft, 0, moduleCount, true, true), moduleTop, 0, moduleCount, true, true);
				}
				else
				{
					offset = readShortsFromBytes(data, readShortsFromBytes(data, offset, moduleLeft, 0, moduleCount, false, false), moduleTop, 0, moduleCount, false, false);
				}
			}
			else
			{
				System.arraycopy(data, offset, byteAltValues, 0, moduleCount);
				int next = offset + moduleCount;
				System.arraycopy(data, next, byteGlyphWidths, 0, moduleCount);
				offset = next + moduleCount;
			}
		}
		if (Settings.useModuleUsage)
		{
			if (Settings.debugSpriteLoading)
			{
				GameDebug.logLine("Module usage... offset = " + offset + " _nModules = " + moduleCount);
			}
			// With a count of 0, moduleUsage becomes an empty array.
			if (!Settings.checkSpriteFlags || (flags & 0x40) != 0)
			{
				moduleUsage = new byte[moduleCount];
				System.arraycopy(data, offset, moduleUsage, 0, moduleCount);
				offset += moduleCount;
			}
		}
		return offset;
	}

    /**
     * Reads the frame-module block. Unpacked layout is ids, X offsets, Y offsets, the optional
     * extra bytes, then types, each nFModules entries long. A count of 0x8000 or more becomes
     * negative after the short cast, so it is treated as empty, like zero.
     */
    int readModules3( int o, byte[] s ) {
        // little-endian 16-bit count
        short nFModules = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugSpriteLoading )
            GameDebug.logLine( "nFModules = " + nFModules );

        if ( nFModules > 0 ) {
            if ( Settings.packedData ) {
                // four byte planes stored one after another, interleaved into one array
                charModuleData = new byte[ nFModules << 2 ];
                // Each pass continues from the offset the inner call returned, so plane 0 is read
                // first and plane 3 last.
                o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                        o, charModuleData, nFModules, 0, 4 ), charModuleData, nFModules, 1, 4 ), charModuleData,
                        nFModules, 2, 4 ), charModuleData, nFModules, 3, 4 );
            } else {
                if ( Settings.fmoduleIndexAlwaysShort || ( Settings.fmoduleIndexShortAllowed && ( flags & 0x100000 ) != 0 ) ) {
                    charModuleShortTable = new short[ nFModules ];
                } else {
                    charModuleTable = new byte[ nFModules ];
                }
                if ( Settings.useFMOffShort || ( Settings.allowFMOffShort && ( flags & 0x400 ) != 0 ) ) {
                    fModuleXShort = new short[ nFModules ];
                    fModuleYShort = new short[ nFModules ];
                } else {
                    fModuleXByte = new byte[ nFModules ];
                    fModuleYByte = new byte[ nFModules ];
                }
                fModuleType = new byte[ nFModules ];

                if ( ( Settings.fmoduleIndexAlwaysShort || Settings.fmoduleIndexShortAllowed ) && ( flags & 0x100000 ) != 0 ) {
                    o = readShortsFromBytes( s, o, charModuleShortTable, 0, nFModules, false, false );
                } else if ( Settings.fmoduleIndexAlwaysShort ) {
                    o = readShortsFromBytes( s, o, charModuleShortTable, 0, nFModules, true, false );
                } else {
                    System.arraycopy( s, o, charModuleTable, 0, nFModules );
                    o += nFModules;
                }
                if ( !Settings.useFMOffShort && ( !Settings.allowFMOffShort || ( flags & 0x400 ) == 0 ) ) {
                    System.arraycopy( s, o, fModuleXByte, 0, nFModules );
                    o += nFModules;
                    System.arraycopy( s, o, fModuleYByte, 0, nFModules );
                    o += nFModules;
                } else if ( Settings.allowFMOffShort || !Settings.checkSpriteFlags || ( flags & 0x400 ) != 0 ) {
                    o = readShortsFromBytes( s, o, fModuleXShort, 0, nFModules, false, false );
                    o = readShortsFromBytes( s, o, fModuleYShort, 0, nFModules, false, false );
                } else {
                    o = readShortsFromBytes( s, o, fModuleXShort, 0, nFModules, true, true );
                    o = readShortsFromBytes( s, o, fModuleYShort, 0, nFModules, true, true );
                }
                if ( Settings.useFModuleExtra && ( !Settings.checkSpriteFlags || ( flags & 0x4000 ) != 0 ) ) {
                    fModuleExtra = new byte[ nFModules ];
                    System.arraycopy( s, o, fModuleExtra, 0, nFModules );
                    o += nFModules;
                }
                System.arraycopy( s, o, fModuleType, 0, nFModules );
                o += nFModules;
            }
        }
        return o;
    }

    int readFrames2( int o, byte[] s ) {
        short nf;
        // Optional per-frame block of four values, byte-wide when bit 0x400 is clear and
        // short-wide when it is set. For example, nf = 3 gives 12 entries.
        if ( Settings.loadFrameModuleData && ( flags & 0x8000 ) != 0 ) {
            nf = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
            if ( ( flags & 0x400 ) == 0 ) {
                frameDataBytes = new byte[ nf << 2 ];
                System.arraycopy( s, o, frameDataBytes, 0, nf << 2 );
                o += nf << 2;
            } else {
                frameDataShorts = new short[ nf << 2 ];
                o = readShortsFromBytes( s, o, frameDataShorts, 0, nf << 2, false, false );
            }
        }

        // Read the frame count even if the optional block was absent; the same sign rule as the
        // module count applies.
        nf = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugSpriteLoading )
            GameDebug.logLine( "nFrames = " + nf );

        if ( nf > 0 ) {
            if ( Settings.animTableAlwaysShort || ( Settings.animTableShortAllowed && ( flags & 0x800 ) != 0 ) ) {
                animTableWide = new short[ nf ];
            } else {
                animTable = new byte[ nf ];
            }
            frameModuleOffsets = new short[ nf ];
            short total = 0;
            int i;
            if ( ( Settings.animTableAlwaysShort || Settings.animTableShortAllowed ) && ( flags & 0x800 ) != 0 ) {
                o = readShortsFromBytes( s, o, animTableWide, 0, nf, false, false );
            } else if ( Settings.animTableAlwaysShort ) {
                o = readShortsFromBytes( s, o, animTableWide, 0, nf, true, true );
            } else {
                System.arraycopy( s, o, animTable, 0, nf );
                o += nf;
            }
            if ( Settings.computeFrameOffsets ) {
                // Prefix sum of per-frame module counts, taken after the count table has been
                // read; in this mode no offsets are stored in the stream. Counts 2, 3, 1 give
                // offsets 0, 2, 5. The running total is a short, so sums past 32767 wrap.
                for ( i = 0; i < nf; ++i ) {
                    frameModuleOffsets[ i ] = total;
                    total += getFrameModuleCount( i );
                }
            } else {
                o = readShortsFromBytes( s, o, frameModuleOffsets, 0, nf, false, false );
            }
            if ( Settings.loadFrameModuleData && ( ( flags & 0x8000 ) != 0 ) ) {
                // One extra slot holds the end offset, so frame i spans frameByteOffsets[i] up to
                // frameByteOffsets[i + 1]. Lengths 4, 6 give 0, 4, 10.
                frameByteOffsets = new short[ nf + 1 ];
                int iO = 0;
                for ( i = 0; i < nf; ++i ) {
                    frameByteOffsets[ i ] = ( short ) iO;
                    // The length byte is signed, so values above 127 subtract from the running
                    // offset.
                    iO += s[ o++ ];
                }
                frameByteOffsets[ frameByteOffsets.length - 1 ] = ( short ) iO;
            }
            if ( !Settings.alwaysBsSkipFrameRc ) {
                if ( Settings.useFrameRects ) {
                    if ( ( flags & 0x400 ) == 0 ) {
                        frameExtraBytes = new byte[ nf << 2 ];
                        o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                                copyBytesInterleaved( s, o, frameExtraBytes, nf, 0, 4 ), frameExtraBytes, nf, 1, 4 ),
                                frameExtraBytes, nf, 2, 4 ), frameExtraBytes, nf, 3, 4 );
                    }
                } else {
                    // skip the rect data that is not kept
                    if ( ( flags & 0x400 ) == 0 ) {
                        o += nf << 2;
                    } else {
                        o += nf << 3;
                    }
                }
            } else if ( Settings.useFrameRects ) {
            }
            // Aux rects are read only in their byte form, that is, when bit 0x400 is clear.
            if ( Settings.loadFrameSecondaryRects && ( !Settings.checkSpriteFlags || ( flags & 0x2000 ) != 0 ) && ( flags & 0x400 ) == 0 ) {
                frameAuxBytes = new byte[ nf << 2 ];
                o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                        o, frameAuxBytes, nf, 0, 4 ), frameAuxBytes, nf, 1, 4 ), frameAuxBytes, nf, 2, 4 ),
                        frameAuxBytes, nf, 3, 4 );
            }
        }
        return o;
    }

    /**
     * Reads the animation-frame block. Unpacked layout is ids, byte A, the B and C values (bytes,
     * or shorts when bit 0x40000 is set and enabled), then the extra bytes.
     */
    int readAnimFrames2( int o, byte[] s ) {
        short nAF = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugSpriteLoading )
            GameDebug.logLine( "nAFrames = " + nAF );

        if ( nAF > 0 ) {
            if ( Settings.packedData ) {
                // The packed form holds five byte planes, interleaved so that each frame's five
                // values sit together.
                animFrameQuadData = new byte[ nAF * 5 ];
                o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                        copyBytesInterleaved( s, o, animFrameQuadData, nAF, 0, 5 ), animFrameQuadData, nAF, 1, 5 ),
                        animFrameQuadData, nAF, 2, 5 ), animFrameQuadData, nAF, 3, 5 ), animFrameQuadData, nAF, 4, 5 );
            } else {
                if ( Settings.animFrameAlwaysShort || ( Settings.animFrameShortAllowed && ( flags & 0x200000 ) != 0 ) ) {
                    animFrameIdShorts = new short[ nAF ];
                } else {
                    animFrameBytes = new byte[ nAF ];
                }
                animFrameByteA = new byte[ nAF ];
                if ( Settings.allow16BitAnimFrameOffsets && ( flags & 0x40000 ) != 0 ) {
                    animFrameShortsA = new short[ nAF ];
                    animFrameShortsB = new short[ nAF ];
                } else {
                    animFrameByteB = new byte[ nAF ];
                    animFrameByteC = new byte[ nAF ];
                }
                animFrameExtraBytes = new byte[ nAF ];
                if ( ( Settings.animFrameAlwaysShort || Settings.animFrameShortAllowed ) && ( flags & 0x200000 ) != 0 ) {
                    o = readShortsFromBytes( s, o, animFrameIdShorts, 0, nAF, false, false );
                } else if ( Settings.animFrameAlwaysShort ) {
                    o = readShortsFromBytes( s, o, animFrameIdShorts, 0, nAF, true, true );
                } else {
                    System.arraycopy( s, o, animFrameBytes, 0, nAF );
                    o += nAF;
                }
                // Byte A follows the ids whichever width the ids used.
                System.arraycopy( s, o, animFrameByteA, 0, nAF );
                o += nAF;

                if ( Settings.allow16BitAnimFrameOffsets && ( flags & 0x40000 ) != 0 ) {
                    if ( Settings.checkSpriteFlags && ( flags & 0x40000 ) == 0 ) {
                        o = readShortsFromBytes( s, o, animFrameShortsA, 0, nAF, true, false );
                        o = readShortsFromBytes( s, o, animFrameShortsB, 0, nAF, true, false );
                    } else {
                        o = readShortsFromBytes( s, o, animFrameShortsA, 0, nAF, false, false );
                        o = readShortsFromBytes( s, o, animFrameShortsB, 0, nAF, false, false );
                    }
                } else {
                    System.arraycopy( s, o, animFrameByteB, 0, nAF );
                    o += nAF;
                    System.arraycopy( s, o, animFrameByteC, 0, nAF );
                    o += nAF;
                }
                System.arraycopy( s, o, animFrameExtraBytes, 0, nAF );
                o += nAF;
            }
        }
        return o;
    }

    /**
     * Reads the animation block: per-animation counts, then start offsets unless those are
     * computed.
     */
    int readAnims2( int o, byte[] s ) {
        short nAnims = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugSpriteLoading )
            GameDebug.logLine( "nAnims = " + nAnims );

        if ( nAnims > 0 ) {
            if ( Settings.animAlwaysShort || ( Settings.animShortAllowed && ( flags & 0x80000 ) != 0 ) ) {
                animModuleCountShorts = new short[ nAnims ];
            } else {
                animBytes = new byte[ nAnims ];
            }
            animFrameStart = new short[ nAnims ];
            short total = 0;
            int i;
            if ( ( Settings.animAlwaysShort || Settings.animShortAllowed ) && ( flags & 0x80000 ) != 0 ) {
                o = readShortsFromBytes( s, o, animModuleCountShorts, 0, nAnims, false, false );
            } else if ( Settings.animAlwaysShort ) {
                o = readShortsFromBytes( s, o, animModuleCountShorts, 0, nAnims, true, true );
            } else {
                System.arraycopy( s, o, animBytes, 0, nAnims );
                o += nAnims;
            }
            if ( Settings.computeAnimOffsets ) {
                // Same prefix sum as the frame offsets. Counts 3, 4 give starts 0, 3. The total is
                // a short and wraps past 32767.
                for ( i = 0; i < nAnims; ++i ) {
                    animFrameStart[ i ] = total;
                    total += getAnimModuleCount( i );
                }
            } else {
                o = readShortsFromBytes( s, o, animFrameStart, 0, nAnims, false, false );
            }
        }
        return o;
    }

	/**
	 * Reads the palettes, data format and module data of one sprite from pData, starting at
	 * dataOff, and returns the offset just past what was consumed so the caller can go on reading.
	 * All multi-byte values are little-endian. With sprite_checkExportFlags set and export flag
	 * 0x1000000 clear, nothing is read and dataOff comes back unchanged.
	 */
	int loadSpriteData(int dataOff, byte[] pData, int iModuleExistMask, int flag)
	{
		int i;
		int j;
		int itemOff;
		int startOff;
		byte numPaletteOffs;

		if (!Settings.checkSpriteFlags || (flags & 0x1000000) != 0)
		{
			// Data already exhausted: return the offset unchanged rather than read past the end.
			if (dataOff >= pData.length)
			{
				return dataOff;
			}

			// read the pixel format
			short pixelFormat = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

			if (Settings.debugSpriteLoading)
			{
				GameDebug.logLine("_pixel_format = 0x"+ Integer.toHexString(pixelFormat));
			}

			// read the number of palettes in the piece sheet
   			numPaletteOffs = 1;

			// Export flag 0x40000000 means a byte giving the number of palette offsets follows;
			// otherwise there is exactly one.
			if ((flags & 0x40000000) != 0)
			{
				numPaletteOffs = (byte)(pData[dataOff++] & 0xFF);
			}

			// An array kept from an earlier call is reused as is.
			if (colorCounts == null)
			{
				colorCounts = new int[numPaletteOffs];
			}

			// read the colors per palette in each palette
			for (int palIdx=0; palIdx<numPaletteOffs; ++palIdx)
			{
   				int pal = (pData[dataOff++] & 0xFF);
				// Every palette offset must declare the same palette count. A mismatch only
				// asserts, and the last count read wins.
				if (paletteCount != pal && palIdx > 0)
				{
					GameDebug.assertCondition(false, "You must use same palettes number for all images in sprite!");
				}
				paletteCount = pal;
				if (Settings.debugSpriteLoading)
				{
					GameDebug.logLine("_palettes = " + paletteCount);
				}

				if (paletteCount > Settings.maxSpritePalettes)
				{
					GameDebug.assertCondition(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value " +
					"in GLLibConfig!");
				}

				// A count byte of 0 means 256 colors, but only when the wide, full or A256 formats
				// are enabled.
				int e = (pData[dataOff++] & 0xFF);
				if ((Settings.sprite_useWidePaletteFormat || Settings.sprite_useFullPaletteFormat || Settings.sprite_useDataFormatA256) && e == 0)
				{
					e = 256;
				}
				colorCounts[palIdx] = e;

				if (Settings.debugSpriteLoading)
				{
					GameDebug.logLine("colors = " + colorCounts[palIdx]);
				}

				//create palettes
				allocatePalettes(numPaletteOffs);

				// read in our palette data
				short[] pal16 = null;
				int[] pal32 = null;
				for (i=0; i<paletteCount; ++i)
				{
					// With cached images, bit i of iModuleExistMask selects palette i. Unselected
					// palettes are skipped in the data and get no array.
					if (!Settings.sprite_useCachedImages || (iModuleExistMask & (1<<i)) != 0)
					{
						if (Settings.useShortPalettes)
						{
							frameRectCache[palIdx][i] = new short[e];
							pal16 = frameRectCache[palIdx][i];
						}
						else
						{
							frameImageIntCache[palIdx][i] = new int[e];
							pal32 = frameImageIntCache[palIdx][i];
						}

						// pixelFormat is a short, so 0x8888 reads back negative; the (short) cast
						// is what lets the int literal match. The same holds for 0x8808 and the
						// 0xA... data formats below.
						if (Settings.sprite_usePixelFormat8888 && pixelFormat == (short)0x8888) // BGRA
						{
							for (j=0; j<e; ++j)
							{
								if (Settings.useShortPalettes) // 16 bits for each color
								{
									// Keeps the top nibble of each byte, read in B, G, R, A order,
									// as 0xARGB. Example: bytes 0x10, 0x20, 0x30, 0xFF give
									// 0xF321.
									int c = ((pData[dataOff++] & 0xF0) >> 4) +
								 			((pData[dataOff++] & 0xF0) + ((pData[dataOff++] & 0xF0) << 4) +
											(((pData[dataOff++] & 0xF0) << 4) << 4));
									// Any alpha below opaque sets hasAlpha. Alpha that is
									// neither opaque nor zero also sets hasPalette.
									if ((c & 0xF000) != 0xF000)
									{
										hasAlpha = true;
										if ((c & 0xF000) != 0)
										{
											hasPalette = true;
										}
									}
									pal16[j] = (short)(c & 0xFFFF);
								}
								else
								{
				// have 8 bits of color for each of RGBA. Change this into a int
									int color = (((pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24)));
									// Same alpha rule as the 16-bit case; bytes B, G, R, A become
									// 0xAARRGGBB.
									if ((color & 0xFF000000) != 0xFF000000)
									{
										hasAlpha = true;
										if ((color & 0xFF000000) != 0)
										{
											hasPalette = true;
										}
									}
									pal32[j] = color;
								}
							} //end for j
						}
						else if (Settings.sprite_usePixelFormat4444 && pixelFormat == 0x4444) // 4444 a map mode
						{
							for (j=0; j<e; ++j)
							{
				// have only 4 bits of color for each of ARGB. Change this into a int
								int col = ((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));
				// alpha divided into 4 bit values
								if ((col & 0xF000) != 0xF000)
								{
									hasAlpha = true;
									if ((col & 0xF000) != 0)
									{
										hasPalette = true;
									}
								}
								if (Settings.useShortPalettes) // 16 bits for each color
								{
									pal16[j] = (short)(col & 0xFFFF);
								}
								else
								{
									// Widens each nibble by repeating it. Example: 0xF84C becomes
									// 0xFF8844CC.
									pal32[j] = ((col & 0xF000) << 16) |
									   	((col & 0xF000) << 12) |
										((col & 0x0F00) << 12) |
										((col & 0x0F00) << 8) |
										((col & 0x00F0) << 8) |
										((col & 0x00F0) << 4) |
										((col & 0x000F) << 4) |
										(col & 0x000F);
								}
							} //end for j
						}
						else if (Settings.sprite_usePixelFormat1555 && pixelFormat == 0x5515) // 1555 alpha map mode
						{
							for (j=0; j<e; ++j)
							{
				// have only 1 bit of color for alpha and 5 bits for each color. Change this into a int
								int col = ((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));
								int alpha = 0xFF000000;

								// Top bit clear means fully transparent. That sets only
								// hasAlpha, never hasPalette.
								if ((col & 0x8000) != 0x8000)
								{
									alpha = 0x00000000;
									hasAlpha = true;
								}

								if (Settings.useShortPalettes) // 16 bits for each color
								{
									// Moves each 5-bit channel to the top of its byte. The next
									// step keeps the top nibble of each byte. Example: 0xFC1F
									// gives 0xFFF800F8, then 0xFF0F.
									col = (alpha | ((col & 0x7C00) << 9) | ((col & 0x03E0) << 6) |
											((col & 0x001F) << 3));
									col = ((col >> 24) & 0xF0) << 8 | ((col >> 16) & 0xF0) << 4 |
									((col >> 8) & 0xF0) | ((col & 0xF0) >> 4);
									pal16[j] = (short)col;
								}
								else
								{
				// now alpha divided into 4 bit values and full, correct RGB packing
									int bytecol = (alpha | ((col & 0x7C00) << 9) | ((col & 0x03E0) << 6) |
											((col & 0x001F) << 3));
				// turn the expanded magenta into pure magenta
									if (bytecol == 0xF800F8)
									{
										// Reached only by a transparent entry with full red and
										// blue and no green; alpha stays 0.
										bytecol = 0xFF00FF;
									}
			   	            		pal32[j] = bytecol;
								}
							} //end for j
						}
        				else if (Settings.sprite_usePixelFormat0565 && pixelFormat == 0x6505) // 0565 - Magenta transparent images
						{
							for (j=0; j<e; ++j)
							{
				// 5 bits red, 6 bits green, 5 bits blue. Change this into a int
								int col = ((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));
								int alpha = 0xFF000000;

    							if ((col & 0xFFFF) == 0xF81F)
								{
									alpha = 0x00000000;
									hasAlpha = true;
								}

								if (Settings.useShortPalettes) // 16 bits for each color
								{
									// Red and blue shift 3 bits up, and green's 6 bits fill the
									// top of its byte. The next step keeps the top nibble of each
									// byte. Example: 0xFFFF gives 0xFFF8FCF8, then 0xFFFF.
									col = (alpha | ((col & 0xF800) << 8) | ((col & 0x07E0) << 5) |
											((col & 0x001F) << 3));
									col = ((col >> 24) & 0xF0) << 8 | ((col >> 16) & 0xF0) << 4 |
									((col >> 8) & 0xF0) | ((col & 0xF0) >> 4);
									pal16[j] = (short)col;
								}
								else
								{
				// now alpha divided into 4 bit values and full, correct RGB packing
									int bytecol = (alpha | ((col & 0xF800) << 8) | ((col & 0x07E0) << 5) |
											((col & 0x001F) << 3));
    							// turn the expanded magenta into pure magenta
									if (bytecol == 0xF800F8)
									{
										bytecol = 0xFF00FF;
									}
   									pal32[j] = bytecol;
								}
							} //end for j
						}
        				else if (Settings.sprite_usePixelFormat0332 && pixelFormat == 0x3203) // 0332
						{
							for (j=0; j<e; ++j)
							{
                            	// 3 bits red, 3 bits green, 2 bits blue; 0xC0 is transparent
                                int col = (pData[dataOff++] & 0xFF);
                                int alpha = 0xFF000000;

                                // Only the value 0xC0 is transparent in this format.
                                if (col == 0xC0)
                                {
                                    alpha = 0x00000000;
                                    hasAlpha = true;
                                }

                                if (Settings.useShortPalettes) // 16 bits for each color
                                {
                                    // Red bits 5-7, green bits 2-4 and blue bits 0-1 go to the top
                                    // of their bytes. Example: 0xFF gives 0xFFE0E0C0.
                                    col = (alpha |	((col & 0xE0) << 16) | ((col & 0x1C) << 11) |
                                            ((col & 0x03) << 6));
                                    col = ((col >> 24) & 0xF0) << 8 | ((col >> 16) & 0xF0) << 4 |
                                        	((col >> 8) & 0xF0) | ((col & 0xF0) >> 4);
                                    pal16[j] = (short)col;
                                }
                                else
                                {
                                    int bytecol = (alpha |
                                            					((col & 0xE0) << 16) |     // r
                                            					((col & 0x1C) << 11) |     // g
                                            					((col & 0x03) << 6));      // b
   									pal32[j] = bytecol;
                                }
                            } //end for j
                        }
        				else if (Settings.sprite_usePixelFormat0888 && pixelFormat == (short)0x8808) // 0888
						{
							// This format has only opaque or fully transparent entries, so
							// hasPalette is cleared.
							hasPalette = false;
							// j advances inside each branch, after the entry is stored.
							for (j=0; j<e; )
							{
      				// 8 bits for each of RGB, no alpha; magenta is transparent
								if (Settings.useShortPalettes)
								{
									// Top nibbles of B, G, R, read in that order, form 0x0RGB.
									// Magenta (0xFF, 0x00, 0xFF) gives 0x0F0F and keeps alpha 0;
									// every other color gets alpha 0xF.
									int c = ((pData[dataOff++] & 0xF0) >> 4) +
								 			((pData[dataOff++] & 0xF0) + ((pData[dataOff++] & 0xF0) << 4));
									if (c == 0x0F0F)
									{
										hasAlpha = true;
									}
									else
									{
										c |= 0xF000;
									}
									pal16[j++] = (short)(c & 0xFFFF);
								}
								else
								{
									int color = (((pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16)));
									// Magenta keeps alpha 0; every other color is made opaque.
									if (color == 0xFF00FF)
									{
										hasAlpha = true;
									}
									else
									{
										color |= 0xFF000000;
									}
									pal32[j++] = color;
								}
							}
						}
        				else
						{
							GameDebug.assertCondition(false, "Sprite Pixel Format Error: Unsupported format! Format ID: 0x" +
													Integer.toHexString(pixelFormat));
						}
						// Do checks
						if (pixelFormat == (short)0x8888)
						{
							// These checks run per decoded palette, after the decode branch. Each
							// only asserts and reads nothing.
							if (!Settings.sprite_usePixelFormat8888)
							{
								GameDebug.assertCondition(false, "Sprite Pixel Format Error: Using 8888 but it is not enabled! " +
													"Set sprite_usePixelFormat8888 to TRUE!");
							}
						}
						else if (pixelFormat == (short)0x8808)
						{
							if (!Settings.sprite_usePixelFormat0888)
							{
								GameDebug.assertCondition(false, "Sprite Pixel Format Error: Using 0888 but it is not enabled! " +
													"Set sprite_usePixelFormat0888 to TRUE!");
							}
						}
						else if (pixelFormat == 0x4444)
						{
							if (!Settings.sprite_usePixelFormat4444)
							{
								GameDebug.assertCondition(false, "Sprite Pixel Format Error: Using 4444 but it is not enabled! " +
													"Set sprite_usePixelFormat4444 to TRUE!");
							}
						}
						else if (pixelFormat == 0x5515)
						{
							if (!Settings.sprite_usePixelFormat1555)
							{
								GameDebug.assertCondition(false, "Sprite Pixel Format Error: Using 1555 but it is not enabled! " +
													"Set sprite_usePixelFormat1555 to TRUE!");
							}
						}
						else if (pixelFormat == 0x6505)
						{
							if (!Settings.sprite_usePixelFormat0565)
							{
								GameDebug.assertCondition(false, "Sprite Pixel Format Error: Using 0565 but it is not enabled! " +
													"Set sprite_usePixelFormat0565 to TRUE!");
							}
						}
						else if (pixelFormat == 0x3203)
						{
							if (!Settings.sprite_usePixelFormat0332)
							{
								GameDebug.assertCondition(false, "Sprite Pixel Format Error: Using 0332 but it is not enabled! " +
													"Set sprite_usePixelFormat0332 to TRUE!");
							}
						}
					}
					else
					{
						// skip the data of a palette that is not requested
						dataOff += (pixelFormat == (short)0x8888) ? e * 4 : e * 2;
					}
				}
			} //for palIdx;

			// read the data format
   			dataFormat = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

		  	if (Settings.debugSpriteLoading)
			{
				GameDebug.logLine("_data_format = 0x" + Integer.toHexString(dataFormat));
			}

			// Add formats if we know they have alpha
			if (
			  (Settings.sprite_useDataFormatA640 && dataFormat == (short)0xA640) ||
  			  (Settings.sprite_useDataFormatA127 && dataFormat == (short)0xA127) ||
  			  (Settings.sprite_useDataFormatA256 && dataFormat == (short)0xA256) ||
  			  (Settings.sprite_useDataFormatA064 && dataFormat == (short)0xA064) ||
  			  (Settings.sprite_useDataFormatA128 && dataFormat == (short)0xA128) ||
  			  (Settings.sprite_useDataFormatA562 && dataFormat == (short)0xA562) ||
  			  (Settings.sprite_useDataFormat03A5 && dataFormat == 0x03A5) ||
  			  (Settings.sprite_useDataFormat05A3 && dataFormat == 0x05A3))
			{
				hasAlpha = true;
				hasPalette = true;
			}

			// Precalculate  palette index mask and shift to get it after decompression
			if ((Settings.sprite_useDataFormat64F0 || Settings.sprite_useDataFormatA640)
				&& (dataFormat == 0x64F0 || dataFormat == (short)0xA640))
			{
				// Mask and shift cover the bits of getFrameRectIndex(palIdx) - 1. Example: 16
				// gives shift 4 and mask 0xF; 256 gives shift 8 and mask 0xFF; 1 gives shift 0 and
				// mask 0.
				if (indexMasks == null)
				{
					indexMasks = new int[numPaletteOffs];
					indexShifts = new int[numPaletteOffs];
				}
				for (int palIdx=0; palIdx<numPaletteOffs; ++palIdx)
				{
					int colors = getFrameRectIndex(palIdx) - 1;
					indexMasks[palIdx] = 1;
					indexShifts[palIdx] = 0;

					while (colors != 0)
					{
						colors >>=1;
						indexMasks[palIdx] <<= 1;
						indexShifts[palIdx]++;
					}
					indexMasks[palIdx]--;
				}
			}

        	// With no modules, nothing after the data format is read.
        	if (moduleCount > 0)
			{
				if (!Settings.sprite_useCachedImages)
				{
					if (Settings.debugSpriteLoading)
					{
						GameDebug.logLine("LoadData: Loading Module Offsets");
					}

					// allocate memory for our module offsets
					if (Settings.sprite_useModuleDataArrays)
					{
						moduleBlocks = new byte[moduleCount][];
					}
					else
					{
						if (!Settings.sprite_useModuleDataOffAsShort)
						{
							frameInts = new int[moduleCount];
						}
						else
						{
							frameShortsB = new short[moduleCount];
						}

						// first pass: store the offset of each module and sum up the size of all module data,
						// then rewind and copy the modules into one buffer
						itemOff = 0;
						startOff = dataOff;
						// First pass. A size is 4 bytes with export flag 0x80, else a signed
						// short, so sizes of 32768 and up read negative. Offsets accumulate: sizes
						// 10, 20, 5 give offsets 0, 10, 30 and 35 bytes in all.
						for (i=0; i<moduleCount; ++i)
						{
							if ((flags & 0x80) != 0)
							{
								j = (pData[dataOff++] & 0xFF) +
								((pData[dataOff++] & 0xFF) << 8) +
								((pData[dataOff++] & 0xFF) << 16) +
								((pData[dataOff++] & 0xFF) << 24);
							}
							else
							{
								j = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

								if (j < 0)
								{
									GameDebug.assertCondition(false, "LoadingModules: module " + i + " size read as short is" +
										" negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
								}
							}
							if (Settings.debugSpriteLoading)
							{
								GameDebug.logLine("    Module[" + i + "] is located at offset " + itemOff + " and has image data size: " + j);
							}
							if (Settings.sprite_useModuleDataOffAsShort)
							{
								// Offsets above 0xFFFF do not fit the short table and only assert.
								if (itemOff > (0xFFFF))
								{
									GameDebug.assertCondition(false, "Module data offset is larger than a short! This means your sprite image" +
									" data is larger than 64K and you need to set sprite_useModuleDataOffAsShort to FALSE.");
								}
								frameShortsB[i] = (short)itemOff;
							}
							else
							{
								frameInts[i] = itemOff;
							}
							itemOff +=j;
							dataOff += j;
						}

						// allocate all our module images
						if (Settings.debugSpriteLoading)
						{
							GameDebug.logLine("LoadData: Loading Module Data");
						}

						// Rewind so the second pass reads the same size headers again and copies
						// the bytes.
						dataOff = startOff;
						compressedModuleData = new byte[itemOff];
					}

					// now for each module, read it into its buffer
					for (i=0; i<moduleCount; ++i)
					{
						// read this modules data
						if ((flags & 0x80) != 0)
						{
							j = (pData[dataOff++] & 0xFF) +
							((pData[dataOff++] & 0xFF) << 8) +
							((pData[dataOff++] & 0xFF) << 16) +
							((pData[dataOff++] & 0xFF) << 24);
						}
						else
						{
							j = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

							if (j < 0)
							{
								GameDebug.assertCondition(false, "LoadingModules: module " + i + " size read as short is" +
									" negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
							}
						}

						if (Settings.debugSpriteLoading)
						{
							GameDebug.logLine("module[" + i + "] size = " + j);
						}

						if (Settings.sprite_useModuleDataArrays)
						{
							moduleBlocks[i] = new byte[j];
						}
						System.arraycopy(pData, dataOff, getPixelData(i), getPaletteIndex(i, 0), j);
						dataOff += j;
					}
				}
				else
				{
					// Image variants need the operation mark set before any images are cached.
					if (!Settings.sprite_useSingleImagePerModule && (Settings.sprite_useImageVariants || Settings.sprite_useExtraImageVariants))
					{
						if (!Settings.sprite_useOperationMark && Settings.debugSpriteLoading)
						{
							GameDebug.logLine("GLLibConfig.sprite_useOperationMark = true must be defined!");
						}
						drawAllModules(true, flag);
						if (cachedModuleImages == null)
						{
							cachedModuleImages = new Image[paletteCount][][];
						}
					}
					else if (cachedImages == null)
					{
						cachedImages = new Image[paletteCount][];
					}

					// allocate the image slots of each requested palette
					for (i=0; i<paletteCount; ++i)
					{
						if (!Settings.sprite_useSingleImagePerModule && (Settings.sprite_useImageVariants || Settings.sprite_useExtraImageVariants))
						{
							if ((iModuleExistMask & (1<<i)) != 0 && cachedModuleImages[i] == null)
							{
								cachedModuleImages[i] = new Image[moduleCount][];
								for (j=0; j<moduleCount; ++j)
								{
									// one slot for each variant up to the highest one the module uses
									int variantCount = 1;
									// One slot per variant, up to the highest bit set in
									// moduleUsage[j]. Example: mask 0b0101 gives 3 slots. Without
									// the usage mask every module gets 1.
									for (int k=0; k<Settings.MAX_MODULE_IMAGE_VARIANTS; ++k)
									{
										if (Settings.sprite_useModuleUsageMask && (moduleUsage[j] & (1<<k)) != 0)
										{
											variantCount = k + 1;
										}
									}
									cachedModuleImages[i][j] = new Image[variantCount];
								}
							}
						}
						else if ((iModuleExistMask & (1<<i)) != 0 && cachedImages[i] == null)
						{
							cachedImages[i] = new Image[moduleCount];
						}
					}

					if (Settings.sprite_usePrecomputedCRC)
					{
						if (Settings.debugSpriteLoading)
						{
							GameDebug.logLine("LoadData with sprite_usePrecomputedCRC");
						}

						if (Settings.sprite_useModuleDataArrays)
						{
							moduleBlocks = new byte[moduleCount][];
						}
						else
						{
							if (Settings.sprite_useModuleDataOffAsShort)
							{
								frameShortsB = new short[moduleCount];
							}
							else
							{
								frameInts = new int[moduleCount];
							}

							// first pass: store the offset of each module and sum up the size of all module data
							itemOff = 0;
							startOff = dataOff;
							for (i=0; i<moduleCount; ++i)
							{
								if ((flags & 0x80) != 0)
								{
									j = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
								}
								else
								{
									j = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

									if (j < 0)
									{
										GameDebug.assertCondition(false, "LoadingModules: module " + i + " size read as short is" +
											" negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
									}
								}
								if (Settings.sprite_useModuleDataOffAsShort)
								{
									frameShortsB[i] = (short)itemOff;
								}
								else
								{
									frameInts[i] = itemOff;
								}
								itemOff +=j;
								dataOff += j;
							}

							dataOff = startOff;
							compressedModuleData = new byte[itemOff];
						}

						// now for each module, read it into its buffer
						for (i=0; i<moduleCount; ++i)
						{
							if ((flags & 0x80) != 0)
							{
								j = (pData[dataOff++] & 0xFF) +
								((pData[dataOff++] & 0xFF) << 8) +
								((pData[dataOff++] & 0xFF) << 16) +
								((pData[dataOff++] & 0xFF) << 24);
							}
							else
							{
								j = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

								if (j < 0)
								{
									GameDebug.assertCondition(false, "LoadingModules: module " + i + " size read as short is" +
										" negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
								}
							}

							if (Settings.debugSpriteLoading)
							{
								GameDebug.logLine("module[" + i + "] size = " + j);
							}

							if (Settings.sprite_useModuleDataArrays)
							{
								moduleBlocks[i] = new byte[j];
							}
							System.arraycopy(pData, dataOff, getPixelData(i), getPaletteIndex(i, 0), j);
							dataOff += j;
						}

						// Five more little-endian int tables follow the modules: X then Y offsets
						// per palette, then frameIdsA, frameIdsC and frameIdsB per module.
						if (!Settings.checkSpriteFlags || (flags & 0x2000000) != 0)
						{
							frameOffsetsX = new int[paletteCount];
							frameOffsetsY = new int[paletteCount];
							frameIdsA = new int[moduleCount];
							frameIdsC = new int[moduleCount];
							frameIdsB = new int[moduleCount];

							for (i = 0; i < paletteCount; i++)
							{
								frameOffsetsX[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < paletteCount; i++)
							{
								frameOffsetsY[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < moduleCount; i++)
							{
								frameIdsA[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < moduleCount; i++)
							{
								frameIdsC[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < moduleCount; i++)
							{
								frameIdsB[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}
						}
					}
					else
					{
						if (Settings.debugSpriteLoading)
						{
							GameDebug.logLine("LoadData WITHOUT sprite_usePrecomputedCRC");
						}

						// build the images of every requested palette from the module data
						itemOff = 0;
						startOff = dataOff;
						// Each selected palette rereads all module data from startOff. After each
						// module, dataOff jumps to its start plus its size, whether or not an
						// image was built.
						for (i=0; i<paletteCount; ++i)
						{
							if ((iModuleExistMask & (1<<i)) != 0)
							{
								// false until the first image of this palette is built
								boolean reusePalette = false;
								// now read in each module and store as cached data
								dataOff = startOff;
								for (j=0; j<moduleCount; j++)
								{
									// read how large the data for this module is
									short mcrc = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));
									// remember where the module data starts, to skip over it afterwards
									int img = dataOff;

									int width = getModuleX(j);
									int height = getModuleY(j);

									byte[] buf = null;

									// buf is decoded at most once per module and shared by all its
									// variants. With sprite_useEvenImageSize, odd sizes round up:
									// 7x5 becomes 8x6.
									if (Settings.sprite_useSingleImagePerModule || !(Settings.sprite_useImageVariants || Settings.sprite_useExtraImageVariants))
									{
										if (cachedImages[i][j] == null)
										{
											// make it and store it
											if (buf == null)
											{
												buf = decodeFrameBytesAt(getExtraByte(j), pData, dataOff, width, height);
											}

											if (Settings.sprite_useEvenImageSize)
											{
												width = width + (width % 2);
												height = height + (height % 2);
											}
											cachedImages[i][j] = buildPng(i, reusePalette, buf, width, height, 0);
											// Only the first image built for a palette gets
											// reusePalette false; all later ones get true.
											reusePalette = true;
										}
									}
									else
									{
										// Variants whose usage bit is clear, and slots already
										// filled, are skipped.
										for (int k=0; k<Settings.MAX_MODULE_IMAGE_VARIANTS && k<cachedModuleImages[i][j].length; ++k)
										{
											if (Settings.sprite_useModuleUsageMask && (1 << k & moduleUsage[j]) == 0)
											{
												continue;
											}

											if (cachedModuleImages[i][j][k] == null)
											{
												// make it and store it
												if (buf == null)
												{
													buf = decodeFrameBytesAt(getExtraByte(j), pData, dataOff, width, height);
												}

												if (Settings.sprite_useEvenImageSize)
												{
													width = width + (width % 2);
													height = height + (height % 2);
												}
												cachedModuleImages[i][j][k] = buildPng(i, reusePalette, buf, width, height, k);
												reusePalette = true;
											}
										}
									}
									// move on to the next module
									dataOff = img + mcrc;
								}
							}
						}
					}
				}
			}
		}
		// Offset of the first byte not consumed.
		return dataOff;
	}
	/** bitmask used to obtain the palette index from the data in the sprite file, per palette */
	int[] indexMasks;
	/** how many bits to shift right to get the run length from the source data of a sprite, per palette */
	int[] indexShifts;

	// encoding format of the sprite's pixel data
	short dataFormat;
	javax.microedition.lcdui.Image[][][] cachedModuleImages;
	// Cached modules by palette id as [palette id][module id][pixelsData]
	javax.microedition.lcdui.Image[][] cachedImages;

  /**
   * Parses one single-image block from offset and returns the offset just past it, so the caller
   * can keep reading. Multi-byte values are little-endian. With the 0x40000000 flag the block
   * holds imageCount images, each with its own palettes; otherwise it holds exactly one.
   */
  int loadSingleImage(int offset, byte[] data, int paletteMask, int reserved)
  {
    if (!Settings.checkSpriteFlags || (this.flags & 0x20000000) != 0)
      {
	if ((this.flags & 0x40000000) != 0)
	  {
	    this.imageCount = data[offset++];
	    // bytesMatrix holds the palettes of each image and is indexed like moduleBlocks.
	    this.bytesMatrix = new byte[this.imageCount][];
	  }
	else
	  this.imageCount = 1;
	this.colorCounts = new int[this.imageCount];
	this.moduleBlocks = new byte[this.imageCount][];
	for (int image = 0; image < this.imageCount; image++)
	  {
	    if ((this.flags & 0x40000000) != 0)
	      {
		// two header words that are read but not used here
		short firstHeaderWord = (short) ((data[offset++] & 0xff)
						 + ((data[offset++] & 0xff) << 8));
		short secondHeaderWord = (short) ((data[offset++] & 0xff)
						  + ((data[offset++] & 0xff) << 8));
	      }
	    int size;
	    if ((this.flags & 0x80) != 0)
	      size = ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
		      + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff)
							   << 24));
	    else
	      {
		// This is read as a signed 16-bit value, so any size of 32768 or more comes out negative;
		// the bytes 0x00,0x80 give -32768.
		size = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff)
							   << 8));
		if (size < 0)
		  GameDebug.assertCondition
		    (false, "LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
	      }
	    if (Settings.debugSpriteLoading)
	      GameDebug.logLine(new StringBuffer().append("png size = ").append
			    (size).toString());
	    int pngOffset = 0;
	    if (Settings.usePngBuffer)
	      {
		if (Settings.useImageBlocks)
		  this.moduleBlocks[image] = data;
		else
		  this.compressedModuleData = data;
		// The data is kept by reference, not copied, so pngOffset marks where this image starts
		// inside the caller's array. The palette patching below writes into that array in place.
		pngOffset = offset;
		offset += size;
	      }
	    else if (Settings.useImageBlocks)
	      {
		this.moduleBlocks[image] = new byte[size];
		System.arraycopy(data, offset, this.moduleBlocks[image], 0,
				 size);
		offset += size;
	      }
	    else if ((this.flags & 0x40000000) != 0)
	      {
		this.moduleBlocks[image] = new byte[size];
		System.arraycopy(data, offset, this.moduleBlocks[image], 0,
				 size);
		offset += size;
	      }
	    else
	      {
		this.compressedModuleData = new byte[size];
		System.arraycopy(data, offset, this.compressedModuleData, 0,
				 size);
		offset += size;
	      }
	    this.paletteCount = data[offset++] & 0xff;
	    if (Settings.debugSpriteLoading)
	      GameDebug.logLine(new StringBuffer().append("_palettes = ").append
			    (this.paletteCount).toString());
	    if (this.paletteCount > Settings.maxSpritePalettes)
	      GameDebug.assertCondition
		(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
	    int colors;
	    int rgbSize;
	    int alphaSize;
	    if ((this.flags & 0x40000000) != 0)
	      {
		colors = data[offset++] & 0xff;
		if (colors == 0)
		  colors = 256;
		if (Settings.debugSpriteLoading)
		  GameDebug.logLine(new StringBuffer().append("colors = ").append
				(colors).toString());
		// Each palette is an RGB block of 3 bytes per color plus 4, then an alpha block of 1 byte
		// per color plus 4. For 16 colors that is 52 + 20 = 72 bytes; a stored count of 0 means
		// 256 colors, giving 772 + 260 = 1032.
		rgbSize = colors * 3 + 4;
		alphaSize = colors + 4;
		int paletteSize = rgbSize + alphaSize;
		if (Settings.debugSpriteLoading)
		  GameDebug.logLine(new StringBuffer().append("pal_size = ").append
				(paletteSize).toString());
		// Palette 0 is copied out of the image data, so only paletteCount - 1 further palettes
		// follow in the stream. paletteCount must be at least 1 for slot 0 to exist.
		this.bytesMatrix[image] = new byte[this.paletteCount * paletteSize];
		// the first palette is taken from the image data itself
		System.arraycopy(this.moduleBlocks[image], 41 + pngOffset,
				 this.bytesMatrix[image], 0, rgbSize);
		// The alpha block sits 8 bytes after the end of the RGB block within the image data.
		System.arraycopy(this.moduleBlocks[image],
				 41 + rgbSize + 8 + pngOffset,
				 this.bytesMatrix[image], rgbSize, alphaSize);
		System.arraycopy(data, offset, this.bytesMatrix[image], paletteSize,
				 (this.paletteCount - 1) * paletteSize);
		offset += (this.paletteCount - 1) * paletteSize;
	      }
	    else
	      {
		colors = data[offset++] & 0xff;
		if (colors == 0)
		  colors = 256;
		if (Settings.debugSpriteLoading)
		  GameDebug.logLine(new StringBuffer().append("colors = ").append
				(colors).toString());
		rgbSize = colors * 3 + 4;
		alphaSize = colors + 4;
		int paletteSize = rgbSize + alphaSize;
		if (Settings.debugSpriteLoading)
		  GameDebug.logLine(new StringBuffer().append("pal_size = ").append
				(paletteSize).toString());
		this.paletteData = new byte[this.paletteCount * paletteSize];
		// the first palette is taken from the image data itself
		if (Settings.useImageBlocks)
		  {
		    System.arraycopy(this.moduleBlocks[0], 41 + pngOffset,
				     this.paletteData, 0, rgbSize);
		    System.arraycopy(this.moduleBlocks[0],
				     41 + rgbSize + 8 + pngOffset,
				     this.paletteData, rgbSize, alphaSize);
		  }
		else
		  {
		    System.arraycopy(this.compressedModuleData, 41 + pngOffset,
				     this.paletteData, 0, rgbSize);
		    System.arraycopy(this.compressedModuleData,
				     41 + rgbSize + 8 + pngOffset,
				     this.paletteData, rgbSize, alphaSize);
		  }
		System.arraycopy(data, offset, this.paletteData, paletteSize,
				 (this.paletteCount - 1) * paletteSize);
		offset += (this.paletteCount - 1) * paletteSize;
		// scan the alpha values of every palette
		int alphaIndex = rgbSize;
		for (int palette = 0; palette < this.paletteCount; palette++)
		  {
		    for (int color = 0; color < colors; color++)
		      {
			int alpha = this.paletteData[alphaIndex] & 0xff;
			// hasAlpha is set for any entry below 255; hasPalette is set only for entries strictly
			// between 0 and 255.
			if (alpha != 255)
			  {
			    this.hasAlpha = true;
			    if (alpha != 0)
			      this.hasPalette = true;
			  }
			alphaIndex++;
		      }
		    // After one palette's colors, this skips the 4 trailing alpha bytes and the next
		    // palette's RGB block, landing on that palette's first alpha byte. With 16 colors the
		    // index goes 52, then 68, then 124 = 72 + 52.
		    alphaIndex += 4 + rgbSize;
		  }
	      }
	    this.colorCounts[image] = colors;
	    if (Settings.debugSpriteLoading)
	      GameDebug.logLine("...read pal data");
	    if (Settings.usePngBuffer)
	      {
		if (!Settings.disableTransformCache
		    && (Settings.cacheFlipH || Settings.cacheFlipV))
		  this.cachedModuleImages = new Image[this.paletteCount][][];
		else
		  this.cachedImages = new Image[this.paletteCount][];
		for (int palette = 0; palette < this.paletteCount; palette++)
		  {
		    // Bit N of paletteMask selects palette N. Palettes whose bit is clear get no image,
		    // and their slot stays null.
		    if ((paletteMask & 1 << palette) != 0)
		      {
			// patch the image data with the selected palette
			if (Settings.useImageBlocks)
			  {
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize),
			       this.moduleBlocks[0], 41 + pngOffset, rgbSize);
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize) + rgbSize,
			       this.moduleBlocks[0],
			       41 + rgbSize + 8 + pngOffset, alphaSize);
			  }
			else
			  {
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize),
			       this.compressedModuleData, 41 + pngOffset, rgbSize);
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize) + rgbSize,
			       this.compressedModuleData,
			       41 + rgbSize + 8 + pngOffset, alphaSize);
			  }
			if (!Settings.disableTransformCache
			    && (Settings.cacheFlipH
				|| Settings.cacheFlipV))
			  {
			    // There is one image per palette, because the whole single image counts as one
			    // module here.
			    this.cachedModuleImages[palette] = new Image[1][1];
			    if (Settings.useImageBlocks)
			      this.cachedModuleImages[palette][0][0]
				= GameLoopBase.createImageFromBytes(this.moduleBlocks[0],
								  pngOffset, size);
			    else
			      this.cachedModuleImages[palette][0][0]
				= GameLoopBase.createImageFromBytes(this.compressedModuleData,
								  pngOffset, size);
			    if (Settings.trackImageMemory)
			      {
				allocatedCount++;
				allocatedBytes
				  += (this.cachedModuleImages[palette][0][0]
					      .getWidth
				      () * (this.cachedModuleImages[palette][0]
						    [0].getHeight
					    ()));
			      }
			  }
			else
			  {
			    this.cachedImages[palette] = new Image[1];
			    if (Settings.useImageBlocks)
			      this.cachedImages[palette][0]
				= GameLoopBase.createImageFromBytes(this.moduleBlocks[0],
								  pngOffset, size);
			    else
			      this.cachedImages[palette][0]
				= GameLoopBase.createImageFromBytes(this.compressedModuleData,
								  pngOffset, size);
			    if (Settings.trackImageMemory)
			      {
				allocatedCount++;
				allocatedBytes
				  += (this.cachedImages[palette][0].getWidth
				      () * (this.cachedImages[palette][0]
						.getHeight
					    ()));
			      }
			  }
		      }
		  }
		// The palette copies and image bytes are dropped once the images exist, so in this mode no
		// other palette can be built later from this sprite.
		this.paletteData = null;
		if (Settings.useImageBlocks)
		  {
		    this.moduleBlocks[0] = null;
		    this.moduleBlocks = null;
		  }
		else
		  this.compressedModuleData = null;
	      }
	  }
      }
    return offset;
  }
  
  int loadRawData(int offset, byte[] data) {
    if ((this.flags & 0x20000000) != 0)
      GameDebug.assertCondition
	(false, "LoadData_useRAW: loading RAW Image data for sprite, SINGLE IMAGE not supported currently!");
    // pixelFormat picks the decoder below; the second word is read only to advance offset.
    short pixelFormat = (short) ((data[offset++] & 0xff)
				 + ((data[offset++] & 0xff) << 8));
    short headerWord = (short) ((data[offset++] & 0xff)
				+ ((data[offset++] & 0xff) << 8));
    if (Settings.debugSpriteLoading)
      GameDebug.logLine("LoadData_useRaw: Loading RAW Module Images");
    if ((this.flags & 0x40000000) != 0)
      {
	this.paletteCount = data[offset++];
	if (Settings.debugSpriteLoading)
	  GameDebug.logLine
	    (new StringBuffer().append
	     ("LoadData_useRaw: Loading RAW Module Images with ").append
	     (this.paletteCount).append(" images (aka palettes)").toString());
      }
    else
      this.paletteCount = 1;
    // An existing pixel table is kept and only its missing rows are allocated, so a second load
    // refills it rather than replacing it.
    if (this.cachedPixels2 == null)
      this.cachedPixels2 = new int[this.paletteCount][][];
    if (pixelFormat == -30584)
      {
	this.hasAlpha = true;
	this.hasPalette = true;
	if (Settings.debugSpriteLoading)
	  GameDebug.logLine("LoadData_useRaw: Pixel Format is 8888");
      }
    else if (pixelFormat == -30712)
      {
	this.hasAlpha = false;
	this.hasPalette = false;
	if (Settings.debugSpriteLoading)
	  GameDebug.logLine("LoadData_useRaw: Pixel Format is 0888");
      }
    else if (pixelFormat == 17476)
      {
	this.hasAlpha = false;
	this.hasPalette = false;
	if (Settings.debugSpriteLoading)
	  GameDebug.logLine("LoadData_useRaw: Pixel Format is 4444");
      }
    for (int palette = 0; palette < this.paletteCount; palette++)
      {
	if (this.cachedPixels2[palette] == null)
	  this.cachedPixels2[palette] = new int[this.moduleCount][];
	for (int module = 0; module < this.moduleCount; module++)
	  {
	    // length is the module's byte count, not its pixel count; each decoder below divides it by
	    // its bytes per pixel.
	    int length = ((data[offset++] & 0xff)
			  + ((data[offset++] & 0xff) << 8)
			  + ((data[offset++] & 0xff) << 16)
			  + ((data[offset++] & 0xff) << 24));
	    int[] pixels = new int[length];
	    if (pixelFormat == -30584)
	      {
		// Four bytes per pixel, with the first byte in the top 8 bits: 0x80,0x11,0x22,0x33 gives
		// 0x80112233.
		int count = length >> 2;
		for (int p = 0; p < count; p++)
		  {
		    pixels[p]
		      = ((data[offset++] & 0xff) << 24
			 | (data[offset++] & 0xff) << 16
			 | (data[offset++] & 0xff) << 8
			 | data[offset++] & 0xff);
		    // magenta is the transparent key color
		    if ((pixels[p] & 0xffffff) == 16711935)
		      pixels[p] = 16711935;
		  }
	      }
	    else if (pixelFormat == -30712)
	      {
		// Three bytes per pixel, with alpha forced to 255: 0x12,0x34,0x56 gives 0xFF123456.
		// Magenta is rewritten with alpha 0, which is why it sets hasAlpha.
		int count = length / 3;
		for (int p = 0; p < count; p++)
		  {
		    pixels[p]
		      = (((data[offset++] & 0xff) << 16)
			 + ((data[offset++] & 0xff) << 8)
			 + (data[offset++] & 0xff) | ~0xffffff);
		    if ((pixels[p] & 0xffffff) == 16711935)
		      {
			pixels[p] = 16711935;
			this.hasAlpha = true;
		      }
		  }
	      }
	    else if (pixelFormat == 17476)
	      {
		// Two bytes per pixel, holding four 4-bit channels in alpha, red, green, blue order.
		int count = length >> 1;
		for (int p = 0; p < count; p++)
		  {
		    // expand each 4-bit channel to 8 bits
		    int alpha = (data[offset] & 0xf0 | data[offset] >> 4 & 0xf);
		    // Repeating the nibble maps 0x0..0xF evenly onto 0x00..0xFF; a byte of 0xF3 gives
		    // alpha 0xFF and red 0x33.
		    int red = ((data[offset] & 0xf) << 4 | data[offset] & 0xf);
		    int green = (data[offset + 1] & 0xf0
				 | data[offset + 1] >> 4 & 0xf);
		    int blue = ((data[offset + 1] & 0xf) << 4
				| data[offset + 1] & 0xf);
		    offset += 2;
		    pixels[p] = alpha << 24 | red << 16 | green << 8 | blue;
		    if ((pixels[p] & 0xffffff) == 16711935)
		      {
			pixels[p] = 16711935;
			this.hasAlpha = true;
		      }
		    if (alpha != 255)
		      {
			this.hasAlpha = true;
			if (alpha != 0)
			  this.hasPalette = true;
		      }
		  }
	      }
	    else
	      GameDebug.logLine(new StringBuffer().append
			    ("LoadData_useRaw: Unknown Pixel Format: 0x").append
			    (Integer.toHexString(pixelFormat)).toString());
	    this.cachedPixels2[palette][module] = pixels;
	  }
      }
    return offset;
  }
  
  /**
   * Builds cached images or pixel arrays for palette pal over modules from through to, both
   * inclusive. With fromPal >= 0 nothing is decoded, and palette pal shares the entries of
   * fromPal.
   */
  void buildCacheImages(int pal, int from, int to, int fromPal) {
    ensureCacheSlot(pal);
    if (sceneEnabled && cacheEffectParams != null)
      initCacheEffect(pal);
    
    if (Settings.usePngBuffer) {
      if (Settings.buildModuleImageCache) {
	if (Settings.debugSpriteLoading)
	  GameDebug.logLine(new StringBuffer().append
			("BuildCacheImages(").append
			(pal).append(", ").append
			(from).append(", ").append
			(to).append(", ").append
			(fromPal).append
			(")... ").append
			(this).toString());
	if (this.moduleCount == 0)
	  return;
	// -1 means up to the last module
	if (to == -1)
	  to = this.moduleCount - 1;
	if (!Settings.disableTransformCache
	    && (Settings.cacheFlipH
		|| Settings.cacheFlipV))
	  {
	    if (this.cachedModuleImages == null)
	      this.cachedModuleImages = new Image[this.paletteCount][][];
	    if (this.cachedModuleImages[pal] == null)
	      this.cachedModuleImages[pal] = new Image[this.moduleCount][1];
	  }
	else
	  {
	    if (this.cachedImages == null)
	      this.cachedImages = new Image[this.paletteCount][];
	    if (this.cachedImages[pal] == null)
	      this.cachedImages[pal] = new Image[this.moduleCount];
	  }
	// Entries are copied by reference, so both palettes point at the same Image objects. fromPal
	// must already be built over this range.
	if (fromPal >= 0)
	  {
	    // share the images already built for another palette
	    if (!Settings.disableTransformCache
		&& (Settings.cacheFlipH
		    || Settings.cacheFlipV))
	      {
		for (int i = from; i <= to; i++)
		  this.cachedModuleImages[pal][i]
		    = this.cachedModuleImages[fromPal][i];
	      }
	    else
	      {
		for (int i = from; i <= to; i++)
		  this.cachedImages[pal][i]
		    = this.cachedImages[fromPal][i];
	      }
	  }
	else
	  {
	    // The frame builders read the current palette, so it is switched to pal for the build and
	    // put back afterwards, and callers see it unchanged.
	    int savedPalette = this.currentPalette;
	    this.currentPalette = pal;
	    if (!Settings.disableCacheLock
		&& cacheLocked)
	      { }
	    if (!Settings.disableTransformCache
		&& (Settings.cacheFlipH || Settings.cacheFlipV))
	      {
		for (int module = from; module <= to; module++)
		  {
		    if (!Settings.filterModulesByAlpha
			|| getAlphaValue(module) == 0)
		      {
			if (Settings.debugSpriteLoading)
			  GameDebug.logLine(new StringBuffer().append
					(" Caching image for module ").append
					(module).toString());
			// Modules with a zero width or height get no image, and their cache slot stays null.
			if (this.getModuleX(module) > 0
			    && this.getModuleY(module) > 0)
			  this.cachedModuleImages[pal][module][0]
			    = this.buildFramePng(this.currentPalette,
						 false, module,
						 this.getModuleX(module),
						 this.getModuleY(module), 0);
		      }
		  }
	      }
	    else
	      {
		for (int module = from; module <= to; module++)
		  {
		    if (!Settings.filterModulesByAlpha
			|| getAlphaValue(module) == 0)
		      {
			if (Settings.debugSpriteLoading)
			  GameDebug.logLine(new StringBuffer().append
					(" Caching image for module ").append
					(module).toString());
			if (this.getModuleX(module) > 0
			    && this.getModuleY(module) > 0)
			  this.cachedImages[pal][module]
			    = this.buildFramePng(this.currentPalette,
						 false, module,
						 this.getModuleX(module),
						 this.getModuleY(module), 0);
		      }
		  }
	      }
	    if (!Settings.disableCacheLock
		&& cacheLocked)
	      { }
	    this.currentPalette = savedPalette;
	  }
	if (!Settings.disableCacheLock
	    && cacheLocked)
	  { }
      }
    } else {
      if (Settings.debugSpriteLoading)
	GameDebug.logLine(new StringBuffer().append
		      ("BuildCacheImages(").append
		      (pal).append(", ").append
		      (from).append(", ").append
		      (to).append(", ").append
		      (fromPal).append
		      (")... ").append
		      (this).toString());
      if (this.moduleCount == 0)
	return;
      // -1 means up to the last module
      if (to == -1)
	to = this.moduleCount - 1;
      if (Settings.supportRgbModules
	  && (!Settings.checkSpriteFlags
	      || (this.flags & 0x1000008) != 0))
	{
	  if (fromPal >= 0)
	    {
	      for (int i = from; i <= to; i++)
		{
		  if (!Settings.cacheAsPixels
		      && (!Settings.allowPixelCacheFlag
			  || (this.cacheFlags & 0x1) == 0))
		    this.cachedImages[pal][i]
		      = this.cachedImages[fromPal][i];
		  else
		    this.cachedPixels2[pal][i]
		      = this.cachedPixels2[fromPal][i];
		}
	    }
	  else
	    {
	      int savedPalette = this.currentPalette;
	      this.currentPalette = pal;
	      if (!Settings.disableCacheLock
		  && cacheLocked)
		{ }
	      for (int module = from; module <= to; module++)
		{
		  if ((!Settings.useModuleUsage
		       || this.moduleUsage == null
		       || this.moduleUsage[module] != 0)
		      && (!Settings.filterModulesByAlpha
			  || getAlphaValue(module) == 0))
		    {
		      if (Settings.debugSpriteLoading)
			GameDebug.logLine(new StringBuffer().append
				      (" Caching image for module ").append
				      (module).toString());
		      // The values from getModuleX and getModuleY serve as width and height here.
		      int width = this.getModuleX(module);
		      int height = this.getModuleY(module);
		      int numPixels = width * height;
		      if (width > 0 && height > 0)
			{
			  int[] pixels;
			  // Raw-pixel sprites were already decoded by loadRawData into cachedPixels2, so those
			  // pixels are used as they are.
			  if (Settings.supportRawPixels
			      && (this.flags & 8) != 0)
			    pixels = this.cachedPixels2[pal][module];
			  else if (Settings.supportScaling
				   && Sprite.initDoneFlag)
			    {
			      pixels = scaleFrameRgb(module);
			      // Scaled pixels come back at the scaled size, so width, height and numPixels
			      // follow it.
			      width = BufferUtil.scaleWidth(this.getModuleX(module));
			      height = BufferUtil.scaleHeight(this.getModuleY(module));
			      numPixels = width * height;
			    }
			  else
			    pixels = decodeFrameRgb(module);
			
			  if (pixels != null)
			    {
			      if (sceneEnabled && cacheEffectParams != null) 
				this.applyCacheEffect(pixels, width, height, pal, module);
			      else
				{
				  if (GameLoopBase.hasSpriteBuffer
				      && PixelEffects.hasPendingEffectsFlags() != 0) {
				    pixels = GameLoopBase.applyEffects(null, pixels, 0, 0, width, height, 0, this.hasAlpha, this.hasPalette, false);
				    // Effects can change the image size, so the cached image takes the effect's
				    // output dimensions.
				    width = GameLoopBase.effectOutWidth;
				    height = GameLoopBase.effectOutHeight;
				  }
				  
				  cacheImage(pixels, width, height,
					     pal, module);
				}
			
			      if (Settings.trackImageMemory)
				{
				  allocatedCount++;
				  // This counts pixels from before any effect, not bytes.
				  allocatedBytes += numPixels;
				}
			      pixels = null;
			    }
			}
		    }
		}
	      if (!Settings.disableCacheLock
		  && cacheLocked)
		{ }
	      this.currentPalette = savedPalette;
	    }
	}
      if (Settings.supportSingleImage && (!Settings.checkSpriteFlags
	  || (this.flags & 0x20000000) != 0))
	{
	  try
	    {
	      if (!Settings.cacheAsPixels
		  && (!Settings.allowPixelCacheFlag
		      || (this.cacheFlags & 0x1) == 0))
		{
		  if (this.cachedImages[pal] == null)
		    {
		      if ((this.flags & 0x40000000) != 0)
			this.cachedImages[pal]
			  = new Image[this.imageCount];
		      else
			this.cachedImages[pal] = new Image[1];
		    }
		}
	      else if (this.cachedPixels2[pal] == null)
		this.cachedPixels2[pal] = new int[1][];
	      byte[] data = this.getPixelData(0);
	      // patch the image data with the selected palette
	      if ((this.flags & 0x40000000) != 0)
		{
		  for (int i = 0; i < this.imageCount; i++)
		    {
		      // This uses the same palette layout as loadSingleImage, with getFrameRectIndex(i) in
		      // place of the color count.
		      int rgbSize = this.getFrameRectIndex(i) * 3 + 4;
		      int alphaSize = this.getFrameRectIndex(i) + 4;
		      System.arraycopy(this.bytesMatrix[i],
				       pal * (rgbSize + alphaSize),
				       this.moduleBlocks[i], 41, rgbSize);
		      System.arraycopy(this.bytesMatrix[i],
				       pal * (rgbSize + alphaSize) + rgbSize,
				       this.moduleBlocks[i], 41 + rgbSize + 8,
				       alphaSize);
		    }
		}
	      else
		{
		  int rgbSize = this.getFrameRectIndex(0) * 3 + 4;
		  int alphaSize = this.getFrameRectIndex(0) + 4;
		  // Patches palette pal into the image bytes before they are turned into an image,
		  // overwriting the previous palette's bytes.
		  System.arraycopy(this.paletteData, pal * (rgbSize + alphaSize),
				   data, 41, rgbSize);
		  System.arraycopy(this.paletteData,
				   pal * (rgbSize + alphaSize) + rgbSize,
				   data, 41 + rgbSize + 8, alphaSize);
		}
	      if (!Settings.cacheAsPixels
		  && (!Settings.allowPixelCacheFlag
		      || (this.cacheFlags & 0x1) == 0))
		{
		  if ((this.flags & 0x40000000) != 0)
		    {
		      for (int i = 0; i < this.imageCount; i++)
			{
			  this.cachedImages[pal][i]
			    = GameLoopBase.createImageFromBytes(this.moduleBlocks[i],
							      0, this.moduleBlocks[i]
								     .length);
			  if (Settings.rotateImages)
			    {
			      int height
				= this.cachedImages[pal][i].getHeight();
			      int width = this.cachedImages[pal][i].getWidth();
			      int[] is = new int[height * width];
			      DrawUtil.getImageRgb(this.cachedImages[pal][i],
						   is, 0, width,
						   0, 0, width, height);
			      this.cachedImages[pal][i] = null;
			      int[] rotated = new int[height * width];
			      // The rotated buffer is treated as height wide and width tall, so the transform
			      // swaps the two axes.
			      ImageTransform.transformImage
				(is, height, width,
				 4, rotated);
			      is = null;
			      this.cachedImages[pal][i]
				= Image.createRGBImage
				(rotated, height, width, true);
			      rotated = null;
			    }
			}
		    }
		  else
		    {
		      this.cachedImages[pal][0]
			= GameLoopBase.createImageFromBytes(data, 0, data.length);
		      if (Settings.rotateImages)
			{
			  int height = this.cachedImages[pal][0].getHeight();
			  int width = this.cachedImages[pal][0].getWidth();
			  int[] is = new int[height * width];
			  DrawUtil.getImageRgb(this.cachedImages[pal][0], is, 0,
					       width, 0, 0, width, height);
			  this.cachedImages[pal][0] = null;
			  int[] rotated = new int[height * width];
			  ImageTransform.transformImage(is, height, width, 4,
							rotated);
			  is = null;
			  this.cachedImages[pal][0]
			    = Image.createRGBImage(rotated, height, width, true);
			  rotated = null;
			}
		    }
		  if (Settings.trackImageMemory)
		    {
		      allocatedCount++;
		      allocatedBytes += (this.cachedImages[pal][0].getWidth
					 () * (this.cachedImages[pal][0]
						   .getHeight
					       ()));
		    }
		}
	      else
		{
		  this.cachedPixels2[pal][0] = new int[data.length];
		  System.arraycopy(data, 0, this.cachedPixels2[pal][0],
				   0, data.length);
		  if (Settings.trackImageMemory)
		    {
		      allocatedCount++;
		      allocatedBytes += data.length;
		    }
		}
	    }
	  catch (Exception exception)
	    {
	      // Any failure while building is only logged. Slots filled before it stay as they are,
	      // and the rest stay null.
	      GameDebug.logLine(new StringBuffer().append
			    ("exception ").append
			    (exception).toString());
	    }
	}
      if (!Settings.disableCacheLock && cacheLocked)
	{ }
    }
  }

  /**
   * Stores one module's pixels for palette pal, either as an int array or as an Image, depending
   * on the pixel-cache settings. pixels must hold at least width * height entries.
   */
  void cacheImage(int[] pixels, int width, int height, int pal, int frame) {
    int length = width * height;
    
    if (Settings.cacheAsPixels || (Settings.allowPixelCacheFlag && (this.cacheFlags & 0x1) != 0)) {
      // For raw-pixel sprites the pixels already live in cachedPixels2, so nothing is copied.
      if (!Settings.supportRawPixels || (this.flags & 0x8) == 0) {
	// The existing array is reused when its length matches, which avoids a new allocation on
	// rebuilds.
	if (this.cachedPixels2[pal][frame] == null
	    || this.cachedPixels2[pal][frame].length != length)
	  this.cachedPixels2[pal][frame] = new int[length];
	// With rotation, the stored data is height wide and width tall.
	if (Settings.rotateImages)
	  System.arraycopy
	   (copyIntRegion(pixels, height, width, 4), 0,
	    this.cachedPixels2[pal][frame], 0, length);
	else
	  System.arraycopy
	    (pixels, 0, this.cachedPixels2[pal][frame], 0, length);
      }
    } else {
      // the image needs alpha as soon as one pixel is not fully opaque
      boolean alpha = false;
      for (int i = 0; i < length; i++) {
	if ((pixels[i] & ~0xffffff) != 0xff000000) {
	  alpha = true;
	  break;
	}
      }
      if (Settings.rotateImages)
	this.cachedImages[pal][frame] = DrawUtil.createRgbImage
	  (copyIntRegion(pixels, height, width, 4), height, width, alpha);
      else
	this.cachedImages[pal][frame] = DrawUtil.createRgbImage
	  (pixels, width, height, alpha);
      // A 1x1 image is discarded, leaving a null slot.
      if (Settings.dropEmptyImages && this.cachedImages[pal][frame].getHeight() == 1
	  && this.cachedImages[pal][frame].getWidth() == 1)
	this.cachedImages[pal][frame] = null;
    }
  }
  
  byte imageCount;
  
  byte[][] bytesMatrix;
    byte[][] bytesP;
    short[][][] paletteShortCache; //   Cached images by palette id as [palette id][module id][image]


    /**
     * Decodes modules loadCount..lastModule into one palette index per pixel in bytesP. A
     * lastModule of -1 means through the last module. Nothing is built when the sprite has no
     * modules.
     */
    void buildPaletteIndexCache(int loadCount, int lastModule) {
        if (!Settings.spriteUsePaletteIndexCache) {
            GameDebug.assertCondition(false, "BuildPaletteIndexCacheImages: you must enable sprite_usePaletteIndexCache to use this.");
        }
        if (loadCount < 0) {
            GameDebug.assertCondition(false, new StringBuffer().append("BuildPaletteIndexCacheImages: Module index is ").append(loadCount).append(", it can't be negative!").toString());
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
        selectPalette(0);
        // Temporarily replace palette 0 with an identity map so decoded pixels hold palette indices
        if (Settings.useShortPixels) {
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
            if (!Settings.useModuleUsage
                    || (moduleUsage == null
                    || moduleUsage[module] != 0)) {
                if (!Settings.skipAlphaModules || getAlphaValue(module) == 0) {
                    int width = getModuleX(module);
                    int height = getModuleY(module);
                    int size = width * height;
                    // An existing buffer is reused, so it must already hold width*height bytes.
                    if (bytesP[module] == null) {
                        bytesP[module] = new byte[size];
                    }
                    int[] pixels = decodeFrameRgb(module);
                    byte[] bytes = bytesP[module];
                    if (Settings.supportRotation) {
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
        selectPalette(savedPalette);
        if (Settings.useShortPixels) {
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
        if (Settings.useShortPixels) {
            if (Settings.useRawCacheFlag && (cacheFlags & 1) != 0) {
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
        } else if (!Settings.forceRawIntCache && (!Settings.useRawCacheFlag ||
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
        if (Settings.useShortPixels) {
            if (Settings.useRawCacheFlag && (cacheFlags & 1) != 0) {
                if (paletteShortCache != null) {
                    i = paletteShortCache.length;
                }
            } else if (cachedImages != null) {
                i = cachedImages.length;
            }
        } else if (!Settings.forceRawIntCache && (!Settings.useRawCacheFlag || (cacheFlags & 1) == 0)) {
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
            GameDebug.assertCondition(false, new StringBuffer().append("AllocateExtraCache: cache id(").append(nextSlot).append(") must be >= 0.").toString());
        }
        if (Settings.useShortPixels) {
            if (Settings.useRawCacheFlag && (cacheFlags & 1) != 0) {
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
        } else if (!Settings.forceRawIntCache && (!Settings.useRawCacheFlag || (cacheFlags & 1) == 0)) {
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
        if (Settings.useShortPixels) {
            if (Settings.useRawCacheFlag && (cacheFlags & 1) != 0) {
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
        } else if (!Settings.forceRawIntCache && (!Settings.useRawCacheFlag || (cacheFlags & 1) == 0)) {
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
        if (Settings.spriteUsePaletteIndexCache && bytesP != null) {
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
        if (Settings.supportRotation) {
            int i = 0;
            if (Settings.moduleWHShort) {
                i = moduleTop[nodeIndex];
            } else {
                i = byteGlyphWidths[nodeIndex];
            }
            if (Settings.moduleWHShort) {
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
            if (Settings.useSpriteEffectScale
                    && PixelEffects.isFlagSet(13)) {
                i = i * PfxEffects.getSlotValueA() / 100;
            } else if (Settings.useSpriteEffectScaleAndGrayscale
                    && PixelEffects.isFlagSet(17)) {
                i = i * PfxEffects.getSlotValueB() / 100;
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
	/**
	 * Per-module byte stamp, compared with the low 8 bits of cachedFrameD.
	 */
	byte[] cachedFlags;
	static boolean enabledB;
	/**
	 * Packed (palette << 16 | module) of the module held in the shared pixel buffer.
	 */
	static int frameLimit;

	int alphaLevel = -1;

	/**
	 * Draws one module at (x, y). Bits 0 and 1 of flags mirror the module and bit 2 rotates it;
	 * size holds the source width and height. Depending on boundsMode, the call may only mark the
	 * module or grow the bounds instead of drawing.
	 */
	void drawModule(Graphics g, int moduleId, int x, int y, int flags, int[] size) {
		// The unrotated position and flags are kept here because the shape, bounds and RGB paths
		// restore them before drawing.
		int origX = x;
		int origY = y;
		int origFlags = flags;
		if (Settings.useRotatedCoordinates) {
			// swap the horizontal and vertical mirror bits for the rotated screen
			if ((flags & 1) == 0 || (flags & 2) == 0) {
				// Only one mirror bit is moved; when both are set the flags stay as they are.
				// Flags 1 becomes 2, and 5 becomes 6.
				if ((flags & 1) != 0) {
					flags = flags & ~1 | 2;
				} else if ((flags & 2) != 0) {
					flags = flags & ~2 | 1;
				}
			}
			int tmp = x;
			// The old y becomes the new x, counted back from screenSize. With screenSize 240, y 10
			// and a returned value of 20, x becomes 210.
			x = screenSize - y - getScaledIndexValue(moduleId, flags);
			y = tmp;
		}

		if (Settings.ENABLE_INTERACTIVE_LEVEL && enabledB) {
			return;
		}

		if (Settings.useModuleMappings && cacheIndex >= 0) {
			// The remap happens before marking and bounds, so both see the remapped id. A negative
			// cacheIndex leaves the id as it is.
			moduleId = cacheData[cacheIndex][moduleId];
		}

		if (Settings.sprite_useOperationMark) {
			if (boundsMode == 3) {
				if (moduleUsage == null) {
					GameDebug.assertCondition(false,
							"PaintModule: Using OPERATION_MARK, but marking array is not allocated! Make sure to call ModuleMarking_Init() first!");
				}
				// Sets one bit per flip/rotate combination, so a single byte records all 8
				// variants used. Flags 5 sets 0x20. Marking returns before anything is drawn.
				moduleUsage[moduleId] |= (byte) (1 << (flags & 7));
				return;
			}
		} else if (boundsMode == 3) {
			GameDebug.assertCondition(false, "PaintModule: Using OPERATION_MARK but sprite_useOperationMark is FALSE!");
		}

		int srcWidth = size[0];
		int srcHeight = size[1];
		int modWidth = srcWidth;
		int modHeight = srcHeight;
		if (Settings.useRotatedCoordinates) {
			modWidth = srcHeight;
			modHeight = srcWidth;
		}
		int drawWidth = modWidth;
		int drawHeight = modHeight;

		if ((flags & 4) != 0) {
			int tmp = modWidth;
			modWidth = modHeight;
			modHeight = tmp;
		}

		// shape modules (rectangles, arcs, triangles, lines, gradients)
		if (Settings.USE_SHAPE_MODULES && getAlphaValue(moduleId) != 0 && g != null) {
			if (Settings.SHAPE_COLOR_BYTE) {
				g.setColor(colorIndices[moduleId]);
			} else if (Settings.useSpriteEffectGrayscale && PixelEffects.isFlagSet(9)) {
				g.setColor(PixelEffects.toGrayscalePixel(colors[moduleId]));
			} else if (Settings.useSpriteEffectStencil && PixelEffects.isFlagSet(14)) {
				g.setColor(PixelEffects.getParam(14, 0));
			} else {
				g.setColor(colors[moduleId]);
			}
			if (Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13)) {
				int scaleX = PfxEffects.getSlotValueC();
				int scaleY = PfxEffects.getSlotValueA();
				// Percent scaling that truncates: a width of 40 at 150 gives 60, and a width of 3
				// at 50 gives 1.
				modWidth = modWidth * scaleX / 100;
				modHeight = modHeight * scaleY / 100;
			} else if (Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17)) {
				int stretchX = PfxEffects.getSlotValueD();
				int stretchY = PfxEffects.getSlotValueB();
				modWidth = modWidth * stretchX / 100;
				modHeight = modHeight * stretchY / 100;
			}
			switch (alphaData[moduleId]) {
				case 1:
					if (!Settings.disableModuleTypeRect) {
						if (Settings.useRotatedCoordinates) {
							x = origX;
							y = origY;
							int tmp = modWidth;
							modWidth = modHeight;
							modHeight = tmp;
						}
						// Shrinks the outline by one pixel, because an lcdui-style drawRect covers
						// width + 1 pixels; a 10 by 10 module is passed as 9 by 9.
						if (!Settings.RECT_INCLUSIVE_SIZE) {
							modWidth--;
							modHeight--;
						}
						if (Settings.useSpriteEffectBlend && PixelEffects.isFlagSet(12)) {
							int alpha = PixelEffects.getParam(12, 1);
							// Replaces the colour's alpha byte. Colour 0xFF112233 with alpha 0x80
							// becomes 0x80112233. Only the low 8 bits of alpha survive the shift.
							GameLoopBase.drawOutlineRect(g, x, y, modWidth, modHeight, colors[moduleId] & 0xffffff | alpha << 24);
							break;
						}
						GameLoopBase.drawRectOutline(g, x, y, modWidth, modHeight);
					}
					break;
				case 2:
					if (!Settings.disableModuleTypeFillRect) {
						if (Settings.useRotatedCoordinates) {
							x = origX;
							y = origY;
							int tmp = modWidth;
							modWidth = modHeight;
							modHeight = tmp;
						}
						if (Settings.SHAPE_COLOR_BYTE) {
							GameLoopBase.fillRect(g, x, y, modWidth, modHeight);
							break;
						}
						// translucent colors go through the alpha fill
						if ((colors[moduleId] & ~0xffffff) != 0xff000000 && (colors[moduleId] & ~0xffffff) != 0) {
							// With the alpha fill disabled, translucent rectangles draw nothing.
							if (!Settings.DISABLE_ALPHA_FILL_RECT) {
								if (Settings.useSpriteEffectGrayscale && PixelEffects.isFlagSet(9)) {
									TextCache.cacheTile(PixelEffects.toGrayscalePixel(colors[moduleId]));
									TextCache.drawTiledRegion(g, x, y, modWidth, modHeight);
									break;
								}
								TextCache.cacheTile(colors[moduleId]);
								TextCache.drawTiledRegion(g, x, y, modWidth, modHeight);
							}
							break;
						}
						if (Settings.useSpriteEffectBlend && PixelEffects.isFlagSet(12)) {
							int alpha = PixelEffects.getParam(12, 1);
							TextCache.cacheTile(colors[moduleId] & 0xffffff | alpha << 24);
							TextCache.drawTiledRegion(g, x, y, modWidth, modHeight);
							break;
						}
						GameLoopBase.fillRect(g, x, y, modWidth, modHeight);
					}
					break;
				case 3:
				case 4:
					{
						if (Settings.disableModuleTypeArc && Settings.disableModuleTypeFillArc) {
							break;
						}
						if (Settings.useRotatedCoordinates) {
							x = origX;
							y = origY;
							int tmp = modWidth;
							modWidth = modHeight;
							modHeight = tmp;
							// Arcs use the unrotated flags, which undoes the mirror-bit swap made
							// above.
							flags = origFlags;
						}
						// An offset of -1 means the module has no shape parameters, and nothing is
						// drawn.
						int offset = findPairValue(moduleId);
						if (offset != -1) {
							int startAngle = curveData[offset + 0];
							int arcAngle = curveData[offset + 1];
							// Worked case: start 30 and arc 60 with flags 2 become start -30 and
							// arc -60; bit 2 then subtracts another 90.
							if ((flags & 1) != 0) {
								startAngle = 90 - startAngle;
							}
							if ((flags & 2) != 0) {
								startAngle = -startAngle;
								arcAngle = -arcAngle;
							}
							if ((flags & 4) != 0) {
								startAngle -= 90;
							}
							if (!Settings.disableModuleTypeArc && alphaData[moduleId] == 3) {
								GameLoopBase.drawArc(g, x, y, modWidth, modHeight, startAngle, arcAngle);
								break;
							}
							if (!Settings.disableModuleTypeFillArc) {
								GameLoopBase.fillArc(g, x, y, modWidth, modHeight, startAngle, arcAngle);
							}
						}
						break;
					}
				case 6:
				case 7:
					{
						if (Settings.disableModuleTypeTriangle && Settings.disableModuleTypeFillTriangle) {
							break;
						}
						int offset = findPairValue(moduleId);
						if (offset != -1) {
							if (Settings.useRotatedCoordinates) {
								flags = origFlags;
								x = origX;
								y = origY;
							}
							int x1 = curveData[offset + 0];
							int y1 = curveData[offset + 1];
							int x2 = curveData[offset + 2];
							int y2 = curveData[offset + 3];
							int baseX = x;
							int baseY = y;
							// The first vertex sits at (x, y) and the other two are offsets from
							// it. After a mirror, the origin moves by the largest offset. Offsets
							// 10 and -4 become -10 and 4, and x grows by 10.
							if ((flags & 1) != 0) {
								x1 = -x1;
								x2 = -x2;
								x += GameLoopBase.abs(x1) > GameLoopBase.abs(x2) ? GameLoopBase.abs(x1) : GameLoopBase.abs(x2);
							}
							if ((flags & 2) != 0) {
								y1 = -y1;
								y2 = -y2;
								y += GameLoopBase.abs(y1) > GameLoopBase.abs(y2) ? GameLoopBase.abs(y1) : GameLoopBase.abs(y2);
							}
							// Turns each offset (dx, dy) into (-dy, dx) and moves the origin. From
							// (0, 0) with y offsets 5 and 8, the origin becomes (8, 0) and offset
							// (a, 5) becomes (-5, a).
							if ((flags & 4) != 0) {
								int maxY = GameLoopBase.abs(y1) > GameLoopBase.abs(y2) ? GameLoopBase.abs(y1) : GameLoopBase.abs(y2);
								int deltaY = y - baseY;
								y = baseY + (x - baseX);
								x = baseX - deltaY + maxY;
								int tmp1 = x1;
								x1 = -y1;
								y1 = tmp1;
								int tmp2 = x2;
								x2 = -y2;
								y2 = tmp2;
							}
							// Kind 6 draws the three edges; kind 7 fills the triangle.
							if (!Settings.disableModuleTypeTriangle && alphaData[moduleId] == 6) {
								GameLoopBase.drawLine(g, x, y, x + x1, y + y1);
								GameLoopBase.drawLine(g, x + x1, y + y1, x + x2, y + y2);
								GameLoopBase.drawLine(g, x, y, x + x2, y + y2);
								break;
							}
							if (!Settings.disableModuleTypeFillTriangle) {
								GameLoopBase.fillTriangle(g, x, y, x + x1, y + y1, x + x2, y + y2);
							}
						}
						break;
					}
				case 8:
					if (!Settings.disableModuleTypeLine) {
						if (Settings.useRotatedCoordinates) {
							x = origX;
							y = origY;
							int tmp = modWidth;
							modWidth = modHeight;
							modHeight = tmp;
						}
						int startX = x;
						int endX = x + modWidth;
						int startY = y;
						int endY = y + modHeight;
						int reserved = 0;
						if ((flags & 1) != 0) {
							int tmp = startX;
							startX = endX;
							endX = tmp;
						}
						if ((flags & 2) != 0) {
							int tmp = startY;
							startY = endY;
							endY = tmp;
						}
						// Bit 2 swaps the x ends again, so bits 0 and 2 together leave the line
						// unchanged.
						if ((flags & 4) != 0) {
							int tmp = startX;
							startX = endX;
							endX = tmp;
						}
						GameLoopBase.drawLine(g, startX, startY, endX, endY);
					}
					break;
				case 9:
					if (!Settings.disableModuleTypeFillRectGradient) {
						if (Settings.useRotatedCoordinates) {
							x = origX;
							y = origY;
							int tmp = modWidth;
							modWidth = modHeight;
							modHeight = tmp;
						}
						int offset = findPairValue(moduleId);
						if (offset != -1) {
							int color1 = colors[moduleId];
							// Builds the second colour from two shorts: the low half from the
							// first and the high half from the second. For 0x3344 and 0x1122 the
							// result is 0x11223344. The & 0xffff stops a negative short, such as
							// 0x8000, from filling the high half with ones.
							int color2 = curveData[offset + 0] & 0xffff | curveData[offset + 1] << 16 & ~0xffff;
							short direction = curveData[offset + 2];
							int offsetX = 0;
							int offsetY = 0;
							int width = modWidth;
							int height = modHeight;
							int reserved = 0;
							if ((flags & 1) != 0 && direction < 2) {
								int tmp = color1;
								color1 = color2;
								color2 = tmp;
							}
							// Directions 0 and 1 swap colours on a horizontal mirror; directions 2
							// and 3 swap on a vertical one.
							if ((flags & 2) != 0 && direction > 1) {
								int tmp = color1;
								color1 = color2;
								color2 = tmp;
							}
							int gradientFlags;
							if (direction == 0) {
								gradientFlags = 4;
							} else if (direction == 1) {
								gradientFlags = 8;
							} else if (direction == 2) {
								gradientFlags = 16;
							} else {
								// Any direction above 2 maps to 32.
								gradientFlags = 32;
							}
							if ((flags & 4) != 0) {
								// Bit 2 cycles the gradient flag: 4 to 16, 16 to 8, 8 to 32, and
								// 32 back to 4.
								if (gradientFlags == 4) {
									gradientFlags = 16;
								} else if (gradientFlags == 8) {
									gradientFlags = 32;
								} else if (gradientFlags == 16) {
									gradientFlags = 8;
								} else if (gradientFlags == 32) {
									gradientFlags = 4;
								}
							}
							GameLoopBase.drawGradientRect(g, x + offsetX, y + offsetY, width, height, color1, color2, gradientFlags);
						}
					}
					break;
				default:
					break;
			}
			return;
		}

		// bounding rectangle computation
		if (Settings.useOperationRect) {
			// Mode 1 only grows the static bounds shared by all sprites, so the caller must reset
			// them before a pass. On the rotated screen the unrotated position and size are used.
			if (boundsMode == 1) {
				if (Settings.useRotatedCoordinates) {
					x = origX;
					y = origY;
					modWidth = srcWidth;
					modHeight = srcHeight;
				}
				if ((flags & 4) != 0) {
					int tmp = modWidth;
					modWidth = modHeight;
					modHeight = tmp;
				}
				if (Settings.USE_SHAPE_MODULES && !Settings.DISABLE_CENTERED_MODULES && getAlphaValue(moduleId) == 5) {
					// Kind 5 modules are centred on (x, y). A 30 by 20 module at (100, 50) spans
					// 85 to 115 and 40 to 60.
					x -= modWidth >> 1;
					y -= modHeight >> 1;
				}
				if (x < boundsMinX) {
					boundsMinX = x;
				}
				if (y < boundsMinY) {
					boundsMinY = y;
				}
				if (x + modWidth > boundsMaxX) {
					boundsMaxX = x + modWidth;
				}
				if (y + modHeight > boundsMaxY) {
					boundsMaxY = y + modHeight;
				}
				return;
			}
		} else if (boundsMode == 1) {
			GameDebug.assertCondition(false, "Error: Trying to use COMPUTE RECT OPERATION but sprite_useOperationRect is FALSE!!!");
		}

		// Reached only when g is null for a shape module; nothing further is done for it.
		if (Settings.DRAW_VIA_RGB_BUFFER && Settings.USE_SHAPE_MODULES && getAlphaValue(moduleId) != 0) {
			return;
		}

		// rebuild the cached image when it is out of date
		if (Settings.CACHE_IMAGES && currentPalette == cachedFrameC && cachedFlags != null && cachedFlags[moduleId] != (byte) cachedFrameD) {
			boolean locked = cacheLocked;
			// cacheLocked is cleared only for this single-module rebuild and then restored, so the
			// lock state seen by other callers does not change.
			cacheLocked = false;
			buildCacheImages(currentPalette, moduleId, moduleId, -1);
			cacheLocked = locked;
			cachedFlags[moduleId] = (byte) cachedFrameD;
		}

		if (Settings.BUILD_MODULE_USING_CLIP) {
			// This second swap undoes the one made above, so this path works with the unswapped
			// size.
			if ((flags & 4) != 0) {
				int tmp = modWidth;
				modWidth = modHeight;
				modHeight = tmp;
			}
			if (Settings.USE_MODULE_CENTER && (this.flags & 0x20000000) != 0) {
				// An empty module returns before the clip is touched.
				if (modWidth <= 0 || modHeight <= 0) {
					return;
				}
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipW = g.getClipWidth();
				int clipH = g.getClipHeight();
				int x1 = x;
				int y1 = y;
				int x2 = x + modWidth;
				int y2 = y + modHeight;
				if (x < clipX) {
					x1 = clipX;
				}
				if (y < clipY) {
					y1 = clipY;
				}
				if (x2 > clipX + clipW) {
					x2 = clipX + clipW;
				}
				if (y2 > clipY + clipH) {
					y2 = clipY + clipH;
				}
				if (!Settings.USE_CLIPPING) {
					// Intersects the clip with the module rectangle, then draws the whole shared
					// image shifted back by the module offset. A module at offset (16, 8) drawn at
					// (100, 50) places the image at (84, 42). The saved clip is restored
					// afterwards.
					g.setClip(x1, y1, x2 - x1, y2 - y1);
				}
				if (!Settings.CLEAR_INVALID_MODULE_RECT && (Settings.ENABLE_REVERSE_ROTATION || Settings.ENABLE_ROTATION)) {
					if (Settings.moduleXYByte) {
						if (recordOperation(cachedModuleImages[currentPalette][0][0], x, y, modWidth, modHeight, 0, moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff)) {
							g.drawImage(cachedModuleImages[currentPalette][0][0], x - (moduleXBytes[moduleId] & 0xff), y - (moduleYBytes[moduleId] & 0xff), 0);
						}
					} else if (Settings.moduleXYShort && recordOperation(cachedModuleImages[currentPalette][0][0], x, y, modWidth, modHeight, 0, largeOffsetX[moduleId], largeOffsetY[moduleId])) {
						g.drawImage(cachedModuleImages[currentPalette][0][0], x - largeOffsetX[moduleId], y - largeOffsetY[moduleId], 0);
					}
				} else if (!Settings.USE_CLIPPING) {
					if (Settings.moduleXYByte) {
						if (recordOperation(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff)) {
							g.drawImage(cachedImages[currentPalette][0], x - (moduleXBytes[moduleId] & 0xff), y - (moduleYBytes[moduleId] & 0xff), 0);
						}
					} else if (Settings.moduleXYShort && recordOperation(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, largeOffsetX[moduleId], largeOffsetY[moduleId])) {
						g.drawImage(cachedImages[currentPalette][0], x - largeOffsetX[moduleId], y - largeOffsetY[moduleId], 0);
					}
				} else if (Settings.moduleXYByte) {
					if (recordOperation(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff)) {
						if (Settings.USE_CREATE_IMAGE_REGION) {
							g.drawImage(Image.createImage(cachedImages[currentPalette][0], moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff, modWidth, modHeight, 0), x, y, 0);
						} else {
							DeviceCanvas.drawRegionClipped(g, cachedImages[currentPalette][0], moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff, modWidth, modHeight, 0, x, y, 0);
						}
					}
				} else if (Settings.moduleXYShort && recordOperation(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, largeOffsetX[moduleId], largeOffsetY[moduleId])) {
					if (Settings.USE_CREATE_IMAGE_REGION) {
						g.drawImage(Image.createImage(cachedImages[currentPalette][0], largeOffsetX[moduleId], largeOffsetY[moduleId], modWidth, modHeight, 0), x, y, 0);
					} else {
						DeviceCanvas.drawRegionClipped(g, cachedImages[currentPalette][0], largeOffsetX[moduleId], largeOffsetY[moduleId], modWidth, modHeight, 0, x, y, 0);
					}
				}
				if (!Settings.USE_CLIPPING) {
					g.setClip(clipX, clipY, clipW, clipH);
				}
			} else if (!Settings.CLEAR_INVALID_MODULE_RECT && (Settings.ENABLE_REVERSE_ROTATION || Settings.ENABLE_ROTATION)) {
				if (cachedModuleImages == null || currentPalette >= cachedModuleImages.length
						|| cachedModuleImages[currentPalette] == null
						|| moduleId >= cachedModuleImages[currentPalette].length
						|| cachedModuleImages[currentPalette][moduleId] == null
						|| flags >= cachedModuleImages[currentPalette][moduleId].length
						|| cachedModuleImages[currentPalette][moduleId][flags] == null) {
					GameDebug.assertCondition(false,
							"Not loaded module image: pal = "
							+ currentPalette + " module = " + moduleId
							+ " flags = " + flags);
				}

				int index;
				// With this sprite flag set, one image serves all flip combinations.
				if (Settings.SINGLE_FLIP_IMAGE_FLAG && Settings.checkSpriteFlags && (this.flags & 0x2000000) != 0) {
					index = 0;
				} else {
					index = flags;
				}

				Image img = null;
				// An index past the end leaves img null, and the image is then loaded on demand.
				if (index < cachedModuleImages[currentPalette][moduleId].length) {
					img = cachedModuleImages[currentPalette][moduleId][index];
				}

				if (img == null) {
					img = buildFramePng(currentPalette, false, moduleId, modWidth, modHeight, index);
				}

				if (recordOperation(img, x, y, modWidth, modHeight, 0, 0, 0)) {
					g.drawImage(img, x, y, 0);
				}
			} else {
				if (cachedImages == null || currentPalette >= cachedImages.length
						|| cachedImages[currentPalette] == null
						|| moduleId >= cachedImages[currentPalette].length) {
					GameDebug.assertCondition(false,
							"Not loaded module image: pal = " + currentPalette
							+ " module = " + moduleId);
				}

				if (Settings.SINGLE_FLIP_IMAGE_FLAG && Settings.checkSpriteFlags && (this.flags & 0x2000000) != 0) {
					Image img = cachedImages[currentPalette][moduleId];
					if (img == null) {
						img = buildFramePng(currentPalette, false, moduleId, modWidth, modHeight, 0);
					}

					if (img == null) {
						GameDebug.assertCondition(false, "Not loaded module image");
					}

					if (recordOperation(img, x, y, modWidth, modHeight, 0, 0, 0)) {
						g.drawImage(img, x, y, 0);
					}
				} else if (Settings.CLEAR_INVALID_MODULE_RECT) {
					if (recordOperation(cachedImages[currentPalette][moduleId], x, y, modWidth, modHeight, flipTransforms[flags & 7], 0, 0)) {
						if (flipTransforms[flags & 7] == 0) {
							g.drawImage(cachedImages[currentPalette][moduleId], x, y, 0);
						} else if (Settings.USE_CREATE_IMAGE_REGION) {
							g.drawImage(Image.createImage(cachedImages[currentPalette][moduleId], 0, 0, modWidth, modHeight, flipTransforms[flags & 7]), x, y, 0);
						} else {
							DeviceCanvas.drawRegionClipped(g, cachedImages[currentPalette][moduleId], 0, 0, modWidth, modHeight, flipTransforms[flags & 7], x, y, 0);
						}
					}
				} else if (recordOperation(cachedImages[currentPalette][moduleId], x, y, modWidth, modHeight, 0, 0, 0)) {
					g.drawImage(cachedImages[currentPalette][moduleId], x, y, 0);
				}
			}
		} else {
			if (modWidth <= 0 || modHeight <= 0) {
				return;
			}

			if (!Settings.disableClipCheck && DrawUtil.isGraphicsReady(g)) {
				if (Settings.useRotatedCoordinates) {
					// The visibility test uses the unrotated origin, with the size swapped back.
					if (!ClipCheck.isClipVisible(g, origX, origY, modHeight, modWidth)) {
						return;
					}
				} else if (!ClipCheck.isClipVisible(g, x, y, modWidth, modHeight)) {
					return;
				}
			}

			// Coordinates are scaled only after initDoneFlag is set.
			if (Settings.useScaling && initDoneFlag) {
				x = BufferUtil.scaleWidth(x);
				y = BufferUtil.scaleHeight(y);
			}

			int[] pixels = null;
			Image image = null;
			Object data = null;

			// modules cut from one shared image
			if (Settings.USE_MODULE_CENTER && (!Settings.checkSpriteFlags || (this.flags & 0x20000000) != 0)) {
				if ((flags & 4) != 0) {
					int tmp = modWidth;
					modWidth = modHeight;
					modHeight = tmp;
				}
				if (!Settings.checkSpriteFlags || (this.flags & 0x20000000) != 0) {
					if (!Settings.ALWAYS_RGB_CACHE && (!Settings.RGB_CACHE_BY_FLAG || (cacheFlags & 1) == 0)) {
						if (cachedImages == null || cachedImages[currentPalette] == null) {
							buildCacheImages(currentPalette, 0, 0, 0);
						}
						int srcX = 0;
						int srcY = 0;
						if (Settings.moduleXYShort && (!Settings.checkSpriteFlags || (this.flags & 0x20) != 0)) {
							srcX = largeOffsetX[moduleId];
							srcY = largeOffsetY[moduleId];
						} else if (Settings.moduleXYByte && (!Settings.checkSpriteFlags || (this.flags & 2) != 0)) {
							srcX = moduleXBytes[moduleId] & 0xff;
							srcY = moduleYBytes[moduleId] & 0xff;
						}
						if (Settings.SINGLE_IMAGE_FLIPS) {
							int imageIndex = flipTransforms[flags & 7];
							// Transforms other than 0, 1 and 2 fall back to image 0.
							if (imageIndex > 2) {
								imageIndex = 0;
							}
							image = cachedImages[currentPalette][imageIndex];
							if (flipTransforms[flags & 7] == 2) {
								// Values 1 and 2 are the lcdui Sprite TRANS_MIRROR_ROT180 and
								// TRANS_MIRROR constants. These pick a pre-mirrored copy, so the
								// source offset is mirrored within it. For an image 256 wide with
								// srcX 16 and width 32, srcX becomes 208.
								srcX = image.getWidth() - (srcX + modWidth);
							} else if (flipTransforms[flags & 7] == 1) {
								srcY = image.getHeight() - (srcY + modHeight);
							}
						} else {
							int mappedModule = getExtraByte(moduleId);
							int palette = getCurrentPaletteFor(mappedModule);
							image = cachedImages[palette][mappedModule];
						}
						if (GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0) {
							boolean alpha = hasAlpha;
							int[] buffer = PixelBufferPool.getIntPixelBuffer(null);
							DrawUtil.getImageRgb(image, buffer, 0, modWidth, srcX, srcY, modWidth, modHeight);
							// The effect works on a pooled copy and may change the size, which is
							// read back from effectWidth and effectHeight. A null result draws
							// nothing.
							int[] result = GameLoopBase.applyEffects(g, buffer, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
							if (result == null) {
								return;
							}
							modWidth = GameLoopBase.effectOutWidth;
							modHeight = GameLoopBase.effectOutHeight;
							// Flags are cleared after the effect, so its output is drawn
							// untransformed.
							flags = 0;
							drawWidth = modWidth;
							drawHeight = modHeight;
							if (Settings.EFFECT_AS_IMAGE) {
								g.drawImage(DrawUtil.createRgbImage(result, modWidth, modHeight, alpha), x, y, 0);
							} else if (Settings.useRotatedCoordinates) {
								GameLoopBase.drawRgbFull(g, result, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, true, 0, -1, false);
							} else {
								DrawUtil.drawRgb(g, result, 0, drawWidth, x, y, drawWidth, drawHeight, alpha);
							}
						} else {
							if (Settings.useRotatedCoordinates) {
								// On the rotated screen the source rectangle is rotated inside the
								// image. With image width 128, srcX 10, srcY 20 and modWidth 16,
								// this gives srcX 92 and srcY 10.
								int rotatedX = image.getWidth() - (srcY + modWidth);
								srcY = srcX;
								srcX = rotatedX;
							}
							if (Settings.CLIP_REGION_DRAW) {
								int clipX = g.getClipX();
								int clipY = g.getClipY();
								int clipW = g.getClipWidth();
								int clipH = g.getClipHeight();
								int x1 = x;
								int y1 = y;
								int x2 = x + modWidth;
								int y2 = y + modHeight;
								if (x < clipX) {
									x1 = clipX;
								}
								if (y < clipY) {
									y1 = clipY;
								}
								if (x2 > clipX + clipW) {
									x2 = clipX + clipW;
								}
								if (y2 > clipY + clipH) {
									y2 = clipY + clipH;
								}
								g.setClip(x1, y1, x2 - x1, y2 - y1);
								if (recordOperation(image, x, y, modWidth, modHeight, 0, srcX, srcY)) {
									g.drawImage(image, x - srcX, y - srcY, 0);
								}
								g.setClip(clipX, clipY, clipW, clipH);
							} else if (Settings.DRAW_VIA_RGB_BUFFER && scratchBuffer != null) {
								boolean alpha = GameLoopBase.effectInterpolate;
								int[] buffer = PixelBufferPool.getIntPixelBuffer(null);
								DrawUtil.getImageRgb(image, buffer, 0, modWidth, srcX, srcY, modWidth, modHeight);
								GameLoopBase.drawRgbFull(g, buffer, 0, modWidth, x, y, modWidth, modHeight, alpha, alpha, flags, -1, false);
							} else if (recordOperation(image, x, y, modWidth, modHeight, flipTransforms[flags & 7], srcX, srcY)) {
								if (Settings.USE_CREATE_IMAGE_REGION) {
									g.drawImage(Image.createImage(image, srcX, srcY, modWidth, modHeight, flipTransforms[flags & 7]), x, y,
											0);
								} else {
									// 1 by 1 modules are skipped only on the drawRegion path.
									if (Settings.SKIP_SINGLE_PIXEL_MODULES && modWidth == 1 && modHeight == 1) {
										return;
									}
									DeviceCanvas.drawRegionClipped(g, image, srcX, srcY, modWidth, modHeight, flipTransforms[flags & 7], x, y, 0);
								}
							}
						}
					} else {
						if (cachedPixels2 == null || cachedPixels2[currentPalette] == null) {
							buildCacheImages(currentPalette, 0, 0, 0);
						}
						if (recordOperation(cachedPixels2[currentPalette][0], x, y, modWidth, modHeight, 0, 0, 0)) {
							GameLoopBase.drawRgb(g, cachedPixels2[currentPalette][0], 0, modWidth, x, y, modWidth, modHeight, hasAlpha, hasPalette, 0);
						}
					}
				}
			}

			if (Settings.USE_FALLBACK_IMAGES) {
				if (fallbackImages != null && fallbackImages[currentPalette] != null) {
					image = fallbackImages[currentPalette];
				}
				if (image != null) {
					int srcX = 0;
					int srcY = 0;
					if (Settings.moduleXYByte) {
						srcX = moduleXBytes[moduleId] & 0xff;
						srcY = moduleYBytes[moduleId] & 0xff;
					} else if (Settings.moduleXYShort) {
						srcX = largeOffsetX[moduleId];
						srcY = largeOffsetY[moduleId];
					}
					if (Settings.useRotatedCoordinates) {
						int rotatedX = image.getWidth() - (srcY + modWidth);
						srcY = srcX;
						srcX = rotatedX;
					}
					if (recordOperation(image, x, y, modWidth, modHeight, flipTransforms[flags & 7], srcX, srcY)) {
						if (Settings.USE_CREATE_IMAGE_REGION) {
							g.drawImage(Image.createImage(image, srcX, srcY, modWidth, modHeight, flipTransforms[flags & 7]), x, y, 0);
						} else {
							DeviceCanvas.drawRegionClipped(g, image, srcX, srcY, modWidth, modHeight, flipTransforms[flags & 7], x, y, 0);
						}
					}
				}
			}

			// per-module cache of images or decoded pixels
			if (Settings.USE_MODULE_CACHE && (!Settings.checkSpriteFlags || (this.flags & 0x1000008) != 0) && !Settings.DISABLE_MODULE_CACHE) {
				if (cachedImages != null && cachedImages[currentPalette] != null) {
					image = cachedImages[currentPalette][moduleId];
				}
				if (cachedPixels2 != null && cachedPixels2[currentPalette] != null) {
					pixels = cachedPixels2[currentPalette][moduleId];
				}
				// the shared pixel buffer still holds this module from the last decode
				if (Settings.USE_SINGLE_FRAME_CACHE && pixels == null && image == null && PixelBufferPool.isBufferReady()
						&& moduleId == (frameLimit & 0xffff) && currentPalette == (frameLimit & 0xfff0000) >> 16) {
					pixels = PixelBufferPool.getIntPixelBuffer(null);
					if (Settings.LOG_CACHE_HITS) {
						GameDebug.logLine("PaintModule: Single Frame Module Cache Hit! Pal[" + currentPalette
								+ "] and Module[" + moduleId + "]");
					}
				}
				if (Settings.spriteUsePaletteIndexCache) {
					// Builds the palette index cache for this one module only, and only while no
					// image exists for it.
					if (image == null && (cacheFlags & 8) != 0 && (bytesP == null || bytesP[moduleId] == null)) {
						buildPaletteIndexCache(moduleId, moduleId);
					}
				} else if ((cacheFlags & 8) != 0) {
					GameDebug.assertCondition(false, "PaintModule: Using FLAG_USE_PAL_INDEX_CACHE but sprite_usePaletteIndexCache is FALSE!");
				}
				boolean alpha = hasAlpha;
				// Takes the image route unless an RGB cache is forced, or the palette index cache
				// is active without an image.
				if (!Settings.ALWAYS_RGB_CACHE && (!Settings.RGB_CACHE_BY_FLAG || (cacheFlags & 1) == 0)
						&& (!Settings.spriteUsePaletteIndexCache || image != null || (cacheFlags & 8) == 0)) {
					if (image == null) {
						int[] decoded = pixels;
						// fromCache marks pixels that came from a cache; only freshly decoded
						// pixels are rotated for the rotated screen.
						int fromCache = 1;
						if (decoded == null) {
							fromCache = 0;
							decoded = decodeFrameRgb(moduleId);
						}
						if (decoded == null) {
							if (Settings.LOG_DECODE_ERRORS) {
								GameDebug.logLine("DecodeImage() FAILED !");
							}
							return;
						}
						if (PixelBufferPool.isBufferReady()) {
							// Records which module the shared pixel buffer now holds, so the next
							// call for the same palette and module can skip decoding.
							frameLimit = currentPalette << 16 | moduleId;
						}
						if (Settings.DRAW_DECODED_DIRECT || GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0) {
							int effectDrawn = 0;
							if (GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0) {
								if (Settings.useRotatedCoordinates) {
									// rotateTable remaps the low three flip bits for the rotated
									// screen and keeps all higher bits.
									flags = rotateTable[origFlags & 7] | origFlags & ~7;
									int tmp = drawWidth;
									drawWidth = drawHeight;
									drawHeight = tmp;
								}
								decoded = GameLoopBase.applyEffects(g, decoded, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
								if (decoded == null) {
									return;
								}
								alpha = GameLoopBase.effectInterpolate;
								modWidth = GameLoopBase.effectOutWidth;
								modHeight = GameLoopBase.effectOutHeight;
								flags = 0;
								drawWidth = modWidth;
								drawHeight = modHeight;
								if (Settings.EFFECT_AS_IMAGE) {
									g.drawImage(DrawUtil.createRgbImage(decoded, modWidth, modHeight, alpha), x, y, 0);
									return;
								}
								GameLoopBase.drawRgbFull(g, decoded, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, alpha, flags, -1, false);
								effectDrawn = 1;
								if (Settings.EFFECT_DRAW_ONLY) {
									return;
								}
							}
							if (Settings.CACHE_DECODED_IMAGES && cacheSlot >= 0) {
								if (cachedImages == null) {
									// The image cache is allocated lazily as paletteCount by
									// moduleCount.
									cachedImages = new Image[paletteCount][];
									for (int pal = 0; pal < paletteCount; pal++) {
										cachedImages[pal] = new Image[moduleCount];
									}
								}
								Image built;
								if (Settings.useRotatedCoordinates && effectDrawn == 0) {
									// rotate the decoded pixels by 90 degrees
									int[] rotated = new int[modWidth * modHeight];
									int rows = modHeight;
									int cols = modWidth;
									if ((flags & 4) != 0) {
										rows = modWidth;
										cols = modHeight;
									}
									// Writes the decoded pixels into rotated order. With 3 columns
									// and 2 rows, decoded[0] lands at rotated[2] and decoded[1] at
									// rotated[5]. The array size stays modWidth * modHeight.
									for (int row = 0; row < rows; row++) {
										for (int col = 0; col < cols; col++) {
											rotated[cols - col - 1 + row * cols] = decoded[row + rows * col];
										}
									}
									if ((flags & 4) != 0) {
										built = DrawUtil.createRgbImage(rotated, modHeight, modWidth, hasAlpha);
									} else {
										built = DrawUtil.createRgbImage(rotated, modWidth, modHeight, hasAlpha);
									}
								} else if ((flags & 4) != 0) {
									built = DrawUtil.createRgbImage(decoded, modHeight, modWidth, hasAlpha);
								} else {
									built = DrawUtil.createRgbImage(decoded, modWidth, modHeight, hasAlpha);
								}
								// The built image is cached before drawing; when an effect has
								// already drawn, it is only cached.
								cacheFrameImage(moduleId, built);
								if (effectDrawn != 0) {
									return;
								}
								if (recordOperation(built, x, y, modWidth, modHeight, flipTransforms[flags & 7], 0, 0)) {
									if (flipTransforms[flags & 7] == 0) {
										g.drawImage(built, x, y, 0);
									} else if ((flags & 4) != 0) {
										// With bit 2 set, the built image is modHeight wide, so
										// the region size is swapped.
										DeviceCanvas.drawRegionClipped(g, built, 0, 0, modHeight, modWidth, flipTransforms[flags & 7], x, y, 0);
									} else {
										DeviceCanvas.drawRegionClipped(g, built, 0, 0, modWidth, modHeight, flipTransforms[flags & 7], x, y, 0);
									}
								}
								return;
							}
							if (effectDrawn != 0) {
								return;
							}
							// The uncached RGB draw uses the unrotated position, flags and size.
							if (Settings.useRotatedCoordinates) {
								flags = origFlags;
								x = origX;
								y = origY;
								int tmp = drawWidth;
								drawWidth = drawHeight;
								drawHeight = tmp;
							}
							GameLoopBase.drawRgb(g, decoded, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, alpha, flags);
							return;
						}
						if (Settings.DRAW_VIA_RGB_BUFFER && scratchBuffer != null) {
							if (Settings.useRotatedCoordinates) {
								flags = origFlags;
								x = origX;
								y = origY;
								int tmp = drawWidth;
								drawWidth = drawHeight;
								drawHeight = tmp;
							}
							GameLoopBase.drawRgb(g, decoded, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, alpha, flags);
							return;
						}
						if (Settings.useRotatedCoordinates && fromCache == 0) {
							// rotate the decoded pixels by 90 degrees
							int[] rotated = new int[modWidth * modHeight];
							int rows = modHeight;
							int cols = modWidth;
							if ((flags & 4) != 0) {
								rows = modWidth;
								cols = modHeight;
							}
							for (int row = 0; row < rows; row++) {
								for (int col = 0; col < cols; col++) {
									rotated[cols - col - 1 + row * cols] = decoded[row + rows * col];
								}
							}
							if ((flags & 4) != 0) {
								image = DrawUtil.createRgbImage(rotated, modHeight, modWidth, hasAlpha);
							} else {
								image = DrawUtil.createRgbImage(rotated, modWidth, modHeight, hasAlpha);
							}
						} else if ((flags & 4) != 0) {
							image = DrawUtil.createRgbImage(decoded, modHeight, modWidth, hasAlpha);
						} else {
							image = DrawUtil.createRgbImage(decoded, modWidth, modHeight, hasAlpha);
						}
					}
					if (GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0) {
						int[] result = PfxEffects.drawSpriteEffects(g, image, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
						if (result == null) {
							return;
						}
						boolean effectAlpha = GameLoopBase.effectInterpolate;
						int effectWidth = GameLoopBase.effectOutWidth;
						int effectHeight = GameLoopBase.effectOutHeight;
						int effectFlags = 0;
						int scanLength = effectWidth;
						int rowCount = effectHeight;
						if (Settings.EFFECT_AS_IMAGE) {
							g.drawImage(DrawUtil.createRgbImage(result, effectWidth, effectHeight, effectAlpha), x, y, 0);
						} else if (Settings.useRotatedCoordinates) {
							GameLoopBase.drawRgbFull(g, result, 0, scanLength, x, y, scanLength, rowCount, effectAlpha, true, 0, -1, false);
						} else {
							DrawUtil.drawRgb(g, result, 0, scanLength, x, y, scanLength, rowCount, effectAlpha);
						}
					} else {
						int imageWidth = srcWidth;
						int imageHeight = srcHeight;
						if (Settings.useScaling && initDoneFlag) {
							imageWidth = BufferUtil.scaleWidth(imageWidth);
							imageHeight = BufferUtil.scaleHeight(imageHeight);
						}
						if (Settings.useRotatedCoordinates) {
							int tmp = imageWidth;
							imageWidth = imageHeight;
							imageHeight = tmp;
						}
						if (Settings.DRAW_VIA_RGB_BUFFER && scratchBuffer != null) {
							int[] buffer = PixelBufferPool.getIntPixelBuffer(scratchBuffer);
							DrawUtil.getImageRgb(image, buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
							GameLoopBase.drawRgbFull(g, buffer, 0, imageWidth, x, y, imageWidth, imageHeight, alpha, alpha, flags, -1, false);
						} else {
							// The image is cached before any visibility test, so off-screen
							// modules are cached too.
							cacheFrameImage(moduleId, image);
							if (recordOperation(image, x, y, imageWidth, imageHeight, flipTransforms[flags & 7], 0, 0)) {
								// && binds tighter than ||. Any negative x takes the RGB path, but
								// a negative y takes it only when a mirror bit (flags & 3) is set.
								if (Settings.RGB_DRAW_OFFSCREEN_FLIPS && (x < 0 || y < 0 && (flags & 3) != 0)) {
									int width = image.getWidth();
									int height = image.getHeight();
									int[] buffer = PixelBufferPool.getIntPixelBuffer(null);
									DrawUtil.getImageRgb(image, buffer, 0, width, 0, 0, width, height);
									GameLoopBase.drawRgb(g, buffer, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, alpha, flags);
								} else if (flipTransforms[flags & 7] == 0) {
									g.drawImage(image, x, y, 0);
								} else if (Settings.USE_CREATE_IMAGE_REGION) {
									g.drawImage(Image.createImage(image, 0, 0, imageWidth, imageHeight, flipTransforms[flags & 7]), x, y, 0);
								} else {
									DeviceCanvas.drawRegionClipped(g, image, 0, 0, imageWidth, imageHeight, flipTransforms[flags & 7], x, y, 0);
								}
							}
						}
					}
				} else {
					int fromCache = 1;
					if (pixels == null && (!Settings.spriteUsePaletteIndexCache || (cacheFlags & 8) == 0)) {
						if (Settings.useRotatedCoordinates) {
							fromCache = 0;
						}
						pixels = decodeFrameRgb(moduleId);
						if (PixelBufferPool.isBufferReady()) {
							frameLimit = currentPalette << 16 | moduleId;
						}
						if (Settings.CACHE_DECODED_PIXELS && cacheSlot >= 0) {
							// Caches modWidth * modHeight values taken from the decoded pixels.
							cacheFrameData(moduleId, modWidth * modHeight, (Object) pixels);
						}
					}
					if (GameLoopBase.hasSpriteBuffer && PixelEffects.hasPendingEffectsFlags() != 0) {
						if (Settings.useRotatedCoordinates && fromCache == 0) {
							flags = rotateTable[origFlags & 7] | origFlags & ~7;
							int tmp = drawWidth;
							drawWidth = drawHeight;
							drawHeight = tmp;
						}
						if (Settings.spriteUsePaletteIndexCache && (cacheFlags & 8) != 0) {
							int mappedModule = getExtraByte(moduleId);
							int[] palette = (int[]) getPalette(mappedModule, getCurrentPaletteFor(mappedModule));
							pixels = GameLoopBase.applyEffectsIndexed(g, bytesP[moduleId], palette, x, y, drawWidth, drawHeight, flags, hasAlpha, hasPalette);
						} else {
							pixels = GameLoopBase.applyEffects(g, pixels, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
						}
						if (pixels == null) {
							return;
						}
						alpha = GameLoopBase.effectInterpolate;
						modWidth = GameLoopBase.effectOutWidth;
						modHeight = GameLoopBase.effectOutHeight;
						flags = 0;
						drawWidth = modWidth;
						drawHeight = modHeight;
						// Effect output is already oriented, so it is marked as cached to avoid a
						// second rotation.
						if (Settings.useRotatedCoordinates) {
							fromCache = 1;
						}
						if (Settings.EFFECT_AS_IMAGE) {
							g.drawImage(DrawUtil.createRgbImage(pixels, modWidth, modHeight, alpha), x, y, 0);
							return;
						}
					} else if (Settings.spriteUsePaletteIndexCache && (cacheFlags & 8) != 0) {
						// expand the palette indices into colors
						pixels = PixelBufferPool.getIntPixelBuffer(null);
						int mappedModule = getExtraByte(moduleId);
						int[] palette = (int[]) getPalette(mappedModule, getCurrentPaletteFor(mappedModule));
						byte[] indices = bytesP[moduleId];
						int length = indices.length;
						// Walks backwards through the indices. & 0xff keeps each index in 0..255,
						// and the pooled buffer must hold at least indices.length values.
						while (--length >= 0) {
							pixels[length] = palette[indices[length] & 0xff];
						}
					}
					if (recordOperation(pixels, x, y, modWidth, modHeight, flags, 0, 0)) {
						boolean rotatePixels = true;
						if (Settings.useRotatedCoordinates) {
							// Off the rotated screen, rotatePixels is always true. On it, only
							// pixels decoded in this call are rotated, using the unrotated
							// position, flags and size.
							rotatePixels = fromCache == 0;
							if (rotatePixels) {
								flags = origFlags;
								x = origX;
								y = origY;
								int tmp = drawWidth;
								drawWidth = drawHeight;
								drawHeight = tmp;
							}
						}
						GameLoopBase.drawRgbFull(g, pixels, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, alpha, flags, alphaLevel, rotatePixels);
					}
				}
			}
		}
	}

    static byte pngHeaderBytes[];
    static byte pngBuffer[];
    static int bufferPos;
    static int bufferMark;
    int frameNumber;
    static int scaleShiftX;
    static int scaleShiftY;
    static short shortTable[][];
    static int slotCursor[];
    static int slotCapacity[];
    // shared decode buffers, not thread-safe
    static int rgbBuffer[];
    static int intScratch[];
    int cachedFrameRgb[][][];
    byte byteFrames[][][];
    static boolean keyColorHit;
    static int frameTemp[];

    /**
     * Builds the standard reflected CRC-32 table (polynomial 0xedb88320) used for PNG chunk CRCs.
     * pngBuffer is allocated here only when PNG building is on, so buildPng must not run before
     * this.
     */
    static void initCrcTable()
    {
        if(Settings.usePngBuffer || Settings.useCrc)
        {
            if(Settings.usePngBuffer)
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
        if(Settings.usePngBuffer)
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
        if(!Settings.usePngBuffer)
            return;
        if(Settings.sprite_usePrecomputedCRC)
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
        if(Settings.usePngBuffer)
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
        if(!Settings.usePngBuffer)
            return null;
        long adler = 1L;
        if(Settings.sprite_usePrecomputedCRC)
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
            if(Settings.sprite_usePrecomputedCRC)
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
        if(Settings.sprite_usePrecomputedCRC)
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
            cacheImage(pixels, width, height, currentCacheID, currentFrame);
        } else
        {
            cacheImage(pixels, width, height, currentCacheID, currentFrame);
            if(applyGradient)
            {
                PixelEffects.applyAlphaGradient(pixels, width, height, cacheEffectParams[2], cacheEffectParams[3], cacheEffectParams[4], cacheEffectParams[5], 0);
                cacheImage(pixels, width, height, cacheEffectParams[9], currentFrame);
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
        if(Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13))
        {
            int percW = PfxEffects.getSlotValueC();
            int percH = PfxEffects.getSlotValueA();
            fW = (fW * percW) / 100;
            fH = (fH * percH) / 100;
        } else
        if(Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17))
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
        if(Settings.useSpriteEffectScale && PixelEffects.isFlagSet(13))
        {
            int percW = PfxEffects.getSlotValueC();
            int percH = PfxEffects.getSlotValueA();
            fW = (fW * percW) / 100;
            fH = (fH * percH) / 100;
            fX1 = (fX1 * percW) / 100;
            fY1 = (fY1 * percH) / 100;
        } else
        if(Settings.useSpriteEffectScaleAndGrayscale && PixelEffects.isFlagSet(17))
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
            setGraphicsBuffer(pixels, fW, fH, shiftValue);
            drawFrame(GameLoopBase.currentGraphics, modMapIdx, fX1, fY1, keepTransform);
            setGraphics(null, 0, 0);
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
        return imageCache != null && imageCache[palIdx] != null && imageCache[palIdx][palIndex][modMapIdx] != null || cachedFrameRgb != null && cachedFrameRgb[palIdx] != null && cachedFrameRgb[palIdx][modMapIdx] != null || byteFrames != null && byteFrames[palIdx] != null && byteFrames[palIdx][modMapIdx] != null || Settings.spriteUsePaletteIndexCache && paletteIndexFrames != null && paletteIndexFrames[modMapIdx] != null;
    }

    int[] mapPaletteIndexFrame(int frame, int palette)
    {
        if(frame < 0)
            GameDebug.assertCondition(false, (new StringBuffer()).append("GetPalIndexCachedFrameRGB: frame ").append(frame).append(" should not be negative.").toString());
        if(palette < 0)
            GameDebug.assertCondition(false, (new StringBuffer()).append("GetPalIndexCachedFrameRGB: palette index ").append(palette).append(" should not be negative.").toString());
        if(!Settings.spriteUsePaletteIndexCache)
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
        if(Settings.useCreateRGB)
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
    static short[] tempShortBuffer;

    /**
     * Decodes srcWidth*srcHeight pixels from data, starting at offset, into the enabled buffer
     * from index 0. Returns false only when no palette is found. A disabled format still returns
     * true after the assertion. indexMasks and indexShifts are indexed by frame here.
     */
    boolean decodeImage(int frame, byte[] data, int offset, int srcWidth, int srcHeight) {
        int index = 0;
        int rleCount = 0;
        int oneShort = 0;
        // For example, a 10x6 module gives 60 pixels.
        int amountOfPixels = srcWidth * srcHeight;

        // check size, and if we need to resize our buffer..
        if (Settings.useIntBuffer) {
            // Allocated once at Settings.pixelBufferSize and never grown here.
            if (rgbBuffer == null) rgbBuffer = new int[Settings.pixelBufferSize];

            // This compares only WxH. Packed formats round up to whole bytes, and padding writes
            // up to (W+1)*(H+1) entries, so a 3x3 module can need 16 slots.
            if (srcWidth * srcHeight > rgbBuffer.length) {
                GameDebug.assertCondition(
                    false,
                    "DecodeImage_Algorithm: Module WxH > temp_int.length ("
                        + srcWidth
                        + " x "
                        + srcHeight
                        + " = "
                        + (srcWidth * srcHeight)
                        + " > "
                        + rgbBuffer.length
                        + ")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            }
        } else if (Settings.useShortBuffer) {
            if (tempShortBuffer == null) tempShortBuffer = new short[Settings.pixelBufferSize];

            if (srcWidth * srcHeight > tempShortBuffer.length) {
                GameDebug.assertCondition(
                    false,
                    "DecodeImage_Algorithm: Module WxH > temp_short.length ("
                        + srcWidth
                        + " x "
                        + srcHeight
                        + " = "
                        + (srcWidth * srcHeight)
                        + " > "
                        + tempShortBuffer.length
                        + ")! "
                        + " Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            }
        } else {
            if (byteBuffer == null) byteBuffer = new byte[Settings.pixelBufferSize];

            if (srcWidth * srcHeight > byteBuffer.length) {
                GameDebug.assertCondition(
                    false,
                    "DecodeImage_Algorithm: Module WxH > temp_byte.length ("
                        + srcWidth
                        + " x "
                        + srcHeight
                        + " = "
                        + (srcWidth * srcHeight)
                        + " > "
                        + byteBuffer.length
                        + ")! "
                        + " Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            }
        }
        
        int[] rgbPalette = null;
        short[] shortPalette = null;              
        if (Settings.useIntBuffer) {
            // The palette is looked up by frame and that frame's palette index. Returning here
            // leaves the buffer's previous contents in place.
            rgbPalette = (int[]) getPalette(frame, getCurrentPaletteFor(frame));
            if (rgbPalette == null) return false;
        } else if (Settings.useShortBuffer) {
            shortPalette = (short[]) getPalette(frame, getCurrentPaletteFor(frame));
            if (shortPalette == null) return false;         
        } 
        int rgbVal = 0;
        short shortVal = 0;
        byte byteVal = 0;           

        // Each byte holds a palette index in its low bits (indexMasks[frame]) and a run length
        // minus one in its high bits (indexShifts[frame]). With mask 0x3F and shift 6, byte 0xC5
        // gives index 5 repeated 4 times.
        if (Settings.useEncodeI64RLE && dataFormat == 25840) {
            int a;
            while (index < amountOfPixels) {
                oneShort = data[offset++] & 0xff;

                if (Settings.useIntBuffer) {
                    rgbVal = rgbPalette[oneShort & indexMasks[frame]];
                } else if (Settings.useShortBuffer) {
                    shortVal = shortPalette[oneShort & indexMasks[frame]];
                } else {
                    byteVal = (byte) (oneShort & indexMasks[frame]);
                }

                a = oneShort >> indexShifts[frame];
                // The post-decrement against >= 0 writes a+1 pixels, so a stored count of 0 is a
                // single pixel.
                while ((a--) >= 0) {
                    if (Settings.useIntBuffer) {
                        rgbBuffer[index++] = rgbVal;
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index++] = shortVal;
                    } else {
                        byteBuffer[index++] = byteVal;
                    }
                }
            }
        } 
        else if (Settings.useEncodeI127RLE && dataFormat == 10225) {

            // A byte above 127 starts a run of (byte - 128) copies of the next byte's index. A
            // byte of 127 or less is itself a single index, so only indices 0..127 can appear
            // alone. The pair 0x83 0x10 gives index 16 three times, and 0x80 consumes two bytes
            // but writes nothing.
            while (index < amountOfPixels) {
                rleCount = data[offset++] & 0xff;

                if (rleCount > 127) {
                    oneShort = data[offset++] & 0xff;
                    if (Settings.useIntBuffer) {
                        rgbVal = rgbPalette[oneShort];
                    } else if (Settings.useShortBuffer) {
                        shortVal = shortPalette[oneShort];
                    } else {
                        byteVal = (byte) oneShort;
                    }

                    rleCount -= 128;

                    while ((rleCount--) > 0) {
                        if (Settings.useIntBuffer) {
                            rgbBuffer[index++] = rgbVal;
                        } else if (Settings.useShortBuffer) {
                            tempShortBuffer[index++] = shortVal;
                        } else {
                            byteBuffer[index++] = byteVal;
                        }
                    }
                } else {
                    if (Settings.useIntBuffer) {
                        rgbBuffer[index++] = rgbPalette[rleCount];
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index++] = shortPalette[rleCount];
                    } else {
                        byteBuffer[index++] = (byte) rleCount;
                    }
                }
            }
        } 
        else if (Settings.useEncodeI256RLE && dataFormat == 22258) {
            // indices are pre-incremented, so start one before
            offset--;
            // offset, index and the limit all start one lower because every access below
            // pre-increments. The loop therefore ends once the last pixel has been written.
            index--;
            amountOfPixels--;
            while (index < amountOfPixels) {
                // The byte is read signed. A negative value starts a literal run and a
                // non-negative value starts a repeat.
                rleCount = data[++offset];

                if (rleCount < 0) {

                    // The literal count is byte + 128, so 0x83 (-125) copies the next 3 index
                    // bytes. The do-while writes at least once, so 0x80 still copies one byte.
                    rleCount += 128;
                    do {
                        if (Settings.useIntBuffer) {
                            rgbBuffer[++index] = rgbPalette[data[++offset] & 0xff];
                        } else if (Settings.useShortBuffer) {
                            tempShortBuffer[++index] = shortPalette[data[++offset] & 0xff];
                        } else {
                            byteBuffer[++index] = (byte) (data[++offset] & 0xff);
                        }
                    } while ((--rleCount) > 0);
                } else {
                    if (Settings.useIntBuffer) {
                        ++offset;
                        rgbVal = rgbPalette[data[offset] & 0xff];
                    } else if (Settings.useShortBuffer) {
                        ++offset;
                        shortVal = shortPalette[data[offset] & 0xff];
                    } else {
                        ++offset;
                        byteVal = (byte) (data[offset] & 0xff);
                    }
                    // A repeat count of 0 also writes one pixel because the body runs before the
                    // test. 0x05 followed by an index writes that index 5 times.
                    do {
                        if (Settings.useIntBuffer) {
                            rgbBuffer[++index] = rgbVal;
                        } else if (Settings.useShortBuffer) {
                            tempShortBuffer[++index] = shortVal;
                        } else {
                            byteBuffer[++index] = byteVal;
                        }
                    } while ((--rleCount) > 0);
                }
            }
        } 
        else if (Settings.useEncodeI16 && dataFormat == 5632) {

            // two pixels per byte
            int neededPixels = amountOfPixels;
            // Two pixels per byte, rounded up. 5 pixels read (5+2)>>1 = 3 bytes and write 6
            // entries, so one entry past the module is written.
            if ((amountOfPixels & 1) != 0) neededPixels += 2;
            neededPixels = neededPixels >> 1;

            while ((--neededPixels) >= 0) {
                byte odf = data[offset++];

                if (Settings.useIntBuffer) {
                    // The high nibble is the left pixel.
                    rgbBuffer[index++] = rgbPalette[(odf >> 4) & 0xf];
                    rgbBuffer[index++] = rgbPalette[(odf) & 0xf];
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index++] = shortPalette[(odf >> 4) & 0xf];
                    tempShortBuffer[index++] = shortPalette[(odf) & 0xf];
                } else {
                    byteBuffer[index++] = (byte) ((odf >> 4) & 0xf);
                    byteBuffer[index++] = (byte) ((odf) & 0xf);
                }
            }
        } 
        else if (Settings.useEncodeI4 && dataFormat == 1024) {

            // four pixels per byte
            int neededPixels = amountOfPixels;
            // Four pixels per byte, rounded up. 10 pixels read (10+4)>>2 = 3 bytes and write 12
            // entries.
            if ((amountOfPixels & 3) != 0) neededPixels += 4;
            neededPixels = neededPixels >> 2;

            while ((--neededPixels) >= 0) {
                byte odf = data[offset++];
                if (Settings.useIntBuffer) {
                    // Bits 7-6 are the leftmost pixel.
                    rgbBuffer[index++] = rgbPalette[(odf >> 6) & 3];
                    rgbBuffer[index++] = rgbPalette[(odf >> 4) & 3];
                    rgbBuffer[index++] = rgbPalette[(odf >> 2) & 3];
                    rgbBuffer[index++] = rgbPalette[(odf) & 3];
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index++] = shortPalette[(odf >> 6) & 3];
                    tempShortBuffer[index++] = shortPalette[(odf >> 4) & 3];
                    tempShortBuffer[index++] = shortPalette[(odf >> 2) & 3];
                    tempShortBuffer[index++] = shortPalette[(odf) & 3];
                } else {
                    byteBuffer[index++] = (byte) ((odf >> 6) & 3);
                    byteBuffer[index++] = (byte) ((odf >> 4) & 3);
                    byteBuffer[index++] = (byte) ((odf >> 2) & 3);
                    byteBuffer[index++] = (byte) ((odf) & 3);
                }
            }
        } 
        else if (Settings.useEncodeI2 && dataFormat == 512) {
            // encode format 2
            int neededPixels = amountOfPixels;
            // Eight pixels per byte, rounded up. 10 pixels read (10+8)>>3 = 2 bytes and write 16
            // entries. Bit 7 is the leftmost pixel.
            if ((amountOfPixels & 7) != 0) neededPixels += 8;
            neededPixels = neededPixels >> 3;

            while ((--neededPixels) >= 0) {
                byte odf = data[offset++];
                if (Settings.useIntBuffer) {
                    rgbBuffer[index++] = rgbPalette[((odf >> 7) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf >> 6) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf >> 5) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf >> 4) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf >> 3) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf >> 2) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf >> 1) & 1)];
                    rgbBuffer[index++] = rgbPalette[((odf) & 1)];
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index++] = shortPalette[((odf >> 7) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf >> 6) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf >> 5) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf >> 4) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf >> 3) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf >> 2) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf >> 1) & 1)];
                    tempShortBuffer[index++] = shortPalette[((odf) & 1)];
                } else {
                    byteBuffer[index++] = (byte) ((odf >> 7) & 1);
                    byteBuffer[index++] = (byte) ((odf >> 6) & 1);
                    byteBuffer[index++] = (byte) ((odf >> 5) & 1);
                    byteBuffer[index++] = (byte) ((odf >> 4) & 1);
                    byteBuffer[index++] = (byte) ((odf >> 3) & 1);
                    byteBuffer[index++] = (byte) ((odf >> 2) & 1);
                    byteBuffer[index++] = (byte) ((odf >> 1) & 1);
                    byteBuffer[index++] = (byte) ((odf) & 1);
                }
            }
        }
        else if (Settings.useEncodeI256 && dataFormat == 22018) {
            // One index byte per pixel. amountOfPixels ends at -1 and index ends at the pixel
            // count.
            while ((--amountOfPixels) >= 0) {
                if (Settings.useIntBuffer) {
                    rgbBuffer[index++] = rgbPalette[(data[offset++] & 0xff)];
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index++] = shortPalette[(data[offset++] & 0xff)];
                } else {
                    byteBuffer[index++] = (byte) (data[offset++] & 0xff);
                }
            }
        } 
        else if (Settings.useEncodeA256I256 && dataFormat == -23198) {
            // each pixel is an alpha byte followed by a palette index
            while ((--amountOfPixels) >= 0) {
                if (Settings.useIntBuffer) {
                    // Java evaluates operands left to right, so the first offset++ reads the alpha
                    // byte and the second reads the index. The alpha becomes bits 24-31 and the
                    // palette supplies the low 24 RGB bits.
                    rgbBuffer[index++] = (data[offset++] & 0xff) << 24 | rgbPalette[data[offset++] & 0xff] & 0x00ffffff;
                } else if (Settings.useShortBuffer) {
                    // In 4444 form only the alpha's top nibble is kept, in bits 12-15, over the
                    // palette's low 12 bits.
                    tempShortBuffer[index++] =
                        (short) ((data[offset++] & 0xf0) << 8 | (shortPalette[data[offset++] & 0xff] & 0x0fff));
                } else {
                    byteBuffer[index++] = (byte) (data[offset++] & 0xff);
                }
            }
        }
        else if (Settings.useEncodeA32I8 && dataFormat == 1443) {
            while ((--amountOfPixels) >= 0) {
                if (Settings.useIntBuffer) {
                    // One byte per pixel, with the top 5 bits as alpha and the low 3 bits as
                    // index. 0xFA gives alpha 0xF8 over palette entry 2.
                    rgbBuffer[index++] = (0xff & (data[offset] & 0xf8)) << 24 | rgbPalette[(data[offset] & 0x7)] & 0x00ffffff;
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index++] =
                        (short) ((0xff & (data[offset] & 0xf0)) << 8 | (shortPalette[(data[offset] & 0x7)] & 0x0fff));
                } else {
                    byteBuffer[index++] = (byte) (data[offset] & 0xff);
                }
                // offset advances once per pixel, after all three branches have read the same
                // byte.
                ++offset;
            }
        } 
        else if (Settings.useEncodeA8I32 && dataFormat == 933) {
            while ((--amountOfPixels) >= 0) {
                if (Settings.useIntBuffer) {
                    // The top 3 bits are alpha and the low 5 bits are the index. 0xE3 gives alpha
                    // 0xE0 over palette entry 3.
                    rgbBuffer[index++] = (0xff & (data[offset] & 0xe0)) << 24 | rgbPalette[(data[offset] & 0x1f)] & 0x00ffffff;
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index++] = (short) ((0xff & (data[offset] & 0xe0)) << 8 | (shortPalette[(data[offset] & 0x1f)] & 0x0fff));
                } else {
                    byteBuffer[index++] = (byte) (data[offset] & 0xff);
                }
                ++offset;
            }
        } 
        else if (Settings.useEncodeA256I64 && dataFormat == -24476) {
            // first step: unpack the 6 bit palette indices
            int masterSwitch = 0;
            // Four 6-bit indices are packed into every 3 bytes, high bits first, and are parked in
            // rgbBuffer as plain indices. Bytes 0x04 0x20 0xC3 give indices 1, 2, 3, 3.
            // masterSwitch cycles 0..3, and case 3 resets it to -1 so the increment below returns
            // it to 0.
            while (index < amountOfPixels) {
                switch (masterSwitch) {
                    case 0:
                        rgbBuffer[index] = (0xff & data[offset]) >> 2;
                        ++index;
                        break;
                    case 1:
                        rgbBuffer[index] = (0xff & (data[offset] & 0x03)) << 4;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xf0)) >> 4;
                        ++index;
                        break;
                    case 2:
                        rgbBuffer[index] = (0xff & (data[offset] & 0x0f)) << 2;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xc0)) >> 6;
                        ++index;
                        break;
                    case 3:
                        rgbBuffer[index] = data[offset] & 0x3f;
                        ++index;
                        ++offset;
                        masterSwitch = -1;
                        break;
                }
                masterSwitch++;
            }

            // The first pass counted with index only, so amountOfPixels still holds the full count
            // for the alpha pass. offset now points at the alpha bytes.
            index = 0;

            // second step: apply the alpha bytes
            while ((--amountOfPixels) >= 0) {
                if (Settings.useIntBuffer) {
                    // Each slot is read as an index and overwritten in place with alpha<<24 over
                    // that palette entry's RGB. Each slot is used once, so the in-place rewrite is
                    // ordered correctly.
                    rgbBuffer[index] = ((data[offset++] & 0xff) << 24) | rgbPalette[rgbBuffer[index] & 0xff] & 0x00ffffff;
                    ++index;
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index] = (short) ((0xff & (data[offset++] & 0xf0)) << 8 | (shortPalette[data[index] & 0xff] & 0x0fff));
                    ++index;
                } else {
                    byteBuffer[index++] = (byte)(data[offset++] & 0xff);
                }
            }
        } 
        else if (Settings.useEncodeA256I128 && dataFormat == -24280) {
            // first step: unpack the 7 bit palette indices
            int masterSwitch = 0;
            // Eight 7-bit indices are packed into every 7 bytes, high bits first, and each case
            // takes the bits left over from the previous byte. Bytes 0x03 0x02 start with indices
            // 1 and 64. Case 7 resets the cycle.
            while (index < amountOfPixels) {
                switch (masterSwitch) {
                    case 0 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0xfe)) >> 1;
                        ++index;
                        break;
                    case 1 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0x01)) << 6;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xfc)) >> 2;
                        ++index;
                        break;
                    case 2 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0x03)) << 5;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xf8)) >> 3;
                        ++index;
                        break;
                    case 3 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0x07)) << 4;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xf0)) >> 4;
                        ++index;
                        break;
                    case 4 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0x0f)) << 3;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xe0)) >> 5;
                        ++index;
                        break;
                    case 5 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0x1f)) << 2;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0xc0)) >> 6;
                        ++index;
                        break;
                    case 6 :
                        rgbBuffer[index] = (0xff & (data[offset] & 0x3f)) << 1;
                        ++offset;
                        rgbBuffer[index] |= (0xff & (data[offset] & 0x80)) >> 7;
                        ++index;
                        break;
                    case 7 :
                        rgbBuffer[index] = data[offset] & 0x7f;
                        ++index;
                        ++offset;
                        masterSwitch = -1;
                        break;
                }
                masterSwitch++;
            }            
            // As above, the alpha bytes follow the packed indices, one per pixel.
            index = 0;

            // second step: apply the alpha bytes
            while ((--amountOfPixels) >= 0) {
                if (Settings.useIntBuffer) {
                    rgbBuffer[index] = ((data[offset++] & 0xff) << 24) | rgbPalette[rgbBuffer[index] & 0xff] & 0x00ffffff;
                    ++index;
                } else if (Settings.useShortBuffer) {
                    tempShortBuffer[index] = (short) ((0xff & (data[offset++] & 0xf0)) << 8 | (shortPalette[(data[index] & 0xff)] & 0x0fff));
                    ++index;
                } else {
                    byteBuffer[index++] = (byte)(data[offset++] & 0xff);
                }
            }
        } 
        else if (Settings.useEncodeA256I256RLE && dataFormat == -23978) {
            // The sense here is the reverse of I127RLE. A byte above 127 copies (byte - 128)
            // literal index bytes, and a byte of 127 or less repeats the next index that many
            // times. A repeat count of 0 consumes the index byte but writes nothing.
            while (index < amountOfPixels) {
                rleCount = data[offset++] & 0xff;

                if (rleCount > 127) {
                    rleCount -= 128;
                    while (rleCount-- > 0) {
                        if (Settings.useIntBuffer) {
                            rgbBuffer[index++] = rgbPalette[data[offset++] & 0xff];
                        } else if (Settings.useShortBuffer) {
                            tempShortBuffer[index++] = shortPalette[(data[offset++] & 0xff)];
                        } else {
                            byteBuffer[index++] = (byte) (data[offset++] & 0xff);
                        }
                    }
                } else {
                    if (Settings.useIntBuffer) {
                        rgbVal = rgbPalette[data[offset++] & 0xff];
                    } else if (Settings.useShortBuffer) {
                        shortVal = shortPalette[(data[offset++] & 0xff)];
                    } else {
                        byteVal = (byte) (data[offset++] & 0xff);
                    }
                    
                    while ((rleCount--) > 0) {
                        if (Settings.useIntBuffer) {
                            rgbBuffer[index++] = rgbVal;
                        } else if (Settings.useShortBuffer) {
                            tempShortBuffer[index++] = shortVal;
                        } else {
                            byteBuffer[index++] = byteVal;
                        }
                    }
                }
            }
            
            index = 0;
            // The alpha stream follows the colours directly. 254 is an escape followed by a count
            // and an alpha value, so 254 10 0 makes 10 pixels fully transparent. Any other byte is
            // the alpha for one pixel, so an alpha of exactly 254 can only be written through the
            // escape. Alpha is merged only into int and short buffers.
            while (index < amountOfPixels) {
                oneShort = data[offset++] & 0xff;                

                if (oneShort == 254) {
                    rleCount = data[offset++] & 0xff;
                    oneShort = data[offset++] & 0xff;

                    if (Settings.useIntBuffer) {
                        while (rleCount-- > 0) {
                            // keep the 24 bit rgb color (32bit ARGB), and
                            // replace the alpha component
                            rgbBuffer[index] = ((oneShort << 24) | (rgbBuffer[index] & 0x00FFFFFF));
                            index++;
                        }
                    } else if (Settings.useShortBuffer) {
                        while ((rleCount--) > 0) {
                            tempShortBuffer[index] =
                                (short) (((oneShort & 0xf0) << 8) | (tempShortBuffer[index] & 0x0fff));
                            index++;
                        }
                    }
                } else {
                    if (Settings.useIntBuffer) {
                        // keep the 24 bit rgb color (32bit ARGB), and
                        // replace the alpha component
                        rgbBuffer[index] = ((oneShort << 24) | (rgbBuffer[index] & 0x00FFFFFF));
                        index++;
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index] = (short) (((oneShort & 0xf0) << 8) | (tempShortBuffer[index] & 0x0fff));
                        index++;
                    }
                }
            }
        } 
        else if (Settings.useEncodeA256I64RLE && dataFormat == -22976) {
            // The colour pass uses the same byte layout as I64RLE, with run length plus one from
            // the high bits, followed by the same alpha stream as above.
            while (index < amountOfPixels) {
                oneShort = data[offset++] & 0xff;

                if (Settings.useIntBuffer) {
                    rgbVal = rgbPalette[oneShort & indexMasks[frame]];
                } else if (Settings.useShortBuffer) {
                    shortVal = shortPalette[oneShort & indexMasks[frame]];
                } else {
                    byteVal = (byte) (oneShort & indexMasks[frame]);
                }

                rleCount = oneShort >> indexShifts[frame];
                // As in I64RLE, a count of 0 still writes one pixel.
                while ((rleCount--) >= 0) {
                    if (Settings.useIntBuffer) {
                        rgbBuffer[index++] = rgbVal;
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index++] = shortVal;
                    } else {
                        byteBuffer[index++] = byteVal;
                    }
                }
            }

            // The alpha stream starts right after the last colour byte. The escape value 254 works
            // as in A256I256RLE.
            index = 0;
            while (index < amountOfPixels) {
                oneShort = data[offset++] & 0xff;

                if (oneShort == 254) {
                    rleCount = data[offset++] & 0xff;
                    oneShort = data[offset++] & 0xff;

                    if (Settings.useIntBuffer) {
                        while (rleCount-- > 0) {
                            // keep the 24 bit rgb color (32bit ARGB), and
                            // replace the alpha component
                            rgbBuffer[index] = ((oneShort << 24) | (rgbBuffer[index] & 0x00FFFFFF));
                            index++;
                        }
                    } else if (Settings.useShortBuffer) {
                        while ((rleCount--) > 0) {
                            tempShortBuffer[index] =
                                (short) (((oneShort & 0xf0) << 8) | (tempShortBuffer[index] & 0x0fff));
                            index++;
                        }
                    }
                } else {
                    if (Settings.useIntBuffer) {
                        // keep the 24 bit rgb color (32bit ARGB), and
                        // replace the alpha component
                        rgbBuffer[index] = ((oneShort << 24) | (rgbBuffer[index] & 0x00FFFFFF));
                        index++;
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index] = (short) (((oneShort & 0xf0) << 8) | (tempShortBuffer[index] & 0x0fff));
                        index++;
                    }
                }
            }
        } 
        else if (Settings.useEncodeA256I127RLE && dataFormat == -24281) {
            // first step: palette indices
            while (index < amountOfPixels) {
                rleCount = data[offset++] & 0xff;

                if (rleCount > 127) {
                    oneShort = data[offset++] & 0xff;
                    if (Settings.useIntBuffer) {
                        rgbVal = rgbPalette[oneShort];
                    } else if (Settings.useShortBuffer) {
                        shortVal = shortPalette[oneShort];
                    } else {
                        byteVal = (byte) oneShort;
                    }

                    rleCount -= 128;

                    // rleCount has already had the 128 flag removed, so 0x83 means 3 pixels.
                    while ((rleCount--) > 0) {
                        if (Settings.useIntBuffer) {
                            rgbBuffer[index++] = rgbVal;
                        } else if (Settings.useShortBuffer) {
                            tempShortBuffer[index++] = shortVal;
                        } else {
                            byteBuffer[index++] = byteVal;
                        }
                    }
                } else {
                    if (Settings.useIntBuffer) {
                        rgbBuffer[index++] = rgbPalette[rleCount];
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index++] = shortPalette[rleCount];
                    } else {
                        byteBuffer[index++] = (byte) rleCount;
                    }
                }
            }

            // From here on, alpha handling is identical to the other alpha RLE formats.
            index = 0;
            while (index < amountOfPixels) {
                oneShort = data[offset++] & 0xff;

                if (oneShort == 254) {
                    rleCount = data[offset++] & 0xff;
                    oneShort = data[offset++] & 0xff;

                    if (Settings.useIntBuffer) {
                        while (rleCount-- > 0) {
                            // keep the 24 bit rgb color (32bit ARGB), and
                            // replace the alpha component
                            rgbBuffer[index] = ((oneShort << 24) | (rgbBuffer[index] & 0x00FFFFFF));
                            index++;
                        }
                    } else if (Settings.useShortBuffer) {
                        while ((rleCount--) > 0) {
                            tempShortBuffer[index] =
                                (short) (((oneShort & 0xf0) << 8) | (tempShortBuffer[index] & 0x0fff));
                            index++;
                        }
                    }
                } else {
                    if (Settings.useIntBuffer) {
                        // keep the 24 bit rgb color (32bit ARGB), and
                        // replace the alpha component
                        rgbBuffer[index] = ((oneShort << 24) | (rgbBuffer[index] & 0x00FFFFFF));
                        index++;
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[index] = (short) (((oneShort & 0xf0) << 8) | (tempShortBuffer[index] & 0x0fff));
                        index++;
                    }
                }
            }
        } 

        // encoding format not enabled in this build
        else {
            // Only the format name is logged. No data is consumed, and the buffer keeps whatever
            // the last decode left. The method still goes on to padding and returns true.
            switch (dataFormat) {
                case 25840 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I64RLE");
                    break;
                case 22258 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I256RLE");
                    break;
                case 5632 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I16");
                    break;
                case 1024 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I4");
                    break;
                case 512 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I2");
                    break;
                case 22018 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I256");
                    break;
                case 1443 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A32_I8");
                    break;
                case 933 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A8_I32");
                    break;
                case -24476 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A256_I64");
                    break;
                case -24281 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A256_I127RLE");
                    break;
                case -24280 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A256_I128");
                    break;
                case -23978 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A256_I256RLE");
                    break;
                case -23198 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A256_I256");
                    break;
                case -22976 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_A256_I64RLE");
                    break;
                case 10225 :
                    GameDebug.logLine("    -. ENCODE_FORMAT_I127RLE");
                    break;
            }

            // toHexString sign-extends a negative short, so -23198 prints as ffffa562.
            GameDebug.assertCondition(
                false,
                "ERROR : sprite encoding for "
                    + Integer.toHexString(dataFormat)
                    + " is not enabled. Check sprite_useEncodeFormat in GllibConfiguration");
        }

        // pad the decoded image to an even width and height
        if (Settings.padToEvenSize) {
            // find the first fully transparent palette entry, if any
            if (Settings.useIntBuffer) {
                // The fill value is the index of the first palette entry whose top byte is zero,
                // or 0 when there is none. The index itself is written, not the palette colour.
                rgbVal = 0;
                for (int i = 0; i < rgbPalette.length; i++) {
                     if ((rgbPalette[i] >> 24) == 0) { rgbVal = i; break; }
                }
            } else if (Settings.useShortBuffer) {
                shortVal = 0;
                for (int i = 0; i < shortPalette.length; i++) {
                     if ((shortPalette[i] >> 24) == 0) { shortVal = (short) i; break; }
                }
            } else {
                byteVal = 0;
                for (int i = 0; i < rgbPalette.length; i++) {
                     if ((rgbPalette[i] >> 24) == 0) { byteVal = (byte) i; break; }
                }
            }            
            
            // Odd sizes grow by one, so 5x3 becomes 6x4. Even sizes are unchanged.
            int newTW = srcWidth + ((srcWidth % 2));
            int newTH = srcHeight + ((srcHeight % 2));

            // clear the new pad pixel line on the bottom
            if (newTH != srcHeight) {
                // The new bottom row starts at srcHeight*newTW, which is at or past
                // srcWidth*srcHeight. It never overlaps unmoved source pixels, so it can be filled
                // before the rows are moved.
                for (int i = 0; i < newTW; i++) {
                    if (Settings.useIntBuffer) {
                        rgbBuffer[srcHeight * newTW + i] = rgbVal;
                    } else if (Settings.useShortBuffer) {
                        tempShortBuffer[srcHeight * newTW + i] = shortVal;
                    } else {
                        byteBuffer[srcHeight * newTW + i] = byteVal;
                    }                    
                }
            }

            int nTW = newTW;

            // Rows move from the last to the first because each destination i*nTW is at or after
            // its source i*srcWidth. Moving top-down would overwrite rows not yet moved. With
            // width 5 padded to 6, row 2 moves from 10 to 12. System.arraycopy handles the overlap
            // within a row.
            for (int i = srcHeight - 1; i >= 0; i--) {
                if (Settings.useIntBuffer) {
                    System.arraycopy(rgbBuffer, i * srcWidth, rgbBuffer, i * nTW, srcWidth);

                    // clear pad pixel
                    if (nTW != srcWidth) {
                        // The pad pixel at i*nTW+srcWidth lands only on source data of rows
                        // already moved.
                        rgbBuffer[i * nTW + srcWidth] = rgbVal;
                    }
                } else if (Settings.useShortBuffer) {
                    System.arraycopy(tempShortBuffer, i * srcWidth, tempShortBuffer, i * nTW, srcWidth);

                    // clear pad pixel
                    if (nTW != srcWidth) {
                        tempShortBuffer[i * nTW + srcWidth] = shortVal;
                    }
                } else {
                    System.arraycopy(byteBuffer, i * srcWidth, byteBuffer, i * nTW, srcWidth);

                    // clear pad pixel
                    if (nTW != srcWidth) {
                        byteBuffer[i * nTW + srcWidth] = byteVal;
                    }
                }                
            }
        }

        // The result stays in the static buffer with row stride newTW when padded, or srcWidth
        // otherwise.
        return true;
    }
    BitmapFont m_bitmapFont;
    boolean viewportEnabled = false;
    int _spriteTotalWidth;
    int _avgCharWidth;
    int _spacing2;
    int _lineHeight;
    int _spacing;
    boolean flagB = false;
    boolean bold = false;
    short charMapSize;
    int intCharMapSize;
    byte[] fontInfoTable;
    static char wrapCharMultiline;
    static boolean useWordWrapChar;
    static char wrapCharWord;
    static boolean m_isBoldTypeface;

    static final int getCurIndex()
    {
        return curIndex;
    }

    // The map holds the bucket count, then one (char, frame) pair per bucket,
    // then per bucket a list of further (char, frame) pairs that share it.
    void setCharMap(short[] charMap)
    {
        int index;
        if (Settings.useBitmapFont && viewportEnabled)
        {
            return;
        }
        if (Settings.newTextRendering)
        {
            charMapSize = charMap[0];

            shortCharMap = new short[charMapSize][];

            // First fill shortCharMap[i][0] and shortCharMap[i][1]
            index = 1;
            for (int i = 0; i < charMapSize; i++)
            {
                shortCharMap[i] = new short[2];

                shortCharMap[i][0] = charMap[index++];
                shortCharMap[i][1] = charMap[index++];
            }

            // Append the remaining pairs of each bucket
            while (index < charMap.length)
            {
                int initPos = charMap[index++];

                int numSubChar = charMap[index++];

                short[] positions;
                int i, posIndex;

                positions = new short[numSubChar * 2 + 2];
                positions[0] = shortCharMap[initPos][0];
                positions[1] = shortCharMap[initPos][1];
                for (i = 0, posIndex = 2; i < numSubChar; i++, posIndex += 2)
                {
                    positions[posIndex] = charMap[index++];
                    positions[posIndex + 1] = charMap[index++];
                }

                shortCharMap[initPos] = positions;
            }
            computeMetrics();
        }
        else
        {
            GameDebug.logLine("SetCharMap: sprite_newTextRendering is FALSE so the character map can not be a short[]!");
        }
    }

    // Looks up the frame of a character; unknown characters map to 1
    int mapChar(int tag)
    {

        if (Settings.useBitmapFont && viewportEnabled)
        {
            return tag;
        }

        int map = tag;

        if (Settings.useIntCharMap)
        {
            if (intCharMap == null)
            {
                GameDebug.logLine("ERROR: _pMapCharInt is null!!! Did you set the Char Map?");
                return 0;
            }
        }
        else
        {
            if (shortCharMap == null)
            {
                GameDebug.logLine("ERROR: _pMapCharShort is null!!! Did you set the Char Map?");
                return 0;
            }
        }

        if (Settings.useIntCharMap)
        {
            int mod = tag % this.intCharMapSize;
            int i = 2;
            int length;

            if (intCharMap[mod][0] == tag)
            {
                return intCharMap[mod][1];
            }

            for (i = 2, length = intCharMap[mod].length; i < length; i += 2)
            {
                if (intCharMap[mod][i] == tag)
                {
                    break;
                }
            }

            if (i >= length)
            {
                if (Settings.debugSpriteLoading)
                {
                    GameDebug.logLine("Character not available: char value = " + tag + " and actual char = '" + (char) tag + "'");
                }
                return 1;
            }

            map = intCharMap[mod][i + 1];
        }
        else
        {
            int mod = tag % this.charMapSize;
            int i = 2;
            int length;

            if (shortCharMap[mod][0] == tag)
            {
                return shortCharMap[mod][1];
            }

            for (i = 2, length = shortCharMap[mod].length; i < length; i += 2)
            {
                if (shortCharMap[mod][i] == tag)
                {
                    break;
                }
            }

            if (i >= length)
            {
                if (Settings.debugSpriteLoading)
                {
                    GameDebug.logLine("Character not available: char value = " + tag + " and actual char = '" + (char) tag + "'");
                }
                return 1;
            }

            map = shortCharMap[mod][i + 1];
        }
        return map;
    }

    // Sets _spacing, _spriteTotalWidth, _avgCharWidth, _lineHeight and, for bitmap fonts, _spacing2
    void computeMetrics()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            if (Settings.debugSpriteLoading)
            {
                if (this.m_bitmapFont == null)
                {
                    GameDebug.assertCondition(false, "ERROR: Not load data bitmap font yet (m_bitmapFont == null). Do it like this:  sprite.m_bitmapFont = new BitmapFont(\"DataBitmapFont\")");
                }
            }

            _spacing = 0;
            computeAvgWidth();
            computeLineHeight();
            computeSpacing();
        }
        else
        {

            _spacing = -getMarkerY(0, 0);

            int spacing = getMarkerY(0, 1);
            _spriteTotalWidth = _spacing + spacing;

            computeAvgWidth();
            computeLineHeight();
        }
    }

    final int getScaledAvgWidth()
    {
        if (!Settings.useFontScale || fontScale < 0)
        {
            return this._avgCharWidth;
        }
        else
        {
            return (this._avgCharWidth * this.fontScale) >> 8;
        }
    }

    void computeAvgWidth()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            this._avgCharWidth = _spriteTotalWidth >> 2;
        }
        else
        {
            if (Settings.newTextRendering)
            {
                _avgCharWidth = getMarkerY(0, 2) - getMarkerY(0, 1);
            }
            else
            {
                this._avgCharWidth = getModuleY(0) >> 1;
            }
        }
    }

    final int getScaledFirstWidth()
    {
        if (Settings.useFontScale && fontScale >= 0)
        {
            if (Settings.newTextRendering)
            {
                return (_spriteTotalWidth * this.fontScale) >> 8;
            }
            else
            {
                if (Settings.moduleWHShort)
                {
                    return ((moduleTop[0] & 0x00FF) * this.fontScale) >> 8;
                }
                else
                {
                    return ((byteGlyphWidths[0] & 0x00FF) * this.fontScale) >> 8;
                }
            }
        }
        else
        {
            if (Settings.newTextRendering)
            {
                return _spriteTotalWidth;
            }
            else
            {
                if (Settings.moduleWHShort)
                {
                    return moduleTop[0] & 0x00FF;
                }
                else
                {
                    return byteGlyphWidths[0] & 0x00FF;
                }
            }
        }
    }

    final int getScaledLineHeight()
    {
        if (!Settings.useFontScale || fontScale < 0)
        {
            return this._lineHeight;
        }
        else
        {
            return (this._lineHeight * this.fontScale) >> 8;
        }
    }

    void computeLineHeight()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            _lineHeight = 6;
            this.m_bitmapFont.spaceWidth = _lineHeight;
            if (Settings.bitmapFontCustomLineHeight)
            {
                _lineHeight = this.m_bitmapFont.spaceAdvance;
                this.m_bitmapFont.spaceWidth = this.m_bitmapFont.spaceAdvance;
            }
        }
        else
        {
            if (Settings.newTextRendering)
            {
                _lineHeight = getMarkerX(mapChar(32), 0);
            }
            else
            {
                _lineHeight = getModuleX(0);
            }
        }
    }

    final int getScaledSpacing()
    {
        if (!Settings.useFontScale || fontScale < 0)
        {
            return this._spacing2;
        }
        else
        {
            return (this._spacing2 * fontScale) >> 8;
        }
    }

    void computeSpacing()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            this._spacing2 = 1;
        }
        else if (Settings.newTextRendering)
        {
            this._spacing2 = 0;
        }
        else if (Settings.useFontInfoTable)
        {
            this._spacing2 = fontInfoTable[1];
        }
        else
        {
            this._spacing2 = getPivotX(0);
        }
    }

    final int getScaledTotalWidth()
    {
        if (!Settings.useFontScale || fontScale < 0)
        {
            return this._spriteTotalWidth;
        }
        else
        {
            return (this._spriteTotalWidth * this.fontScale) >> 8;
        }
    }

    // Returns the line breaks of the text: entry 0 holds the line count, then per line
    // the end index and the width, optionally followed by the formatting and an extra width.
    short[] wrapText(String text, int maxwidth, int maxHeight, boolean bpartial)
    {
        if (Sprite.shortBuf == null)
        {
            Sprite.shortBuf = new short[Settings.wrapBufferSize];
        }

        int stringLength = text.length();
        short tmpLineWidth = 0;
        short tagindex = 1;

        if (Settings.useBitmapFont && !Settings.useBitmapFontFreeWrap && bpartial)
        {
            GameDebug.assertCondition(false, "Warning: WrapTextB. You should enable sprite_useBitmapFontFreeWrap to use free wrap with bitmap font");
        }

        // Bitmap font with free wrap: break at any character
        if (Settings.useBitmapFont && Settings.useBitmapFontFreeWrap && viewportEnabled && bpartial)
        {
            boolean isBold = this.bold;
            boolean isInverted = this.flagB;
            int pNum = this.currentPalette;
            int format = 0;
            if (Settings.hasExtraSlot)
            {
                if (pNum >= 4095)
                {
                    GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                }
                format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
            }
            for (int b = 0; b < stringLength; b++)
            {
                char cE = text.charAt(b);
                if (cE == '\n')
                {
                    Sprite.shortBuf[tagindex++] = (short) b;
                    Sprite.shortBuf[tagindex++] = tmpLineWidth;
                    if (Settings.hasExtraSlot)
                    {
                        Sprite.shortBuf[tagindex++] = (short) format;
                        if (pNum >= 4095)
                        {
                            GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
                    }
                    if (Settings.hasExtraSlot2)
                    {
                        tagindex++;
                    }
                    tmpLineWidth = 0;
                }
                else if (Settings.useTextEscapes && cE == '\\')
                {
                    // Escape sequence: '^' toggles bold, '_' toggles inversion, a digit selects the palette
                    b++;
                    if (!Settings.skipTextEscapes)
                    {
                        char c2 = text.charAt(b);
                        if (c2 == '^')
                        {
                            if (!Settings.ignoreStyleToggles)
                            {
                                isBold = !isBold;
                            }
                        }
                        else if (Settings.hasExtraSlot)
                        {
                            if (c2 == '_')
                            {
                                if (!Settings.ignoreStyleToggles)
                                {
                                    isInverted = !isInverted;
                                }
                            }
                            else
                            {
                                int palNum = c2 & 0xFF;
                                palNum -= '0';
                                if (palNum < paletteCount)
                                {
                                    pNum = palNum;
                                }
                            }
                        }
                    }
                }
                else
                {
                    tmpLineWidth += getCharWidth(cE) + getScaledSpacing();
                    if (tmpLineWidth > maxwidth)
                    {
                        Sprite.shortBuf[tagindex++] = (short) b;
                        Sprite.shortBuf[tagindex++] = (short) (tmpLineWidth - getCharWidth(cE) - getScaledSpacing());
                        if (Settings.hasExtraSlot)
                        {
                            Sprite.shortBuf[tagindex++] = (short) format;
                            format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
                        }
                        if (Settings.hasExtraSlot2)
                        {
                            tagindex++;
                        }
                        tmpLineWidth = 0;
                        b--;
                    }
                }
            }
            // Last line
            Sprite.shortBuf[tagindex++] = (short) stringLength;
            Sprite.shortBuf[tagindex++] = tmpLineWidth;
            if (Settings.hasExtraSlot)
            {
                Sprite.shortBuf[tagindex++] = (short) format;
            }
            if (Settings.hasExtraSlot2)
            {
                tagindex++;
            }
            Sprite.shortBuf[0] = (short) (tagindex / RecordReader.recordSize());
            return Sprite.shortBuf;
        }

        // Break at word boundaries; the "AtBreak" values hold the state at the last break point
        short lastBreak = 0;
        boolean boldAtBreak = this.bold;
        boolean invertedAtBreak = this.flagB;
        int paletteAtBreak = this.currentPalette;
        int hasBreakPoint = 0;
        short wordWidth = 0;
        boolean isBold = this.bold;
        boolean isInverted = this.flagB;
        int pNum = this.currentPalette;
        int format = 0;
        if (Settings.hasExtraSlot)
        {
            if (pNum >= 4095)
            {
                GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
            }
            format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
        }
        int extraWidth = 0;
        int extraWidthAtBreak = 0;
        for (int c = 0; c < stringLength; c++)
        {
            char c0 = text.charAt(c);
            if (c0 != ' '
                && (!Settings.useBitmapFont || !viewportEnabled || c0 != wrapCharMultiline)
                && (!useWordWrapChar || c0 != wrapCharWord)
                && (!Settings.useCustomWrapChar || c0 != wrapCharMultiline))
            {
                if (Settings.useTextEscapes && c0 == '\\')
                {
                    c++;
                    if (!Settings.skipTextEscapes)
                    {
                        char c2 = text.charAt(c);
                        if (c2 == '^')
                        {
                            if (!Settings.ignoreStyleToggles)
                            {
                                isBold = !isBold;
                            }
                        }
                        else if (Settings.hasExtraSlot)
                        {
                            if (c2 == '_')
                            {
                                if (!Settings.ignoreStyleToggles)
                                {
                                    isInverted = !isInverted;
                                }
                            }
                            else
                            {
                                int palNum = c2 & 0xFF;
                                palNum -= '0';
                                if (palNum < paletteCount)
                                {
                                    pNum = palNum;
                                }
                            }
                        }
                    }
                }
                else if (c0 == '\n')
                {
                    Sprite.shortBuf[tagindex++] = (short) c;
                    Sprite.shortBuf[tagindex++] = tmpLineWidth;
                    tmpLineWidth = 0;
                    wordWidth = 0;
                    if (Settings.hasExtraSlot)
                    {
                        Sprite.shortBuf[tagindex++] = (short) format;
                        if (pNum >= 4095)
                        {
                            GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
                    }
                    if (Settings.hasExtraSlot2)
                    {
                        if (verticalMode)
                        {
                            Sprite.shortBuf[tagindex] = (short) extraWidth;
                            extraWidth = 0;
                            extraWidthAtBreak = 0;
                        }
                        tagindex++;
                    }
                }
                else
                {
                    int nCurrentPos;
                    if (c0 < ' ')
                    {
                        // Control codes: \u0001 skips the next character, \u0002 gives the frame directly
                        if (c0 == '\u0001')
                        {
                            c++;
                            continue;
                        }
                        if (c0 != '\u0002')
                        {
                            continue;
                        }
                        c++;
                        nCurrentPos = text.charAt(c);
                    }
                    else if (Settings.newTextRendering)
                    {
                        nCurrentPos = mapChar(c0);
                    }
                    else
                    {
                        nCurrentPos = charIndexMap[c0] & 0xFF;
                    }

                    int nWidthChar;
                    if (Settings.newTextRendering)
                    {
                        if (Settings.useBitmapFont && viewportEnabled)
                        {
                            nWidthChar = getCharWidth(text.charAt(c)) + getScaledSpacing();
                        }
                        else
                        {
                            if (nCurrentPos > getAnimTableSize())
                            {
                                if (Settings.debugSpriteLoading)
                                {
                                    GameDebug.logLine("Character not available: c = " + nCurrentPos);
                                }
                                nCurrentPos = 0;
                            }
                            nWidthChar = getCharWidth(nCurrentPos) + getScaledSpacing();
                            if (Settings.hasExtraSlot2 && verticalMode)
                            {
                                extraWidth += getCharOffsetY(nCurrentPos);
                            }
                        }
                    }
                    else if (Settings.mapCharsDirectly)
                    {
                        nWidthChar = getCharWidth(nCurrentPos) + getScaledSpacing();
                    }
                    else if (Settings.useBitmapFont && viewportEnabled)
                    {
                        nWidthChar = getCharWidth(text.charAt(c)) + getScaledSpacing();
                    }
                    else
                    {
                        if (nCurrentPos >= getFrameModuleCount(0))
                        {
                            if (Settings.debugSpriteLoading)
                            {
                                GameDebug.logLine("Character not available: c = " + nCurrentPos);
                            }
                            nCurrentPos = 0;
                        }
                        nWidthChar = getCharWidth(nCurrentPos) + getScaledSpacing();
                    }

                    if (isBold)
                    {
                        // Bold adds 1 pixel per char
                        nWidthChar++;
                    }
                    wordWidth += (short) nWidthChar;
                    tmpLineWidth += (short) nWidthChar;
                    if (tmpLineWidth > maxwidth)
                    {
                        // Break inside the word when breaking anywhere or when no break point exists
                        int breakInWord = !bpartial && hasBreakPoint != 0 ? 0 : 1;
                        if (breakInWord != 0)
                        {
                            tmpLineWidth -= (short) nWidthChar;
                            lastBreak = (short) (c - 1);
                        }
                        hasBreakPoint = 0;
                        // Drop trailing break characters from the line width
                        for (int tmpIndexLocal = lastBreak; tmpIndexLocal >= 0
                            && (text.charAt(tmpIndexLocal) == ' '
                                || Settings.useBitmapFont && viewportEnabled && text.charAt(tmpIndexLocal) == wrapCharMultiline
                                || Settings.useCustomWrapChar && text.charAt(tmpIndexLocal) == wrapCharMultiline
                                || useWordWrapChar && text.charAt(tmpIndexLocal) == wrapCharWord); tmpIndexLocal--)
                        {
                            if (!Settings.useCustomWrapChar && !Settings.useBitmapFont || text.charAt(tmpIndexLocal) == ' ')
                            {
                                tmpLineWidth -= (short) getScaledLineHeight();
                            }
                        }
                        if (breakInWord != 0)
                        {
                            boldAtBreak = isBold;
                            invertedAtBreak = isInverted;
                            paletteAtBreak = pNum;
                            wordWidth = 0;
                        }
                        Sprite.shortBuf[tagindex++] = (short) (lastBreak + 1);
                        Sprite.shortBuf[tagindex++] = (short) (tmpLineWidth - wordWidth);
                        if (Settings.hasExtraSlot)
                        {
                            Sprite.shortBuf[tagindex++] = (short) format;
                            if (pNum >= 4095)
                            {
                                GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                            }
                            isInverted = invertedAtBreak;
                            pNum = paletteAtBreak;
                            format = paletteAtBreak & 0xfff | (boldAtBreak ? 4096 : 0) | (invertedAtBreak ? 8192 : 0);
                        }
                        if (Settings.hasExtraSlot2)
                        {
                            if (verticalMode)
                            {
                                Sprite.shortBuf[tagindex] = (short) extraWidthAtBreak;
                                extraWidth = 0;
                                extraWidthAtBreak = 0;
                            }
                            tagindex++;
                        }
                        tmpLineWidth = 0;
                        c = lastBreak;
                        isBold = boldAtBreak;
                    }
                }
            }
            else
            {
                // Break character
                if (!Settings.useCustomWrapChar && !Settings.useBitmapFont || c0 == ' ')
                {
                    tmpLineWidth += (short) getScaledLineHeight();
                }
                lastBreak = (short) c;
                boldAtBreak = isBold;
                hasBreakPoint = 1;
                wordWidth = 0;
                if (Settings.hasExtraSlot)
                {
                    invertedAtBreak = isInverted;
                    paletteAtBreak = pNum;
                }
                if (tmpLineWidth > maxwidth && !bpartial)
                {
                    hasBreakPoint = 0;
                    for (int tmpIndexLocal = lastBreak; tmpIndexLocal >= 0
                        && (text.charAt(tmpIndexLocal) == ' '
                            || Settings.useBitmapFont && viewportEnabled && text.charAt(tmpIndexLocal) == wrapCharMultiline
                            || useWordWrapChar && text.charAt(tmpIndexLocal) == wrapCharWord
                            || Settings.useCustomWrapChar && text.charAt(tmpIndexLocal) == wrapCharMultiline); tmpIndexLocal--)
                    {
                        if (!Settings.useCustomWrapChar && !Settings.useBitmapFont || text.charAt(tmpIndexLocal) == ' ')
                        {
                            tmpLineWidth -= (short) getScaledLineHeight();
                        }
                    }
                    // Skip the following break characters
                    for (; lastBreak < stringLength
                        && (text.charAt(lastBreak) == ' '
                            || Settings.useBitmapFont && viewportEnabled && text.charAt(lastBreak) == wrapCharMultiline
                            || Settings.useCustomWrapChar && text.charAt(lastBreak) == wrapCharMultiline
                            || useWordWrapChar && text.charAt(lastBreak) == wrapCharWord); lastBreak++)
                    {
                    }
                    lastBreak--;
                    c = lastBreak;
                    isBold = boldAtBreak;
                    Sprite.shortBuf[tagindex++] = (short) (lastBreak + 1);
                    Sprite.shortBuf[tagindex++] = (short) (tmpLineWidth - wordWidth);
                    if (Settings.hasExtraSlot)
                    {
                        Sprite.shortBuf[tagindex++] = (short) format;
                        if (pNum >= 4095)
                        {
                            GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        isInverted = invertedAtBreak;
                        pNum = paletteAtBreak;
                        format = paletteAtBreak & 0xfff | (boldAtBreak ? 4096 : 0) | (invertedAtBreak ? 8192 : 0);
                    }
                    if (Settings.hasExtraSlot2)
                    {
                        if (verticalMode)
                        {
                            Sprite.shortBuf[tagindex] = (short) extraWidth;
                            extraWidth = 0;
                            extraWidthAtBreak = 0;
                        }
                        tagindex++;
                    }
                    tmpLineWidth = 0;
                }
                else if (Settings.hasExtraSlot2 && verticalMode)
                {
                    extraWidthAtBreak = extraWidth;
                    extraWidth += getCharOffsetY(mapChar(c0));
                }
            }
        }
        // Length of the last line
        Sprite.shortBuf[tagindex++] = (short) stringLength;
        Sprite.shortBuf[tagindex++] = tmpLineWidth;
        if (Settings.hasExtraSlot)
        {
            Sprite.shortBuf[tagindex++] = (short) format;
        }
        if (Settings.hasExtraSlot2 && verticalMode)
        {
            if (verticalMode)
            {
                Sprite.shortBuf[tagindex] = (short) extraWidth;
            }
            tagindex++;
        }

        Sprite.shortBuf[0] = (short) (tagindex / RecordReader.recordSize());
        return Sprite.shortBuf;
    }

    final short[] wrapTextDefault(String st, int maxWidth, int maxHeight)
    {
        return wrapText(st, maxWidth, maxHeight, m_isBoldTypeface);
    }

    // Returns the text with a '\n' inserted at every wrap point
    String insertLineBreaks(String s, int idMaxLine)
    {
        String result = "";
        short linestart = 0;

        short[] su = wrapTextDefault(s, idMaxLine, 0);

        short[] buf = su;
        for (int i = 0; i < buf[0]; ++i)
        {
            if (linestart != 0
                && ((linestart >= s.length()) || ((s.charAt(linestart)) != '\n')))
            {
                result += "\n";
            }
            if (Settings.hasExtraSlot)
            {
                result += s.substring(linestart, buf[3 * i + 1]);
                linestart = buf[3 * i + 1]; // Next offset
            }
            else
            {
                result += s.substring(linestart, buf[(i << 1) + 1]);
                linestart = buf[(i << 1) + 1]; // Next offset
            }
        }
        return result;
    }

 	int clipStart;
	int clipEnd;

	void drawLines(Graphics g, String s, short[] lines, int strX, int strY, int firstLine, int lineCount, int strAnchor, int charOffset, boolean rev) {
		// Element 0 holds the number of lines; line i's entries are read through RecordReader with
		// index i.
		int nLines = lines[0];
		int lHeight = getScaledTotalWidth();
		// A lineCount of -1 draws every line.
		if (lineCount == -1) 
			lineCount = nLines;
		// Clamps so that firstLine + lineCount never passes nLines.
		if(firstLine+lineCount > nLines)
			lineCount = nLines - firstLine;
		int deltaY = lHeight + getScaledAvgWidth();
		// Moves the block's top up so the anchor applies to the whole block. With deltaY 12 and 3
		// lines, BOTTOM lifts by 24 and VCENTER by 12.
		if((strAnchor & Graphics.BOTTOM) != 0) 
			strY -= deltaY*(lineCount-1);
		else if((strAnchor & Graphics.VCENTER) != 0) 
			strY -= (deltaY*(lineCount-1)) >> 1;
		
		// Palette, bold and flagB are saved here because lineStyles overwrites them per line; they
		// are restored after the loops.
		defaultPaletteIndex = currentPalette;
		boolean auxFlagA = bold;
		boolean auxFlagB = flagB;
		
		if(charOffset >= 0) {
			// Slot 1 of the previous line is where this line starts, so lastIndexC becomes that
			// start plus charOffset. It is reset to -1 at the end.
			lastIndexC = (firstLine > 0) ? RecordReader.getSlot1(lines, firstLine-1) : 0;
			lastIndexC += charOffset;
		}
		
		int tmp = 0;
		int linePrinted = 0;
		// Lines outside the clip rectangle are not drawn; the extra deltaY margin keeps partly
		// visible lines.
		int startPosY  = GameLoopBase.getClipY(g);
		int endPosY  = startPosY + GameLoopBase.getClipHeight(g);
		// widen the visible range by one line at top and bottom
		startPosY -= deltaY;
		endPosY += deltaY;

		if(rev) {
			// Walks from the last line backwards, but still places the first printed line at strY,
			// so the order on screen is reversed.
			for(int i2 = nLines-1; i2 >= firstLine && linePrinted <= lineCount - 1; i2--, linePrinted++) {
				// Line i spans from slot 1 of line i-1 up to slot 1 of line i. lineStart and
				// lineEnd limit what layout and drawing read.
				lineStart = ((i2 > 0) ? RecordReader.getSlot1(lines, i2-1) : 0);
				lineEnd = RecordReader.getSlot1(lines, i2);
				// Skips the leading '\n' (code 10) that ends the previous line.
				if((lineStart < s.length()) && (s.charAt(lineStart) == 10))
					lineStart++;

				int pX = strX;
				int pY = strY + deltaY*linePrinted;
				
				// Lines above the range only continue, because later lines may enter it;
				// linePrinted still counts them.
				if(pY >= startPosY) {
					if(pY > endPosY) // below the visible area
						break;
					if(Settings.lineClipping && clipEnabled) {
						if(pY < clipStart)
							continue;
						if(pY > clipEnd)
							break;
					}
					
					if((strAnchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER | Graphics.RIGHT)) != 0) {

						// fontScale is fixed point with 256 meaning 1.0, so >> 8 gives the scaled
						// width and >> 9 half of it. Width 100 at scale 384 shifts RIGHT by 150
						// and HCENTER by 75.
						if (Settings.useFontScale && fontScale >= 0) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pX -= (RecordReader.getSlot2(lines, i2) * fontScale) >> 8;
							else if((strAnchor & Graphics.HCENTER) != 0)
								pX -= (RecordReader.getSlot2(lines, i2) * fontScale) >> 9;
						}else if((strAnchor & Graphics.RIGHT) != 0)
							pX -= RecordReader.getSlot2(lines, i2);
						else if((strAnchor & Graphics.HCENTER) != 0)
							pX -= RecordReader.getSlot2(lines, i2) >> 1;

						// in vertical mode the line is shifted vertically as well
						if(Settings.verticalText && verticalMode) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pY -= RecordReader.getSlot4(lines, i2);
							else if((strAnchor & Graphics.HCENTER) != 0)
								pY -= RecordReader.getSlot4(lines, i2) >> 1;
						}

						// Offsets only this line's own height; the block shift was applied before
						// the loop.
						if((strAnchor & Graphics.BOTTOM) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth();
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth();
							else
								pY -= getModuleY(1);
						} else if((strAnchor & Graphics.VCENTER) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth() >> 1;
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth() >> 1;
							else
								pY -= getModuleY(1) >> 1;
						}
					}
					
					if(Settings.lineStyles) {
						// Bit 0x1000 sets bold and bit 0x2000 sets flagB.
						tmp = RecordReader.getSlot3(lines, i2);
						bold =(tmp & 0x1000) != 0;
						flagB =(tmp & 0x2000) != 0;
						selectPalette(tmp & 0xfff); //Palette is stored in the low 12 bits
					}
					// Anchor 0 because the position is already adjusted for strAnchor.
					drawString(g, s, pX, pY, 0, false);
				}
			}
		} else {
			for (int i = firstLine; i < nLines && linePrinted <= lineCount - 1; i++, linePrinted++) { 
				lineStart = ((i > 0) ? RecordReader.getSlot1(lines, i-1) : 0);
				lineEnd = RecordReader.getSlot1(lines, i);
				if((lineStart < s.length()) && (s.charAt(lineStart) == 10))
					lineStart++;
				
				
				int pX = strX;
				int pY = strY + deltaY*linePrinted;
				
				if(pY >= startPosY) {
					if(pY > endPosY) // below the visible area
						break;
					if(Settings.lineClipping && clipEnabled) {
						if(pY < clipStart)
							continue;
						if(pY > clipEnd)
							break;
					}

					
					if((strAnchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER | Graphics.RIGHT)) != 0) {

						if (Settings.useFontScale && fontScale >= 0) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pX -= (RecordReader.getSlot2(lines, i) * fontScale) >> 8;
							else if((strAnchor & Graphics.HCENTER) != 0)
								pX -= (RecordReader.getSlot2(lines, i) * fontScale) >> 9;
						}else if((strAnchor & Graphics.RIGHT) != 0)
							pX -= RecordReader.getSlot2(lines, i);
						else if((strAnchor & Graphics.HCENTER) != 0)
							pX -= RecordReader.getSlot2(lines, i) >> 1;
						
						// in vertical mode the line is shifted vertically as well
						if(Settings.verticalText && verticalMode) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pY -= RecordReader.getSlot4(lines, i);
							else if((strAnchor & Graphics.HCENTER) != 0)
								pY -= RecordReader.getSlot4(lines, i) >> 1;
						}

						if((strAnchor & Graphics.BOTTOM) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth();
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth();
							else
								pY -= getModuleY(1);
						} else if((strAnchor & Graphics.VCENTER) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth() >> 1;
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth() >> 1;
							else
								pY -= getModuleY(1) >> 1;
						}
					}
					if(Settings.lineStyles) {
						tmp = RecordReader.getSlot3(lines, i);
						bold =(tmp & 0x1000) != 0;
						flagB =(tmp & 0x2000) != 0;
						selectPalette(tmp & 0xfff); //Palette is stored in the low 12 bits
					}
					drawString(g, s, pX, pY, 0, false);
				}
			}
		}
		
		// -1 makes layout measure the whole string again.
		lineStart = -1;
		lineEnd = -1;
		lastIndexC = -1;
		currentPalette = defaultPaletteIndex;
		
		if(Settings.lineStyles) {
			bold = auxFlagA;
			flagB = auxFlagB;
		}
		if (Settings.textDrawDelay) {
			try {
				Thread.sleep(Settings.textDrawDelayMs);
			} catch (Exception ex) {}
		}
	}

	/**
	 * charOffset -1 leaves lastIndexC unchanged.
	 */
	final void drawLines(Graphics g, String s, short[] lines, int strX, int strY, int firstLine, int lineCount, int strAnchor) {
		drawLines(g,s,lines,strX, strY, firstLine, lineCount, strAnchor, -1, defaultReverse);
	}

	void drawLines(Graphics g, String s, short[] lines, int strX, int strY, int firstLine, int lineCount, int strAnchor, int charOffset) { 
		drawLines(g,s,lines,strX, strY, firstLine, lineCount, strAnchor, charOffset, defaultReverse);
	}
	
	final void layoutString(String s) {
		layout(s, null);
	}
	
	/**
	 * Measures the text into the static curIndex (width) and baseOffset (height); s wins over ca,
	 * and nothing changes when both are null.
	 */
	void layout(String s, char[] ca) {
		if(s == null && ca == null)
			return;
		
		curIndex = 0;
		if((Settings.verticalText && Settings.dynamicFont && verticalMode) || (Settings.extraSpacingText && Settings.dynamicFont && extraLineSpacing != 0))
			baseOffset = 0;
		else
			baseOffset = getScaledTotalWidth();

		int posX = 0, posY = 0;
		int cnt = 0;	// line count
		int tmvp = 0, mltv = 0;

		if(Settings.verticalText && verticalMode) {
			baseX = 0;
			baseY = 0;
		}
		
		final boolean s_not_null = (s != null);
		// Only the range set by drawLines is measured; -1 means from the start or up to the end.
		final int charsFrom = (lineStart >= 0 ) ? lineStart : 0;
		final int charsTo;
		if(s_not_null)
			charsTo = (lineEnd >= 0) ? lineEnd : s.length();
		else
			charsTo = (lineEnd >= 0) ? lineEnd : ca.length;
		boolean auxFlagA = bold;
		
		for(int pos = charsFrom; pos < charsTo; pos++) {
			char chr = (s_not_null) ? s.charAt(pos) : ca[pos];
			
			if (Settings.useTextEscapes && chr == '\\') {
				// escape sequence: "\^" toggles bold
				pos++;
				if(!Settings.noCaretEscape && ((s_not_null) ? s.charAt(pos) : ca[pos]) == '^' && !Settings.noBoldEscape)
					auxFlagA = !auxFlagA;
			} else {
				int c;
				if(chr > 32) {
					if(!Settings.lineClipping && flagVA && chr == skipChar)
						continue;
					if(Settings.dynamicFont)
						c = mapChar(chr);
					else {
						if(Settings.debugSpriteLoading && charIndexMap == null)
							GameDebug.logLine("ERROR: _pMapChar is null !!!");
						// Masked to read the map byte as 0..255.
						c = charIndexMap[chr] & 0xff;
					}
				}else {
					if(chr == 32 || (Settings.lineClipping && clipEnabled && chr == breakChar) || (Settings.breakCharAsSpace && chr == breakChar)) {
						if((!Settings.breakCharAsSpace && !Settings.lineClipping) || chr == ' ')
							posX += getScaledLineHeight();
						if(Settings.dynamicFont) {
							if(Settings.verticalText && verticalMode) {
								posY += Math.abs(getCharOffsetY(mapChar(chr)));
								continue;
							}
							if(Settings.extraSpacingText && extraLineSpacing != 0)
								posY += Math.abs(extraLineSpacing);
						}
						continue;
					} else if(chr == '\n') {
						// In this mode each line keeps the widest posX and the largest posY seen
						// so far, instead of summing line heights.
						if((Settings.verticalText && Settings.dynamicFont && verticalMode) || (Settings.extraSpacingText && Settings.dynamicFont && extraLineSpacing != 0)) {
							if(posX  > curIndex) {
								curIndex = posX;
								if (Settings.verticalText && verticalMode)
									mltv = cnt;
							}
							if(posY > baseOffset){
								baseOffset = posY;
								tmvp = cnt;
							}
							cnt++;
							posX = (Settings.verticalText && verticalMode) ? cnt * getScaledFirstWidth() : 0;
							posY = 0;
						} else {
							if(posX > curIndex) 
								curIndex = posX;
							posX = 0;
							// Each newline adds one line pitch to the height.
							baseOffset += getScaledAvgWidth() + getScaledTotalWidth();
						}
						continue;
					} else if(chr == 1) {
						// skip the parameter of the control code
						pos++;
						continue;
					} else if( chr == 2) { 
						// the next character holds the glyph index
						pos++;
						c = (s_not_null) ? s.charAt(pos) : ca[pos];
					} else {
						continue;
					}
				}
				if (Settings.dynamicFont) {
					if(Settings.lineClipping && clipEnabled)
						posX += getCharWidth((s_not_null) ?s.charAt(pos) :ca[pos]) + getScaledSpacing();
					else {
						if(Settings.debugSpriteLoading && c > getAnimTableSize()) {
							GameDebug.logLine("Character not available: c = " + c);
							c = 0;
						}
						posX += getCharWidth(c) + getScaledSpacing();
					}
					if(Settings.verticalText && verticalMode)
						posY += Math.abs(getCharOffsetY(c));
					else
						posY += Math.abs(extraLineSpacing);
				} else{ 
					if (Settings.fastCharWidth)
						posX += getCharWidth(c) + getScaledSpacing();
					else {
						if(Settings.lineClipping && clipEnabled)
							posX += getCharWidth((s_not_null) ?s.charAt(pos) :ca[pos]) + getScaledSpacing();
						else {
							if(Settings.debugSpriteLoading && (c >= getFrameModuleCount(0))) {
								GameDebug.logLine("Character not available: c = " + c);
								c = 0;
							}
							posX += getCharWidth(c) + getScaledSpacing();
						}
					}
				}
				// Bold glyphs are one pixel wider.
				if (auxFlagA)
					posX++;
			} //if
		} //for

		// The last line has no trailing '\n', so it is closed here the same way.
		if((Settings.verticalText && Settings.dynamicFont && verticalMode) || (Settings.extraSpacingText && Settings.dynamicFont && extraLineSpacing != 0)) {
			if (posX > curIndex) {
				curIndex = posX;
				if (Settings.verticalText && verticalMode)
					mltv = cnt;
			}
			if(posY > baseOffset){
				baseOffset = posY;
				tmvp = cnt;
			}
			cnt++;
		} else {
			if(posX > curIndex)
				curIndex = posX;
		}
		
		// drop the spacing after the last character
		if(Settings.dynamicFont) {
			if(curIndex > 0)
				curIndex -= getScaledSpacing();
			
			if(Settings.verticalText && verticalMode) {
				// For 3 lines with pitch 12, base is 36; it is added for the total and then
				// removed for baseY.
				int base = cnt*(getScaledAvgWidth() + getScaledTotalWidth());
				int spacing = cnt*getScaledFirstWidth();
				baseOffset += base;
				curIndex += (cnt - mltv) * getScaledFirstWidth();

				baseX = curIndex - spacing;
				baseY = baseOffset - base;
				if(getMarkerY(0, 0) >= 0)
					baseY = -baseY;
			}else if(Settings.extraSpacingText && extraLineSpacing != 0) {
				int base = cnt*(getScaledAvgWidth() + getScaledTotalWidth());
				baseOffset += base - Math.abs(extraLineSpacing);
				
				baseX = curIndex;
				baseY = baseOffset - base;
				if(extraLineSpacing > 0)
					baseY = -baseY;
			}
		} else {
			if(Settings.moduleSpacingTrim && curIndex > 0)
				curIndex -= charModuleData[1];
			else if(curIndex > 0)
				curIndex -= getScaledSpacing();
		}
	}

	void drawString(Graphics g, String s, int strX, int strY, int strAnchor) {
		drawString(g, s, strX, strY, strAnchor, true);
	}

	void drawString(Graphics g, String s, int strX, int strY, int strAnchor, boolean withVp) {
		drawText(g, s, null, strX, strY, strAnchor, withVp, true);
	}
	
	static int defaultPaletteIndex;
	static int baseX;
	static boolean flagVA;
	static char skipChar;
    int m_iFontOffsetY;
    int[] m_rectBuffer = new int[4];
    int[] m_bitmapFontPalettes;
    boolean m_bAlphaSkipTransparent;
    boolean m_bAlphaMultiply;

    // Draws either the string or the char array; escape codes '\\', 0x01 (palette) and 0x02 (raw frame) are handled inline.
    void drawText(Graphics graphics, String text, char[] chars, int x, int y, int anchor, boolean keepPalette,
            boolean measureFirst) {
        if (text == null && chars == null) {
            return;
        }
        int drawY;
        if (Settings.sprite_fontUseFrames) {
            if (Settings.useFontScale && fontScale >= 0) {
                drawY = y + (m_iFontOffsetY * fontScale >> 8);
            } else {
                drawY = y + m_iFontOffsetY;
                if (Settings.verticalText && verticalMode) {
                    x -= getMarkerX(0, 0);
                }
            }
        } else {
            if (Settings.sprite_fontUseOneFramePerLetter
                    && (!Settings.sprite_useOperationRecord || !Settings.useOperationRect)) {
                GameDebug.assertCondition(false,
                        "DrawString. Configuration flags sprite_useOperationRecord and sprite_useOperationRect must be enabled when using sprite_fontUseOneFramePerLetter");
            }
            if (Settings.sprite_fontUseCharInfo) {
                drawY = y - charModuleData[2];
            } else {
                drawY = y - getPivotY(0);
            }
        }
        int isString = text != null ? 1 : 0;
        if (measureFirst) {
            layout(text, chars);
        }
        if ((anchor & 0x2b) != 0) {
            if (!measureFirst) {
                layout(text, chars);
            }
            if (Settings.verticalText && Settings.sprite_fontUseFrames && verticalMode
                    || Settings.extraSpacingText && Settings.sprite_fontUseFrames && extraLineSpacing != 0) {
                if ((anchor & 8) != 0) {
                    x -= baseX;
                    drawY += baseY;
                } else if ((anchor & 1) != 0) {
                    x -= baseX >> 1;
                    drawY += baseY >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    x -= curIndex - baseX;
                    drawY -= baseOffset - Math.abs(baseY);
                } else if ((anchor & 2) != 0) {
                    x -= curIndex - baseX >> 1;
                    drawY -= baseOffset - Math.abs(baseY) >> 1;
                }
            } else {
                if ((anchor & 8) != 0) {
                    x -= curIndex;
                } else if ((anchor & 1) != 0) {
                    x -= curIndex >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= baseOffset;
                } else if ((anchor & 2) != 0) {
                    drawY -= baseOffset >> 1;
                }
            }
        }
        int penX = x;
        int penY = drawY;
        int lineY = penY;
        if (keepPalette) {
            defaultPaletteIndex = currentPalette;
        }
        int start = lineStart >= 0 ? lineStart : 0;
        int end;
        if (isString != 0) {
            end = lineEnd >= 0 ? lineEnd : text.length();
        } else {
            end = lineEnd >= 0 ? lineEnd : chars.length;
        }
        if (lastIndexC >= 0 && end > lastIndexC) {
            end = lastIndexC;
        }
        int counter = 0;
        for (int index = start; index < end; index++) {
            char ch = isString != 0 ? text.charAt(index) : chars[index];
            if (Settings.useTextEscapes && ch == '\\') {
                index++;
                if (!Settings.skipTextEscapes) {
                    char code = isString != 0 ? text.charAt(index) : chars[index];
                    if (code == '_') {
                        if (!Settings.sprite_fontNoStyleEscapes) {
                            flagB = !flagB;
                        }
                    } else if (code == '^') {
                        if (!Settings.sprite_fontNoStyleEscapes) {
                            bold = !bold;
                        }
                    } else {
                        selectPalette((code & 0xff) - 48);
                    }
                }
            } else if ((!Settings.useBitmapFont || !viewportEnabled || ch != breakChar)
                    && (!Settings.sprite_fontHideChar || ch != breakChar)) {
                int frame;
                if (ch > ' ') {
                    if (!Settings.useBitmapFont && flagVA && ch == skipChar) {
                        continue;
                    }
                    if (Settings.sprite_fontUseFrames) {
                        frame = mapChar(ch);
                    } else {
                        if (Settings.debugSpriteLoading && charIndexMap == null) {
                            GameDebug.logLine("ERROR: _pMapChar is null !!!");
                        }
                        frame = charIndexMap[ch] & 0xff;
                    }
                } else {
                    if (ch == ' ') {
                        if (flagB) {
                            if (Settings.sprite_fontUseFrames) {
                                if (Settings.useBitmapFont && viewportEnabled) {
                                    int underlineX = penX + (getScaledLineHeight() - getCharWidth(95) >> 1);
                                    m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                                } else {
                                    int underlineFrame = mapChar(95);
                                    drawFrame(graphics, underlineFrame,
                                            penX + (getScaledLineHeight() - getCharWidth(underlineFrame) >> 1), penY, 0);
                                }
                            } else if (Settings.sprite_fontUseOneFramePerLetter) {
                                int underlineFrame = charIndexMap[95] & 0xff;
                                int underlineX = penX + (getScaledLineHeight() - getCharWidth(underlineFrame) >> 1);
                                if (Settings.useBitmapFont && viewportEnabled) {
                                    m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                                } else {
                                    drawFrame(graphics, underlineFrame, underlineX, penY, 0, 0, 0);
                                }
                            } else {
                                int underlineModule = charIndexMap[95] & 0xff;
                                if (Settings.useBitmapFont && viewportEnabled) {
                                    int underlineX = penX + (getScaledLineHeight() - getCharWidth(95) >> 1);
                                    m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                                } else {
                                    paintFModule(graphics, 0, underlineModule,
                                            penX + (getScaledLineHeight() - getCharWidth(underlineModule) >> 1), penY, 0, 0, 0);
                                }
                            }
                        }
                        penX += getScaledLineHeight();
                        if (Settings.verticalText && verticalMode) {
                            penY += getCharOffsetY(mapChar(ch));
                            continue;
                        }
                        if (Settings.extraSpacingText && extraLineSpacing != 0) {
                            penY += extraLineSpacing;
                        }
                        continue;
                    }
                    if (ch == '\n') {
                        if (Settings.verticalText && verticalMode
                                || Settings.extraSpacingText && extraLineSpacing != 0) {
                            if (Settings.verticalText && verticalMode) {
                                x += getLineOffsetX();
                            }
                            penX = x;
                            penY = lineY + getScaledTotalWidth() + getScaledAvgWidth();
                            lineY = penY;
                            continue;
                        }
                        penX = x;
                        penY += getScaledTotalWidth() + getScaledAvgWidth();
                        continue;
                    }
                    if (ch == '\u0001') {
                        index++;
                        char code = isString != 0 ? text.charAt(index) : chars[index];
                        if (code < paletteCount) {
                            selectPalette(code);
                        }
                        if (code == '\u00ff') {
                            currentPalette = defaultPaletteIndex;
                        }
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    index++;
                    frame = isString != 0 ? (int) text.charAt(index) : (int) chars[index];
                }
                if ((!Settings.useBitmapFont || !viewportEnabled) && Settings.debugSpriteLoading) {
                    if (Settings.sprite_fontUseFrames) {
                        if (frame > getAnimTableSize()) {
                            GameDebug.logLine(new StringBuffer().append("Character not available: c = ").append(frame)
                                    .toString());
                            frame = 0;
                        }
                    } else if (frame >= getFrameModuleCount(0)) {
                        GameDebug.logLine(new StringBuffer().append("Character not available: c = ").append(frame)
                                .toString());
                        frame = 0;
                    }
                }
                if (Settings.sprite_fontUseFrames) {
                    if (Settings.useBitmapFont && viewportEnabled) {
                        m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX, penY);
                    } else {
                        drawFrame(graphics, frame, penX, penY, 0);
                    }
                    if (flagB) {
                        if (Settings.useBitmapFont && viewportEnabled) {
                            int underlineX = penX
                                    + (getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                            - getCharWidth(95) >> 1);
                            m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                        } else {
                            int underlineFrame = mapChar(95);
                            drawFrame(graphics, underlineFrame,
                                    penX + (getCharWidth(frame) - getCharWidth(underlineFrame) >> 1), penY, 0);
                        }
                    }
                    if (bold) {
                        penX++;
                        if (Settings.useBitmapFont && viewportEnabled) {
                            m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX,
                                    penY);
                        } else {
                            drawFrame(graphics, frame, penX, penY, 0);
                        }
                    }
                    if (Settings.useBitmapFont && viewportEnabled) {
                        penX += getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                + getScaledSpacing();
                    } else {
                        penX += getCharWidth(frame) + getScaledSpacing();
                    }
                    if (Settings.verticalText && verticalMode) {
                        penY += getCharOffsetY(frame);
                    } else if (Settings.extraSpacingText && extraLineSpacing != 0) {
                        penY += extraLineSpacing;
                    }
                } else if (Settings.sprite_fontUseOneFramePerLetter) {
                    if (flagB && Settings.sprite_fontUseOneFramePerLetter) {
                        if (Settings.useBitmapFont && viewportEnabled) {
                            int underlineX = penX + (getScaledLineHeight() - getCharWidth(95) >> 1);
                            m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                        } else {
                            int underlineFrame = charIndexMap[95] & 0xff;
                            drawFrame(graphics, underlineFrame,
                                    penX + (getScaledLineHeight() - getCharWidth(underlineFrame) >> 1), penY, 0, 0, 0);
                        }
                    }
                    if (Settings.useBitmapFont && viewportEnabled) {
                        m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX, penY);
                        penX += getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                + getScaledSpacing();
                    } else {
                        drawFrame(graphics, frame, penX, penY, 0, 0, 0);
                        penX = penX + getCharWidth(frame) + getScaledSpacing();
                    }
                } else {
                    if (flagB) {
                        int underlineModule = charIndexMap[95] & 0xff;
                        if (Settings.useBitmapFont && viewportEnabled) {
                            int underlineX = penX + (getCharWidth(frame)
                                    - getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index]) >> 1);
                            m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                        } else {
                            paintFModule(graphics, 0, underlineModule,
                                    penX + (getCharWidth(frame) - getCharWidth(underlineModule) >> 1), penY, 0, 0, 0);
                        }
                    }
                    if (Settings.useBitmapFont && viewportEnabled) {
                        m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX, penY);
                    } else {
                        paintFModule(graphics, 0, frame, penX, penY, 0, 0, 0);
                    }
                    if (Settings.useBitmapFont && viewportEnabled) {
                        penX += getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                + getScaledSpacing();
                    } else {
                        penX += getCharWidth(frame) + getScaledSpacing();
                    }
                }
            }
        }
        if (keepPalette) {
            currentPalette = defaultPaletteIndex;
        }
    }

    void drawMultilineRange(Graphics graphics, String text, int x, int y, int anchor, int start, int end) {
        int lineCount = 2;
        for (int index = start; index < end; index++) {
            if (text.charAt(index) == '\n') {
                lineCount++;
            }
        }
        int[] offsets = new int[lineCount];
        int lines = RecordReader.splitIndices(text, start, end, '\n', offsets);
        int lineHeight = getScaledTotalWidth() + getScaledAvgWidth();
        if ((anchor & 0x20) != 0) {
            y -= lineHeight * (lines - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lines - 1) >> 1;
        }
        for (int line = 0; line < lines; line++) {
            lineStart = offsets[line] + 1;
            lineEnd = offsets[line + 1];
            drawString(graphics, text, x, y + line * lineHeight, anchor, false);
        }
        lineStart = -1;
        lineEnd = -1;
    }

    final void drawMultilineString(Graphics graphics, String text, int x, int y, int anchor) {
        drawMultilineRange(graphics, text, x, y, anchor, 0, text.length());
    }

    final int getLineOffsetX() {
        if (Settings.sprite_fontUseFrames && Settings.verticalText && verticalMode) {
            return getMarkerX(0, 2) - getMarkerX(0, 0);
        }
        return 0;
    }

    final int getCharOffsetY(int frame) {
        if (Settings.sprite_fontUseFrames && Settings.verticalText && verticalMode) {
            return getMarkerY(frame, 0) - getMarkerY(0, 1);
        }
        return getScaledAvgWidth();
    }

    final int getCharWidth(int ch) {
        if (Settings.useBitmapFont && viewportEnabled) {
            if (Settings.useFontScale && fontScale >= 0) {
                return m_bitmapFont.advanceOf((char) ch) * fontScale >> 8;
            }
            return m_bitmapFont.advanceOf((char) ch);
        }
        if (Settings.sprite_fontUseFrames) {
            if (Settings.verticalText && verticalMode) {
                return getMarkerX(ch, 0) - getMarkerX(0, 1);
            }
            if (Settings.useFontScale && fontScale >= 0) {
                return getMarkerX(ch, 0) * fontScale >> 8;
            }
            return getMarkerX(ch, 0);
        }
        if (Settings.sprite_fontUseOneFramePerLetter) {
            getBounds(m_rectBuffer, ch, 0, 0, 0);
            if (Settings.useFontScale && fontScale >= 0) {
                return (m_rectBuffer[2] - m_rectBuffer[0]) * fontScale >> 8;
            }
            return m_rectBuffer[2] - m_rectBuffer[0];
        }
        int module;
        if (Settings.sprite_fontUseCharInfo) {
            module = charModuleData[ch << 2] & 0xff;
        } else if (!Settings.fmoduleIndexAlwaysShort
                && (!Settings.fmoduleIndexShortAllowed || (flags & 0x100000) == 0)) {
            module = charModuleTable[ch] & 0xff;
        } else {
            module = charModuleShortTable[ch];
        }
        if (module >= moduleCount) {
            if (Settings.debugSpriteLoading) {
                GameDebug.logLine(new StringBuffer().append("Character module not available: c = ").append(ch)
                        .append("  m = ").append(module >> 1).toString());
            }
            return 0;
        }
        if (Settings.sprite_fontUseCharInfo) {
            if (Settings.useFontScale && fontScale >= 0) {
                return (getModuleX(module) - charModuleData[(ch << 2) + 1]) * fontScale >> 8;
            }
            return getModuleX(module) - charModuleData[(ch << 2) + 1];
        }
        if (Settings.useFontScale && fontScale >= 0) {
            return (getModuleX(module) - getPivotX(ch)) * fontScale >> 8;
        }
        return getModuleX(module) - getPivotX(ch);
    }

    void setCurrentPalette(int image, int palette) {
        if (palette < paletteCount && palette >= 0) {
            currentPalette = palette;
            if (!hasPalette(image, palette)) {
                GameDebug.assertCondition(false, "SetCurrentPalette: palette data is not allocated!");
            }
            if (Settings.useBitmapFont && viewportEnabled && m_bitmapFont != null) {
                if (m_bitmapFontPalettes != null) {
                    if (palette * 2 + 1 >= m_bitmapFontPalettes.length) {
                        if (Settings.debugSpriteLoading) {
                            GameDebug.logLine(new StringBuffer().append("ERROR: SetCurrentPalette() set the ")
                                    .append(palette).append(" palette but you only have ")
                                    .append(m_bitmapFontPalettes.length >> 1)
                                    .append("palette. Please modify your palette array by SetBitmapFontPalette()")
                                    .toString());
                        }
                    } else {
                        m_bitmapFont.setColorIndex(currentPalette);
                        m_bitmapFont.setMainColor(m_bitmapFontPalettes[palette * 2]);
                        m_bitmapFont.setAltColor(m_bitmapFontPalettes[palette * 2 + 1]);
                    }
                } else if (Settings.debugSpriteLoading) {
                    GameDebug.logLine("ERROR: Not call SetBitmapFontPalette() yet (m_aiBitmapFontPal == null)");
                }
            }
            return;
        }
    }

    void selectPalette(int palette) {
        setCurrentPalette(0, palette);
    }

    void allocatePalettes(int count) {
        if (Settings.useShortPalettes) {
            if (frameRectCache == null) {
                frameRectCache = new short[count][Settings.maxSpritePalettes][];
            }
        } else if (frameImageIntCache == null) {
            frameImageIntCache = new int[count][Settings.maxSpritePalettes][];
        }
    }

    int getCurrentPalette() {
        return currentPalette;
    }

    int getCurrentPaletteFor(int image) {
        return currentPalette;
    }

    void modifyPaletteAlpha(int image, int palette, int alpha, boolean skipTransparent, boolean multiply) {
        if (palette < 0) {
            GameDebug.assertCondition(false, "ModifyPaletteAlpha: Trying to modify palette of negative index!");
        }
        if (palette >= paletteCount) {
            GameDebug.assertCondition(false,
                    new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ")
                    .append(palette).toString());
        }
        if (Settings.useShortPalettes) {
            if (frameRectCache == null) {
                GameDebug.assertCondition(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            short[] colors = (short[]) getPalette(image, palette);
            int length = colors.length;
            if (multiply) {
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = (short) (((colors[index] >> 12 & 0xf) * alpha >> 8 & 0xf) << 12
                            | colors[index] & 0xfff);
                }
            } else if (skipTransparent) {
                int alphaBits = (alpha >> 4 & 0xf) << 12;
                for (int index = length - 1; index >= 0; index--) {
                    // 0xf0f is the magenta color key
                    if ((colors[index] & 0xfff) != 3855 && colors[index] >> 12 != 0) {
                        colors[index] = (short) (alphaBits | colors[index] & 0xfff);
                    }
                }
            } else {
                int alphaBits = (alpha >> 4 & 0xf) << 12;
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = (short) (alphaBits | colors[index] & 0xfff);
                }
            }
            if (Settings.sprite_rebuildOnPaletteChange
                    && (!Settings.sprite_rebuildOnlyFlagged || (flags & 0x20000000) != 0)) {
                setPalette(image, palette, colors);
            }
        } else {
            int[] colors = (int[]) getPalette(image, palette);
            if (frameImageIntCache == null) {
                GameDebug.assertCondition(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            int length = colors.length;
            if (multiply) {
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = ((colors[index] >> 24 & 0xff) * alpha >> 8 & 0xff) << 24 | colors[index] & 0xffffff;
                }
            } else if (skipTransparent) {
                int alphaBits = (alpha & 0xff) << 24;
                for (int index = length - 1; index >= 0; index--) {
                    // 0xff00ff is the magenta color key
                    if ((colors[index] & 0xffffff) != 16711935 && colors[index] >> 24 != 0) {
                        colors[index] = alphaBits | colors[index] & 0xffffff;
                    }
                }
            } else {
                int alphaBits = (alpha & 0xff) << 24;
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = alphaBits | colors[index] & 0xffffff;
                }
            }
            if (Settings.sprite_rebuildOnPaletteChange
                    && (!Settings.sprite_rebuildOnlyFlagged || (flags & 0x20000000) != 0)) {
                setPalette(image, palette, colors);
            }
        }
    }

    void setPaletteAlpha(int palette, int alpha) {
        modifyPaletteAlpha(0, palette, alpha, m_bAlphaSkipTransparent, m_bAlphaMultiply);
    }

    // Takes the alpha of each color from the red channel of the matching color in the alpha palette.
    void modifyPaletteAlphaUsingAltPalette(int image, int palette, int alphaPalette) {
        if (palette < 0) {
            GameDebug.assertCondition(false,
                    "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
        }
        if (palette >= paletteCount) {
            GameDebug.assertCondition(false,
                    new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ")
                    .append(palette).toString());
        }
        if (alphaPalette < 0) {
            GameDebug.assertCondition(false,
                    "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
        }
        if (alphaPalette >= paletteCount) {
            GameDebug.assertCondition(false,
                    new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ")
                    .append(alphaPalette).toString());
        }
        m_bAlphaSkipTransparent = true;
        m_bAlphaMultiply = true;
        if (Settings.useShortPalettes) {
            short[] colors = (short[]) getPalette(image, palette);
            short[] alphaColors = (short[]) getPalette(image, alphaPalette);
            for (int index = 0; index < colors.length; index++) {
                if ((colors[index] & 0xfff) != 3855 && colors[index] >> 12 != 0) {
                    colors[index] &= 0xfff;
                    colors[index] |= (short) ((alphaColors[index] & 0xf00) << 4);
                }
            }
            if (Settings.sprite_rebuildOnPaletteChange
                    && (!Settings.sprite_rebuildOnlyFlagged || (flags & 0x20000000) != 0)) {
                setPalette(image, palette, colors);
            }
        } else {
            int[] colors = (int[]) getPalette(image, palette);
            int[] alphaColors = (int[]) getPalette(image, alphaPalette);
            for (int index = 0; index < colors.length; index++) {
                if ((colors[index] & 0xffffff) != 16711935 && colors[index] >> 24 != 0) {
                    colors[index] &= 0xffffff;
                    colors[index] |= (alphaColors[index] & 0xff0000) << 8;
                }
            }
            if (Settings.sprite_rebuildOnPaletteChange
                    && (!Settings.sprite_rebuildOnlyFlagged || (flags & 0x20000000) != 0)) {
                setPalette(image, palette, colors);
            }
        }
    }

    void modifyAlphaUsingAltPalette(int palette, int alphaPalette) {
        modifyPaletteAlphaUsingAltPalette(0, palette, alphaPalette);
    }

    void modifyAlphaUsingLastPalette(int palette) {
        modifyAlphaUsingAltPalette(palette, paletteCount - 1);
    }

    // Raw layout per palette: RGB triplets, 4 bytes, one alpha byte per color, 4 bytes.
    Object createPaletteFromRaw(int palette) {
        if (paletteData != null) {
            int colorCount = getFrameRectIndex(0);
            int offset = palette * (colorCount * 3 + 4 + (colorCount + 4));
            if (Settings.useShortPalettes) {
                short[] colors = new short[colorCount];
                for (int index = 0; index < colorCount; index++) {
                    colors[index] = (short) ((paletteData[offset] & 0xf) << 8
                            | (paletteData[offset + 1] & 0xf) << 4 | paletteData[offset + 2] & 0xf);
                    offset += 3;
                }
                offset += 4;
                for (int index = 0; index < colorCount; index++) {
                    colors[index] |= (short) ((paletteData[offset++] & 0xf) << 12);
                }
                return colors;
            }
            int[] colors = new int[colorCount];
            for (int index = 0; index < colorCount; index++) {
                colors[index] = (paletteData[offset] & 0xff) << 16 | (paletteData[offset + 1] & 0xff) << 8
                        | paletteData[offset + 2] & 0xff;
                offset += 3;
            }
            offset += 4;
            for (int index = 0; index < colorCount; index++) {
                colors[index] |= (paletteData[offset++] & 0xff) << 24;
            }
            return colors;
        }
        return null;
    }

    /** When set, palette checks only look at the cached pixels */
    boolean pixelCacheOnly = false;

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
        if (paletteId >= Settings.maxSpritePalettes) {
            GameDebug.assertCondition(false, "DeallocatePalette: palId(" + paletteId + ") is bigger then MAX_SPRITE_PALETTES. Increase this value in GLLibConfig!");
        }

        // The palette index is bigger then what the sprite has
        if (paletteId >= paletteCount) {
            // This also covers a sprite with no palettes, where paletteCount is 0 and every id is
            // rejected.
            return false;
        }

        // Always ready to use, so return success
        if (Settings.GLLIB_SPRITE_SIMPLE && (!Settings.sprite_useBSpriteFlags || (flags & 0x20000000) != 0)) {
            return true;
        }

        // In speed mode with clipping, the palette id plays no part past the range checks. Only
        // whether pixels are cached matters.
        if (Settings.GLLIB_SPRITE_FOR_SPEED && pixelCacheOnly) {
            return cachedPixels != null;
        }

        // No cache allocated at all
        if (Settings.GLLIB_SPRITE_ROTATE) {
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
        if (Settings.sprite_useModuleUsageFromSprite && Settings.sprite_useOperationMark) {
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
            if (!Settings.animAlwaysShort && (!Settings.animShortAllowed || (flags & 0x80000) == 0)) {
                nfm = (animBytes == null ? 0 : animBytes.length);
            } else {
                nfm = (animModuleCountShorts == null ? 0 : animModuleCountShorts.length);
            }

            if (Settings.GLLIB_SPRITE_BLINKING) {
                // Remember the current cache index
                int oci = getCacheIndex();

                // Go over the default cache (-1) and every used cache index
                for (int ci = -1; ci < Settings.SPRITE_BLINK_CACHE_NUMBER; ci++) {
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
                            paintAFrame(g, i, j, 0, 0, 0);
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
                        paintAFrame(g, i, j, 0, 0, 0);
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
        if (Settings.GLLIB_SPRITE_MUMF) {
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
                if (!Settings.SPRITE_PALETTE_BACKGROUND_COLOR_ENABLED) {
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
        if (!Settings.sprite_useOperationMark) {
            GameDebug.assertCondition(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useOperationMark to use this function!");
        }
        if (!Settings.sprite_useDoubleArrayForModuleData) {
            GameDebug.assertCondition(false, "ReleaseUnmarkedModuleCompressedData: Must enable sprite_useDoubleArrayForModuleData to use this function!");
        }
        if (moduleUsage == null) {
            GameDebug.assertCondition(false, "ReleaseUnmarkedModuleCompressedData: Marking array is not allocated! Make sure to call ModuleMarking_Init() first!");
        }

        // The work is guarded by the same options as the checks above, so with either option off
        // nothing is released.
        if (Settings.sprite_useOperationMark && Settings.sprite_useDoubleArrayForModuleData) {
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
        if (Settings.GLLIB_SPRITE_DEVICE_ALLOCATION) {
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
        if (Settings.GLLIB_SPRITE_DEVICE_ALLOCATION) {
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
        if (Settings.sprite_useBSpriteFlags) {
            // Validate the sprite flags
            if (!Settings.moduleXYByte && (flags & 2) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_XY but sprite_useModuleXY is FALSE!");
            }
            if (!Settings.moduleWHShort && (flags & 0x10) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_WH_SHORT but sprite_useModuleWHShort is FALSE!");
            }
            if (!Settings.moduleXYShort && (flags & 0x20) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_XY_SHORT but sprite_useModuleXYShort is FALSE!");
            }
            if (!Settings.sprite_useModuleUsageFromSprite && (flags & 0x40) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_MODULES_USAGE but sprite_useModuleUsageFromSprite is FALSE!");
            }
            if (!Settings.useFMOffShort && !Settings.allowFMOffShort && (flags & 0x400) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FM_OFF_SHORT but sprite_useFMOffShort and sprite_allowFMOffShort are " +
                        "FALSE! Enable only one of them.");
            }
            if (!Settings.loadFrameSecondaryRects && (flags & 0x2000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FRAME_COLL_RC but sprite_useFrameCollRC is FALSE!");
            }
            if (!Settings.useFMPalette && (flags & 0x4000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FM_PALETTE but sprite_useFMPalette is FALSE!");
            }
            if (!Settings.sprite_useFrameRects && (flags & 0x8000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_FRAME_RECTS but sprite_useFrameRects is FALSE!");
            }
            if (!Settings.allow16BitAnimFrameOffsets && (flags & 0x40000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using BS_AF_OFF_SHORT but sprite_useAfOffShort is FALSE!");
            }
            // This check runs the other way: the option requires flag bit 0x1000 on every sprite.
            if (Settings.alwaysBsSkipFrameRc && (flags & 0x1000) == 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite_alwaysBsSkipFrameRc is TRUE but this sprite does not have " +
                        "BS_SKIP_FRAME_RC set!");
            }
            if (!Settings.supportRawPixels && (flags & 8) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has RAW format but this is not enabled, please set sprite_allowRAWSprites to TRUE");
            }
            if (!Settings.fmoduleIndexAlwaysShort && !Settings.fmoduleIndexShortAllowed && (flags & 0x100000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_FM_INDEX_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortIndexForFModules or sprite_allowShortIndexForFModules to TRUE");
            }
            if (Settings.fmoduleIndexShortAllowed && !Settings.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortIndexForFModules! Either enable bsprite flags or use sprite_forceShortIndexForFModules instead.");
            }
            if (!Settings.animTableAlwaysShort && !Settings.animTableShortAllowed && (flags & 0x800) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_NFM_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortNumOfFModules or sprite_allowShortNumOfFModules to TRUE");
            }
            if (Settings.animTableShortAllowed && !Settings.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortNumOfFModules! Either enable bsprite flags or use sprite_forceShortNumOfFModules instead.");
            }
            if (!Settings.animFrameAlwaysShort && !Settings.animFrameShortAllowed && (flags & 0x200000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_AF_INDEX_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortIndexForAFrames or sprite_allowShortIndexForAFrames to TRUE");
            }
            if (Settings.animFrameShortAllowed && !Settings.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortIndexForAFrames! Either enable bsprite flags or use sprite_forceShortIndexForAFrames instead.");
            }
            if (!Settings.animAlwaysShort && !Settings.animShortAllowed && (flags & 0x80000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: sprite has BS_NAF_SHORT flag set but this is not enabled, please set " +
                        "sprite_forceShortNumOfAFrames or sprite_allowShortNumOfAFrames to TRUE");
            }
            if (Settings.animShortAllowed && !Settings.sprite_useBSpriteFlags) {
                GameDebug.assertCondition(false, "Sprite Flag Error: configuration does not support bsprite flags but you are using " +
                        "sprite_allowShortNumOfAFrames! Either enable bsprite flags or use sprite_forceShortNumOfAFrames instead.");
            }
            if (!Settings.sprite_useBSpriteExtraFlags && (flags & 0x400000) != 0) {
                GameDebug.assertCondition(false, "Sprite Flag Error: Using Extra Flags but sprite_useBSpriteExtraFlags is FALSE!");
            }
        }
    }

    static final void validateExtraFlags(final int flags) {
        if (Settings.sprite_useBSpriteExtraFlags) {
            // Only bit 0x10 is known. Any other bit is logged as a warning rather than asserted.
            if ((flags & ~0x10) != 0) {
                GameDebug.logLine("Sprite Extra Flags Warning: flags 0x" + Integer.toHexString(flags) + " are still not supported by GLLib.");
            }
            if (!Settings.sprite_useFMBlendMode && ((flags & 0x10) != 0)) {
                GameDebug.assertCondition(false, "Sprite Extra Flag Error: Using BS_FM_BLEND_MODE but sprite_useFMBlendMode is FALSE!");
            }
        }
    }
}
