import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers over shared Sprite state. When its Settings flag is off, each one does nothing or
 * returns 0 or its input unchanged, so a 0 result is not always a real checksum.
 */
public class BufferUtil {
	/**
	 * Maps a source-space height to screen space. With loadedFlag it shifts by heightShift,
	 * otherwise it multiplies by destHeight/srcHeight and truncates. Examples: heightShift 1 turns
	 * 10 into 20; srcHeight 240 and destHeight 360 turn 10 into 15 and 1 into 1.
	 */
	static final int scaleHeight(int h) {
		if (Settings.useScaling) {
			if (Sprite.loadedFlag) {
				return h << Sprite.scaleShiftY;
			}
			// Multiplying before dividing keeps fractional ratios, but h * destHeight must stay
			// within int range.
			return (h * Sprite.workValueF) / Sprite.workValueD;
		}
		return h;
	}

	/**
	 * Appends val as four bytes, most significant first, at Sprite.bufferPos and advances the
	 * position by 4. For example, 0x01020304 is written as 01 02 03 04. When usePngBuffer is false
	 * nothing is written and the position is unchanged.
	 */
	static void writeInt(int val) {
		if (Settings.usePngBuffer) {
			byte[] pngBuffer = Sprite.pngBuffer;
			int bufferPos = Sprite.bufferPos;
			// The position is advanced before each store, so a store past the end of pngBuffer
			// leaves bufferPos already moved on.
			Sprite.bufferPos = bufferPos + 1;
			pngBuffer[bufferPos] = (byte) ((val >> 24) & 255);
			pngBuffer = Sprite.pngBuffer;
			bufferPos = Sprite.bufferPos;
			Sprite.bufferPos = bufferPos + 1;
			pngBuffer[bufferPos] = (byte) ((val >> 16) & 255);
			pngBuffer = Sprite.pngBuffer;
			bufferPos = Sprite.bufferPos;
			Sprite.bufferPos = bufferPos + 1;
			pngBuffer[bufferPos] = (byte) ((val >> 8) & 255);
			pngBuffer = Sprite.pngBuffer;
			bufferPos = Sprite.bufferPos;
			Sprite.bufferPos = bufferPos + 1;
			pngBuffer[bufferPos] = (byte) (val & 255);
		}
	}

	/**
	 * Scales srcImg to destWidth x destHeight with nearest-neighbour sampling into
	 * Sprite.workArrayB and draws the result. Both software double buffer flags must be set and
	 * the sizes initialised, otherwise it only logs. srcPixels must hold srcWidth*srcHeight values
	 * and destPixels destWidth*destHeight.
	 */
	static void scaleAndBlitBuffer(Graphics g, Image srcImg) {
		if (Settings.useSoftwareDoubleBuffer && Settings.useSoftwareDoubleBufferScaling) {
			// Both sizes being zero means buffer scaling has not been set up.
			if (Sprite.workValueE != 0 || Sprite.workValueF != 0) {
				if (srcImg == null) {
					GameDebug.logLine("ScaleAndBlitBuffer: Incoming buffer is null!");
					return;
				}
				// The scanline length equals srcWidth, so srcPixels is packed row after row with
				// no padding.
				DrawUtil.getImageRgb(srcImg, Sprite.workArrayA, 0, Sprite.workValueC, 0, 0, Sprite.workValueC, Sprite.workValueD);
				int src_index = 0;
				int dest_index = 0;
				// With loadedFlag the scale factors are powers of two given by widthShift and
				// heightShift, so shifts replace division.
				if (Sprite.loadedFlag) {
					if (Sprite.scaleShiftX == 1 && Sprite.scaleShiftY == 1) {
						// Double size: each source pixel fills a 2x2 block of the two destination rows.
						src_index = 0;
						dest_index = 0;
						int final_src = Sprite.workValueC * Sprite.workValueD;
						// dest_x1 is one destination row, 2 * srcWidth, so row starts on the
						// second destination row. This layout matches the draw call only when
						// destWidth equals 2 * srcWidth.
						int dest_x1 = Sprite.workValueC << 1;
						int row = dest_x1;
						int x_remain = Sprite.workValueC;
						while (src_index < final_src) {
							int temp = Sprite.workArrayA[src_index];
							src_index++;
							Sprite.workArrayB[dest_index] = temp;
							dest_index++;
							Sprite.workArrayB[dest_index] = temp;
							dest_index++;
							Sprite.workArrayB[row] = temp;
							row++;
							Sprite.workArrayB[row] = temp;
							row++;
							x_remain--;
							if (x_remain == 0) {
								// After each source row, both indices have filled one destination
								// row, so each skips the row the other wrote. With srcWidth 3,
								// dest_index ends at 6 and jumps to 12, and row ends at 12 and
								// jumps to 18.
								dest_index += dest_x1;
								row += dest_x1;
								x_remain = Sprite.workValueC;
							}
						}
					} else {
						for (int y = Sprite.workValueF - 1; y >= 0; y--) {
							// With heightShift 2, destination rows 4 to 7 all read source row 1.
							int srcRowBase = (y >> Sprite.scaleShiftY) * Sprite.workValueC;
							// This is the index of the last pixel in destination row y; the inner
							// loop fills the row right to left.
							int destIndex = ((y + 1) * Sprite.workValueE) - 1;
							for (int x = Sprite.workValueE - 1; x >= 0; x--) {
								Sprite.workArrayB[destIndex] = Sprite.workArrayA[srcRowBase + (x >> Sprite.scaleShiftX)];
								destIndex--;
							}
						}
					}
				} else {
					for (int y = Sprite.workValueF - 1; y >= 0; y--) {
						// Truncating division picks the source row. With srcHeight 240 and
						// destHeight 360, row 359 reads source row 239 and row 1 reads row 0.
						// srcHeight * y must fit in an int.
						int src_offset_y = ((Sprite.workValueD * y) / Sprite.workValueF) * Sprite.workValueC;
						int destIndex = ((y + 1) * Sprite.workValueE) - 1;
						for (int x = Sprite.workValueE - 1; x >= 0; x--) {
							Sprite.workArrayB[destIndex] = Sprite.workArrayA[src_offset_y + ((Sprite.workValueC * x) / Sprite.workValueE)];
							destIndex--;
						}
					}
				}
				DeviceCanvas.drawRgbOffset(g, Sprite.workArrayB, 0, Sprite.workValueE, 0, 0, Sprite.workValueE, Sprite.workValueF, false);
				return;
			} else {
				GameDebug.logLine("ScaleAndBlitBuffer: Must call InitBufferScaling before this will work!");
				return;
			}
		} else {
			GameDebug.logLine("ScaleAndBlitBuffer: Must set useSoftwareDoubleBuffer and useSoftwareDoubleBufferScaling to TRUE!");
			return;
		}
	}

