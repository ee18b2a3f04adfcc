/**
 * Hands out shared pixel buffers held in Sprite, allocating them on first use. Every call returns
 * the same arrays, so their contents carry over between users.
 */
public class PixelBufferPool {
	/**
	 * The returned buffer is never a non-null temp itself, so temp can be read while the result is
	 * written. Passing rgbBuffer gives intScratch or frameTemp; any other argument, null included,
	 * gives rgbBuffer or frameTemp. If temp is both rgbBuffer and intScratch, this logs and
	 * returns null.
	 */
	static int[] getIntPixelBuffer(int[] temp) {
		if (temp != null && temp == Sprite.rgbBuffer) {
			if (temp != null && temp == Sprite.intScratch) {
				GameDebug.logLine("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
				return null;
			}
			// frameTemp is used only when useAltBuffer is set and either intScratch does not exist
			// yet or transformSize exceeds both pixelBufferSize and tempIntSize.
			if (Settings.useAltBuffer && Sprite.frameTemp != null && temp != Sprite.frameTemp && (Sprite.intScratch == null || Settings.transformSize > Settings.pixelBufferSize && Settings.transformSize > Settings.tempIntSize)) {
				return Sprite.frameTemp;
			}
			if (Sprite.intScratch == null) {
				// A non-positive tempIntSize, such as the default -1, gives intScratch the same
				// length as rgbBuffer.
				if (Settings.tempIntSize > 0) {
					Sprite.intScratch = new int[Settings.tempIntSize];
				} else {
					Sprite.intScratch = new int[Settings.pixelBufferSize];
				}
			}
			return Sprite.intScratch;
		}
		// With the defaults, transformSize 256 is below pixelBufferSize 64000, so frameTemp is
		// chosen here only before rgbBuffer exists.
		if (Settings.useAltBuffer && Sprite.frameTemp != null && temp != Sprite.frameTemp && (Sprite.rgbBuffer == null || Settings.transformSize > Settings.pixelBufferSize)) {
			return Sprite.frameTemp;
		}
		if (Sprite.rgbBuffer == null) {
			Sprite.rgbBuffer = new int[Settings.pixelBufferSize];
		}
		return Sprite.rgbBuffer;
	}

	/**
	 * There is only one byte buffer, so passing it back logs and returns null. Any other argument,
	 * null included, gets byteBuffer, which is allocated at pixelBufferSize on first use.
	 */
	static byte[] getBytePixelBuffer(byte[] temp) {
		if (temp != null && temp == Sprite.byteBuffer) {
			GameDebug.logLine("GetPixelBuffer_byte: Error - passed buffer equals temp_byte");
			return null;
		}
		if (Sprite.byteBuffer == null) {
			Sprite.byteBuffer = new byte[Settings.pixelBufferSize];
		}
		return Sprite.byteBuffer;
	}

	/**
	 * True only when useFrameLimit is set and the sign bit of Sprite.frameLimit is clear, that is
	 * frameLimit >= 0; for example, -1 gives false.
	 */
	static final boolean isBufferReady() {
		if (!Settings.useFrameLimit || (Sprite.frameLimit & Integer.MIN_VALUE) != 0) {
			return false;
		} else {
			return true;
		}
	}
}
