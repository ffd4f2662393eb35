import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, as the phone starts it, and works its keys.
 * The game's classes come from the system class loader, so a test sees the game's static state.
 */
class Phone {

    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "FIFA2005" });
    }

    static GameScreen screen() {
        return (GameScreen) get(FIFA2005.class, "screen");
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int game(String name) {
        return ((Number) get(GameScreen.class, name)).intValue();
    }

    /** Waits up to the given time for the condition; true once it holds. */
    static boolean waitFor(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** Presses a key in the menus and lets go once the screen has read it. */
    static void press(int key) {
        screen().keyPressed(key);
        waitFor(2000, () -> game("currentKey") == 0);
        screen().keyReleased(key);
        pause(30);
    }

    /** Holds a key for the given time, as in a match. */
    static void hold(int key, long millis) {
        screen().keyPressed(key);
        pause(millis);
        screen().keyReleased(key);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
