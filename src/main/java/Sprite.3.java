import javax.microedition.lcdui.Graphics;

public class Sprite {

   static int baseOffset;
   static int boundsMode;
   byte[] animTable;
   short[] animTableWide;
   short[] frameModuleOffsets;
   byte[] charModuleData;
   byte[] charModuleTable;
   short[] charModuleShortTable;
   byte[] fModuleType;
   byte[] animBytes;
   short[] animModuleCountShorts;
   short[] animFrameStart;
   byte[] animFrameQuadData;
   byte[] animFrameBytes;
   short[] animFrameIdShorts;
   byte[] animFrameExtraBytes;
   byte[] compressedModuleData;
   short[] frameShortsB;
   int[] frameInts;
   byte[][] moduleBlocks;
   int flags;
   short[][][] frameRectCache;
   int[][][] frameImageIntCache;
   int paletteCount;
   int[] colorCounts;
   int cacheFlags;
   static int[] scratchBuffer;
   static int staticCountB;
   static int screenSize;
   static int screenWidth;
   static int screenHeight;
   static int pixelFormat;
   static int customGraphicsFlags;
   static final int[] flipXTable;
   static final int[] flipYTable;
   static final int[] rotateTable;
   byte[] extraData;
   static int boundsMinX;
   static int boundsMinY;
   static int boundsMaxX;
   static int boundsMaxY;

   int getMarkerType(int frame, int fmodule) {
      int moduleId;
      int index;
      int typeFlags;
      if(Config.spritePackedData) {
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
         moduleId = !Config.spriteFModuleShortIds && (!Config.spriteFModuleShortIdsOptional || (this.flags & 1048576) == 0)?this.charModuleTable[index] & 255:this.charModuleShortTable[index];
      }

      // the top two bits of the flags byte extend the byte id to ten bits
      if(Config.spriteFModuleExtendedIds && !Config.spriteFModuleShortIds && (!Config.spriteFModuleShortIdsOptional || (this.flags & 1048576) == 0)) {
         // Flags 0xC0 with byte id 0x12 give id 0x312, which is 786.
         moduleId |= (typeFlags & 192) << 2;
      }

      return moduleId;
   }

   int getMarkerFlags(int frame, int fmodule) {
      if(Config.spritePackedData) {
         int index = (this.frameModuleOffsets[frame] + fmodule << 2) + 3;
         return this.charModuleData[index] & 255;
      } else {
         return this.fModuleType[this.frameModuleOffsets[frame] + fmodule] & 255;
      }
   }

   final int getMarkerX(int frame, int fmodule) {
      if(Config.spritePackedData) {
         int index = (this.frameModuleOffsets[frame] + fmodule << 2) + 1;
         // Packed offsets are signed bytes, from -128 to 127.
         return this.charModuleData[index];
      } else {
         return this.getModuleX(this.frameModuleOffsets[frame] + fmodule);
      }
   }

   final int getMarkerY(int frame, int fmodule) {
      if(Config.spritePackedData) {
         int index = (this.frameModuleOffsets[frame] + fmodule << 2) + 2;
         return this.charModuleData[index];
      } else {
         return this.getModuleY(this.frameModuleOffsets[frame] + fmodule);
      }
   }

