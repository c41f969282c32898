class GlyphSpec {
   int stride;
   int paletteIndex;
   int flags;
   int width;
   int spacing;
   int padding;
   Rect box = new Rect();
   int height;
   private int pixelHeight;
   int lineHeight;
   int offset;
   int code;
   Sprite frameA;
   Sprite frameB;

   static GlyphSpec fromChars(char[] chars, int start, int unusedA, int unusedB) {
      return start + 4 > chars.length ? null : fromString(new String(chars, start, 4), 0, 0, 0);
   }

   // Parses a four-char escape: backslash, 'm' or 'M', then a 14-bit index in two 7-bit chars.
   static GlyphSpec fromString(String text, int start, int left, int top) {
      if (text.charAt(start) == '\\' && start + 4 <= text.length()) {
         char marker = text.charAt(start + 1);
         if (marker != 'm' && marker != 'M') {
            return null;
         } else {
            int index = text.charAt(start + 2) & 0x7F | (text.charAt(start + 3) & 0x7F) << 7;
            int symbol;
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
                     glyph.height = 20;
                     glyph.pixelHeight = 20;
                     break;
                  case 2:
                  case 3:
                     glyph.height = 20;
                     glyph.pixelHeight = 20;
                     break;
                  default:
                     glyph.height = 16;
                     glyph.pixelHeight = 16;
               }

               glyph.frameA = primary;
               glyph.frameB = secondary;
               glyph.stride = CodeTable.subtypes[index];
               glyph.paletteIndex = secondaryCode;
               glyph.box.left = left;
               glyph.box.top = top - (glyph.pixelHeight - 1) + 1;
               if (glyph.frameA != null) {
                  glyph.box.width = glyph.frameA.getFrameWidth();
                  glyph.box.height = glyph.frameA.getFrameHeight();
               }

               glyph.offset = 0;
               if (marker == 'm') {
                  glyph.flags = 0;
               } else {
                  glyph.flags = 1;
               }

               glyph.lineHeight = glyph.height;
               glyph.spacing = glyph.pixelHeight;
               glyph.padding = 1;
               if (glyph.flags == 1) {
                  glyph.box.left++;
                  glyph.height += 2;
                  glyph.lineHeight += 2;
                  glyph.spacing++;
                  glyph.padding++;
               }

               glyph.width = 3;
               glyph.code = index;
               return glyph;
            }
         }
      } else {
         return null;
      }
   }
}
