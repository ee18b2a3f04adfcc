/*
 * Static helpers for pixel effects, gradient and palette fills, and touch pointer state, all
 * working on static fields of GameLoopBase and Settings and on buffers from PixelBufferPool.
 * drawClipped clips a source rectangle to the Graphics clip and can read the screen under it into
 * dst. It then spreads those rows into a full-size layout, works out read steps for the transform
 * bits and runs each selected per-channel blend over dst. drawClippedRows renders a quad whose top
 * and bottom edges vary linearly across x, cutting it into vertical strips as wide as dst allows
 * and filling each with PixelEffects.applyScanlineWarp before writing it out. For touch input,
 * savePointerStates turns latched event flags into pointer states and restorePointerStates ages
 * them, with the pointer 0 queries reading the states in between.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PfxEffects {

/**
 * Combines each src pixel into the matching dst pixel channel by channel as dst * 256 / (255 -
 * src), clamped to 255. Dst is walked sequentially from index 0, one row per outer step, while src
 * is addressed through the start, row and column steps that drawClipped computed for the
 * transform.
 */
static final void unpremultiplyRows(int src[], int srcIdx, int rowStart, int rowEndMinus1, int dst[], int dstStart, int dstExtra, int rowEnd, int col, int vOffset, int alpha) {
            int iPixelDst = 0;
            int GL_INTENSITY8 = 255;
            int alpha1 = alpha;
            // The outer loop only counts rows: it runs from dstStart toward rowEnd by dstExtra, so
            // rowEnd must be reachable in exact steps of dstExtra.
            for(int vDest = dstStart; vDest != rowEnd; vDest += dstExtra) {
            	int iPixelSrc = srcIdx + rowStart;
            	// col is the last column index, so each row handles col + 1 pixels, and the src
            	// index moves by the column step passed in as vOffset.
            	for(int horiz = col; horiz >= 0; horiz--) {                
            		int pixelDst = dst[iPixelDst];
            		int pixelSrc = src[iPixelSrc];
            		int rDst = (pixelDst & 0xff0000) >> 16;
            		int gDst = (pixelDst & 0xff00) >> 8;
            		int bDst = pixelDst & 0xff;
            		int rSrc = (pixelSrc & 0xff0000) >> 16;
            		int gSrc = (pixelSrc & 0xff00) >> 8;
            		int bSrc = pixelSrc & 0xff;
            		int rResult;
            		// A full src channel would make the divisor zero, so it maps straight to 255.
            		if(rSrc == GL_INTENSITY8) {
            			rResult = GL_INTENSITY8;
            		} else {
            			// Example: dst 64 with src 127 gives 16384 / 128 = 128; dst 100 with src
            			// 155 gives 25600 / 100 = 256, which the clamp below cuts to 255.
            			rResult = (rDst << 8) / (255 - rSrc);
            			if(rResult > GL_INTENSITY8) {
            				rResult = GL_INTENSITY8;
            			}
            		}
            		int gResult;
            		if(gSrc == GL_INTENSITY8) {
            			gResult = GL_INTENSITY8;
            		} else {
            			gResult = (gDst << 8) / (255 - gSrc);
            			if(gResult > GL_INTENSITY8) {
            				gResult = GL_INTENSITY8;
            			}
            		}
            		int bResult;
            		if(bSrc == GL_INTENSITY8) {
            			bResult = GL_INTENSITY8;
            		} else {
            			bResult = (bDst << 8) / (255 - bSrc);
            			if(bResult > GL_INTENSITY8) {
            				bResult = GL_INTENSITY8;
            			}
            		}
            		// The alpha argument replaces whatever alpha either pixel had.
            		dst[iPixelDst] = (alpha1 << 24) | (rResult << 16) | (gResult << 8) | bResult;
            		iPixelSrc += vOffset;
            		iPixelDst++;
            	}
            	
            	// The parameter called rowEndMinus1 carries the src row step, which is plus or
            	// minus srcW for plain transforms or plus or minus 1 when width and height are
            	// swapped.
            	srcIdx += rowEndMinus1;
            }
}

/**
 * Looks up GameDebug.sine and GameDebug.lookupCosine for angle and passes both, with x, y and out,
 * to GameLoopBase.rotatePoint.
 */
static final void drawRegion(int angle, int x, int y, int out[]) {
    int cos = GameDebug.sine(angle);
    int lookup = GameDebug.lookupCosine(angle);
    GameLoopBase.rotatePoint(cos, lookup, x, y, out);
}


/**
 * Same lookups as drawRegion, but the pair goes to GameLoopBase.computeRotationVector.
 */
static final void drawRegionAlt(int angle, int x, int y, int out[]) {
    int cos = GameDebug.sine(angle);
    int lookup = GameDebug.lookupCosine(angle);
    GameLoopBase.computeRotationVector(cos, lookup, x, y, out);
}


/**
 * Reads slot 1 of parameter 13; the value 100 there defers to slot 4 instead.
 */
