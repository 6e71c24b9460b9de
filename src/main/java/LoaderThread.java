/**
 * Runs the music playback loop on its own thread.
 */
public final class LoaderThread implements Runnable {

    private final GameCanvas canvas;

    public LoaderThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        GameCanvas.playbackLoop();
    }
}
