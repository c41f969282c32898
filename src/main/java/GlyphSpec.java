/**
 * Holds the metrics and sprites of one inline image embedded in text. fromString decodes the
 * escape into an index, maps it through CodeTable.types to a cell of the shared GlyphCache, may
 * add an underlay cell with its own frame, and fills in size, box, advance, ascent and descent.
 * fromChars copies four chars and parses them at position zero.
 */
class GlyphSpec {
   int spriteFrame;
   int underlayFrame;
   int flags;
   int skip;
   int ascent;
   int descent;
   Rect box = new Rect();
   int width;
   private int height;
   int advance;
   int offset;
   int code;
   Sprite sprite;
   Sprite underlay;

   static GlyphSpec fromChars(char[] chars, int start, int unusedA, int unusedB) {
      // Returns null when fewer than four chars remain from start; the last two parameters are not
      // passed on.
      return start + 4 > chars.length ? null : fromString(new String(chars, start, 4), 0, 0, 0);
   }

   // Parses a four-char escape: backslash, 'm' or 'M', then a 14-bit index in two 7-bit chars.
   static GlyphSpec fromString(String text, int start, int left, int top) {
      if (text.charAt(start) == '\\' && start + 4 <= text.length()) {
         char marker = text.charAt(start + 1);
         if (marker != 'm' && marker != 'M') {
            return null;
         } else {
            // Each char contributes its low 7 bits, the first char supplying the low half: chars 5
            // and 2 give 5 + 2*128 = 261.
            int index = text.charAt(start + 2) & 0x7F | (text.charAt(start + 3) & 0x7F) << 7;
            int symbol;
            // An index of 566 or more, or any table entry of 94 or more, yields null.
            if (index < 566) {
               symbol = CodeTable.types[index];
            } else {
               symbol = 94;
            }

            if (symbol >= 94) {
               return null;
            } else {
               GlyphSpec glyph = new GlyphSpec();
               GlyphCache cache = AGR.getInstance().resources;
               Sprite primary = cache.cells[symbol];
               Sprite secondary;
               int secondaryCode;
               switch (symbol) {
                  case 14:
                     secondary = cache.cells[42];
                     // Example: index 57 gives (57-52)%4 = 1, which selects subtypes[297]; symbol
                     // 34 cycles through subtypes[292..296] in the same way.
                     secondaryCode = CodeTable.subtypes[(index - 52) % 4 + 296];
                     break;
                  case 34:
                     secondary = cache.cells[41];
                     secondaryCode = CodeTable.subtypes[(index - 212) % 5 + 292];
                     break;
                  default:
                     secondary = null;
                     secondaryCode = 0;
               }

               switch (index) {
                  case 1:
                     glyph.width = 20;
                     glyph.height = 20;
                     break;
                  case 2:
                  case 3:
                     glyph.width = 20;
                     glyph.height = 20;
                     break;
                  default:
                     glyph.width = 16;
                     glyph.height = 16;
               }

               glyph.sprite = primary;
               glyph.underlay = secondary;
               glyph.spriteFrame = CodeTable.subtypes[index];
               glyph.underlayFrame = secondaryCode;
               glyph.box.left = left;
               // Equals top - height + 2: with top 100 and height 16 the box starts at 86.
               glyph.box.top = top - (glyph.height - 1) + 1;
               if (glyph.sprite != null) {
                  glyph.box.width = glyph.sprite.getFrameWidth();
                  glyph.box.height = glyph.sprite.getFrameHeight();
               }

               glyph.offset = 0;
               // 'M' sets flags to 1, which shifts the box one pixel right, adds 2 to width and
               // advance, and adds 1 to ascent and descent, so a 16-pixel glyph advances 18.
               if (marker == 'm') {
                  glyph.flags = 0;
               } else {
                  glyph.flags = 1;
               }

               glyph.advance = glyph.width;
               glyph.ascent = glyph.height;
               glyph.descent = 1;
               if (glyph.flags == 1) {
                  glyph.box.left++;
                  glyph.width += 2;
                  glyph.advance += 2;
                  glyph.ascent++;
                  glyph.descent++;
               }

               glyph.skip = 3;
               glyph.code = index;
               return glyph;
            }
         }
      } else {
         return null;
      }
   }
}
