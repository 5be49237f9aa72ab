/*
 * Routes all drawing through static methods onto either the screen or one of 20 off-screen images,
 * keeping its own copy of colour, alpha and clip so that they can be reset and read back.
 * setGraphics must run before any drawing, and loadSprites before any size or draw call on an id
 * below 388, since each creates state the other methods read. Ids below 388 are loaded images,
 * possibly trimmed sprites placed at a stored offset; ids from 388 are images made by createImage.
 * Translucent fills and images are drawn as ARGB rows through drawRGB, using a per-image pixel
 * cache.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenGraphics
{

    private static Graphics baseGraphics;

    private static int screenWidth, screenHeight;

    private static int currentTarget; // 0: screen
    private static javax.microedition.lcdui.Image currentImage;

    public static Graphics targetGraphics;
    private static DirectGraphics directGraphics;

    private static int targetWidth;
    private static int targetHeight;

    private static int color;
    private static int alpha;

    private static int[] clipRect = new int[4];

    /**
     * Loaded images, indexed directly by ids below 388.
     */
    private static javax.microedition.lcdui.Image[] images = new javax.microedition.lcdui.Image[388];
    private static javax.microedition.lcdui.Image[] dynamicImages = new javax.microedition.lcdui.Image[20]; // ids 388..407
    /**
     * ARGB copy of each image's pixels, filled lazily by getPixels and dropped when the image is
     * unloaded, released or selected as a drawing target.
     */
    private static int[][] pixelCache = new int[18 + 388 + 2][];
    /**
     * Bit 1 is set by getPixels when the cached pixels hold any non-opaque value, and it makes
     * drawImage scale each pixel's alpha instead of replacing it.
     */
    private static int[] imageFlags = new int[18 + 388 + 2];

    /**
     * Each slot holds either a Font or a TextMetrics object, and every text method branches on
     * which one is stored; getCharWidth always uses slot 5.
     */
    private static Object[] fonts = new Object[7];

    private static boolean dirty;

    /**
     * Maps a sprite id to {offsetX, offsetY, width, height}: the size reported by getImageWidth
     * and getImageHeight, and the offset at which the stored bitmap is drawn. spriteRect is the
     * scratch array that lookup fills.
     */
    private static IntHashSet spriteTable;
    private static int[] spriteRect;

    /**
     * Scratch ARGB buffer for drawRGB, grown on demand and never shrunk.
     */
    private static int[] pixelBuffer = new int[1];

    public static void markDirty()
    {
        dirty = true;
    }

    public static int getTarget()
    {
        return currentTarget;
    }

    public static void setTarget(int target)
    {
        currentTarget = target;

        // Target 0 selects the screen; any other value must be an id returned by createImage,
        // whose slot is target - 388.
        if (target == 0) // screen
        {
            currentImage = null;
            targetGraphics = baseGraphics;
            targetWidth = screenWidth;
            targetHeight = screenHeight;
        }
        else // image
        {
            currentImage = dynamicImages[target - 388];
            // Drawing into the image outdates the pixels getPixels cached from it.
            pixelCache[target] = null;
            targetGraphics = currentImage.getGraphics();
            targetWidth = currentImage.getWidth();
            targetHeight = currentImage.getHeight();
        }
        
        // DirectGraphics is fetched again for the new Graphics, and resetState then sets the
        // colour back to opaque white and the clip to the whole target, so no state carries over
        // between targets.
        directGraphics = DirectUtils.getDirectGraphics(targetGraphics);
        
        resetState();
    }
    
    public static void resetState()
    {
        color = 16777215;
        alpha = 255;
        applyColor();

        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = targetWidth;
        clipRect[3] = targetHeight;
        applyClip();
    }

    public static int getTargetWidth()
    {
        return targetWidth;
    }

    public static int getTargetHeight()
    {
        return targetHeight;
    }

    public static int getColor()
    {
        // Packs the stored state into one ARGB value, so alpha 128 with colour 0x00FF00 gives
        // 0x8000FF00.
        return alpha << 24 | color;
    }

    public static void setRgb(int newColor)
    {
        color = newColor & 16777215;
        alpha = 255;
        applyColor();
    }

    public static void setArgb(int newColor)
    {
        color = newColor & 16777215;
        // The unsigned shift keeps alpha in 0..255: 0x80FF0000 yields 128 rather than a negative
        // number.
        alpha = newColor >>> 24;
        applyColor();
    }

    public static void setAlpha(int newAlpha)
    {
        alpha = newAlpha & 255;
        applyColor();
    }

    private static void applyColor()
    {
        // Only translucent colours go through DirectGraphics; opaque ones use the plain setColor.
        if (alpha < 255) // translucent
        {
            directGraphics.setARGBColor(color | alpha << 24);
        }
        else
        {
            targetGraphics.setColor(color);
        }
    }

    public static void fillRect(int x, int y, int width, int height)
    {
        // The ARGB colour does not reach a plain fillRect, so translucent fills are blended through
        // drawRGB one row at a time, cut to the clip first.
        if (alpha < 255) // translucent
        {
            // Example: with clip {0, 0, 100, 100}, a fill at x -10 and width 30 gives left 0 and w
            // 20; an empty overlap returns without drawing anything.
            int left = MathUtil.max(x, clipRect[0]);
            int top = MathUtil.max(y, clipRect[1]);
            int w = MathUtil.min(x + width, clipRect[0] + clipRect[2]) - left;
            int h = MathUtil.min(y + height, clipRect[1] + clipRect[3]) - top;

            if (w <= 0 || h <= 0)
            {
                return;
            }

            if (pixelBuffer.length < w)
            {
                pixelBuffer = new int[w];
            }

            // One row of identical ARGB pixels is built once and then drawn h times.
            for (int i = w; --i >= 0;)
            {
                pixelBuffer[i] = alpha << 24 | color;
            }

            for (int row = 0; row < h; row++)
            {
                targetGraphics.drawRGB(pixelBuffer, 0, w, left, top + row, w, 1, true);
            }
        }
        else
        {
            targetGraphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Fills the whole target with opaque white.
     */
    public static void clearScreen()
    {
        setRgb(16777215);
        fillRect(0, 0, targetWidth, targetHeight);
    }

    public static void drawRect(int x, int y, int width, int height)
    {
        // Width and height are taken as the outer size, because MIDP drawRect covers width + 1
        // pixels; hence the - 1.
        targetGraphics.drawRect(x, y, width - 1, height - 1);
    }

    public static void drawLine(int x0, int y0, int x1, int y1)
    {
        targetGraphics.drawLine(x0, y0, x1, y1);
    }

    public static int getImageWidth(int id)
    {
        // A sprite reports the width stored in its table entry, not the width of its bitmap; any
        // other id asks the image itself.
        if (id < 388 && spriteTable.lookup(id, spriteRect))
        {
            return spriteRect[2];
        }
        else
        {
            return getImage(id).getWidth();
        }
    }

    public static int getImageHeight(int id)
    {
        if (id < 388 && spriteTable.lookup(id, spriteRect))
        {
            return spriteRect[3];
        }
        else
        {
            return getImage(id).getHeight();
        }
    }

    public static void drawImage(int id, int x, int y)
    {
        if (id < 388 && spriteTable.lookup(id, spriteRect))
        {
            // The stored offset places the trimmed bitmap inside the sprite's full area.
            x += spriteRect[0];
            y += spriteRect[1];
        }

        javax.microedition.lcdui.Image image = getImage(id);

        if (alpha < 255) // translucent
        {
            int width = image.getWidth();
            int height = image.getHeight();

            // Translucent drawing needs the cached ARGB pixels, and reading them also sets the
            // alpha flag tested below.
            int[] pixels = getPixels(id);

            int numPixels = width * height;

            if (pixelBuffer.length < numPixels)
            {
                pixelBuffer = new int[numPixels];
            }

            if ((imageFlags[id] & 1) != 0) // image has non-opaque pixels: scale their alpha
            {
                for (int i = width * height; --i >= 0;)
                {
                    // Scales the pixel's own alpha by the global alpha: bits 24 to 31 end up
                    // holding (pixelAlpha * (alpha + 1)) >> 8, so pixel alpha 128 with global
                    // alpha 127 becomes 64.
                    int mask = ((pixels[i] & 0xFF000000) >>> 16) * (alpha + 1) << 8;
                    pixelBuffer[i] = pixels[i] & 16777215 | mask & -16777216;
                }
            }
            else
            {
                for (int i = width * height; --i >= 0;)
                {
                    // Fully opaque images take the global alpha on every pixel.
                    pixelBuffer[i] = pixels[i] & 16777215 | alpha << 24;
                }
            }

            targetGraphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
        }
        else // opaque
        {
            targetGraphics.drawImage(image, x, y, 0);
        }
    }

    public static void drawImageRegion(int id, int imgX, int imgY, int imgW, int imgH, int transform, int x, int y)
    {
        boolean isSprite = false;
        // For sprites the requested region is given in the sprite's full coordinates and must be
        // mapped onto the trimmed bitmap.
        if (id < 388 && spriteTable.lookup(id, spriteRect))
        {
            isSprite = true;
        }

        javax.microedition.lcdui.Image image = getImage(id);

        if (isSprite)
        {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            // tX and tY are the region's origin inside the bitmap, and they are negative where the
            // region starts before it.
            int tX = imgX - spriteRect[0];
            int tY = imgY - spriteRect[1];

            // startX and startY are the columns and rows lost where the region begins before the
            // bitmap; endX and endY are where it stops within the bitmap.
            int startX = MathUtil.max(0, -tX);
            int startY = MathUtil.max(0, -tY);

            int endX = MathUtil.min(imgW, imageWidth - tX);
            int endY = MathUtil.min(imgH, imageHeight - tY);

            // Example: offset 3, bitmap width 5, imgX 0 and imgW 10 give tX -3, startX 3 and endX
            // 8, so the source starts at column 0, is 5 wide, and is drawn 3 pixels further right.
            imgX = tX + startX;
            imgY = tY + startY;
            int clippedW = endX - startX;
            int clippedH = endY - startY;

            // Under a transform the skipped margins move to other sides: bit 2 swaps the left and
            // right margins, bit 1 the top and bottom ones, and bit 4 exchanges the x and y
            // margins, so the destination offset follows the transformed region.
            if ((transform & 2) != 0)
            {
                int tmp = startX;
                startX = imgW - endX;
                endX = imgW - tmp;
            }

            if ((transform & 1) != 0)
            {
                int tmp = startY;
                startY = imgH - endY;
                endY = imgH - tmp;
            }

            if ((transform & 4) != 0)
            {
                int tmp = startX;
                startX = startY;
                startY = tmp;

                tmp = endX;
                endX = endY;
                endY = tmp;
            }

            x += startX;
            y += startY;
            imgW = clippedW;
            imgH = clippedH;

            // source region lies outside the image: mark it in red
            if (imgX < 0 || imgY < 0 || imgX + imgW > imageWidth || imgY + imgH > imageHeight)
            {
                targetGraphics.setColor(0x00FF0000);
                targetGraphics.fillRect(x, y, endX - startX, endY - startY);
                // applyColor puts the current colour back after the red fill.
                applyColor();
                return;
            }
        }

        targetGraphics.drawRegion(image, imgX, imgY, imgW, imgH, transform, x, y, 0);
    }

    private static javax.microedition.lcdui.Image getImage(int id)
    {
        // Ids from 388 up are dynamic image slots, and lower ids index the loaded images.
        return id >= 388 ? dynamicImages[id - 388] : images[id];
    }

    private static int[] getPixels(int id)
    {
        int[] renderPixels;
        // The ARGB copy is built once per id and reused until unloadImage, releaseImage or
        // setTarget clears it.
        if ((renderPixels = pixelCache[id]) == null)
        {
            javax.microedition.lcdui.Image image = getImage(id);

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();

            pixelCache[id] = renderPixels = new int[imageWidth * imageHeight];

            image.getRGB(renderPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

            boolean hasAlpha = false;
            // Stops at the first pixel whose alpha byte is not 0xFF, since one such pixel is
            // enough to set flag bit 1.
            for (int i = pixelCache[id].length; --i >= 0;)
            {
                if ((pixelCache[id][i] & -16777216) == -16777216)
                {
                    continue;
                }
                
                hasAlpha = true;
                break;
            }

            if (hasAlpha)
            {
                imageFlags[id] |= 1;
            }
        }

        return renderPixels;
    }

    public static int createImage(int width, int height)
    {
        int index = 0;

        // Takes the lowest free slot of the 20 dynamic ones, and the returned id is that slot plus
        // 388, so slot 2 gives 390.
        while (dynamicImages[index] != null)
        {
            index++;
        }

        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(width, height);

        dynamicImages[index] = image;

        return index + 388;
    }

    public static void releaseImage(int id)
    {
        // Only dynamic ids are released here; lower ids are cleared by unloadImage.
        if (id >= 388)
        {
            dynamicImages[id - 388] = null;
            pixelCache[id] = null;
        }
    }

    public static int getPixel(int id, int x, int y)
    {
        javax.microedition.lcdui.Image image = getImage(id);

        int imageWidth = image.getWidth();

        // For sprites, coordinates are shifted back by the stored offset, where drawImage places
        // the trimmed bitmap, and anything outside the bitmap reads as 0, meaning transparent.
        if (id < 388 && spriteTable.lookup(id, spriteRect))
        {
            int imageHeight = image.getHeight();

            x -= spriteRect[0];
            y -= spriteRect[1];

            if (x < 0 || y < 0 || x >= imageWidth || y >= imageHeight)
            {
                return 0;
            }
        }

        // The pixel is read from the cached ARGB copy in row-major order, at index x + y * width.
        return getPixels(id)[x + y * imageWidth];
    }

    public static int getFontHeight(int id)
    {
        // The stored object decides the call: a Font gives its own height, and a TextMetrics gives
        // its line height.
        if (fonts[id] instanceof Font)
        {
            return ((Font)fonts[id]).getHeight();
        }
        else
        {
            return ((TextMetrics)fonts[id]).getLineHeight();
        }
    }

    public static int getCharWidth(char character)
    {
        if (fonts[5] instanceof Font)
        {
            return ((Font)fonts[5]).charWidth(character);
        }
        else
        {
            return ((TextMetrics)fonts[5]).charWidth(character);
        }
    }

    public static int getStringWidth(int fontId, String text)
    {
        if (fonts[fontId] instanceof Font)
        {
            return ((Font)fonts[fontId]).stringWidth(text);
        }
        else
        {
            return ((TextMetrics)fonts[fontId]).stringWidth(text);
        }
    }

    public static int getSubstringWidth(int fontId, String text, int offset, int length)
    {
        if (fonts[fontId] instanceof Font)
        {
            return ((Font)fonts[fontId]).substringWidth(text, offset, length);
        }
        else
        {
            return ((TextMetrics)fonts[fontId]).substringWidth(text, offset, length);
        }
    }

    public static void drawString(int fontId, String text, int x, int y)
    {
        if (fonts[fontId] instanceof Font)
        {
            Font font = (Font)fonts[fontId];
            targetGraphics.setFont(font);
            targetGraphics.drawString(text, x, y, 0);
        }
        else
        {
            ((TextMetrics)fonts[fontId]).drawText(text, x, y);
        }
    }

    public static void drawSubstring(int fontId, String text, int offset, int length, int x, int y)
    {
        if (fonts[fontId] instanceof Font)
        {
            Font font = (Font)fonts[fontId];
            targetGraphics.setFont(font);
            targetGraphics.drawSubstring(text, offset, length, x, y, 0);
        }
        else
        {
            ((TextMetrics)fonts[fontId]).drawTextRange(text, offset, length, x, y);
        }
    }

    /**
     * Records the screen Graphics and size and selects the screen as target; this must happen
     * before any other drawing call.
     */
    public static void setGraphics(Graphics graphics, int width, int height)
    {
        baseGraphics = graphics;

        screenWidth = width;
        screenHeight = height;

        setTarget(0);
    }

    public static int getClipX()
    {
        return clipRect[0];
    }

    public static int getClipY()
    {
        return clipRect[1];    
    }

    public static int getClipWidth()
    {
        return clipRect[2];
    }

    public static int getClipHeight()
    {
        return clipRect[3];
    }

    public static void getClip(int[] target)
    {
        // Copies {x, y, width, height} of the clip into target, which must hold at least 4 ints.
        System.arraycopy(clipRect, 0, target, 0, 4);
    }

    public static void setClip(int x, int y, int width, int height)
    {
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = width;
        clipRect[3] = height;

        applyClip();
    }

    private static void applyClip()
    {
        targetGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    /**
     * Shrinks the stored clip to its overlap with the given rectangle, one axis per pass, pulling
     * in the far edge first and then the near one. Example on x: clip 0 with width 100,
     * intersected with x 20 width 50, loses 30 from its width and then moves to x 20 with width
     * 50.
     */
    public static void intersectClip(int x, int y, int width, int height)
    {
        for (int i = 0; i < 2; i++)
        {
            int pos = i == 0 ? x : y;

            int size = i == 0 ? width : height;

            int t = clipRect[i] + clipRect[i + 2] - (pos + size);
            
            if (t > 0)
            {
                clipRect[i + 2] -= t;
            }

            t = pos - clipRect[i];
            
            if (t > 0)
            {
                clipRect[i] += t;
                clipRect[i + 2] -= t;
            }
        }

        applyClip();
    }

    public static void loadSprites()
    {
        spriteRect = new int[4];

        // The sprite map is a flat run of 5-int records: id, then x offset, y offset, width and
        // height, each cut to a signed 16-bit value.
        int[] map = ResourceLoader.getInts(0);

        spriteTable = new IntHashSet(4, map.length / 5 << 2);

        int index = 0;

        while (index < map.length)
        {
            int id = map[index++];

            for (int i = 0; i < 4; i++)
            {
                spriteRect[i] = (short)map[index++];
            }

            spriteTable.insert(id, spriteRect);
        }
    }

    protected static void loadFont(int id)
    {
        int[] definition = ResourceLoader.readIntArray(ResourceLoader.buildPath(4, id));

        switch (definition[0])
        {
            case 1:
            {
                int fontStyle = definition[1];
                int textColor = definition[2];
                int shadowColor = definition[3];

                // A type 1 font with a text or shadow colour becomes a DialogRenderer; otherwise the
                // style bits are split into face (96), style (7) and size (24) for Font.getFont.
                if (textColor != -1 || shadowColor != -1)
                {
                    fonts[id] = new DialogRenderer(fontStyle, textColor, shadowColor);
                    break;
                }

                fonts[id] = Font.getFont(fontStyle & 96, fontStyle & 7, fontStyle & 24);
                break;
            }

            case 5:
            {
                int dataId = definition[1];
                int imageId = definition[2];

                // The glyph texture is prefetched so that getImageWidth below can read its width.
                ResourceLoader.prefetch(2, imageId);
                byte[] bytes = ResourceLoader.getBytes(dataId);

                FontRenderer fr = new FontRenderer();

                fr.imageId = imageId;

                ByteStream stream = new ByteStream(bytes);

                // The header begins with a big-endian 16-bit glyph count that sizes the table,
                // followed by one byte for each metric below, with one byte skipped.
                short tableSize = (short)((stream.readByte() & 255) << 8 | stream.readByte() & 255);
                fr.cellHeight = stream.readByte();
                stream.readByte();
                fr.spacing = stream.readByte();
                fr.originX = stream.readByte();
                fr.rightPadding = stream.readByte();
                fr.lineGap = stream.readByte();
                fr.originY = stream.readByte();
                fr.bottomPadding = stream.readByte();
                // The header values are rebased against one another here; the order matters,
                // because lineHeight uses cellHeight, originY and bottomPadding before lineGap is adjusted.
                fr.lineHeight = fr.cellHeight - fr.originY - fr.bottomPadding;
                // Example: cellHeight 12, originY 2 and bottomPadding 1 give lineHeight 9.
                fr.spacing -= fr.originX + fr.rightPadding;
                fr.lineGap -= fr.originY + fr.bottomPadding;

                // Two 16-bit values are read and discarded.
                stream.readChar();
                stream.readChar();
                
                fr.font = new IntHashSet(3, tableSize);
                
                short glyphX = 0, glyphY = 0;

                int textureWidth = getImageWidth(imageId);

                // Glyphs are packed row by row into the texture: a glyph that would pass the
                // texture width starts a new row fr.cellHeight pixels lower. Each key is stored as
                // char + 1.
                while (stream.getLimit() - ((int[])stream.buffers[0])[0] > 0)
                {
                    char key = stream.readChar();
                    short glyphWidth = stream.readByte();
                    
                    fr.glyphMetrics[0] = glyphWidth;
                    
                    // Example: with a texture 64 wide, glyphX 60 and a glyph 8 wide reach 68,
                    // which is past 64, so the glyph is placed at x 0 on the next row.
                    if (glyphX + glyphWidth > textureWidth)
                    {
                        glyphX = 0;
                        glyphY += fr.cellHeight;
                    }

                    fr.glyphMetrics[1] = glyphX;
                    fr.glyphMetrics[2] = glyphY;
                    // glyphMetrics holds the width, x and y of the glyph being inserted.
                    fr.font.insert(key + 1, fr.glyphMetrics);

                    glyphX += glyphWidth;
                }

                fonts[id] = fr;
                break;
            }

            // An unknown type leaves fonts[id] as it was.
            default: // Unknown
            {
                new StringBuffer().append("Unknown font type: ").append(definition[0]).toString();
                break;
            }
        }
    }

    protected static void unloadFont(int id)
    {
        fonts[id] = null;
    }

    /**
     * A stream that fails to decode or read throws, so the failure reaches the game's error
     * handler and the image is not marked loaded.
     */
    public static void loadImage(int id, InputStream inputStream)
    {
        try
        {
            images[id] = javax.microedition.lcdui.Image.createImage(inputStream);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public static void unloadImage(int id)
    {
        images[id] = null;
        // Clearing the cached pixels and the alpha flag stops a later image loaded under the same
        // id from reusing them.
        pixelCache[id] = null;
        imageFlags[id] = 0;
    }

    public static boolean isDirty()
    {
        return dirty;
    }

    public static void clearDirty()
    {
        dirty = false;
    }
}
