import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, as the phone starts it, and works its keys.
 * The game's classes come from the system class loader, so a test sees the game's static state.
 */
class Phone {

    /**
     * The number keys use their MIDP codes, the character codes of '2', '8', '4', '6', '5' and
     * '*'.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet with no saved state. */
    static void start() {
        // Deletes the record stores that the file-backed store keeps for the suite, so no options
        // or best times carry over.
        File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) {
            stores[i].delete();
        }
        restart();
    }

    /** Starts the MIDlet again, with what the last run saved. */
    static void restart() {
        // --usesystemclassloader lets the test see the game's statics, and --rms file keeps saved
        // data between starts.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "FIFA2005" });
    }

    static GameScreen screen() {
        return (GameScreen) get(FIFA2005.class, "screen");
    }

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Only static fields are read, so no instance is passed.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int game(String name) {
        return ((Number) get(GameScreen.class, name)).intValue();
    }

    /** The menu screen that LeagueScreen shows, or -1 outside the menus. */
    static int menu() {
        int screen = game("screenState");
        // Only screen states 2, 3 and 6 show the menu that currentRecord names.
        return screen == 2 || screen == 3 || screen == 6 ? ((Number) get(LeagueScreen.class, "currentRecord")).intValue() : -1;
    }

    static boolean waitForMenu(int record) {
        return waitFor(20000, () -> menu() == record);
    }

    /** From the main menu: play, friendly, the first two teams, kick off; true once play starts. */
    static boolean kickOff() {
        waitForMenu(0);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // Allows up to 30 seconds for the match to load and reach open play.
        return waitFor(30000, () -> game("screenState") == 5 && game("gameState") == 12);
    }

    /** Plays on until the menu shows; restarts that are the user's wait for the pass key. */
    static boolean playUntilMenu(int record) {
        // Gives up after 60 half-second waits.
        for (int tries = 0; !waitFor(500, () -> menu() == record); tries++) {
            if (tries == 60) {
                return false;
            }
            // Only restarts in a match are advanced. The menus are left to the caller.
            if (game("screenState") == 5 && game("gameState") != 12) {
                hold(FIRE, 100);
            }
        }
        return true;
    }

    /** Pauses the match and enters a code on the pause menu, then resumes. */
    static void enterCode(int... keys) {
        hold(LEFT_SOFT, 200);
        waitForMenu(22);
        for (int key : keys) {
            press(key);
        }
        // The code's keys move the cursor too: back up to Resume.
        while (((Number) get(LeagueScreen.class, "cursorRow")).intValue() != 0) {
            press(UP);
        }
        press(FIRE);
        waitFor(20000, () -> game("screenState") == 5);
    }

    /**
     * Waits for a free ball in play and sends it over the goal line at y 0, between the posts,
     * again if the keeper or a frame running at the same time stops it; true once it is a goal.
     */
    static boolean shootIntoGoal() {
        int[] ball = (int[]) get(GameScreen.class, "ballState");
        int goals = GameScreen.teamState[0][8] + GameScreen.teamState[1][8];
        for (int tries = 0; tries < 60; tries++) {
            // Restarts that are the user's wait for the pass key.
            if (!waitFor(500, () -> game("gameState") == 12 && ball[11] == 0 && game("outCheckArmed") == 1)) {
                hold(FIRE, 100);
                continue;
            }
            // 16.16 fixed point: at (48, 1), moving 4 units a frame towards y 0.
            ball[0] = 48 << 16;
            ball[1] = 1 << 16;
            ball[2] = 0;
            ball[3] = 0;
            ball[4] = -(4 << 16);
            ball[5] = 0;
            // Counts as a goal only if the total goals rose within 3 seconds.
            if (waitFor(3000, () -> GameScreen.teamState[0][8] + GameScreen.teamState[1][8] > goals)) {
                return true;
            }
        }
        return false;
    }

    static final int[] FAST_CLOCK = { UP, UP, LEFT, RIGHT, DOWN, UP };

    /** Waits up to the given time for the condition; true once it holds. */
    static boolean waitFor(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            // Polls every 5 ms. The deadline is checked only after a false result, so a condition
            // that holds late still counts. An exception from the condition fails the test.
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
        // The screen clears currentKey once it has read the key. If that never happens this gives
        // up after 2 seconds and releases anyway.
        waitFor(2000, () -> game("currentKey") == 0);
        screen().keyReleased(key);
        // The gap keeps the next press from reaching the screen in the same read.
        pause(30);
    }

    /** Holds a key for the given time, as in a match. */
    static void hold(int key, long millis) {
        // There is no wait for the key to be read, because the match samples held keys each frame.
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
