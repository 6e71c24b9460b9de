/*
 * Holds the state a game shares with the canvas and its hud: flags the screens read, the play
 * time, a drawing position and a queue of events. Subclasses post events from advance, so a key
 * read there takes effect only when the canvas later hands that event to dispatch. draw is the
 * subclass's own picture, drawn under the hud.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A running game on screen 90. GameCanvas.update hands every queued event to dispatch, then
 * calls advance with the frame time; paint draws the frame, the animator and its hud.
 */
public abstract class Animator {

    /**
     * One link of the event queue, oldest first.
     */
    public static final class Queue {

        public Event event;
        public Queue next;
    }

    public HudPanel hud;
    public Queue events;
    public boolean ready;
    public boolean finished;
    public boolean complete;
    public int status;
    public long elapsedTime;
    protected int positionX;
    protected int positionY;

    public abstract void dispatch(Event event);

    public abstract void advance(long millis);

    public abstract void draw(Graphics graphics);

    public abstract void setPhase(int phase);

    // Moves every palette the game draws with by step, as a theme change does to FrameTable.
    public abstract void shift(int step);

    public void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    /**
     * Appends at the tail by walking the chain, so events keep the order they were posted in; an
     * empty queue simply takes the new link as its head.
     */
    protected void post(Event event) {
        Queue link = new Queue();
        link.event = event;
        if (events == null) {
            events = link;
            return;
        }
        Queue last = events;
        while (last.next != null) {
            last = last.next;
        }
        last.next = link;
    }

    /**
     * Leaves the clip set to the given rectangle, so later drawing stays inside it until the
     * caller resets the clip.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        GameCanvas.drawBackdrop(graphics, false, false);
    }
}
