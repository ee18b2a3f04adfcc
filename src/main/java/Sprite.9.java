import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	static boolean initDoneFlag;
	/**
	 * Decoded images or pixels are cached only while this is 0 or more.
	 */
	int cacheSlot = -1;
	int cachedFrameC = -1;
	int cachedFrameD = -1;
	/**
	 * Per-module byte stamp, compared with the low 8 bits of cachedFrameD.
	 */
	byte[] cachedFlags;
	/**
	 * Mode 1 grows the static bounds, mode 3 marks module usage, and any other value draws.
	 */
	static int boundsMode;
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
	// shape parameters (angles, triangle points, gradient colors)
	short[] curveData;

	short[][] cacheData;
	int cacheIndex;
	int flags;
	int paletteCount;
	int currentPalette;

	boolean hasAlpha;
	boolean hasPalette;

	/**
	 * Bit 1 selects the RGB pixel cache and bit 8 the palette index cache.
	 */
	int cacheFlags;

	static int[] scratchBuffer;

	static int screenSize;

	Image[][][] cachedModuleImages;
	int[][][] cachedPixels2;
	Image[][] cachedImages;
	byte[][] bytesP;
	Image[] fallbackImages;

	// sprite API transform for each of the 8 flip/rotate flag combinations
	static final int[] flipTransforms;
	/**
	 * Remaps the low three flip bits when pixels are rotated for the rotated screen.
	 */
	static final int[] rotateTable;

	byte[] alphaData;
	byte[] colorIndices;
	int[] colors;
	byte[] moduleUsage;

	static int boundsMinX;
	static int boundsMinY;
	static int boundsMaxX;
	static int boundsMaxY;

	static boolean cacheLocked;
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
		if (Settings.ROTATE_SCREEN) {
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

		if (Settings.USE_MODULES_MAP_TABLE && cacheIndex >= 0) {
			// The remap happens before marking and bounds, so both see the remapped id. A negative
			// cacheIndex leaves the id as it is.
			moduleId = cacheData[cacheIndex][moduleId];
		}

		if (Settings.USE_OPERATION_MARK) {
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
		if (Settings.ROTATE_SCREEN) {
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
			} else if (Settings.USE_COLOR_EFFECT && PixelEffects.isFlagSet(9)) {
				g.setColor(PixelEffects.transformColor(colors[moduleId]));
			} else if (Settings.USE_COLOR_OVERRIDE_EFFECT && PixelEffects.isFlagSet(14)) {
				g.setColor(PixelEffects.getParam(14, 0));
			} else {
				g.setColor(colors[moduleId]);
			}
			if (Settings.USE_SHAPE_SCALE_EFFECT && PixelEffects.isFlagSet(13)) {
				int scaleX = EffectParams.getScaleX();
				int scaleY = EffectParams.getScaleY();
				// Percent scaling that truncates: a width of 40 at 150 gives 60, and a width of 3
				// at 50 gives 1.
				modWidth = modWidth * scaleX / 100;
				modHeight = modHeight * scaleY / 100;
			} else if (Settings.USE_SHAPE_STRETCH_EFFECT && PixelEffects.isFlagSet(17)) {
				int stretchX = EffectParams.getStretchX();
				int stretchY = EffectParams.getStretchY();
				modWidth = modWidth * stretchX / 100;
				modHeight = modHeight * stretchY / 100;
			}
			switch (alphaData[moduleId]) {
				case 1:
					if (!Settings.DISABLE_SHAPE_RECT) {
						if (Settings.ROTATE_SCREEN) {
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
						if (Settings.USE_SHAPE_ALPHA_EFFECT && PixelEffects.isFlagSet(12)) {
							int alpha = PixelEffects.getParam(12, 1);
							// Replaces the colour's alpha byte. Colour 0xFF112233 with alpha 0x80
							// becomes 0x80112233. Only the low 8 bits of alpha survive the shift.
							GameLoopBase.drawRectArgb(g, x, y, modWidth, modHeight, colors[moduleId] & 0xffffff | alpha << 24);
							break;
						}
						GameLoopBase.drawRect(g, x, y, modWidth, modHeight);
					}
					break;
				case 2:
					if (!Settings.DISABLE_SHAPE_FILL_RECT) {
						if (Settings.ROTATE_SCREEN) {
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
								if (Settings.USE_COLOR_EFFECT && PixelEffects.isFlagSet(9)) {
									AlphaFill.setColor(PixelEffects.transformColor(colors[moduleId]));
									AlphaFill.fillRect(g, x, y, modWidth, modHeight);
									break;
								}
								AlphaFill.setColor(colors[moduleId]);
								AlphaFill.fillRect(g, x, y, modWidth, modHeight);
							}
							break;
						}
						if (Settings.USE_SHAPE_ALPHA_EFFECT && PixelEffects.isFlagSet(12)) {
							int alpha = PixelEffects.getParam(12, 1);
							AlphaFill.setColor(colors[moduleId] & 0xffffff | alpha << 24);
							AlphaFill.fillRect(g, x, y, modWidth, modHeight);
							break;
						}
						GameLoopBase.fillRect(g, x, y, modWidth, modHeight);
					}
					break;
				case 3:
				case 4:
					{
						if (Settings.DISABLE_SHAPE_ARC && Settings.DISABLE_SHAPE_FILL_ARC) {
							break;
						}
						if (Settings.ROTATE_SCREEN) {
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
						int offset = getShapeParamOffset(moduleId);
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
							if (!Settings.DISABLE_SHAPE_ARC && alphaData[moduleId] == 3) {
								GameLoopBase.drawArc(g, x, y, modWidth, modHeight, startAngle, arcAngle);
								break;
							}
							if (!Settings.DISABLE_SHAPE_FILL_ARC) {
								GameLoopBase.fillArc(g, x, y, modWidth, modHeight, startAngle, arcAngle);
							}
						}
						break;
					}
				case 6:
				case 7:
					{
						if (Settings.DISABLE_SHAPE_TRIANGLE && Settings.DISABLE_SHAPE_FILL_TRIANGLE) {
							break;
						}
						int offset = getShapeParamOffset(moduleId);
						if (offset != -1) {
							if (Settings.ROTATE_SCREEN) {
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
								x += MathUtil.abs(x1) > MathUtil.abs(x2) ? MathUtil.abs(x1) : MathUtil.abs(x2);
							}
							if ((flags & 2) != 0) {
								y1 = -y1;
								y2 = -y2;
								y += MathUtil.abs(y1) > MathUtil.abs(y2) ? MathUtil.abs(y1) : MathUtil.abs(y2);
							}
							// Turns each offset (dx, dy) into (-dy, dx) and moves the origin. From
							// (0, 0) with y offsets 5 and 8, the origin becomes (8, 0) and offset
							// (a, 5) becomes (-5, a).
							if ((flags & 4) != 0) {
								int maxY = MathUtil.abs(y1) > MathUtil.abs(y2) ? MathUtil.abs(y1) : MathUtil.abs(y2);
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
							if (!Settings.DISABLE_SHAPE_TRIANGLE && alphaData[moduleId] == 6) {
								GameLoopBase.drawLine(g, x, y, x + x1, y + y1);
								GameLoopBase.drawLine(g, x + x1, y + y1, x + x2, y + y2);
								GameLoopBase.drawLine(g, x, y, x + x2, y + y2);
								break;
							}
							if (!Settings.DISABLE_SHAPE_FILL_TRIANGLE) {
								GameLoopBase.fillTriangle(g, x, y, x + x1, y + y1, x + x2, y + y2);
							}
						}
						break;
					}
				case 8:
					if (!Settings.DISABLE_SHAPE_LINE) {
						if (Settings.ROTATE_SCREEN) {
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
					if (!Settings.DISABLE_SHAPE_GRADIENT) {
						if (Settings.ROTATE_SCREEN) {
							x = origX;
							y = origY;
							int tmp = modWidth;
							modWidth = modHeight;
							modHeight = tmp;
						}
						int offset = getShapeParamOffset(moduleId);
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
							GameLoopBase.fillGradient(g, x + offsetX, y + offsetY, width, height, color1, color2, gradientFlags);
						}
					}
					break;
				default:
					break;
			}
			return;
		}

		// bounding rectangle computation
		if (Settings.USE_OPERATION_RECT) {
			// Mode 1 only grows the static bounds shared by all sprites, so the caller must reset
			// them before a pass. On the rotated screen the unrotated position and size are used.
			if (boundsMode == 1) {
				if (Settings.ROTATE_SCREEN) {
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
					if (Settings.USE_BYTE_2_BYTE) {
						if (isInView(cachedModuleImages[currentPalette][0][0], x, y, modWidth, modHeight, 0, moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff)) {
							g.drawImage(cachedModuleImages[currentPalette][0][0], x - (moduleXBytes[moduleId] & 0xff), y - (moduleYBytes[moduleId] & 0xff), 0);
						}
					} else if (Settings.USE_SHORT_OFFSETS && isInView(cachedModuleImages[currentPalette][0][0], x, y, modWidth, modHeight, 0, largeOffsetX[moduleId], largeOffsetY[moduleId])) {
						g.drawImage(cachedModuleImages[currentPalette][0][0], x - largeOffsetX[moduleId], y - largeOffsetY[moduleId], 0);
					}
				} else if (!Settings.USE_CLIPPING) {
					if (Settings.USE_BYTE_2_BYTE) {
						if (isInView(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff)) {
							g.drawImage(cachedImages[currentPalette][0], x - (moduleXBytes[moduleId] & 0xff), y - (moduleYBytes[moduleId] & 0xff), 0);
						}
					} else if (Settings.USE_SHORT_OFFSETS && isInView(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, largeOffsetX[moduleId], largeOffsetY[moduleId])) {
						g.drawImage(cachedImages[currentPalette][0], x - largeOffsetX[moduleId], y - largeOffsetY[moduleId], 0);
					}
				} else if (Settings.USE_BYTE_2_BYTE) {
					if (isInView(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff)) {
						if (Settings.USE_CREATE_IMAGE_REGION) {
							g.drawImage(Image.createImage(cachedImages[currentPalette][0], moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff, modWidth, modHeight, 0), x, y, 0);
						} else {
							DeviceCanvas.drawRegionClipped(g, cachedImages[currentPalette][0], moduleXBytes[moduleId] & 0xff, moduleYBytes[moduleId] & 0xff, modWidth, modHeight, 0, x, y, 0);
						}
					}
				} else if (Settings.USE_SHORT_OFFSETS && isInView(cachedImages[currentPalette][0], x, y, modWidth, modHeight, 0, largeOffsetX[moduleId], largeOffsetY[moduleId])) {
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
				if (Settings.SINGLE_FLIP_IMAGE_FLAG && Settings.CHECK_SPRITE_FLAGS && (this.flags & 0x2000000) != 0) {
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
					img = loadModuleImage(currentPalette, false, moduleId, modWidth, modHeight, index);
				}

				if (isInView(img, x, y, modWidth, modHeight, 0, 0, 0)) {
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

				if (Settings.SINGLE_FLIP_IMAGE_FLAG && Settings.CHECK_SPRITE_FLAGS && (this.flags & 0x2000000) != 0) {
					Image img = cachedImages[currentPalette][moduleId];
					if (img == null) {
						img = loadModuleImage(currentPalette, false, moduleId, modWidth, modHeight, 0);
					}

					if (img == null) {
						GameDebug.assertCondition(false, "Not loaded module image");
					}

					if (isInView(img, x, y, modWidth, modHeight, 0, 0, 0)) {
						g.drawImage(img, x, y, 0);
					}
				} else if (Settings.CLEAR_INVALID_MODULE_RECT) {
					if (isInView(cachedImages[currentPalette][moduleId], x, y, modWidth, modHeight, flipTransforms[flags & 7], 0, 0)) {
						if (flipTransforms[flags & 7] == 0) {
							g.drawImage(cachedImages[currentPalette][moduleId], x, y, 0);
						} else if (Settings.USE_CREATE_IMAGE_REGION) {
							g.drawImage(Image.createImage(cachedImages[currentPalette][moduleId], 0, 0, modWidth, modHeight, flipTransforms[flags & 7]), x, y, 0);
						} else {
							DeviceCanvas.drawRegionClipped(g, cachedImages[currentPalette][moduleId], 0, 0, modWidth, modHeight, flipTransforms[flags & 7], x, y, 0);
						}
					}
				} else if (isInView(cachedImages[currentPalette][moduleId], x, y, modWidth, modHeight, 0, 0, 0)) {
					g.drawImage(cachedImages[currentPalette][moduleId], x, y, 0);
				}
			}
		} else {
			if (modWidth <= 0 || modHeight <= 0) {
				return;
			}

			if (!Settings.SKIP_CLIP_CHECK && DrawUtil.isGraphicsReady(g)) {
				if (Settings.ROTATE_SCREEN) {
					// The visibility test uses the unrotated origin, with the size swapped back.
					if (!ClipCheck.isClipVisible(g, origX, origY, modHeight, modWidth)) {
						return;
					}
				} else if (!ClipCheck.isClipVisible(g, x, y, modWidth, modHeight)) {
					return;
				}
			}

			// Coordinates are scaled only after initDoneFlag is set.
			if (Settings.SCALE_COORDINATES && initDoneFlag) {
				x = ScreenScale.scaleX(x);
				y = ScreenScale.scaleY(y);
			}

			int[] pixels = null;
			Image image = null;
			Object data = null;

			// modules cut from one shared image
			if (Settings.USE_MODULE_CENTER && (!Settings.CHECK_SPRITE_FLAGS || (this.flags & 0x20000000) != 0)) {
				if ((flags & 4) != 0) {
					int tmp = modWidth;
					modWidth = modHeight;
					modHeight = tmp;
				}
				if (!Settings.CHECK_SPRITE_FLAGS || (this.flags & 0x20000000) != 0) {
					if (!Settings.ALWAYS_RGB_CACHE && (!Settings.RGB_CACHE_BY_FLAG || (cacheFlags & 1) == 0)) {
						if (cachedImages == null || cachedImages[currentPalette] == null) {
							buildCacheImages(currentPalette, 0, 0, 0);
						}
						int srcX = 0;
						int srcY = 0;
						if (Settings.USE_SHORT_OFFSETS && (!Settings.CHECK_SPRITE_FLAGS || (this.flags & 0x20) != 0)) {
							srcX = largeOffsetX[moduleId];
							srcY = largeOffsetY[moduleId];
						} else if (Settings.USE_BYTE_2_BYTE && (!Settings.CHECK_SPRITE_FLAGS || (this.flags & 2) != 0)) {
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
							int palette = getPaletteIndex(mappedModule);
							image = cachedImages[palette][mappedModule];
						}
						if (GameLoopBase.EFFECT_EXTRA && PixelEffects.getActiveFlags() != 0) {
							boolean alpha = hasAlpha;
							int[] buffer = PixelBufferPool.getIntPixelBuffer(null);
							DrawUtil.getRgb(image, buffer, 0, modWidth, srcX, srcY, modWidth, modHeight);
							// The effect works on a pooled copy and may change the size, which is
							// read back from effectWidth and effectHeight. A null result draws
							// nothing.
							int[] result = GameLoopBase.applyEffects(g, buffer, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
							if (result == null) {
								return;
							}
							modWidth = GameLoopBase.effectWidth;
							modHeight = GameLoopBase.effectHeight;
							// Flags are cleared after the effect, so its output is drawn
							// untransformed.
							flags = 0;
							drawWidth = modWidth;
							drawHeight = modHeight;
							if (Settings.EFFECT_AS_IMAGE) {
								g.drawImage(DrawUtil.createRgbImage(result, modWidth, modHeight, alpha), x, y, 0);
							} else if (Settings.ROTATE_SCREEN) {
								GameLoopBase.drawRgbFull(g, result, 0, drawWidth, x, y, drawWidth, drawHeight, alpha, true, 0, -1, false);
							} else {
								DrawUtil.drawRgb(g, result, 0, drawWidth, x, y, drawWidth, drawHeight, alpha);
							}
						} else {
							if (Settings.ROTATE_SCREEN) {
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
								if (isInView(image, x, y, modWidth, modHeight, 0, srcX, srcY)) {
									g.drawImage(image, x - srcX, y - srcY, 0);
								}
								g.setClip(clipX, clipY, clipW, clipH);
							} else if (Settings.DRAW_VIA_RGB_BUFFER && scratchBuffer != null) {
								boolean alpha = GameLoopBase.effectInterpolate;
								int[] buffer = PixelBufferPool.getIntPixelBuffer(null);
								DrawUtil.getRgb(image, buffer, 0, modWidth, srcX, srcY, modWidth, modHeight);
								GameLoopBase.drawRgbFull(g, buffer, 0, modWidth, x, y, modWidth, modHeight, alpha, alpha, flags, -1, false);
							} else if (isInView(image, x, y, modWidth, modHeight, flipTransforms[flags & 7], srcX, srcY)) {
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
						if (isInView(cachedPixels2[currentPalette][0], x, y, modWidth, modHeight, 0, 0, 0)) {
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
					if (Settings.USE_BYTE_2_BYTE) {
						srcX = moduleXBytes[moduleId] & 0xff;
						srcY = moduleYBytes[moduleId] & 0xff;
					} else if (Settings.USE_SHORT_OFFSETS) {
						srcX = largeOffsetX[moduleId];
						srcY = largeOffsetY[moduleId];
					}
					if (Settings.ROTATE_SCREEN) {
						int rotatedX = image.getWidth() - (srcY + modWidth);
						srcY = srcX;
						srcX = rotatedX;
					}
					if (isInView(image, x, y, modWidth, modHeight, flipTransforms[flags & 7], srcX, srcY)) {
						if (Settings.USE_CREATE_IMAGE_REGION) {
							g.drawImage(Image.createImage(image, srcX, srcY, modWidth, modHeight, flipTransforms[flags & 7]), x, y, 0);
						} else {
							DeviceCanvas.drawRegionClipped(g, image, srcX, srcY, modWidth, modHeight, flipTransforms[flags & 7], x, y, 0);
						}
					}
				}
			}

			// per-module cache of images or decoded pixels
			if (Settings.USE_MODULE_CACHE && (!Settings.CHECK_SPRITE_FLAGS || (this.flags & 0x1000008) != 0) && !Settings.DISABLE_MODULE_CACHE) {
				if (cachedImages != null && cachedImages[currentPalette] != null) {
					image = cachedImages[currentPalette][moduleId];
				}
				if (cachedPixels2 != null && cachedPixels2[currentPalette] != null) {
					pixels = cachedPixels2[currentPalette][moduleId];
				}
				// the shared pixel buffer still holds this module from the last decode
				if (Settings.USE_SINGLE_FRAME_CACHE && pixels == null && image == null && PixelBufferPool.isSingleFrameCacheEnabled()
						&& moduleId == (frameLimit & 0xffff) && currentPalette == (frameLimit & 0xfff0000) >> 16) {
					pixels = PixelBufferPool.getIntPixelBuffer(null);
					if (Settings.LOG_CACHE_HITS) {
						GameDebug.log("PaintModule: Single Frame Module Cache Hit! Pal[" + currentPalette
								+ "] and Module[" + moduleId + "]");
					}
				}
				if (Settings.USE_PALETTE_INDEX_CACHE) {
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
						&& (!Settings.USE_PALETTE_INDEX_CACHE || image != null || (cacheFlags & 8) == 0)) {
					if (image == null) {
						int[] decoded = pixels;
						// fromCache marks pixels that came from a cache; only freshly decoded
						// pixels are rotated for the rotated screen.
						int fromCache = 1;
						if (decoded == null) {
							fromCache = 0;
							decoded = decodeImage(moduleId);
						}
						if (decoded == null) {
							if (Settings.LOG_DECODE_ERRORS) {
								GameDebug.log("DecodeImage() FAILED !");
							}
							return;
						}
						if (PixelBufferPool.isSingleFrameCacheEnabled()) {
							// Records which module the shared pixel buffer now holds, so the next
							// call for the same palette and module can skip decoding.
							frameLimit = currentPalette << 16 | moduleId;
						}
						if (Settings.DRAW_DECODED_DIRECT || GameLoopBase.EFFECT_EXTRA && PixelEffects.getActiveFlags() != 0) {
							int effectDrawn = 0;
							if (GameLoopBase.EFFECT_EXTRA && PixelEffects.getActiveFlags() != 0) {
								if (Settings.ROTATE_SCREEN) {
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
								modWidth = GameLoopBase.effectWidth;
								modHeight = GameLoopBase.effectHeight;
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
								if (Settings.ROTATE_SCREEN && effectDrawn == 0) {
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
								cacheModuleImage(moduleId, built);
								if (effectDrawn != 0) {
									return;
								}
								if (isInView(built, x, y, modWidth, modHeight, flipTransforms[flags & 7], 0, 0)) {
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
							if (Settings.ROTATE_SCREEN) {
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
							if (Settings.ROTATE_SCREEN) {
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
						if (Settings.ROTATE_SCREEN && fromCache == 0) {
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
					if (GameLoopBase.EFFECT_EXTRA && PixelEffects.getActiveFlags() != 0) {
						int[] result = EffectParams.applyEffects(g, image, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
						if (result == null) {
							return;
						}
						boolean effectAlpha = GameLoopBase.effectInterpolate;
						int effectWidth = GameLoopBase.effectWidth;
						int effectHeight = GameLoopBase.effectHeight;
						int effectFlags = 0;
						int scanLength = effectWidth;
						int rowCount = effectHeight;
						if (Settings.EFFECT_AS_IMAGE) {
							g.drawImage(DrawUtil.createRgbImage(result, effectWidth, effectHeight, effectAlpha), x, y, 0);
						} else if (Settings.ROTATE_SCREEN) {
							GameLoopBase.drawRgbFull(g, result, 0, scanLength, x, y, scanLength, rowCount, effectAlpha, true, 0, -1, false);
						} else {
							DrawUtil.drawRgb(g, result, 0, scanLength, x, y, scanLength, rowCount, effectAlpha);
						}
					} else {
						int imageWidth = srcWidth;
						int imageHeight = srcHeight;
						if (Settings.SCALE_COORDINATES && initDoneFlag) {
							imageWidth = ScreenScale.scaleX(imageWidth);
							imageHeight = ScreenScale.scaleY(imageHeight);
						}
						if (Settings.ROTATE_SCREEN) {
							int tmp = imageWidth;
							imageWidth = imageHeight;
							imageHeight = tmp;
						}
						if (Settings.DRAW_VIA_RGB_BUFFER && scratchBuffer != null) {
							int[] buffer = PixelBufferPool.getIntPixelBuffer(scratchBuffer);
							DrawUtil.getRgb(image, buffer, 0, imageWidth, 0, 0, imageWidth, imageHeight);
							GameLoopBase.drawRgbFull(g, buffer, 0, imageWidth, x, y, imageWidth, imageHeight, alpha, alpha, flags, -1, false);
						} else {
							// The image is cached before any visibility test, so off-screen
							// modules are cached too.
							cacheModuleImage(moduleId, image);
							if (isInView(image, x, y, imageWidth, imageHeight, flipTransforms[flags & 7], 0, 0)) {
								// && binds tighter than ||. Any negative x takes the RGB path, but
								// a negative y takes it only when a mirror bit (flags & 3) is set.
								if (Settings.RGB_DRAW_OFFSCREEN_FLIPS && (x < 0 || y < 0 && (flags & 3) != 0)) {
									int width = image.getWidth();
									int height = image.getHeight();
									int[] buffer = PixelBufferPool.getIntPixelBuffer(null);
									DrawUtil.getRgb(image, buffer, 0, width, 0, 0, width, height);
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
					if (pixels == null && (!Settings.USE_PALETTE_INDEX_CACHE || (cacheFlags & 8) == 0)) {
						if (Settings.ROTATE_SCREEN) {
							fromCache = 0;
						}
						pixels = decodeImage(moduleId);
						if (PixelBufferPool.isSingleFrameCacheEnabled()) {
							frameLimit = currentPalette << 16 | moduleId;
						}
						if (Settings.CACHE_DECODED_PIXELS && cacheSlot >= 0) {
							// Caches modWidth * modHeight values taken from the decoded pixels.
							cachePixelData(moduleId, modWidth * modHeight, (Object) pixels);
						}
					}
					if (GameLoopBase.EFFECT_EXTRA && PixelEffects.getActiveFlags() != 0) {
						if (Settings.ROTATE_SCREEN && fromCache == 0) {
							flags = rotateTable[origFlags & 7] | origFlags & ~7;
							int tmp = drawWidth;
							drawWidth = drawHeight;
							drawHeight = tmp;
						}
						if (Settings.USE_PALETTE_INDEX_CACHE && (cacheFlags & 8) != 0) {
							int mappedModule = getExtraByte(moduleId);
							int[] palette = (int[]) getPalette(mappedModule, getPaletteIndex(mappedModule));
							pixels = GameLoopBase.applyEffectsIndexed(g, bytesP[moduleId], palette, x, y, drawWidth, drawHeight, flags, hasAlpha, hasPalette);
						} else {
							pixels = GameLoopBase.applyEffects(g, pixels, x, y, drawWidth, drawHeight, flags, alpha, hasPalette);
						}
						if (pixels == null) {
							return;
						}
						alpha = GameLoopBase.effectInterpolate;
						modWidth = GameLoopBase.effectWidth;
						modHeight = GameLoopBase.effectHeight;
						flags = 0;
						drawWidth = modWidth;
						drawHeight = modHeight;
						// Effect output is already oriented, so it is marked as cached to avoid a
						// second rotation.
						if (Settings.ROTATE_SCREEN) {
							fromCache = 1;
						}
						if (Settings.EFFECT_AS_IMAGE) {
							g.drawImage(DrawUtil.createRgbImage(pixels, modWidth, modHeight, alpha), x, y, 0);
							return;
						}
					} else if (Settings.USE_PALETTE_INDEX_CACHE && (cacheFlags & 8) != 0) {
						// expand the palette indices into colors
						pixels = PixelBufferPool.getIntPixelBuffer(null);
						int mappedModule = getExtraByte(moduleId);
						int[] palette = (int[]) getPalette(mappedModule, getPaletteIndex(mappedModule));
						byte[] indices = bytesP[moduleId];
						int length = indices.length;
						// Walks backwards through the indices. & 0xff keeps each index in 0..255,
						// and the pooled buffer must hold at least indices.length values.
						while (--length >= 0) {
							pixels[length] = palette[indices[length] & 0xff];
						}
					}
					if (isInView(pixels, x, y, modWidth, modHeight, flags, 0, 0)) {
						boolean rotatePixels = true;
						if (Settings.ROTATE_SCREEN) {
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
}
