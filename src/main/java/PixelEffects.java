/*
 * Applies per-pixel effects to ARGB int arrays: grayscale, alpha setting and gradients, stencil,
 * shine, scaling, rotation, scanline warping, and additive and multiplicative blending, along with
 * the parameter table and flags that drive them. init must run first, because it allocates the
 * GameLoopBase.effectParams slots for the effects enabled in Settings and sets up the full-screen
 * buffer; setParam, getParam and resetParams then work on those slots. Most process methods read
 * src and either write dst or draw straight through writePixelData, and several mark
 * GameLoopBase.effectInterpolate when their output carries new alpha. readPixelData reads pixels
 * from the custom effect image, the sprite scratch array or the full-screen image, in that order,
 * and the flags live in GameLoopBase.effectMask and effectCounter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelEffects
{
    /**
     * Allocates parameter slots only for effects enabled in Settings, and the other slots stay
     * null, which setParam rejects. With a full-screen buffer it creates a screen-sized image, or
     * reuses the existing buffer when double or shared buffering is on.
     */
    static final void init()
    {
        // Clears the active effect bits and resets the pointer fields; the two spans start as the
        // screen size and later become the size of the full-screen buffer.
        GameLoopBase.effectMask = 0;
        GameLoopBase.pointerLastX = 0;
        GameLoopBase.pointerRotX = GameLoopBase.pointerRotY = 0;
        GameLoopBase.pointerSpanA = GameLoopBase.getScreenWidth();
        GameLoopBase.pointerSpanB = GameLoopBase.getScreenHeight();
        // Eighteen slots, matching the bound setParam checks; init allocates nothing for slots 2,
        // 3 and 4.
        GameLoopBase.effectParams = new int[18][];

        if (Settings.useFullScreenEffectBlur)
        {
            // Each array length must cover the highest index that resetParams and the process
            // methods use for that slot; for example, shine reads entries 1 to 5 of its six.
            GameLoopBase.effectParams[0] = new int[5];
            resetParams(0);
        }

        if (Settings.useFullScreenEffectBlend)
        {
            GameLoopBase.effectParams[1] = new int[6];
            resetParams(1);
        }

        if (Settings.useSpriteEffectGrayscale)
        {
            GameLoopBase.effectParams[9] = new int[3];
            resetParams(9);
        }

        if (Settings.useSpriteEffectShine)
        {
            GameLoopBase.effectParams[10] = new int[6];
            resetParams(10);
        }

        if (Settings.useEffectGlow)
        {
            GameLoopBase.effectParams[11] = new int[20];
            resetParams(11);
        }

        if (Settings.useSpriteEffectBlend)
        {
            GameLoopBase.effectParams[12] = new int[2];
            resetParams(12);
        }

        if (Settings.useSpriteEffectScale)
        {
            GameLoopBase.effectParams[13] = new int[5];
            resetParams(13);
        }

        if (Settings.useSpriteEffectScaleAndGrayscale)
        {
            GameLoopBase.effectParams[17] = new int[6];
            resetParams(17);
        }

        if (Settings.useSpriteEffectRotate)
        {
            GameLoopBase.effectParams[16] = new int[1];
            resetParams(16);
        }

        if (Settings.useSpriteEffectStencil)
        {
            GameLoopBase.effectParams[14] = new int[1];
            resetParams(14);
        }

        if (Settings.useSpriteEffectPerspective)
        {
            GameLoopBase.effectParams[15] = new int[7];
            resetParams(15);
        }

        if (Settings.useSpriteEffectAdditive)
        {
            GameLoopBase.effectParams[5] = new int[1];
            resetParams(5);
        }

        if (Settings.useSpriteEffectMultiplicative)
        {
            GameLoopBase.effectParams[6] = new int[1];
            resetParams(6);
        }

        if (Settings.useSpriteEffectOverlay)
        {
            GameLoopBase.effectParams[7] = new int[2];
            resetParams(7);
        }

        if (Settings.useSpriteEffectColorDodge)
        {
            GameLoopBase.effectParams[8] = new int[2];
            resetParams(8);
        }

        if (GameLoopBase.hasFullScreenBuffer)
        {
            // Without double or shared buffering a private image is created here; otherwise the
            // buffer must already have been set in GameLoopBase before init runs.
            if (!Settings.useDoubleBuffer && !Settings.useSharedBuffer)
            {
                // With rotated coordinates the buffer is allocated with width and height
                // exchanged, so a 240 by 320 screen gets a 320 by 240 image.
                if (Settings.useRotatedCoordinates)
                {
                    int swap = GameLoopBase.pointerSpanA;
                    GameLoopBase.pointerSpanA = GameLoopBase.pointerSpanB;
                    GameLoopBase.pointerSpanB = swap;
                }

                GameLoopBase.fullScreenImage = Image.createImage(GameLoopBase.pointerSpanA, GameLoopBase.pointerSpanB);
                GameLoopBase.fullScreenGraphics = GameLoopBase.fullScreenImage.getGraphics();
            }
            else
            {
                // Both the existing image and its Graphics must be non-null for the shared buffer
                // to be used.
                if (GameLoopBase.existingBufferImage == null || GameLoopBase.existingBufferGraphics == null)
                    GameDebug.assertCondition(false, "PXF_Init failed to use existing Buffer!");

                GameLoopBase.fullScreenImage = GameLoopBase.existingBufferImage;
                GameLoopBase.fullScreenGraphics = GameLoopBase.existingBufferGraphics;
            }
        }

        // Clears the pending bits that enableEffectFlag sets, so right after init
        // hasPendingEffects depends only on effectFrame.
        GameLoopBase.effectCounter = 0;
        GameLoopBase.fullScreenEffectActive = true;
    }

    /**
     * Writes src colours into dst with a new alpha clamped to [0, 255], for length pixels counting
     * down, so src and dst may be the same array. multiplyAlpha scales each source alpha, and
     * hasTransparency keeps fully transparent pixels at 0; otherwise every pixel gets the alpha.
     * Marks GameLoopBase.effectInterpolate.
     */
    static final int[] setAlphaChannel(int[] src, int[] dst, int length, int alpha, boolean hasTransparency, boolean multiplyAlpha)
    {
        int index = length;
        // Out-of-range alpha is clamped first, so 300 becomes 255 and -5 becomes 0.
        int clampedAlpha = alpha < 0 ? 0 : alpha > 255 ? 255 : alpha;
        clampedAlpha &= 255;

        // The new alpha is the source alpha times alpha over 256, so 200 and 128 give 100; a fully
        // transparent pixel becomes 0 entirely, colour included.
        if (multiplyAlpha)
        {
            while (index > 0)
            {
                index--;
                int srcAlpha = src[index] >> 24 & 255;

                if (srcAlpha != 0)
                    dst[index] = src[index] & 16777215 | (srcAlpha * clampedAlpha >> 8 & 255) << 24;
                else
                    dst[index] = 0;
            }
        }
        else
        {
            // Only whether the source alpha is non-zero is tested, so a partial source alpha is
            // replaced rather than scaled.
            if (hasTransparency)
            {
                int alphaBits = clampedAlpha << 24;

                while (index > 0)
                {
                    index--;

                    if ((src[index] & -16777216) != 0)
                        dst[index] = src[index] & 16777215 | alphaBits;
                    else
                        dst[index] = 0;
                }
            }
            else
            {
                // Every pixel gets the alpha, so transparent pixels become visible with whatever
                // colour they stored.
                int alphaBits = clampedAlpha << 24;

                while (index > 0)
                {
                    index--;
                    dst[index] = src[index] & 16777215 | alphaBits;
                }
            }
        }

        // Set on every path, even when the alpha is 255.
        GameLoopBase.effectInterpolate = true;
        return dst;
    }

    /**
     * Passes false as the second argument to GameLoopBase.enableEffect; stopEffect mirrors this
     * with disableEffect.
     */
    static final void startEffect(int effect)
    {
        GameLoopBase.enableEffect(effect, false);
    }

    /**
     * Turns pixels gray by copying the red channel into green and blue, working from the end so
     * src and dst may be the same array. A negative alpha keeps each source alpha and uses
     * saturation: 0 or less gives full gray, 1 to 254 mixes, and 255 or more returns src itself.
     * An alpha of 0 or more ignores saturation and writes a new alpha, chosen by the flags in the
     * same way as setAlphaChannel.
     */
    static final int[] processGrayscale(int[] src, int[] dst, int length, int saturation, int alpha, boolean hasTransparency, boolean multiplyAlpha)
    {
        // This only logs; when both are set the alpha path below is taken and saturation is
        // ignored.
        if (alpha != -1 && saturation != 0)
            GameDebug.logLine("PFX_ProcessGrayscaleEffect: Saturation and Alpha Blend are both none-default! This is currently not supported! Please request it.");

        int index = length;

        if (alpha < 0)
        {
            if (saturation <= 0)
            {
                while (index != 0)
                {
                    index--;
                    int pixel = src[index];
                    // Red is used as the gray level, and alpha and red pass through unchanged,
                    // which gives the same result as toGrayscalePixel.
                    int gray = (pixel & 16711680) >> 16 & 255;
                    dst[index] = pixel & -65536 | gray << 8 | gray;
                }
            }
            else
            {
                // Green and blue move from the gray level toward their own value by saturation
                // over 256: red 100, green 200 and saturation 128 give green 100 + (100 * 128 >>
                // 8) = 150. At 255 or more, src is returned and dst is not written.
                if (saturation < 255)
                    while (index != 0)
                    {
                        index--;
                        int pixel = src[index];
                        int gray = (pixel & 16711680) >> 16 & 255;
                        dst[index] = pixel & -65536;
                        dst[index] |= (gray + ((((pixel & 65280) >> 8 & 255) - gray) * saturation >> 8) & 255) << 8;
                        dst[index] |= gray + (((pixel & 255) - gray) * saturation >> 8) & 255;
                    }
                else
                    dst = src;
            }
        }
        else
        {
            // Interpolation is marked for every non-negative alpha, whatever its value.
            GameLoopBase.effectInterpolate = true;

            if (multiplyAlpha)
            {
                while (index != 0)
                {
                    index--;
                    int gray = (src[index] & 16711680) >> 16 & 255;
                    // The source alpha is scaled by alpha over 256, so 255 and 128 give 127;
                    // transparent pixels stay at alpha 0 but get the gray colour.
                    dst[index] = ((src[index] >> 24 & 255) * alpha >> 8 & 255) << 24
                                 | gray << 16 | gray << 8 | gray;
                }
            }
            else
            {
                if (hasTransparency)
                {
                    // Here alpha is shifted into the top byte without clamping, unlike
                    // setAlphaChannel, so it is expected to be within 0 to 255.
                    int alphaBits = alpha << 24;

                    while (index != 0)
                    {
                        index--;
                        int pixel = src[index];

                        // magenta marks transparent pixels
                        if ((pixel & 16711935) != 16711935)
                        {
                            int gray = (pixel & 16711680) >> 16 & 255;
                            dst[index] = alphaBits | gray << 16 | gray << 8 | gray;
                        }
                        else
                            dst[index] = 0;
                    }
                }
                else
                {
                    int alphaBits = alpha << 24;

                    while (index != 0)
                    {
                        index--;
                        int gray = (src[index] & 16711680) >> 16 & 255;
                        dst[index] = alphaBits | gray << 16 | gray << 8 | gray;
                    }
                }
            }
        }

        return dst;
    }

    /**
     * Sets the alpha of each pixel that has non-zero alpha along a linear ramp from startAlpha to
     * endAlpha, leaving transparent pixels as they are. The buffers are runs of lines at each end
     * that are held at that end's alpha, given in pixels or, when negative, as a percentage of the
     * ramp dimension. The ramp is kept in 16.16 fixed point, and only its integer part reaches the
     * top byte of each pixel.
     */
    static final void applyAlphaGradient(int[] pixels, int width, int height, int direction, int startAlpha, int endAlpha, int startBuffer, int endBuffer)
    {
        if (0 > startAlpha || startAlpha > 255)
            GameDebug.assertCondition(false, (new StringBuffer()).append("PFX_ApplyAlphaGradient: startAlpha parameter is not [0,255], its ").append(startAlpha).toString());

        if (0 > endAlpha || endAlpha > 255)
            GameDebug.assertCondition(false, (new StringBuffer()).append("PFX_ApplyAlphaGradient: endAlpha parameter is not [0,255], its ").append(endAlpha).toString());

        // -100 is the lowest value allowed, which is 100 percent.
        if (startBuffer < -100)
            GameDebug.assertCondition(false, (new StringBuffer()).append("PFX_ApplyAlphaGradient: startBuffer parameter is invalid, its ").append(startBuffer).toString());

        if (endBuffer < -100)
            GameDebug.assertCondition(false, (new StringBuffer()).append("PFX_ApplyAlphaGradient: endBuffer parameter is invalid, its ").append(endBuffer).toString());

        if (pixels.length < width * height)
            GameDebug.assertCondition(false, "PFX_ApplyAlphaGradient: pix length is not large enough for the given W and H paramters!");

        // Directions 16 and 32 take the row branch and 4 and 8 the column branch; any other
        // direction changes no pixel.
        if (direction != 32 && direction != 16)
        {
            if (direction == 4 || direction == 8)
            {
                // negative buffers are percentages of the gradient dimension
                if (startBuffer < 0)
                    startBuffer = (startBuffer < 0 ? -startBuffer : startBuffer) * width / 100;

                if (endBuffer < 0)
                    endBuffer = (endBuffer < 0 ? -endBuffer : endBuffer) * width / 100;

                if (width < startBuffer + endBuffer)
                    GameDebug.assertCondition(false, "PFX_ApplyAlphaGradient: Error, buffers are larger than gradient dimension!");

                // The loop walks columns from the right, so direction 4 puts startAlpha on the
                // rightmost column; direction 8 swaps both alphas and both buffers so the original
                // startAlpha lands on the leftmost.
                if (direction == 8)
                {
                    int swap = startAlpha;
                    startAlpha = endAlpha;
                    endAlpha = swap;
                    swap = startBuffer;
                    startBuffer = endBuffer;
                    endBuffer = swap;
                }

                int alphaRange = endAlpha - startAlpha;
                // steps counts the alpha advances between the two buffers: width 10 with buffers 2
                // and 2 gives 7, so columns 9 and 8 keep startAlpha, columns 1 and 0 reach
                // endAlpha, and columns 7 to 2 climb in between.
                int steps = width - 1 - (0 > startBuffer - 1 ? 0 : startBuffer - 1) - (0 > endBuffer - 1 ? 0 : endBuffer - 1);
                int gradientEnd = width - startBuffer;
                // Width 5 ramping from 0 to 255 with no buffers gives a step of (255 << 16) / 4,
                // and from the right the columns get 0, 63, 127, 191 and 255; with steps 0 the
                // alpha stays at startAlpha.
                int alphaStep = steps == 0 ? 0 : (alphaRange << 16) / steps;
                int alphaFixed = startAlpha << 16;
                int alphaBits = alphaFixed << 8 & -16777216;
                int lastIndex = width * height;

                for (int column = width; column > 0; )
                {
                    column--;
                    lastIndex--;

                    // Walks one column from the bottom row to the top by subtracting the width.
                    for (int index = lastIndex; index >= 0; index -= width)
                    {
                        if ((pixels[index] & -16777216) != 0)
                            pixels[index] = alphaBits | pixels[index] & 16777215;
                    }

                    // Alpha advances only for columns from width - startBuffer down to endBuffer,
                    // which holds both buffer runs constant.
                    if (column >= endBuffer && column <= gradientEnd)
                    {
                        alphaFixed += alphaStep;
                        alphaBits = alphaFixed << 8 & -16777216;
                    }
                }
            }
        }
        else
        {
            if (startBuffer < 0)
                startBuffer = (startBuffer < 0 ? -startBuffer : startBuffer) * height / 100;

            if (endBuffer < 0)
                endBuffer = (endBuffer < 0 ? -endBuffer : endBuffer) * height / 100;

            if (height < startBuffer + endBuffer)
                GameDebug.assertCondition(false, "PFX_ApplyAlphaGradient: Error, buffers are larger than gradient dimension!");

            // The rows follow the same scheme: index runs backward from the last pixel, so
            // direction 16 puts startAlpha on the bottom row and direction 32 swaps the ends so
            // the original startAlpha reaches the top row.
            if (direction == 32)
            {
                int swap = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swap;
                swap = startBuffer;
                startBuffer = endBuffer;
                endBuffer = swap;
            }

            int alphaRange = endAlpha - startAlpha;
            int steps = height - 1 - (0 > startBuffer - 1 ? 0 : startBuffer - 1) - (0 > endBuffer - 1 ? 0 : endBuffer - 1);
            int gradientEnd = height - startBuffer;
            int alphaStep = steps == 0 ? 0 : (alphaRange << 16) / steps;
            int alphaFixed = startAlpha << 16;
            int alphaBits = alphaFixed << 8 & -16777216;
            int index = width * height;

            // Rows are processed from the bottom; each row is fully written before its alpha
            // advances.
            for (int row = height; row > 0; )
            {
                row--;

                for (int column = width; column > 0; )
                {
                    column--;
                    index--;

                    if ((pixels[index] & -16777216) != 0)
                        pixels[index] = alphaBits | pixels[index] & 16777215;
                }

                if (row >= endBuffer && row <= gradientEnd)
                {
                    alphaFixed += alphaStep;
                    alphaBits = alphaFixed << 8 & -16777216;
                }
            }
        }
    }

    /**
     * Copies a width by height block at x, y into dest at offset, with stride scanLength, from the
     * first source available: the custom image set by setCustomBuffer, then Sprite's scratch pixel
     * array, then the full-screen image created by init. When none of these exists it only logs,
     * and dest is left as it was.
     */
    static final void readPixelData(int[] dest, int offset, int scanLength, int x, int y, int width, int height)
    {
        if (dest == null)
            GameDebug.assertCondition(false, "Error in PFX_ReadPixelData: destination buffer is null!");

        if (Settings.pfxUseBlendToCustomBuffer && GameLoopBase.effectImage != null)
            DrawUtil.getImageRgb(GameLoopBase.effectImage, dest, offset, scanLength, x, y, width, height);
        else if (Settings.allowPixelArrayGraphics && Sprite.scratchBuffer != null)
            ClipCheck.readPixelArray(Sprite.scratchBuffer, Sprite.screenWidth, Sprite.screenHeight, dest, offset, scanLength, x, y, width, height);
        else if (GameLoopBase.hasFullScreenBuffer)
            DrawUtil.getImageRgb(GameLoopBase.fullScreenImage, dest, offset, scanLength, x, y, width, height);
        else
            GameDebug.logLine("PFX_ReadPixelData: In MIDP2 you must enable pfx_useScreenBuffer to have this work! Or use a custom graphics (sprite_allowPixelArrayGraphics)");
    }

    /**
     * Applies the default grayscale path to one pixel: red is copied into green and blue, while
     * alpha and red are kept, so 0xFF804020 becomes 0xFF808080.
     */
    static final int toGrayscalePixel(int color)
    {
        int gray = (color & 16711680) >> 16 & 255;
        return color & -65536 | gray << 8 | gray;
    }

    /**
     * Tests bit flag of effectMask; bits set by enableEffectFlag go into effectCounter and are not
     * seen here.
     */
    static final boolean isFlagSet(int flag)
    {
        return (GameLoopBase.effectMask & 1 << flag) != 0;
    }

    /**
     * Unlike setParam this does no checks: a slot that init did not allocate throws
     * NullPointerException, and an index past the slot's length throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int getParam(int effect, int index)
    {
        return GameLoopBase.effectParams[effect][index];
    }

    /**
     * Adds each source channel to the destination channel, saturating at the channel maximum, and
     * writes the result with the given alpha. Each pass of the outer loop handles one row, reading
     * count + 1 source pixels from rowOffset + offset in steps of srcStep, while dst is written
     * contiguously with no gap between rows. row only counts passes, so end must be reachable from
     * start in whole steps of step.
     */
    static final void blendAdditive(int[] src, int rowOffset, int offset, int srcScan, int[] dst, int start, int step, int end, int count, int srcStep, int alpha)
    {
        int dstIndex = 0;
        int alphaBits = (alpha & 255) << 24;

        for (int row = start; row != end; row += step)
        {
            int srcIndex = rowOffset + offset;

            for (int column = count; column >= 0; column--)
            {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                // Channels stay in their bit positions rather than being shifted down, and each
                // sum is clamped to its own mask before they are combined, so no carry spills into
                // the next channel; red 0xC00000 plus 0x800000 gives 0x1400000, which is clamped
                // to 0xFF0000.
                int srcRed = srcPixel & 16711680;
                int srcGreen = srcPixel & 65280;
                int srcBlue = srcPixel & 255;
                int dstRed = dstPixel & 16711680;
                int dstGreen = dstPixel & 65280;
                int dstBlue = dstPixel & 255;
                int red = srcRed + dstRed;

                if (red > 16711680)
                    red = 16711680;

                int green = srcGreen + dstGreen;

                if (green > 65280)
                    green = 65280;

                int blue = srcBlue + dstBlue;

                if (blue > 255)
                    blue = 255;

                // The destination's own alpha is discarded and replaced by the fixed alpha.
                dst[dstIndex] = alphaBits | red | green | blue;
                srcIndex += srcStep;
                dstIndex++;
            }

            // The source advances one scan line per row, independent of how far srcStep moved
            // within the row.
            rowOffset += srcScan;
        }
    }

    /**
     * The mask covers bits 5 to 10 and 12 to 17 of GameLoopBase.effectMask; clearActiveFlags clears the
     * same bits.
     */
    static final int hasPendingEffectsFlags()
    {
        return GameLoopBase.effectMask & 260064;
    }

    /**
     * Draws src at x, y, then builds in dst an overlay of the shine colour. Its alpha peaks at the
     * shine centre and falls linearly to the edges, and only over pixels with non-zero alpha. Slot
     * 10 supplies [1] position, [2] width, [3] colour, [4] non-zero to centre on a screen x, and
     * [5] intensity bits. Returns null when the shine effect is disabled in Settings.
     */
    static final int[] processShine(Graphics graphics, int[] src, int[] dst, int x, int y, int width, int height,
                                    int flags, boolean multiplyAlpha)
    {
        if (Settings.useSpriteEffectShine)
        {
            int shineX = GameLoopBase.effectParams[10][1];
            int shineWidth = GameLoopBase.effectParams[10][2];
            int shineColor = GameLoopBase.effectParams[10][3] & 16777215;
            int shift = GameLoopBase.effectParams[10][5];
            // With the default shift of 8 the peak is 255; the intensity is masked to one byte
            // when it is stored.
            int maxIntensity = (1 << shift) - 1;
            int index = 0;

            // With x 100, position 130 and width 40, the local left edge is 130 - 100 - 20 = 10,
            // so the band covers columns 11 to 49 around column 30.
            if (GameLoopBase.effectParams[10][4] != 0)
                shineX = shineX - x - (shineWidth >> 1);

            // src is drawn first with alpha processing; dst receives only the overlay, and this
            // method does not draw it.
            writePixelData(graphics, src, 0, width, x, y, width, height, true);

            if (!multiplyAlpha)
            {
                for (int row = 0; row < height; row++)
                {
                    for (int column = 0; column < width; column++)
                    {
                        int intensity = 0;

                        // Intensity falls by 2 to the power of shift over half the width: with
                        // width 40 and shift 8, distance 0 gives 255, distance 10 gives 255 - 2559
                        // / 20 = 128, and distance 19 gives 12. The band test is strict at both
                        // ends, so a width below 2 selects no column and the division by half the
                        // width is never reached.
                        if (column > shineX && column < shineX + shineWidth && (src[index] & -16777216) != 0)
                            intensity = maxIntensity - (((column - (shineX + (shineWidth >> 1)) < 0 ? -(column - (shineX + (shineWidth >> 1)))
                                                         : column - (shineX + (shineWidth >> 1))) << shift) - 1) / (shineWidth >> 1);

                        dst[index] = (intensity & 255) << 24 | shineColor;
                        index++;
                    }
                }
            }
            else
            {
                for (int row = 0; row < height; row++)
                {
                    for (int column = 0; column < width; column++)
                    {
                        int intensity = 0;

                        // Here the -1 is left out and the intensity is scaled by source alpha over
                        // 256, so a fully opaque pixel at the centre gets 255 * 255 >> 8 = 254.
                        if (column > shineX && column < shineX + shineWidth && (src[index] & -16777216) != 0)
                            intensity = maxIntensity - ((column - (shineX + (shineWidth >> 1)) < 0 ? -(column - (shineX + (shineWidth >> 1)))
                                                        : column - (shineX + (shineWidth >> 1))) << shift) / (shineWidth >> 1);

                        dst[index] = ((src[index] >> 24 & 255) * intensity >> 8 & 255) << 24 | shineColor;
                        index++;
                    }
                }
            }

            // Interpolation is marked on both paths, because the overlay always has varying alpha.
            GameLoopBase.effectInterpolate = true;
            return dst;
        }
        else
        {
            GameDebug.logLine("PFX_ProcessShineEffect: Shine Effect is not enabled, you must set pfx_useSpriteEffectShine to TRUE!");
            return null;
        }
    }

    /**
     * Checks the effect range and that init allocated the slot; index is not checked, so it must
     * be below the slot length that init chose.
     */
    static final void setParam(int effect, int index, int value)
    {
        if (effect < 0 || effect >= 18)
            GameDebug.assertCondition(false, (new StringBuffer()).append("PFX_SetParam: Invalid effect ID: ").append(effect).toString());

        if (GameLoopBase.effectParams == null)
            GameDebug.assertCondition(false, "PFX_SetParam: Parameters are null, did you call PFX_Init?");

        if (GameLoopBase.effectParams[effect] == null)
            GameDebug.assertCondition(false, "PFX_SetParam: Parameters for this effect are null, did you call PFX_Init? Did you enable this effect in GLLibConfig?");

        GameLoopBase.effectParams[effect][index] = value;
    }

    /**
     * Scales src by scaleX and scaleY percent, clips the result to the graphics clip and draws it
     * in row chunks that fit into dst. Flag bit 0 mirrors by sampling direction, and any other
     * bits go through Sprite.copyIntRegion first. Returns dst only when draw is false, and null
     * when nothing is visible or dst cannot hold one row.
     */
    static final int[] processScaling(Graphics graphics, int[] src, int[] dst, int x, int y, int srcWidth, int srcHeight, int scaleX,
                                      int scaleY, int alpha, boolean hasTransparency, boolean multiplyAlpha, int flags, boolean draw)
    {
        if (src == null)
            GameDebug.assertCondition(false, "PFX_ProcessScaling: src cannot be null!");

        int srcLength = src.length;
        int dstIndex = 0;

        if (srcWidth < 0)
            GameDebug.assertCondition(false, "PFX_ProcessScaling: The module source width is negative!");

        if (srcHeight < 0)
            GameDebug.assertCondition(false, "PFX_ProcessScaling: The module source height is negative!");

        if (scaleX < 0)
            GameDebug.assertCondition(false, "PFX_ProcessScaling: The scale X is negative!");

        if (scaleY < 0)
            GameDebug.assertCondition(false, "PFX_ProcessScaling: The scale Y is negative!");

        // Bit 0 normally stays as a mirror applied while sampling, and the other bits become a
        // transform; when bit 2 is set, all bits, bit 0 included, go to the transform and no
        // sampling mirror remains.
        int transform = flags & -2;

        if ((flags & 4) != 0)
        {
            transform = flags;
            flags = 0;
        }

        if (transform != 0)
        {
            if ((transform & 4) != 0)
            {
                // Bit 2 swaps the source dimensions, and the swapped pair is also stored in
                // GameLoopBase.
                GameLoopBase.effectSrcWidth = srcHeight;
                GameLoopBase.effectSrcHeight = srcWidth;
                srcWidth = GameLoopBase.effectSrcWidth;
                srcHeight = GameLoopBase.effectSrcHeight;
            }

            // The transformed copy replaces src, and a buffer from Sprite.allocIntBuffer replaces
            // the caller's dst, so with draw false the array returned may not be the one passed
            // in.
            src = Sprite.copyIntRegion(src, srcWidth, srcHeight, transform);
            dst = Sprite.allocIntBuffer(src, srcWidth, srcHeight);
        }

        // The size is rounded up, so any remainder adds a pixel: width 10 at 35 percent gives 350
        // / 100 = 3 plus 1, which is 4. A zero scale gives a zero size, and the method returns
        // null.
        int scaledWidth = srcWidth * scaleX / 100 + (srcWidth * scaleX % 100 != 0 ? 1 : 0);
        int scaledHeight = srcHeight * scaleY / 100 + (srcHeight * scaleY % 100 != 0 ? 1 : 0);
        // These are stored before clipping, so they report the full scaled size even when only
        // part of the image is drawn.
        GameLoopBase.effectOutWidth = scaledWidth;
        GameLoopBase.effectOutHeight = scaledHeight;

        if (scaledWidth > 0 && scaledHeight > 0)
        {
            // This is the number of source pixels per output pixel, in fixed point: 10 scaled to 4
            // gives 2.5, so the output columns sample source columns 0, 2, 5 and 7.
            int stepX = (srcWidth << Settings.fixedPointShift) / scaledWidth;
            int stepY = (srcHeight << Settings.fixedPointShift) / scaledHeight;
            int clipX = GameLoopBase.getClipXOriented(graphics, false);
            int clipY = GameLoopBase.getClipYOriented(graphics, false);
            int clipWidth = GameLoopBase.getClipWidthOriented(graphics, false);
            int clipHeight = GameLoopBase.getClipHeightOriented(graphics, false);
            int fullWidth = scaledWidth;
            int startColumn = 0;
            int endColumn = scaledWidth;
            int startRow = 0;
            int endRow = scaledHeight;

            // Clipping narrows the drawn rectangle and records how many scaled columns and rows
            // are skipped at the left and top, which the sampling start points use; fullWidth
            // keeps the unclipped width for the mirror case.
            if (x < clipX)
            {
                scaledWidth -= clipX - x;

                if (scaledWidth <= 0)
                    return null;

                startColumn = clipX - x;
                x = clipX;
            }

            if (y < clipY)
            {
                scaledHeight -= clipY - y;

                if (scaledHeight <= 0)
                    return null;

                startRow = clipY - y;
                y = clipY;
            }

            if (x + scaledWidth > clipX + clipWidth)
            {
                scaledWidth = clipX + clipWidth - x;

                if (scaledWidth <= 0)
                    return null;

                endColumn = startColumn + scaledWidth;
            }

            if (y + scaledHeight > clipY + clipHeight)
            {
                scaledHeight = clipY + clipHeight - y;

                if (scaledHeight <= 0)
                    return null;

                endRow = startRow + scaledHeight;
            }

            // the output is produced in chunks of rows that fit into the destination buffer
            int rowsPerChunk = dst.length / scaledWidth;

            // dst must hold at least one clipped row, otherwise nothing is drawn.
            if (rowsPerChunk <= 0)
            {
                GameDebug.logLine((new StringBuffer()).append("PFX_ProcessScaling Warning: Scale size is too big for the current buffer size: ").append(dst.length).append(" / ").append(scaledWidth).append(". Effect is not performed").toString());
                return null;
            }

            int rowsLeft = rowsPerChunk;
            int drawY = y;

            // A negative alpha copies pixels unchanged, alpha included, and builds each chunk from
            // its last pixel backwards.
            if (alpha < 0)
            {
                int chunkSize = rowsPerChunk * scaledWidth;
                int srcStartX;
                int srcStepX;

                // Writing runs right to left, so starting at the left end of the visible source
                // span and stepping forward gives the mirrored image, while starting at the right
                // end and stepping back gives the normal one.
                if ((flags & 1) != 0)
                {
                    srcStartX = (fullWidth - endColumn) * stepX;
                    srcStepX = stepX;
                }
                else
                {
                    srcStartX = (endColumn - 1) * stepX;
                    srcStepX = -stepX;
                }

                // The first chunk filled is the bottom remainder: 10 rows at 4 per chunk give 2
                // rows drawn at y + 8, then 4 at y + 4 and 4 at y, so every later chunk is full
                // and is drawn inside the loop.
                int chunkRows = scaledHeight - scaledHeight / rowsPerChunk * rowsPerChunk;

                if (chunkRows == 0)
                    chunkRows = rowsPerChunk;

                int drawRows = chunkRows;
                int writeIndex = chunkRows * scaledWidth;
                int chunkY = y + scaledHeight - chunkRows;
                int row = scaledHeight;
                // Starts one row past the last visible source row and steps back before each use.
                int srcY = (row + startRow) * stepY;

                // filled from the bottom up, so the last partial chunk is drawn first
                while (--row >= 0)
                {
                    srcY -= stepY;
                    // Row and column are combined into one fixed-point position, so a single shift
                    // gives the source index.
                    int srcPos = ((srcY >> Settings.fixedPointShift) * srcWidth << Settings.fixedPointShift) + srcStartX;
                    int column = endColumn;

                    while (--column >= startColumn)
                    {
                        if (srcPos >> Settings.fixedPointShift >= srcLength)
                            GameDebug.assertCondition(false, "PFX_ProcessScaling: Source image position it's outside image range!");

                        writeIndex--;
                        dst[writeIndex] = src[srcPos >> Settings.fixedPointShift];
                        srcPos += srcStepX;
                    }

                    chunkRows--;

                    if (chunkRows == 0)
                    {
                        // Only this path passes hasTransparency on to the draw; the paths below
                        // always draw with alpha processing.
                        if (draw)
                            writePixelData(graphics, dst, 0, scaledWidth, x, chunkY, scaledWidth, drawRows, hasTransparency);

                        drawRows = rowsPerChunk;
                        chunkY -= rowsPerChunk;
                        chunkRows = rowsPerChunk;
                        writeIndex = chunkSize;
                    }
                }
            }
            else
            {
                int srcStartX;
                int srcStepX;

                // Here writing runs left to right, so the mirrored case starts at the far end of
                // the visible span and steps back.
                if ((flags & 1) != 0)
                {
                    srcStartX = (fullWidth - startColumn - 1) * stepX;
                    srcStepX = -stepX;
                }
                else
                {
                    srcStartX = startColumn * stepX;
                    srcStepX = stepX;
                }

                boolean transparent;

                if (!multiplyAlpha && !hasTransparency)
                {
                    transparent = true;
                    // The new alpha replaces every source alpha, transparent pixels included.
                    int alphaBits = (alpha & 255) << 24;
                    int srcY = startRow * stepY;

                    for (int row = 0; row < scaledHeight; row++)
                    {
                        int rowStart = (srcY >> Settings.fixedPointShift) * srcWidth;
                        int srcPos = srcStartX;

                        for (int column = 0; column < scaledWidth; column++)
                        {
                            int srcIndex = rowStart + (srcPos >> Settings.fixedPointShift);
                            dst[dstIndex++] = alphaBits | src[srcIndex] & 16777215;
                            srcPos += srcStepX;
                        }

                        rowsLeft--;

                        if (rowsLeft == 0)
                        {
                            if (draw)
                                writePixelData(graphics, dst, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, transparent);

                            drawY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            dstIndex = 0;
                        }

                        srcY += stepY;
                    }
                }
                else if (!multiplyAlpha && hasTransparency)
                {
                    // Pixels that are magenta or black, whatever their alpha, become fully
                    // transparent, and all others get the new alpha.
                    transparent = true;
                    int alphaBits = (alpha & 255) << 24;
                    int srcY = startRow * stepY;

                    for (int row = 0; row < scaledHeight; row++)
                    {
                        int rowStart = (srcY >> Settings.fixedPointShift) * srcWidth;
                        int srcPos = srcStartX;

                        for (int column = 0; column < scaledWidth; column++)
                        {
                            int color = src[rowStart + (srcPos >> Settings.fixedPointShift)] & 16777215;

                            // magenta and black are treated as transparent
                            if (color != 16711935 && color != 0)
                                dst[dstIndex++] = alphaBits | color;
                            else
                                dst[dstIndex++] = 0;

                            srcPos += srcStepX;
                        }

                        rowsLeft--;

                        if (rowsLeft == 0)
                        {
                            if (draw)
                                writePixelData(graphics, dst, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, transparent);

                            drawY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            dstIndex = 0;
                        }

                        srcY += stepY;
                    }
                }
                else
                {
                    // The remaining case scales each source alpha by alpha over 256, so 255 and
                    // 128 give 127.
                    transparent = true;
                    int srcY = startRow * stepY;

                    for (int row = 0; row < scaledHeight; row++)
                    {
                        int rowStart = (srcY >> Settings.fixedPointShift) * srcWidth;
                        int srcPos = srcStartX;

                        for (int column = 0; column < scaledWidth; column++)
                        {
                            int srcIndex = rowStart + (srcPos >> Settings.fixedPointShift);
                            int alphaBits = ((src[srcIndex] >> 24 & 255) * alpha >> 8 & 255 & 255) << 24;
                            dst[dstIndex++] = alphaBits | src[srcIndex] & 16777215;
                            srcPos += srcStepX;
                        }

                        rowsLeft--;

                        if (rowsLeft == 0)
                        {
                            if (draw)
                                writePixelData(graphics, dst, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, transparent);

                            drawY += rowsPerChunk;
                            rowsLeft = rowsPerChunk;
                            dstIndex = 0;
                        }

                        srcY += stepY;
                    }
                }

                // Draws the final partial chunk; 10 rows at 4 per chunk leave 2 rows to draw at
                // drawY.
                if (draw && rowsLeft != rowsPerChunk)
                    writePixelData(graphics, dst, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk - rowsLeft, transparent);
            }

            // With draw false, dst holds only the last chunk built, which is the whole image only
            // when the image fit in one chunk.
            return draw ? null : dst;
        }
        else
            return null;
    }

    /**
     * Sets bits in GameLoopBase.effectCounter, not effectMask, so isFlagSet does not see them while
     * hasPendingEffects does.
     */
    static final void enableEffectFlag(int flag)
    {
        GameLoopBase.effectCounter |= 1 << flag;
    }

    static final void clearActiveFlags()
    {
        GameLoopBase.effectMask &= ~260064;
    }

    /**
     * Rotates src by angle into dst, sized by GameLoopBase.computeRotationVector through
     * Sprite.frameRectScratch, so dst must hold outWidth * outHeight pixels. Output pixels that map
     * outside the source are 0, so the corners come out fully transparent.
     */
    static final int[] processRotating(Graphics graphics, int[] src, int[] dst, int x, int y, int srcWidth, int srcHeight, int angle,
                                       int flags, boolean draw)
    {
        if (src == null)
            GameDebug.assertCondition(false, "PFX_ProcessRotating: src cannot be null!");

        if (srcWidth < 0)
            GameDebug.assertCondition(false, "PFX_ProcessRotating: The module source width is negative!");

        if (srcHeight < 0)
            GameDebug.assertCondition(false, "PFX_ProcessRotating: The module source height is negative!");

        // Bit 2 is turned into an extra 90 degrees of angle through GameDebug's angle table
        // instead of a pixel copy.
        if ((flags & 4) != 0)
        {
            flags &= -5;
            angle = GameDebug.fixedAdd(angle, GameDebug.degreeToTableIndex(90));
        }

        // Remaining bits go through Sprite.copyIntRegion, and dst is replaced by a buffer from
        // Sprite.allocIntBuffer.
        if (flags != 0)
        {
            src = Sprite.copyIntRegion(src, srcWidth, srcHeight, flags);
            dst = Sprite.allocIntBuffer(src, srcWidth, srcHeight);
        }

        // The two table values form the rotation pair: each output row moves the sample by
        // (rotCos, rotSin), and each output column moves the row start by (rotSin, rotCos).
        int rotCos = GameDebug.sine(angle);
        int rotSin = GameDebug.lookupCosine(angle);
        GameLoopBase.computeRotationVector(rotCos, rotSin, srcWidth, srcHeight, Sprite.frameRectScratch);
        int outWidth = Sprite.frameRectScratch[0];
        int outHeight = Sprite.frameRectScratch[1];
        int halfWidth = outWidth >> 1;
        int halfHeight = outHeight >> 1;
        // padX and padY are half the growth of the output over the source, so centerX and centerY
        // land near the source centre: an output 10 wide from a source 6 wide gives half 5, pad 2
        // and centre 3.
        int padX = outWidth - srcWidth >> 1;
        int padY = outHeight - srcHeight >> 1;
        int rowCos = halfHeight * rotCos;
        int rowSin = -halfHeight * rotSin;
        int columnCos = halfWidth * rotCos;
        int columnSin = halfWidth * rotSin;
        int centerX = halfWidth - padX;
        int centerY = halfHeight - padY;
        // Sampling starts at the top-left output corner measured from the centre, and coordinates
        // stay in fixed point until fromFixedPoint.
        int startU = -columnSin;
        int startV = -columnCos;

        // Traversal is by column: dstIndex starts at the column and moves down by outWidth for
        // each row.
        for (int column = 0; column < outWidth; column++)
        {
            int sampleU = startU - rowCos;
            int sampleV = rowSin - startV;
            int dstIndex = column;

            for (int row = 0; row < outHeight; row++)
            {
                int srcX = centerX + GameLoopBase.fromFixedPoint(sampleU);
                int srcY = centerY + GameLoopBase.fromFixedPoint(sampleV);
                sampleU += rotCos;
                sampleV += rotSin;

                if (srcX >= 0 && srcY >= 0 && srcX < srcWidth && srcY < srcHeight)
                    dst[dstIndex] = src[srcY * srcWidth + srcX];
                else
                    dst[dstIndex] = 0;

                dstIndex += outWidth;
            }

            startU += rotSin;
            startV += rotCos;
        }

        GameLoopBase.effectOutWidth = outWidth;
        GameLoopBase.effectOutHeight = outHeight;

        // Drawn with alpha processing so that the zeroed corners stay transparent.
        if (draw)
            writePixelData(graphics, dst, 0, outWidth, x, y, outWidth, outHeight, true);

        return draw ? null : dst;
    }

    /**
     * True while effectFrame is non-zero or any bit set by enableEffectFlag remains; init resets
     * only effectCounter.
     */
    static final boolean hasPendingEffects()
    {
        return GameLoopBase.effectFrame != 0 || GameLoopBase.effectCounter != 0;
    }

    /**
     * Walks rows and pixels the same way as blendAdditive, but each channel becomes dst + src *
     * dst / 64, clamped at 255, with channels shifted down to 0 to 255 first. A source channel of
     * 0 leaves the destination unchanged and 64 doubles it, so 64 and 100 give (6400 >> 6) + 100 =
     * 200.
     */
    static final void blendMultiply(int[] src, int rowOffset, int offset, int srcScan, int[] dst, int start, int step, int end, int count, int srcStep, int alpha)
    {
        int dstIndex = 0;
        int alphaBits = (alpha & 255) << 24;

        for (int row = start; row != end; row += step)
        {
            int srcIndex = rowOffset + offset;

            for (int column = count; column >= 0; column--)
            {
                int srcPixel = src[srcIndex];
                int dstPixel = dst[dstIndex];
                int srcRed = (srcPixel & 16711680) >> 16;
                int srcGreen = (srcPixel & 65280) >> 8;
                int srcBlue = srcPixel & 255;
                int dstRed = (dstPixel & 16711680) >> 16;
                int dstGreen = (dstPixel & 65280) >> 8;
                int dstBlue = dstPixel & 255;
                int red = (srcRed * dstRed >> 6) + dstRed;

                if (red > 255)
                    red = 255;

                int green = (srcGreen * dstGreen >> 6) + dstGreen;

                if (green > 255)
                    green = 255;

                int blue = (srcBlue * dstBlue >> 6) + dstBlue;

                if (blue > 255)
                    blue = 255;

                dst[dstIndex] = alphaBits | red << 16 | green << 8 | blue;
                srcIndex += srcStep;
                dstIndex++;
            }

            rowOffset += srcScan;
        }
    }

    /**
     * The image is stored only when pfxUseBlendToCustomBuffer is on, and readPixelData then reads
     * from it before any other source; storing null makes readPixelData fall back to the other
     * sources.
     */
    static final void setCustomBuffer(Image image)
    {
        if (!Settings.pfxUseBlendToCustomBuffer)
            GameDebug.assertCondition(false, "PFX_SetCustomBuffer: You need to enable pfx_useBlendToCustomBuffer to use this functionality");

        if (Settings.pfxUseBlendToCustomBuffer)
            GameLoopBase.effectImage = image;
    }

    /**
     * Clears a bit set by enableEffectFlag; hasPendingEffects turns false once every such bit is
     * clear and effectFrame is 0.
     */
    static final void disableEffectFlag(int flag)
    {
        GameLoopBase.effectCounter &= ~(1 << flag);
    }

    /**
     * Stretches one source column per destination line over the vertical span between top and
     * bottom, and clears the rest of that line between minY and maxY. It returns the advanced
     * source position so the caller can continue on the next batch of lines. Positions, edges and
     * their steps are fixed point with Settings.fixedPointShift fraction bits.
     */
    static int applyScanlineWarp(int[] dst, int[] src, int dstWidth, int dstHeight, int srcWidth, int srcHeight, int srcPos, int startLine, int endLine, int minY,
                                 int maxY, int topFixed, int bottomFixed, int srcStep, int topStep, int bottomStep)
    {
        // srcIndex is a source column, and moving down one source row adds srcWidth to it.
        int srcIndex = srcPos >> Settings.fixedPointShift;
        int dstIndex = 0;
        int top = GameLoopBase.fromFixedPoint(topFixed);
        int bottom = GameLoopBase.fromFixedPoint(bottomFixed);

        for (int line = startLine; line < endLine; line++)
        {
            // Lines whose span lies wholly outside minY to maxY are skipped and keep whatever dst
            // already held.
            if (bottom >= minY && top < maxY)
            {
                // clear the parts of the line outside the warped span
                if (Settings.useRotatedCoordinates)
                {
                    // In rotated mode each line is a contiguous run of dstHeight entries filled
                    // from its end backwards, so the first maxY - bottom entries and the last top
                    // - minY entries are cleared, and dstIndex ends on the last entry still to be
                    // drawn.
                    int lineStart = (line - startLine) * dstHeight;
                    int index = lineStart;

                    for (int count = maxY - bottom - 1; count >= 0; count--)
                        dst[index++] = 0;

                    dstIndex = lineStart + dstHeight;

                    for (int count = top - minY - 1; count >= 0; count--)
                    {
                        dstIndex--;
                        dst[dstIndex] = 0;
                    }

                    dstIndex--;
                }
                else
                {
                    // Without rotation each line is a column of a dstWidth-wide buffer: top - minY
                    // rows are cleared from row 0 downward, and maxY - bottom rows from row
                    // dstHeight - 1 upward.
                    int index = line - startLine;

                    for (int count = top - minY - 1; count >= 0; count--)
                    {
                        dst[index] = 0;
                        index += dstWidth;
                    }

                    int endIndex = (dstHeight - 1) * dstWidth + line - startLine;

                    for (int count = maxY - bottom - 1; count >= 0; count--)
                    {
                        dst[endIndex] = 0;
                        endIndex -= dstWidth;
                    }
                }

                if (top < bottom)
                {
                    if (!Settings.useRotatedCoordinates)
                        dstIndex = line - startLine;

                    int fraction = 0;
                    int lastRow = 0;
                    // This is the number of source rows per output pixel, in fixed point:
                    // srcHeight 32 over a span of 64 gives half a row, so each source pixel is
                    // written twice.
                    int step = GameLoopBase.toFixedPoint(srcHeight) / (bottom - top);

                    // A span that starts above minY skips its hidden part by advancing fraction,
                    // while a span that starts below minY offsets the write position instead; in
                    // rotated mode that offset already came from the clearing step.
                    if (top < minY)
                    {
                        fraction += step * (minY - top);
                        top = minY;
                    }
                    else if (!Settings.useRotatedCoordinates)
                        dstIndex += dstWidth * (top - minY);

                    if (bottom > maxY)
                        bottom = maxY;

                    int pixel;

                    // In rotated mode the source is stored transposed, so column c and row r are
                    // read from c * srcHeight + srcHeight - 1 - r.
                    if (Settings.useRotatedCoordinates)
                    {
                        int rowIndex = srcIndex / srcWidth;
                        pixel = src[(srcIndex - rowIndex * srcWidth) * srcHeight + (srcHeight - 1 - rowIndex)];
                    }
                    else
                        pixel = src[srcIndex];

                    for (; top < bottom; top++)
                    {
                        int row = fraction >> Settings.fixedPointShift;

                        // A source pixel is read again only when the source row changes, which
                        // saves lookups when stretching.
                        if (lastRow != row)
                        {
                            srcIndex += (row - lastRow) * srcWidth;

                            if (Settings.useRotatedCoordinates)
                            {
                                int rowIndex = srcIndex / srcWidth;
                                pixel = src[(srcIndex - rowIndex * srcWidth) * srcHeight + (srcHeight - 1 - rowIndex)];
                            }
                            else
                                pixel = src[srcIndex];

                            lastRow = row;
                        }

                        dst[dstIndex] = pixel;

                        if (Settings.useRotatedCoordinates)
                            dstIndex--;
                        else
                            dstIndex += dstWidth;

                        fraction += step;
                    }
                }
            }

            // Edges and source position advance once per line, whether or not the line was drawn.
            topFixed += topStep;
            bottomFixed += bottomStep;
            srcPos += srcStep;
            top = topFixed >> Settings.fixedPointShift;
            bottom = bottomFixed >> Settings.fixedPointShift;
            srcIndex = srcPos >> Settings.fixedPointShift;

            // The source position is clamped to the first or last column, so the next line and the
            // returned value stay inside src.
            if (srcIndex < 0)
            {
                srcIndex = 0;
                srcPos = 0;
            }
            else if (srcIndex >= srcWidth)
            {
                srcIndex = srcWidth - 1;
                srcPos = srcIndex << Settings.fixedPointShift;
            }
        }

        return srcPos;
    }

    /**
     * On a rotated screen drawing goes through GameLoopBase.drawRgbFull, otherwise straight to
     * DrawUtil.drawRgb.
     */
    static final void writePixelData(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height,
                                     boolean processAlpha)
    {
        if (pixels == null)
            GameDebug.assertCondition(false, "Error in PFX_WritePixelData: source buffer is null!");

        if (Settings.useRotatedCoordinates)
            GameLoopBase.drawRgbFull(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
        else
            DrawUtil.drawRgb(graphics, pixels, offset, scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Replaces each pixel that has non-zero alpha with color, alpha included, and copies fully
     * transparent pixels unchanged. It works from the end, so src and dst may be the same array,
     * and it returns null when the stencil effect is disabled in Settings.
     */
    static final int[] processStencil(Graphics graphics, int[] src, int[] dst, int length, int color, boolean hasTransparency, boolean multiplyAlpha)
    {
        if (Settings.useSpriteEffectStencil)
        {
            while (length > 0)
            {
                length--;

                if ((src[length] & -16777216) != 0)
                    dst[length] = color;
                else
                    dst[length] = src[length];
            }

            // Interpolation is marked only when the stencil colour is not fully opaque.
            if ((color & -16777216) != -16777216)
                GameLoopBase.effectInterpolate = true;

            return dst;
        }
        else
        {
            GameDebug.logLine("PFX_ProcessStencilEffect: Stencil Effect is not enabled, you must set pfx_useSpriteEffectStencil to TRUE!");
            return null;
        }
    }

    /**
     * Counterpart of startEffect, passing false to GameLoopBase.disableEffect.
     */
    static final void stopEffect(int effect)
    {
        GameLoopBase.disableEffect(effect, false);
    }

    /**
     * Restores the defaults of one effect slot; each case is guarded by the same Settings flag
     * that init used to allocate the slot, so a disabled effect's null slot is never touched. IDs
     * without a case do nothing, and entries a case does not list keep their current value, which
     * is 0 right after init.
     */
    static final void resetParams(int effect)
    {
        switch (effect)
        {
            case 1:
            {
                if (Settings.useFullScreenEffectBlend)
                {
                    GameLoopBase.effectParams[1][3] = 250;
                }

                break;
            }

            case 0:
            {
                if (Settings.useFullScreenEffectBlur)
                {
                    GameLoopBase.effectParams[0][4] = 250;
                }

                break;
            }

            case 9:
            {
                if (Settings.useSpriteEffectGrayscale)
                {
                    GameLoopBase.effectParams[9][1] = -1;
                    GameLoopBase.effectParams[9][0] = -1;
                    GameLoopBase.effectParams[9][2] = 0;
                }

                break;
            }

            case 10:
            {
                if (Settings.useSpriteEffectShine)
                {
                    // These match what processShine reads: position 0, width 40, white colour,
                    // local positioning, and shift 8 for a peak intensity of 255.
                    GameLoopBase.effectParams[10][1] = 0;
                    GameLoopBase.effectParams[10][2] = 40;
                    GameLoopBase.effectParams[10][3] = 16777215;
                    GameLoopBase.effectParams[10][4] = 0;
                    GameLoopBase.effectParams[10][5] = 8;
                    GameLoopBase.effectParams[10][0] = -1;
                }

                break;
            }

            case 12:
            {
                if (Settings.useSpriteEffectBlend)
                {
                    GameLoopBase.effectParams[12][1] = 255;
                    GameLoopBase.effectParams[12][0] = -1;
                }

                break;
            }

            case 11:
            {
                if (Settings.useEffectGlow)
                {
                    GameLoopBase.effectParams[11][0] = 172;
                    GameLoopBase.effectParams[11][1] = 104;
                    GameLoopBase.effectParams[11][2] = 2;
                    GameLoopBase.effectParams[11][3] = 0;
                    GameLoopBase.effectParams[11][4] = 0;
                    GameLoopBase.effectParams[11][5] = 0;
                    // These two entries hold 1 and 2 converted to fixed point by toFixedPoint.
                    GameLoopBase.effectParams[11][6] = GameLoopBase.toFixedPoint(1);
                    GameLoopBase.effectParams[11][7] = GameLoopBase.toFixedPoint(2);
                    GameLoopBase.effectParams[11][8] = 4;
                    GameLoopBase.effectParams[11][9] = 4;
                    GameLoopBase.effectParams[11][10] = 16;
                    GameLoopBase.effectParams[11][11] = 112;
                    GameLoopBase.effectParams[11][12] = 64;
                    GameLoopBase.effectParams[11][13] = 72;
                    GameLoopBase.effectParams[11][14] = 3;
                }

                break;
            }

            case 13:
            {
                if (Settings.useSpriteEffectScale)
                {
                    GameLoopBase.effectParams[13][1] = 100;
                    GameLoopBase.effectParams[13][2] = -1;
                    GameLoopBase.effectParams[13][0] = -1;
                    GameLoopBase.effectParams[13][3] = 100;
                    GameLoopBase.effectParams[13][4] = 100;
                }

                break;
            }

            case 17:
            {
                if (Settings.useSpriteEffectScaleAndGrayscale)
                {
                    GameLoopBase.effectParams[17][1] = 100;
                    GameLoopBase.effectParams[17][2] = -1;
                    GameLoopBase.effectParams[17][0] = -1;
                    GameLoopBase.effectParams[17][3] = 100;
                    GameLoopBase.effectParams[17][4] = 100;
                    GameLoopBase.effectParams[17][5] = 0;
                }

                break;
            }

            case 16:
            {
                if (Settings.useSpriteEffectRotate)
                {
                    GameLoopBase.effectParams[16][0] = 0;
                }

                break;
            }

            case 14:
            {
                if (Settings.useSpriteEffectStencil)
                {
                    // The default stencil colour is opaque black.
                    GameLoopBase.effectParams[14][0] = -16777216;
                }

                break;
            }

            case 15:
            {
                if (Settings.useSpriteEffectPerspective)
                {
                    GameLoopBase.effectParams[15][0] = 0;
                    GameLoopBase.effectParams[15][1] = -1;
                    GameLoopBase.effectParams[15][2] = -1;
                    GameLoopBase.effectParams[15][3] = -1;
                    GameLoopBase.effectParams[15][4] = -1;
                    GameLoopBase.effectParams[15][5] = -1;
                    GameLoopBase.effectParams[15][6] = -1;
                }

                break;
            }

            case 5:
            {
                if (Settings.useSpriteEffectAdditive)
                {
                    GameLoopBase.effectParams[5][0] = 255;
                }

                break;
            }

            case 6:
            {
                if (Settings.useSpriteEffectMultiplicative)
                {
                    GameLoopBase.effectParams[6][0] = 255;
                }

                break;
            }

            case 7:
            {
                if (Settings.useSpriteEffectOverlay)
                {
                    GameLoopBase.effectParams[7][0] = 255;
                    GameLoopBase.effectParams[7][1] = 0;
                }

                break;
            }

            case 8:
            {
                if (Settings.useSpriteEffectColorDodge)
                {
                    GameLoopBase.effectParams[8][0] = 255;
                }

                break;
            }
        }
    }
}
