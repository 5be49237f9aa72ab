/*
 * Keeps one current drawing target, either the screen or a numbered off-screen buffer, and sends
 * drawing calls to that target's Graphics along with a tracked colour, alpha and clip. begin
 * supplies the screen Graphics and selects bank 0, and setBank switches targets and resets the
 * colour and clip. Image IDs below 389 index loaded static images and may have a sprite rectangle
 * from the table built by initAssets, which offsets or trims drawing. IDs from 389 up are buffers
 * made by createBuffer. Each image's pixels are read once and cached for alpha drawing and pixel
 * queries, and fonts are kept per ID as either a system Font or a custom font object. initAssets
 * must run before any image call or nonzero bank, since the buffer arrays and sprite table start
 * out null.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gfx {
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;

    private static int currentBank;
    private static Image currentImage;
    protected static Graphics currentGraphics;
    private static DirectGraphics directGraphics;
    private static int currentWidth;
    private static int currentHeight;
    private static int color;
    private static int alpha;
    /**
     * Holds the clip as x, y, width and height so it can be read back and narrowed; applyClip
     * copies it to the Graphics.
     */
    private static int[] clip = new int[4];
    /**
     * Static slots for IDs 0 to 388; higher IDs index dynamicImages at id - 389.
     */
    private static Image[] staticImages = new Image[389];
    private static Image[] dynamicImages;
    private static Graphics[] dynamicGraphics;
    /**
     * Indexed by image ID, so the array covers every static ID plus the 20 buffer IDs made in
     * initAssets (389 + 20 = 409).
     */
    private static int[][] pixelCache = new int[409][];
    /**
     * getPixels sets bit 0 when an image's cached pixels include any non-opaque one.
     */
    private static int[] pixelFlags = new int[409];
    private static Object[] fonts = new Object[7];
    private static boolean dirty;
    private static IndexTable spriteTable;
    private static int[] spriteRect;
    /**
     * Scratch ARGB array for alpha drawing. It grows to the largest image drawn this way and is
     * shrunk back by unloadImage.
     */
    private static int[] rgbBuffer = new int[1];
    private static int initialized;

    public static void markDirty() {
        dirty = true;
    }

    public static int getBank() {
        return currentBank;
    }

    /**
     * Bank 0 is the screen passed to begin. Any other bank must be an ID returned by createBuffer,
     * because it indexes the buffer arrays at bank - 389. Every switch resets the colour to opaque
     * white and the clip to the full target.
     */
    public static void setBank(int bank) {
        currentBank = bank;
        if (bank == 0) {
            currentImage = null;
            currentGraphics = screenGraphics;
            currentWidth = screenWidth;
            currentHeight = screenHeight;
        } else {
            currentImage = dynamicImages[bank - 389];
            currentGraphics = dynamicGraphics[bank - 389];
            currentWidth = currentImage.getWidth();
            currentHeight = currentImage.getHeight();
        }
        // The DirectGraphics wrapper is what lets applyColor set ARGB colours on the new target.
        directGraphics = DirectUtils.getDirectGraphics(currentGraphics);
        resetState();
    }

    public static void resetState() {
        color = 0xFFFFFF;
        alpha = 0xFF;
        applyColor();
        clip[0] = 0;
        clip[1] = 0;
        clip[2] = currentWidth;
        clip[3] = currentHeight;
        applyClip();
    }

    public static void init() {
        // Only records that init has run, so any later call returns at once.
        if (1 == initialized) {
            return;
        }
        initialized = 1;
    }

    public static int getTargetWidth() {
        return currentWidth;
    }

    public static int getTargetHeight() {
        return currentHeight;
    }

    public static void clearScreen() {
        // setColor keeps only the low 24 bits and forces alpha to 255, so this fills the target
        // with opaque white, and that colour stays set afterwards.
        setColor(0xFFFFFFFF);
        fillRect(0, 0, currentWidth, currentHeight);
    }

    public static int getArgb() {
        return (alpha << 24) | color;
    }

    public static int getAlpha() {
        return alpha;
    }

    public static void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        alpha = 255;
        applyColor();
    }

    public static void setColorWithAlpha(int argb) {
        color = argb & 0xFFFFFF;
        // The unsigned shift keeps the top byte in the range 0 to 255; for example, 0x80FF0000
        // gives an alpha of 128.
        alpha = argb >>> 24;
        applyColor();
    }

    public static void setColorAndAlpha(int a, int rgb) {
        color = rgb & 0xFFFFFF;
        // Masking keeps the low 8 bits, so an alpha of 256 becomes 0.
        alpha = a & 0xFF;
        applyColor();
    }

    public static void setAlpha(int a) {
        alpha = a & 0xFF;
        applyColor();
    }

    private static void applyColor() {
        // Alpha below 255 goes into the top byte; otherwise the top byte is forced to 0xFF.
        if (alpha < 255) {
            directGraphics.setARGBColor(color | (alpha << 24));
        } else {
            directGraphics.setARGBColor(color | 0xFF000000);
        }
    }

    public static void fillRect(int x, int y, int w, int h) {
        currentGraphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so 1 is subtracted to make the outline
        // exactly w by h.
        currentGraphics.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        currentGraphics.drawLine(x1, y1, x2, y2);
    }

    public static int getImageWidth(int id) {
        // For a static ID with a sprite entry, the size is the entry's width and height, not the
        // size of the stored image.
        if (id < 389 && spriteTable.lookup(id, spriteRect)) {
            return spriteRect[2];
        }
        return getImage(id).getWidth();
    }

    public static int getImageHeight(int id) {
        if (id < 389 && spriteTable.lookup(id, spriteRect)) {
            return spriteRect[3];
        }
        return getImage(id).getHeight();
    }

    public static void drawImage(int imageId, int x, int y) {
        Image image;
        // The entry's first two values are where the stored image sits inside the sprite frame, so
        // they shift the draw position.
        if (imageId < 389 && spriteTable.lookup(imageId, spriteRect)) {
            x += spriteRect[0];
            y += spriteRect[1];
        }
        image = getImage(imageId);
        // With partial alpha, the cached pixels are copied into rgbBuffer with a new alpha and
        // drawn by drawRGB with alpha processing on.
        if (alpha < 255) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] src = getPixels(imageId);
            int count = w * h;
            if (rgbBuffer.length < count) {
                rgbBuffer = new int[count];
            }
            if ((pixelFlags[imageId] & 1) != 0) {
                // scale the existing per-pixel alpha by the current alpha
                int[] dst = rgbBuffer;
                int a = alpha;
                int i = w * h;
                // The top byte of the product is A * (a + 1) / 256, where A is the pixel's own
                // alpha. For example, A = 255 and a = 127 give 255 * 128 / 256 = 127. Bits that
                // wrap past 32 are lost without changing that byte.
                int scale = a + 1 << 8;
                while (--i >= 0) {
                    int p = src[i];
                    int m = ((p & 0xFF000000) >>> 16) * scale;
                    dst[i] = p & 0xFFFFFF | m & 0xFF000000;
                }
            } else {
                int[] dst = rgbBuffer;
                int a = alpha;
                int i = w * h;
                // For an image with no non-opaque pixels, each pixel simply takes the current
                // alpha.
                int shifted = a << 24;
                while (--i >= 0) {
                    dst[i] = 0xFFFFFF & src[i] | shifted;
                }
            }
            currentGraphics.drawRGB(rgbBuffer, 0, w, x, y, w, h, true);
        } else {
            // Opaque drawing uses the Image directly, and anchor 0 means top-left.
            currentGraphics.drawImage(image, x, y, 0);
        }
    }

    public static void drawImageRegion(int imageId, int srcX, int srcY, int regionW, int regionH, int transform, int destX, int destY) {
        int offsetX;
        int offsetY;
        // For a sprite-mapped static ID, the region is given in the sprite frame. The stored image
        // starts at spriteRect[0], spriteRect[1] inside that frame, so the region is shifted into
        // image coordinates and trimmed to the image.
        boolean clipped = imageId < 389 && spriteTable.lookup(imageId, spriteRect);
        Image image = getImage(imageId);
        if (clipped) {
            int w = image.getWidth();
            int h = image.getHeight();
            offsetX = srcX - spriteRect[0];
            offsetY = srcY - spriteRect[1];
            // For example, spriteRect[0] = 4, srcX = 0, regionW = 16 and an image width of 10 give
            // offsetX = -4, startX = 4 and endX = min(16, 14) = 14. The result is srcX 0, clippedW
            // 10, and destX moved right by 4.
            int startX = MathUtil.max(0, -offsetX);
            int startY = MathUtil.max(0, -offsetY);
            int endX = MathUtil.min(regionW, w - offsetX);
            int endY = MathUtil.min(regionH, h - offsetY);
            srcX = offsetX + startX;
            srcY = offsetY + startY;
            int clippedW = endX - startX;
            int clippedH = endY - startY;
            // Bit 2 reflects the trimmed x margins within regionW, bit 1 reflects the y margins,
            // and bit 4 swaps x and y. This moves destX and destY to where the kept part lands
            // after the transform.
            if ((transform & 2) != 0) {
                int t = startX;
                startX = regionW - endX;
                endX = regionW - t;
            }
            if ((transform & 1) != 0) {
                int t = startY;
                startY = regionH - endY;
                endY = regionH - t;
            }
            if ((transform & 4) != 0) {
                int t = startX;
                startX = startY;
                startY = t;
                t = endX;
                endX = endY;
                endY = t;
            }
            destX += startX;
            destY += startY;
            regionW = clippedW;
            regionH = clippedH;
            // If the trimmed region still falls outside the image, a red rectangle of the
            // transformed size is drawn instead. applyColor then restores the tracked colour.
            if (srcX < 0 || srcY < 0 || srcX + regionW > w || srcY + regionH > h) {
                currentGraphics.setColor(0xFF0000);
                currentGraphics.fillRect(destX, destY, endX - startX, endY - startY);
                applyColor();
                return;
            }
        }
        currentGraphics.drawRegion(image, srcX, srcY, regionW, regionH, transform, destX, destY, 0);
    }

    private static Image getImage(int id) {
        if (id >= 389) {
            return dynamicImages[id - 389];
        }
        return staticImages[id];
    }

    private static int[] getPixels(int id) {
        int[] pixels;
        // Pixels are read once per ID and stay cached until releaseBuffer or unloadImage clears
        // the entry.
        pixels = pixelCache[id];
        if (pixels == null) {
            Image image;
            int w;
            int h;
            image = getImage(id);
            w = image.getWidth();
            h = image.getHeight();
            pixelCache[id] = new int[w * h];
            pixels = pixelCache[id];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            boolean hasAlpha = false;
            // The scan stops at the first pixel whose alpha byte is not 0xFF.
            for (int i = pixels.length; --i >= 0;) {
                if ((pixels[i] & 0xFF000000) != 0xFF000000) {
                    hasAlpha = true;
                    break;
                }
            }
            // bit 0 marks images that contain non-opaque pixels
            if (hasAlpha) {
                pixelFlags[id] |= 1;
            }
        }
        return pixels;
    }

    public static int createBuffer(int w, int h) {
        Image image;
        // Takes the lowest free of the 20 slots and returns 389 + slot. If every slot is taken,
        // the scan runs past the array and throws ArrayIndexOutOfBoundsException.
        image = Image.createImage(w, h);
        int index = 0;
        while (dynamicImages[index] != null) {
            index++;
        }
        dynamicImages[index] = image;
        dynamicGraphics[index] = image.getGraphics();
        return 389 + index;
    }

    public static void releaseBuffer(int id) {
        // IDs below 389 are ignored. The freed slot is the next one createBuffer takes if no lower
        // slot is free.
        if (id >= 389) {
            dynamicImages[id - 389] = null;
            dynamicGraphics[id - 389] = null;
            pixelCache[id] = null;
        }
    }

    public static int getPixel(int id, int x, int y) {
        Image image = getImage(id);
        int w = image.getWidth();
        // For a sprite-mapped static ID, x and y are in the sprite frame, and a point outside the
        // stored image returns 0.
        if (id < 389 && spriteTable.lookup(id, spriteRect)) {
            int h = image.getHeight();
            x -= spriteRect[0];
            y -= spriteRect[1];
            if (x < 0 || y < 0 || x >= w || y >= h) {
                return 0;
            }
        }
        return getPixels(id)[y * w + x];
    }

    // Returns the height of a font, whether it's a system Font or a CustomFont
    public static int getFontHeight(int fontId) {
        if (fonts[fontId] instanceof Font) {
            return ((Font) fonts[fontId]).getHeight();
        }
        return ((CustomFont) fonts[fontId]).height();
    }

    // Measures the pixel width of a string using the specified font
    public static int stringWidth(int fontId, String text) {
        return stringWidth(fontId, text, 0, text.length());
    }


    // Measures the pixel width of a substring using the specified font
    public static int stringWidth(int fontId, String text, int start, int len) {
        if (fonts[fontId] instanceof Font) {
            Font f = (Font) fonts[fontId];
            int w = f.substringWidth(text, start, len);

            // Add hyphen width for soft-hyphenated text
            char lastChar = len > 0 ? text.charAt(start + len - 1) : 0;
            // U+00AD is a soft hyphen. When a substring ends on one, the width of a visible '-' is
            // added. An empty substring has no last character and measures as the font gives it.
            if (lastChar == 0x00AD) {
                w += f.charWidth('-');
            }

            return w;
        }
        return ((CustomFont) fonts[fontId]).stringWidth(text, start, len);
    }

    public static void drawString(int fontId, String text, int x, int y) {
        drawString(fontId, text, 0, text.length(), x, y);
    }

    public static void drawString(int fontId, String text, int start, int len, int x, int y) {
        if (fonts[fontId] instanceof Font) {
            Font f = (Font) fonts[fontId];
            currentGraphics.setFont(f);
            currentGraphics.drawSubstring(text, start, len, x, y, 0);

            // Draw visible hyphen for soft-hyphenated line breaks
            char lastChar = len > 0 ? text.charAt(start + len - 1) : 0;
            if (lastChar == 0x00AD) {
                // The width without the trailing soft hyphen puts the '-' straight after the
                // preceding text.
                int w = stringWidth(fontId, text, start, len - 1);
                currentGraphics.drawChar('-', x + w, y, 0);
            }
        } else {
            ((CustomFont) fonts[fontId]).drawString(text, start, len, x, y);
        }
    }

    public static int getClipX() {
        return clip[0];
    }

    public static int getClipY() {
        return clip[1];
    }

    public static int getClipWidth() {
        return clip[2];
    }

    public static int getClipHeight() {
        return clip[3];
    }

    public static void getClip(int[] out) {
        // out needs at least 4 elements and receives x, y, width and height.
        System.arraycopy(clip, 0, out, 0, 4);
    }

    public static void setClip(int x, int y, int w, int h) {
        clip[0] = x;
        clip[1] = y;
        clip[2] = w;
        clip[3] = h;
        applyClip();
    }

    private static void applyClip() {
        currentGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void intersectClip(int x, int y, int w, int h) {
        int overlap;
        int delta;
        // For each axis, the far edge is pulled in first, then the near edge. For example, clip 0,
        // 100 intersected with x = 20, w = 200 gives an overlap of -120, which is ignored, then
        // delta 20, so the clip becomes 20, 80. If the rectangles are disjoint, the size can end
        // up zero or negative.
        for (int i = 0; i < 2; i++) {
            int pos = i == 0 ? x : y;
            int size = i == 0 ? w : h;
            if ((overlap = clip[i] + clip[i + 2] - (pos + size)) > 0) {
                clip[i + 2] -= overlap;
            }
            if ((delta = pos - clip[i]) > 0) {
                clip[i] += delta;
                clip[i + 2] -= delta;
            }
        }
        applyClip();
    }

    public static void initAssets() {
        dynamicImages = new Image[20];
        dynamicGraphics = new Graphics[20];
        spriteRect = new int[4];
        // Table 0 holds records of five ints: an ID, then x, y, width and height, each narrowed to
        // short so it is sign-extended from 16 bits. The sprite table gets four values per record
        // (length / 5 * 4).
        int[] table = TableLoader.loadTable(0);
        spriteTable = new IndexTable(4, table.length / 5 << 2);
        int i = 0;
        while (i < table.length) {
            int id = table[i++];
            for (int j = 0; j < 4; j++) {
                spriteRect[j] = (short) table[i++];
            }
            spriteTable.store(id, spriteRect);
        }
    }

    /**
     * Makes the screen the target again, which also resets the colour and clip.
     */
    public static void begin(Graphics graphics, int width, int height) {
        screenGraphics = graphics;
        screenWidth = width;
        screenHeight = height;
        setBank(0);
    }

    // Loads a font from the constant table, supporting both system fonts and custom bitmap fonts
    protected static void loadFont(int id) {
        int[] spec;
        int type;
        spec = TableLoader.readRecord(TableLoader.lookupTable(4, id));
        if ((type = spec[0]) == 1) {
            int style = spec[1];
            int textColor = spec[2];
            int shadowColor = spec[3];
            if (textColor == -1 && shadowColor == -1) {
                // Both colours at -1 make a system Font from the MIDP masks: face (style & 96),
                // style (style & 7) and size (style & 24). Any other colours make a RangeFont.
                fonts[id] = Font.getFont(style & 96, style & 7, style & 24);
            } else {
                RangeFont rangeFont = new RangeFont(style, textColor, shadowColor);
                fonts[id] = rangeFont;
            }
        } else if (type == 5) {
            int dataId = spec[1];
            int imageId = spec[2];
            TableLoader.expect(2, imageId);
            byte[] bytes = TableLoader.loadBytes(dataId);
            FontData fontData = new FontData();
            fontData.size = imageId;
            DataReader reader;
            short glyphCount = (reader = new DataReader(bytes)).readShort();
            fontData.cellHeight = reader.readValue();
            reader.readValue();
            fontData.height = reader.readValue();
            fontData.padTop = reader.readValue();
            fontData.padBottom = reader.readValue();
            fontData.maxWidth = reader.readValue();
            fontData.padLeft = reader.readValue();
            fontData.padRight = reader.readValue();
            fontData.innerWidth = fontData.cellHeight - fontData.padLeft - fontData.padRight;
            // The padding is removed so that height and maxWidth measure only the glyph area.
            fontData.height -= fontData.padTop + fontData.padBottom;
            fontData.maxWidth -= fontData.padLeft + fontData.padRight;
            reader.readChar();
            reader.readChar();
            fontData.glyphs = new IndexTable(3, glyphCount);
            short pen = 0;
            short line = 0;
            int limit = getImageWidth(imageId);
            // Glyphs are packed left to right across the width of image imageId. When the next
            // advance would pass that width, the pen returns to 0 and line steps down by the cell
            // height. Glyph keys are the character code plus one.
            while (reader.remaining() > 0) {
                char glyph = reader.readChar();
                short advance = (short) reader.readValue();
                fontData.glyphPos[0] = advance;
                // For example, with a width limit of 100, the pen at 90 and an advance of 12, the
                // sum 102 passes the limit, so this glyph starts at x = 0 one cell lower.
                if (pen + advance > limit) {
                    pen = 0;
                    line += fontData.cellHeight;
                }
                fontData.glyphPos[1] = pen;
                fontData.glyphPos[2] = line;
                fontData.glyphs.store(glyph + 1, fontData.glyphPos);
                pen += advance;
            }
            fonts[id] = fontData;
        } else {
            // Any other type leaves fonts[id] as it was.
            new StringBuffer().append("Unknown font type: ").append(spec[0]).toString();
        }
    }

    protected static void unloadFont(int id) {
        fonts[id] = null;
    }

    // Loads an image from a stream and stores it in the static image table at the specified ID
    public static void loadImage(int id, InputStream stream) {
        try {
            // If the load fails, the slot keeps whatever it held.
            staticImages[id] = Image.createImage(stream);
        } catch (IOException e) {
            // Silently ignore load failures
        }
    }

    // Frees a static image slot and clears any cached pixel or RGB rendering data
    public static void unloadImage(int id) {
        staticImages[id] = null;
        pixelCache[id] = null;
        pixelFlags[id] = 0;
        // Replaced with a one-element array, which drawImage grows again when needed.
        rgbBuffer = new int[1];
    }

    public static boolean isDirty() {
        // The flag is only set by markDirty and cleared by clearDirty.
        return dirty;
    }

    public static void clearDirty() {
        dirty = false;
    }
}
