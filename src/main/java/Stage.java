/*
 * One sprite sheet (frame bank) read from a .img resource. The sheet is a single PNG image plus a
 * table of frames; each frame is a rectangle of that image and the offset at which the rectangle
 * is drawn from the actor's position. GameCanvas keeps one Stage per sheetNames entry in frames,
 * and Button.draw draws through the Stage bound to its frameSet.
 *
 * Resource layout, all big-endian:
 *
 *     u16 frameCount
 *     frameCount x { u16 x, u16 y, u16 w, u16 h, s16 dx, s16 dy }
 *     s32 pngLength
 *     pngLength bytes of a PNG image
 *
 * (x, y, w, h) is the frame's source rectangle in the image and (dx, dy) the offset of its top
 * left corner from the drawing position. A frame with w or h of 0 draws nothing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Stage {
    /**
     * Four entries per frame: source x, y, width and height in the sheet image.
     */
    private short[] rects;
    /**
     * Two entries per frame: x and y offset of the frame's top left corner from the drawing
     * position, as drawn without flips.
     */
    private short[] offsets;
    private int frameCount;
    /**
     * PNG bytes kept by load until decodeImage decodes them into image.
     */
    private byte[] pngData;
    private Image image;
    /**
     * Added to every drawing position; set by setOrigin, (0, 0) by default.
     */
    private int originX;
    private int originY;

    public Stage() {
    }

    /**
     * Reads the sheet resource "/" + name: the frame table and the PNG bytes. The image itself is
     * decoded by decodeImage. A missing or short resource throws a RuntimeException, so the caller's
     * try block sees the failure instead of a half-built sheet being used silently.
     */
    void load(String name) {
        InputStream raw = GameCanvas.class.getResourceAsStream("/" + name);
        if (raw == null) {
            throw new RuntimeException("missing sheet /" + name);
        }
        DataInputStream in = new DataInputStream(raw);
        try {
            int count = GameCanvas.readUnsignedShort(in);
            short[] newRects = new short[count << 2];
            short[] newOffsets = new short[count << 1];
            for (int i = 0; i < count; ++i) {
                newRects[(i << 2) + 0] = (short) GameCanvas.readUnsignedShort(in);
                newRects[(i << 2) + 1] = (short) GameCanvas.readUnsignedShort(in);
                newRects[(i << 2) + 2] = (short) GameCanvas.readUnsignedShort(in);
                newRects[(i << 2) + 3] = (short) GameCanvas.readUnsignedShort(in);
                newOffsets[(i << 1) + 0] = GameCanvas.readShort(in);
                newOffsets[(i << 1) + 1] = GameCanvas.readShort(in);
            }
            int length = GameCanvas.readInt(in);
            if (length <= 0) {
                throw new RuntimeException("no image in /" + name);
            }
            byte[] data = new byte[length];
            if (GameCanvas.readBytes(in, data, 0, length) != length) {
                throw new RuntimeException("short image in /" + name);
            }
            this.rects = newRects;
            this.offsets = newOffsets;
            this.frameCount = count;
            this.pngData = data;
            this.image = null;
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sets the origin added to every drawing position.
     */
    void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Decodes the PNG bytes read by load into the sheet image and drops the bytes. Does nothing
     * when load has not read any bytes.
     */
    void decodeImage() {
        if (this.pngData != null) {
            this.image = Image.createImage(this.pngData, 0, this.pngData.length);
            this.pngData = null;
        }
    }

    /**
     * Draws frame id with its top left corner at (x + dx, y + dy) on GameCanvas.screenGraphics.
     * flipX mirrors the frame around x and flipY around y, offsets included. An unknown id, an
     * empty frame or a sheet without an image draws nothing.
     */
    void drawFrame(int id, int x, int y, boolean flipX, boolean flipY) {
        if (this.image == null || id < 0 || id >= this.frameCount) {
            return;
        }
        int r = id << 2;
        int w = this.rects[r + 2];
        int h = this.rects[r + 3];
        if (w <= 0 || h <= 0) {
            return;
        }
        int dx = this.offsets[(id << 1) + 0];
        int dy = this.offsets[(id << 1) + 1];
        int left = flipX ? x - dx - w : x + dx;
        int top = flipY ? y - dy - h : y + dy;
        int transform;
        if (flipX) {
            transform = flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else {
            transform = flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
        GameCanvas.drawImageRegion(this.image, this.rects[r + 0], this.rects[r + 1], w, h, transform,
                left + this.originX, top + this.originY, Graphics.TOP | Graphics.LEFT);
    }
}
