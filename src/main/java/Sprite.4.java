import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	// Painting mode; culling and frame caching only apply in mode 0
	static int renderMode;
	int moduleCount;
	byte[] moduleXBytes;
	byte[] moduleYBytes;
	short[] moduleXShorts;
	short[] moduleYShorts;
	short[] moduleWidthShorts;
	short[] moduleHeightShorts;
	byte[] moduleWidthBytes;
	byte[] moduleHeightBytes;
	// First frame-module index of each frame
	short[] frameFModuleStart;
	// Packed frame modules, 4 bytes each: module, x, y, flags
	byte[] fmodulePacked;
	byte[] fmoduleModuleBytes;
	short[] fmoduleModuleShorts;
	byte[] fmoduleFlags;
	byte[] fmodulePalettes;
	byte[] fmoduleEffectTypes;
	byte[] fmoduleEffectParams;
	short[][] moduleMappings;
	int currentMapping;
	int flags;
	int flags2;
	int currentPalette;
	boolean hasAlpha;
	boolean hasPalette;
	int cacheFlags;
	byte[][] frameEncodedData;
	// Transform flags to MIDP image transforms
	static final int[] flipTransforms;
	// Transform flags after a horizontal flip
	static final int[] flipXTable;
	// Transform flags after a vertical flip
	static final int[] flipYTable;
	// Transform flags after a rotation
	static final int[] rotateTable;
	byte[] palData;
	byte[] moduleUsage;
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
			int left = x + getFrameX(frame);
			int top = y + getFrameY(frame);
			int clipX = GraphicsUtil.getClipX(graphics);
			int clipY = GraphicsUtil.getClipY(graphics);
			if (!GameDebug.rectsIntersect(left, top, left + getFrameWidth(frame) - 1, top + getFrameHeight(frame) - 1, clipX, clipY, clipX + GraphicsUtil.getClipWidth(graphics) - 1, clipY + GraphicsUtil.getClipHeight(graphics) - 1))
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
				fmoduleCount = getFModuleCount(frame);
			}
			else if (!paintCachedFrame(graphics, frame, x, y, transform))
			{
				fmoduleCount = getFModuleCount(frame);
			}
		}
		else
		{
			fmoduleCount = getFModuleCount(frame);
		}
		if (fmoduleCount > 0)
		{
			if (Profiler.isEnabled())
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
					int module = getFrameModule(frame, fmodule);
					// Type 5 modules are masks that switch the following modules on or off
					if (getModuleType(module) == 5 && module < 32)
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
						int module = getFrameModule(frame, fmodule);
						if (getModuleType(module) == 5)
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
				GameDebug.trackModuleEnd(this, frame, lastTrackedModule, lastTrackedX, lastTrackedY, lastTrackedVisible);
				lastTrackedModule = -1;
			}
			if (Profiler.isEnabled())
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
		if (Settings.packedFModules)
		{
			// Packed frame modules take 4 bytes each, so the index is a byte offset. For example,
			// a start of 3 and fmodule 2 give offset 20.
			offset = (frameFModuleStart[frame] + fmodule) << 2;
			fmFlags = fmodulePacked[offset + 3] & 0xff;
			module = fmodulePacked[offset] & 0xff;
		}
		else
		{
			offset = frameFModuleStart[frame] + fmodule;
			fmFlags = fmoduleFlags[offset] & 0xff;
			if (!Settings.shortModuleIndices && (!Settings.optionalShortModuleIndices || (flags & 0x100000) == 0))
			{
				module = fmoduleModuleBytes[offset] & 0xff;
			}
			else
			{
				module = fmoduleModuleShorts[offset];
			}
		}
		// The two high flag bits become bits 8 and 9 of the index, giving up to 1024 modules. For
		// example, flags 0x80 with byte index 5 give module 0x205, which is 517.
		if (Settings.extraModuleIndexBits && !Settings.shortModuleIndices && (!Settings.optionalShortModuleIndices || (flags & 0x100000) == 0))
		{
			// The top two flag bits extend the byte module index
			module |= (fmFlags & 0xc0) << 2;
		}
		// Overwrites currentPalette, so the palette stays in effect for later modules and later
		// frames until changed again.
		if (Settings.useFModulePalettes && (!Settings.useFormatFlags || (flags & 0x4000) != 0) && (cacheFlags & 0x10) == 0)
		{
			currentPalette = fmodulePalettes[offset] & 0xff;
		}
		int effect = 0;
		if (Settings.useEffects && Settings.useFModuleEffects)
		{
			effect = beginFModuleEffect(offset);
		}
		int unmappedModule = module;
		if (Settings.useModuleMappings && (!Settings.useHyperFrames || (fmFlags & 0x10) == 0) && currentMapping >= 0)
		{
			module = moduleMappings[currentMapping][module];
		}
		int width = 0;
		int height = 0;
		// A hyper frame module refers to a frame, not a module, so its size stays 0.
		if (!Settings.useHyperFrames || (fmFlags & 0x10) == 0)
		{
			width = getModuleWidth(module);
			height = getModuleHeight(module);
		}
		// The unswapped size is kept for paintModule; width and height below may be swapped for a
		// rotated module.
		int moduleWidth = width;
		int moduleHeight = height;
		int offX;
		int offY;
		if (Settings.useTransformMappings)
		{
			if (Settings.packedFModules)
			{
				offX = fmodulePacked[offset + 1];
				offY = fmodulePacked[offset + 2];
			}
			else
			{
				offX = getFModuleX(offset);
				offY = getFModuleY(offset);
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
			if (Settings.packedFModules)
			{
				if (!Settings.simpleTransforms && Settings.adjustRotatedOffsets && (transform & 4) != 0)
				{
					if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
					{
						if ((transform & 1) != 0)
						{
							offY = -(fmodulePacked[offset + 1] + height);
						}
						else
						{
							offY = fmodulePacked[offset + 1];
						}
						if ((transform & 2) != 0)
						{
							offX = fmodulePacked[offset + 2] + width;
						}
						else
						{
							offX = -(fmodulePacked[offset + 2] + width);
						}
					}
					else
					{
						offY = fmodulePacked[offset + 1];
						offX = -(fmodulePacked[offset + 2] + width);
					}
				}
				else if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
				{
					if ((transform & 1) != 0)
					{
						offX = -(fmodulePacked[offset + 1] + width);
					}
					else
					{
						offX = fmodulePacked[offset + 1];
					}
					if ((transform & 2) != 0)
					{
						offY = -(fmodulePacked[offset + 2] + height);
					}
					else
					{
						offY = fmodulePacked[offset + 2];
					}
				}
				else
				{
					offX = fmodulePacked[offset + 1];
					offY = fmodulePacked[offset + 2];
				}
			}
			else if (!Settings.simpleTransforms && Settings.adjustRotatedOffsets && (transform & 4) != 0)
			{
				if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
				{
					if ((transform & 1) != 0)
					{
						offY = -(getFModuleX(offset) + height);
					}
					else
					{
						offY = getFModuleX(offset);
					}
					if ((transform & 2) != 0)
					{
						offX = getFModuleY(offset) + width;
					}
					else
					{
						offX = -(getFModuleY(offset) + width);
					}
				}
				else
				{
					offY = getFModuleX(offset);
					offX = -(getFModuleY(offset) + width);
				}
			}
			else if (!Settings.simpleTransforms && Settings.adjustFlippedOffsets)
			{
				if ((transform & 1) != 0)
				{
					offX = -(getFModuleX(offset) + width);
				}
				else
				{
					offX = getFModuleX(offset);
				}
				if ((transform & 2) != 0)
				{
					offY = -(getFModuleY(offset) + height);
				}
				else
				{
					offY = getFModuleY(offset);
				}
			}
			else
			{
				offX = getFModuleX(offset);
				offY = getFModuleY(offset);
			}
		}
		// Scale and stretch are percentages and exclude each other, with scale taking precedence.
		// Division truncates toward zero: offX -7 at 150 percent gives -10.
		if (Settings.useScaleEffect && EffectStack.isActive(13) && (!Settings.effectsSkipMode1 || renderMode != 1))
		{
			int scaleX = EffectParams.getScaleX();
			int scaleY = EffectParams.getScaleY();
			offX = scaleX * offX / 100;
			offY = scaleY * offY / 100;
		}
		else if (Settings.useStretchEffect && EffectStack.isActive(17) && (!Settings.effectsSkipMode1 || renderMode != 1))
		{
			int stretchX = EffectParams.getStretchX();
			int stretchY = EffectParams.getStretchY();
			offX = stretchX * offX / 100;
			offY = stretchY * offY / 100;
		}
		// Rotates the module's centre and then re-anchors at half the rotated size. It uses width
		// and height after any rotation swap.
		if (Settings.useRotateEffect && EffectStack.isActive(16) && (!Settings.effectsSkipMode1 || renderMode != 1))
		{
			int angle = EffectParams.getRotation();
			EffectParams.getRotatedSize(angle, width, height, pointScratch);
			int rotatedWidth = pointScratch[0];
			int rotatedHeight = pointScratch[1];
			EffectParams.rotatePoint(angle, offX + (width >> 1), offY + (height >> 1), pointScratch);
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
				GameDebug.trackModuleEnd(this, frame, lastTrackedModule, lastTrackedX, lastTrackedY, lastTrackedVisible);
			}
			GameDebug.trackModuleBegin(this, frame, trackedModule, fmFlags & 0xf, drawX, drawY, trackedVisible);
			lastTrackedModule = trackedModule;
			lastTrackedX = drawX;
			lastTrackedY = drawY;
			lastTrackedVisible = trackedVisible;
		}
		if (Settings.useHyperFrames && (fmFlags & 0x10) != 0)
		{
			paintHyperFrame(graphics, module, drawX, drawY, fmFlags & 0xf, userParam1, userParam2);
		}
		else
		{
			paintModule(graphics, unmappedModule, drawX, drawY, fmFlags & 0xf, moduleWidth, moduleHeight);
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
		int offX = getFrameX(frame);
		int offY = getFrameY(frame);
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
		if (Settings.useScaleEffect && EffectStack.isActive(13))
		{
			int scaleX = EffectParams.getScaleX();
			int scaleY = EffectParams.getScaleY();
			offX -= scaleX * offX / 100;
			offY -= scaleY * offY / 100;
			drawX -= offX;
			drawY -= offY;
		}
		else if (Settings.useStretchEffect && EffectStack.isActive(17))
		{
			int stretchX = EffectParams.getStretchX();
			int stretchY = EffectParams.getStretchY();
			offX -= stretchX * offX / 100;
			offY -= stretchY * offY / 100;
			drawX -= offX;
			drawY -= offY;
		}
		if (Settings.useRotateEffect && EffectStack.isActive(16))
		{
			int angle = EffectParams.getRotation();
			EffectParams.getRotatedSize(angle, width, height, pointScratch);
			int rotatedWidth = pointScratch[0];
			int rotatedHeight = pointScratch[1];
			EffectParams.rotatePoint(angle, offX + (width >> 1), offY + (height >> 1), pointScratch);
			offX -= pointScratch[0] - (rotatedWidth >> 1);
			offY -= pointScratch[1] - (rotatedHeight >> 1);
			drawX -= offX;
			drawY -= offY;
		}
		if (Settings.useScaleEffect && EffectStack.isActive(15))
		{
			drawX -= offX;
			drawY -= offY;
		}
		if (!Settings.disableClipCheck && ClipState.isClipped(graphics) && !ClipTest.intersectsClip(graphics, drawX, drawY, width, height))
		{
			return true;
		}
		if (Settings.rotateScreen)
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
			if (Settings.useScaleEffect && EffectStack.isActive(13))
			{
				scaledHeight = scaledHeight * EffectParams.getScaleY() / 100;
			}
			else if (Settings.useStretchEffect && EffectStack.isActive(17))
			{
				scaledHeight = scaledHeight * EffectParams.getStretchY() / 100;
			}
			int tmpX = drawX;
			// The frame position is turned a quarter turn on screen. For example, a screen width
			// of 240, drawY 30 and height 50 give drawX 160. Width and height are swapped after
			// this.
			drawX = ScreenInfo.getWidth() - drawY - scaledHeight;
			drawY = tmpX;
			int tmpWidth = width;
			width = height;
			height = tmpWidth;
		}
		// Encoded data is tried first. The RGB-first branch and the image-first branch each fall
		// back to the other form of cached data.
		if (Settings.useEncodedFrames && (cacheFlags & 8) != 0 && frameEncodedData != null && frameEncodedData[frame] != null)
		{
			if (!GraphicsUtil.effectsEnabled || EffectStack.count() == 0 || !paintEncodedWithEffect(graphics, frame, drawX, drawY, width, height, transform))
			{
				GraphicsUtil.drawRGB(graphics, decodeFrameRGB(frame, currentPalette), 0, width, drawX, drawY, width, height, hasAlpha, hasPalette, transform, blendColor, false);
			}
			painted = true;
		}
		else if (Settings.preferCachedRGB && (cacheFlags & 1) != 0)
		{
			int[] rgb = getCachedFrameRGB(frame, currentPalette);
			if (rgb != null)
			{
				if (!GraphicsUtil.effectsEnabled || EffectStack.count() == 0 || !paintWithEffect(graphics, rgb, null, drawX, drawY, width, height, transform))
				{
					GraphicsUtil.drawRGB(graphics, rgb, 0, width, drawX, drawY, width, height, !opaque, true, transform, blendColor, false);
				}
				painted = true;
			}
			else
			{
				Image image = getCachedFrameImage(frame, currentPalette);
				if (image != null)
				{
					if (GraphicsUtil.effectsEnabled && EffectStack.count() != 0 && paintWithEffect(graphics, null, image, drawX, drawY, width, height, transform))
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
						RegionDrawer.drawRegion(graphics, image, 0, 0, width, height, flipTransforms[transform & 7], drawX, drawY, 0);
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
				if (GraphicsUtil.effectsEnabled && EffectStack.count() != 0 && paintWithEffect(graphics, null, image, drawX, drawY, width, height, transform))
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
					RegionDrawer.drawRegion(graphics, image, 0, 0, width, height, flipTransforms[transform & 7], drawX, drawY, 0);
					painted = true;
				}
			}
			else
			{
				int[] rgb = getCachedFrameRGB(frame, currentPalette);
				if (rgb != null)
				{
					if (!GraphicsUtil.effectsEnabled || EffectStack.count() == 0 || !paintWithEffect(graphics, rgb, null, drawX, drawY, width, height, transform))
					{
						GraphicsUtil.drawRGBBasic(graphics, rgb, 0, width, drawX, drawY, width, height, !opaque, true, transform);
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
		int[] rgb = GraphicsUtil.applyEffectEncoded(graphics, frameEncodedData[frame], (int[]) getPalette(0, resolvePalette(0)), x, y, width, height, transform, hasAlpha, hasPalette);
		if (rgb != null)
		{
			GraphicsUtil.drawRGB(graphics, rgb, 0, GraphicsUtil.effectWidth, x, y, GraphicsUtil.effectWidth, GraphicsUtil.effectHeight, GraphicsUtil.effectAlpha, true, 0, -1, false);
		}
		return true;
	}

	// Paints either pixel data or an image (exactly one of them) through the active effects
	boolean paintWithEffect(Graphics graphics, int[] rgb, Image image, int x, int y, int width, int height, int transform)
	{
		int[] result;
		if (rgb != null && image == null)
		{
			result = GraphicsUtil.applyEffectRGB(graphics, rgb, x, y, width, height, transform, hasAlpha, hasPalette);
		}
		else
		{
			if (image == null || rgb != null)
			{
				return false;
			}
			result = EffectParams.applyEffectImage(graphics, image, x, y, width, height, transform, hasAlpha, hasPalette);
		}
		if (result != null)
		{
			GraphicsUtil.drawRGB(graphics, result, 0, GraphicsUtil.effectWidth, x, y, GraphicsUtil.effectWidth, GraphicsUtil.effectHeight, GraphicsUtil.effectAlpha, true, 0, -1, false);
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
				if (Settings.useEffect12 && type == 0)
				{
					EffectStack.push(12);
					EffectStack.setParam(12, 1, param);
					return 12;
				}
				if (Settings.useEffect5 && type == 24)
				{
					EffectStack.push(5);
					EffectStack.setParam(5, 0, param);
					return 5;
				}
				if (Settings.useEffect6 && type == 29)
				{
					EffectStack.push(6);
					EffectStack.setParam(6, 0, param);
					return 6;
				}
				if (Settings.useEffect7 && type == 9)
				{
					EffectStack.push(7);
					EffectStack.setParam(7, 0, param);
					EffectStack.setParam(7, 1, 0);
					return 7;
				}
				if (Settings.useEffect8 && type == 13)
				{
					EffectStack.push(8);
					EffectStack.setParam(8, 0, param);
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
			EffectStack.pop(effect);
		}
	}

	/**
	 * A stored byte of -1, which is 0xFF, means no effect, so real types range from 0 to 254.
	 */
	final int getFModuleEffectType(int fmodule)
	{
		if (fmoduleEffectTypes[fmodule] != -1)
		{
			return fmoduleEffectTypes[fmodule] & 0xff;
		}
		return -1;
	}

	final int getFModuleEffectParam(int fmodule)
	{
		return fmoduleEffectParams[fmodule] & 0xff;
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
		if (Settings.debugLoading)
		{
			GameDebug.logLine("nModules = " + moduleCount);
		}
		// With a count of 0, the position and size arrays stay unallocated and no bytes are
		// consumed for them.
		if (moduleCount > 0)
		{
			if (Settings.shortModulePositions && (!Settings.useFormatFlags || (flags & 0x20) != 0))
			{
				moduleXShorts = new short[moduleCount];
				moduleYShorts = new short[moduleCount];
			}
			else if (Settings.byteModulePositions && (!Settings.useFormatFlags || (flags & 2) != 0))
			{
				moduleXBytes = new byte[moduleCount];
				moduleYBytes = new byte[moduleCount];
			}
			if (Settings.shortModuleSizes)
			{
				moduleWidthShorts = new short[moduleCount];
				moduleHeightShorts = new short[moduleCount];
			}
			else
			{
				moduleWidthBytes = new byte[moduleCount];
				moduleHeightBytes = new byte[moduleCount];
			}
			if (Settings.useModulePalData)
			{
				allocModulePalData(moduleCount);
			}
			// Palette bytes are present in the data only when format flag 4 is set or format flags
			// are off. Allocation happens either way.
			if (Settings.useModulePalData && (!Settings.useFormatFlags || (flags & 4) != 0))
			{
				System.arraycopy(data, offset, palData, 0, moduleCount);
				offset += moduleCount;
			}
			if (Settings.shortModulePositions && (!Settings.useFormatFlags || (flags & 0x20) != 0))
			{
				offset = readShortsFromBytes(data, readShortsFromBytes(data, offset, moduleXShorts, 0, moduleCount, false, false), moduleYShorts, 0, moduleCount, false, false);
			}
			else if (Settings.byteModulePositions && (!Settings.useFormatFlags || (flags & 2) != 0))
			{
				System.arraycopy(data, offset, moduleXBytes, 0, moduleCount);
				int next = offset + moduleCount;
				System.arraycopy(data, next, moduleYBytes, 0, moduleCount);
				offset = next + moduleCount;
			}
			if (Settings.shortModuleSizes)
			{
				if (Settings.useFormatFlags && (flags & 0x10) == 0)
				{
					offset = readShortsFromBytes(data, readShortsFromBytes(data, offset, moduleWidthShorts, 0, moduleCount, true, true), moduleHeightShorts, 0, moduleCount, true, true);
				}
				else
				{
					offset = readShortsFromBytes(data, readShortsFromBytes(data, offset, moduleWidthShorts, 0, moduleCount, false, false), moduleHeightShorts, 0, moduleCount, false, false);
				}
			}
			else
			{
				System.arraycopy(data, offset, moduleWidthBytes, 0, moduleCount);
				int next = offset + moduleCount;
				System.arraycopy(data, next, moduleHeightBytes, 0, moduleCount);
				offset = next + moduleCount;
			}
		}
		if (Settings.useModuleUsage)
		{
			if (Settings.debugLoading)
			{
				GameDebug.logLine("Module usage... offset = " + offset + " _nModules = " + moduleCount);
			}
			// With a count of 0, moduleUsage becomes an empty array.
			if (!Settings.useFormatFlags || (flags & 0x40) != 0)
			{
				moduleUsage = new byte[moduleCount];
				System.arraycopy(data, offset, moduleUsage, 0, moduleCount);
				offset += moduleCount;
			}
		}
		return offset;
	}
}
