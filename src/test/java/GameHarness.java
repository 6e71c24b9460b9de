/*
 * Drives the game in a headless emulator for the JUnit tests. start launches the MIDlet and polls
 * until its canvas shows; after that, tests read and write GameCanvas's static fields and call its
 * static methods by reflection. Every wait goes through waitFor, which checks a Condition every 5
 * ms and fails after 20 seconds, naming the current screen, stage and menu. press ties each key to
 * the game loop's tick counter, so the next read already sees the key's effect. All helpers share
 * the static midlet and canvas, so start must run once before anything else.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless device (320x240, record stores in memory) and
 * plays it with keys, the way the host hands them to the canvas. Each test class runs in a JVM of
 * its own, since the game keeps its state in static fields.
 */
final class GameHarness {

    /**
     * Negative key codes handed unchanged to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static GameCanvas canvas;

    static void start() throws Exception {
        start("game.jad");
    }

    static void start(String jad) throws Exception {
        // The device size of 320 by 240 matches the sizes used by screen and pixels. The system
        // class loader loads the MIDlet, so the cast to GameCanvas below and all the reflection
        // work on the same classes the tests see.
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--propertiesjad", jad,
                "--appclassloader", "system", "doodlefit"});
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds, because while the MIDlet starts it can still be
        // null or show something other than a Canvas.
        while (canvas == null && System.currentTimeMillis() < end) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Canvas) {
                // Assumes the first Canvas shown is the GameCanvas; any other Canvas would throw
                // ClassCastException here.
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(20);
        }
        if (canvas == null) {
            throw new AssertionError("the MIDlet did not show its canvas");
        }
    }

    // What the canvas draws now, painted into an image of the screen's size.
    static Image screen() {
        Image image = Image.createImage(320, 240);
        // paint runs on the test thread, so the image shows whatever the static state holds at
        // that moment.
        canvas.paint(image.getGraphics());
        return image;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[320 * 240];
        // One int per pixel, row by row with a scan length of 320, so pixel (x, y) is at index y *
        // 320 + x.
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        return rgb;
    }

    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null only works for static fields; private ones are reachable because of
        // setAccessible. Primitives come back boxed.
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static int getInt(String name) throws Exception {
        // Going through Number lets byte, short, int and long fields all work; a long keeps only
        // its low 32 bits.
        return ((Number) get(name)).intValue();
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        // The lookup needs the exact parameter types, so int parameters must be given as
        // int.class. Exceptions thrown inside arrive wrapped in InvocationTargetException.
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the deadline, so one that already holds returns at once
        // without sleeping.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " on screen " + getInt("currentScreen")
                        + ", stage " + getInt("stage") + ", menu " + getInt("currentMenu"));
            }
            Thread.sleep(5);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() throws Exception {
                return getInt("currentScreen") == screen;
            }
        });
    }

    // The game loop ends: the MIDlet is leaving.
    static void waitForEnd() throws Exception {
        waitFor("the end", new Condition() {
            public boolean holds() throws Exception {
                return getInt("flags") == 0;
            }
        });
    }

    // Screens take no keys until their first stages have run.
    static void waitForStage(final int screen, final int stage) throws Exception {
        waitFor("screen " + screen + " stage " + stage, new Condition() {
            public boolean holds() throws Exception {
                return getInt("currentScreen") == screen && getInt("stage") >= stage;
            }
        });
    }

    static void waitForMenu(final int menu) throws Exception {
        waitFor("menu " + menu, new Condition() {
            public boolean holds() throws Exception {
                // Screen 50 shows the menus. A menu only counts as open once switchingTheme is
                // false, so no key is sent while that flag is up.
                return getInt("currentScreen") == 50 && getInt("currentMenu") == menu && !((Boolean) get("switchingTheme")).booleanValue();
            }
        });
    }

    // One key press as the host gives it: pressed, seen by a frame of the game loop (unless the
    // loop has ended), released.
    static void press(int keyCode) throws Exception {
        final long frame = ((Number) get("tick")).longValue();
        canvas.keyPressed(keyCode);
        waitFor("a frame", new Condition() {
            public boolean holds() throws Exception {
                // Waiting for tick to pass frame + 1, not just frame, makes sure a whole frame
                // began after keyPressed. For example, if tick is 10 at the press, frame 11 may
                // already be running, but 12 surely started later. If flags falls to 0, the loop
                // has ended and no more ticks will come.
                return ((Number) get("tick")).longValue() > frame + 1 || getInt("flags") == 0;
            }
        });
        // Releasing only after that frame keeps the key down for at least one complete frame.
        canvas.keyReleased(keyCode);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    // Moves the menu cursor down to an entry of the open menu and chooses it.
    static void choose(int entry) throws Exception {
        // Presses DOWN at most 10 times and relies on the cursor wrapping. If the entry is never
        // reached, FIRE chooses whatever is under the cursor instead of hanging.
        for (int i = 0; i < 10 && getInt("menuCursor") != entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // Starts the game and plays through the first-start prompts to the main menu.
    static void startToMainMenu() throws Exception {
        // Fire accepts the entry under the cursor on language menu 0, sound menu 1 and title menu
        // 2, ending on main menu 3.
        start();
        waitForMenu(0);
        press(FIRE);
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);
        press(FIRE);
        waitForMenu(3);
    }
}
