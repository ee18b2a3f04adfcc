import javax.microedition.lcdui.Image;

public class Sprite
{

  /**
   * Parses one single-image block from offset and returns the offset just past it, so the caller
   * can keep reading. Multi-byte values are little-endian. With the 0x40000000 flag the block
   * holds moduleByte images, each with its own palettes; otherwise it holds exactly one.
   */
  int loadSingleImage(int offset, byte[] data, int paletteMask, int reserved)
  {
    if (!Config.checkSpriteFormatFlags || (this.flags & 0x20000000) != 0)
      {
	if ((this.flags & 0x40000000) != 0)
	  {
	    this.moduleByte = data[offset++];
	    // bytesMatrix holds the palettes of each image and is indexed like moduleBlocks.
	    this.bytesMatrix = new byte[this.moduleByte][];
	  }
	else
	  this.moduleByte = 1;
	this.colorCounts = new int[this.moduleByte];
	this.moduleBlocks = new byte[this.moduleByte][];
	for (int image = 0; image < this.moduleByte; image++)
	  {
	    if ((this.flags & 0x40000000) != 0)
	      {
		// two header words that are read but not used here
		short firstHeaderWord = (short) ((data[offset++] & 0xff)
						 + ((data[offset++] & 0xff) << 8));
		short secondHeaderWord = (short) ((data[offset++] & 0xff)
						  + ((data[offset++] & 0xff) << 8));
	      }
	    int size;
	    if ((this.flags & 0x80) != 0)
	      size = ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
		      + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff)
							   << 24));
	    else
	      {
		// This is read as a signed 16-bit value, so any size of 32768 or more comes out negative;
		// the bytes 0x00,0x80 give -32768.
		size = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff)
							   << 8));
		if (size < 0)
		  Debug.assertCondition
		    (false, "LoadingSingleImage: size read as short is negative. You need to add BS_IMAGE_SIZE_INT to this sprites export flags");
	      }
	    if (Config.debugLoading)
	      Debug.logLine(new StringBuffer().append("png size = ").append
			    (size).toString());
	    int pngOffset = 0;
	    if (Config.pngImageMode)
	      {
		if (Config.useImageBlocks)
		  this.moduleBlocks[image] = data;
		else
		  this.compressedModuleData = data;
		// The data is kept by reference, not copied, so pngOffset marks where this image starts
		// inside the caller's array. The palette patching below writes into that array in place.
		pngOffset = offset;
		offset += size;
	      }
	    else if (Config.useImageBlocks)
	      {
		this.moduleBlocks[image] = new byte[size];
		System.arraycopy(data, offset, this.moduleBlocks[image], 0,
				 size);
		offset += size;
	      }
	    else if ((this.flags & 0x40000000) != 0)
	      {
		this.moduleBlocks[image] = new byte[size];
		System.arraycopy(data, offset, this.moduleBlocks[image], 0,
				 size);
		offset += size;
	      }
	    else
	      {
		this.compressedModuleData = new byte[size];
		System.arraycopy(data, offset, this.compressedModuleData, 0,
				 size);
		offset += size;
	      }
	    this.paletteCount = data[offset++] & 0xff;
	    if (Config.debugLoading)
	      Debug.logLine(new StringBuffer().append("_palettes = ").append
			    (this.paletteCount).toString());
	    if (this.paletteCount > Config.maxSpritePalettes)
	      Debug.assertCondition
		(false, "Sprite is using more palettes than MAX_SPRITE_PALETTES, please increase this value in GLLibConfig!");
	    int colors;
	    int rgbSize;
	    int alphaSize;
	    if ((this.flags & 0x40000000) != 0)
	      {
		colors = data[offset++] & 0xff;
		if (colors == 0)
		  colors = 256;
		if (Config.debugLoading)
		  Debug.logLine(new StringBuffer().append("colors = ").append
				(colors).toString());
		// Each palette is an RGB block of 3 bytes per color plus 4, then an alpha block of 1 byte
		// per color plus 4. For 16 colors that is 52 + 20 = 72 bytes; a stored count of 0 means
		// 256 colors, giving 772 + 260 = 1032.
		rgbSize = colors * 3 + 4;
		alphaSize = colors + 4;
		int paletteSize = rgbSize + alphaSize;
		if (Config.debugLoading)
		  Debug.logLine(new StringBuffer().append("pal_size = ").append
				(paletteSize).toString());
		// Palette 0 is copied out of the image data, so only paletteCount - 1 further palettes
		// follow in the stream. paletteCount must be at least 1 for slot 0 to exist.
		this.bytesMatrix[image] = new byte[this.paletteCount * paletteSize];
		// the first palette is taken from the image data itself
		System.arraycopy(this.moduleBlocks[image], 41 + pngOffset,
				 this.bytesMatrix[image], 0, rgbSize);
		// The alpha block sits 8 bytes after the end of the RGB block within the image data.
		System.arraycopy(this.moduleBlocks[image],
				 41 + rgbSize + 8 + pngOffset,
				 this.bytesMatrix[image], rgbSize, alphaSize);
		System.arraycopy(data, offset, this.bytesMatrix[image], paletteSize,
				 (this.paletteCount - 1) * paletteSize);
		offset += (this.paletteCount - 1) * paletteSize;
	      }
	    else
	      {
		colors = data[offset++] & 0xff;
		if (colors == 0)
		  colors = 256;
		if (Config.debugLoading)
		  Debug.logLine(new StringBuffer().append("colors = ").append
				(colors).toString());
		rgbSize = colors * 3 + 4;
		alphaSize = colors + 4;
		int paletteSize = rgbSize + alphaSize;
		if (Config.debugLoading)
		  Debug.logLine(new StringBuffer().append("pal_size = ").append
				(paletteSize).toString());
		this.paletteData = new byte[this.paletteCount * paletteSize];
		// the first palette is taken from the image data itself
		if (Config.useImageBlocks)
		  {
		    System.arraycopy(this.moduleBlocks[0], 41 + pngOffset,
				     this.paletteData, 0, rgbSize);
		    System.arraycopy(this.moduleBlocks[0],
				     41 + rgbSize + 8 + pngOffset,
				     this.paletteData, rgbSize, alphaSize);
		  }
		else
		  {
		    System.arraycopy(this.compressedModuleData, 41 + pngOffset,
				     this.paletteData, 0, rgbSize);
		    System.arraycopy(this.compressedModuleData,
				     41 + rgbSize + 8 + pngOffset,
				     this.paletteData, rgbSize, alphaSize);
		  }
		System.arraycopy(data, offset, this.paletteData, paletteSize,
				 (this.paletteCount - 1) * paletteSize);
		offset += (this.paletteCount - 1) * paletteSize;
		// scan the alpha values of every palette
		int alphaIndex = rgbSize;
		for (int palette = 0; palette < this.paletteCount; palette++)
		  {
		    for (int color = 0; color < colors; color++)
		      {
			int alpha = this.paletteData[alphaIndex] & 0xff;
			// hasAlpha is set for any entry below 255; hasPalette is set only for entries strictly
			// between 0 and 255.
			if (alpha != 255)
			  {
			    this.hasAlpha = true;
			    if (alpha != 0)
			      this.hasPalette = true;
			  }
			alphaIndex++;
		      }
		    // After one palette's colors, this skips the 4 trailing alpha bytes and the next
		    // palette's RGB block, landing on that palette's first alpha byte. With 16 colors the
		    // index goes 52, then 68, then 124 = 72 + 52.
		    alphaIndex += 4 + rgbSize;
		  }
	      }
	    this.colorCounts[image] = colors;
	    if (Config.debugLoading)
	      Debug.logLine("...read pal data");
	    if (Config.pngImageMode)
	      {
		if (!Config.disableTransformCache
		    && (Config.cacheFlipH || Config.cacheFlipV))
		  this.cachedModuleImages = new Image[this.paletteCount][][];
		else
		  this.cachedImages = new Image[this.paletteCount][];
		for (int palette = 0; palette < this.paletteCount; palette++)
		  {
		    // Bit N of paletteMask selects palette N. Palettes whose bit is clear get no image,
		    // and their slot stays null.
		    if ((paletteMask & 1 << palette) != 0)
		      {
			// patch the image data with the selected palette
			if (Config.useImageBlocks)
			  {
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize),
			       this.moduleBlocks[0], 41 + pngOffset, rgbSize);
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize) + rgbSize,
			       this.moduleBlocks[0],
			       41 + rgbSize + 8 + pngOffset, alphaSize);
			  }
			else
			  {
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize),
			       this.compressedModuleData, 41 + pngOffset, rgbSize);
			    System.arraycopy
			      (this.paletteData,
			       palette * (rgbSize + alphaSize) + rgbSize,
			       this.compressedModuleData,
			       41 + rgbSize + 8 + pngOffset, alphaSize);
			  }
			if (!Config.disableTransformCache
			    && (Config.cacheFlipH
				|| Config.cacheFlipV))
			  {
			    // There is one image per palette, because the whole single image counts as one
			    // module here.
			    this.cachedModuleImages[palette] = new Image[1][1];
			    if (Config.useImageBlocks)
			      this.cachedModuleImages[palette][0][0]
				= ImageTools.createImageFromBytes(this.moduleBlocks[0],
								  pngOffset, size);
			    else
			      this.cachedModuleImages[palette][0][0]
				= ImageTools.createImageFromBytes(this.compressedModuleData,
								  pngOffset, size);
			    if (Config.trackImageMemory)
			      {
				allocatedCount++;
				allocatedBytes
				  += (this.cachedModuleImages[palette][0][0]
					      .getWidth
				      () * (this.cachedModuleImages[palette][0]
						    [0].getHeight
					    ()));
			      }
			  }
			else
			  {
			    this.cachedImages[palette] = new Image[1];
			    if (Config.useImageBlocks)
			      this.cachedImages[palette][0]
				= ImageTools.createImageFromBytes(this.moduleBlocks[0],
								  pngOffset, size);
			    else
			      this.cachedImages[palette][0]
				= ImageTools.createImageFromBytes(this.compressedModuleData,
								  pngOffset, size);
			    if (Config.trackImageMemory)
			      {
				allocatedCount++;
				allocatedBytes
				  += (this.cachedImages[palette][0].getWidth
				      () * (this.cachedImages[palette][0]
						.getHeight
					    ()));
			      }
			  }
		      }
		  }
		// The palette copies and image bytes are dropped once the images exist, so in this mode no
		// other palette can be built later from this sprite.
		this.paletteData = null;
		if (Config.useImageBlocks)
		  {
		    this.moduleBlocks[0] = null;
		    this.moduleBlocks = null;
		  }
		else
		  this.compressedModuleData = null;
	      }
	  }
      }
    return offset;
  }
  
  int loadRawData(int offset, byte[] data) {
    if ((this.flags & 0x20000000) != 0)
      Debug.assertCondition
	(false, "LoadData_useRAW: loading RAW Image data for sprite, SINGLE IMAGE not supported currently!");
    // pixelFormat picks the decoder below; the second word is read only to advance offset.
    short pixelFormat = (short) ((data[offset++] & 0xff)
				 + ((data[offset++] & 0xff) << 8));
    short headerWord = (short) ((data[offset++] & 0xff)
				+ ((data[offset++] & 0xff) << 8));
    if (Config.debugLoading)
      Debug.logLine("LoadData_useRaw: Loading RAW Module Images");
    if ((this.flags & 0x40000000) != 0)
      {
	this.paletteCount = data[offset++];
	if (Config.debugLoading)
	  Debug.logLine
	    (new StringBuffer().append
	     ("LoadData_useRaw: Loading RAW Module Images with ").append
	     (this.paletteCount).append(" images (aka palettes)").toString());
      }
    else
      this.paletteCount = 1;
    // An existing pixel table is kept and only its missing rows are allocated, so a second load
    // refills it rather than replacing it.
    if (this.cachedPixels2 == null)
      this.cachedPixels2 = new int[this.paletteCount][][];
    if (pixelFormat == -30584)
      {
	this.hasAlpha = true;
	this.hasPalette = true;
	if (Config.debugLoading)
	  Debug.logLine("LoadData_useRaw: Pixel Format is 8888");
      }
    else if (pixelFormat == -30712)
      {
	this.hasAlpha = false;
	this.hasPalette = false;
	if (Config.debugLoading)
	  Debug.logLine("LoadData_useRaw: Pixel Format is 0888");
      }
    else if (pixelFormat == 17476)
      {
	this.hasAlpha = false;
	this.hasPalette = false;
	if (Config.debugLoading)
	  Debug.logLine("LoadData_useRaw: Pixel Format is 4444");
      }
    for (int palette = 0; palette < this.paletteCount; palette++)
      {
	if (this.cachedPixels2[palette] == null)
	  this.cachedPixels2[palette] = new int[this.moduleCount][];
	for (int module = 0; module < this.moduleCount; module++)
	  {
	    // length is the module's byte count, not its pixel count; each decoder below divides it by
	    // its bytes per pixel.
	    int length = ((data[offset++] & 0xff)
			  + ((data[offset++] & 0xff) << 8)
			  + ((data[offset++] & 0xff) << 16)
			  + ((data[offset++] & 0xff) << 24));
	    int[] pixels = new int[length];
	    if (pixelFormat == -30584)
	      {
		// Four bytes per pixel, with the first byte in the top 8 bits: 0x80,0x11,0x22,0x33 gives
		// 0x80112233.
		int count = length >> 2;
		for (int p = 0; p < count; p++)
		  {
		    pixels[p]
		      = ((data[offset++] & 0xff) << 24
			 | (data[offset++] & 0xff) << 16
			 | (data[offset++] & 0xff) << 8
			 | data[offset++] & 0xff);
		    // magenta is the transparent key color
		    if ((pixels[p] & 0xffffff) == 16711935)
		      pixels[p] = 16711935;
		  }
	      }
	    else if (pixelFormat == -30712)
	      {
		// Three bytes per pixel, with alpha forced to 255: 0x12,0x34,0x56 gives 0xFF123456.
		// Magenta is rewritten with alpha 0, which is why it sets hasAlpha.
		int count = length / 3;
		for (int p = 0; p < count; p++)
		  {
		    pixels[p]
		      = (((data[offset++] & 0xff) << 16)
			 + ((data[offset++] & 0xff) << 8)
			 + (data[offset++] & 0xff) | ~0xffffff);
		    if ((pixels[p] & 0xffffff) == 16711935)
		      {
			pixels[p] = 16711935;
			this.hasAlpha = true;
		      }
		  }
	      }
	    else if (pixelFormat == 17476)
	      {
		// Two bytes per pixel, holding four 4-bit channels in alpha, red, green, blue order.
		int count = length >> 1;
		for (int p = 0; p < count; p++)
		  {
		    // expand each 4-bit channel to 8 bits
		    int alpha = (data[offset] & 0xf0 | data[offset] >> 4 & 0xf);
		    // Repeating the nibble maps 0x0..0xF evenly onto 0x00..0xFF; a byte of 0xF3 gives
		    // alpha 0xFF and red 0x33.
		    int red = ((data[offset] & 0xf) << 4 | data[offset] & 0xf);
		    int green = (data[offset + 1] & 0xf0
				 | data[offset + 1] >> 4 & 0xf);
		    int blue = ((data[offset + 1] & 0xf) << 4
				| data[offset + 1] & 0xf);
		    offset += 2;
		    pixels[p] = alpha << 24 | red << 16 | green << 8 | blue;
		    if ((pixels[p] & 0xffffff) == 16711935)
		      {
			pixels[p] = 16711935;
			this.hasAlpha = true;
		      }
		    if (alpha != 255)
		      {
			this.hasAlpha = true;
			if (alpha != 0)
			  this.hasPalette = true;
		      }
		  }
	      }
	    else
	      Debug.logLine(new StringBuffer().append
			    ("LoadData_useRaw: Unknown Pixel Format: 0x").append
			    (Integer.toHexString(pixelFormat)).toString());
	    this.cachedPixels2[palette][module] = pixels;
	  }
      }
    return offset;
  }
  
  /**
   * Builds cached images or pixel arrays for palette pal over modules from through to, both
   * inclusive. With fromPal >= 0 nothing is decoded, and palette pal shares the entries of
   * fromPal.
   */
  void buildCacheImages(int pal, int from, int to, int fromPal) {
    ensureCacheSlot(pal);
    if (sceneEnabled && cacheEffectParams != null)
      initCacheEffect(pal);
    
    if (Config.pngImageMode) {
      if (Config.buildModuleImageCache) {
	if (Config.debugLoading)
	  Debug.logLine(new StringBuffer().append
			("BuildCacheImages(").append
			(pal).append(", ").append
			(from).append(", ").append
			(to).append(", ").append
			(fromPal).append
			(")... ").append
			(this).toString());
	if (this.moduleCount == 0)
	  return;
	// -1 means up to the last module
	if (to == -1)
	  to = this.moduleCount - 1;
	if (!Config.disableTransformCache
	    && (Config.cacheFlipH
		|| Config.cacheFlipV))
	  {
	    if (this.cachedModuleImages == null)
	      this.cachedModuleImages = new Image[this.paletteCount][][];
	    if (this.cachedModuleImages[pal] == null)
	      this.cachedModuleImages[pal] = new Image[this.moduleCount][1];
	  }
	else
	  {
	    if (this.cachedImages == null)
	      this.cachedImages = new Image[this.paletteCount][];
	    if (this.cachedImages[pal] == null)
	      this.cachedImages[pal] = new Image[this.moduleCount];
	  }
	// Entries are copied by reference, so both palettes point at the same Image objects. fromPal
	// must already be built over this range.
	if (fromPal >= 0)
	  {
	    // share the images already built for another palette
	    if (!Config.disableTransformCache
		&& (Config.cacheFlipH
		    || Config.cacheFlipV))
	      {
		for (int i = from; i <= to; i++)
		  this.cachedModuleImages[pal][i]
		    = this.cachedModuleImages[fromPal][i];
	      }
	    else
	      {
		for (int i = from; i <= to; i++)
		  this.cachedImages[pal][i]
		    = this.cachedImages[fromPal][i];
	      }
	  }
	else
	  {
	    // The frame builders read the current palette, so it is switched to pal for the build and
	    // put back afterwards, and callers see it unchanged.
	    int savedPalette = this.currentPalette;
	    this.currentPalette = pal;
	    if (!Config.disableCacheLock
		&& cacheLocked)
	      { }
	    if (!Config.disableTransformCache
		&& (Config.cacheFlipH || Config.cacheFlipV))
	      {
		for (int module = from; module <= to; module++)
		  {
		    if (!Config.filterModulesByAlpha
			|| getAlphaValue(module) == 0)
		      {
			if (Config.debugLoading)
			  Debug.logLine(new StringBuffer().append
					(" Caching image for module ").append
					(module).toString());
			// Modules with a zero width or height get no image, and their cache slot stays null.
			if (this.getModuleX(module) > 0
			    && this.getModuleY(module) > 0)
			  this.cachedModuleImages[pal][module][0]
			    = this.buildFramePng(this.currentPalette,
						 false, module,
						 this.getModuleX(module),
						 this.getModuleY(module), 0);
		      }
		  }
	      }
	    else
	      {
		for (int module = from; module <= to; module++)
		  {
		    if (!Config.filterModulesByAlpha
			|| getAlphaValue(module) == 0)
		      {
			if (Config.debugLoading)
			  Debug.logLine(new StringBuffer().append
					(" Caching image for module ").append
					(module).toString());
			if (this.getModuleX(module) > 0
			    && this.getModuleY(module) > 0)
			  this.cachedImages[pal][module]
			    = this.buildFramePng(this.currentPalette,
						 false, module,
						 this.getModuleX(module),
						 this.getModuleY(module), 0);
		      }
		  }
	      }
	    if (!Config.disableCacheLock
		&& cacheLocked)
	      { }
	    this.currentPalette = savedPalette;
	  }
	if (!Config.disableCacheLock
	    && cacheLocked)
	  { }
      }
    } else {
      if (Config.debugLoading)
	Debug.logLine(new StringBuffer().append
		      ("BuildCacheImages(").append
		      (pal).append(", ").append
		      (from).append(", ").append
		      (to).append(", ").append
		      (fromPal).append
		      (")... ").append
		      (this).toString());
      if (this.moduleCount == 0)
	return;
      // -1 means up to the last module
      if (to == -1)
	to = this.moduleCount - 1;
      if (Config.supportRgbModules
	  && (!Config.checkSpriteFormatFlags
	      || (this.flags & 0x1000008) != 0))
	{
	  if (fromPal >= 0)
	    {
	      for (int i = from; i <= to; i++)
		{
		  if (!Config.cacheAsPixels
		      && (!Config.allowPixelCacheFlag
			  || (this.cacheFlags & 0x1) == 0))
		    this.cachedImages[pal][i]
		      = this.cachedImages[fromPal][i];
		  else
		    this.cachedPixels2[pal][i]
		      = this.cachedPixels2[fromPal][i];
		}
	    }
	  else
	    {
	      int savedPalette = this.currentPalette;
	      this.currentPalette = pal;
	      if (!Config.disableCacheLock
		  && cacheLocked)
		{ }
	      for (int module = from; module <= to; module++)
		{
		  if ((!Config.trackModuleUsage
		       || this.moduleUsage == null
		       || this.moduleUsage[module] != 0)
		      && (!Config.filterModulesByAlpha
			  || getAlphaValue(module) == 0))
		    {
		      if (Config.debugLoading)
			Debug.logLine(new StringBuffer().append
				      (" Caching image for module ").append
				      (module).toString());
		      // The values from getModuleX and getModuleY serve as width and height here.
		      int width = this.getModuleX(module);
		      int height = this.getModuleY(module);
		      int numPixels = width * height;
		      if (width > 0 && height > 0)
			{
			  int[] pixels;
			  // Raw-pixel sprites were already decoded by loadRawData into cachedPixels2, so those
			  // pixels are used as they are.
			  if (Config.supportRawPixels
			      && (this.flags & 8) != 0)
			    pixels = this.cachedPixels2[pal][module];
			  else if (Config.supportScaling
				   && Sprite.initDoneFlag)
			    {
			      pixels = getScaledFrameRgb(module);
			      // Scaled pixels come back at the scaled size, so width, height and numPixels
			      // follow it.
			      width = Scaler.scaleWidth(this.getModuleX(module));
			      height = Scaler.scaleHeight(this.getModuleY(module));
			      numPixels = width * height;
			    }
			  else
			    pixels = decodeFrameRgb(module);
			
			  if (pixels != null)
			    {
			      if (sceneEnabled && cacheEffectParams != null) 
				this.applyCacheEffect(pixels, width, height, pal, module);
			      else
				{
				  if (ImageTools.hasSpriteBuffer
				      && EffectState.getActiveFlags() != 0) {
				    pixels = ImageTools.applyEffectsFlagged(null, pixels, 0, 0, width, height, 0, this.hasAlpha, this.hasPalette, false);
				    // Effects can change the image size, so the cached image takes the effect's
				    // output dimensions.
				    width = ImageTools.effectOutWidth;
				    height = ImageTools.effectOutHeight;
				  }
				  
				  cacheImage(pixels, width, height,
					     pal, module);
				}
			
			      if (Config.trackImageMemory)
				{
				  allocatedCount++;
				  // This counts pixels from before any effect, not bytes.
				  allocatedBytes += numPixels;
				}
			      pixels = null;
			    }
			}
		    }
		}
	      if (!Config.disableCacheLock
		  && cacheLocked)
		{ }
	      this.currentPalette = savedPalette;
	    }
	}
      if (Config.supportSingleImage && (!Config.checkSpriteFormatFlags
	  || (this.flags & 0x20000000) != 0))
	{
	  try
	    {
	      if (!Config.cacheAsPixels
		  && (!Config.allowPixelCacheFlag
		      || (this.cacheFlags & 0x1) == 0))
		{
		  if (this.cachedImages[pal] == null)
		    {
		      if ((this.flags & 0x40000000) != 0)
			this.cachedImages[pal]
			  = new Image[this.moduleByte];
		      else
			this.cachedImages[pal] = new Image[1];
		    }
		}
	      else if (this.cachedPixels2[pal] == null)
		this.cachedPixels2[pal] = new int[1][];
	      byte[] data = this.getPixelData(0);
	      // patch the image data with the selected palette
	      if ((this.flags & 0x40000000) != 0)
		{
		  for (int i = 0; i < this.moduleByte; i++)
		    {
		      // This uses the same palette layout as loadSingleImage, with getFrameRectIndex(i) in
		      // place of the color count.
		      int rgbSize = this.getFrameRectIndex(i) * 3 + 4;
		      int alphaSize = this.getFrameRectIndex(i) + 4;
		      System.arraycopy(this.bytesMatrix[i],
				       pal * (rgbSize + alphaSize),
				       this.moduleBlocks[i], 41, rgbSize);
		      System.arraycopy(this.bytesMatrix[i],
				       pal * (rgbSize + alphaSize) + rgbSize,
				       this.moduleBlocks[i], 41 + rgbSize + 8,
				       alphaSize);
		    }
		}
	      else
		{
		  int rgbSize = this.getFrameRectIndex(0) * 3 + 4;
		  int alphaSize = this.getFrameRectIndex(0) + 4;
		  // Patches palette pal into the image bytes before they are turned into an image,
		  // overwriting the previous palette's bytes.
		  System.arraycopy(this.paletteData, pal * (rgbSize + alphaSize),
				   data, 41, rgbSize);
		  System.arraycopy(this.paletteData,
				   pal * (rgbSize + alphaSize) + rgbSize,
				   data, 41 + rgbSize + 8, alphaSize);
		}
	      if (!Config.cacheAsPixels
		  && (!Config.allowPixelCacheFlag
		      || (this.cacheFlags & 0x1) == 0))
		{
		  if ((this.flags & 0x40000000) != 0)
		    {
		      for (int i = 0; i < this.moduleByte; i++)
			{
			  this.cachedImages[pal][i]
			    = ImageTools.createImageFromBytes(this.moduleBlocks[i],
							      0, this.moduleBlocks[i]
								     .length);
			  if (Config.rotateImages)
			    {
			      int height
				= this.cachedImages[pal][i].getHeight();
			      int width = this.cachedImages[pal][i].getWidth();
			      int[] is = new int[height * width];
			      ImageRgb.getImageRgb(this.cachedImages[pal][i],
						   is, 0, width,
						   0, 0, width, height);
			      this.cachedImages[pal][i] = null;
			      int[] rotated = new int[height * width];
			      // The rotated buffer is treated as height wide and width tall, so the transform
			      // swaps the two axes.
			      PixelTransform.transformImage
				(is, height, width,
				 4, rotated);
			      is = null;
			      this.cachedImages[pal][i]
				= Image.createRGBImage
				(rotated, height, width, true);
			      rotated = null;
			    }
			}
		    }
		  else
		    {
		      this.cachedImages[pal][0]
			= ImageTools.createImageFromBytes(data, 0, data.length);
		      if (Config.rotateImages)
			{
			  int height = this.cachedImages[pal][0].getHeight();
			  int width = this.cachedImages[pal][0].getWidth();
			  int[] is = new int[height * width];
			  ImageRgb.getImageRgb(this.cachedImages[pal][0], is, 0,
					       width, 0, 0, width, height);
			  this.cachedImages[pal][0] = null;
			  int[] rotated = new int[height * width];
			  PixelTransform.transformImage(is, height, width, 4,
							rotated);
			  is = null;
			  this.cachedImages[pal][0]
			    = Image.createRGBImage(rotated, height, width, true);
			  rotated = null;
			}
		    }
		  if (Config.trackImageMemory)
		    {
		      allocatedCount++;
		      allocatedBytes += (this.cachedImages[pal][0].getWidth
					 () * (this.cachedImages[pal][0]
						   .getHeight
					       ()));
		    }
		}
	      else
		{
		  this.cachedPixels2[pal][0] = new int[data.length];
		  System.arraycopy(data, 0, this.cachedPixels2[pal][0],
				   0, data.length);
		  if (Config.trackImageMemory)
		    {
		      allocatedCount++;
		      allocatedBytes += data.length;
		    }
		}
	    }
	  catch (Exception exception)
	    {
	      // Any failure while building is only logged. Slots filled before it stay as they are,
	      // and the rest stay null.
	      Debug.logLine(new StringBuffer().append
			    ("exception ").append
			    (exception).toString());
	    }
	}
      if (!Config.disableCacheLock && cacheLocked)
	{ }
    }
  }

  /**
   * Stores one module's pixels for palette pal, either as an int array or as an Image, depending
   * on the pixel-cache settings. pixels must hold at least width * height entries.
   */
  void cacheImage(int[] pixels, int width, int height, int pal, int frame) {
    int length = width * height;
    
    if (Config.cacheAsPixels || (Config.allowPixelCacheFlag && (this.cacheFlags & 0x1) != 0)) {
      // For raw-pixel sprites the pixels already live in cachedPixels2, so nothing is copied.
      if (!Config.supportRawPixels || (this.flags & 0x8) == 0) {
	// The existing array is reused when its length matches, which avoids a new allocation on
	// rebuilds.
	if (this.cachedPixels2[pal][frame] == null
	    || this.cachedPixels2[pal][frame].length != length)
	  this.cachedPixels2[pal][frame] = new int[length];
	// With rotation, the stored data is height wide and width tall.
	if (Config.rotateImages)
	  System.arraycopy
	   (copyIntRegion(pixels, height, width, 4), 0,
	    this.cachedPixels2[pal][frame], 0, length);
	else
	  System.arraycopy
	    (pixels, 0, this.cachedPixels2[pal][frame], 0, length);
      }
    } else {
      // the image needs alpha as soon as one pixel is not fully opaque
      boolean alpha = false;
      for (int i = 0; i < length; i++) {
	if ((pixels[i] & ~0xffffff) != 0xff000000) {
	  alpha = true;
	  break;
	}
      }
      if (Config.rotateImages)
	this.cachedImages[pal][frame] = ImageRgb.createRgbImage
	  (copyIntRegion(pixels, height, width, 4), height, width, alpha);
      else
	this.cachedImages[pal][frame] = ImageRgb.createRgbImage
	  (pixels, width, height, alpha);
      // A 1x1 image is discarded, leaving a null slot.
      if (Config.dropEmptyImages && this.cachedImages[pal][frame].getHeight() == 1
	  && this.cachedImages[pal][frame].getWidth() == 1)
	this.cachedImages[pal][frame] = null;
    }
  }

  byte[][] moduleBlocks;
  
  int moduleCount;
  
  byte[] compressedModuleData;
  
  int flags;
  
  byte[] paletteData;
  
  int paletteCount;
  
  int[] colorCounts;
  
  int currentPalette;
  
  boolean hasAlpha;
  
  boolean hasPalette;
  
  int cacheFlags;
  
  Image[][][] cachedModuleImages;
  
  int[][][] cachedPixels2;
  
  Image[][] cachedImages;
  
  static int allocatedCount = 0;
  
  static int allocatedBytes = 0;
  
  byte[] moduleUsage;
  
  byte moduleByte;
  
  static boolean initDoneFlag = false;
  
  byte[][] bytesMatrix;
  
  static boolean cacheLocked = false;
  
  static boolean sceneEnabled;
  
  static int[] cacheEffectParams = null;

}
