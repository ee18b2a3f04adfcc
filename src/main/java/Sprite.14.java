import javax.microedition.lcdui.Graphics;

public class Sprite {
    BitmapFont m_bitmapFont;
    boolean m_bUseBitmapFont = false;
    static int s_iSavedPalette;
    static int s_iTextWidth;
    static int s_iTextHeight;
    static int s_iTextOffsetX;
    static int s_iTextOffsetY;
    boolean m_bUseCharOffsets = false;
    int m_iCharStepY;
    int m_iFontOffsetY;
    boolean m_bUnderline = false;
    boolean m_bBold = false;
    byte[] m_pCharMap = Sprite.s_pDefaultCharMap;
    int m_iFontScale = -1;
    int[] m_rectBuffer = new int[4];
    static int s_iSubStringStart;
    static int s_iSubStringEnd;
    static int s_iMaxChars;
    int[] m_bitmapFontPalettes;
    int m_iModuleCount;
    byte[] m_charInfo;
    byte[] m_charModules;
    short[] m_charModulesShort;
    int m_iFlags;
    short[][][] m_shortPalettes;
    int[][][] m_intPalettes;
    byte[] m_paletteRawData;
    int m_iPaletteCount;
    int m_iCurrentPalette;
    boolean m_bAlphaSkipTransparent;
    boolean m_bAlphaMultiply;
    static char s_hiddenChar;
    static boolean s_bSkipAltChar;
    static char s_altChar;

