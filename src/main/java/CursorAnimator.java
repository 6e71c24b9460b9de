/**
 * An Animator played with a cursor on a grid of cells.
 */
public abstract class CursorAnimator extends Animator {

    /**
     * This is the cursor cell, which ItemCatalog clamps to the board after each move.
     */
    public int cursorRow;
    public int cursorCol;
}
