// Writes fontsmall.aft and fontlarge.aft (BitmapFont format, see BitmapFont.loadFont/renderText) by rasterising
// a system TrueType font with AWT, no anti-aliasing. Pixel values: 0 transparent, 1 outline, 2 body.
// usage: java tools/MkFont.java OUTDIR
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;

public class MkFont {
    static byte[] make(Font font) throws IOException {
        int S = 48, Y = 32, X = 8;
        int n = 256;
        int[][] glyphs = new int[n][];
        int[] w = new int[n], h = new int[n], adv = new int[n], xoff = new int[n], base = new int[n];
        int asc = 0, desc = 0;
        for (int c = 0; c < n; c++) {
            boolean printable = (c >= 32 && c < 127) || c >= 160;
            if (!printable) continue;
            BufferedImage img = new BufferedImage(S, S, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            String s = String.valueOf((char) c);
            g.drawString(s, X, Y);
            int a = g.getFontMetrics().charWidth((char) c);
            g.dispose();
            int[][] v = new int[S][S];
            int minx = S, miny = S, maxx = -1, maxy = -1;
            for (int y = 0; y < S; y++) for (int x = 0; x < S; x++) if ((img.getRGB(x, y) & 0xFF) > 128) v[y][x] = 2;
            // outline ring around the body
            for (int y = 1; y < S - 1; y++) for (int x = 1; x < S - 1; x++) if (v[y][x] == 0) {
                boolean near = false;
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) if (v[y + dy][x + dx] == 2) near = true;
                if (near) v[y][x] = 1;
            }
            for (int y = 0; y < S; y++) for (int x = 0; x < S; x++) if (v[y][x] != 0) {
                minx = Math.min(minx, x); maxx = Math.max(maxx, x); miny = Math.min(miny, y); maxy = Math.max(maxy, y);
            }
            adv[c] = a + 1;
            if (maxx < 0) { // blank glyph (space, nbsp): a transparent box as wide as its advance
                w[c] = adv[c]; h[c] = 1; xoff[c] = 0; base[c] = 0; glyphs[c] = new int[w[c]];
                continue;
            }
            w[c] = maxx - minx + 1; h[c] = maxy - miny + 1;
            xoff[c] = X - minx;            // left edge = pen - xoff
            base[c] = (Y - 1) - miny;      // rows above the baseline row
            asc = Math.max(asc, Y - miny);
            desc = Math.max(desc, maxy - Y + 1);
            glyphs[c] = new int[w[c] * h[c]];
            for (int y = 0; y < h[c]; y++) for (int x = 0; x < w[c]; x++) glyphs[c][y * w[c] + x] = v[miny + y][minx + x];
        }
        int lead = 1, steps = asc + desc + lead;
        int[][] pal = {{255, 0, 255}, {0, 0, 0}, {255, 255, 255}, {128, 128, 128}};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int first = 12 + 512 + 3 * pal.length;
        int[] idx = new int[256];
        // blank record for everything without a glyph (control chars)
        int blank = first;
        body.write(new byte[]{1, 1, 0, 0, 0, 0, 0});
        for (int c = 0; c < n; c++) {
            if (glyphs[c] == null) { idx[c] = blank; continue; }
            idx[c] = first + body.size();
            body.write(w[c]); body.write(h[c]); body.write(adv[c]); body.write(xoff[c]); body.write(base[c]); body.write(0);
            byte[] d = new byte[(glyphs[c].length * 2 + 7) / 8];
            for (int i = 0; i < glyphs[c].length; i++) d[(2 * i) / 8] |= (glyphs[c][i] & 3) << (6 - ((2 * i) & 7));
            body.write(d);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'A', 'F', 'T', 0, (byte) asc, (byte) desc, (byte) lead, (byte) steps, 0, 2, (byte) pal.length, 0});
        for (int i = 0; i < 256; i++) { if (idx[i] > 32767) throw new IOException("font too big"); out.write(idx[i] & 0xFF); out.write(idx[i] >> 8); }
        for (int[] p : pal) { out.write(p[0]); out.write(p[1]); out.write(p[2]); }
        out.write(body.toByteArray());
        return out.toByteArray();
    }

    public static void main(String[] a) throws IOException {
        String dir = a.length > 0 ? a[0] : ".";
        write(dir + "/fontsmall.aft", make(new Font("DejaVu Sans", Font.PLAIN, 9)));
        write(dir + "/fontlarge.aft", make(new Font("DejaVu Sans", Font.BOLD, 10)));
    }

    static void write(String path, byte[] b) throws IOException {
        FileOutputStream f = new FileOutputStream(path); f.write(b); f.close();
        System.out.println(path + " " + b.length + " bytes, ascent " + b[4] + " descent " + b[5] + " steps " + b[7]);
    }
}
