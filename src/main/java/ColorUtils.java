class ColorUtils {
    // Packs the three channels (taken as unsigned bytes) at half brightness.
    static int halveRgb(int r, int g, int b) {
        return ((r & 0xFF) >> 1) << 16 | ((g & 0xFF) >> 1) << 8 | (b & 0xFF) >> 1;
    }
}
