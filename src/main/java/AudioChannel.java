/*
 * Turns a compact record into one solid-colour image per palette, built lazily. select only
 * records the palette, and draw builds that palette's image, if it is missing, before drawing it.
 * Setting an entry to null makes the next draw build it again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image bank: one picture in several palettes. A record is the width and the height as
 * little-endian shorts, a palette count byte, then one ARGB colour per palette as a big-endian
 * int. The image of each palette is made on demand and kept in entries until it is set to null.
 */
public final class AudioChannel {

    public Image[] entries;
    private int[] colors;
    private int width;
    private int height;
    private boolean alpha;
    private int current;

    public void load(byte[] data, int offset, boolean processAlpha) {
        // Little-endian: bytes 0x40 and 0x01 give 0x40 | 0x01 << 8 = 320.
        width = (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
        height = (data[offset + 2] & 0xff) | (data[offset + 3] & 0xff) << 8;
        int count = data[offset + 4] & 0xff;
        colors = new int[count];
        int pos = offset + 5;
        for (int i = 0; i < count; i++) {
            colors[i] = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
            pos += 4;
        }
        // There is one empty slot per palette, and every palette index used later must be below
        // count.
        entries = new Image[count];
        alpha = processAlpha;
        current = 0;
    }

    // Makes the image of one palette, unless it is already there, and draws with it from now on.
    public void load(int palette) {
        current = palette;
        if (entries[palette] != null) {
            return;
        }
        // Every pixel gets the palette's colour, so the image is a plain width by height
        // rectangle.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = colors[palette];
        }
        // With alpha false, MIDP ignores the top byte of each colour and the image is opaque.
        entries[palette] = Image.createRGBImage(pixels, width, height, alpha);
    }

    // The image is made when it is first drawn.
    public void select(int palette) {
        current = palette;
    }

    public void draw(Graphics graphics, int x, int y, int anchor) {
        load(current);
        graphics.drawImage(entries[current], x, y, anchor);
    }
}