    // Draws either the string or the char array; escape codes '\\', 0x01 (palette) and 0x02 (raw frame) are handled inline.
    void drawText(Graphics graphics, String text, char[] chars, int x, int y, int anchor, boolean keepPalette,
            boolean measureFirst) {
        if (text == null && chars == null) {
            return;
        }
        int drawY;
        if (Config.sprite_fontUseFrames) {
            if (Config.sprite_fontUseScale && m_iFontScale >= 0) {
                drawY = y + (m_iFontOffsetY * m_iFontScale >> 8);
            } else {
                drawY = y + m_iFontOffsetY;
                if (Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
                    x -= getFrameX(0, 0);
                }
            }
        } else {
            if (Config.sprite_fontUseOneFramePerLetter
                    && (!Config.sprite_useOperationRecord || !Config.sprite_useOperationRect)) {
                GameDebug.assertCondition(false,
                        "DrawString. Configuration flags sprite_useOperationRecord and sprite_useOperationRect must be enabled when using sprite_fontUseOneFramePerLetter");
            }
            if (Config.sprite_fontUseCharInfo) {
                drawY = y - m_charInfo[2];
            } else {
                drawY = y - getFrameModuleOffsetY(0);
            }
        }
        int isString = text != null ? 1 : 0;
        if (measureFirst) {
            updateTextSize(text, chars);
        }
        if ((anchor & 0x2b) != 0) {
            if (!measureFirst) {
                updateTextSize(text, chars);
            }
            if (Config.sprite_fontUseCharOffsets && Config.sprite_fontUseFrames && m_bUseCharOffsets
                    || Config.sprite_fontUseCharStepY && Config.sprite_fontUseFrames && m_iCharStepY != 0) {
                if ((anchor & 8) != 0) {
                    x -= s_iTextOffsetX;
                    drawY += s_iTextOffsetY;
                } else if ((anchor & 1) != 0) {
                    x -= s_iTextOffsetX >> 1;
                    drawY += s_iTextOffsetY >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    x -= s_iTextWidth - s_iTextOffsetX;
                    drawY -= s_iTextHeight - Math.abs(s_iTextOffsetY);
                } else if ((anchor & 2) != 0) {
                    x -= s_iTextWidth - s_iTextOffsetX >> 1;
                    drawY -= s_iTextHeight - Math.abs(s_iTextOffsetY) >> 1;
                }
            } else {
                if ((anchor & 8) != 0) {
                    x -= s_iTextWidth;
                } else if ((anchor & 1) != 0) {
                    x -= s_iTextWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    drawY -= s_iTextHeight;
                } else if ((anchor & 2) != 0) {
                    drawY -= s_iTextHeight >> 1;
                }
            }
        }
        int penX = x;
        int penY = drawY;
        int lineY = penY;
        if (keepPalette) {
            s_iSavedPalette = m_iCurrentPalette;
        }
        int start = s_iSubStringStart >= 0 ? s_iSubStringStart : 0;
        int end;
        if (isString != 0) {
            end = s_iSubStringEnd >= 0 ? s_iSubStringEnd : text.length();
        } else {
            end = s_iSubStringEnd >= 0 ? s_iSubStringEnd : chars.length;
        }
        if (s_iMaxChars >= 0 && end > s_iMaxChars) {
            end = s_iMaxChars;
        }
        int counter = 0;
        for (int index = start; index < end; index++) {
            char ch = isString != 0 ? text.charAt(index) : chars[index];
            if (Config.sprite_fontUseEscapes && ch == '\\') {
                index++;
                if (!Config.sprite_fontSkipEscapes) {
                    char code = isString != 0 ? text.charAt(index) : chars[index];
                    if (code == '_') {
                        if (!Config.sprite_fontNoStyleEscapes) {
                            m_bUnderline = !m_bUnderline;
                        }
                    } else if (code == '^') {
                        if (!Config.sprite_fontNoStyleEscapes) {
                            m_bBold = !m_bBold;
                        }
                    } else {
                        selectPalette((code & 0xff) - 48);
                    }
                }
            } else if ((!Config.sprite_useBitmapFont || !m_bUseBitmapFont || ch != s_hiddenChar)
                    && (!Config.sprite_fontHideChar || ch != s_hiddenChar)) {
                int frame;
                if (ch > ' ') {
                    if (!Config.sprite_useBitmapFont && s_bSkipAltChar && ch == s_altChar) {
                        continue;
                    }
                    if (Config.sprite_fontUseFrames) {
                        frame = getCharFrame(ch);
                    } else {
                        if (Config.sprite_debug && m_pCharMap == null) {
                            GameDebug.logLine("ERROR: _pMapChar is null !!!");
                        }
                        frame = m_pCharMap[ch] & 0xff;
                    }
                } else {
                    if (ch == ' ') {
                        if (m_bUnderline) {
                            if (Config.sprite_fontUseFrames) {
                                if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                                    int underlineX = penX + (getSpaceWidth() - getCharWidth(95) >> 1);
                                    m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                                } else {
                                    int underlineFrame = getCharFrame(95);
                                    paintFrame(graphics, underlineFrame,
                                            penX + (getSpaceWidth() - getCharWidth(underlineFrame) >> 1), penY, 0);
                                }
                            } else if (Config.sprite_fontUseOneFramePerLetter) {
                                int underlineFrame = m_pCharMap[95] & 0xff;
                                int underlineX = penX + (getSpaceWidth() - getCharWidth(underlineFrame) >> 1);
                                if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                                    m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                                } else {
                                    paintFrameRecorded(graphics, underlineFrame, underlineX, penY, 0, 0, 0);
                                }
                            } else {
                                int underlineModule = m_pCharMap[95] & 0xff;
                                if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                                    int underlineX = penX + (getSpaceWidth() - getCharWidth(95) >> 1);
                                    m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                                } else {
                                    paintModule(graphics, 0, underlineModule,
                                            penX + (getSpaceWidth() - getCharWidth(underlineModule) >> 1), penY, 0, 0, 0);
                                }
                            }
                        }
                        penX += getSpaceWidth();
                        if (Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
                            penY += getCharOffsetY(getCharFrame(ch));
                            continue;
                        }
                        if (Config.sprite_fontUseCharStepY && m_iCharStepY != 0) {
                            penY += m_iCharStepY;
                        }
                        continue;
                    }
                    if (ch == '\n') {
                        if (Config.sprite_fontUseCharOffsets && m_bUseCharOffsets
                                || Config.sprite_fontUseCharStepY && m_iCharStepY != 0) {
                            if (Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
                                x += getLineOffsetX();
                            }
                            penX = x;
                            penY = lineY + getLineHeight() + getLineSpacing();
                            lineY = penY;
                            continue;
                        }
                        penX = x;
                        penY += getLineHeight() + getLineSpacing();
                        continue;
                    }
                    if (ch == '\u0001') {
                        index++;
                        char code = isString != 0 ? text.charAt(index) : chars[index];
                        if (code < m_iPaletteCount) {
                            selectPalette(code);
                        }
                        if (code == '\u00ff') {
                            m_iCurrentPalette = s_iSavedPalette;
                        }
                        continue;
                    }
                    if (ch != '\u0002') {
                        continue;
                    }
                    index++;
                    frame = isString != 0 ? (int) text.charAt(index) : (int) chars[index];
                }
                if ((!Config.sprite_useBitmapFont || !m_bUseBitmapFont) && Config.sprite_debug) {
                    if (Config.sprite_fontUseFrames) {
                        if (frame > getLastCharFrame()) {
                            GameDebug.logLine(new StringBuffer().append("Character not available: c = ").append(frame)
                                    .toString());
                            frame = 0;
                        }
                    } else if (frame >= getFrameCount(0)) {
                        GameDebug.logLine(new StringBuffer().append("Character not available: c = ").append(frame)
                                .toString());
                        frame = 0;
                    }
                }
                if (Config.sprite_fontUseFrames) {
                    if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                        m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX, penY);
                    } else {
                        paintFrame(graphics, frame, penX, penY, 0);
                    }
                    if (m_bUnderline) {
                        if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                            int underlineX = penX
                                    + (getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                            - getCharWidth(95) >> 1);
                            m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                        } else {
                            int underlineFrame = getCharFrame(95);
                            paintFrame(graphics, underlineFrame,
                                    penX + (getCharWidth(frame) - getCharWidth(underlineFrame) >> 1), penY, 0);
                        }
                    }
                    if (m_bBold) {
                        penX++;
                        if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                            m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX,
                                    penY);
                        } else {
                            paintFrame(graphics, frame, penX, penY, 0);
                        }
                    }
                    if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                        penX += getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                + getCharSpacing();
                    } else {
                        penX += getCharWidth(frame) + getCharSpacing();
                    }
                    if (Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
                        penY += getCharOffsetY(frame);
                    } else if (Config.sprite_fontUseCharStepY && m_iCharStepY != 0) {
                        penY += m_iCharStepY;
                    }
                } else if (Config.sprite_fontUseOneFramePerLetter) {
                    if (m_bUnderline && Config.sprite_fontUseOneFramePerLetter) {
                        if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                            int underlineX = penX + (getSpaceWidth() - getCharWidth(95) >> 1);
                            m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                        } else {
                            int underlineFrame = m_pCharMap[95] & 0xff;
                            paintFrameRecorded(graphics, underlineFrame,
                                    penX + (getSpaceWidth() - getCharWidth(underlineFrame) >> 1), penY, 0, 0, 0);
                        }
                    }
                    if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                        m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX, penY);
                        penX += getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                + getCharSpacing();
                    } else {
                        paintFrameRecorded(graphics, frame, penX, penY, 0, 0, 0);
                        penX = penX + getCharWidth(frame) + getCharSpacing();
                    }
                } else {
                    if (m_bUnderline) {
                        int underlineModule = m_pCharMap[95] & 0xff;
                        if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                            int underlineX = penX + (getCharWidth(frame)
                                    - getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index]) >> 1);
                            m_bitmapFont.drawChar(graphics, '_', underlineX, penY);
                        } else {
                            paintModule(graphics, 0, underlineModule,
                                    penX + (getCharWidth(frame) - getCharWidth(underlineModule) >> 1), penY, 0, 0, 0);
                        }
                    }
                    if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                        m_bitmapFont.drawChar(graphics, isString != 0 ? text.charAt(index) : chars[index], penX, penY);
                    } else {
                        paintModule(graphics, 0, frame, penX, penY, 0, 0, 0);
                    }
                    if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
                        penX += getCharWidth(isString != 0 ? (int) text.charAt(index) : (int) chars[index])
                                + getCharSpacing();
                    } else {
                        penX += getCharWidth(frame) + getCharSpacing();
                    }
                }
            }
        }
        if (keepPalette) {
            m_iCurrentPalette = s_iSavedPalette;
        }
    }

    void drawMultilineRange(Graphics graphics, String text, int x, int y, int anchor, int start, int end) {
        int lineCount = 2;
        for (int index = start; index < end; index++) {
            if (text.charAt(index) == '\n') {
                lineCount++;
            }
        }
        int[] offsets = new int[lineCount];
        int lines = TextUtils.findSeparators(text, start, end, '\n', offsets);
        int lineHeight = getLineHeight() + getLineSpacing();
        if ((anchor & 0x20) != 0) {
            y -= lineHeight * (lines - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lines - 1) >> 1;
        }
        for (int line = 0; line < lines; line++) {
            s_iSubStringStart = offsets[line] + 1;
            s_iSubStringEnd = offsets[line + 1];
            drawString(graphics, text, x, y + line * lineHeight, anchor, false);
        }
        s_iSubStringStart = -1;
        s_iSubStringEnd = -1;
    }

    final void drawMultilineString(Graphics graphics, String text, int x, int y, int anchor) {
        drawMultilineRange(graphics, text, x, y, anchor, 0, text.length());
    }

    final int getLineOffsetX() {
        if (Config.sprite_fontUseFrames && Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
            return getFrameX(0, 2) - getFrameX(0, 0);
        }
        return 0;
    }

    final int getCharOffsetY(int frame) {
        if (Config.sprite_fontUseFrames && Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
            return getFrameY(frame, 0) - getFrameY(0, 1);
        }
        return getLineSpacing();
    }

    final int getCharWidth(int ch) {
        if (Config.sprite_useBitmapFont && m_bUseBitmapFont) {
            if (Config.sprite_fontUseScale && m_iFontScale >= 0) {
                return m_bitmapFont.getCharWidth((char) ch) * m_iFontScale >> 8;
            }
            return m_bitmapFont.getCharWidth((char) ch);
        }
        if (Config.sprite_fontUseFrames) {
            if (Config.sprite_fontUseCharOffsets && m_bUseCharOffsets) {
                return getFrameX(ch, 0) - getFrameX(0, 1);
            }
            if (Config.sprite_fontUseScale && m_iFontScale >= 0) {
                return getFrameX(ch, 0) * m_iFontScale >> 8;
            }
            return getFrameX(ch, 0);
        }
        if (Config.sprite_fontUseOneFramePerLetter) {
            getFrameRect(m_rectBuffer, ch, 0, 0, 0);
            if (Config.sprite_fontUseScale && m_iFontScale >= 0) {
                return (m_rectBuffer[2] - m_rectBuffer[0]) * m_iFontScale >> 8;
            }
            return m_rectBuffer[2] - m_rectBuffer[0];
        }
        int module;
        if (Config.sprite_fontUseCharInfo) {
            module = m_charInfo[ch << 2] & 0xff;
        } else if (!Config.sprite_fontUseShortModules
                && (!Config.sprite_fontAllowShortModules || (m_iFlags & 0x100000) == 0)) {
            module = m_charModules[ch] & 0xff;
        } else {
            module = m_charModulesShort[ch];
        }
        if (module >= m_iModuleCount) {
            if (Config.sprite_debug) {
                GameDebug.logLine(new StringBuffer().append("Character module not available: c = ").append(ch)
                        .append("  m = ").append(module >> 1).toString());
            }
            return 0;
        }
        if (Config.sprite_fontUseCharInfo) {
            if (Config.sprite_fontUseScale && m_iFontScale >= 0) {
                return (getModuleWidth(module) - m_charInfo[(ch << 2) + 1]) * m_iFontScale >> 8;
            }
            return getModuleWidth(module) - m_charInfo[(ch << 2) + 1];
        }
        if (Config.sprite_fontUseScale && m_iFontScale >= 0) {
            return (getModuleWidth(module) - getFrameModuleOffsetX(ch)) * m_iFontScale >> 8;
        }
        return getModuleWidth(module) - getFrameModuleOffsetX(ch);
    }

    void setCurrentPalette(int image, int palette) {
        if (palette < m_iPaletteCount && palette >= 0) {
            m_iCurrentPalette = palette;
            if (!isPaletteAllocated(image, palette)) {
                GameDebug.assertCondition(false, "SetCurrentPalette: palette data is not allocated!");
            }
            if (Config.sprite_useBitmapFont && m_bUseBitmapFont && m_bitmapFont != null) {
                if (m_bitmapFontPalettes != null) {
                    if (palette * 2 + 1 >= m_bitmapFontPalettes.length) {
                        if (Config.sprite_debug) {
                            GameDebug.logLine(new StringBuffer().append("ERROR: SetCurrentPalette() set the ")
                                    .append(palette).append(" palette but you only have ")
                                    .append(m_bitmapFontPalettes.length >> 1)
                                    .append("palette. Please modify your palette array by SetBitmapFontPalette()")
                                    .toString());
                        }
                    } else {
                        m_bitmapFont.setPalette(m_iCurrentPalette);
                        m_bitmapFont.setPrimaryColor(m_bitmapFontPalettes[palette * 2]);
                        m_bitmapFont.setSecondaryColor(m_bitmapFontPalettes[palette * 2 + 1]);
                    }
                } else if (Config.sprite_debug) {
                    GameDebug.logLine("ERROR: Not call SetBitmapFontPalette() yet (m_aiBitmapFontPal == null)");
                }
            }
            return;
        }
    }

    void selectPalette(int palette) {
        setCurrentPalette(0, palette);
    }

    void allocatePalettes(int count) {
        if (Config.sprite_useShortPalettes) {
            if (m_shortPalettes == null) {
                m_shortPalettes = new short[count][Config.sprite_paletteSlots][];
            }
        } else if (m_intPalettes == null) {
            m_intPalettes = new int[count][Config.sprite_paletteSlots][];
        }
    }

    int getCurrentPalette() {
        return m_iCurrentPalette;
    }

    int getCurrentPaletteFor(int image) {
        return m_iCurrentPalette;
    }

    void modifyPaletteAlpha(int image, int palette, int alpha, boolean skipTransparent, boolean multiply) {
        if (palette < 0) {
            GameDebug.assertCondition(false, "ModifyPaletteAlpha: Trying to modify palette of negative index!");
        }
        if (palette >= m_iPaletteCount) {
            GameDebug.assertCondition(false,
                    new StringBuffer().append("ModifyPaletteAlpha: Trying to modify palette which is out-of-range: ")
                    .append(palette).toString());
        }
        if (Config.sprite_useShortPalettes) {
            if (m_shortPalettes == null) {
                GameDebug.assertCondition(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            short[] colors = (short[]) getPaletteData(image, palette);
            int length = colors.length;
            if (multiply) {
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = (short) (((colors[index] >> 12 & 0xf) * alpha >> 8 & 0xf) << 12
                            | colors[index] & 0xfff);
                }
            } else if (skipTransparent) {
                int alphaBits = (alpha >> 4 & 0xf) << 12;
                for (int index = length - 1; index >= 0; index--) {
                    // 0xf0f is the magenta color key
                    if ((colors[index] & 0xfff) != 3855 && colors[index] >> 12 != 0) {
                        colors[index] = (short) (alphaBits | colors[index] & 0xfff);
                    }
                }
            } else {
                int alphaBits = (alpha >> 4 & 0xf) << 12;
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = (short) (alphaBits | colors[index] & 0xfff);
                }
            }
            if (Config.sprite_rebuildOnPaletteChange
                    && (!Config.sprite_rebuildOnlyFlagged || (m_iFlags & 0x20000000) != 0)) {
                rebuildImages(image, palette, colors);
            }
        } else {
            int[] colors = (int[]) getPaletteData(image, palette);
            if (m_intPalettes == null) {
                GameDebug.assertCondition(false, "ModifyPaletteAlpha: This palette data is null!");
            }
            int length = colors.length;
            if (multiply) {
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = ((colors[index] >> 24 & 0xff) * alpha >> 8 & 0xff) << 24 | colors[index] & 0xffffff;
                }
            } else if (skipTransparent) {
                int alphaBits = (alpha & 0xff) << 24;
                for (int index = length - 1; index >= 0; index--) {
                    // 0xff00ff is the magenta color key
                    if ((colors[index] & 0xffffff) != 16711935 && colors[index] >> 24 != 0) {
                        colors[index] = alphaBits | colors[index] & 0xffffff;
                    }
                }
            } else {
                int alphaBits = (alpha & 0xff) << 24;
                for (int index = length - 1; index >= 0; index--) {
                    colors[index] = alphaBits | colors[index] & 0xffffff;
                }
            }
            if (Config.sprite_rebuildOnPaletteChange
                    && (!Config.sprite_rebuildOnlyFlagged || (m_iFlags & 0x20000000) != 0)) {
                rebuildImages(image, palette, colors);
            }
        }
    }

    void setPaletteAlpha(int palette, int alpha) {
        modifyPaletteAlpha(0, palette, alpha, m_bAlphaSkipTransparent, m_bAlphaMultiply);
    }

    // Takes the alpha of each color from the red channel of the matching color in the alpha palette.
    void modifyPaletteAlphaUsingAltPalette(int image, int palette, int alphaPalette) {
        if (palette < 0) {
            GameDebug.assertCondition(false,
                    "ModifyPaletteAlphaUsingAltPalette: trying to modify palette of negative index!");
        }
        if (palette >= m_iPaletteCount) {
            GameDebug.assertCondition(false,
                    new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to modify palette which is out-of-range: ")
                    .append(palette).toString());
        }
        if (alphaPalette < 0) {
            GameDebug.assertCondition(false,
                    "ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette of negative index!");
        }
        if (alphaPalette >= m_iPaletteCount) {
            GameDebug.assertCondition(false,
                    new StringBuffer()
                    .append("ModifyPaletteAlphaUsingAltPalette: trying to use alpha palette which is out-of-range: ")
                    .append(alphaPalette).toString());
        }
        m_bAlphaSkipTransparent = true;
        m_bAlphaMultiply = true;
        if (Config.sprite_useShortPalettes) {
            short[] colors = (short[]) getPaletteData(image, palette);
            short[] alphaColors = (short[]) getPaletteData(image, alphaPalette);
            for (int index = 0; index < colors.length; index++) {
                if ((colors[index] & 0xfff) != 3855 && colors[index] >> 12 != 0) {
                    colors[index] &= 0xfff;
                    colors[index] |= (short) ((alphaColors[index] & 0xf00) << 4);
                }
            }
            if (Config.sprite_rebuildOnPaletteChange
                    && (!Config.sprite_rebuildOnlyFlagged || (m_iFlags & 0x20000000) != 0)) {
                rebuildImages(image, palette, colors);
            }
        } else {
            int[] colors = (int[]) getPaletteData(image, palette);
            int[] alphaColors = (int[]) getPaletteData(image, alphaPalette);
            for (int index = 0; index < colors.length; index++) {
                if ((colors[index] & 0xffffff) != 16711935 && colors[index] >> 24 != 0) {
                    colors[index] &= 0xffffff;
                    colors[index] |= (alphaColors[index] & 0xff0000) << 8;
                }
            }
            if (Config.sprite_rebuildOnPaletteChange
                    && (!Config.sprite_rebuildOnlyFlagged || (m_iFlags & 0x20000000) != 0)) {
                rebuildImages(image, palette, colors);
            }
        }
    }

    void modifyAlphaUsingAltPalette(int palette, int alphaPalette) {
        modifyPaletteAlphaUsingAltPalette(0, palette, alphaPalette);
    }

    void modifyAlphaUsingLastPalette(int palette) {
        modifyAlphaUsingAltPalette(palette, m_iPaletteCount - 1);
    }

    // Raw layout per palette: RGB triplets, 4 bytes, one alpha byte per color, 4 bytes.
    Object createPaletteFromRaw(int palette) {
        if (m_paletteRawData != null) {
            int colorCount = getColorCount(0);
            int offset = palette * (colorCount * 3 + 4 + (colorCount + 4));
            if (Config.sprite_useShortPalettes) {
                short[] colors = new short[colorCount];
                for (int index = 0; index < colorCount; index++) {
                    colors[index] = (short) ((m_paletteRawData[offset] & 0xf) << 8
                            | (m_paletteRawData[offset + 1] & 0xf) << 4 | m_paletteRawData[offset + 2] & 0xf);
                    offset += 3;
                }
                offset += 4;
                for (int index = 0; index < colorCount; index++) {
                    colors[index] |= (short) ((m_paletteRawData[offset++] & 0xf) << 12);
                }
                return colors;
            }
            int[] colors = new int[colorCount];
            for (int index = 0; index < colorCount; index++) {
                colors[index] = (m_paletteRawData[offset] & 0xff) << 16 | (m_paletteRawData[offset + 1] & 0xff) << 8
                        | m_paletteRawData[offset + 2] & 0xff;
                offset += 3;
            }
            offset += 4;
            for (int index = 0; index < colorCount; index++) {
                colors[index] |= (m_paletteRawData[offset++] & 0xff) << 24;
            }
            return colors;
        }
        return null;
    }
}
