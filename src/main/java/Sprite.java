import javax.microedition.lcdui.Graphics;

/**
 * A sprite parsed by GameCanvas.loadSprite. Modules are rectangles of the image in channel
 * (partX, partY, width partSprite, height partFrame). Frames place modules: frame f draws
 * seqLength[f] modules, module seqIds[f][m] at offset (seqDataA[f][m], seqDataB[f][m]) from the
 * drawing point; pieceOffsetX and pieceOffsetY, when present, give a frame's width and height.
 */
public final class Sprite {

    public int flags;
    public int entryCount;
    public short[] partX;
    public short[] partY;
    public short[] partSprite;
    public short[] partFrame;
    public int pieceCount;
    public byte[] pieceType;
    public byte[] pieceFlip;
    public short[] pieceOffsetX;
    public short[] pieceOffsetY;
    public short[] seqLength;
    public short[][] seqIds;
    public byte[][] seqDataA;
    public short[][] seqDataAWide;
    public byte[][] seqDataB;
    public short[][] seqDataBWide;
    public byte[][] seqFlags;
    public int glyphCount;
    public short[] glyphSizes;
    public short[][] glyphIdx;
    public short[][] glyphOffX;
    public short[][] glyphOffY;
    public short[][] glyphRot;
    public byte[][] glyphFlags;
    public short maxDepth;
    public short[][] depthTable;
    public AudioChannel channel;
    public int palette;
    public int anchor;

    public void draw(Graphics graphics, int frame, int x, int y, int drawFlags) {
        // With an anchor, the frame's box is placed by it; with none, the module offsets are used
        // as they are.
        if (anchor != 0 && seqLength[frame] > 0) {
            int[] box = bounds(frame);
            x -= box[0];
            y -= box[1];
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= box[2] - box[0] >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= box[2] - box[0];
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= box[3] - box[1] >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= box[3] - box[1];
            }
        }
        drawModules(graphics, frame, x, y);
    }

    // With center set, the frame's box is centred on (x, y).
    public void drawFrame(Graphics graphics, int frame, int x, int y, int drawFlags, boolean center) {
        if (center && seqLength[frame] > 0) {
            int[] box = bounds(frame);
            x -= box[0] + box[2] >> 1;
            y -= box[1] + box[3] >> 1;
        }
        drawModules(graphics, frame, x, y);
    }

    private void drawModules(Graphics graphics, int frame, int x, int y) {
        if (channel == null) {
            return;
        }
        channel.select(palette);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int m = 0; m < seqLength[frame]; m++) {
            int module = seqIds[frame][m];
            int left = x + offsetX(frame, m);
            int top = y + offsetY(frame, m);
            // The module shows through the caller's clip narrowed to its own rectangle.
            int right = left + partSprite[module] <= clipX + clipWidth ? left + partSprite[module] : clipX + clipWidth;
            int bottom = top + partFrame[module] <= clipY + clipHeight ? top + partFrame[module] : clipY + clipHeight;
            int clipLeft = left >= clipX ? left : clipX;
            int clipTop = top >= clipY ? top : clipY;
            if (right > clipLeft && bottom > clipTop) {
                graphics.setClip(clipLeft, clipTop, right - clipLeft, bottom - clipTop);
                channel.draw(graphics, left - partX[module], top - partY[module], Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int offsetX(int frame, int m) {
        return (flags & 0x4000) == 0 ? seqDataA[frame][m] : seqDataAWide[frame][m];
    }

    private int offsetY(int frame, int m) {
        return (flags & 0x8000) == 0 ? seqDataB[frame][m] : seqDataBWide[frame][m];
    }

    // The box around a frame's modules: left, top, right and bottom.
    private int[] bounds(int frame) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int m = 0; m < seqLength[frame]; m++) {
            int module = seqIds[frame][m];
            if (offsetX(frame, m) < box[0]) {
                box[0] = offsetX(frame, m);
            }
            if (offsetY(frame, m) < box[1]) {
                box[1] = offsetY(frame, m);
            }
            if (offsetX(frame, m) + partSprite[module] > box[2]) {
                box[2] = offsetX(frame, m) + partSprite[module];
            }
            if (offsetY(frame, m) + partFrame[module] > box[3]) {
                box[3] = offsetY(frame, m) + partFrame[module];
            }
        }
        return box;
    }
}
