/*
 * Keeps a shared clock in ticks, updated each time the task runs.
 */
import java.util.TimerTask;

/**
 * The game's millisecond clock, refreshed by a Timer every 100 ms.
 */
public final class TimerUtil extends TimerTask {

    public static long ticks = System.currentTimeMillis();

    public void run() {
        ticks = System.currentTimeMillis();
    }
}