   int getFrameIndex(int anim, int aframe) {
      int frameId;
      if(Config.spritePackedData) {
         // Packed aframes take five bytes each. The frame id is at 0, the x and y offsets at 2 and
         // 3, and the flags at 4. The low four flag bits are the transform, and the top two extend
         // the id.
         int index = (this.animFrameStart[anim] + aframe) * 5;
         frameId = this.animFrameQuadData[index] & 255;
         if(Config.spriteAFrameExtendedIds) {
            frameId |= (this.animFrameQuadData[index + 4] & 192) << 2;
         }
      } else {
         int index = this.animFrameStart[anim] + aframe;
         // Ids are bytes unless short ids are switched on, either always or for this sprite
         // through flag bit 2097152.
         frameId = !Config.spriteAFrameShortIds && (!Config.spriteAFrameShortIdsOptional || (this.flags & 2097152) == 0)?this.animFrameBytes[index] & 255:this.animFrameIdShorts[index];
         if(Config.spriteAFrameExtendedIds && !Config.spriteAFrameShortIds && (!Config.spriteAFrameShortIdsOptional || (this.flags & 2097152) == 0)) {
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
      if(Config.spriteUsePrecomputedFrameRect && !measure) {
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
      if(Config.screenRotated && screenSpace) {
         rect[0] = boundsMinY;
         // With a screen height of 320, x from 10 to 50 becomes y from 270 to 310, so max and min
         // trade places.
         rect[1] = Screen.getScreenHeight() - boundsMaxX;
         rect[2] = boundsMaxY;
         rect[3] = Screen.getScreenHeight() - boundsMinX;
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
         rect[2] += this.getRectWidth(index);
         rect[3] += this.getRectHeight(index);
      } else {
         rect[2] += this.getRectHeight(index);
         rect[3] += this.getRectWidth(index);
      }

   }

   int getExtraByte(int index) {
      // Without extra data every index reads 0. Values are signed bytes.
      return this.extraData == null?0:this.extraData[index];
   }

   int getPaletteEntry(int set, int palette, int color) {
      return Config.spriteShortPalettes?((short[])this.getPalette(0, palette))[color]:((int[])this.getPalette(0, palette))[color];
   }

   Object getPalette(int set, int palette) {
      // Null is returned for an index outside the allocated palettes or for a slot that is not
      // loaded.
      if(palette >= 0 && palette < this.paletteCount) {
         if(Config.spriteLazyPalettes && (!Config.spriteLazyPalettesOptional || (this.flags & 536870912) != 0)) {
            return this.readPalette(palette);
         }

         if(Config.spriteShortPalettes) {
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
      if(!Config.spriteAnimCountShorts && (!Config.spriteAnimCountShortsOptional || (this.flags & 524288) == 0)) {
         // A table that is not loaded counts as 0.
         return this.animBytes == null?0:this.animBytes.length;
      } else {
         return this.animModuleCountShorts == null?0:this.animModuleCountShorts.length;
      }
   }

   int getAnimTableSize() {
      if(!Config.spriteAnimTableWide && (!Config.spriteAnimTableWideOptional || (this.flags & 2048) == 0)) {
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
      if(Config.spriteModuleBlocks) {
         if(this.moduleBlocks == null) {
            return false;
         }

         if(this.moduleBlocks[index] == null) {
            return false;
         }
      } else {
         if(Config.spriteShortModuleOffsets) {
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
      if(Config.spriteModuleBlocks) {
         return this.moduleBlocks == null?null:this.moduleBlocks[index];
      } else {
         return this.compressedModuleData;
      }
   }

   int getPaletteIndex(int index, int extra) {
      if(Config.spriteModuleBlocks) {
         return 0;
      } else if(Config.spriteShortModuleOffsets) {
         // Offsets are read unsigned, up to 65535. A return of -1 means the table is not loaded.
         return this.frameShortsB != null?this.frameShortsB[index] & 0xffff:-1;
      } else {
         return this.frameInts != null?this.frameInts[index]:-1;
      }
   }

   int countFrameMarkers(int frame, int markerType) {
      if(Config.spriteUseFrameMarkers) {
         if(!Config.spriteDisableModuleTypeMarker) {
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

         Debug.assertTrue(false, "GetNumFrameMarkers: can't set sprite_disableModuleType_Marker if you want to use this functionality");
      }

      return 0;
   }

   final int[] getFrameMarkers(int frame) {
      return this.getFrameMarkers(frame, (int[])null, 0, -1);
   }

   int[] getFrameMarkers(int frame, int[] markers, int mode, int markerType) {
      if(Config.spriteUseFrameMarkers && !Config.spriteDisableModuleTypeMarker) {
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
      return Config.spriteUseFrameMarkers?moduleId:-1;
   }

   int[] getAFrameMarkers(int anim, int aframe, int[] markers, int mode, int markerType) {
      if(anim < 0) {
         Debug.assertTrue(false, "GetAFrameMarkers.anim out of range");
      }

      if(anim >= this.getAnimCount()) {
         Debug.assertTrue(false, "GetAFrameMarkers.anim out of range");
      }

      if(aframe < 0) {
         Debug.assertTrue(false, "GetAFrameMarkers.aframe out of range");
      }

      if(aframe >= this.getAnimModuleCount(anim)) {
         Debug.assertTrue(false, "GetAFrameMarkers.aframe out of range");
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
            Debug.assertTrue(false, "GetAFrameMarkers.function does not support rotation in aframe, please request this be added!");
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
      if(Config.spriteUsePrecomputedFrameRect) {
         // The value 4 in cacheFlags holds this setting.
         if(force) {
            this.cacheFlags |= 4;
         } else {
            this.cacheFlags &= ~4;
         }
      } else {
         Debug.warn("SetForceShortFrameRC: You need to enable sprite_usePrecomputedFrameRect to use this functionality!");
      }

   }

   void setPalette(int set, int palette, int[] colors) {
      if(Config.spriteLazyPalettes && (!Config.spriteLazyPalettesOptional || (this.flags & 536870912) != 0)) {
         if(palette >= this.paletteCount) {
            Debug.assertTrue(false, "SetPalette: new palette slot has not been allocated yet. Use AllocateExtraPalette");
         }

         this.writeIntModule(palette, colors);
      } else {
         if(this.frameImageIntCache == null) {
            Debug.assertTrue(false, "SetPalette: Palette Array has not been initialized!");
         }

         if(palette < 0) {
            Debug.assertTrue(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         if(palette >= this.frameImageIntCache[set].length) {
            Debug.assertTrue(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         // The array itself is stored, so later changes the caller makes to it show in the
         // palette.
         this.frameImageIntCache[set][palette] = colors;
      }

   }

   void setPalette(int set, int palette, short[] colors) {
      if(Config.spriteLazyPalettes && (!Config.spriteLazyPalettesOptional || (this.flags & 536870912) != 0)) {
         if(palette >= this.paletteCount) {
            Debug.assertTrue(false, "SetPalette: new palette slot has not been allocated yet. Use AllocateExtraPalette");
         }

         this.writeShortModule(palette, colors);
      } else {
         if(this.frameRectCache == null) {
            Debug.assertTrue(false, "SetPalette: Palette Array has not been initialized!");
         }

         if(palette < 0) {
            Debug.assertTrue(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         if(palette >= this.frameRectCache[set].length) {
            Debug.assertTrue(false, new StringBuffer().append("SetPalette: Palette Index to set is invalid: ").append(palette).toString());
         }

         // As with the int version, the array is stored, not copied.
         this.frameRectCache[set][palette] = colors;
      }

   }

   static final void setGraphics(int[] buffer, int width, int height) {
      setGraphicsBuffer(buffer, width, height, 2);
   }

   static void setGraphicsBuffer(int[] buffer, int width, int height, int format) {
      if(Config.spriteAllowPixelArrayGraphics) {
         // The buffer must hold at least width times height pixels.
         if(buffer != null && buffer.length < width * height) {
            Debug.assertTrue(false, "SetGraphics: buffer size does not supported passed in dimensions!");
         }

         // without a buffer the screen size is used
         if(buffer == null) {
            width = Screen.getScreenWidth();
            height = Screen.getScreenHeight();
         }

         scratchBuffer = buffer;
         staticCountB = width;
         screenSize = height;
         pixelFormat = format;
         // On a rotated screen the logical width and height are swapped.
         if(Config.screenRotated) {
            screenWidth = screenSize;
            screenHeight = staticCountB;
         } else {
            screenWidth = staticCountB;
            screenHeight = screenSize;
         }

         PixelGraphics.fillRectangle(0, 0, width, height);
      } else {
         Debug.warn("SetGraphics: Trying to set a custom pixel graphics context but sprite_allowPixelArrayGraphics is not enabled!!");
      }

   }

   final void paintAFrame(Graphics graphics, int anim, int aframe, int x, int y, int flipFlags) {
      this.paintAFrame(graphics, anim, aframe, x, y, flipFlags, 0, 0);
   }

   void paintAFrame(Graphics graphics, int anim, int aframe, int x, int y, int flipFlags, int offsetX, int offsetY) {
      if(Config.spriteAbsoluteAFrameOffsets) {
         int index = this.animFrameStart[anim] + aframe;
         int frameId;
         if(!Config.spriteAFrameShortIds && (!Config.spriteAFrameShortIdsOptional || (this.flags & 2097152) == 0)) {
            if(Config.spritePackedData) {
               frameId = this.animFrameQuadData[index * 5] & 255;
               if(Config.spriteAFrameExtendedIds) {
                  frameId |= (this.animFrameQuadData[index * 5 + 4] & 192) << 2;
               }
            } else {
               frameId = this.animFrameBytes[index] & 255;
            }
         } else {
            frameId = this.animFrameIdShorts[index];
         }

         if(Config.spriteAFrameExtendedIds && !Config.spriteAFrameShortIds && (!Config.spriteAFrameShortIdsOptional || (this.flags & 2097152) == 0)) {
            frameId |= (this.animFrameExtraBytes[index] & 192) << 2;
         }

         int frameOffsetX;
         int frameOffsetY;
         int frameFlags;
         if(Config.spritePackedData) {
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
         if(Config.pfxScaleEnabled && PixelEffects.isFlagSet(13)) {
            int scaleX = PfxEffects.getSlotValueC();
            int scaleY = PfxEffects.getSlotValueA();
            // The offsets scale in percent, so 150 turns 10 into 15. Integer division truncates
            // toward zero, so -7 becomes -10.
            frameOffsetX = scaleX * frameOffsetX / 100;
            frameOffsetY = scaleY * frameOffsetY / 100;
         } else if(Config.pfxScaleAltEnabled && PixelEffects.isFlagSet(17)) {
            int scaleX = PfxEffects.getSlotValueD();
            int scaleY = PfxEffects.getSlotValueB();
            frameOffsetX = scaleX * frameOffsetX / 100;
            frameOffsetY = scaleY * frameOffsetY / 100;
         }

         this.drawFrame(graphics, frameId, x + frameOffsetX, y + frameOffsetY, frameFlags, offsetX, offsetY);
      } else if(Config.spritePackedData) {
         int index = (this.animFrameStart[anim] + aframe) * 5;
         int frameId = this.animFrameQuadData[index] & 255;
         if(Config.spriteAFrameExtendedIds) {
            frameId |= (this.animFrameQuadData[index + 4] & 192) << 2;
         }

         int drawOffsetX;
         int drawOffsetY;
         // The aframe offset is subtracted into drawOffsetX, which is then subtracted from x. An
         // offset of 4 draws at x + 4, or at x - 4 when the horizontal flip is on.
         if(Config.spriteFlipOffsetsDisabled || !Config.spriteFlipOffsets) {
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
         if(!Config.spriteAFrameShortIds && (!Config.spriteAFrameShortIdsOptional || (this.flags & 2097152) == 0)) {
            frameId = this.animFrameBytes[index] & 255;
         } else {
            frameId = this.animFrameIdShorts[index];
         }

         if(Config.spriteAFrameExtendedIds && !Config.spriteAFrameShortIds && (!Config.spriteAFrameShortIdsOptional || (this.flags & 2097152) == 0)) {
            frameId |= (this.animFrameExtraBytes[index] & 192) << 2;
         }

         int drawOffsetX;
         int drawOffsetY;
         if(Config.spriteFlipOffsetsDisabled || !Config.spriteFlipOffsets) {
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
      if(Config.spriteFrameMapping && this.isFrameMappingEnabled(frame)) {
         // the frame is drawn from another sprite
         int config = this.getFrameMappingConfigId(frame);
         if(this.hasFrameMappingSprite(config)) {
            Sprite mapped = this.getFrameMappingSprite(config);
            int paletteId = this.getFrameMappingPaletteId(config);
            int frameOffset = this.getFrameMappingFrameOff(config);
            // This also changes the mapped sprite's current palette for its later draws. When the
            // config has no sprite, nothing is drawn.
            mapped.setCurrentPalette(paletteId);
            // The frame number is shifted by the config's offset inside the other sprite.
            mapped.drawFrame(graphics, frame + frameOffset, x, y, flipFlags, offsetX, offsetY);
         }
      } else if(Config.customFrameRenderer && customGraphicsFlags != 0 && boundsMode == 0) {
         // Bounds passes skip the custom renderer and go to renderFrame. The renderer gets the low
         // 16 bits of the flags, and bit 20 as a boolean.
         FrameRenderer.render(customGraphicsFlags & 0xffff, this, frame, x, y, flipFlags, offsetX, offsetY, (customGraphicsFlags & 1048576) != 0);
      } else {
         this.renderFrame(graphics, frame, x, y, flipFlags, offsetX, offsetY);
      }
   }

}