static final int getSlotValueA() {
    int i = PixelEffects.getParam(13, 1);
    if(i != 100)
        return i;
    else
        return PixelEffects.getParam(13, 4);
}

/**
 * Like getSlotValueA but for parameter 17, again falling back to slot 4.
 */
static final int getSlotValueB() {
    int i = PixelEffects.getParam(17, 1);
    if(i != 100)
        return i;
    else
        return PixelEffects.getParam(17, 4);
}

/**
 * Pointer 0 wrappers like this one forward to the GameLoopBase per-pointer queries with id 0.
 */
static final boolean isFirstPointerReleased() {
    return GameLoopBase.isPointerReleased(0);
}

/**
 * Draws a textured quad column strip by column strip, clipped to the screen,
 * using the destination array as a scratch buffer for each strip.
 */
static final int[] drawClippedRows(Graphics g, int src[], int dst[], int x0, int top0, int texWidth, int texHeight, int x1, int top1, int bottom1, int bottom0, int flags) {
    // Only the left screen edge at 0 is clipped against here; the right and bottom limits come
    // from the screen size, not from the Graphics clip.
    int clipLeft = 0;

    int regionWidth = GameLoopBase.getScreenWidth();
    int regionHeight = GameLoopBase.getScreenHeight();


    // In rotated mode the texture dimensions swap and the quad is mapped onto the turned screen:
    // top0 becomes regionHeight - x0 - texHeight, using the already swapped height, and x0 takes
    // the old top0.
    if (Settings.useRotatedCoordinates) {
        int tmpW = texWidth;
        texWidth = texHeight;
        texHeight = tmpW;
        int tmpX = top0;
        top0 = regionHeight - x0 - texHeight;
        x0 = tmpX;
    }

    // Rejects quads with no width or with an edge whose bottom lies above its top, before anything
    // is divided by span.
    if (x1 <= x0 || bottom0 < top0 || bottom1 < top1) {
        return null;
    }

    if (x1 <= clipLeft || x0 >= regionWidth) {
        return null;
    }

    int quadWidth = x1 - x0;
    int span = quadWidth;

    // Texture column step per screen column
    int texWidthFixed = GameLoopBase.toFixedPoint(texWidth);
    // texStep is fixed-point texture columns per screen column; for example, a 64-column texture
    // over 128 screen columns steps half a column each.
    int texStep = texWidthFixed / span;
    int texPos = 0;

    // Flag bit 1 mirrors horizontally: sampling starts at the last texture column and walks
    // backwards.
    if ((flags & 1) != 0) {
        texPos = texWidthFixed - GameLoopBase.fixedOne;
        texStep = -texStep;
    }

    // Both edges are stepped per screen column in fixed point, so clipping can advance them by any
    // number of columns.
    int topStep = GameLoopBase.toFixedPoint(top1 - top0) / span;
    int bottomStep = GameLoopBase.toFixedPoint(bottom1 - bottom0) / span;

    // Columns per row of the top edge, used to skip rows below the screen
    int gradient = 0;
    if (top1 != top0) {
        // gradient is fixed-point screen columns per row of top-edge change; a span of 100 with a
        // 50-row rise gives 2 columns per row.
        gradient = GameLoopBase.toFixedPoint(span) / GameLoopBase.abs(top1 - top0);
    }

    int topFixed = GameLoopBase.toFixedPoint(top0);

    int bottomFixed = GameLoopBase.toFixedPoint(bottom0);

    // Left clip: advances the texture position and both edges by the hidden columns, and drops the
    // quad if the texture position leaves the texture.
    if (x0 < clipLeft) {
        int clipDelta = clipLeft - x0;
        quadWidth -= clipDelta;
        texPos += texStep * clipDelta;

        if (texPos < 0 || texPos >= texWidthFixed) {
            return null;
        }
        int skippedTop = topFixed + topStep * clipDelta;
        bottomFixed += bottomStep * clipDelta;
        top0 = GameLoopBase.fromFixedPoint(skippedTop);
        bottom0 = GameLoopBase.fromFixedPoint(bottomFixed);
        x0 = clipLeft;
    }

    int texColumn = GameLoopBase.fromFixedPoint(texPos);
    if (texColumn < 0 || texColumn >= texWidth) {
        return null;
    } else if (quadWidth <= 0) {
        return null;
    }
    // The right clip pulls the end edges back by the same per-column steps, so the interpolation
    // below still spans only the visible width.
    if (x1 > regionWidth) {
        int clipDelta = x1 - regionWidth;
        quadWidth -= clipDelta;
        top1 = GameLoopBase.fromFixedPoint(GameLoopBase.toFixedPoint(top1) - topStep * clipDelta);
        bottom1 = GameLoopBase.fromFixedPoint(GameLoopBase.toFixedPoint(bottom1) - bottomStep * clipDelta);
        x1 = regionWidth;
    }

    // When the top edge starts below the screen, the columns before it rises into view are
    // skipped. With gradient 2 and top0 four rows past the last row, (4 + 1) * 2 = 10 columns are
    // dropped and top0 is pinned to the last row.
    if (top0 >= regionHeight) {
        int clipWidth = GameLoopBase.fromFixedPoint((top0 - regionHeight + 1) * gradient);
        quadWidth -= clipWidth;
        x0 += clipWidth;
        texPos += texStep * clipWidth;

        if (texPos < 0 || texPos >= texWidthFixed)  {
            return null;
        }
        bottom0 = GameLoopBase.fromFixedPoint(bottomFixed + bottomStep * clipWidth);
        top0 = regionHeight - 1;
        topFixed = GameLoopBase.toFixedPoint(top0);
    }

    // The same cut for the end of the top edge shortens the quad from the right.
    if (top1 >= regionHeight) {
        int clipWidth = GameLoopBase.fromFixedPoint((top1 - regionHeight + 1) * gradient);
        quadWidth -= clipWidth;
        x1 = x0 + quadWidth;
        bottom1 = GameLoopBase.fromFixedPoint(GameLoopBase.toFixedPoint(bottom1) - bottomStep * clipWidth);
        top1 = regionHeight - 1;
    }

    if (quadWidth <= 0) {
        return null;
    }
    int buffer[] = dst;
    // The strip buffer must cover the tallest extent between both edges, clamped to the screen
    // bottom.
    int regionTop = Math.min(top0, top1);
    int regionBottom = Math.max(bottom1, bottom0);
    if (regionBottom > regionHeight) {
        regionBottom = regionHeight;
    }
    int bufferHeight = regionBottom - regionTop;

    if (bufferHeight <= 0) {
        return null;
    }

    // dst is reused as the strip buffer: its length divided by the needed height is how many
    // columns fit per strip. Example: 4096 entries and height 64 give 64-column strips, so a
    // 150-column quad draws two full strips and a 22-column leftover.
    int bufferWidth = buffer.length / bufferHeight;
    int nBlocks = (x1 - x0) / bufferWidth;

    int lastTop = top0;
    int lastBottom = bottom0;

    for (int i = 0; i < nBlocks; i++) {
        // Edge heights at the strip's right end are interpolated directly from top0 and bottom0 in
        // integer arithmetic, not stepped from the previous strip.
        int nextTop = top0 + (top1 - top0) * bufferWidth * (i + 1) / quadWidth;
        int nextBottom = bottom0 + (bottom1 - bottom0) * bufferWidth * (i + 1) / quadWidth;
        // Each strip is only as tall as its edges reach within it, so flatter parts of the quad
        // process fewer rows.
        int blockTop = GameLoopBase.min(lastTop, nextTop);
        int blockBottom = GameLoopBase.max(nextBottom, lastBottom);
        if (blockBottom > regionHeight)
            blockBottom = regionHeight;
        int blockHeight = blockBottom - blockTop;

        // applyScanlineWarp returns the texture position after the strip, and the next strip
        // continues from it.
        texPos = PixelEffects.applyScanlineWarp(buffer, src, bufferWidth, blockHeight, texWidth, texHeight, texPos, x0 + bufferWidth * i, x0 + bufferWidth * (i + 1), blockTop, blockBottom, GameLoopBase.toFixedPoint(lastTop), GameLoopBase.toFixedPoint(lastBottom), texStep, topStep, bottomStep);

        // Rotated mode writes the strip turned, so width and height trade places and the y
        // position is flipped against regionHeight.
        if (Settings.useRotatedCoordinates) {
            PixelEffects.writePixelData(g, buffer, 0, blockHeight, regionHeight - blockTop - blockHeight, x0 + bufferWidth * i, blockHeight, bufferWidth, true);
        } else {
            PixelEffects.writePixelData(g, buffer, 0, bufferWidth, x0 + bufferWidth * i, blockTop, bufferWidth, blockHeight, true);
        }
        lastTop = nextTop;
        lastBottom = nextBottom;
    }
    // Columns that did not fill a whole strip are drawn once more, ending exactly at the clipped
    // top1 and bottom1.
    int leftW = quadWidth - bufferWidth * nBlocks;
    if (leftW > 0) {
        // draw leftover

        int nextTop = top1;
        int nextBottom = bottom1;

        // bottom and top y coordinate of the screen buffer quad
        int bQuadY0 = GameLoopBase.min(lastTop, nextTop);
        int bQuadY1 = GameLoopBase.max(nextBottom, lastBottom);

        if (bQuadY1 > regionHeight)
            bQuadY1 = regionHeight;

        int h = bQuadY1 - bQuadY0;

        PixelEffects.applyScanlineWarp(buffer, src, leftW, h, texWidth, texHeight, texPos, x0 + bufferWidth * nBlocks, x1, bQuadY0, bQuadY1, GameLoopBase.toFixedPoint(lastTop), GameLoopBase.toFixedPoint(lastBottom), texStep, topStep, bottomStep);
        if (Settings.useRotatedCoordinates) {
            PixelEffects.writePixelData(g, buffer, 0, h, regionHeight - bQuadY0 - h, x0 + bufferWidth * nBlocks, h, leftW, true);
        } else {
            PixelEffects.writePixelData(g, buffer, 0, leftW, x0 + bufferWidth * nBlocks, bQuadY0, leftW, h, true);
        }
    }
    return null;
}

