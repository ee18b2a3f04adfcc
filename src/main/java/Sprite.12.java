public class Sprite
{
    BitmapFont m_bitmapFont;
    boolean viewportEnabled = false;
    static int curIndex;
    static int baseOffset;
    boolean m_isVerticalTextRendering = false;
    int _spriteTotalWidth;
    int _avgCharWidth;
    int _spacing2;
    int _lineHeight;
    int _spacing;
    boolean pisCharRenderingInverted = false;
    boolean bold = false;
    byte[] charIndexMap = Sprite.sharedPixels;
    short[][] shortCharMap;
    short charMapSize;
    int[][] intCharMap;
    int intCharMapSize;
    int scale = -1;
    static short[] shortBuf;
    short[] moduleTop;
    byte[] byteGlyphWidths;
    byte[] fontInfoTable;
    int paletteCount;
    int currentPalette;
    static char wrapCharMultiline;
    static boolean useWordWrapChar;
    static char wrapCharWord;
    static boolean m_isBoldTypeface;

    static final int getCurIndex()
    {
        return curIndex;
    }

    // The map holds the bucket count, then one (char, frame) pair per bucket,
    // then per bucket a list of further (char, frame) pairs that share it.
    void setCharMap(short[] charMap)
    {
        int index;
        if (Settings.useBitmapFont && viewportEnabled)
        {
            return;
        }
        if (Settings.newTextRendering)
        {
            charMapSize = charMap[0];

            shortCharMap = new short[charMapSize][];

            // First fill shortCharMap[i][0] and shortCharMap[i][1]
            index = 1;
            for (int i = 0; i < charMapSize; i++)
            {
                shortCharMap[i] = new short[2];

                shortCharMap[i][0] = charMap[index++];
                shortCharMap[i][1] = charMap[index++];
            }

            // Append the remaining pairs of each bucket
            while (index < charMap.length)
            {
                int initPos = charMap[index++];

                int numSubChar = charMap[index++];

                short[] positions;
                int i, posIndex;

                positions = new short[numSubChar * 2 + 2];
                positions[0] = shortCharMap[initPos][0];
                positions[1] = shortCharMap[initPos][1];
                for (i = 0, posIndex = 2; i < numSubChar; i++, posIndex += 2)
                {
                    positions[posIndex] = charMap[index++];
                    positions[posIndex + 1] = charMap[index++];
                }

                shortCharMap[initPos] = positions;
            }
            computeMetrics();
        }
        else
        {
            GameDebug.logLine("SetCharMap: sprite_newTextRendering is FALSE so the character map can not be a short[]!");
        }
    }

    // Looks up the frame of a character; unknown characters map to 1
    int mapChar(int tag)
    {

        if (Settings.useBitmapFont && viewportEnabled)
        {
            return tag;
        }

        int map = tag;

        if (Settings.useIntCharMap)
        {
            if (intCharMap == null)
            {
                GameDebug.logLine("ERROR: _pMapCharInt is null!!! Did you set the Char Map?");
                return 0;
            }
        }
        else
        {
            if (shortCharMap == null)
            {
                GameDebug.logLine("ERROR: _pMapCharShort is null!!! Did you set the Char Map?");
                return 0;
            }
        }

        if (Settings.useIntCharMap)
        {
            int mod = tag % this.intCharMapSize;
            int i = 2;
            int length;

            if (intCharMap[mod][0] == tag)
            {
                return intCharMap[mod][1];
            }

            for (i = 2, length = intCharMap[mod].length; i < length; i += 2)
            {
                if (intCharMap[mod][i] == tag)
                {
                    break;
                }
            }

            if (i >= length)
            {
                if (Settings.debug)
                {
                    GameDebug.logLine("Character not available: char value = " + tag + " and actual char = '" + (char) tag + "'");
                }
                return 1;
            }

            map = intCharMap[mod][i + 1];
        }
        else
        {
            int mod = tag % this.charMapSize;
            int i = 2;
            int length;

            if (shortCharMap[mod][0] == tag)
            {
                return shortCharMap[mod][1];
            }

            for (i = 2, length = shortCharMap[mod].length; i < length; i += 2)
            {
                if (shortCharMap[mod][i] == tag)
                {
                    break;
                }
            }

            if (i >= length)
            {
                if (Settings.debug)
                {
                    GameDebug.logLine("Character not available: char value = " + tag + " and actual char = '" + (char) tag + "'");
                }
                return 1;
            }

            map = shortCharMap[mod][i + 1];
        }
        return map;
    }

    // Sets _spacing, _spriteTotalWidth, _avgCharWidth, _lineHeight and, for bitmap fonts, _spacing2
    void computeMetrics()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            if (Settings.debug)
            {
                if (this.m_bitmapFont == null)
                {
                    GameDebug.assertCondition(false, "ERROR: Not load data bitmap font yet (m_bitmapFont == null). Do it like this:  sprite.m_bitmapFont = new BitmapFont(\"DataBitmapFont\")");
                }
            }

            _spacing = 0;
            computeAvgWidth();
            computeLineHeight();
            computeSpacing();
        }
        else
        {

            _spacing = -getMarkerY(0, 0);

            int spacing = getMarkerY(0, 1);
            _spriteTotalWidth = _spacing + spacing;

            computeAvgWidth();
            computeLineHeight();
        }
    }

    final int getScaledAvgWidth()
    {
        if (!Settings.useFontScale || scale < 0)
        {
            return this._avgCharWidth;
        }
        else
        {
            return (this._avgCharWidth * this.scale) >> 8;
        }
    }

    void computeAvgWidth()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            this._avgCharWidth = _spriteTotalWidth >> 2;
        }
        else
        {
            if (Settings.newTextRendering)
            {
                _avgCharWidth = getMarkerY(0, 2) - getMarkerY(0, 1);
            }
            else
            {
                this._avgCharWidth = getModuleY(0) >> 1;
            }
        }
    }

    final int getScaledFirstWidth()
    {
        if (Settings.useFontScale && scale >= 0)
        {
            if (Settings.newTextRendering)
            {
                return (_spriteTotalWidth * this.scale) >> 8;
            }
            else
            {
                if (Settings.useShortFrameSizes)
                {
                    return ((moduleTop[0] & 0x00FF) * this.scale) >> 8;
                }
                else
                {
                    return ((byteGlyphWidths[0] & 0x00FF) * this.scale) >> 8;
                }
            }
        }
        else
        {
            if (Settings.newTextRendering)
            {
                return _spriteTotalWidth;
            }
            else
            {
                if (Settings.useShortFrameSizes)
                {
                    return moduleTop[0] & 0x00FF;
                }
                else
                {
                    return byteGlyphWidths[0] & 0x00FF;
                }
            }
        }
    }

    final int getScaledLineHeight()
    {
        if (!Settings.useFontScale || scale < 0)
        {
            return this._lineHeight;
        }
        else
        {
            return (this._lineHeight * this.scale) >> 8;
        }
    }

    void computeLineHeight()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            _lineHeight = 6;
            this.m_bitmapFont.spaceWidth = _lineHeight;
            if (Settings.bitmapFontCustomLineHeight)
            {
                _lineHeight = this.m_bitmapFont.spaceAdvance;
                this.m_bitmapFont.spaceWidth = this.m_bitmapFont.spaceAdvance;
            }
        }
        else
        {
            if (Settings.newTextRendering)
            {
                _lineHeight = getMarkerX(mapChar(32), 0);
            }
            else
            {
                _lineHeight = getModuleX(0);
            }
        }
    }

    final int getScaledSpacing()
    {
        if (!Settings.useFontScale || scale < 0)
        {
            return this._spacing2;
        }
        else
        {
            return (this._spacing2 * scale) >> 8;
        }
    }

    void computeSpacing()
    {
        if (Settings.useBitmapFont && viewportEnabled)
        {
            this._spacing2 = 1;
        }
        else if (Settings.newTextRendering)
        {
            this._spacing2 = 0;
        }
        else if (Settings.useFontInfoTable)
        {
            this._spacing2 = fontInfoTable[1];
        }
        else
        {
            this._spacing2 = getPivotX(0);
        }
    }

    final int getScaledTotalWidth()
    {
        if (!Settings.useFontScale || scale < 0)
        {
            return this._spriteTotalWidth;
        }
        else
        {
            return (this._spriteTotalWidth * this.scale) >> 8;
        }
    }

    // Returns the line breaks of the text: entry 0 holds the line count, then per line
    // the end index and the width, optionally followed by the formatting and an extra width.
    short[] wrapText(String text, int maxwidth, int maxHeight, boolean bpartial)
    {
        if (Sprite.shortBuf == null)
        {
            Sprite.shortBuf = new short[Settings.wrapBufferSize];
        }

        int stringLength = text.length();
        short tmpLineWidth = 0;
        short tagindex = 1;

        if (Settings.useBitmapFont && !Settings.useBitmapFontFreeWrap && bpartial)
        {
            GameDebug.assertCondition(false, "Warning: WrapTextB. You should enable sprite_useBitmapFontFreeWrap to use free wrap with bitmap font");
        }

        // Bitmap font with free wrap: break at any character
        if (Settings.useBitmapFont && Settings.useBitmapFontFreeWrap && viewportEnabled && bpartial)
        {
            boolean isBold = this.bold;
            boolean isInverted = this.pisCharRenderingInverted;
            int pNum = this.currentPalette;
            int format = 0;
            if (Settings.wrapStoresFormatting)
            {
                if (pNum >= 4095)
                {
                    GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                }
                format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
            }
            for (int b = 0; b < stringLength; b++)
            {
                char cE = text.charAt(b);
                if (cE == '\n')
                {
                    Sprite.shortBuf[tagindex++] = (short) b;
                    Sprite.shortBuf[tagindex++] = tmpLineWidth;
                    if (Settings.wrapStoresFormatting)
                    {
                        Sprite.shortBuf[tagindex++] = (short) format;
                        if (pNum >= 4095)
                        {
                            GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
                    }
                    if (Settings.wrapStoresExtraWidth)
                    {
                        tagindex++;
                    }
                    tmpLineWidth = 0;
                }
                else if (Settings.useTextEscapes && cE == '\\')
                {
                    // Escape sequence: '^' toggles bold, '_' toggles inversion, a digit selects the palette
                    b++;
                    if (!Settings.skipTextEscapes)
                    {
                        char c2 = text.charAt(b);
                        if (c2 == '^')
                        {
                            if (!Settings.ignoreStyleToggles)
                            {
                                isBold = !isBold;
                            }
                        }
                        else if (Settings.wrapStoresFormatting)
                        {
                            if (c2 == '_')
                            {
                                if (!Settings.ignoreStyleToggles)
                                {
                                    isInverted = !isInverted;
                                }
                            }
                            else
                            {
                                int palNum = c2 & 0xFF;
                                palNum -= '0';
                                if (palNum < paletteCount)
                                {
                                    pNum = palNum;
                                }
                            }
                        }
                    }
                }
                else
                {
                    tmpLineWidth += getCharWidth(cE) + getScaledSpacing();
                    if (tmpLineWidth > maxwidth)
                    {
                        Sprite.shortBuf[tagindex++] = (short) b;
                        Sprite.shortBuf[tagindex++] = (short) (tmpLineWidth - getCharWidth(cE) - getScaledSpacing());
                        if (Settings.wrapStoresFormatting)
                        {
                            Sprite.shortBuf[tagindex++] = (short) format;
                            format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
                        }
                        if (Settings.wrapStoresExtraWidth)
                        {
                            tagindex++;
                        }
                        tmpLineWidth = 0;
                        b--;
                    }
                }
            }
            // Last line
            Sprite.shortBuf[tagindex++] = (short) stringLength;
            Sprite.shortBuf[tagindex++] = tmpLineWidth;
            if (Settings.wrapStoresFormatting)
            {
                Sprite.shortBuf[tagindex++] = (short) format;
            }
            if (Settings.wrapStoresExtraWidth)
            {
                tagindex++;
            }
            Sprite.shortBuf[0] = (short) (tagindex / WrapFormat.getEntriesPerLine());
            return Sprite.shortBuf;
        }

        // Break at word boundaries; the "AtBreak" values hold the state at the last break point
        short lastBreak = 0;
        boolean boldAtBreak = this.bold;
        boolean invertedAtBreak = this.pisCharRenderingInverted;
        int paletteAtBreak = this.currentPalette;
        int hasBreakPoint = 0;
        short wordWidth = 0;
        boolean isBold = this.bold;
        boolean isInverted = this.pisCharRenderingInverted;
        int pNum = this.currentPalette;
        int format = 0;
        if (Settings.wrapStoresFormatting)
        {
            if (pNum >= 4095)
            {
                GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
            }
            format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
        }
        int extraWidth = 0;
        int extraWidthAtBreak = 0;
        for (int c = 0; c < stringLength; c++)
        {
            char c0 = text.charAt(c);
            if (c0 != ' '
                && (!Settings.useBitmapFont || !viewportEnabled || c0 != wrapCharMultiline)
                && (!useWordWrapChar || c0 != wrapCharWord)
                && (!Settings.useCustomWrapChar || c0 != wrapCharMultiline))
            {
                if (Settings.useTextEscapes && c0 == '\\')
                {
                    c++;
                    if (!Settings.skipTextEscapes)
                    {
                        char c2 = text.charAt(c);
                        if (c2 == '^')
                        {
                            if (!Settings.ignoreStyleToggles)
                            {
                                isBold = !isBold;
                            }
                        }
                        else if (Settings.wrapStoresFormatting)
                        {
                            if (c2 == '_')
                            {
                                if (!Settings.ignoreStyleToggles)
                                {
                                    isInverted = !isInverted;
                                }
                            }
                            else
                            {
                                int palNum = c2 & 0xFF;
                                palNum -= '0';
                                if (palNum < paletteCount)
                                {
                                    pNum = palNum;
                                }
                            }
                        }
                    }
                }
                else if (c0 == '\n')
                {
                    Sprite.shortBuf[tagindex++] = (short) c;
                    Sprite.shortBuf[tagindex++] = tmpLineWidth;
                    tmpLineWidth = 0;
                    wordWidth = 0;
                    if (Settings.wrapStoresFormatting)
                    {
                        Sprite.shortBuf[tagindex++] = (short) format;
                        if (pNum >= 4095)
                        {
                            GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        format = pNum & 0xfff | (isBold ? 4096 : 0) | (isInverted ? 8192 : 0);
                    }
                    if (Settings.wrapStoresExtraWidth)
                    {
                        if (m_isVerticalTextRendering)
                        {
                            Sprite.shortBuf[tagindex] = (short) extraWidth;
                            extraWidth = 0;
                            extraWidthAtBreak = 0;
                        }
                        tagindex++;
                    }
                }
                else
                {
                    int nCurrentPos;
                    if (c0 < ' ')
                    {
                        // Control codes: \u0001 skips the next character, \u0002 gives the frame directly
                        if (c0 == '\u0001')
                        {
                            c++;
                            continue;
                        }
                        if (c0 != '\u0002')
                        {
                            continue;
                        }
                        c++;
                        nCurrentPos = text.charAt(c);
                    }
                    else if (Settings.newTextRendering)
                    {
                        nCurrentPos = mapChar(c0);
                    }
                    else
                    {
                        nCurrentPos = charIndexMap[c0] & 0xFF;
                    }

                    int nWidthChar;
                    if (Settings.newTextRendering)
                    {
                        if (Settings.useBitmapFont && viewportEnabled)
                        {
                            nWidthChar = getCharWidth(text.charAt(c)) + getScaledSpacing();
                        }
                        else
                        {
                            if (nCurrentPos > getAnimTableSize())
                            {
                                if (Settings.debug)
                                {
                                    GameDebug.logLine("Character not available: c = " + nCurrentPos);
                                }
                                nCurrentPos = 0;
                            }
                            nWidthChar = getCharWidth(nCurrentPos) + getScaledSpacing();
                            if (Settings.wrapStoresExtraWidth && m_isVerticalTextRendering)
                            {
                                extraWidth += getVerticalAdvance(nCurrentPos);
                            }
                        }
                    }
                    else if (Settings.mapCharsDirectly)
                    {
                        nWidthChar = getCharWidth(nCurrentPos) + getScaledSpacing();
                    }
                    else if (Settings.useBitmapFont && viewportEnabled)
                    {
                        nWidthChar = getCharWidth(text.charAt(c)) + getScaledSpacing();
                    }
                    else
                    {
                        if (nCurrentPos >= getFrameModuleCount(0))
                        {
                            if (Settings.debug)
                            {
                                GameDebug.logLine("Character not available: c = " + nCurrentPos);
                            }
                            nCurrentPos = 0;
                        }
                        nWidthChar = getCharWidth(nCurrentPos) + getScaledSpacing();
                    }

                    if (isBold)
                    {
                        // Bold adds 1 pixel per char
                        nWidthChar++;
                    }
                    wordWidth += (short) nWidthChar;
                    tmpLineWidth += (short) nWidthChar;
                    if (tmpLineWidth > maxwidth)
                    {
                        // Break inside the word when breaking anywhere or when no break point exists
                        int breakInWord = !bpartial && hasBreakPoint != 0 ? 0 : 1;
                        if (breakInWord != 0)
                        {
                            tmpLineWidth -= (short) nWidthChar;
                            lastBreak = (short) (c - 1);
                        }
                        hasBreakPoint = 0;
                        // Drop trailing break characters from the line width
                        for (int tmpIndexLocal = lastBreak; tmpIndexLocal >= 0
                            && (text.charAt(tmpIndexLocal) == ' '
                                || Settings.useBitmapFont && viewportEnabled && text.charAt(tmpIndexLocal) == wrapCharMultiline
                                || Settings.useCustomWrapChar && text.charAt(tmpIndexLocal) == wrapCharMultiline
                                || useWordWrapChar && text.charAt(tmpIndexLocal) == wrapCharWord); tmpIndexLocal--)
                        {
                            if (!Settings.useCustomWrapChar && !Settings.useBitmapFont || text.charAt(tmpIndexLocal) == ' ')
                            {
                                tmpLineWidth -= (short) getScaledLineHeight();
                            }
                        }
                        if (breakInWord != 0)
                        {
                            boldAtBreak = isBold;
                            invertedAtBreak = isInverted;
                            paletteAtBreak = pNum;
                            wordWidth = 0;
                        }
                        Sprite.shortBuf[tagindex++] = (short) (lastBreak + 1);
                        Sprite.shortBuf[tagindex++] = (short) (tmpLineWidth - wordWidth);
                        if (Settings.wrapStoresFormatting)
                        {
                            Sprite.shortBuf[tagindex++] = (short) format;
                            if (pNum >= 4095)
                            {
                                GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                            }
                            isInverted = invertedAtBreak;
                            pNum = paletteAtBreak;
                            format = paletteAtBreak & 0xfff | (boldAtBreak ? 4096 : 0) | (invertedAtBreak ? 8192 : 0);
                        }
                        if (Settings.wrapStoresExtraWidth)
                        {
                            if (m_isVerticalTextRendering)
                            {
                                Sprite.shortBuf[tagindex] = (short) extraWidthAtBreak;
                                extraWidth = 0;
                                extraWidthAtBreak = 0;
                            }
                            tagindex++;
                        }
                        tmpLineWidth = 0;
                        c = lastBreak;
                        isBold = boldAtBreak;
                    }
                }
            }
            else
            {
                // Break character
                if (!Settings.useCustomWrapChar && !Settings.useBitmapFont || c0 == ' ')
                {
                    tmpLineWidth += (short) getScaledLineHeight();
                }
                lastBreak = (short) c;
                boldAtBreak = isBold;
                hasBreakPoint = 1;
                wordWidth = 0;
                if (Settings.wrapStoresFormatting)
                {
                    invertedAtBreak = isInverted;
                    paletteAtBreak = pNum;
                }
                if (tmpLineWidth > maxwidth && !bpartial)
                {
                    hasBreakPoint = 0;
                    for (int tmpIndexLocal = lastBreak; tmpIndexLocal >= 0
                        && (text.charAt(tmpIndexLocal) == ' '
                            || Settings.useBitmapFont && viewportEnabled && text.charAt(tmpIndexLocal) == wrapCharMultiline
                            || useWordWrapChar && text.charAt(tmpIndexLocal) == wrapCharWord
                            || Settings.useCustomWrapChar && text.charAt(tmpIndexLocal) == wrapCharMultiline); tmpIndexLocal--)
                    {
                        if (!Settings.useCustomWrapChar && !Settings.useBitmapFont || text.charAt(tmpIndexLocal) == ' ')
                        {
                            tmpLineWidth -= (short) getScaledLineHeight();
                        }
                    }
                    // Skip the following break characters
                    for (; lastBreak < stringLength
                        && (text.charAt(lastBreak) == ' '
                            || Settings.useBitmapFont && viewportEnabled && text.charAt(lastBreak) == wrapCharMultiline
                            || Settings.useCustomWrapChar && text.charAt(lastBreak) == wrapCharMultiline
                            || useWordWrapChar && text.charAt(lastBreak) == wrapCharWord); lastBreak++)
                    {
                    }
                    lastBreak--;
                    c = lastBreak;
                    isBold = boldAtBreak;
                    Sprite.shortBuf[tagindex++] = (short) (lastBreak + 1);
                    Sprite.shortBuf[tagindex++] = (short) (tmpLineWidth - wordWidth);
                    if (Settings.wrapStoresFormatting)
                    {
                        Sprite.shortBuf[tagindex++] = (short) format;
                        if (pNum >= 4095)
                        {
                            GameDebug.assertCondition(false, "Warning: WrapTextB formatting can only save palettes up to 4095");
                        }
                        isInverted = invertedAtBreak;
                        pNum = paletteAtBreak;
                        format = paletteAtBreak & 0xfff | (boldAtBreak ? 4096 : 0) | (invertedAtBreak ? 8192 : 0);
                    }
                    if (Settings.wrapStoresExtraWidth)
                    {
                        if (m_isVerticalTextRendering)
                        {
                            Sprite.shortBuf[tagindex] = (short) extraWidth;
                            extraWidth = 0;
                            extraWidthAtBreak = 0;
                        }
                        tagindex++;
                    }
                    tmpLineWidth = 0;
                }
                else if (Settings.wrapStoresExtraWidth && m_isVerticalTextRendering)
                {
                    extraWidthAtBreak = extraWidth;
                    extraWidth += getVerticalAdvance(mapChar(c0));
                }
            }
        }
        // Length of the last line
        Sprite.shortBuf[tagindex++] = (short) stringLength;
        Sprite.shortBuf[tagindex++] = tmpLineWidth;
        if (Settings.wrapStoresFormatting)
        {
            Sprite.shortBuf[tagindex++] = (short) format;
        }
        if (Settings.wrapStoresExtraWidth && m_isVerticalTextRendering)
        {
            if (m_isVerticalTextRendering)
            {
                Sprite.shortBuf[tagindex] = (short) extraWidth;
            }
            tagindex++;
        }

        Sprite.shortBuf[0] = (short) (tagindex / WrapFormat.getEntriesPerLine());
        return Sprite.shortBuf;
    }

    final short[] wrapTextDefault(String st, int maxWidth, int maxHeight)
    {
        return wrapText(st, maxWidth, maxHeight, m_isBoldTypeface);
    }

    // Returns the text with a '\n' inserted at every wrap point
    String insertLineBreaks(String s, int idMaxLine)
    {
        String result = "";
        short linestart = 0;

        short[] su = wrapTextDefault(s, idMaxLine, 0);

        short[] buf = su;
        for (int i = 0; i < buf[0]; ++i)
        {
            if (linestart != 0
                && ((linestart >= s.length()) || ((s.charAt(linestart)) != '\n')))
            {
                result += "\n";
            }
            if (Settings.wrapStoresFormatting)
            {
                result += s.substring(linestart, buf[3 * i + 1]);
                linestart = buf[3 * i + 1]; // Next offset
            }
            else
            {
                result += s.substring(linestart, buf[(i << 1) + 1]);
                linestart = buf[(i << 1) + 1]; // Next offset
            }
        }
        return result;
    }
}
