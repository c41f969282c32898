/*
 * Breaks one CharSpan into lines that fit lineWidth as measured by font, and appends each line as
 * a new CharSpan to lines; the caller must set all three fields first. Each produced line keeps
 * the source span's start and end indexes and shares its char array, differing only in offset and
 * length.
 */
import java.util.Vector;

class TextWrapper {
        Vector lines = null;
        BitmapFont font = null;
        int lineWidth = 0;

        final void wrapText(CharSpan charSpan) {
            // An empty span still yields one line, with null chars.
            if (charSpan.length == 0) {
                CharSpan line = new CharSpan();
                line.startIndex = charSpan.startIndex;
                line.length = 0;
                line.endIndex = charSpan.endIndex;
                line.chars = null;
                lines.addElement(line);
                return;
            }
            int pos = 0;
            while (pos < charSpan.length) {
                CharSpan line = new CharSpan();
                line.startIndex = charSpan.startIndex;
                line.length = 0;
                line.endIndex = charSpan.endIndex;
                line.chars = charSpan.chars;
                while (pos < charSpan.length && charSpan.chars[pos] == ' ') {
                    pos++;
                }
                line.offset = pos;
                int[] breakPos = new int[1];
                
                char[] text = line.chars;
                int offset = line.offset;
                
                // Measures from offset to the end of the array, and breakPos[0] is taken as the
                // count of characters that fit.
                int length = text.length - offset;
                this.font.measureWrapped(text, offset, length, this.lineWidth, 0, breakPos);
                int lineLength = breakPos[0], endPos = offset + lineLength;
                if (endPos != text.length) {
                    // Example: with "ab cd", a break at 4 lands on 'd', backs up to the space at 2
                    // and then to 1, giving "ab". A word with no space before it keeps the
                    // measured split.
                    if (text[endPos] == '\r' || text[endPos] == '\n' || text[endPos] == ' ') {
                        // the break already falls on whitespace
                    } else {
                        // back up to the last word boundary
                        do {
                            endPos--;
                        } while (endPos >= offset && text[endPos] != ' ');
                        while (endPos >= offset && text[endPos] == ' ') endPos--;
                        if (endPos >=  offset) {
                            lineLength = endPos - offset + 1;
                        } 
                    }
                }
                line.length = lineLength;
                lines.addElement(line);
                pos += line.length;
                // Consumes a \r, a \n or a \r\n that ends this line.
                if (pos < charSpan.length && charSpan.chars[pos] == '\r') pos++;
                if (pos < charSpan.length && charSpan.chars[pos] == '\n') pos++;
            }
        }
    }