static final boolean isFirstPointerDragged() {
    return GameLoopBase.isPointerDragged(0);
}

/**
 * Ages the states set by savePointerStates: 1 becomes 4 and 2 becomes 0 while 3 stays, so a press
 * or release shows only until this call. The positions saved there become the previous positions.
 */
static final void restorePointerStates() {
    if(Settings.useTouchScreen) {
        switch(GameLoopBase.pointerState0) {
        case 1:
            setPointerState(4);
            break;

        case 2:
            setPointerState(0);
            break;
        }
        GameLoopBase.pointerSpanC = GameLoopBase.pointerStartX;
        GameLoopBase.pointerSpanD = GameLoopBase.pointerStartY;
        if(Settings.numPointers > 1) {
            for(int i = 0; i < Settings.numPointers; i++) {
                switch(GameLoopBase.pointerStates[i]) {
                case 1:
                    GameLoopBase.switchPointerState(i, 4);
                    break;

                case 2:
                    GameLoopBase.switchPointerState(i, 0);
                    break;
                }
                GameLoopBase.pointerPrevXs[i] = GameLoopBase.pointerAuxA[i];
                GameLoopBase.pointerPrevYs[i] = GameLoopBase.pointerAuxB[i];
            }

        }
    }
}

/**
 * Sets pointer 0's state through GameLoopBase.switchPointerState.
 */
