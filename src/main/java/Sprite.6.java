import javax.microedition.lcdui.Image;

public class Sprite
{
	static int baseOffset;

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

		if (!Settings.sprite_checkExportFlags || (_export_flags & 0x1000000) != 0)
		{
			// Data already exhausted: return the offset unchanged rather than read past the end.
			if (dataOff >= pData.length)
			{
				return dataOff;
			}

			// read the pixel format
			short pixelFormat = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

			if (Settings.sprite_debugLoading)
			{
				GameDebug.logLine("_pixel_format = 0x"+ Integer.toHexString(pixelFormat));
			}

			// read the number of palettes in the piece sheet
   			numPaletteOffs = 1;

			// Export flag 0x40000000 means a byte giving the number of palette offsets follows;
			// otherwise there is exactly one.
			if ((_export_flags & 0x40000000) != 0)
			{
				numPaletteOffs = (byte)(pData[dataOff++] & 0xFF);
			}

			// An array kept from an earlier call is reused as is.
			if (_colorCount == null)
			{
				_colorCount = new int[numPaletteOffs];
			}

			// read the colors per palette in each palette
			for (int palIdx=0; palIdx<numPaletteOffs; ++palIdx)
			{
   				int pal = (pData[dataOff++] & 0xFF);
				// Every palette offset must declare the same palette count. A mismatch only
				// asserts, and the last count read wins.
				if (_numPalettes != pal && palIdx > 0)
				{
					GameDebug.assertCondition(false, "You must use same palettes number for all images in sprite!");
				}
				_numPalettes = pal;
				if (Settings.sprite_debugLoading)
				{
					GameDebug.logLine("_palettes = " + _numPalettes);
				}

				if (_numPalettes > Settings.MAX_SPRITE_PALETTES)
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
				_colorCount[palIdx] = e;

				if (Settings.sprite_debugLoading)
				{
					GameDebug.logLine("colors = " + _colorCount[palIdx]);
				}

				//create palettes
				allocatePalettes(numPaletteOffs);

				// read in our palette data
				short[] pal16 = null;
				int[] pal32 = null;
				for (i=0; i<_numPalettes; ++i)
				{
					// With cached images, bit i of iModuleExistMask selects palette i. Unselected
					// palettes are skipped in the data and get no array.
					if (!Settings.sprite_useCachedImages || (iModuleExistMask & (1<<i)) != 0)
					{
						if (Settings.sprite_useShortPalettes)
						{
							_frameRect[palIdx][i] = new short[e];
							pal16 = _frameRect[palIdx][i];
						}
						else
						{
							_frameImageInt[palIdx][i] = new int[e];
							pal32 = _frameImageInt[palIdx][i];
						}

						// pixelFormat is a short, so 0x8888 reads back negative; the (short) cast
						// is what lets the int literal match. The same holds for 0x8808 and the
						// 0xA... data formats below.
						if (Settings.sprite_usePixelFormat8888 && pixelFormat == (short)0x8888) // BGRA
						{
							for (j=0; j<e; ++j)
							{
								if (Settings.sprite_useShortPalettes) // 16 bits for each color
								{
									// Keeps the top nibble of each byte, read in B, G, R, A order,
									// as 0xARGB. Example: bytes 0x10, 0x20, 0x30, 0xFF give
									// 0xF321.
									int c = ((pData[dataOff++] & 0xF0) >> 4) +
								 			((pData[dataOff++] & 0xF0) + ((pData[dataOff++] & 0xF0) << 4) +
											(((pData[dataOff++] & 0xF0) << 4) << 4));
									// Any alpha below opaque sets _has_alpha. Alpha that is
									// neither opaque nor zero also sets _has_palette.
									if ((c & 0xF000) != 0xF000)
									{
										_has_alpha = true;
										if ((c & 0xF000) != 0)
										{
											_has_palette = true;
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
										_has_alpha = true;
										if ((color & 0xFF000000) != 0)
										{
											_has_palette = true;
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
									_has_alpha = true;
									if ((col & 0xF000) != 0)
									{
										_has_palette = true;
									}
								}
								if (Settings.sprite_useShortPalettes) // 16 bits for each color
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
								// _has_alpha, never _has_palette.
								if ((col & 0x8000) != 0x8000)
								{
									alpha = 0x00000000;
									_has_alpha = true;
								}

								if (Settings.sprite_useShortPalettes) // 16 bits for each color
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
									_has_alpha = true;
								}

								if (Settings.sprite_useShortPalettes) // 16 bits for each color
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
                                    _has_alpha = true;
                                }

                                if (Settings.sprite_useShortPalettes) // 16 bits for each color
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
							// _has_palette is cleared.
							_has_palette = false;
							// j advances inside each branch, after the entry is stored.
							for (j=0; j<e; )
							{
      				// 8 bits for each of RGB, no alpha; magenta is transparent
								if (Settings.sprite_useShortPalettes)
								{
									// Top nibbles of B, G, R, read in that order, form 0x0RGB.
									// Magenta (0xFF, 0x00, 0xFF) gives 0x0F0F and keeps alpha 0;
									// every other color gets alpha 0xF.
									int c = ((pData[dataOff++] & 0xF0) >> 4) +
								 			((pData[dataOff++] & 0xF0) + ((pData[dataOff++] & 0xF0) << 4));
									if (c == 0x0F0F)
									{
										_has_alpha = true;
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
										_has_alpha = true;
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
   			_data_format = (short)((pData[dataOff++] & 0xFF) + ((pData[dataOff++] & 0xFF) << 8));

		  	if (Settings.sprite_debugLoading)
			{
				GameDebug.logLine("_data_format = 0x" + Integer.toHexString(_data_format));
			}

			// Add formats if we know they have alpha
			if (
			  (Settings.sprite_useDataFormatA640 && _data_format == (short)0xA640) ||
  			  (Settings.sprite_useDataFormatA127 && _data_format == (short)0xA127) ||
  			  (Settings.sprite_useDataFormatA256 && _data_format == (short)0xA256) ||
  			  (Settings.sprite_useDataFormatA064 && _data_format == (short)0xA064) ||
  			  (Settings.sprite_useDataFormatA128 && _data_format == (short)0xA128) ||
  			  (Settings.sprite_useDataFormatA562 && _data_format == (short)0xA562) ||
  			  (Settings.sprite_useDataFormat03A5 && _data_format == 0x03A5) ||
  			  (Settings.sprite_useDataFormat05A3 && _data_format == 0x05A3))
			{
				_has_alpha = true;
				_has_palette = true;
			}

			// Precalculate  palette index mask and shift to get it after decompression
			if ((Settings.sprite_useDataFormat64F0 || Settings.sprite_useDataFormatA640)
				&& (_data_format == 0x64F0 || _data_format == (short)0xA640))
			{
				// Mask and shift cover the bits of getFrameRectIndex(palIdx) - 1. Example: 16
				// gives shift 4 and mask 0xF; 256 gives shift 8 and mask 0xFF; 1 gives shift 0 and
				// mask 0.
				if (_palette_indexMask == null)
				{
					_palette_indexMask = new int[numPaletteOffs];
					_palette_indexShift = new int[numPaletteOffs];
				}
				for (int palIdx=0; palIdx<numPaletteOffs; ++palIdx)
				{
					int colors = getFrameRectIndex(palIdx) - 1;
					_palette_indexMask[palIdx] = 1;
					_palette_indexShift[palIdx] = 0;

					while (colors != 0)
					{
						colors >>=1;
						_palette_indexMask[palIdx] <<= 1;
						_palette_indexShift[palIdx]++;
					}
					_palette_indexMask[palIdx]--;
				}
			}

        	// With no modules, nothing after the data format is read.
        	if (_moduleCount > 0)
			{
				if (!Settings.sprite_useCachedImages)
				{
					if (Settings.sprite_debugLoading)
					{
						GameDebug.logLine("LoadData: Loading Module Offsets");
					}

					// allocate memory for our module offsets
					if (Settings.sprite_useModuleDataArrays)
					{
						_moduleBlocks = new byte[_moduleCount][];
					}
					else
					{
						if (!Settings.sprite_useModuleDataOffAsShort)
						{
							_frameInt = new int[_moduleCount];
						}
						else
						{
							_frameShortB = new short[_moduleCount];
						}

						// first pass: store the offset of each module and sum up the size of all module data,
						// then rewind and copy the modules into one buffer
						itemOff = 0;
						startOff = dataOff;
						// First pass. A size is 4 bytes with export flag 0x80, else a signed
						// short, so sizes of 32768 and up read negative. Offsets accumulate: sizes
						// 10, 20, 5 give offsets 0, 10, 30 and 35 bytes in all.
						for (i=0; i<_moduleCount; ++i)
						{
							if ((_export_flags & 0x80) != 0)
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
							if (Settings.sprite_debugLoading)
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
								_frameShortB[i] = (short)itemOff;
							}
							else
							{
								_frameInt[i] = itemOff;
							}
							itemOff +=j;
							dataOff += j;
						}

						// allocate all our module images
						if (Settings.sprite_debugLoading)
						{
							GameDebug.logLine("LoadData: Loading Module Data");
						}

						// Rewind so the second pass reads the same size headers again and copies
						// the bytes.
						dataOff = startOff;
						_compressed_moduleData = new byte[itemOff];
					}

					// now for each module, read it into its buffer
					for (i=0; i<_moduleCount; ++i)
					{
						// read this modules data
						if ((_export_flags & 0x80) != 0)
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

						if (Settings.sprite_debugLoading)
						{
							GameDebug.logLine("module[" + i + "] size = " + j);
						}

						if (Settings.sprite_useModuleDataArrays)
						{
							_moduleBlocks[i] = new byte[j];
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
						if (!Settings.sprite_useOperationMark && Settings.sprite_debugLoading)
						{
							GameDebug.logLine("GLLibConfig.sprite_useOperationMark = true must be defined!");
						}
						setOperationMark(true, flag);
						if (cachedModuleImages == null)
						{
							cachedModuleImages = new Image[_numPalettes][][];
						}
					}
					else if (cachedImages == null)
					{
						cachedImages = new Image[_numPalettes][];
					}

					// allocate the image slots of each requested palette
					for (i=0; i<_numPalettes; ++i)
					{
						if (!Settings.sprite_useSingleImagePerModule && (Settings.sprite_useImageVariants || Settings.sprite_useExtraImageVariants))
						{
							if ((iModuleExistMask & (1<<i)) != 0 && cachedModuleImages[i] == null)
							{
								cachedModuleImages[i] = new Image[_moduleCount][];
								for (j=0; j<_moduleCount; ++j)
								{
									// one slot for each variant up to the highest one the module uses
									int variantCount = 1;
									// One slot per variant, up to the highest bit set in
									// _moduleUsage[j]. Example: mask 0b0101 gives 3 slots. Without
									// the usage mask every module gets 1.
									for (int k=0; k<Settings.MAX_MODULE_IMAGE_VARIANTS; ++k)
									{
										if (Settings.sprite_useModuleUsageMask && (_moduleUsage[j] & (1<<k)) != 0)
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
							cachedImages[i] = new Image[_moduleCount];
						}
					}

					if (Settings.sprite_usePrecomputedCRC)
					{
						if (Settings.sprite_debugLoading)
						{
							GameDebug.logLine("LoadData with sprite_usePrecomputedCRC");
						}

						if (Settings.sprite_useModuleDataArrays)
						{
							_moduleBlocks = new byte[_moduleCount][];
						}
						else
						{
							if (Settings.sprite_useModuleDataOffAsShort)
							{
								_frameShortB = new short[_moduleCount];
							}
							else
							{
								_frameInt = new int[_moduleCount];
							}

							// first pass: store the offset of each module and sum up the size of all module data
							itemOff = 0;
							startOff = dataOff;
							for (i=0; i<_moduleCount; ++i)
							{
								if ((_export_flags & 0x80) != 0)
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
									_frameShortB[i] = (short)itemOff;
								}
								else
								{
									_frameInt[i] = itemOff;
								}
								itemOff +=j;
								dataOff += j;
							}

							dataOff = startOff;
							_compressed_moduleData = new byte[itemOff];
						}

						// now for each module, read it into its buffer
						for (i=0; i<_moduleCount; ++i)
						{
							if ((_export_flags & 0x80) != 0)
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

							if (Settings.sprite_debugLoading)
							{
								GameDebug.logLine("module[" + i + "] size = " + j);
							}

							if (Settings.sprite_useModuleDataArrays)
							{
								_moduleBlocks[i] = new byte[j];
							}
							System.arraycopy(pData, dataOff, getPixelData(i), getPaletteIndex(i, 0), j);
							dataOff += j;
						}

						// Five more little-endian int tables follow the modules: X then Y offsets
						// per palette, then _frame_idA, _frame_idC and _frame_idB per module.
						if (!Settings.sprite_checkExportFlags || (_export_flags & 0x2000000) != 0)
						{
							_frame_offsetX = new int[_numPalettes];
							_frame_offsetY = new int[_numPalettes];
							_frame_idA = new int[_moduleCount];
							_frame_idC = new int[_moduleCount];
							_frame_idB = new int[_moduleCount];

							for (i = 0; i < _numPalettes; i++)
							{
								_frame_offsetX[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < _numPalettes; i++)
							{
								_frame_offsetY[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < _moduleCount; i++)
							{
								_frame_idA[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < _moduleCount; i++)
							{
								_frame_idC[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}

							for (i = 0; i < _moduleCount; i++)
							{
								_frame_idB[i] = (pData[dataOff++] & 0xFF) +
									((pData[dataOff++] & 0xFF) << 8) +
									((pData[dataOff++] & 0xFF) << 16) +
									((pData[dataOff++] & 0xFF) << 24);
							}
						}
					}
					else
					{
						if (Settings.sprite_debugLoading)
						{
							GameDebug.logLine("LoadData WITHOUT sprite_usePrecomputedCRC");
						}

						// build the images of every requested palette from the module data
						itemOff = 0;
						startOff = dataOff;
						// Each selected palette rereads all module data from startOff. After each
						// module, dataOff jumps to its start plus its size, whether or not an
						// image was built.
						for (i=0; i<_numPalettes; ++i)
						{
							if ((iModuleExistMask & (1<<i)) != 0)
							{
								// false until the first image of this palette is built
								boolean reusePalette = false;
								// now read in each module and store as cached data
								dataOff = startOff;
								for (j=0; j<_moduleCount; j++)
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
											cachedImages[i][j] = buildPng8(i, reusePalette, buf, width, height, 0);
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
											if (Settings.sprite_useModuleUsageMask && (1 << k & _moduleUsage[j]) == 0)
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
												cachedModuleImages[i][j][k] = buildPng8(i, reusePalette, buf, width, height, k);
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

	int _export_flags;
	int _numPalettes;
	/**
	 * Short palettes indexed [palette offset][palette][color]; filled when sprite_useShortPalettes
	 * is set.
	 */
	short[][][] _frameRect;
	/**
	 * Color count for each palette offset.
	 */
	int[] _colorCount;
	short[] _frameShortB;
	/**
	 * Start of each module's bytes within _compressed_moduleData, as running sums of the module
	 * sizes.
	 */
	int[] _frameInt;
	/**
	 * Int palettes, same indexing, filled when short palettes are off.
	 */
	int[][][] _frameImageInt;
	byte[][] _moduleBlocks;
	int _moduleCount;
	byte[] _compressed_moduleData;
	boolean _has_alpha;
	boolean _has_palette;
	int[] _palette_indexMask;
	int[] _palette_indexShift;
	int[] _frame_offsetX;
	int[] _frame_offsetY;
	int[] _frame_idA;
	int[] _frame_idC;
	int[] _frame_idB;

	short _data_format;
	javax.microedition.lcdui.Image[][][] cachedModuleImages;
	javax.microedition.lcdui.Image[][] cachedImages;
	/**
	 * Bit k set means module variant k gets an image slot.
	 */
	byte[] _moduleUsage;
}
