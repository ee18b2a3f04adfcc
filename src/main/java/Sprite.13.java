import javax.microedition.lcdui.Graphics;

public class Sprite {

	boolean clipEnabled = false;

 	int clipStart;
	int clipEnd;

	void drawLines(Graphics g, String s, short[] lines, int strX, int strY, int firstLine, int lineCount, int strAnchor, int charOffset, boolean rev) {
		// Element 0 holds the number of lines; line i's entries are read through RecordReader with
		// index i.
		int nLines = lines[0];
		int lHeight = getScaledTotalWidth();
		// A lineCount of -1 draws every line.
		if (lineCount == -1) 
			lineCount = nLines;
		// Clamps so that firstLine + lineCount never passes nLines.
		if(firstLine+lineCount > nLines)
			lineCount = nLines - firstLine;
		int deltaY = lHeight + getScaledAvgWidth();
		// Moves the block's top up so the anchor applies to the whole block. With deltaY 12 and 3
		// lines, BOTTOM lifts by 24 and VCENTER by 12.
		if((strAnchor & Graphics.BOTTOM) != 0) 
			strY -= deltaY*(lineCount-1);
		else if((strAnchor & Graphics.VCENTER) != 0) 
			strY -= (deltaY*(lineCount-1)) >> 1;
		
		// Palette, bold and flagB are saved here because lineStyles overwrites them per line; they
		// are restored after the loops.
		defaultPaletteIndex = currentPalette;
		boolean auxFlagA = bold;
		boolean auxFlagB = flagB;
		
		if(charOffset >= 0) {
			// Slot 1 of the previous line is where this line starts, so lastIndexC becomes that
			// start plus charOffset. It is reset to -1 at the end.
			lastIndexC = (firstLine > 0) ? RecordReader.getSlot1(lines, firstLine-1) : 0;
			lastIndexC += charOffset;
		}
		
		int tmp = 0;
		int linePrinted = 0;
		// Lines outside the clip rectangle are not drawn; the extra deltaY margin keeps partly
		// visible lines.
		int startPosY  = GameLoopBase.getClipY(g);
		int endPosY  = startPosY + GameLoopBase.getClipHeight(g);
		// widen the visible range by one line at top and bottom
		startPosY -= deltaY;
		endPosY += deltaY;

		if(rev) {
			// Walks from the last line backwards, but still places the first printed line at strY,
			// so the order on screen is reversed.
			for(int i2 = nLines-1; i2 >= firstLine && linePrinted <= lineCount - 1; i2--, linePrinted++) {
				// Line i spans from slot 1 of line i-1 up to slot 1 of line i. lineStart and
				// lineEnd limit what layout and drawing read.
				lineStart = ((i2 > 0) ? RecordReader.getSlot1(lines, i2-1) : 0);
				lineEnd = RecordReader.getSlot1(lines, i2);
				// Skips the leading '\n' (code 10) that ends the previous line.
				if((lineStart < s.length()) && (s.charAt(lineStart) == 10))
					lineStart++;

				int pX = strX;
				int pY = strY + deltaY*linePrinted;
				
				// Lines above the range only continue, because later lines may enter it;
				// linePrinted still counts them.
				if(pY >= startPosY) {
					if(pY > endPosY) // below the visible area
						break;
					if(Settings.lineClipping && clipEnabled) {
						if(pY < clipStart)
							continue;
						if(pY > clipEnd)
							break;
					}
					
					if((strAnchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER | Graphics.RIGHT)) != 0) {

						// fontScale is fixed point with 256 meaning 1.0, so >> 8 gives the scaled
						// width and >> 9 half of it. Width 100 at scale 384 shifts RIGHT by 150
						// and HCENTER by 75.
						if (Settings.fontScaling && fontScale >= 0) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pX -= (RecordReader.getSlot2(lines, i2) * fontScale) >> 8;
							else if((strAnchor & Graphics.HCENTER) != 0)
								pX -= (RecordReader.getSlot2(lines, i2) * fontScale) >> 9;
						}else if((strAnchor & Graphics.RIGHT) != 0)
							pX -= RecordReader.getSlot2(lines, i2);
						else if((strAnchor & Graphics.HCENTER) != 0)
							pX -= RecordReader.getSlot2(lines, i2) >> 1;

						// in vertical mode the line is shifted vertically as well
						if(Settings.verticalText && verticalMode) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pY -= RecordReader.getSlot4(lines, i2);
							else if((strAnchor & Graphics.HCENTER) != 0)
								pY -= RecordReader.getSlot4(lines, i2) >> 1;
						}

						// Offsets only this line's own height; the block shift was applied before
						// the loop.
						if((strAnchor & Graphics.BOTTOM) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth();
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth();
							else
								pY -= getModuleY(1);
						} else if((strAnchor & Graphics.VCENTER) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth() >> 1;
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth() >> 1;
							else
								pY -= getModuleY(1) >> 1;
						}
					}
					
					if(Settings.lineStyles) {
						// Bit 0x1000 sets bold and bit 0x2000 sets flagB.
						tmp = RecordReader.getSlot3(lines, i2);
						bold =(tmp & 0x1000) != 0;
						flagB =(tmp & 0x2000) != 0;
						setCurrentPalette(tmp & 0xfff); //Palette is stored in the low 12 bits
					}
					// Anchor 0 because the position is already adjusted for strAnchor.
					drawString(g, s, pX, pY, 0, false);
				}
			}
		} else {
			for (int i = firstLine; i < nLines && linePrinted <= lineCount - 1; i++, linePrinted++) { 
				lineStart = ((i > 0) ? RecordReader.getSlot1(lines, i-1) : 0);
				lineEnd = RecordReader.getSlot1(lines, i);
				if((lineStart < s.length()) && (s.charAt(lineStart) == 10))
					lineStart++;
				
				
				int pX = strX;
				int pY = strY + deltaY*linePrinted;
				
				if(pY >= startPosY) {
					if(pY > endPosY) // below the visible area
						break;
					if(Settings.lineClipping && clipEnabled) {
						if(pY < clipStart)
							continue;
						if(pY > clipEnd)
							break;
					}

					
					if((strAnchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER | Graphics.RIGHT)) != 0) {

						if (Settings.fontScaling && fontScale >= 0) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pX -= (RecordReader.getSlot2(lines, i) * fontScale) >> 8;
							else if((strAnchor & Graphics.HCENTER) != 0)
								pX -= (RecordReader.getSlot2(lines, i) * fontScale) >> 9;
						}else if((strAnchor & Graphics.RIGHT) != 0)
							pX -= RecordReader.getSlot2(lines, i);
						else if((strAnchor & Graphics.HCENTER) != 0)
							pX -= RecordReader.getSlot2(lines, i) >> 1;
						
						// in vertical mode the line is shifted vertically as well
						if(Settings.verticalText && verticalMode) {
							if((strAnchor & Graphics.RIGHT) != 0)
								pY -= RecordReader.getSlot4(lines, i);
							else if((strAnchor & Graphics.HCENTER) != 0)
								pY -= RecordReader.getSlot4(lines, i) >> 1;
						}

						if((strAnchor & Graphics.BOTTOM) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth();
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth();
							else
								pY -= getModuleY(1);
						} else if((strAnchor & Graphics.VCENTER) != 0) {
							if(Settings.dynamicFont)
								pY -= getScaledTotalWidth() >> 1;
							else if(Settings.lineClipping && clipEnabled)
								pY -= getScaledTotalWidth() >> 1;
							else
								pY -= getModuleY(1) >> 1;
						}
					}
					if(Settings.lineStyles) {
						tmp = RecordReader.getSlot3(lines, i);
						bold =(tmp & 0x1000) != 0;
						flagB =(tmp & 0x2000) != 0;
						setCurrentPalette(tmp & 0xfff); //Palette is stored in the low 12 bits
					}
					drawString(g, s, pX, pY, 0, false);
				}
			}
		}
		
		// -1 makes layout measure the whole string again.
		lineStart = -1;
		lineEnd = -1;
		lastIndexC = -1;
		currentPalette = defaultPaletteIndex;
		
		if(Settings.lineStyles) {
			bold = auxFlagA;
			flagB = auxFlagB;
		}
		if (Settings.textDrawDelay) {
			try {
				Thread.sleep(Settings.textDrawDelayMs);
			} catch (Exception ex) {}
		}
	}

	/**
	 * charOffset -1 leaves lastIndexC unchanged.
	 */
	final void drawLines(Graphics g, String s, short[] lines, int strX, int strY, int firstLine, int lineCount, int strAnchor) {
		drawLines(g,s,lines,strX, strY, firstLine, lineCount, strAnchor, -1, defaultReverse);
	}

	void drawLines(Graphics g, String s, short[] lines, int strX, int strY, int firstLine, int lineCount, int strAnchor, int charOffset) { 
		drawLines(g,s,lines,strX, strY, firstLine, lineCount, strAnchor, charOffset, defaultReverse);
	}
	
	final void layoutString(String s) {
		layout(s, null);
	}
	
	/**
	 * Measures the text into the static curIndex (width) and baseOffset (height); s wins over ca,
	 * and nothing changes when both are null.
	 */
	void layout(String s, char[] ca) {
		if(s == null && ca == null)
			return;
		
		curIndex = 0;
		if((Settings.verticalText && Settings.dynamicFont && verticalMode) || (Settings.extraSpacingText && Settings.dynamicFont && extraLineSpacing != 0))
			baseOffset = 0;
		else
			baseOffset = getScaledTotalWidth();

		int posX = 0, posY = 0;
		int cnt = 0;	// line count
		int tmvp = 0, mltv = 0;

		if(Settings.verticalText && verticalMode) {
			baseX = 0;
			baseY = 0;
		}
		
		final boolean s_not_null = (s != null);
		// Only the range set by drawLines is measured; -1 means from the start or up to the end.
		final int charsFrom = (lineStart >= 0 ) ? lineStart : 0;
		final int charsTo;
		if(s_not_null)
			charsTo = (lineEnd >= 0) ? lineEnd : s.length();
		else
			charsTo = (lineEnd >= 0) ? lineEnd : ca.length;
		boolean auxFlagA = bold;
		
		for(int pos = charsFrom; pos < charsTo; pos++) {
			char chr = (s_not_null) ? s.charAt(pos) : ca[pos];
			
			if (Settings.textEscapes && chr == '\\') {
				// escape sequence: "\^" toggles bold
				pos++;
				if(!Settings.noCaretEscape && ((s_not_null) ? s.charAt(pos) : ca[pos]) == '^' && !Settings.noBoldEscape)
					auxFlagA = !auxFlagA;
			} else {
				int c;
				if(chr > 32) {
					if(!Settings.lineClipping && flagVA && chr == skipChar)
						continue;
					if(Settings.dynamicFont)
						c = mapChar(chr);
					else {
						if(Settings.debugText && charIndexMap == null)
							GameDebug.logLine("ERROR: _pMapChar is null !!!");
						// Masked to read the map byte as 0..255.
						c = charIndexMap[chr] & 0xff;
					}
				}else {
					if(chr == 32 || (Settings.lineClipping && clipEnabled && chr == breakChar) || (Settings.breakCharAsSpace && chr == breakChar)) {
						if((!Settings.breakCharAsSpace && !Settings.lineClipping) || chr == ' ')
							posX += getScaledLineHeight();
						if(Settings.dynamicFont) {
							if(Settings.verticalText && verticalMode) {
								posY += Math.abs(getVerticalAdvance(mapChar(chr)));
								continue;
							}
							if(Settings.extraSpacingText && extraLineSpacing != 0)
								posY += Math.abs(extraLineSpacing);
						}
						continue;
					} else if(chr == '\n') {
						// In this mode each line keeps the widest posX and the largest posY seen
						// so far, instead of summing line heights.
						if((Settings.verticalText && Settings.dynamicFont && verticalMode) || (Settings.extraSpacingText && Settings.dynamicFont && extraLineSpacing != 0)) {
							if(posX  > curIndex) {
								curIndex = posX;
								if (Settings.verticalText && verticalMode)
									mltv = cnt;
							}
							if(posY > baseOffset){
								baseOffset = posY;
								tmvp = cnt;
							}
							cnt++;
							posX = (Settings.verticalText && verticalMode) ? cnt * getOverlapSpacing() : 0;
							posY = 0;
						} else {
							if(posX > curIndex) 
								curIndex = posX;
							posX = 0;
							// Each newline adds one line pitch to the height.
							baseOffset += getScaledAvgWidth() + getScaledTotalWidth();
						}
						continue;
					} else if(chr == 1) {
						// skip the parameter of the control code
						pos++;
						continue;
					} else if( chr == 2) { 
						// the next character holds the glyph index
						pos++;
						c = (s_not_null) ? s.charAt(pos) : ca[pos];
					} else {
						continue;
					}
				}
				if (Settings.dynamicFont) {
					if(Settings.lineClipping && clipEnabled)
						posX += getCharWidth((s_not_null) ?s.charAt(pos) :ca[pos]) + getScaledSpacing();
					else {
						if(Settings.debugText && c > getAnimTableSize()) {
							GameDebug.logLine("Character not available: c = " + c);
							c = 0;
						}
						posX += getCharWidth(c) + getScaledSpacing();
					}
					if(Settings.verticalText && verticalMode)
						posY += Math.abs(getVerticalAdvance(c));
					else
						posY += Math.abs(extraLineSpacing);
				} else{ 
					if (Settings.fastCharWidth)
						posX += getCharWidth(c) + getScaledSpacing();
					else {
						if(Settings.lineClipping && clipEnabled)
							posX += getCharWidth((s_not_null) ?s.charAt(pos) :ca[pos]) + getScaledSpacing();
						else {
							if(Settings.debugText && (c >= getFrameModuleCount(0))) {
								GameDebug.logLine("Character not available: c = " + c);
								c = 0;
							}
							posX += getCharWidth(c) + getScaledSpacing();
						}
					}
				}
				// Bold glyphs are one pixel wider.
				if (auxFlagA)
					posX++;
			} //if
		} //for

		// The last line has no trailing '\n', so it is closed here the same way.
		if((Settings.verticalText && Settings.dynamicFont && verticalMode) || (Settings.extraSpacingText && Settings.dynamicFont && extraLineSpacing != 0)) {
			if (posX > curIndex) {
				curIndex = posX;
				if (Settings.verticalText && verticalMode)
					mltv = cnt;
			}
			if(posY > baseOffset){
				baseOffset = posY;
				tmvp = cnt;
			}
			cnt++;
		} else {
			if(posX > curIndex)
				curIndex = posX;
		}
		
		// drop the spacing after the last character
		if(Settings.dynamicFont) {
			if(curIndex > 0)
				curIndex -= getScaledSpacing();
			
			if(Settings.verticalText && verticalMode) {
				// For 3 lines with pitch 12, base is 36; it is added for the total and then
				// removed for baseY.
				int base = cnt*(getScaledAvgWidth() + getScaledTotalWidth());
				int spacing = cnt*getOverlapSpacing();
				baseOffset += base;
				curIndex += (cnt - mltv) * getOverlapSpacing();

				baseX = curIndex - spacing;
				baseY = baseOffset - base;
				if(getMarkerY(0, 0) >= 0)
					baseY = -baseY;
			}else if(Settings.extraSpacingText && extraLineSpacing != 0) {
				int base = cnt*(getScaledAvgWidth() + getScaledTotalWidth());
				baseOffset += base - Math.abs(extraLineSpacing);
				
				baseX = curIndex;
				baseY = baseOffset - base;
				if(extraLineSpacing > 0)
					baseY = -baseY;
			}
		} else {
			if(Settings.moduleSpacingTrim && curIndex > 0)
				curIndex -= charModuleData[1];
			else if(curIndex > 0)
				curIndex -= getScaledSpacing();
		}
	}

	void drawString(Graphics g, String s, int strX, int strY, int strAnchor) {
		drawString(g, s, strX, strY, strAnchor, true);
	}

	void drawString(Graphics g, String s, int strX, int strY, int strAnchor, boolean withVp) {
		renderText(g, s, null, strX, strY, strAnchor, withVp, true);
	}
	
	static int defaultPaletteIndex;
	static int curIndex;
	static int baseOffset;
	static int baseX;
	static int baseY;

	boolean verticalMode = false;
	int extraLineSpacing;

	boolean flagB = false;
	boolean bold = false;
	
	byte[] charIndexMap = sharedPixels;
	
	int fontScale = -1; // 256 = unscaled, negative = off
	
	
	static int lineStart;
	static int lineEnd;
	static int lastIndexC;
	byte[] charModuleData;
	int currentPalette;

	static char breakChar;
	static boolean flagVA;
	static char skipChar;
	
	static boolean defaultReverse;
}