	/**
	 * Table-driven CRC-32 update over l bytes of b starting at offset o. Pass 0 for a fresh
	 * checksum and the previous result to continue one. A zero length returns crc unchanged. The
	 * result is standard CRC-32 only if Sprite.crcTable holds its 256-entry table. Returns 0 when
	 * both usePngBuffer and useCrc are off.
	 */
	static int updateCrc32(byte[] b, int o, int l, int crc) {
		if (!Settings.usePngBuffer && !Settings.useCrc) {
			return 0;
		}
		// Inverting on entry and again on return lets calls chain: feeding a buffer in two parts
		// gives the same value as one call.
		int c = crc ^ -1;
		while (true) {
			int l2 = l;
			l = l2 - 1;
			if (l2 == 0) {
				return c ^ -1;
			}
			int i = o;
			o = i + 1;
			// Masking with 255 drops the sign extension of b[i], keeping the table index within 0
			// to 255.
			c = Sprite.crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
		}
	}

	/**
	 * Appends all of bytes at bufferPos and advances it by the length. arraycopy throws before
	 * copying when there is not enough room, leaving bufferPos unchanged. An empty array writes
	 * nothing.
	 */
	static void writeBytes(byte[] bytes) {
		if (Settings.usePngBuffer) {
			System.arraycopy(bytes, 0, Sprite.pngBuffer, Sprite.bufferPos, bytes.length);
			Sprite.bufferPos += bytes.length;
		}
	}

	/**
	 * Gives slot index size entries, with every shortTable entry set to -1 and every owner null.
	 * initTables must have run with count > index. slotCounts is not touched, and calling this
	 * again replaces the slot's arrays.
	 */
	static void initSlot(int index, int size) {
		if (Settings.useSlots) {
			Sprite.slotCapacity[index] = size;
			Sprite.shortTable[index] = new short[size];
			Sprite.slotOwners[index] = new Sprite[size];
			for (int i = 0; i < Sprite.shortTable[index].length; i++) {
				Sprite.shortTable[index][i] = (short) -1;
			}
		}
	}

	/**
	 * Horizontal counterpart of scaleHeight, using widthShift or destWidth/srcWidth.
	 */
	static final int scaleWidth(int w) {
		if (Settings.useScaling) {
			if (Sprite.loadedFlag) {
				return w << Sprite.scaleShiftX;
			}
			return (w * Sprite.workValueE) / Sprite.workValueC;
		}
		return w;
	}

	/**
	 * Allocates count slots whose inner arrays stay null until initSlot runs. Calling this again
	 * discards every slot set up before.
	 */
	static void initTables(int count) {
		if (Settings.useSlots) {
			Sprite.shortTable = new short[count][];
			Sprite.slotOwners = new Sprite[count][];
			Sprite.slotCursor = new int[count];
			Sprite.slotCapacity = new int[count];
		}
	}

	/**
	 * Adler-32 update over l bytes of b from offset o; start from 1 for a fresh checksum. For
	 * example, the single byte 97 from 1 gives s1 98 and s2 98, so the result is 0x00620062.
	 * Returns 0 when usePngBuffer is false. When l <= 0 it returns the low 32 bits of adler.
	 */
	static long updateAdler32(long adler, byte[] b, int o, int l) {
		if (Settings.usePngBuffer) {
			long s1 = adler & 65535;
			long s2 = (adler >> 16) & 65535;
			// Sums are reduced modulo 65521 after every block of at most 5552 bytes.
			while (l > 0) {
				int k = l < 5552 ? l : 5552;
				l -= k;
				while (true) {
					int k2 = k;
					k = k2 - 1;
					if (k2 <= 0) {
						break;
					}
					int i = o;
					o = i + 1;
					// Masking treats each byte as unsigned, 0 to 255.
					int t = b[i] & 255;
					s1 += (long) t;
					s2 += s1;
				}
				// 65521 is the largest prime below 65536, the modulus Adler-32 uses.
				s1 %= 65521;
				s2 %= 65521;
			}
			return (s2 << 16) | s1;
		}
		return 0;
	}
}