static final void setPointerState(int i) {
    GameLoopBase.switchPointerState(0, i);
}

static final int getSlotValueC() {
    int i = PixelEffects.getParam(13, 1);
    if(i != 100)
        return i;
    else
        return PixelEffects.getParam(13, 3);
}

/**
 * Applies the blend effects selected in effects to the clipped area of src,
 * writing the result into dst.
 */
static final int[] drawClipped(Graphics g, int src[], int dst[], int x, int y, int srcW, int srcH, int transform, int effects, int alpha, int overlayMode, boolean readBack) {
    int offsetX = 0;
    int offsetY = 0;

    int width = srcW;
    int height = srcH;

    int origWidth = srcW;
    int origHeight = srcH;

    // The Graphics clip bounds limit the processed area; in rotated mode they are turned the same
    // way as the screen.
    int left = GameLoopBase.getClipX(g);
    int top = GameLoopBase.getClipY(g);
    int width1 = GameLoopBase.getClipWidth(g);
    int height1 = GameLoopBase.getClipHeight(g);

    if (Settings.useRotatedCoordinates) {
        int tmpX = left;
        left = GameLoopBase.getScreenHeight() - top - height1;
        top = tmpX;
        int tmpWidth = width1;
        width1 = height1;
        height1 = tmpWidth;
    }

    // Transform bit 4 swaps the output width and height, so src is read column by column.
    if((transform & 4) != 0) {
        width = origHeight;
        height = origWidth;
    }

    // Fix clipping
    int clippedX = width;
    int clippedY = height;

    // The right and bottom are clipped first, then the left and top, keeping how far into the
    // full-size area the visible part starts.
    if (y+clippedY > height1+top) {
        clippedY = height1+top-y;
    }

    if (x+clippedX > width1+left) {
        clippedX = width1+left-x;
    }

    if(x < left) {
        offsetX = left - x;
        clippedX -= offsetX;
        x += left - x;
    }

    if (y < top) {
        offsetY = top - y;
        clippedY -= offsetY;
        y += top - y;
    }

    // If nothing is visible, src comes back untouched and dst is left as it was.
    if ( width <= 0 || clippedX <= 0)
        return src;
    if (height <= 0 || clippedY <= 0)
        return src;

    int len = height * (width+1);

    // readBack loads the on-screen pixels under the visible part into dst, packed clippedX pixels
    // per row.
    if(readBack) {
        PixelEffects.readPixelData(dst, 0, clippedX, x, y, clippedX, clippedY);
    }

    // Spread the clipped rows to their place in the full-size buffer
    if(clippedX != width || clippedY != height) {
        // Rows move from last to first because each target index is at least its source index, as
        // width is at least clippedX, so working upward would overwrite rows not yet moved.
        // Example: clippedX 10, width 16, offsetX 6, offsetY 0: row 1 moves from 10 to 22.
        int i = clippedY-1;
        while(i >= 0) {
            System.arraycopy(dst, i*clippedX, dst, offsetX + (i+offsetY)*width, clippedX);
            i--;
        }
    }

    int startRow = 0;
    int indexEnd = 0;

    int horizOffset = 0;
    int vOffset = 0;

    int rowStart = 0;

    int rowEndMinus1 = 0;
    int pixelSrc = 0;
    int iPixelDstEnd = 0;

    // With swapped axes, src rows are height pixels long: each output pixel steps one src row and
    // each output row steps one src column. Bit 1 sets the src column order across output rows and
    // bit 2 the src row order along each output row.
    if((transform & 4) != 0) {
        {
            startRow = 0;
            indexEnd = height;
            rowEndMinus1 = 1;

            if((transform & 1) != 0) {
                startRow = height-1;
                rowEndMinus1 = -rowEndMinus1;
                indexEnd = -1;
            }

            iPixelDstEnd = width-1;
            horizOffset = -height;
            rowStart = (width-1) * height;

            if((transform & 2) != 0) {
                horizOffset = height;
                rowStart = 0;
            }

            vOffset = rowEndMinus1;
            pixelSrc = startRow;
        }
    } else {
        {
            // Plain case: bit 2 flips rows by reading src from its last row upward, and bit 1
            // mirrors each row by starting at its end and stepping -1.
            startRow = 0;
            indexEnd = height;
            rowEndMinus1 = 1;
            if((transform & 2) != 0) {
                startRow = indexEnd-1;
                rowEndMinus1 = -rowEndMinus1;
                indexEnd = -1;
            }


            iPixelDstEnd = width-1;
            horizOffset = 1;
            rowStart = 0;
            if((transform & 1) != 0) {
                horizOffset = -horizOffset;
                rowStart = width-1;
            }

            vOffset = rowEndMinus1 * srcW;
            pixelSrc = startRow * srcW;
        }
    }
    // Each selected blend reads src and rewrites dst, so when several bits are set the later ones
    // work on the earlier results, in the order additive, multiply, overlay, then bit 256.
    if((effects & 32) != 0) {
        PixelEffects.blendAdditive(src, pixelSrc, rowStart, vOffset, dst, startRow, rowEndMinus1, indexEnd, iPixelDstEnd, horizOffset, alpha);
    }
    if((effects & 64) != 0) {
        PixelEffects.blendMultiply(src, pixelSrc, rowStart, vOffset, dst, startRow, rowEndMinus1, indexEnd, iPixelDstEnd, horizOffset, alpha);
    }
    if((effects & 128) != 0) {
        blendRowsOverlay(src, pixelSrc, rowStart, vOffset, dst, startRow, rowEndMinus1, indexEnd, iPixelDstEnd, horizOffset, alpha, overlayMode);
    }
    if((effects & 256) != 0) {
        unpremultiplyRows(src, pixelSrc, rowStart, vOffset, dst, startRow, rowEndMinus1, indexEnd, iPixelDstEnd, horizOffset, alpha);
    }
    // The processed size, and whether alpha is below 255, are stored in GameLoopBase fields
    // alongside the returned dst.
    GameLoopBase.effectSrcWidth = width;
    GameLoopBase.effectSrcHeight = height;
    GameLoopBase.effectInterpolate = alpha < 255;
    return dst;
}



