/**
 * One straight edge of a board outline, in cells: horizontal from (x, y) to (x + size, y), or
 * when vertical, from (x, y) to (x, y + size).
 */
public final class SpriteNode {

    public int x;
    public int y;
    public int size;
    public boolean vertical;
    /**
     * Links to the next edge of the same outline, or is null at its end; ItemCatalog.draw walks
     * this chain.
     */
    public SpriteNode next;
}
