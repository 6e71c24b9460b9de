/*
 * Starts the game as a MIDlet. The first start makes the canvas, shows it and runs it on a thread
 * of its own, and pause and destroy are passed on to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class doodlefit extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // The host calls startApp again after a pause; the canvas and its thread are made once.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // The canvas is kept, so startApp only shows it again on resume.
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.releaseResources();
    }
}
