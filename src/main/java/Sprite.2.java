import javax.microedition.lcdui.Image;

public class Sprite {
	static int[] scratchInts;

	/** Number of modules in sprite */
	int moduleCount;

	short[] moduleLeft;
	short[] moduleTop;

	byte[] byteAltValues;
	byte[] byteGlyphWidths;
	byte[] animTable;
	short[] animTableWide;

	short[] frameModuleOffsets;

	/** Frame bounds, four values (x, y, width, height) per frame */
	byte[] frameExtraBytes;
	short[] frameRectShorts;
	byte[] frameAuxBytes;
	short[] frameBoxShorts;

	byte[]  frameDataBytes;
	short[] frameDataShorts;

	/** Per-frame offsets into the frame data; the last entry holds the total */
	short[] frameByteOffsets;

	short[] fModuleXShort;
	short[] fModuleYShort;
	byte[] fModuleXByte;
	byte[] fModuleYByte;

	byte[] animBytes;
	short[] animModuleCountShorts;
	short[] animFrameStart;

	/** Packed anim frames, five bytes each */
	byte[] animFrameQuadData;
	byte[] animFrameBytes;
	short[] animFrameIdShorts;
	byte[] animFrameByteA;
	short [] animFrameShortsA;
	short [] animFrameShortsB;
	byte[] animFrameByteB;
	byte[] animFrameByteC;
	byte[] animFrameExtraBytes;

	short[][] cacheData;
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
	int[] frameInts;
	byte[/*ModuleIndex*/][] moduleBlocks;
	int flags;
	int flags2;
	short[][][] frameRectCache;
	int[][][] frameImageIntCache;
	byte[] paletteData;
	int paletteCount;
	int activeModuleCount;
	int cacheFlags;
	int[][][] cachedPixels2;
	Image[] fallbackImages;
	static int allocatedCount;
	static int allocatedBytes;
	byte[] alphaData;

	byte[] moduleUsage;
	static int[] frameRectScratch;

	static boolean cacheLocked;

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
			if (Settings.frameModuleCountAlways16 || (Settings.frameModuleCountAllow16 && (flags & 0x800) != 0)) {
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
				if (!Settings.frameModuleCountAlways16 && !Settings.frameModuleCountAllow16 || (flags & 0x800) == 0) {
					if (Settings.frameModuleCountAlways16) {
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
			if (Settings.packedAnimFrames) {
				this.animFrameQuadData = new byte[nAFrames * 5];
				System.arraycopy(data, offset, this.animFrameQuadData, 0, this.animFrameQuadData.length);
				offset += this.animFrameQuadData.length;
			}
			else {
				if (Settings.animFrameIdAlways16 || (Settings.animFrameIdAllow16 && (flags & 0x200000) != 0)) {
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
					if (!Settings.animFrameIdAlways16 && !Settings.animFrameIdAllow16 || (flags & 0x200000) == 0) {
						if (Settings.animFrameIdAlways16) {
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

			if (Settings.animFrameCountAlways16 || (Settings.animFrameCountAllow16 && (flags & 0x80000) != 0)) {
				this.animModuleCountShorts = new short[nAnims];
			} else {
				this.animBytes = new byte[nAnims];
			}

			this.animFrameStart = new short[nAnims];
			for ( int a = 0; a < nAnims; a++) {
				// Two bytes per count only when a 16-bit setting is on and bit 0x80000 is set.
				// With animFrameCountAlways16 alone, one unsigned byte is widened into the short
				// array.
				if (!Settings.animFrameCountAlways16 && !Settings.animFrameCountAllow16 || (flags & 0x80000) == 0) {
					if (Settings.animFrameCountAlways16) {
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
				offset = readAnimsAlt(readAnimFramesAlt(readFramesAlt(readFModulesAlt(readModulesAlt(offset, data), data), data), data), data);
			} else {
				offset = readAnims(readAnimFrames(readFrames(readFModules(readModules(offset, data), data), data), data), data);
			}

			// With no modules, both branches return before image data, fallbackImages or the cache
			// array are set up.
			if (moduleCount <= 0) {
				if (Settings.debugSpriteWarnings) {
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

			if (Settings.usePalettedImages && (!Settings.checkSpriteFlags || (this.flags & 0x20000000) != 0)) {
				offset = loadPalettedImages(offset, data, textureImageHandleAtlas, pixelSize);
			}

			if (Settings.useRawImages && (!Settings.checkSpriteFlags || (this.flags & 8) != 0)) {
				loadRawImages(offset, data);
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
				setForceShortFrameRect(false);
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
			if(Settings.debugSpriteWarnings){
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

		if (Settings.usePalettedImages) {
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
		if (Settings.useRawImages && (this.flags & 8) != 0 && !Settings.keepRawData && (!Settings.allowKeepRawData || (cacheFlags & 1) == 0)) {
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
		if (Settings.packedAnimFrames) {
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
		if (Settings.packedAnimFrames) {
			return animFrameQuadData[(animFrameStart[animId] + moduleId) * 5 + 4] & 0x0F;
		}
		return animFrameExtraBytes[animFrameStart[animId] + moduleId] & 0x0F;
	}

	final int getAnimModuleCount(int animId) {
		if (Settings.animFrameCountAlways16 || (Settings.animFrameCountAllow16 && (this.flags & 0x80000) != 0)) {
			// The short form is returned unmasked; the byte form is masked to 0 to 255.
			return animModuleCountShorts[animId];
		} else {
			return animBytes[animId]& 0xFF;
		}
	}

	final int getFrameModuleCount(int frameId) {
		if (Settings.frameModuleCountAlways16 || (Settings.frameModuleCountAllow16 && (this.flags & 0x800) != 0)) {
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
		return Settings.use16BitModuleCoords ? moduleLeft[index]&0xFFFF : (byteAltValues[index]& 0xFF);
	}

	final int getModuleY(int index) {
		return Settings.use16BitModuleCoords ? moduleTop[index]&0xFFFF : (byteGlyphWidths[index]& 0xFF);
	}

	final int getModuleOffsetX(int index) {
		if (Settings.allow16BitAnimFrameOffsets && (this.flags & 0x40000) != 0)
			return animFrameShortsA[index];

		// Anim frame offsets stay signed, -128 to 127 in byte form, so they can be negative.
		return animFrameByteB[index];
	}

	final int getAnimModuleOffsetX(int anim, int moduleId) {
		if (Settings.packedAnimFrames) {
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
		if (Settings.packedAnimFrames) {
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
		if (Settings.pivotAlways16 || (Settings.pivotAllow16 && (this.flags & 0x400) != 0))
			return fModuleXShort[index];
		return fModuleXByte[index];

	}

	final int getPivotY(int index) {
		if (Settings.pivotAlways16 || (Settings.pivotAllow16 && (this.flags & 0x400) != 0))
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
}
