/**
 * Runs the music playback loop on its own thread. The loop is the canvas's own
 * GameCanvas.playbackLoop, so the canvas it is made for needs no keeping.
 */
public final class LoaderThread implements Runnable {

    public LoaderThread(GameCanvas canvas) {
    }

    public void run() {
        // Runs for as long as playbackLoop does, and the thread ends when that call returns.
        GameCanvas.playbackLoop();
    }
}
