import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the jar (Skin.getImagePath) cut into equal pieces.
 * load/loadFrames: the pieces stand in one horizontal strip; create: in a grid
 * (columns x rows, read row by row). One logical frame is perFrame pieces in a row:
 * 1 = a plain frame (tiled when drawn larger), 3 = a three-slice (start, middle, end;
 * horizontal when stretched in width, else vertical), 8 = a border (top-left, top,
 * top-right, left, right, bottom-left, bottom, bottom-right) drawn around the area.
 */
class Sprite {
    private static final int TRANS_MIRROR = 2; // javax.microedition.lcdui.game.Sprite.TRANS_MIRROR

    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int pieceCount;
    private int perFrame;
    private boolean mirrored;

    private Sprite(Image image, int columns, int rows, int pieceCount, int perFrame, boolean mirrored) {
        this.image = image;
        this.columns = columns;
        this.frameWidth = image.getWidth() / columns;
        this.frameHeight = image.getHeight() / rows;
        this.pieceCount = pieceCount;
        this.perFrame = perFrame;
        this.mirrored = mirrored;
    }

    private static Image loadImage(int id) {
        String path = Skin.getImagePath(id);
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    static Sprite load(int id, int pieces) {
        return loadFrames(id, pieces, 1);
    }

    static Sprite loadFrames(int id, int pieces, int perFrame) {
        return new Sprite(loadImage(id), pieces, 1, pieces, perFrame, false);
    }

    // The title logo for tall screens; the image is shipped at its drawn size.
    static Sprite loadScaled(int id, int pieces, int perFrame) {
        return loadFrames(id, pieces, perFrame);
    }

    // Object sprites (KeySequencer data): a grid of columns x rows pieces of which
    // count are used; mirrored adds count more frames, the first ones flipped left-right.
    static Sprite create(int id, int columns, int perFrame, int rows, boolean mirrored, int count) {
        return new Sprite(loadImage(id), columns, rows, count, perFrame, mirrored);
    }

    // Draws the whole image id centred in r (the Wait notice), then shows r.
    static void draw(Graphics g, int id, Rect2 r) {
        drawFull(g, id, r, true);
    }

    static void drawFull(Graphics g, int id, Rect2 r, boolean show) {
        Image img = loadImage(id);
        Rect2 pos = new Rect2(0, 0, img.getWidth(), img.getHeight());
        Rect2 vis = new Rect2();
        pos.alignTo(r, 1, 1);
        pos.intersection(r, vis);
        if (!vis.isEmpty()) {
            g.drawRegion(img, vis.left - pos.left, vis.top - pos.top, vis.width, vis.height, 0, vis.left, vis.top,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (show) {
            AGR.getInstance().repaintRegion(r);
        }
    }

    final int getFrameWidth() {
        return this.frameWidth;
    }

    final int getFrameHeight() {
        return this.frameHeight;
    }

    final int getWidth() {
        return this.frameWidth;
    }

    final int getHeight() {
        return this.frameHeight;
    }

    // Draws piece p with its top-left corner at (x, y), cut to clip (null: no cut).
    private void drawPiece(Graphics g, int p, int x, int y, Rect2 clip) {
        int transform = 0;
        if (this.mirrored && p >= this.pieceCount) {
            p -= this.pieceCount;
            transform = TRANS_MIRROR;
        }
        Rect2 vis = new Rect2(x, y, this.frameWidth, this.frameHeight);
        if (clip != null) {
            vis.intersection(clip, vis);
        }
        if (vis.isEmpty()) {
            return;
        }
        int sx = p % this.columns * this.frameWidth;
        int sy = p / this.columns * this.frameHeight;
        if (transform == 0) {
            sx += vis.left - x;
        } else {
            sx += this.frameWidth - (vis.left - x) - vis.width;
        }
        sy += vis.top - y;
        g.drawRegion(this.image, sx, sy, vis.width, vis.height, transform, vis.left, vis.top, Graphics.TOP | Graphics.LEFT);
    }

    // Draws frame at dst's top-left corner, cut to clip.
    final void drawClipped(Graphics g, int frame, Rect2 dst, Rect2 clip) {
        drawPiece(g, frame * this.perFrame, dst.left, dst.top, clip);
    }

    // Fills dst with the frame: tiled (1 piece per frame), three-sliced (3) or as a border (8).
    // The painted part of dst goes into outPainted when it is given.
    final void paint(Graphics g, int frame, Rect2 dst, Rect2 clip, Rect2 outPainted) {
        Rect2 area = new Rect2(dst);
        if (clip != null) {
            area.intersection(clip, area);
        }
        if (outPainted != null) {
            outPainted.copyFrom(area);
        }
        if (area.isEmpty()) {
            return;
        }
        if (this.perFrame == 8) {
            drawNineSlice(g, frame, dst, area);
        } else if (this.perFrame == 3) {
            drawThreeSlice(g, frame, dst, area);
        } else if (dst.width == this.frameWidth && dst.height == this.frameHeight) {
            drawPiece(g, frame, dst.left, dst.top, area);
        } else {
            drawTiled(g, frame, dst, this.frameWidth, this.frameHeight, area);
        }
    }

    // Repeats the frame every tileW x tileH over dst; the last row and column are cut.
    final void drawTiled(Graphics g, int frame, Rect2 dst, int tileW, int tileH, Rect2 clip) {
        Rect2 area = new Rect2(dst);
        if (clip != null) {
            area.intersection(clip, area);
        }
        if (area.isEmpty()) {
            return;
        }
        int first = frame * this.perFrame;
        int x0 = dst.left + (area.left - dst.left) / tileW * tileW;
        int y0 = dst.top + (area.top - dst.top) / tileH * tileH;
        for (int y = y0; y < area.top + area.height; y += tileH) {
            for (int x = x0; x < area.left + area.width; x += tileW) {
                drawPiece(g, first, x, y, area);
            }
        }
    }

    // start, middle (repeated) and end piece along the stretched axis
    private void drawThreeSlice(Graphics g, int frame, Rect2 dst, Rect2 clip) {
        int first = frame * 3;
        if (dst.width != this.frameWidth) {
            int right = dst.left + dst.width - this.frameWidth;
            Rect2 mid = new Rect2(dst.left + this.frameWidth, dst.top, right - dst.left - this.frameWidth, this.frameHeight);
            mid.intersection(clip, mid);
            for (int x = dst.left + this.frameWidth; x < right; x += this.frameWidth) {
                drawPiece(g, first + 1, x, dst.top, mid);
            }
            drawPiece(g, first, dst.left, dst.top, clip);
            drawPiece(g, first + 2, right, dst.top, clip);
        } else {
            int bottom = dst.top + dst.height - this.frameHeight;
            Rect2 mid = new Rect2(dst.left, dst.top + this.frameHeight, this.frameWidth, bottom - dst.top - this.frameHeight);
            mid.intersection(clip, mid);
            for (int y = dst.top + this.frameHeight; y < bottom; y += this.frameHeight) {
                drawPiece(g, first + 1, dst.left, y, mid);
            }
            drawPiece(g, first, dst.left, dst.top, clip);
            drawPiece(g, first + 2, dst.left, bottom, clip);
        }
    }

    // The 8 border pieces around dst: corners once, edges repeated; the centre stays unpainted.
    final void drawNineSlice(Graphics g, int frame, Rect2 dst, Rect2 clip) {
        int first = frame * 8;
        int w = this.frameWidth;
        int h = this.frameHeight;
        int right = dst.left + dst.width - w;
        int bottom = dst.top + dst.height - h;
        Rect2 area = new Rect2(dst);
        if (clip != null) {
            area.intersection(clip, area);
        }
        Rect2 edge = new Rect2(dst.left + w, dst.top, right - dst.left - w, dst.height);
        edge.intersection(area, edge);
        for (int x = dst.left + w; x < right; x += w) {
            drawPiece(g, first + 1, x, dst.top, edge);
            drawPiece(g, first + 6, x, bottom, edge);
        }
        edge.set(dst.left, dst.top + h, dst.width, bottom - dst.top - h);
        edge.intersection(area, edge);
        for (int y = dst.top + h; y < bottom; y += h) {
            drawPiece(g, first + 3, dst.left, y, edge);
            drawPiece(g, first + 4, right, y, edge);
        }
        drawPiece(g, first, dst.left, dst.top, area);
        drawPiece(g, first + 2, right, dst.top, area);
        drawPiece(g, first + 5, dst.left, bottom, area);
        drawPiece(g, first + 7, right, bottom, area);
    }
}
