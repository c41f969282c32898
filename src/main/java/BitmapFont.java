/*
 * Loads a bitmap font resource and uses it to measure text and to draw it into RGB images. The
 * constructor parses a header, a 256-entry table of glyph offsets and an RGB palette, and every
 * later method reads glyph records out of the same fontData array through charIndex. Text may
 * contain line breaks (CR, LF or the two-character escape backslash-n) and other backslash escapes
 * that GlyphSpec parses into inline icons. measureHeight, measureWrapped and renderText each split
 * lines on the same characters, and renderText depends on measureHeight producing one ascent and
 * descent per line. draw renders a new TextImage on every call and then paints it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Custom bitmap font rendering
class BitmapFont {
   private ByteBuffer reader;
   private byte[] fontData;
   private int maxAscent;
   private int maxDescent;
   private int leading;
   int lineHeight;
   /**
    * Number of bits the pixel cursor moves per pixel in a glyph bitmap.
    */
   private int rowStride;
   private int paletteSize;
   /**
    * Offset into fontData of each character's glyph record, indexed directly by char code, so only
    * codes 0 to 255 can be looked up.
    */
   private short[] charIndex = new short[256];
   /**
    * Opaque ARGB colours built from the resource, except that magenta entries get zero alpha.
    */
   private int[] palette;

   BitmapFont(int fontId)
   {
      loadFont(fontId);
   }

   // Load font data
   private void loadFont(int fontId)
   {
      reader = ByteBuffer.fromResource(Skin.getImagePath(fontId));
      fontData = reader.data;

      // Header bytes 4 to 10 are read as signed bytes; bytes 0 to 3, 8 and 11 are not read here.
      maxAscent = fontData[4];
      maxDescent = fontData[5];
      leading = fontData[6];
      lineHeight = fontData[7];
      rowStride = fontData[9];
      paletteSize = fontData[10];

      // The character table starts at byte 12 and spans 512 bytes, so the palette begins at byte
      // 524, which is the 512 + 12 used in the reads below.
      reader.position = 12;

      for(int i = 0; i < 256; i++)
      {
         charIndex[i] = reader.readShort();
      }

      palette = new int[paletteSize];

      for(int i = 0; i < paletteSize; i++)
      {
         int alpha = 255;
         int r = fontData[((3 * i) + 512 + 12)] & 0xFF;
         int g = fontData[((3 * i) + 1 + 512 + 12)] & 0xFF;
         int b = fontData[((3 * i) + 2 + 512 + 12)] & 0xFF;

         // Magenta marks the transparent entry
         if(r == 255 && g == 0 && b == 255)
         {
            alpha = 0;
         }

         // Packs ARGB: r=16, g=32, b=48 with alpha 255 gives 0xFF102030.
         palette[i] = b + (g << 8) + (r << 16) + (alpha << 24);
      }
   }

   // Walks the escape sequences of the text and marks the sprite of each icon for loading
   final void markIconSprites(char[] text, int mode)
   {
      int pos = 0;
      int length = text != null ? text.length : 0;

      if(text != null && length != 0)
      {
         int skip;

         // Moves past the current character plus any extra characters the escape consumed, so a
         // backslash-n moves two.
         for(; pos < length; pos += skip + 1)
         {
            if(text[pos] == '\\')
            {
               if(pos + 1 < length && text[pos + 1] == 'n')
               {
                  skip = 1;
               }
               else
               {
                  int escapeLength = 0;
                  GlyphSpec tag = GlyphSpec.fromChars(text, pos, 0, 0);

                  if(tag != null)
                  {
                     // Only codes below 566 are looked up in CodeTable.types; a larger code still
                     // has its escape skipped.
                     if(tag.code < 566)
                     {
                        int kind = CodeTable.types[tag.code];
                        AGR.getInstance().resources.markCell(kind, false);

                        // Kinds 14 and 34 also need cells 42 and 41 marked.
                        switch(kind)
                        {
                           case 14:
                              AGR.getInstance().resources.markCell(42, false);
                              break;
                           case 34:
                              AGR.getInstance().resources.markCell(41, false);
                              break;
                           default:
                              break;
                        }
                     }

                     // A failed parse leaves escapeLength at 0, so the backslash is stepped over
                     // like an ordinary character.
                     escapeLength = tag.skip;
                  }

                  skip = escapeLength;
               }
            }
            else
            {
               skip = 0;
            }
         }
      }
   }

   // Render text
   final TextImage renderText(String text, int offset, int length, ColorSet colors)
   {
      Vector ascents = new Vector();
      Vector descents = new Vector();
      // Each line's ascent and descent go into these vectors in line order; the line-break branch
      // below reads entry line+1, which exists because measureHeight splits lines on the same
      // characters.
      int height = measureHeight(text, offset, length, ascents, descents);
      int width = stringWidth(text, offset, length);
      int steps = lineHeight;
      TextImage result = new TextImage();
      int[] colorTable;

      switch(colors.style)
      {
         // Style 1 maps pixel values 1 and 2 to lineColor and shadowColor; value 0 is never
         // painted.
         case 1:
            colorTable = new int[3];
            colorTable[0] = colors.fillColor | 0xFF000000;
            colorTable[1] = colors.lineColor | 0xFF000000;
            colorTable[2] = colors.shadowColor | 0xFF000000;
            break;
         case 2:
            // Entries from 2 on blend lineColor into shadowColor
            colorTable = new int[steps];
            colorTable[0] = 16711935;
            colorTable[1] = colors.fillColor | 0xFF000000;

            // t runs from 0 at step 2 to 256 at steps-1: with lineHeight 10 the divisor is 7, step
            // 2 gives pure lineColor, step 9 pure shadowColor, and step 5 gives t = 109.
            for(int step = 2; step < steps; step++)
            {
               int t = 256 * (step - 2) / (steps - 2 - 1);
               int from = colors.lineColor;
               int to = colors.shadowColor;
               int red = (Util.red(from) * (256 - t) + Util.red(to) * t) / 256;
               int green = (Util.green(from) * (256 - t) + Util.green(to) * t) / 256;
               colorTable[step] = Util.packRgb(red, green, ((from & 0xFF) * (256 - t) + (to & 0xFF) * t) / 256) | 0xFF000000;
            }

            break;
         default:
            // Other styles index the font's own palette with the pixel value.
            colorTable = palette;
            break;
      }

      // Pixels never written stay 0, which is fully transparent because createRGBImage is told to
      // process alpha.
      int[] pixels = new int[width * height];

      int line = 0;
      int x = 0;
      // y is the baseline row of the first line: an ascent of 8 puts it at row 7.
      int y = ((Integer) ascents.elementAt(0)).intValue() - 1;

      for(int pos = 0; pos < length; pos++)
      {
         char ch = text.charAt(pos + offset);
         // Glyph record layout: byte 0 width, 1 height, 2 advance, 3 left offset, 4 baseline
         // distance, bitmap from byte 6.
         short glyph = charIndex[ch];
         byte glyphOffset = fontData[glyph + 3];

         if(pos == 0)
         {
            // The first character's offset sets the starting pen position so that its left edge
            // lands at column 0.
            x = glyphOffset;
         }

         if(ch != '\r' && ch != '\n' && (ch != '\\' || pos + 1 >= length || text.charAt(offset + pos + 1) != 'n'))
         {
            GlyphSpec tag;

            // The tag gets the current pen position so TextImage can place its icon there; pos
            // then skips the tag's remaining characters.
            if(ch == '\\' && (tag = GlyphSpec.fromString(text, offset + pos, x, y)) != null)
            {
               result.icons.addElement(tag);
               x += tag.advance;
               pos += tag.skip;
            }
            else
            {
               int bit = 0;
               byte glyphWidth = fontData[glyph];
               byte glyphHeight = fontData[glyph + 1];
               byte advance = fontData[glyph + 2];
               byte baseline = fontData[glyph + 4];
               int top = y - baseline;
               int left = x - glyphOffset;

               for(int row = 0; row < glyphHeight; row++)
               {
                  // shade is the row's distance below the tallest possible glyph top, so gradient
                  // colours follow the vertical position in the line and not each glyph's own
                  // height.
                  int shade = maxAscent - baseline + row;

                  for(int col = 0; col < glyphWidth; col++)
                  {
                     // 2-bit color index per pixel
                     int value = (fontData[glyph + 6 + bit / 8] & 0xFF) >> 6 - (bit & 7) & 3;

                     // Style 2 paints value 1 with fillColor and values 2 and 3 with the row's
                     // gradient entry, clamped to 2..steps-1 so it never reaches the fixed entries
                     // 0 and 1.
                     if(colors.style == 2)
                     {
                        if(value != 0)
                        {
                           if(value == 1)
                           {
                              pixels[left + col + (top + row) * width] = colorTable[1];
                           }
                           else
                           {
                              if(shade < 2)
                              {
                                 shade = 2;
                              }
                              else if(shade > steps - 1)
                              {
                                 shade = steps - 1;
                              }

                              pixels[left + col + (top + row) * width] = colorTable[shade];
                           }
                        }
                     }
                     else if(value > 0)
                     {
                        pixels[left + col + (top + row) * width] = colorTable[value];
                     }

                     // The cursor is not reset between rows, so rows are packed back to back in
                     // the bitmap.
                     bit += rowStride;
                  }
               }

               y = top + baseline;
               // Net effect is x += advance, with y unchanged.
               x = left + glyphOffset + advance;
            }
         }
         else
         {
            // Moves to the next baseline: descent 2, leading 1 and next ascent 8 move y down 11.
            int descent = ((Integer) descents.elementAt(line)).intValue();
            int nextAscent = ((Integer) ascents.elementAt(line + 1)).intValue();
            y += descent + leading + nextAscent;
            // x resets to the break character's own glyph offset.
            x = glyphOffset;
            line++;

            // The escape form of a break takes two characters.
            if(ch == '\\' && pos + 1 < length && text.charAt(offset + pos + 1) == 'n')
            {
               pos++;
            }
         }
      }

      result.image = Image.createRGBImage(pixels, width, height, true);
      return result;
   }

   public final int measureWidth(char[] text, int offset, int length)
   {
      // No width limit, and mode 1 measures every line and returns the widest.
      return measureWrapped(text, offset, length, -1, 1, null);
   }

   /**
    * Returns the widest line that fits within maxWidth and stores in outCount[0] the characters
    * consumed, line-break characters excluded. Mode 0 stops after the part of the first line that
    * fits, so the count gives a wrap point; mode 1 drops each line's overflow and goes on through
    * all lines; other non-zero modes drop the first line's overflow and stop at its break.
    */
   public final int measureWrapped(char[] text, int offset, int length, int maxWidth, int mode, int[] outCount)
   {
      int widest = 0;
      int pos = 0;
      byte lastOffset = 0;
      int lastAdvance = 0;
      int lastWidth = 0;

      // Text that is empty or null, or that starts with a NUL or a line break, measures 0 with a
      // count of 0.
      if(length != 0 && text != null && text[offset] != 0 && text[offset] != '\r' && text[offset] != '\n' && (text[offset] != '\\' || length <= 1 || text[offset + 1] != 'n'))
      {
         int maxChars = Integer.MAX_VALUE;

         // A width of zero or less means no limit.
         if(maxWidth <= 0)
         {
            maxWidth = Integer.MAX_VALUE;
         }

         int count = 0;

         while(pos < length && text[offset + pos] != 0 && count < maxChars)
         {
            if(text[offset + pos] != '\r' && text[offset + pos] != '\n')
            {
               if(text[offset + pos] != '\\' || pos + 1 >= length || text[offset + pos + 1] != 'n')
               {
                  byte firstOffset;

                  if(text[offset + pos] == '\\')
                  {
                     GlyphSpec tag = GlyphSpec.fromChars(text, offset + pos, 0, 0);

                     if(tag != null)
                     {
                        // A line that starts with an icon tag starts at 0 instead of at a glyph
                        // offset.
                        firstOffset = 0;
                     }
                     else
                     {
                        short glyph = charIndex[text[offset + pos]];
                        firstOffset = fontData[glyph + 3];
                     }
                  }
                  else
                  {
                     short glyph = charIndex[text[offset + pos]];
                     firstOffset = fontData[glyph + 3];
                  }

                  int lineWidth = firstOffset;

                  while(pos < length && text[offset + pos] != 0 && count < maxChars && text[offset + pos] != '\r' && text[offset + pos] != '\n'
                        && (text[offset + pos] != '\\' || pos + 1 >= length || text[offset + pos + 1] != 'n'))
                  {
                     GlyphSpec tag;
                     int glyphWidth;
                     byte glyphOffset;
                     int advance;
                     int skip;

                     if(text[offset + pos] == '\\' && (tag = GlyphSpec.fromChars(text, offset + pos, 0, 0)) != null)
                     {
                        glyphWidth = tag.width;
                        glyphOffset = 0;
                        advance = tag.advance;
                        skip = tag.skip;
                     }
                     else
                     {
                        short glyph = charIndex[text[offset + pos]];
                        glyphWidth = fontData[glyph];
                        glyphOffset = fontData[glyph + 3];
                        advance = fontData[glyph + 2];
                        skip = 0;
                     }

                     // Stops before the glyph whose right edge would pass maxWidth; the first
                     // glyph of a line can fail this too, and the line then measures only its
                     // start offset.
                     if(lineWidth + glyphWidth - glyphOffset > maxWidth)
                     {
                        break;
                     }

                     lastWidth = glyphWidth;
                     lastOffset = glyphOffset;
                     lastAdvance = advance;
                     lineWidth += advance;
                     pos += skip;
                     count += skip;
                     pos++;
                     count++;
                  }

                  int measured;

                  if(count > 0)
                  {
                     // Replaces the final advance with the last glyph's visible extent: start
                     // offset 1 plus two glyphs of advance 6, width 5 and offset 0 gives 13 - 0 +
                     // 5 - 6 = 12.
                     measured = lineWidth + (-lastOffset + lastWidth - lastAdvance);
                  }
                  else
                  {
                     measured = 0;
                  }

                  widest = Math.max(measured, widest);

                  if(mode != 0)
                  {
                     // Skip the rest of the line that did not fit
                     while(pos < length && text[offset + pos] != '\r' && text[offset + pos] != '\n' && text[offset + pos] != 0
                           && (text[offset + pos] != '\\' || pos + 1 >= length || text[offset + pos + 1] != 'n'))
                     {
                        pos++;
                        count++;
                     }

                     continue;
                  }

                  break;
               }

               // A backslash-n counts as one break but two characters.
               pos += 2;

               if(mode == 1)
               {
                  continue;
               }
            }
            else
            {
               pos++;

               if(mode == 1)
               {
                  continue;
               }
            }

            // Reached after a line break for every mode except 1.
            break;
         }

         if(outCount != null)
         {
            outCount[0] = count;
         }

         return widest;
      }

      if(outCount != null)
      {
         outCount[0] = 0;
      }

      return 0;
   }

   final int textHeight(String text, int offset, int length)
   {
      return measureHeight(text, offset, length, null, null);
   }

   /**
    * Every line, the last included, adds its ascent, descent and leading to the height, and the
    * vectors get one entry per line, one more than the number of breaks. Tags raise the current
    * line's ascent and descent above the font maxima. Two plain lines with maxAscent 8, maxDescent
    * 2 and leading 1 give 22.
    */
   final int measureHeight(String text, int offset, int length, Vector ascents, Vector descents)
   {
      int ascent = maxAscent;
      int descent = maxDescent;
      int total = 0;

      if(text == null)
      {
         return 0;
      }

      for(int pos = 0; pos < length; pos++)
      {
         char ch = text.charAt(offset + pos);

         if(ch != '\r' && ch != '\n' && (ch != '\\' || pos + 1 >= length || text.charAt(offset + pos + 1) != 'n'))
         {
            GlyphSpec tag;

            if(ch == '\\' && pos + 1 < length && (tag = GlyphSpec.fromString(text, offset + pos, 0, 0)) != null)
            {
               pos += tag.skip;
               ascent = Math.max(tag.ascent, ascent);
               descent = Math.max(tag.descent, descent);
            }
         }
         else
         {
            total += ascent + descent + leading;

            if(ascents != null)
            {
               ascents.addElement(new Integer(ascent));
            }

            if(descents != null)
            {
               descents.addElement(new Integer(descent));
            }

            // Each new line starts again from the font maxima.
            ascent = maxAscent;
            descent = maxDescent;

            if(ch == '\\' && pos + 1 < length && text.charAt(offset + pos + 1) == 'n')
            {
               pos++;
            }
         }
      }

      int height = total + (ascent + descent + leading);

      if(ascents != null)
      {
         ascents.addElement(new Integer(ascent));
      }

      if(descents != null)
      {
         descents.addElement(new Integer(descent));
      }

      return height;
   }

   public final int stringWidth(String text, int offset, int length)
   {
      // Copies just the requested range so that measureWidth can work from index 0.
      char[] chars = new char[length];
      text.getChars(offset, offset + length, chars, 0);
      return measureWidth(chars, 0, length);
   }

   public final void draw(Graphics g, String text, int offset, int length, int x, int y, ColorSet colors, Rect2 clip)
   {
      // A new image is rendered on every call and nothing is cached.
      TextImage image = renderText(text, offset, length, colors);
      image.paint(g, x, y, clip);
   }
}
