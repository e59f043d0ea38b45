/*
 * Holds an ARGB raster of m_width by m_height ints in row-major order and draws into it, clipped
 * to the inherited bounds m_x0..m_x1 and m_y0..m_y1. It can draw GIF images decoded with LZW and
 * scaled, rectangles, anti-aliased lines, ovals, filled or stroked paths with quadratic and cubic
 * curves, and textures with optional bilinear scaling. Path coordinates are fixed point with 15
 * fractional bits, so >>15 gives a pixel, >>13 a quarter-pixel sub-row and (>>12)&7 one of eight
 * horizontal subsamples. Filling takes two stages: polyRead, quad, cubic and polyLine toggle bits
 * in the shared static m_edgeflags buffer, sized by edgeFlagsAlloc, and then polyFill turns those
 * bits into per-pixel coverage, paints, and leaves every flag byte it visits at zero. The static
 * m_thick switches the same path routines to stroking with m_color through line, the static m_t
 * supplies the transform getTiled uses for patterns and textures, and m_alpha, where 256 is
 * opaque, sets translucency throughout.
 */
package com.garsavo.opmw.impatica.core;

public class ImIrgb extends ImRect {
    /**
     * Row stride of m_rgb: pixel (x, y) is at index y * m_width + x.
     */
    public int m_width;

    public int m_height;

    /**
     * Pixels as 0xAARRGGBB ints; the alpha byte is read when this image is the source in
     * rgbDrawScale or a polyFill source.
     */
    public int[] m_rgb;

    int m_rgbSize;

    /**
     * Global opacity for drawing into this image, out of 256; 256 is opaque, and routines test
     * either != 256 or < 255 before blending.
     */
    int m_alpha = 256;

    /**
     * Marks pixels with transparency; makes rgbDraw take the blending path and lets polyFill
     * substitute the fill colour for texels with alpha at most 128.
     */
    boolean m_hastrans;

    int m_lruId;

    ImIrgb m_lruNext;

    /**
     * Size of the LZW tables: GIF codes are at most 12 bits wide, so there are 4096 entries.
     */
    static final int GIFMAXSTACK = 4096;

    static final int GIFNULLCODE = -1;

    /**
     * Palette shared by all instances, filled by gifDraw from the global colour table; 256 entries
     * hold the largest table.
     */
    static int[] m_gct;

    /**
     * LZW dictionary reused between calls: prefix[c] is the code whose string c extends and
     * suffix[c] its last byte, while pixelStack collects a decoded string in reverse.
     */
    static short[] m_prefix;

    static byte[] m_suffix;

    static byte[] m_pixelStack;

    static final int SUPERBITSX = 3;

    private static final int SUPERMASKX = 7;

    private static final int SUPERMASKN = 256;

    private static final int SUPERSAMPLEX = 8;

    /**
     * Sub-rows per pixel row in m_edgeflags; path y values shifted right by 13 give a sub-row
     * index, four per pixel.
     */
    private static final int SUPERSAMPLEY = 4;

    // one bit per horizontal subsample, SUPERSAMPLEY rows per pixel row
    static byte[] m_edgeflags;

    /**
     * Capacity of m_edgeflags in bytes; edgeFlagsAlloc reallocates only when an image needs more,
     * so the buffer can be larger than the current image.
     */
    static int m_edgeflagsLength;

    /**
     * Transform from destination pixels to texture pixels used by getTiled; it must be set before
     * a patterned rectFill or a polyFill with a source.
     */
    static ImTrans m_t;

    /**
     * Coverage for each edge-flag byte, built on first use by polyFill.
     */
    static int[] m_fill;

    /**
     * Marker values in relative path records; in relative mode any other value read where an op is
     * expected is an x delta that repeats the previous op.
     */
    private static final int OPCUBIC = 0x3C;

    private static final int OPCLOSE = 0x3D;

    private static final int OPQUADTO = 0x3E;

    private static final int OPLINETO = 0x3F;

    private static final boolean BILURP = true;

    /**
     * Stroke colour used by polyLine while m_thick is nonzero.
     */
    int m_color;

    private static final int SX = 12;

    private static final int SY = 13;

    private static final int SUPERALPHA = 8;

    /**
     * Path mode for polyLine, quad and cubic: zero builds fill edges in m_edgeflags, nonzero
     * strokes each flattened piece with line at this thickness.
     */
    static int m_thick;

    private static final int ALPHAMASK = 0xff000000;

    private static final int RGBMASK = 0x00ffffff;

    /**
     * Allocates a zeroed width*height raster and sets the right and bottom clip bounds to the full
     * image.
     */
    public ImIrgb(int width, int height) {
        m_width = width;
        m_height = height;
        m_x1 = width;
        m_y1 = height;
        m_rgbSize = width * height;
        m_rgb = new int[m_rgbSize];
    }

    public ImIrgb() {
    }

    /**
     * Releases the pixel array by dropping this image's reference to it.
     */
    public void destroy() {
        if (m_rgb != null) {
            m_rgb = null;
        }
    }