/**
 * Arrays are allocated once, keyed on pointerPressedArr, and sized to Settings.numPointers. Later
 * calls only reset the states. A single pointer uses only the scalar fields.
 */
public static final void initPointerArrays()
{
    if(Settings.useTouchScreen)
    {
        // Pointer 0 keeps its scalar state, which is reset even when several pointers exist.
        GameLoopBase.pointerState0 = 0;

        if(Settings.numPointers > 1)
        {
            if(GameLoopBase.pointerPressedArr == null) {
                GameLoopBase.pointerXs = new int[Settings.numPointers];
                GameLoopBase.pointerYs = new int[Settings.numPointers];
                GameLoopBase.pointerPrevXs = new int[Settings.numPointers];
                GameLoopBase.pointerPrevYs = new int[Settings.numPointers];
                GameLoopBase.pointerAuxA = new int[Settings.numPointers];
                GameLoopBase.pointerAuxB = new int[Settings.numPointers];
                GameLoopBase.pointerStates = new int[Settings.numPointers];
                GameLoopBase.pointerPressedArr = new boolean[Settings.numPointers];
                GameLoopBase.pointerReleasedArr = new boolean[Settings.numPointers];
                GameLoopBase.pointerDraggedArr = new boolean[Settings.numPointers];
            }
            for(int i = 0; i < Settings.numPointers; i++)
                GameLoopBase.pointerStates[i] = 0;

        }
    }
}

/**
 * Copies a width by height block from the top-left of img into a pooled pixel buffer, width
 * entries per row, and returns what GameLoopBase.applyEffects makes of it. col and row do not pick
 * the image area; they only go on to applyEffects with alpha and the two flags.
 */
