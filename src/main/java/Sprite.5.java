/**
 * Sprite tables are decoded from one byte array. Each read method takes the start offset and
 * returns the offset just past what it consumed, so the methods must be called in stream order.
 * The bits in flags choose between byte and short storage for several tables.
 */
public class Sprite {

    byte[]  animTable;
    short[]  animTableWide;
    short[]  frameModuleOffsets;
    byte[]  frameExtraBytes;
    byte[]  frameAuxBytes;
    byte[]  frameDataBytes;
    short[]  frameDataShorts;
    short[]  frameByteOffsets;
    byte[]  charModuleData;
    byte[]  charModuleTable;
    short[]  charModuleShortTable;
    byte[]  fModuleType;
    short[]  fModuleXShort;
    short[]  fModuleYShort;
    byte[]  fModuleXByte;
    byte[]  fModuleYByte;
    byte[]  fModuleExtra;
    byte[]  animBytes;
    short[]  animModuleCountShorts;
    short[]  animFrameStart;
    byte[]  animFrameQuadData;
    byte[]  animFrameBytes;
    short[]  animFrameIdShorts;
    byte[]  animFrameByteA;
    short[]  animFrameShortsA;
    short[]  animFrameShortsB;
    byte[]  animFrameByteB;
    byte[]  animFrameByteC;
    byte[]  animFrameExtraBytes;
    int flags;

    /**
     * Reads the frame-module block. Unpacked layout is ids, X offsets, Y offsets, the optional
     * extra bytes, then types, each nFModules entries long. A count of 0x8000 or more becomes
     * negative after the short cast, so it is treated as empty, like zero.
     */
    int readModules3( int o, byte[] s ) {
        // little-endian 16-bit count
        short nFModules = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugLoad )
            GameDebug.logLine( "nFModules = " + nFModules );