    /**
     * Tells whether a requested size differs enough from the current one to need a new raster.
     * Width may differ either way, height only upward, with a tolerance that grows with size: size
     * and difference are halved until the size drops below 64, and a remaining difference above 1
     * counts. Example: width 640 and xres 650 give dx 10; four halvings take 650 to 40 and dx to
     * 0, so it matches; xres 700 gives dx 60, halved to 3, so it differs.
     */
    public boolean difSize(int xres, int yres) {
        int dx = (xres - m_width);
        int dy = (yres - m_height);
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (dx < 0) {
            dx = -dx;
        }
        while (xres >= 64) {
            xres >>= 1;
            dx >>= 1;
        }
        if (dx <= 1) {
            // A smaller requested height is treated as fitting.
            if (dy < 0) {
                dy = 0;
            }
            while (yres >= 64) {
                yres >>= 1;
                dy >>= 1;
            }
            if (dy <= 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the GIF held in rec and draws it scaled into the x1 by y1 box whose top-left is (x0,
     * y0); x1 and y1 are a width and a height, not corners. The result is clipped to the clip
     * rectangle and blended by m_alpha. Drawing stops at the first out-of-range code, the end
     * code, a zero-length data block or a full table.
     */
    public final void gifDraw(ImRecord rec, int x0, int y0, int x1, int y1) {
        int alpha = m_alpha;
        int[] rgb = m_rgb;
        int xc0 = m_x0;
        int xc1 = m_x1;
        int yc0 = m_y0;
        int yc1 = m_y1;
        // The byte at 0x16 is read as the packed field of the screen descriptor; its low three
        // bits n give 2^(n+1) global colours, e.g. 7 gives 256.
        rec.recSeek(0x16);
        int colors = 1 << ((rec.recGetU8() & 7) + 1);
        // Skips the background index and aspect ratio bytes.
        rec.recSkip(2);
        int[] gct = m_gct;
        if (gct == null) {
            gct = new int[256];
            m_gct = gct;
        }
        int i = 0;
        while (i < colors) {
            gct[i++] = rec.recGetRgb();
        }
        int trans;
        int u = rec.recGetU8();
        // 0x21 introduces an extension, read as a graphic control extension: five bytes are
        // skipped up to the transparent index, whose palette entry is zeroed and whose pixels are
        // left undrawn, then the terminator and image separator are skipped.
        if (u == 0x21) {
            rec.recSkip(5);
            trans = rec.recGetU8();
            gct[trans] = 0;
            rec.recSkip(2);
        } else {
            // Otherwise the byte just read was the image separator and no index is transparent.
            trans = -1;
        }
        // Skips the image's left and top offsets; placement comes from x0 and y0 instead.
        rec.recSkip(4);
        int gw = rec.recGetU16();
        int gh = rec.recGetU16();
        trace("gifDraw", gw, gh);
        // An empty image draws nothing, which also avoids the divisions by gw and gh below.
        if (gw == 0 || gh == 0) {
            return;
        }
        // The image descriptor's packed byte is read and not used; pixel indices always go through
        // the global palette.
        rec.recGetU8();
        short[] prefix = m_prefix;
        byte[] suffix;
        byte[] pixelStack;
        // Tables are allocated once and shared; pixelStack has one spare slot.
        if (prefix == null) {
            prefix = new short[GIFMAXSTACK];
            m_prefix = prefix;
            suffix = new byte[GIFMAXSTACK];
            m_suffix = suffix;
            pixelStack = new byte[GIFMAXSTACK + 1];
            m_pixelStack = pixelStack;
        } else {
            suffix = m_suffix;
            pixelStack = m_pixelStack;
        }
        // LZW minimum code size; above 11, the first codes would not fit the 12-bit table.
        int size = rec.recGetU8();
        if (size > 11) {
            return;
        }
        // For size 8: clear is 256, end 257, the first free code 258, and codes start 9 bits wide
        // with mask 511.
        int clear = 1 << size;
        int end = clear + 1;
        int first = clear + 2;
        int initCodeSize = size + 1;
        int initCodeMask = (1 << initCodeSize) - 1;
        // Codes below clear stand for their own byte.
        for (int code = 0; code < clear; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }
        // Reads straight from the record's buffer, calling bufRead to refill it whenever bi
        // reaches BUFSIZE.
        byte[] b = rec.m_b;
        int bi = rec.m_bi;
        // Source-pixel step in 15-bit fixed point: 100 source columns drawn 200 wide give 65536,
        // two destination pixels each; drawn 50 wide give 16384, so only every other source column
        // reaches a pixel.
        int tsx = (x1 << 15) / gw;
        int tsy = (y1 << 15) / gh;
        int codeSize = initCodeSize;
        int available = first;
        int codeMask = initCodeMask;
        int fy = y0 << 15;
        int oldCode = -1;
        int top = 0;
        int bits = 0;
        int count = 0;
        int datum = 0;
        int first_ = 0;
        for (int row = 0; row < gh; row++) {
            int fx = x0 << 15;
            for (int col = 0; col < gw; col++) {
                // top counts decoded indices still waiting on pixelStack; a new code is read only
                // when it is empty, so decoding state carries across rows.
                if (top == 0) {
                    int code;
                    while (true) {
                        // Bits enter datum least significant first, one byte at a time, from data
                        // sub-blocks whose first byte is their length.
                        if (bits < codeSize) {
                            if (count == 0) {
                                if (bi == ImRecord.BUFSIZE) {
                                    rec.bufRead();
                                    bi = 0;
                                }
                                count = b[bi] & 255;
                                // A zero-length sub-block ends the image data.
                                if (count == 0) {
                                    return;
                                }
                                bi++;
                            }
                            if (bi == ImRecord.BUFSIZE) {
                                rec.bufRead();
                                bi = 0;
                            }
                            datum += (b[bi] & 255) << bits;
                            bi++;
                            bits += 8;
                            count--;
                            continue;
                        }
                        code = datum & codeMask;
                        datum >>= codeSize;
                        bits -= codeSize;
                        // A code beyond the next free entry, or the end code, stops drawing.
                        if (code > available || code == end) {
                            return;
                        }
                        // Clear resets the code width and dictionary; the next code is then taken
                        // as a literal.
                        if (code == clear) {
                            codeSize = initCodeSize;
                            available = first;
                            codeMask = initCodeMask;
                            oldCode = -1;
                            continue;
                        }
                        if (oldCode != -1) {
                            break;
                        }
                        // The first code after a clear is a plain byte and adds no dictionary
                        // entry.
                        pixelStack[top++] = suffix[code];
                        first_ = code;
                        oldCode = first_;
                    }
                    int inCode;
                    // A code equal to the next free entry is not defined yet: its string is the
                    // previous code's string plus that string's first byte.
                    if (code == available) {
                        pixelStack[top++] = (byte) first_;
                        inCode = oldCode;
                    } else {
                        inCode = code;
                    }
                    // Follows the prefix chain pushing each last byte, so the string comes off the
                    // stack in forward order.
                    while (inCode > clear) {
                        pixelStack[top++] = suffix[inCode];
                        inCode = prefix[inCode];
                    }
                    first_ = suffix[inCode] & 255;
                    // A full table stops decoding before prefix and suffix would be written past
                    // their ends.
                    if (available >= GIFMAXSTACK) {
                        return;
                    }
                    pixelStack[top++] = (byte) first_;
                    // New entry: the previous string plus the first byte of this one.
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first_;
                    available++;
                    // Once the next free code needs another bit, the width grows: available 512
                    // with mask 511 moves to 10 bits and mask 1023; growth stops at 4096.
                    if ((available & codeMask) == 0 && available < GIFMAXSTACK) {
                        codeSize++;
                        codeMask += available;
                    }
                    oldCode = code;
                }
                // Pops one palette index for this source column.
                top--;
                int index = pixelStack[top] & 255;
                if (index != trans) {
                    int color = gct[index];
                    // This source pixel covers destination pixels from fx>>15 up to, but not
                    // including, (fx+tsx)>>15 in each direction, each checked against the clip
                    // rectangle.
                    int py1 = (fy + tsy) >> 15;
                    int px1 = (fx + tsx) >> 15;
                    for (int py = fy >> 15; py < py1; py++) {
                        if (py >= yc0 && py < yc1) {
                            int o = m_width * py;
                            for (int px = fx >> 15; px < px1; px++) {
                                if (px >= xc0 && px < xc1) {
                                    int p = o + px;
                                    // m_alpha below 255 mixes through blend in steps of eighths.
                                    if (alpha >= 255) {
                                        rgb[p] = color;
                                    } else {
                                        rgb[p] = blend(color, rgb[p], alpha);
                                    }
                                }
                            }
                        }
                    }
                }
                fx += tsx;
            }
            fy += tsy;
            // Rows past the clip bottom cannot be visible, so decoding stops there.
            if (fy >> 15 >= m_y1) {
                return;
            }
        }
    }

    /**
     * Draws a one-pixel anti-aliased line between pixel coordinates by converting them to 15-bit
     * fixed point.
     */
    public void lineDraw(int x0, int y0, int x1, int y1, int color) {
        line(x0 << 15, y0 << 15, x1 << 15, y1 << 15, color, 1);
    }

    /**
     * Ellipse in the xr by yr box with top-left (x0, y0); xr<<14 is half of xr in 15-bit fixed
     * point, so oval3 gets the centre and the radii.
     */
    public void oval(int x0, int y0, int xr, int yr, int color, boolean fill, ImIrgb source) {
        oval3((x0 << 15) + (xr << 14), (y0 << 15) + (yr << 14), xr << 14, yr << 14, color, fill, source);
    }

    /**
     * Ellipse centred on pixel (x, y) whose xr and yr are full widths, halved the same way.
     */
    public void oval2(int x, int y, int xr, int yr, int color, boolean fill) {
        oval3(x << 15, y << 15, xr << 14, yr << 14, color, fill, null);
    }

    /**
     * Draws an ellipse centred at (x, y) with radii xr and yr, all in 15-bit fixed point, as two
     * cubic halves. A filled oval builds edges and calls polyFill; an outline sets m_thick to 1
     * and m_color so that cubic strokes each flattened piece.
     */
    public void oval3(int x, int y, int xr, int yr, int color, boolean fill, ImIrgb source) {
        int x0;
        int x1;
        int y0;
        int y1;
        // The edge buffer must be large enough before cubic writes into it.
        edgeFlagsAlloc();
        x0 = x - xr;
        x1 = x + xr;
        // Control points sit 4/3 of the radius above and below the centre line: at t = 1/2 a cubic
        // reaches (0 + 3*(4/3)r + 3*(4/3)r + 0)/8 = r, so each half touches the top or bottom
        // exactly.
        int dy = yr / 3 + yr;
        y0 = y - dy;
        y1 = y + dy;
        if (fill) {
            m_thick = 0;
        } else {
            m_color = color;
            m_thick = 1;
        }
        int cx0 = x0;
        int cx1 = x1;
        cubic(x0, y, cx0, y0, cx1, y0, x1, y);
        cubic(x0, y, cx0, y1, cx1, y1, x1, y);
        if (fill) {
            polyFill(color, source, null);
        }
    }

    /**
     * Draws a path record in up to two passes over the same data: first a fill that builds edges
     * with polyRead and resolves them with polyFill, then a stroke that rereads from the saved
     * position with m_thick and m_color set.
     */
    public void polyDraw(ImRecord rec, int x, int y, int width, int height, int fcolor, boolean fill, int thick,
            boolean relative, ImTrans trans, ImIrgb source, int[] shademap) {
        int tcolor;
        boolean close;
        // The path header starts at offset 0x0c; with a nonzero thick it holds the stroke width,
        // stroke colour, a close flag and a fill flag, each flag true only when its byte is 0x01,
        // and these override the fill argument.
        rec.recSeek(0x0c);
        if (thick != 0) {
            thick = rec.recGetu();
            tcolor = rec.recGetRgb();
            if (rec.recGetU8() == 0x01) {
                close = true;
            } else {
                close = false;
            }
            if (rec.recGetU8() == 0x01) {
                fill = true;
            } else {
                fill = false;
            }
        } else {
            // Without a stroke header, the outline uses the fill colour and every path is closed.
            tcolor = fcolor;
            close = true;
        }
        // Start of the coordinate data, so the stroke pass can reread it.
        int pos = rec.recPos();
        // A texture source always means a fill.
        if (source != null) {
            fill = true;
        }
        edgeFlagsAlloc();
        if (fill) {
            polyRead(rec, close, relative, trans);
            polyFill(fcolor, source, shademap);
        }
        // The stroke pass is skipped only when the path is filled, the stroke width is 1 and both
        // colours match.
        if (thick != 0 && (!fill || thick != 1 || tcolor != fcolor)) {
            rec.recSeek(pos);
            m_thick = thick;
            m_color = tcolor;
            polyRead(rec, close, relative, trans);
            // Back to edge-building mode for later fills.
            m_thick = 0;
        }
    }

    /**
     * Resolves the edge flags inside the clip rectangle into coverage and paints each covered
     * pixel with color, or with texels from source when it is given. Each pixel has 4 sub-rows of
     * 8 subsamples worth 8 each, so accum runs from 0 to 256. A bit per sub-row in pop carries the
     * inside state from left to right across a pixel row. When rgb2 is given it also receives one
     * value per clip pixel, row by row, with coverage as alpha and the colour scaled by it.
     */
    public void polyFill(int color, ImIrgb source, int[] rgb2) {
        int x0 = m_x0;
        int y0 = m_y0;
        int x1 = m_x1;
        int y1 = m_y1;
        int xs = m_width;
        int ss = m_alpha;
        int d = (color & RGBMASK);
        int dr = (color >> 16) & 255;
        int dg = (color >> 8) & 255;
        int db = color & 255;
        boolean srctrans = source == null ? false : source.m_hastrans;
        int[] cover = m_fill;
        if (cover == null) {
            // coverage of each edge-flag byte; negative when the byte toggles the inside state
            cover = new int[256];
            m_fill = cover;
            // Walking bits from the lowest, each set bit toggles inside/outside and every
            // subsample from an on-toggle up to the next toggle adds 8. Example: 0b100 turns on at
            // subsample 2, covering 2..7, so the entry is 48, negated to -48 because it ends
            // inside; 0b101 turns on at 0 and off at 2, giving +16.
            for (int n = 1; n < 256; n++) {
                int bits = n;
                int on = 0;
                int value = 0;
                int rest = 8;
                while (bits != 0) {
                    if ((bits & 1) != 0) {
                        on ^= 1;
                    }
                    if (on != 0) {
                        value += 8;
                    }
                    bits >>= 1;
                    rest--;
                }
                // Still inside after the last set bit: the remaining subsamples are covered too,
                // and the sign marks that the inside state flips.
                if (on != 0) {
                    if (rest != 0) {
                        value = rest * 8 + value;
                    }
                    value = -value;
                }
                cover[n] = value;
            }
        }
        byte[] edge = m_edgeflags;
        int[] rgb = m_rgb;
        // xi indexes the pixel row; (xi << 2) + x is the same column in the first of its four edge
        // sub-rows, and sxi += xs steps to the next sub-row.
        int xi = y0 * xs;
        int v = 0;
        for (; y0 < y1; y0++) {
            // pop starts outside at each pixel row; crossings left of the clip are stored in the
            // first clip column by the edge builders, so the state is correct from the left edge.
            int pop = 0;
            for (int x = x0; x < x1; x++) {
                int sxi = (xi << 2) + x;
                int accum = 0;
                int bit = 1;
                for (int sy = 0; sy < SUPERSAMPLEY; sy++) {
                    byte e = edge[sxi];
                    // No crossing in this sub-row of the pixel: fully covered if inside, else
                    // nothing.
                    if (e == 0) {
                        if ((pop & bit) != 0) {
                            accum += 64;
                        }
                    } else {
                        int h = cover[e & 0xff];
                        int on = (pop & bit) != 0 ? 1 : 0;
                        if (h < 0) {
                            h = -h;
                            pop ^= bit;
                        }
                        // The table assumes the pixel is entered from outside; entering from
                        // inside inverts its coverage.
                        if (on != 0) {
                            h = 64 - h;
                        }
                        accum += h;
                        // Clearing as it goes leaves the buffer zeroed for the next path.
                        edge[sxi] = (byte) 0;
                    }
                    sxi += xs;
                    bit <<= 1;
                }
                if (rgb2 != null) {
                    if (accum >= 255) {
                        rgb2[v] = color;
                    } else if (accum == 0) {
                        rgb2[v] = 0;
                    } else {
                        rgb2[v] = (accum << 24) | ((dr * accum & 0xff00) << 8) | (dg * accum & 0xff00)
                                | ((db * accum) >> 8);
                    }
                    v++;
                }
                if (accum != 0) {
                    // A texture source supplies the colour per pixel; with transparency, texels of
                    // alpha 128 or less fall back to the fill colour's RGB.
                    if (source != null) {
                        color = source.getTiled(x, y0);
                        if (srctrans && ((color >> 24) & 255) <= 128) {
                            color = d;
                        }
                        dg = (color >> 8) & 255;
                        db = color & 255;
                        dr = (color >> 16) & 255;
                    }
                    // m_alpha scales coverage: full coverage becomes m_alpha itself, and 128
                    // coverage at m_alpha 128 becomes 64.
                    if (ss != 256) {
                        if (accum >= 255) {
                            accum = ss;
                        } else {
                            accum = (accum * ss) >> 8;
                        }
                    }
                    // Partial coverage moves each channel toward the fill by accum/256; the
                    // blended result has a zero alpha byte.
                    if (accum >= 255) {
                        rgb[xi + x] = color;
                    } else {
                        int p = xi + x;
                        int old = rgb[p];
                        int red = (old >> 16) & 255;
                        int green = (old >> 8) & 255;
                        int blue = old & 255;
                        rgb[p] = (red + (((dr - red) * accum) >> 8)) << 16
                                | (green + (((dg - green) * accum) >> 8)) << 8
                                | (blue + (((db - blue) * accum) >> 8));
                    }
                }
            }
            xi += xs;
        }
    }

    /**
     * With m_thick set, strokes the segment with line. Otherwise records where the segment crosses
     * each sub-row from the upper end's down to, but not including, the lower end's, toggling bit
     * (x>>12)&7 of pixel x>>15 at the segment's x there. The half-open range makes a vertex shared
     * by two segments toggle once, and a segment inside one sub-row toggles nothing.
     */
    public void polyLine(int ax0, int ay0, int ax1, int ay1) {
        int t = m_thick;
        if (t != 0) {
            line(ax0, ay0, ax1, ay1, m_color, t);
            return;
        }
        int sy = (ay0 >> 13);
        int yi = (ay1 >> 13);
        int h = (yi - sy);
        if (h == 0) {
            return;
        }
        int sx;
        int xc;
        // Orders the ends so sy is the upper sub-row and xc the x at that end.
        if (h < 0) {
            h = -h;
            int ty = yi;
            yi = sy;
            sy = ty;
            xc = ax1;
            sx = ax0;
        } else {
            xc = ax0;
            sx = ax1;
        }
        int i0 = (m_y0 << 2);
        int i1 = (m_y1 << 2);
        // Only sub-rows inside the clip rows, m_y0*4 up to m_y1*4, are written.
        if (sy < i1 && yi > i0) {
            int dx = (sx - xc);
            if (dx != 0) {
                // x step per sub-row in 15-bit fixed point, truncated by integer division.
                dx = dx / h;
            }
            if (sy < i0) {
                // Clipped at the top: x advances over the skipped sub-rows.
                xc += (i0 - sy) * dx;
                sy = i0;
            }
            if (yi > i1) {
                yi = i1;
            }
            byte[] edge = m_edgeflags;
            int width = m_width;
            int edgei = sy * width;
            t = 1;
            // Vertical segment: the same column and bit in every sub-row.
            if (dx == 0) {
                int x = xc >> 15;
                int xmin = m_x0;
                // Crossings left of the clip go to bit 0 of the first clip column, so pixels from
                // there rightward still see the inside state change; crossings at or right of m_x1
                // are dropped.
                if (x < xmin) {
                    x = xmin;
                } else {
                    t = 1 << ((xc >> 12) & 7);
                }
                if (x < m_x1) {
                    int p = edgei + x;
                    for (; sy < yi; sy++) {
                        edge[p] ^= t;
                        p += width;
                    }
                }
            } else {
                while (sy < yi) {
                    int x = xc >> 15;
                    int xmin = m_x0;
                    // The same clamping as the vertical case, applied at each sub-row's x.
                    if (x < xmin) {
                        edge[xmin + edgei] ^= 1;
                    } else if (x < m_x1) {
                        edge[x + edgei] ^= 1 << ((xc >> 12) & 7);
                    }
                    xc += dx;
                    sy++;
                    edgei += width;
                }
            }
        }
    }

    /**
     * Reads path data from rec until its end and passes each segment, transformed by trans, to
     * polyLine, quad or cubic, which build fill edges or stroke according to m_thick. In absolute
     * mode every pair of values is a line-to point. In relative mode each point is a delta from
     * the previous untransformed point, and a marker value chooses line-to, quadratic, cubic or
     * close; any other value is the x delta of another segment of the previous kind. When close is
     * set, a close marker and the end of data join back to the subpath's first point.
     */
    public void polyRead(ImRecord rec, boolean close, boolean relative, ImTrans trans) {
        // Cull limits in transformed fixed point: a segment is skipped only when all its points
        // lie right of the clip, or all above it, or all below it. Segments left of the clip are
        // kept, because their crossings still set the inside state at the clip's left edge.
        int p0 = (m_x1 + 1) << 15;
        int q0 = (m_y0) << 15;
        int r0 = (m_y1 + 1) << 15;
        int x2 = 0;
        int x0 = 0;
        int y0 = 0;
        int y2 = 0;
        int op1 = OPLINETO;
        boolean first = true;
        int starty = 0;
        int startx = 0;
        while (!rec.recEof()) {
            int op = rec.recGets();
            int x;
            if (relative) {
                // A close marker as the last value leaves the joining to the final close below;
                // otherwise the next line-to starts a new subpath instead of drawing from here.
                if (op == OPCLOSE) {
                    if (rec.recEof()) {
                        break;
                    }
                    if (close) {
                        polyLine(x0, y0, startx, starty);
                    }
                    x = op;
                    op = OPCLOSE;
                    first = true;
                } else if (op == OPLINETO || op == OPQUADTO || op == OPCUBIC) {
                    x = rec.recGets() + x2;
                } else {
                    // Not a marker: the value is an x delta that repeats the previous op.
                    op += x2;
                    x = op;
                    op = op1;
                }
            } else {
                // In absolute mode op1 stays line-to, so every value read here is an x coordinate.
                x = op;
                op = op1;
            }
            if (op == OPLINETO) {
                int y = rec.recGets();
                if (relative) {
                    y += y2;
                    x2 = x;
                    y2 = y;
                }
                int tx = trans.transformX(x, y);
                int ty = trans.transformY(x, y);
                // The first point of a subpath only sets its start; nothing is drawn to it.
                if (first) {
                    starty = ty;
                    startx = tx;
                    first = false;
                } else if ((x0 < p0 || tx < p0) && (y0 >= q0 || ty >= q0) && (y0 < r0 || ty < r0)) {
                    polyLine(x0, y0, tx, ty);
                }
                y0 = ty;
                x0 = tx;
                op1 = op;
                continue;
            }
            // Close, and anything else, reset the repeated op to line-to.
            if (op != OPQUADTO && op != OPCUBIC) {
                op1 = OPLINETO;
                continue;
            }
            // Quadratic: control point, then end point; cubic adds a second control point. Each
            // point is relative to the one before it.
            int y = rec.recGets() + y2;
            int cx0 = trans.transformX(x, y);
            int cy0 = trans.transformY(x, y);
            x2 = rec.recGets() + x;
            y2 = rec.recGets() + y;
            int cx1 = trans.transformX(x2, y2);
            int cy1 = trans.transformY(x2, y2);
            if (op == OPCUBIC) {
                x2 += rec.recGets();
                y2 += rec.recGets();
                int ex = trans.transformX(x2, y2);
                int ey = trans.transformY(x2, y2);
                if ((x0 < p0 || cx0 < p0 || ex < p0) && (y0 >= q0 || cy0 >= q0 || ey >= q0)
                        && (y0 < r0 || cy0 < r0 || ey < r0)) {
                    cubic(x0, y0, cx0, cy0, cx1, cy1, ex, ey);
                }
                y0 = ey;
                x0 = ex;
            } else {
                if ((x0 < p0 || cx0 < p0 || cx1 < p0) && (y0 >= q0 || cy0 >= q0 || cy1 >= q0)
                        && (y0 < r0 || cy0 < r0 || cy1 < r0)) {
                    quad(x0, y0, cx0, cy0, cx1, cy1);
                }
                y0 = cy1;
                x0 = cx1;
            }
            op1 = op;
        }
        // The last subpath is joined to its start only when close is set.
        if (close) {
            polyLine(x0, y0, startx, starty);
        }
    }

    /**
     * Flattens a quadratic curve by halving it until its ends are within one sub-row of each
     * other, then either strokes the chord or, when the ends fall in adjacent sub-rows, toggles
     * one crossing in the upper sub-row at the upper end's x, following polyLine's half-open rule.
     */
    public void quad(int ax0, int ay0, int ax1, int ay1, int ax2, int ay2) {
        int dy = ((ay2 >> 13) - (ay0 >> 13));
        if (dy >= -1 && dy <= 1) {
            if (m_thick != 0) {
                polyLine(ax0, ay0, ax2, ay2);
            } else if (dy != 0) {
                if (dy == 1) {
                    ay2 = ay0;
                } else {
                    ax0 = ax2;
                }
                // The write happens only when the pixel row is inside the clip; x is clamped as in
                // polyLine.
                int y = ay2 >> 15;
                if (y >= m_y0 && y < m_y1) {
                    int x = ax0 >> 15;
                    int xmin = m_x0;
                    if (x < xmin) {
                        m_edgeflags[(ay2 >> 13) * m_width + xmin] ^= 1;
                    } else if (x < m_x1) {
                        m_edgeflags[(ay2 >> 13) * m_width + x] ^= 1 << ((ax0 >> 12) & 7);
                    }
                }
            }
        } else {
            // Midpoint subdivision: (xr, yr) and (x1, y1) are the new control points and (x, y) is
            // the curve's point at t = 1/2.
            int xr = ((ax0 + ax1) >> 1);
            int yr = ((ay0 + ay1) >> 1);
            int x1 = ((ax1 + ax2) >> 1);
            int y1 = ((ay1 + ay2) >> 1);
            int x = ((xr + x1) >> 1);
            int y = ((yr + y1) >> 1);
            quad(ax0, ay0, xr, yr, x, y);
            quad(x, y, x1, y1, ax2, ay2);
        }
    }

    /**
     * Fills a block x1 wide and y1 high (sizes, not corners) at (x0, y0) with no clipping or
     * blending: writes the first row, then copies each row from the one above. y1 of 1 writes just
     * the first row.
     */
    public final void rectFillNoClip(int x0, int y0, int x1, int y1, int color) {
        int[] rgb = m_rgb;
        int s = m_width;
        int o = (y0 * s) + x0;
        int i = 0;
        for (; i < x1; i++) {
            rgb[o + i] = color;
        }
        o += s;
        while (--y1 > 0) {
            System.arraycopy(rgb, o - s, rgb, o, x1);

            o += s;
        }
    }

    /**
     * Copies a block xc1 wide and yc1 high from (xc0, yc0) in the source image to (x, y) here, row
     * by row with arraycopy; nothing is clipped, so both rectangles must lie inside their rasters.
     */
    public void rgbCopy(ImIrgb rgb, int xc0, int yc0, int xc1, int yc1, int x, int y) {
        int r0[] = rgb.m_rgb;
        int r1[] = m_rgb;
        int v0 = rgb.m_width;
        int v1 = m_width;
        int yi0 = (yc0 * v0) + xc0;
        int yi1 = (y * v1) + x;
        while (--yc1 >= 0) {
            System.arraycopy(r0, yi0, r1, yi1, xc1);
            yi0 += v0;
            yi1 += v1;
        }
    }

    /**
     * Draws texture with its top-left at (xc, yc). An opaque texture at full m_alpha is copied
     * straight into the clip rectangle, with the source offset being the clip corner minus the
     * texture origin, so the texture must cover that rectangle; otherwise rgbDrawScale blends at
     * scale 1.
     */
    public void rgbDraw(ImIrgb texture, int xc, int yc) {
        if (texture.m_hastrans != false || m_alpha != 256) {
            rgbDrawScale(texture, xc, yc, 1 << 15, 1 << 15);
        } else {
            int s = m_x0;
            int y0 = m_y0;
            rgbCopy(texture, s - xc, y0 - yc, m_x1 - s, m_y1 - y0, s, y0);
        }
    }

    /**
     * Fills the clip rectangle from texture: destination pixel x reads source column ((x - xc0) *
     * xs) >> 15, and rows likewise, with xs and ys in source pixels per destination pixel as
     * 15-bit fixed point. Scaled draws filter bilinearly. Any draw that is scaled, translucent or
     * from a texture with transparency composites per pixel using texel alpha; the rest copy
     * nearest samples.
     */
    public void rgbDrawScale(ImIrgb texture, int xc0, int yc0, int xs, int ys) {
        int[] rgb = m_rgb;
        int[] src = texture.m_rgb;
        int width = m_width;
        int srcWidth = texture.m_width;
        int srcHeight = texture.m_height;
        int x0 = m_x0;
        int y0 = m_y0;
        int x1 = m_x1;
        int y1 = m_y1;
        int row = y0 * width;
        int sx0 = (x0 - xc0) * xs;
        int sy = (y0 - yc0) * ys;
        int alpha = m_alpha;
        boolean scaled = !(xs == 1 << 15 && ys == 1 << 15);
        boolean blended = !(alpha >= 255 && !texture.m_hastrans && !scaled);
        for (; y0 < y1; y0++) {
            int fy = sy & 0x7fff;
            int ty = sy >> 15;
            int srow = ty * srcWidth;
            int ty1 = ty + 1;
            if (blended) {
                int sx = sx0;
                for (int x = x0; x < x1; x++) {
                    int bn;
                    if (scaled) {
                        // bilinear sample of the four neighbouring texels
                        int tx = sx >> 15;
                        // fx and fy are the 15-bit fractions toward the next column and row;
                        // neighbours past the right or bottom edge are not used.
                        int fx = sx & 0x7fff;
                        int p = srow + tx;
                        bn = src[p];
                        int tx1 = tx + 1;
                        if (tx1 < srcWidth) {
                            int b1 = src[p + 1];
                            // Equal neighbours need no interpolation.
                            if (bn != b1) {
                                bn = rgbBilurp(bn, b1, fx);
                            }
                        }
                        if (ty1 < srcHeight) {
                            int q = p + srcWidth;
                            int b2 = src[q];
                            if (tx1 < srcWidth) {
                                q++;
                                int b3 = src[q];
                                if (b2 != b3) {
                                    b2 = rgbBilurp(b2, b3, fx);
                                }
                            }
                            bn = rgbBilurp(bn, b2, fy);
                        }
                    } else {
                        bn = src[srow + (sx >> 15)];
                    }
                    int a = (bn >> 24) & 255;
                    if (a != 0) {
                        // m_alpha fades the texel: rgbBilurp from 0 scales every channel by
                        // alpha/256, and the coverage a is scaled the same way.
                        if (alpha < 255) {
                            bn = rgbBilurp(0, bn, alpha << 7);
                            a = (a * alpha) >> 8;
                        }
                        // The texel's RGB is added unscaled while the destination is weighted by
                        // 256 - a, so texels are treated as premultiplied by their alpha; a = 64,
                        // for example, keeps 192/256 of each destination channel.
                        if (a >= 255) {
                            rgb[row + x] = bn;
                        } else {
                            int p = row + x;
                            int v = rgb[p];
                            int inv = 256 - a;
                            rgb[p] = (bn & RGBMASK) + (((v & 0xff0000) * inv >> 8) & 0xff0000)
                                    + (((v & 0xff00) * inv >> 8) & 0xff00) + ((v & 0xff) * inv >> 8);
                        }
                    }
                    sx += xs;
                }
            } else {
                // Opaque, unscaled copy of the nearest samples.
                int sx = sx0;
                for (int x = x0; x < x1; x++) {
                    rgb[row + x] = src[srow + (sx >> 15)];
                    sx += xs;
                }
            }
            sy += ys;
            row += width;
        }
    }

    /**
     * Writes one pixel and ignores points outside the clip rectangle.
     */
    public void setPixel(int x, int y, int color) {
        if (x >= m_x0 && x < m_x1 && y >= m_y0 && y < m_y1) {
            m_rgb[y * m_width + x] = color;
        }
    }

    /**
     * Draws texture into the xc1 by yc1 box at (xc0, yc0). A box of the texture's own size uses
     * the unscaled path; otherwise the step is source size over box size, e.g. 100 source pixels
     * into 200 gives 16384, half a source pixel per destination pixel.
     */
    public void rgbDraw(ImIrgb texture, int xc0, int yc0, int xc1, int yc1) {
        int txs, tys;
        txs = texture.m_width;
        tys = texture.m_height;
        if (txs == xc1 && tys == yc1) {
            rgbDraw(texture, xc0, yc0);
        } else {
            rgbDrawScale(texture, xc0, yc0, (txs << 15) / xc1, (tys << 15) / yc1);
        }
    }

    /**
     * Mixes bn over bn0 in eighths chosen by alpha >> 5: case k takes k/8 of bn and (8-k)/8 of bn0
     * by summing halves, quarters and eighths of each channel, with masks dropping bits shifted in
     * from the neighbouring byte. Example: alpha 128 is case 4, so red 0x80 over 0x41 gives 0x40 +
     * 0x20 = 0x60. Alpha 0 to 31 keeps bn0, 256 to 287 keeps bn, and any other value gives 0.
     */
    public int blend(int bn, int bn0, int alpha) {
        switch (alpha >> 5) {
            case 0:
                bn = bn0;
                break;
            case 1:
                bn = (bn0 - ((bn0 >> 3) & 0x001F1F1F) + ((bn >> 3) & 0x001F1F1F));
                break;
            case 2:
                bn = (((bn >> 2) & 0x003F3F3F) + ((bn0 >> 1) & 0x007F7F7F)
                        + ((bn0 >> 2) & 0x003F3F3F));
                break;
            case 3:
                bn = (((bn >> 2) & 0x003F3F3F) + ((bn >> 3) & 0x001F1F1F) + ((bn0 >> 1) & 0x007F7F7F)
                        + ((bn0 >> 3) & 0x001F1F1F));
                break;
            case 4:
                bn = (((bn >> 1) & 0x007F7F7F) + ((bn0 >> 1) & 0x007F7F7F));
                break;
            case 5:
                bn = (((bn >> 1) & 0x007F7F7F) + ((bn >> 3) & 0x001F1F1F)
                        + ((bn0 >> 2) & 0x003F3F3F) + ((bn0 >> 3) & 0x001F1F1F));
                break;
            case 6:
                bn = (((bn >> 1) & 0x007F7F7F) + ((bn >> 2) & 0x003F3F3F) + ((bn0 >> 2) & 0x003F3F3F));
                break;
            case 7:
                bn = ((bn - ((bn >> 3) & 0x001F1F1F)) + ((bn0 >> 3) & 0x001F1F1F));
                break;
            case 8:
                break;
            default:
                bn = 0;
                break;
        }
        return bn;
    }

    /**
     * Linearly interpolates two ARGB colours, with alpha running from 0 (color0) to 32768
     * (color1); a colour whose alpha is 0 contributes black RGB. Example: color0 with alpha 255
     * and red 200 and color1 with alpha 0, at 16384, give alpha 127 and red 100.
     */
    public int rgbBilurp(int color0, int color1, int alpha) {
        int a0 = (color0 >> 24) & 255;
        int r0;
        int g0;
        int b0;
        if (a0 == 0) {
            r0 = g0 = b0 = 0;
        } else {
            r0 = (color0 >> 16) & 255;
            g0 = (color0 >> 8) & 255;
            b0 = color0 & 255;
        }
        int a1 = (color1 >> 24) & 255;
        int r1 = 0;
        int g1;
        int b1;
        if (a1 == 0) {
            g1 = b1 = 0;
        } else {
            r1 = (color1 >> 16) & 255;
            g1 = (color1 >> 8) & 255;
            b1 = color1 & 255;
        }
        int an = (a0 != a1) ? (a0 + (((a1 - a0) * alpha) >> 15)) : a0;
        return (an << 24) | ((r0 + (((r1 - r0) * alpha) >> 15)) << 16) | ((g0 + (((g1 - g0) * alpha) >> 15)) << 8)
                | (b0 + (((b1 - b0) * alpha) >> 15));
    }

    /**
     * Inverts the RGB of one clipped pixel and keeps its alpha byte; doing it twice restores the
     * pixel.
     */
    public void xorPixel(int xc, int yc) {
        if (xc >= m_x0 && xc < m_x1 && yc >= m_y0 && yc < m_y1) {
            int i = yc * m_width + xc;
            m_rgb[i] = m_rgb[i] ^ RGBMASK;
        }
    }

    public void rectFill(int x, int y, int width, int height, int color) {
        rectFill(x, y, width, height, color, null);
    }

    /**
     * Fills the rectangle of the given width and height at (x, y), clipped to the clip rectangle.
     * A pattern is tiled through getTiled and written without m_alpha; otherwise m_alpha below 255
     * blends row by row with alphaRun, and full opacity uses rectFillNoClip on the clipped area.
     */
    public void rectFill(int x, int y, int width, int height, int color, ImIrgb pattern) {
        int x1 = width + x;
        int y1 = height + y;
        int x0 = m_x0;
        if (x >= x0) {
            x0 = x;
        }
        int y0 = m_y0;
        if (y >= y0) {
            y0 = y;
        }
        if (x1 > m_x1) {
            x1 = m_x1;
        }
        if (y1 > m_y1) {
            y1 = m_y1;
        }
        // Nothing is left after clipping, which includes zero or negative sizes.
        if (x0 >= x1 || y0 >= y1) {
            return;
        }
        if (pattern != null) {
            int o;
            o = m_width * y0;
            while (y0 < y1) {
                for (int px = x0; px < x1; px++) {
                    m_rgb[o + px] = pattern.getTiled(px, y0);
                }
                o += m_width;
                y0++;
            }
        } else {
            if (m_alpha < 255) {
                int w = m_width;
                int o = (y0 * w) + x0;
                int cnt = x1 - x0;
                int rows = y1 - y0;
                while (rows-- > 0) {
                    alphaRun(o, cnt, color);
                    o += w;
                }
            } else {
                rectFillNoClip(x0, y0, x1 - x0, y1 - y0, color);
            }
        }
    }

    /**
     * Blends color into cnt pixels starting at index i by m_alpha/256. The source terms are
     * premultiplied once; per channel the result is old*(256 - a) + new*a, masked to keep the
     * channel in its byte and then shifted right by 8. Example: m_alpha 128 over black turns red
     * 0xFF into 0x7F.
     */
    private final void alphaRun(int i, int cnt, int color) {
        int da = m_alpha;
        int sr = (color & 0x00ff0000) * da;

        int sg = (color & 0x0000ff00) * da;

        int sb = (color & 0x000000ff) * da;
        da = 256 - da;
        int[] rgb = m_rgb;
        while (cnt-- > 0) {
            int old = rgb[i];
            int col = ((da * (old & 0x00ff0000) + sr) & ~0xffffff
                    | (da * (old & 0x0000ff00) + sg) & 0xff0000 | (da * (old & 0x000000ff) + sb)) >> 8;
            rgb[i++] = col;
            // neighbouring pixels of the same colour get the same result
            while (cnt != 0 && rgb[i] == old) {
                rgb[i++] = col;
                cnt--;
            }
        }
    }

    /**
     * Maps destination (x, y) through the shared transform m_t to a texel and wraps it into this
     * image by repeatedly adding or subtracting the size, so the texture repeats; with width 16, x
     * = -3 becomes 13 and x = 35 becomes 3.
     */
    private final int getTiled(int x, int y) {
        int x1 = m_t.transformXi(x, y);
        int y1 = m_t.transformYi(x, y);
        int width = m_width;
        while (x1 < 0) {
            x1 += width;
        }

        while (x1 >= width) {
            x1 -= width;
        }

        int height = m_height;
        while (y1 < 0) {
            y1 += height;
        }

        while (y1 >= height) {
            y1 -= height;
        }

        return m_rgb[y1 * width + x1];
    }

    /**
     * Paints one step of a thin line: w0 and w1 are 15-bit weights for the pixel at minor and its
     * neighbour at minor + 1, turned into 0..256 by >>7, capped at 256 and scaled by m_alpha.
     * major and minor become x and y according to the direction, and each pixel is checked against
     * the clip rectangle.
     */
    private final void alphaBlend(int major, int minor, int rgb, int w0, int w1, boolean horizontal) {
        int c0 = w0 >> 7;
        if (c0 > 256) {
            c0 = 256;
        }
        int c1 = w1 >> 7;
        if (c1 > 256) {
            c1 = 256;
        }
        int w = m_alpha;
        if (w != 256) {
            c0 = (c0 * w) >> 8;
            c1 = (c1 * w) >> 8;
        }
        int x;
        int y;
        if (!horizontal) {
            x = minor;
            y = major;
        } else {
            x = major;
            y = minor;
        }
        int[] rgb1 = m_rgb;
        int width = m_width;
        int i = (y * width) + x;
        // A full first weight writes the colour directly and leaves the neighbour untouched.
        if (c0 == 256) {
            if (x >= m_x0 && x < m_x1 && y >= m_y0 && y < m_y1) {
                rgb1[i] = rgb;
            }
        } else {
            if (c0 != 0 && x >= m_x0 && x < m_x1 && y >= m_y0 && y < m_y1) {
                int inv = 256 - c0;
                int old = rgb1[i];
                // Per channel old*(256 - c0) + new*c0, masked so that red stays in bits 24 and up
                // and green in bits 16..23 before the final shift by 8.
                rgb1[i] = ((old & 0xff) * inv + (rgb & 0xff) * c0
                        | ((old & 0xff0000) * inv + (rgb & 0xff0000) * c0 & ~0xffffff
                                | (old & 0xff00) * inv + (rgb & 0xff00) * c0 & 0xff0000)) >> 8;
            }
            if (c1 != 0) {
                // second pixel straddled by the line on the minor axis
                if (horizontal) {
                    y++;
                    i += width;
                } else {
                    x++;
                    i++;
                }
                if (x >= m_x0 && x < m_x1 && y >= m_y0 && y < m_y1) {
                    int inv = 256 - c1;
                    int old = rgb1[i];
                    rgb1[i] = (~0xffffff & (old & 0xff0000) * inv + (rgb & 0xff0000) * c1
                            | (old & 0xff00) * inv + (rgb & 0xff00) * c1 & 0xff0000
                            | (old & 0xff) * inv + (rgb & 0xff) * c1) >> 8;
                }
            }
        }
    }

    /**
     * Draws a line between 15-bit fixed-point points. A thick above 1 stamps a filled disc of
     * diameter thick + 1 at each pixel step along the major axis; otherwise an anti-aliased
     * one-pixel line splits each step between the two pixels straddling the exact minor position.
     * The ends are first clipped against the clip rectangle widened by thick pixels, plus one more
     * on the right and bottom.
     */
    private final void line(int ax0, int ay0, int ax1, int ay1, int color, int thick) {
        int minX = m_x0 - thick << 15;
        int minY = m_y0 - thick << 15;
        int maxX = m_x1 + thick + 1 << 15;
        int maxY = m_y1 + thick + 1 << 15;
        int dx = ax1 - ax0;
        int dy = ay1 - ay0;
        // Horizontal when x changes at least as much as y, so ties count as horizontal.
        boolean horizontal = (dx < 0 ? -dx : dx) >= (dy < 0 ? -dy : dy);
        // walk along the major axis, stepping the minor axis by a fixed-point slope
        int majorStart;
        int majorEnd;
        int majorDelta;
        int minorStart;
        int minorEnd;
        int minorDelta;
        if (horizontal) {
            majorStart = ax0;
            majorEnd = ax1;
            majorDelta = dx;
            minorStart = ay0;
            minorEnd = ay1;
            minorDelta = dy;
        } else {
            majorStart = ay0;
            majorEnd = ay1;
            majorDelta = dy;
            minorStart = ax0;
            minorEnd = ax1;
            minorDelta = dx;
        }
        // Swaps the ends so the major coordinate increases; both deltas keep their signs, which
        // leaves their ratio, the slope, unchanged.
        if (majorDelta < 0) {
            int t = majorEnd;
            majorEnd = majorStart;
            majorStart = t;
            t = minorEnd;
            minorEnd = minorStart;
            minorStart = t;
        }
        int slope;
        if (majorDelta == 0) {
            slope = 32768;
        } else {
            // Minor change per major pixel in 15-bit fixed point; a zero-length major axis gets a
            // step of one whole pixel.
            slope = (minorDelta << 15) / majorDelta;
        }
        // For thin lines given in decreasing order, the span moves one whole pixel forward along
        // the major axis, with the minor start advanced by one slope step.
        if (majorDelta < 0 && thick <= 1) {
            majorStart += 32768;
            minorStart += slope;
            majorEnd += 32768;
        }
        int majorMin;
        int majorMax;
        int minorMin;
        int minorMax;
        if (horizontal) {
            majorMin = minX;
            majorMax = maxX;
            minorMin = minY;
            minorMax = maxY;
        } else {
            majorMin = minY;
            majorMax = maxY;
            minorMin = minX;
            minorMax = maxX;
        }
        // Clips the major range, moving the minor start along the slope when the start is cut.
        if (majorStart < majorMin) {
            if (majorEnd < majorMin) {
                return;
            }
            minorStart += ImBase.fixMul(majorMin - majorStart, slope);
            majorStart = majorMin;
        } else if (majorStart > majorMax) {
            return;
        }
        if (majorEnd > majorMax) {
            minorEnd -= ImBase.fixMul(majorEnd - majorMax, slope);
            majorEnd = majorMax;
        }
        // Orders the ends by minor coordinate so the minor bounds clip the same way; flipped
        // records this so the order is restored afterwards.
        boolean flipped = minorStart > minorEnd;
        if (flipped) {
            int t = majorEnd;
            majorEnd = majorStart;
            majorStart = t;
            t = minorEnd;
            minorEnd = minorStart;
            minorStart = t;
        }
        if (minorStart < minorMin) {
            if (minorEnd < minorMin) {
                return;
            }
            if (minorDelta != 0) {
                majorStart += (minorMin - minorStart) * majorDelta / minorDelta;
            }
        } else {
            if (minorStart > minorMax) {
                return;
            }
            // minorMin and minorMax now hold the minor range actually drawn.
            minorMin = minorStart;
        }
        if (minorEnd > minorMax) {
            if (minorDelta != 0) {
                majorEnd -= (minorEnd - minorMax) * majorDelta / minorDelta;
            }
        } else {
            minorMax = minorEnd;
        }
        if (minorMin > minorMax) {
            return;
        }
        int minor;
        // After the major order is restored, the minor value at the start end is the top of the
        // range when the ends were flipped.
        if (flipped) {
            int t = majorEnd;
            majorEnd = majorStart;
            majorStart = t;
            minor = minorMax;
        } else {
            minor = minorMin;
        }
        if (majorStart > majorEnd) {
            return;
        }
        int pos = majorStart >> 15;
        // Thick lines: one filled oval2 disc per major pixel, its centre stepping by slope along
        // the minor axis.
        if (thick > 1) {
            int last = majorEnd >> 15;
            int size = thick + 1;
            while (pos <= last) {
                int m = minor >> 15;
                if (horizontal) {
                    oval2(pos, m, size, size, color, true);
                } else {
                    oval2(m, pos, size, size, color, true);
                }
                pos++;
                minor += slope;
            }
        } else {
            // A start inside a pixel covers only 32768 - frac of it, so both weights and the first
            // minor step are scaled by that amount.
            int frac = majorStart & 0x7fff;
            if (frac != 0) {
                int cover = 32768 - frac;
                int minorFrac = minor & 0x7fff;
                alphaBlend(pos, minor >> 15, color, ImBase.fixMul(32768 - minorFrac, cover),
                        ImBase.fixMul(minorFrac, cover), horizontal);
                pos++;
                minor += ImBase.fixMul(slope, cover);
            }
            int endFrac = majorEnd & 0x7fff;
            int last = majorEnd >> 15;
            while (pos < last) {
                int minorFrac = minor & 0x7fff;
                // Whole pixels: the minor fraction splits the full weight between the two
                // straddled pixels; a fraction of 8192 gives 24576 and 8192, which alphaBlend
                // turns into 192 and 64 out of 256.
                alphaBlend(pos, minor >> 15, color, 32768 - minorFrac, minorFrac, horizontal);
                pos++;
                minor += slope;
            }
            // The last pixel is weighted by how far the line reaches into it.
            if (endFrac != 0) {
                int minorFrac = minor & 0x7fff;
                alphaBlend(pos, minor >> 15, color, ImBase.fixMul(32768 - minorFrac, endFrac),
                        ImBase.fixMul(minorFrac, endFrac), horizontal);
            }
        }
    }

    /**
     * Makes the shared edge buffer hold four sub-rows of m_width bytes per pixel row; it only
     * grows, and a new buffer starts zeroed as polyFill expects.
     */
    private final void edgeFlagsAlloc() {
        int size = m_width * 4 * m_height;
        if (m_edgeflagsLength < size) {
            if (m_edgeflags != null) {
                m_edgeflags = null;
            }
            m_edgeflags = new byte[size];
            m_edgeflagsLength = size;
        }
    }

    /**
     * Flattens a cubic curve by de Casteljau halving until both control points and the end lie
     * within one sub-row of the start, then strokes the chord or toggles a single crossing the way
     * quad does.
     */
    public void cubic(int ax0, int ay0, int ax1, int ay1, int ax2, int ay2, int ax3, int ay3) {
        int r0 = ay0 >> 13;
        int r3 = ay3 >> 13;
        int dy = r3 - r0;
        if (dy >= -1 && dy <= 1) {
            dy = (ay1 >> 13) - r0;
        }
        if (dy >= -1 && dy <= 1) {
            dy = (ay2 >> 13) - r0;
        }
        if (dy >= -1 && dy <= 1) {
            if (m_thick != 0) {
                polyLine(ax0, ay0, ax3, ay3);
            } else if (r0 != r3) {
                // Uses the upper end's sub-row and x, following polyLine's half-open rule.
                if (r0 > r3) {
                    r0 = r3;
                } else {
                    ax3 = ax0;
                }
                // r0 >> 2 is the pixel row holding sub-row r0.
                int y = r0 >> 2;
                if (y >= m_y0 && y < m_y1) {
                    int x = ax3 >> 15;
                    int xmin = m_x0;
                    if (x < xmin) {
                        m_edgeflags[r0 * m_width + xmin] ^= 1;
                    } else if (x < m_x1) {
                        m_edgeflags[r0 * m_width + x] ^= 1 << ((ax3 >> 12) & 7);
                    }
                }
            }
        } else {
            // split the curve in half (de Casteljau)
            int x12 = (ax1 + ax2) >> 1;
            int y12 = (ay1 + ay2) >> 1;
            int x01 = (ax0 + ax1) >> 1;
            int y01 = (ay0 + ay1) >> 1;
            int x23 = (ax2 + ax3) >> 1;
            int y23 = (ay2 + ay3) >> 1;
            int x012 = (x01 + x12) >> 1;
            int y012 = (y01 + y12) >> 1;
            int x123 = (x12 + x23) >> 1;
            int y123 = (y12 + y23) >> 1;
            // (x, y) is the curve's point at t = 1/2, shared by the two halves.
            int x = (x012 + x123) >> 1;
            int y = (y012 + y123) >> 1;
            cubic(ax0, ay0, x01, y01, x012, y012, x, y);
            cubic(x, y, x123, y123, x23, y23, ax3, ay3);
        }
    }

    /**
     * Draws a one-pixel outline of the xo by yo rectangle with four rectFill calls; the side
     * strips skip the top and bottom rows, so no pixel is blended twice when m_alpha is below 255.
     */
    public void rectDraw(int x, int y, int xo, int yo, int color) {
        rectFill(x, y, xo, 1, color);
        rectFill(x, y + yo - 1, xo, 1, color);
        rectFill(x, y + 1, 1, yo - 2, color);
        rectFill(x + xo - 1, y + 1, 1, yo - 2, color);
    }

    /**
     * XORs a dashed outline of the rectangle from (x0, y0) to just before (x1, y1). A pixel is hit
     * when bit 2 of its x (top and bottom edges) or its y (sides) is set, giving four-pixel dashes
     * aligned to absolute coordinates, and an identical second call restores the pixels.
     */
    public void rectDrawXor(int x0, int y0, int x1, int y1) {
        int xe = x1 - 1;
        int ye = y1 - 1;
        // dashed outline, alternating runs of four pixels
        for (int x = x0; x <= xe; x++) {
            if ((x & 4) != 0) {
                xorPixel(x, y0);
                xorPixel(x, ye);
            }
        }
        for (; y0 <= ye; y0++) {
            if ((y0 & 4) != 0) {
                xorPixel(x0, y0);
                xorPixel(xe, y0);
            }
        }
    }
}
