/**
 * An input or game event queued on an Animator.
 */
public final class Event {

    public static final int MOVE = 0;
    public static final int DROP = 1;
    public static final int NEXT_PIECE = 2;
    public static final int PAUSE = 3;
    public static final int SOLVED = 4;
    public static final int CONTINUE = 5;

    /**
     * Holds one of the kinds above. dx and dy matter only for MOVE, where they are the cell steps
     * added to the cursor.
     */
    public final int type;
    public final int dx;
    public final int dy;

    public Event(int kind, int moveX, int moveY) {
        type = kind;
        dx = moveX;
        dy = moveY;
    }
}