static final int[] drawSpriteEffects(Graphics g, Image img, int col, int row, int width, int height, int alpha, boolean more, boolean more2) {
    int imgPix[] = null;

    if(img == null) {
        GameDebug.assertCondition(false, "PFX_ProcessSpriteEffects: img parameter is null!");
    }
    imgPix = PixelBufferPool.getIntPixelBuffer(imgPix);

    // Get the pixel data of the area that is going to be processed.
    DrawUtil.getImageRgb(img, imgPix, 0, width, 0, 0, width, height);

    // Return the pixelEffect output
    return GameLoopBase.applyEffects(g, imgPix, col, row, width, height, alpha, more, more2);
}

/**
 * Like getSlotValueC but for parameter 17.
 */
static final int getSlotValueD() {
    int i = PixelEffects.getParam(17, 1);
    if(i != 100)
        return i;
    else
        return PixelEffects.getParam(17, 3);
}

/**
 * Overlay blend of src into dst; mode 0 uses the src channel as the base,
 * any other mode uses the dst channel.
 */
static final void blendRowsOverlay(int src[], int srcIdx, int rowStart, int rowEndMinus1, int dst[], int dstStart, int dstExtra, int rowEnd, int col, int vOffset, int alpha, int mode) {
    // shift 7 divides by 128, so the dark branch is 2 * base * other / 256 and the bright branch
    // screens with the same doubling; half splits the base channel's range.
    int iPixelDst = 0;
    int shift = 7;
    int maxChannel = 255;
    int half = 128;
    int alpha1 = alpha;
    // Mode 0 picks the branch by the src channel. Example: src 64 with dst 200 gives 64 * 200 >> 7
    // = 100, while src 200 with dst 100 gives 255 - (55 * 155 >> 7) = 189.
    if(mode == 0) {
        for(int vDest = dstStart; vDest != rowEnd; vDest += dstExtra) {
            int iPixelSrc = srcIdx + rowStart;
            for(int horiz = col; horiz >= 0; horiz--) {
                int pixelDst = dst[iPixelDst];
                int pixelSrc = src[iPixelSrc];
                int rDst = (pixelDst & 0xff0000) >> 16;
                int gDst = (pixelDst & 0xff00) >> 8;
                int bDst = pixelDst & 0xff;
                int rSrc = (pixelSrc & 0xff0000) >> 16;
                int gSrc = (pixelSrc & 0xff00) >> 8;
                int bSrc = pixelSrc & 0xff;
                int rResult;
                if(rSrc < half)
                    rResult = rSrc * rDst >> shift;
                else
                    rResult = 255 - (((255 - rSrc) * (255 - rDst)) >> shift);
                int gResult;
                if(gSrc < half)
                    gResult = gSrc * gDst >> shift;
                else
                    gResult = 255 - (((255 - gSrc) * (255 - gDst)) >> shift);
                int bResult;
                if(bSrc < half)
                    bResult = bSrc * bDst >> shift;
                else
                    bResult = 255 - (((255 - bSrc) * (255 - bDst)) >> shift);
                // As in the other blends, alpha replaces the output alpha.
                dst[iPixelDst] = (alpha1 << 24) | (rResult << 16) | (gResult << 8) | bResult;
                iPixelSrc += vOffset;
                iPixelDst++;
            }

            srcIdx += rowEndMinus1;
        }
    } else {
        // Here the dst channel chooses the branch; the formulas are the same with the operands
        // swapped.
        for(int vDest = dstStart; vDest != rowEnd; vDest += dstExtra) {
            int iPixelSrc = srcIdx + rowStart;
            for(int horiz = col; horiz >= 0; horiz--) {
                int pixelSrc = src[iPixelSrc];
                int pixelDst = dst[iPixelDst];
                int rSrc = (pixelSrc & 0xff0000) >> 16;
                int gSrc = (pixelSrc & 0xff00) >> 8;
                int bSrc = pixelSrc & 0xff;
                int rDst = (pixelDst & 0xff0000) >> 16;
                int gDst = (pixelDst & 0xff00) >> 8;
                int bDst = pixelDst & 0xff;
                int rResult;
                if(rDst < half)
                    rResult = rDst * rSrc >> shift;
                else
                    rResult = 255 - (((255 - rDst) * (255 - rSrc)) >> shift);
                int gResult;
                if(gDst < half)
                    gResult = gDst * gSrc >> shift;
                else
                    gResult = 255 - (((255 - gDst) * (255 - gSrc)) >> shift);
                int bResult;
                if(bDst < half)
                    bResult = bDst * bSrc >> shift;
                else
                    bResult = 255 - (((255 - bDst) * (255 - bSrc)) >> shift);
                dst[iPixelDst] = (alpha1 << 24) | (rResult << 16) | (gResult << 8) | bResult;
                iPixelSrc += vOffset;
                iPixelDst++;
            }

            srcIdx += rowEndMinus1;
        }

    }
}

/**
 * Writes one value into slots 1, 3 and 4 of parameter 13, so getSlotValueA and getSlotValueC both
 * return it, even when it is 100 and the fallback slot is read.
 */
