/*
 * Holds the string table loaded from the resource at Skin.getImagePath(155), read whole by
 * ByteBuffer.readAll. Callers index strings directly, as GameScreen does with strings[25]. A load
 * happens only when setLanguage receives a language other than the current one.
 */
import java.io.InputStream;

class StringTable {
    private int language = 3;
    private int count;
    String[] strings;

    public StringTable(int language) {
        setLanguage(language);
    }

    public final boolean setLanguage(int language) {
        boolean changed = true;
        // Asking for the current language, 3 at first, loads nothing and reports true.
        if (language != this.language) {
            this.language = language;
            changed = loadStrings(Skin.getImagePath(155));
        }
        return changed;
    }

    // Format: 16-bit little-endian count, then zero-terminated strings.
    private boolean loadStrings(String path) {
        InputStream resourceAsStream;
        if ((resourceAsStream = getClass().getResourceAsStream(path)) == null) {
            return false;
        }
        byte[] data = null;

        try {
            data = ByteBuffer.readAll(resourceAsStream);
        } catch (Exception e) {
            return false;
        }
        int low;
        // The low byte is made unsigned: bytes C8 00 give a count of 200.
        if ((low = data[0]) < 0) {
            low += 256;
        }
        this.count = data[1] << 8;
        this.count += low;
        if (this.strings == null) {
            this.strings = new String[this.count];
        }
        int index = 0;
        int start = 2;
        int end = 2;
        while (index < this.count) {
            while (data[end] != 0) ++end;
            this.strings[index] = Util.decodeLatin1(data, start, end - start);
            ++index;
            start = end + 1;
            end = start;
        }
        return true;
    }
}