        if ( nFModules > 0 ) {
            if ( Settings.packedData ) {
                // four byte planes stored one after another, interleaved into one array
                charModuleData = new byte[ nFModules << 2 ];
                // Each pass continues from the offset the inner call returned, so plane 0 is read
                // first and plane 3 last.
                o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                        o, charModuleData, nFModules, 0, 4 ), charModuleData, nFModules, 1, 4 ), charModuleData,
                        nFModules, 2, 4 ), charModuleData, nFModules, 3, 4 );
            } else {
                if ( Settings.moduleIdsAlwaysShort || ( Settings.moduleIdsShortIfFlagged && ( flags & 0x100000 ) != 0 ) ) {
                    charModuleShortTable = new short[ nFModules ];
                } else {
                    charModuleTable = new byte[ nFModules ];
                }
                if ( Settings.fModuleOffsetsAlwaysShort || ( Settings.fModuleOffsetsShortIfFlagged && ( flags & 0x400 ) != 0 ) ) {
                    fModuleXShort = new short[ nFModules ];
                    fModuleYShort = new short[ nFModules ];
                } else {
                    fModuleXByte = new byte[ nFModules ];
                    fModuleYByte = new byte[ nFModules ];
                }
                fModuleType = new byte[ nFModules ];

                if ( ( Settings.moduleIdsAlwaysShort || Settings.moduleIdsShortIfFlagged ) && ( flags & 0x100000 ) != 0 ) {
                    o = readShortsFromBytes( s, o, charModuleShortTable, 0, nFModules, false, false );
                } else if ( Settings.moduleIdsAlwaysShort ) {
                    o = readShortsFromBytes( s, o, charModuleShortTable, 0, nFModules, true, false );
                } else {
                    System.arraycopy( s, o, charModuleTable, 0, nFModules );
                    o += nFModules;
                }
                if ( !Settings.fModuleOffsetsAlwaysShort && ( !Settings.fModuleOffsetsShortIfFlagged || ( flags & 0x400 ) == 0 ) ) {
                    System.arraycopy( s, o, fModuleXByte, 0, nFModules );
                    o += nFModules;
                    System.arraycopy( s, o, fModuleYByte, 0, nFModules );
                    o += nFModules;
                } else if ( Settings.fModuleOffsetsShortIfFlagged || !Settings.useFormatFlags || ( flags & 0x400 ) != 0 ) {
                    o = readShortsFromBytes( s, o, fModuleXShort, 0, nFModules, false, false );
                    o = readShortsFromBytes( s, o, fModuleYShort, 0, nFModules, false, false );
                } else {
                    o = readShortsFromBytes( s, o, fModuleXShort, 0, nFModules, true, true );
                    o = readShortsFromBytes( s, o, fModuleYShort, 0, nFModules, true, true );
                }
                if ( Settings.fModuleExtraEnabled && ( !Settings.useFormatFlags || ( flags & 0x4000 ) != 0 ) ) {
                    fModuleExtra = new byte[ nFModules ];
                    System.arraycopy( s, o, fModuleExtra, 0, nFModules );
                    o += nFModules;
                }
                System.arraycopy( s, o, fModuleType, 0, nFModules );
                o += nFModules;
            }
        }
        return o;
    }

    int readFrames2( int o, byte[] s ) {
        short nf;
        // Optional per-frame block of four values, byte-wide when bit 0x400 is clear and
        // short-wide when it is set. For example, nf = 3 gives 12 entries.
        if ( Settings.frameDataEnabled && ( flags & 0x8000 ) != 0 ) {
            nf = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
            if ( ( flags & 0x400 ) == 0 ) {
                frameDataBytes = new byte[ nf << 2 ];
                System.arraycopy( s, o, frameDataBytes, 0, nf << 2 );
                o += nf << 2;
            } else {
                frameDataShorts = new short[ nf << 2 ];
                o = readShortsFromBytes( s, o, frameDataShorts, 0, nf << 2, false, false );
            }
        }

        // Read the frame count even if the optional block was absent; the same sign rule as the
        // module count applies.
        nf = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugLoad )
            GameDebug.logLine( "nFrames = " + nf );

        if ( nf > 0 ) {
            if ( Settings.frameCountsAlwaysShort || ( Settings.frameCountsShortIfFlagged && ( flags & 0x800 ) != 0 ) ) {
                animTableWide = new short[ nf ];
            } else {
                animTable = new byte[ nf ];
            }
            frameModuleOffsets = new short[ nf ];
            short total = 0;
            int i;
            if ( ( Settings.frameCountsAlwaysShort || Settings.frameCountsShortIfFlagged ) && ( flags & 0x800 ) != 0 ) {
                o = readShortsFromBytes( s, o, animTableWide, 0, nf, false, false );
            } else if ( Settings.frameCountsAlwaysShort ) {
                o = readShortsFromBytes( s, o, animTableWide, 0, nf, true, true );
            } else {
                System.arraycopy( s, o, animTable, 0, nf );
                o += nf;
            }
            if ( Settings.computeFrameOffsets ) {
                // Prefix sum of per-frame module counts, taken after the count table has been
                // read; in this mode no offsets are stored in the stream. Counts 2, 3, 1 give
                // offsets 0, 2, 5. The running total is a short, so sums past 32767 wrap.
                for ( i = 0; i < nf; ++i ) {
                    frameModuleOffsets[ i ] = total;
                    total += getFrameModuleCount( i );
                }
            } else {
                o = readShortsFromBytes( s, o, frameModuleOffsets, 0, nf, false, false );
            }
            if ( Settings.frameDataEnabled && ( ( flags & 0x8000 ) != 0 ) ) {
                // One extra slot holds the end offset, so frame i spans frameByteOffsets[i] up to
                // frameByteOffsets[i + 1]. Lengths 4, 6 give 0, 4, 10.
                frameByteOffsets = new short[ nf + 1 ];
                int iO = 0;
                for ( i = 0; i < nf; ++i ) {
                    frameByteOffsets[ i ] = ( short ) iO;
                    // The length byte is signed, so values above 127 subtract from the running
                    // offset.
                    iO += s[ o++ ];
                }
                frameByteOffsets[ frameByteOffsets.length - 1 ] = ( short ) iO;
            }
            if ( !Settings.noFrameRects ) {
                if ( Settings.keepFrameRects ) {
                    if ( ( flags & 0x400 ) == 0 ) {
                        frameExtraBytes = new byte[ nf << 2 ];
                        o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                                copyBytesInterleaved( s, o, frameExtraBytes, nf, 0, 4 ), frameExtraBytes, nf, 1, 4 ),
                                frameExtraBytes, nf, 2, 4 ), frameExtraBytes, nf, 3, 4 );
                    }
                } else {
                    // skip the rect data that is not kept
                    if ( ( flags & 0x400 ) == 0 ) {
                        o += nf << 2;
                    } else {
                        o += nf << 3;
                    }
                }
            } else if ( Settings.keepFrameRects ) {
            }
            // Aux rects are read only in their byte form, that is, when bit 0x400 is clear.
            if ( Settings.frameAuxRectsEnabled && ( !Settings.useFormatFlags || ( flags & 0x2000 ) != 0 ) && ( flags & 0x400 ) == 0 ) {
                frameAuxBytes = new byte[ nf << 2 ];
                o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                        o, frameAuxBytes, nf, 0, 4 ), frameAuxBytes, nf, 1, 4 ), frameAuxBytes, nf, 2, 4 ),
                        frameAuxBytes, nf, 3, 4 );
            }
        }
        return o;
    }

    /**
     * Reads the animation-frame block. Unpacked layout is ids, byte A, the B and C values (bytes,
     * or shorts when bit 0x40000 is set and enabled), then the extra bytes.
     */
    int readAnimFrames2( int o, byte[] s ) {
        short nAF = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugLoad )
            GameDebug.logLine( "nAFrames = " + nAF );

        if ( nAF > 0 ) {
            if ( Settings.packedData ) {
                // The packed form holds five byte planes, interleaved so that each frame's five
                // values sit together.
                animFrameQuadData = new byte[ nAF * 5 ];
                o = copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s, copyBytesInterleaved( s,
                        copyBytesInterleaved( s, o, animFrameQuadData, nAF, 0, 5 ), animFrameQuadData, nAF, 1, 5 ),
                        animFrameQuadData, nAF, 2, 5 ), animFrameQuadData, nAF, 3, 5 ), animFrameQuadData, nAF, 4, 5 );
            } else {
                if ( Settings.aFrameIdsAlwaysShort || ( Settings.aFrameIdsShortIfFlagged && ( flags & 0x200000 ) != 0 ) ) {
                    animFrameIdShorts = new short[ nAF ];
                } else {
                    animFrameBytes = new byte[ nAF ];
                }
                animFrameByteA = new byte[ nAF ];
                if ( Settings.aFrameOffsetsShortIfFlagged && ( flags & 0x40000 ) != 0 ) {
                    animFrameShortsA = new short[ nAF ];
                    animFrameShortsB = new short[ nAF ];
                } else {
                    animFrameByteB = new byte[ nAF ];
                    animFrameByteC = new byte[ nAF ];
                }
                animFrameExtraBytes = new byte[ nAF ];
                if ( ( Settings.aFrameIdsAlwaysShort || Settings.aFrameIdsShortIfFlagged ) && ( flags & 0x200000 ) != 0 ) {
                    o = readShortsFromBytes( s, o, animFrameIdShorts, 0, nAF, false, false );
                } else if ( Settings.aFrameIdsAlwaysShort ) {
                    o = readShortsFromBytes( s, o, animFrameIdShorts, 0, nAF, true, true );
                } else {
                    System.arraycopy( s, o, animFrameBytes, 0, nAF );
                    o += nAF;
                }
                // Byte A follows the ids whichever width the ids used.
                System.arraycopy( s, o, animFrameByteA, 0, nAF );
                o += nAF;

                if ( Settings.aFrameOffsetsShortIfFlagged && ( flags & 0x40000 ) != 0 ) {
                    if ( Settings.useFormatFlags && ( flags & 0x40000 ) == 0 ) {
                        o = readShortsFromBytes( s, o, animFrameShortsA, 0, nAF, true, false );
                        o = readShortsFromBytes( s, o, animFrameShortsB, 0, nAF, true, false );
                    } else {
                        o = readShortsFromBytes( s, o, animFrameShortsA, 0, nAF, false, false );
                        o = readShortsFromBytes( s, o, animFrameShortsB, 0, nAF, false, false );
                    }
                } else {
                    System.arraycopy( s, o, animFrameByteB, 0, nAF );
                    o += nAF;
                    System.arraycopy( s, o, animFrameByteC, 0, nAF );
                    o += nAF;
                }
                System.arraycopy( s, o, animFrameExtraBytes, 0, nAF );
                o += nAF;
            }
        }
        return o;
    }

    /**
     * Reads the animation block: per-animation counts, then start offsets unless those are
     * computed.
     */
    int readAnims2( int o, byte[] s ) {
        short nAnims = ( short ) ( ( s[ o++ ] & 0xFF ) + ( ( s[ o++ ] & 0xFF ) << 8 ) );
        if ( Settings.debugLoad )
            GameDebug.logLine( "nAnims = " + nAnims );

        if ( nAnims > 0 ) {
            if ( Settings.animCountsAlwaysShort || ( Settings.animCountsShortIfFlagged && ( flags & 0x80000 ) != 0 ) ) {
                animModuleCountShorts = new short[ nAnims ];
            } else {
                animBytes = new byte[ nAnims ];
            }
            animFrameStart = new short[ nAnims ];
            short total = 0;
            int i;
            if ( ( Settings.animCountsAlwaysShort || Settings.animCountsShortIfFlagged ) && ( flags & 0x80000 ) != 0 ) {
                o = readShortsFromBytes( s, o, animModuleCountShorts, 0, nAnims, false, false );
            } else if ( Settings.animCountsAlwaysShort ) {
                o = readShortsFromBytes( s, o, animModuleCountShorts, 0, nAnims, true, true );
            } else {
                System.arraycopy( s, o, animBytes, 0, nAnims );
                o += nAnims;
            }
            if ( Settings.computeAnimOffsets ) {
                // Same prefix sum as the frame offsets. Counts 3, 4 give starts 0, 3. The total is
                // a short and wraps past 32767.
                for ( i = 0; i < nAnims; ++i ) {
                    animFrameStart[ i ] = total;
                    total += getAnimModuleCount( i );
                }
            } else {
                o = readShortsFromBytes( s, o, animFrameStart, 0, nAnims, false, false );
            }
        }
        return o;
    }

}
