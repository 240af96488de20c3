/*
 * One actor class read from /a.bin: the animation table shared by every TileSprite of one type.
 * GameCanvas.slots holds one Button per type, and each TileSprite keeps its type's Button to look
 * up motion, frame counts and frame data and to draw its current frame through frameSet.
 *
 * Body layout read by load, all big-endian (loadStartupResources has already read the u16 body
 * length that precedes it):
 *
 *     s32 value
 *     u16 animationCount
 *     animationCount x u8 motionRow
 *     u8  motionRows
 *     motionRows x 4 x s16 motion         velX, velY, accelX, accelY in 8.8 fixed point per tick
 *     animationCount x { u8 frames; frames x u16 (frameId << 5 | hold) }
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Button {
    /**
     * Key of each a.bin entry, in entry order; filled by loadStartupResources.
     */
    static long[] entryKeys;
    /**
     * value of each a.bin entry, in entry order; filled by loadStartupResources.
     */
    static int[] entryValues;
    /**
     * The entry's own value, copied into entryValues.
     */
    int value;
    /**
     * Sprite sheet the frames are drawn from. GameCanvas binds and clears it together with frames;
     * while it is null draw draws nothing.
     */
    Stage frameSet;
    /**
     * Motion row of each animation: row r is motion[4 * r] to motion[4 * r + 3].
     */
    short[] motionRow;
    short[] motion;
    /**
     * Number of frames of each animation.
     */
    short[] frameCounts;
    /**
     * Frames of each animation, two bytes per frame: the big-endian value frameId << 5 | hold,
     * where hold is the number of ticks the frame stays (0 or 1 advance every tick).
     */
    byte[][] frameData;

    Button() {
    }

    /**
     * Reads one class body in the layout given at the top of this file and sets value. A short
     * body throws.
     */
    void load(DataInputStream in) throws IOException {
        this.value = GameCanvas.readInt(in);
        int count = GameCanvas.readUnsignedShort(in);
        this.motionRow = new short[count];
        for (int i = 0; i < count; ++i) {
            this.motionRow[i] = (short) (GameCanvas.readByte(in) & 0xFF);
        }
        int rows = GameCanvas.readByte(in) & 0xFF;
        this.motion = new short[rows << 2];
        for (int i = 0; i < this.motion.length; ++i) {
            this.motion[i] = GameCanvas.readShort(in);
        }
        this.frameCounts = new short[count];
        this.frameData = new byte[count][];
        for (int i = 0; i < count; ++i) {
            int frames = GameCanvas.readByte(in) & 0xFF;
            this.frameCounts[i] = (short) frames;
            this.frameData[i] = new byte[frames << 1];
            if (GameCanvas.readBytes(in, this.frameData[i], 0, frames << 1) != frames << 1) {
                throw new IOException("short animation data");
            }
        }
    }

    /**
     * Draws frame frameId of frameSet at pixel (x, y) on GameCanvas.screenGraphics, mirrored as
     * flipX and flipY ask. The first argument is not used; callers pass 0. Nothing is drawn while
     * frameSet is null, which happens while a level is being unloaded.
     */
    void draw(int unused, int frameId, int x, int y, boolean flipX, boolean flipY) {
        Stage stage = this.frameSet;
        if (stage != null) {
            stage.drawFrame(frameId, x, y, flipX, flipY);
        }
    }
}
