import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
    implements Runnable
{

    public static int getCellCount(int i)
    {
        // Field 1 holds twice the cell count.
        return itemSlots[i][1] / 2;
    }

    public static int getCellSprite(int i, int j)
    {
        // The zero multiplier means this always reads element 2 + j. Each entry packs a sprite in
        // the high 16 bits and a cell index in the low 16.
        return itemSlots[i][2 + 0 * itemSlots[i][1] + j] >> 16;
    }

    public static int getCellColumn(int i, int j)
    {
        // The cell index wraps every 12 columns: 27 gives column 3 and row 2.
        return (itemSlots[i][2 + 0 * itemSlots[i][1] + j] & 0xffff) % 12;
    }

    public static int getCellRow(int i, int j)
    {
        return (itemSlots[i][2 + 0 * itemSlots[i][1] + j] & 0xffff) / 12;
    }

    private static void selectCell(int i)
    {
        // A cell whose history value is zero cannot be selected, and the call does nothing.
        if (historyTimes[currentSlot][i] == 0L)
            return;
        selectedCell = i;
        beginSteps(90, 3);
    }

    private static void buildLabels()
    {
        for (int i = 0; i < 4; i++)
        {
            int j = 0;
            for (int k = 0; k < groupSize[i]; k++)
                if (historyTimes[currentSlot][groupStart[i] + k] > 1L)
                    j++;

            String s = new StringBuffer().append(getPageText(88)).append(" ").append(j).append("/").append(groupSize[i]).toString();
            hintIds[i] = encodeString(s);
        }

    }

    private static void resetViews()
    {
        animator = null;
        activeView = null;
    }

    private static void setSpriteSet(byte spriteSet)
    {
        switch (spriteSet)
        {
        case 0:
            leftSpriteIndex = 4;
            rightSpriteIndex = 5;
            break;

        case 1:
            leftSpriteIndex = 8;
            rightSpriteIndex = 9;
            break;

        case 2:
            leftSpriteIndex = 6;
            rightSpriteIndex = 7;
            break;

        case 3:
            leftSpriteIndex = 10;
            rightSpriteIndex = 11;
            break;

        // Unknown sets fall back to the same pair as set 0.
        default:
            leftSpriteIndex = 4;
            rightSpriteIndex = 5;
            break;
        }
    }

    // Parses a sprite resource; flag bits choose between single bytes and little-endian shorts per table.
    private static void loadSprite(int i)
    {
        // Each sprite is parsed at most once; later calls return at once.
        if (sprites[i] != null)
            return;
        byte data[] = readResource(i);
        int j = 0;
        sprites[i] = new Sprite();
        sprites[i].partX = null;
        sprites[i].partY = null;
        sprites[i].partSprite = null;
        sprites[i].partFrame = null;
        sprites[i].pieceOffsetX = null;
        sprites[i].pieceOffsetY = null;
        sprites[i].pieceType = null;
        sprites[i].pieceFlip = null;
        sprites[i].seqIds = null;
        sprites[i].seqDataAWide = null;
        sprites[i].seqDataA = null;
        sprites[i].seqDataBWide = null;
        sprites[i].seqDataB = null;
        sprites[i].seqFlags = null;
        sprites[i].glyphSizes = null;
        sprites[i].glyphIdx = null;
        sprites[i].glyphOffX = null;
        sprites[i].glyphOffY = null;
        sprites[i].glyphRot = null;
        sprites[i].glyphFlags = null;
        sprites[i].seqLength = null;
        // The flags are a 32-bit little-endian word. Each bit picks a one- or two-byte encoding
        // for one table, so every read below has to stay in this order or all later offsets shift.
        sprites[i].flags = data[j++] & 0xff | (data[j++] & 0xff) << 8 | (data[j++] & 0xff) << 16 | (data[j++] & 0xff) << 24;
        // Bit 4 sets the width of entryCount and also the width of every depthTable entry read at
        // the end.
        if ((sprites[i].flags & 4) == 0)
            sprites[i].entryCount = readUnsignedByte(data, j++);
        else
        {
            sprites[i].entryCount = readShortLE(data, j);
            j += 2;
        }
        sprites[i].partX = new short[sprites[i].entryCount];
        sprites[i].partY = new short[sprites[i].entryCount];
        sprites[i].partSprite = new short[sprites[i].entryCount];
        sprites[i].partFrame = new short[sprites[i].entryCount];
        for (int k = 0; k < sprites[i].entryCount; k++)
            if ((sprites[i].flags & 1) == 0)
                sprites[i].partX[k] = readUnsignedByte(data, j++);
            else
            {
                sprites[i].partX[k] = readShortLE(data, j);
                j += 2;
            }

        for (int k = 0; k < sprites[i].entryCount; k++)
            if ((sprites[i].flags & 2) == 0)
                sprites[i].partY[k] = readUnsignedByte(data, j++);
            else
            {
                sprites[i].partY[k] = readShortLE(data, j);
                j += 2;
            }

        // In the narrow form, the byte cast turns values above 127 into negatives.
        for (int k = 0; k < sprites[i].entryCount; k++)
            if ((sprites[i].flags & 0x100) == 0)
                sprites[i].partSprite[k] = (byte)readUnsignedByte(data, j++);
            else
            {
                sprites[i].partSprite[k] = readShortLE(data, j);
                j += 2;
            }

        for (int k = 0; k < sprites[i].entryCount; k++)
            if ((sprites[i].flags & 0x200) == 0)
                sprites[i].partFrame[k] = (byte)readUnsignedByte(data, j++);
            else
            {
                sprites[i].partFrame[k] = readShortLE(data, j);
                j += 2;
            }

        // Bit 8 sets the width of pieceCount and also the width of every glyphIdx entry.
        if ((sprites[i].flags & 8) == 0)
            sprites[i].pieceCount = readUnsignedByte(data, j++);
        else
        {
            sprites[i].pieceCount = readShortLE(data, j);
            j += 2;
        }
        sprites[i].pieceType = new byte[sprites[i].pieceCount];
        sprites[i].pieceFlip = new byte[sprites[i].pieceCount];
        sprites[i].pieceOffsetX = new short[sprites[i].pieceCount];
        sprites[i].pieceOffsetY = new short[sprites[i].pieceCount];
        sprites[i].seqLength = new short[sprites[i].pieceCount];
        sprites[i].seqIds = new short[sprites[i].pieceCount][];
        sprites[i].seqFlags = new byte[sprites[i].pieceCount][];
        // Only one of seqDataA and seqDataAWide is allocated, and the other stays null. Readers
        // must check bit 0x4000 (and 0x8000 for the B pair) to know which one to use.
        if ((sprites[i].flags & 0x4000) == 0)
            sprites[i].seqDataA = new byte[sprites[i].pieceCount][];
        else
            sprites[i].seqDataAWide = new short[sprites[i].pieceCount][];
        if ((sprites[i].flags & 0x8000) == 0)
            sprites[i].seqDataB = new byte[sprites[i].pieceCount][];
        else
            sprites[i].seqDataBWide = new short[sprites[i].pieceCount][];
        // Piece offsets are present only with bit 0x80. Without it they stay zero, which makes
        // drawLeftPanel and drawRightPanel compute a shake range of minus length, so those panels
        // never shake.
        if ((sprites[i].flags & 0x80) != 0)
        {
            for (int k = 0; k < sprites[i].pieceCount; k++)
                if ((sprites[i].flags & 0x400) == 0)
                    sprites[i].pieceOffsetX[k] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].pieceOffsetX[k] = readShortLE(data, j);
                    j += 2;
                }

            for (int k = 0; k < sprites[i].pieceCount; k++)
                if ((sprites[i].flags & 0x800) == 0)
                    sprites[i].pieceOffsetY[k] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].pieceOffsetY[k] = readShortLE(data, j);
                    j += 2;
                }

        }
        for (int k = 0; k < sprites[i].pieceCount; k++)
            sprites[i].pieceType[k] = data[j++];

        for (int k = 0; k < sprites[i].pieceCount; k++)
            sprites[i].pieceFlip[k] = data[j++];

        for (int k = 0; k < sprites[i].pieceCount; k++)
        {
            // The sequence length is always two little-endian bytes, whatever the flags say. It
            // sizes every per-sequence array allocated in this loop.
            sprites[i].seqLength[k] = (short)((data[j] & 0xff) + ((data[j + 1] & 0xff) << 8));
            j += 2;
            sprites[i].seqIds[k] = new short[sprites[i].seqLength[k]];
            if ((sprites[i].flags & 0x4000) == 0)
                sprites[i].seqDataA[k] = new byte[sprites[i].seqLength[k]];
            else
                sprites[i].seqDataAWide[k] = new short[sprites[i].seqLength[k]];
            if ((sprites[i].flags & 0x8000) == 0)
                sprites[i].seqDataB[k] = new byte[sprites[i].seqLength[k]];
            else
                sprites[i].seqDataBWide[k] = new short[sprites[i].seqLength[k]];
            sprites[i].seqFlags[k] = new byte[sprites[i].seqLength[k]];
        }

        // Bit 0x40 also gates glyphFlags further down. When it is set, the sequence flag bytes
        // come before the sequence ids in the stream.
        if ((sprites[i].flags & 0x40) != 0)
            for (int k = 0; k < sprites[i].pieceCount; k++)
            {
                for (int m = 0; m < sprites[i].seqLength[k]; m++)
                    sprites[i].seqFlags[k][m] = data[j++];

            }

        for (int k = 0; k < sprites[i].pieceCount; k++)
        {
            for (int m = 0; m < sprites[i].seqLength[k]; m++)
            {
                // Sequence ids are always two bytes, with no flag for a narrow form.
                sprites[i].seqIds[k][m] = readShortLE(data, j);
                j += 2;
            }

        }

        for (int k = 0; k < sprites[i].pieceCount; k++)
        {
            for (int m = 0; m < sprites[i].seqLength[k]; m++)
                if ((sprites[i].flags & 0x4000) == 0)
                    sprites[i].seqDataA[k][m] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].seqDataAWide[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

        for (int k = 0; k < sprites[i].pieceCount; k++)
        {
            for (int m = 0; m < sprites[i].seqLength[k]; m++)
                if ((sprites[i].flags & 0x8000) == 0)
                    sprites[i].seqDataB[k][m] = (byte)readUnsignedByte(data, j++);
                else
                {
                    sprites[i].seqDataBWide[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

        // The glyph count is a single byte, so there are at most 255 glyph groups.
        sprites[i].glyphCount = readUnsignedByte(data, j++);
        sprites[i].glyphSizes = new short[sprites[i].glyphCount];
        sprites[i].glyphIdx = new short[sprites[i].glyphCount][];
        sprites[i].glyphOffX = new short[sprites[i].glyphCount][];
        sprites[i].glyphOffY = new short[sprites[i].glyphCount][];
        sprites[i].glyphRot = new short[sprites[i].glyphCount][];
        sprites[i].glyphFlags = new byte[sprites[i].glyphCount][];
        for (int k = 0; k < sprites[i].glyphCount; k++)
        {
            sprites[i].glyphSizes[k] = readUnsignedByte(data, j++);
            sprites[i].glyphOffX[k] = new short[sprites[i].glyphSizes[k]];
            sprites[i].glyphOffY[k] = new short[sprites[i].glyphSizes[k]];
            sprites[i].glyphRot[k] = new short[sprites[i].glyphSizes[k]];
            sprites[i].glyphFlags[k] = new byte[sprites[i].glyphSizes[k]];
            sprites[i].glyphIdx[k] = new short[sprites[i].glyphSizes[k]];
        }

        for (int k = 0; k < sprites[i].glyphCount; k++)
        {
            for (int m = 0; m < sprites[i].glyphSizes[k]; m++)
                if ((sprites[i].flags & 8) == 0)
                    sprites[i].glyphIdx[k][m] = readUnsignedByte(data, j++);
                else
                {
                    sprites[i].glyphIdx[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

        for (int k = 0; k < sprites[i].glyphCount; k++)
        {
            for (int m = 0; m < sprites[i].glyphSizes[k]; m++)
            {
                sprites[i].glyphRot[k][m] = readUnsignedByte(data, j++);
                // A stored rotation of 255 is read as 0.
                if (sprites[i].glyphRot[k][m] == 255)
                    sprites[i].glyphRot[k][m] = 0;
            }

        }

        if ((sprites[i].flags & 0x20) != 0)
        {
            for (int k = 0; k < sprites[i].glyphCount; k++)
            {
                for (int m = 0; m < sprites[i].glyphSizes[k]; m++)
                    if ((sprites[i].flags & 0x1000) == 0)
                        sprites[i].glyphOffX[k][m] = data[j++];
                    else
                    {
                        sprites[i].glyphOffX[k][m] = readShortLE(data, j);
                        j += 2;
                    }

            }

            for (int k = 0; k < sprites[i].glyphCount; k++)
            {
                for (int m = 0; m < sprites[i].glyphSizes[k]; m++)
                    if ((sprites[i].flags & 0x2000) == 0)
                        sprites[i].glyphOffY[k][m] = data[j++];
                    else
                    {
                        sprites[i].glyphOffY[k][m] = readShortLE(data, j);
                        j += 2;
                    }

            }

        }
        if ((sprites[i].flags & 0x40) != 0)
        {
            for (int k = 0; k < sprites[i].glyphCount; k++)
            {
                for (int m = 0; m < sprites[i].glyphSizes[k]; m++)
                    if ((sprites[i].flags & 0x40) != 0)
                        sprites[i].glyphFlags[k][m] = data[j++];

            }

        }
        // maxDepth is read as a signed byte. depthTable gets maxDepth + 1 rows: row 0 is built
        // here as the identity (entry k maps to k), and only rows 1..maxDepth come from the data.
        sprites[i].maxDepth = (short)data[j++];
        sprites[i].depthTable = new short[sprites[i].maxDepth + 1][sprites[i].entryCount];
        for (int k = 0; k < sprites[i].entryCount; k++)
            sprites[i].depthTable[0][k] = (short)k;

        for (int k = 1; k <= sprites[i].maxDepth; k++)
        {
            for (int m = 0; m < sprites[i].entryCount; m++)
                if ((sprites[i].flags & 4) == 0)
                    sprites[i].depthTable[k][m] = readUnsignedByte(data, j++);
                else
                {
                    sprites[i].depthTable[k][m] = readShortLE(data, j);
                    j += 2;
                }

        }

    }

    private static void loadSpriteData(int i)
    {
        // This writes into an existing sprites[i], so loadSprite(i) must run first. update calls
        // them in that order.
        if (sprites[i].audio != null)
        {
            return;
        } else
        {
            byte data[] = readResource(i);
            sprites[i].audio = null;
            sprites[i].audio = new AudioChannel();
            sprites[i].audio.load(data, 0, true);
            return;
        }
    }

    public static void drawLeftShaken(Graphics g, int x, int y, int length)
    {
        int shake = 0;
        int range = 435 - length;
        if (range > 0 && hasSaveFlag)
            shake = 0 + (random.nextInt() & 0x7fffffff) % (range + 1);
        int drawX = x - shake;
        int drawY = y;
        int left = x - 1;
        int top = y - 7;
        int width = length + 2;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        // intersect the bar's area with the current clip
        int clipLeft = left >= oldX ? left : oldX;
        int clipRight = left + width <= oldX + oldWidth ? left + width : oldX + oldWidth;
        int clipTop = top >= oldY ? top : oldY;
        // The bar is 15 pixels tall, from y-7, and length+2 wide, from x-1. The caller's clip is
        // restored after drawing.
        int clipBottom = top + 15 <= oldY + oldHeight ? top + 15 : oldY + oldHeight;
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        sprites[leftSpriteIndex].draw(g, 0, drawX, drawY, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    public static void drawRightShaken(Graphics g, int x, int y, int length)
    {
        int shake = 0;
        int range = 435 - length;
        if (range > 0 && hasSaveFlag)
            shake = 0 + (random.nextInt() & 0x7fffffff) % (range + 1);
        int drawX = x;
        int drawY = y - shake;
        int left = x - 7;
        int top = y - 1;
        int height = length + 2;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        // intersect the bar's area with the current clip
        int clipLeft = left >= oldX ? left : oldX;
        // This is the vertical form of drawLeftShaken: 15 pixels wide from x-7, shaking along y.
        int clipRight = left + 15 <= oldX + oldWidth ? left + 15 : oldX + oldWidth;
        int clipTop = top >= oldY ? top : oldY;
        int clipBottom = top + height <= oldY + oldHeight ? top + height : oldY + oldHeight;
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        sprites[rightSpriteIndex].draw(g, 0, drawX, drawY, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    public static void drawLeftPanel(Graphics g, int x, int y, int length)
    {
        // Draws nothing until the sprite set's left sprite is loaded.
        if (sprites[leftSpriteIndex] == null)
            return;
        Sprite sprite = sprites[leftSpriteIndex];
        int shake = 0;
        {
            // The shake range comes from the sprite's first piece offset rather than a fixed 435.
            int range = sprite.pieceOffsetX[0] - length;
            if (range > 0 && hasSaveFlag)
                shake = 0 + (random.nextInt() & 0x7fffffff) % (range + 1);
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        int top = y - 7;
        int drawX = x - shake;
        // This replaces the clip rather than intersecting it, so it can draw outside the caller's
        // clip.
        g.setClip(x - 1, top, length + 2, 15);
        sprites[leftSpriteIndex].draw(g, 0, drawX, y, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    private static void drawRightPanel(Graphics g, int x, int y, int length)
    {
        if (sprites[rightSpriteIndex] == null)
            return;
        Sprite sprite = sprites[rightSpriteIndex];
        int shake = 0;
        {
            int range = sprite.pieceOffsetY[0] - length;
            if (range > 0 && hasSaveFlag)
                shake = 0 + (random.nextInt() & 0x7fffffff) % (range + 1);
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        int left = x - 7;
        int drawY = y - shake;
        g.setClip(left, y - 1, 15, length + 2);
        sprites[rightSpriteIndex].draw(g, 0, x, drawY, 0);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }


    private static int leftSpriteIndex;

    private static int rightSpriteIndex;


    static int gameMode;

    private static int stage;

    private static String statusText;

    private static doodlefit midlet;

    static int selectedCell;

    static int currentSlot;

    private static int scrollPos;

    private static int holdTicks;

    private static boolean selectionPending;

    static int currentWorld;

    public static int lineHeight2;

    private static int frameCounter2;

    private static int spriteRange[] = {
        0, 75
    };

    private static int spriteDataRange[] = {
        0, 76
    };

    private static int[] extraRange = {
        0, 27
    };

    private static int[] bitrateRange = {
        0, 32
    };

    private static String titleText;

    private static short hintIds[][];

    private static InputStream resourceStream;

    private static boolean disabled = false;

    private static boolean assetsLoaded;

    private static boolean soundOn;

    private static Random random;

    static long historyTimes[][];

    private static String defaultName;

    private static byte charAdvance[];

    private static short glyphImageIds[];

    private static AudioChannel soundChannel;

    private static short levelShorts[][][];

    private static byte colorData[][][];

    private static short gridCells[][];

    private static Display display;

    public static short cameraOffset;

    public static Sprite sprites[];

    private static boolean hasSaveFlag;

    public static int groupStart[];

    public static int groupSize[];

    private static int itemSlots[][];

    private static int completedCounts[];

    private static int lockCounts[];

    private static int baseOffset;

    private static HudPanel activeView;

    private static Animator animator;

    // Sets up the stage over several calls, then pumps queued events and advances the animator.
    private static void update(long deltaMillis)
    {
        // Each setup stage returns after one step, so setup spreads over the first three calls.
        // Events are dispatched only from the fourth call onward.
        if (stage == 0)
        {
            ItemCatalog catalog = new ItemCatalog(1, 16);
            catalog.setCell(selectedCell);
            animator = catalog;
            stage++;
            return;
        }
        if (stage == 1)
        {
            gameMode = 2;
            (activeView = new StageHud()).animator = animator;
            animator.hud = activeView;
            animator.setPhase(0);
            // Runs once per pass through stage 1, so each time the stage starts counts once for
            // the current slot.
            completedCounts[currentSlot]++;
            stage++;
            return;
        }
        if (stage == 2)
        {
            // Only sprites[19] is checked, and it stands for all 28 sprites 19..46. The "s" stream
            // is released before the "i" table is opened.
            if (sprites[19] == null)
            {
                setResourceTable("s", spriteRange);
                for (int k = 0; k < 28; k++)
                    loadSprite(k + 19);

                releaseStream();
                setResourceTable("i", spriteDataRange);
                for (int k = 0; k < 28; k++)
                    loadSpriteData(k + 19);

                releaseStream();
            }
            assetsLoaded = true;
            stage++;
            return;
        }
        // Drains the whole event queue before the animator advances, so every queued event is seen
        // in this frame.
        while (true)
        {
            Event event;
            if (animator.events == null)
            {
                event = null;
            } else
            {
                event = animator.events.event;
                animator.events = animator.events.next;
            }
            if (event == null)
                break;
            animator.dispatch(event);
        }
        // Elapsed time stops growing once the animator is finished, but advance is still called
        // every frame.
        if (!animator.finished)
        {
            animator.elapsed += deltaMillis;
        }
        animator.advance(deltaMillis);
    }

    public static void advanceSelection()
    {
        // Read before resetViews, because resetViews sets animator to null.
        boolean flag = animator.complete;
        resetViews();
        if (flag)
        {
            enterState(70);
            return;
        }
        // Rounds scrollPos to the nearest slot: 250 gives 3 and 149 gives 1. The search then
        // starts at that slot and wraps around the group.
        int i = (scrollPos + 50) / 100;
        scrollPos = -1;
        for (int j = 0; j < groupSize[currentWorld]; j++)
            if (historyTimes[currentSlot][groupStart[currentWorld] + (i + j) % groupSize[currentWorld]] == 1L)
            {
                scrollPos = ((i + j) % groupSize[currentWorld]) * 100;
                break;
            }

        // If no cell holds 1, scrollPos snaps back to the rounded slot before the state change.
        if (scrollPos == -1)
        {
            scrollPos = i * 100;
            enterState(80);
            return;
        } else
        {
            selectCell(groupStart[currentWorld] + scrollPos / 100);
            holdTicks = 0;
            selectionPending = false;
            return;
        }
    }

    public static boolean isUnlocked(int i)
    {
        // A world is unlocked only when its lock count is exactly zero.
        if (lockCounts[i] == 0)
            return true;
        else
            return false;
    }

    public static boolean isWorldEmpty(int i)
    {
        for (int j = 0; j < groupSize[i]; j++)
            if (historyTimes[currentSlot][groupStart[i] + j] > 0L)
                return false;

        return true;
    }

    private static int sumSpriteSizes()
    {
        int i = 0;
        // Sums the sizes of 110 catalog entries.
        for (int j = 0; j < 110; j++)
            i += ItemCatalog.sizeOf(j);

        return i;
    }
}