static final void setSlotValues(int i) {
    PixelEffects.setParam(13, 1, i);
    PixelEffects.setParam(13, 3, i);
    PixelEffects.setParam(13, 4, i);
}

/**
 * Forwards to GameLoopBase.drawGradientRect on the current Graphics.
 */
static void drawImageRegion(int dstX, int dstY, int sx, int sy, int regionw, int regionh, int alpha)  {
    GameLoopBase.drawGradientRect(GameLoopBase.currentGraphics, dstX, dstY, sx, sy, regionw, regionh, alpha);
}

static final boolean isFirstPointerIdle() {
    return GameLoopBase.isPointerIdle(0);
}

/**
 * Fills a rectangle with a linear ARGB gradient from color1 to color2. Directions 4 and 8 vary the
 * color along x, 16 and 32 along y, and 4 and 16 swap the two colors so the gradient runs the
 * other way.
 */
static void drawAlphaGradientRect(int x, int y, int w, int h, int color1, int color2, int direction) {

    if (direction != 4
            && direction != 8
            && direction != 16
            && direction != 32) {
        GameDebug.assertCondition(false, new StringBuffer().append("DrawAlphaGradientRect: direction parameter is not valid: ").append(direction).toString());
    }

    // longX is the length the color changes along; longY is the length across it, where every line
    // repeats.
    int longX = w;
    int longY = h;
    int shortX = 0;

    if (direction == 16
            || direction == 32) {
        longX = h;
        longY = w;
    }
    if (direction == 4
            || direction == 16) {
        int i  = color1;
        color1 = color2;
        color2 = i;
    }

    int rgbStrip[] = null;
    rgbStrip = PixelBufferPool.getIntPixelBuffer(rgbStrip);

    // Every line across the gradient is the same, so the buffer holds only stripWidth of them: as
    // many longX-pixel lines as fit, capped at longY.
    int stripWidth = longY < rgbStrip.length/longX ? longY : rgbStrip.length/longX;

    int a1 = (color1 >> 24) & 0XFF;
    int r1 = (color1 >> 16) & 0XFF;
    int g1 = (color1 >>  8) & 0XFF;
    int b1 = (color1 >>  0) & 0XFF;

    int a2 = (color2 >> 24) & 0XFF;
    int r2 = (color2 >> 16) & 0XFF;
    int g2 = (color2 >>  8) & 0XFF;
    int b2 = (color2 >>  0) & 0XFF;

    // Per-step channel changes are in 16.16 fixed point; alpha going from 0 to 255 over 256 steps
    // adds 65536, one whole unit, per step.
    int aInc = ((a2-a1) << 16)/(longX-1);
    int rInc = ((r2-r1) << 16)/(longX-1);
    int gInc = ((g2-g1) << 16)/(longX-1);
    int bInc = ((b2-b1) << 16)/(longX-1);

    int a = (a1) << 16;
    int r = (r1) << 16;
    int g = (g1) << 16;
    int b = (b1) << 16;

    // For 4 and 8 each color fills a column of stripWidth pixels in a w-wide buffer and n2 jumps
    // back to the top of the next column. For 16 and 32 each color fills stripWidth consecutive
    // pixels, one buffer row.
    int n1 = 1;
    int n2 = 0;
    if (direction == 4
            || direction == 8) {
        n1 = w;
        n2 = -w*stripWidth+1;
    }

    int i = 0;
    for (int step = 0; step < longX; step++) {
        for (int k = 0; k < stripWidth; k++) {
            // The current color is written before stepping, so the first line gets color1 exactly.
            rgbStrip[i] = color1;
            i += n1;
        }
        a += aInc;
        r += rInc;
        g += gInc;
        b += bInc;

        // Repacks the integer parts: bits 16 to 23 of each accumulator are shifted into the alpha,
        // red, green and blue bytes.
        color1 = ((a << 8) & 0XFF000000)
        | (r & 0XFF0000)
        | ((g >> 8) & 0X00FF00)
        | ((b >> 16) & 0X0000FF);
        i += n2;
    }
    if (direction == 4
            || direction == 8) {
        // The same buffer is drawn repeatedly down the rectangle, with the last band cut to the
        // rows left.
        while (longY > 0) {
            DrawUtil.drawRgb(GameLoopBase.currentGraphics,
                    rgbStrip,
                    0,
                    w,
                    x,
                    y,
                    w,
                    (stripWidth < longY ? stripWidth : longY),
                    true);
            y += stripWidth;
            longY -= stripWidth;
        }
    } else if (direction == 16
            || direction == 32) {
        // The same buffer is drawn repeatedly across the rectangle, with the last band cut to the
        // columns left.
        while (longY > 0) {
            DrawUtil.drawRgb(GameLoopBase.currentGraphics,
                    rgbStrip,
                    0,
                    stripWidth,
                    x,
                    y,
                    (stripWidth < longY ? stripWidth : longY),
                    h,
                    true);
            x += stripWidth;
            longY -= stripWidth;
        }
    }
}

