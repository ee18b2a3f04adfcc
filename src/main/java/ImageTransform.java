/**
 * Copies a row-major int pixel array under one of seven flips, half turns or transposes chosen by
 * the low three bits of mode, or hands back the source when those bits are zero. The result goes
 * into dst when one is given, and otherwise into a buffer from Sprite.allocIntBuffer; a size
 * shortfall is reported through GameDebug.assertCondition. Modes 1 to 3 keep the width-by-height
 * shape. Modes 4 to 7 read src as height pixels wide and width rows tall, and write a
 * width-by-height result.
 */
public class ImageTransform {
    static final int[] transformImage(int[] src, int width, int height, int mode, int[] dst) {
        // With no transform bits set the caller gets src itself, not a copy, so writing to the
        // result changes the source.
        if ((mode & 0x07) == 0) {
            return src;
        }
        int[] out;
        if (dst != null) {
            if (dst.length < width * height) {
                GameDebug.assertCondition(false, "TransformRGB ERROR: The output_image buffer specified is not big enough");
            }
            out = dst;
        } else {
            out = Sprite.allocIntBuffer(src, width, height);
            if (out.length < width * height) {
                GameDebug.assertCondition(false, new StringBuffer().append("TransformRGB ERROR: The output buffer specified is not big enough (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(out.length).append(")! (increase GLLibConfig.TMP_BUFFER_SIZE)").toString());
            }
        }
        int outPos = 0;
        int srcPos = 0;
        // Bits above the low three are ignored here.
        switch (mode & 0x07) {
            // Mode 2 copies whole rows in reverse row order, turning the image upside down; source
            // row 0 lands at offset (height-1)*width.
            case 2: {
                int dstIdx = (height - 1) * width;
                int lineIdx = height;
                while (--lineIdx >= 0) {
                    System.arraycopy(src, srcPos, out, dstIdx, width);
                    dstIdx -= width;
                    srcPos += width;
                }
                break;
            }
            // Mode 3 reverses the whole array, which turns the image half way round: out[0] takes
            // the last source pixel.
            case 3: {
                int dstIdx = width * height - 1;
                while (dstIdx >= 0) {
                    out[outPos++] = src[dstIdx--];
                }
                break;
            }
            // Mode 4: output row r is source column r, read from the last source row up to the
            // first, and out is filled from its end backward.
            case 4: {
                int dstIdx = width * height;
                int lineIdx = height;
                while (--lineIdx >= 0) {
                    int srcIdx = lineIdx;
                    int pos = width;
                    while (--pos >= 0) {
                        out[--dstIdx] = src[srcIdx];
                        srcIdx += height;
                    }
                }
                break;
            }
            // Mode 5 gives the same result as mode 4 with the output rows in reverse order: output
            // row r is source column height-1-r.
            case 5: {
                int dstIdx = width * height;
                int lineIdx = height;
                while (--lineIdx >= 0) {
                    int srcIdx = height - 1 - lineIdx;
                    int pos = width;
                    while (--pos >= 0) {
                        out[--dstIdx] = src[srcIdx];
                        srcIdx += height;
                    }
                }
                break;
            }
            // Mode 6 is a plain transpose: output pixel (column c, row r) equals source pixel
            // (column r, row c).
            case 6: {
                int dstIdx = width * height;
                int srcIdx = dstIdx - 1;
                int lineIdx = height;
                while (--lineIdx >= 0) {
                    int pos = srcIdx--;
                    int inner = width;
                    while (--inner >= 0) {
                        out[--dstIdx] = src[pos];
                        pos -= height;
                    }
                }
                break;
            }
            // Mode 1 mirrors each row: the last source row is written backward into the last
            // output row. srcIdx then steps back two rows, one for the row just read and one for
            // the row to read next.
            case 1: {
                int dstIdx = width * height;
                int srcIdx = width * (height - 1);
                int lineIdx = height;
                while (--lineIdx >= 0) {
                    int pos = width;
                    while (--pos >= 0) {
                        out[--dstIdx] = src[srcIdx++];
                    }
                    srcIdx -= width << 1;
                }
                break;
            }
            // Mode 7: output row r is source column height-1-r, read from the first source row
            // down.
            case 7: {
                int dstIdx = width * height;
                int srcIdx = dstIdx - height;
                int lineIdx = height;
                while (--lineIdx >= 0) {
                    int pos = srcIdx++;
                    int inner = width;
                    while (--inner >= 0) {
                        out[--dstIdx] = src[pos];
                        pos -= height;
                    }
                }
                break;
            }
        }
        return out;
    }
}
