/*
 * Draws a frame by placing each of its modules, a rectangle cut from one shared AudioChannel
 * image, at an offset from the drawing point. draw and drawFrame differ only in how they shift
 * that point by the frame's bounding box. Both then hand over to drawModules, which narrows the
 * clip to each module and draws the whole image offset so that only the module shows. palette and
 * anchor are read on every draw, so callers set them first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite parsed by GameCanvas.loadSprite. Modules are rectangles of image (moduleX, moduleY,
 * width moduleWidth, height moduleHeight). Frames place modules: frame f draws frameLength[f]
 * modules, module frameModules[f][m] at offset (frameOffsetX[f][m], frameOffsetY[f][m]) from the
 * drawing point; frameWidth and frameHeight, when present, give a frame's width and height.
 */
public final class Sprite {

    public int flags;
    public int moduleCount;
    public short[] moduleX;
    public short[] moduleY;
    public short[] moduleWidth;
    public short[] moduleHeight;
    public int frameCount;
    public byte[] frameType;
    public byte[] frameFlip;
    public short[] frameWidth;
    public short[] frameHeight;
    public short[] frameLength;
    public short[][] frameModules;
    public byte[][] frameOffsetX;
    public short[][] frameOffsetXWide;
    public byte[][] frameOffsetY;
    public short[][] frameOffsetYWide;
    public byte[][] frameModuleFlags;
    public int animationCount;
    public short[] animationLengths;
    public short[][] animationFrames;
    public short[][] animationOffsetX;
    public short[][] animationOffsetY;
    public short[][] animationRotations;
    public byte[][] animationFlags;
    public short maxDepth;
    public short[][] depthTable;
    public AudioChannel image;
    public int palette;
    public int anchor;

    public void draw(Graphics graphics, int frame, int x, int y, int drawFlags) {
        // With an anchor, the frame's box is placed by it; with none, the module offsets are used
        // as they are.
        if (anchor != 0 && frameLength[frame] > 0) {
            int[] box = bounds(frame);
            // First the box's top-left corner moves onto (x, y): a box from (-4, 0) to (12, 8)
            // shifts x by 4.
            x -= box[0];
            y -= box[1];
            if ((anchor & Graphics.HCENTER) != 0) {
                // Centring then moves back by half the width. That box is 16 wide, so x drops by
                // 8, which leaves the box's centre on the given x.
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
        if (center && frameLength[frame] > 0) {
            int[] box = bounds(frame);
            // Subtracts the box's centre, since + binds tighter than >>. For a box from (-4, 0) to
            // (12, 8), x drops by 4 and y by 4.
            x -= box[0] + box[2] >> 1;
            y -= box[1] + box[3] >> 1;
        }
        drawModules(graphics, frame, x, y);
    }

    private void drawModules(Graphics graphics, int frame, int x, int y) {
        // A sprite without an image draws nothing.
        if (image == null) {
            return;
        }
        // select only records the palette; image.draw builds that palette's picture if it is
        // missing.
        image.select(palette);
        // The caller's clip is saved here and restored at the end, because each module narrows it.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int m = 0; m < frameLength[frame]; m++) {
            int module = frameModules[frame][m];
            int left = x + offsetX(frame, m);
            int top = y + lastStage(frame, m);
            // The module shows through the caller's clip narrowed to its own rectangle.
            int right = left + moduleWidth[module] <= clipX + clipWidth ? left + moduleWidth[module] : clipX + clipWidth;
            int bottom = top + moduleHeight[module] <= clipY + clipHeight ? top + moduleHeight[module] : clipY + clipHeight;
            // With a clip from x 0 to 100 and a module 30 wide at left 90, the visible part runs
            // from 90 to 100.
            int clipLeft = left >= clipX ? left : clipX;
            int clipTop = top >= clipY ? top : clipY;
            // Modules wholly outside the clip are skipped.
            if (right > clipLeft && bottom > clipTop) {
                graphics.setClip(clipLeft, clipTop, right - clipLeft, bottom - clipTop);
                // The image is moved so that the module's source corner (moduleX, moduleY) lands
                // at (left, top), and the clip hides the rest.
                image.draw(graphics, left - moduleX[module], top - moduleY[module], Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int offsetX(int frame, int m) {
        // Flag bit 0x4000 picks the short offset arrays over the byte ones; lastStage does the
        // same for y with 0x8000.
        return (flags & 0x4000) == 0 ? frameOffsetX[frame][m] : frameOffsetXWide[frame][m];
    }

    private int lastStage(int frame, int m) {
        return (flags & 0x8000) == 0 ? frameOffsetY[frame][m] : frameOffsetYWide[frame][m];
    }

    // The box around a frame's modules: left, top, right and bottom.
    private int[] bounds(int frame) {
        // The box starts inverted so that the first module sets every side. An empty frame would
        // keep these extremes, which is why both callers check frameLength first.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int m = 0; m < frameLength[frame]; m++) {
            int module = frameModules[frame][m];
            if (offsetX(frame, m) < box[0]) {
                box[0] = offsetX(frame, m);
            }
            if (lastStage(frame, m) < box[1]) {
                box[1] = lastStage(frame, m);
            }
            if (offsetX(frame, m) + moduleWidth[module] > box[2]) {
                box[2] = offsetX(frame, m) + moduleWidth[module];
            }
            if (lastStage(frame, m) + moduleHeight[module] > box[3]) {
                box[3] = lastStage(frame, m) + moduleHeight[module];
            }
        }
        return box;
    }
}
