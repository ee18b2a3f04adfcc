import javax.microedition.lcdui.Graphics;

/**
 * Software graphics for a pixel-array target (see Sprite.setGraphicsBuffer): lines, rectangles and
 * ARGB blits written straight into an int[] of w x h pixels, clipped to the array and to the pixel
 * clip Sprite.pixelClipX/Y/Width/Height. Pixels are stored as ARGB ints; the format argument is
 * passed through by the callers. Also holds the clip test and screen size switch of the sprite
 * renderer.
 */
class ClipCheck {

	/** Writes one pixel if it lies inside the array and the pixel clip. */
	static void plot(int[] buf, int w, int h, int x, int y, int argb) {
		if (x >= 0 && y >= 0 && x < w && y < h && x >= Sprite.pixelClipX && y >= Sprite.pixelClipY
				&& x < Sprite.pixelClipX + Sprite.pixelClipWidth && y < Sprite.pixelClipY + Sprite.pixelClipHeight) {
			buf[y * w + x] = argb;
		}
	}


	/** Draws a line from (x1, y1) to (x2, y2), both ends included (Bresenham). */
	static void drawPixelLine(int[] buf, int w, int h, int format, int x1, int y1, int x2, int y2, int argb) {
		int dx = GameLoopBase.abs(x2 - x1);
		int dy = -GameLoopBase.abs(y2 - y1);
		int sx = (x1 < x2) ? 1 : -1;
		int sy = (y1 < y2) ? 1 : -1;
		int err = dx + dy;
		while (true) {
			plot(buf, w, h, x1, y1, argb);
			if (x1 == x2 && y1 == y2) {
				break;
			}
			int e2 = err << 1;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
	}


	/** Fills width x height pixels at (x, y). */
	static void fillPixelRect(int[] buf, int w, int h, int format, int x, int y, int width, int height, int argb) {
		for (int j = y; j < y + height; j++) {
			for (int i = x; i < x + width; i++) {
				plot(buf, w, h, i, j, argb);
			}
		}
	}


	/** Draws a rectangle outline covering width + 1 by height + 1 pixels, as Graphics.drawRect does. */
	static void drawPixelRect(int[] buf, int w, int h, int format, int x, int y, int width, int height, int argb) {
		drawPixelLine(buf, w, h, format, x, y, x + width, y, argb);
		drawPixelLine(buf, w, h, format, x, y + height, x + width, y + height, argb);
		drawPixelLine(buf, w, h, format, x, y, x, y + height, argb);
		drawPixelLine(buf, w, h, format, x + width, y, x + width, y + height, argb);
	}


	/**
	 * Draws packed ARGB data (scanlength = width) at (x, y). Blend mode 0 copies the pixels; any other
	 * mode draws them over the array by their alpha. The transform is applied as in
	 * GameLoopBase.drawRgbFull; lastWidth is not used here.
	 */
	static void drawPixelRgb(int[] buf, int w, int h, int format, int x, int y, int[] rgb, int width, int height, int blendMode, int transform, int lastWidth) {
		if (transform != 0) {
			if ((transform & 4) != 0) {
				rgb = Sprite.copyIntRegion(rgb, height, width, transform);
				int tmp = width;
				width = height;
				height = tmp;
			} else {
				rgb = Sprite.copyIntRegion(rgb, width, height, transform);
			}
		}
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int src = rgb[j * width + i];
				if (blendMode != 0) {
					int a = src >>> 24;
					if (a == 0) {
						continue;
					}
					if (a < 255 && x + i >= 0 && y + j >= 0 && x + i < w && y + j < h) {
						int dst = buf[(y + j) * w + x + i];
						int rb = (((src & 0xFF00FF) * a + (dst & 0xFF00FF) * (255 - a)) >>> 8) & 0xFF00FF;
						int gr = (((src & 0x00FF00) * a + (dst & 0x00FF00) * (255 - a)) >>> 8) & 0x00FF00;
						src = 0xFF000000 | rb | gr;
					}
				}
				plot(buf, w, h, x + i, y + j, src);
			}
		}
	}


	/** Copies the width x height pixels at (x, y) into dest; pixels outside the array are left as they are. */
	static void readPixelArray(int[] buf, int w, int h, int[] dest, int offset, int scanLength, int x, int y, int width, int height) {
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				if (x + i >= 0 && y + j >= 0 && x + i < w && y + j < h) {
					dest[offset + j * scanLength + i] = buf[(y + j) * w + x + i];
				}
			}
		}
	}


	/** Sets the screen size that GameLoopBase.getScreenWidth/getScreenHeight report. */
	static void setScreenSize(int width, int height) {
		GameLoopBase.screenWidth2 = width;
		GameLoopBase.screenHeight2 = height;
	}


	/** Returns whether the rectangle overlaps the current clip of g (in screen coordinates). */
	static boolean isClipVisible(Graphics g, int x, int y, int width, int height) {
		int clipX = GameLoopBase.getClipX(g);
		int clipY = GameLoopBase.getClipY(g);
		return x < clipX + GameLoopBase.getClipWidth(g) && x + width > clipX
				&& y < clipY + GameLoopBase.getClipHeight(g) && y + height > clipY;
	}
}
