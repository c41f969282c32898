/**
 * Char array with offset and length; starts as null with both zero.
 */
class TextBuffer {
    char[] chars = null;
    int offset = 0;
    int length = 0;
    TextBuffer() {}
}