/**
 * Maps each palette index byte to its ARGB entry; & 0xFF keeps bytes 128 to 255 positive, so byte
 * -1 reads palette[255]. The output comes from the pool seeded with dst and must hold
 * buffer.length entries.
 */
static final int[] applyPalette(byte buffer[], int palette[], int dst[]) {
    int out[];
    out = PixelBufferPool.getIntPixelBuffer(dst);

    if (out.length < buffer.length)
        GameDebug.assertCondition(false, new StringBuffer().append("PFX_GetPalIndexARGB error: temporal buffer is too small ").append(out.length).append(" . At least ").append(buffer.length).append(" is needed").toString());

    int i = buffer.length;
    while (--i >= 0) {
        out[i] = palette[buffer[i] & 0XFF];
    }
    return out;
}

/**
 * Returns false for 1 and true for 2, and keeps oldFlag for any other value.
 */
static final boolean mergeFlag(boolean oldFlag, int newFlag) {
    if (newFlag == 1) {
        return false;
    } else if (newFlag == 2) {
        return true;
    } else {
        return oldFlag;
    }
}

static final boolean isFirstPointerPressed() {
    return GameLoopBase.isPointerPressed(0);
}

/**
 * Reads slot 0 of parameter 16, with no fallback.
 */
static final int getSlotValueE() {
    return PixelEffects.getParam(16, 0);
}

static final boolean isFirstPointerHeldDown() {
    return GameLoopBase.isPointerHeldDown(0);
}

/**
 * Turns latched pointer event flags into states: pressed gives 1, released 2, dragged 3. Only one
 * flag is consumed per call, in that priority, so a press and a release latched together are
 * reported on consecutive calls; a release also clears any pending drag.
 */
static final void savePointerStates()
{
    if(Settings.useTouchScreen)
    {

        if(GameLoopBase.pointerPressed0)
        {
            setPointerState(1);
            GameLoopBase.pointerPressed0 = false;
        } else
            if(GameLoopBase.pointerReleased0)
            {
                setPointerState(2);
                GameLoopBase.pointerDragged0 = GameLoopBase.pointerReleased0 = false;
            } else
                if(GameLoopBase.pointerDragged0)
                {
                    setPointerState(3);
                    GameLoopBase.pointerDragged0 = false;
                }
        // These saved positions are what restorePointerStates later copies into pointerSpanC and
        // pointerSpanD.
        GameLoopBase.pointerStartX = GameLoopBase.pointerX0;
        GameLoopBase.pointerStartY = GameLoopBase.pointerY0;
        // Needs the arrays from initPointerArrays whenever more than one pointer is configured.
        if(Settings.numPointers > 1)
        {
            for(int i = 0; i < Settings.numPointers; i++)
            {
                if(GameLoopBase.pointerPressedArr[i])
                {
                    GameLoopBase.switchPointerState(i, 1);
                    GameLoopBase.pointerPressedArr[i] = false;
                } else
                    if(GameLoopBase.pointerReleasedArr[i])
                    {
                        GameLoopBase.switchPointerState(i, 2);
                        GameLoopBase.pointerDraggedArr[i] = GameLoopBase.pointerReleasedArr[i] = false;
                    } else
                        if(GameLoopBase.pointerDraggedArr[i])
                        {
                            GameLoopBase.switchPointerState(i, 3);
                            GameLoopBase.pointerDraggedArr[i] = false;
                        }
                GameLoopBase.pointerAuxA[i] = GameLoopBase.pointerXs[i];
                GameLoopBase.pointerAuxB[i] = GameLoopBase.pointerYs[i];
            }

        }
    }
}

/**
 * Only multi-pointer touch setups forward the position, as pointer 0, to pointerStateChanged;
 * otherwise the call does nothing.
 */
static void setPointerPosition(int x, int y)
{
    if(Settings.useTouchScreen && Settings.numPointers > 1)
    {
        GameLoopBase.pointerStateChanged(0, x, y);
    }
}

/**
 * Forwards pointer 0 to GameLoopBase.adjustPointerRotation.
 */
static final void adjustFirstPointerRotation() {
    GameLoopBase.adjustPointerRotation(0);
}

static final boolean isFirstPointerDown() {
    return GameLoopBase.isPointerDown(0);
}

/**
 * Set the current default pointer for the Pointer_* public API call
 * @param id pointer id
 */
protected static void setCurrentPointer(int id) {
    // The id is stored only in multi-pointer touch mode, and an id at or past numPointers is
    // reported through the debug assertion first.
    if (Settings.useTouchScreen && Settings.numPointers > 1) {
        if (id >= Settings.numPointers) GameDebug.assertCondition(false, "Pointer_SetCurrentPointer: pointer ID " + id + " out of range.  Change GLLibConfig.touchScreen_numPointers.");
        GameLoopBase.defaultPointerId = id;
    }
}
}
