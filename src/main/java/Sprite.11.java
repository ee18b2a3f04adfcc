/**
 * Decodes sprite pixel data into one of three static scratch buffers, chosen by
 * Settings.useIntBuffer, then Settings.useShortBuffer, else bytes. Every decode overwrites the
 * previous result.
 */
public class Sprite {

    static int baseOffset;

    // shared decode buffers, not thread-safe
    static int[] rgbBuffer;
    static short[] tempShortBuffer;
    static byte[] byteBuffer;

    // encoding format of the sprite's pixel data
    short dataFormat;

    /** bitmask used to obtain the palette index from the data in the sprite file, per palette */
    int[] indexMasks;

    /** how many bits to shift right to get the run length from the source data of a sprite, per palette */
    int[] indexShifts;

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
            // Allocated once at Settings.tmpBufferSize and never grown here.
            if (rgbBuffer == null) rgbBuffer = new int[Settings.tmpBufferSize];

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
            if (tempShortBuffer == null) tempShortBuffer = new short[Settings.tmpBufferSize];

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
            if (byteBuffer == null) byteBuffer = new byte[Settings.tmpBufferSize];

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
            rgbPalette = (int[]) getPalette(frame, getPaletteIndex(frame));
            if (rgbPalette == null) return false;
        } else if (Settings.useShortBuffer) {
            shortPalette = (short[]) getPalette(frame, getPaletteIndex(frame));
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

}
