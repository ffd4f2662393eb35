import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The four drills from the practice list. The runner is steered with the diagonal keys, which move
 * it along one world axis each: 1 lowers x, 9 raises x, 7 lowers y, 3 raises y. The gates lie
 * between the four markers on the line x 48 (x 72 in the wing run) at y 74, 62, 50 and 38.
 */
public class PracticeTest {

    /**
     * The MIDP codes of '1', '9', '7' and '3'.
     */
    static final int MINUS_X = 49, PLUS_X = 57, MINUS_Y = 55, PLUS_Y = 51;

    @Test
    public void theSlalomCountsOnlyGatesInOrderAndDirectionAndKeepsTheBestTimeAcrossARestart() {
        begin();
        open(0);
        // The clock is still 0 before the runner moves. 1800 is the time to beat while no best is
        // saved.
        assertEquals(0, Phone.game("frameCounter"));
        assertEquals(1800, Phone.game("matchLength"));
        // Gate 1 first, either way: out of order, so nothing counts.
        steer(MINUS_Y, 56);
        steer(PLUS_X, 54);
        steer(MINUS_X, 42);
        assertTrue(Phone.game("frameCounter") > 0);
        // Gate 1 was crossed before gate 0, so no gate has counted and halfTime is unchanged.
        assertEquals(0, Phone.game("hudY"));
        assertEquals(31, Phone.game("halfTime"));
        steer(PLUS_Y, 68);
        steer(PLUS_X, 54);
        assertEquals(1, Phone.game("hudY"));
        // Back through gate 0 and then gate 1 from the left: the wrong way for gate 1.
        steer(MINUS_X, 42);
        steer(MINUS_Y, 56);
        steer(PLUS_X, 54);
        assertEquals(1, Phone.game("hudY"));
        steer(MINUS_X, 42);
        assertEquals(2, Phone.game("hudY"));
        // Each counted gate lowers halfTime by one: 31 becomes 29 after two gates.
        assertEquals(29, Phone.game("halfTime"));
        // The remaining laps are the same weave: leave one gate to go, then run home.
        set("halfTime", 1);
        steer(MINUS_Y, 44);
        steer(PLUS_X, 54);
        // frameIndex 2: every gate is passed and the run is heading home.
        assertEquals(2, Phone.game("frameIndex"));
        int best = runOut();
        // A finished run that beats the default becomes the best for drill 0.
        assertEquals(best, GameScreen.bestScores[0]);
        assertTrue(best < 1800);

        // Back to the main menu, exit, and start the MIDlet again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.get(GameScreen.class, "gameThread") == null));
        int[] before = GameScreen.bestScores;
        Phone.restart();
        // The restart loads the best times into a new array. Waiting for the reference to change
        // makes sure the check reads the loaded values.
        assertTrue(Phone.waitFor(20000, () -> GameScreen.bestScores != before && Phone.menu() == 0));
        assertEquals(best, GameScreen.bestScores[0]);
        open(0);
        // A saved best becomes the time to beat.
        assertEquals(best, Phone.game("matchLength"));
        // A slower run leaves the best as it was.
        set("halfTime", 1);
        // Weaves in y away from the gates until the clock has passed the best.
        while (Phone.game("frameCounter") <= best) {
            steer(MINUS_Y, 66);
            steer(PLUS_Y, 72);
        }
        steer(PLUS_X, 54);
        assertTrue(runOut() > best);
        assertEquals(best, GameScreen.bestScores[0]);
    }

    @Test
    public void theShootingDrillCountsGoalsAndEndsAtTheStartAfterTheFourth() {
        begin();
        open(1);
        lapWithShot();
        // ballFrame counts goals.
        assertEquals(1, Phone.game("ballFrame"));
        // The ball waits at the start once the runner is back through gate 0; he takes it again.
        runHome(48);
        steer(PLUS_Y, 80);
        steer(MINUS_X, 40);
        assertTrue(Phone.waitFor(2000, () -> runner()[9] == 10));
        assertEquals(0, Phone.game("hudY"));
        assertEquals(1, Phone.game("frameIndex"));
        set("ballFrame", 3);
        lapWithShot();
        assertEquals(4, Phone.game("ballFrame"));
        runHome(48);
        assertTrue(runOut() < 1800);
    }

    @Test
    public void theWingRunEndsAfterACrossIsHeadedIn() {
        begin();
        open(2);
        // In the wing run the runner starts at x 66.
        assertEquals(66, runner()[0] >> 16);
        set("ballFrame", 3);
        lap(72);
        // From the wing the pass goes to the striker; pass again to head it as it comes.
        steer(PLUS_X, 82);
        Phone.hold(Phone.FIRE, 100);
        assertTrue(Phone.waitFor(2000, () -> runner()[11] == 9));
        int[] ball = (int[]) Phone.get(GameScreen.class, "ballState");
        assertTrue(Phone.waitFor(5000, () -> ball[0] >> 16 < 58));
        Phone.hold(Phone.FIRE, 100);
        assertTrue(Phone.waitFor(5000, () -> Phone.game("ballFrame") == 4));
        assertTrue(Phone.waitFor(5000, () -> runner()[11] == 10));
        steer(MINUS_X, 66);
        runHome(72);
        assertTrue(runOut() < 1800);
    }

    @Test
    public void keepBallRunsTheClockDownFromTheFirstPassUntilTheDefenderWinsIt() {
        begin();
        open(3);
        // Keep ball counts down from 1800, and the clock stays still until the first pass.
        assertEquals(1800, Phone.game("frameCounter"));
        Phone.pause(500);
        assertEquals(0, Phone.game("frameIndex"));
        Phone.hold(Phone.FIRE, 100);
        assertTrue(Phone.waitFor(2000, () -> Phone.game("frameCounter") < 1800));
        int left = finish();
        assertTrue(left > 0 && left < 1800);
        // The time left when the defender wins the ball is stored as the best.
        assertEquals(left, GameScreen.bestScores[3]);
    }

    @Test
    public void thePauseMenuOfADrillResumesOrQuits() {
        begin();
        open(0);
        steer(MINUS_Y, 70);
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(23));
        int time = Phone.game("frameCounter");
        Phone.pause(500);
        // The clock stands still while the pause menu shows.
        assertEquals(time, Phone.game("frameCounter"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(20000, () -> Phone.game("screenState") == 5 && Phone.game("frameCounter") > time));
        assertEquals(21, Phone.game("gameState"));
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(23));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForMenu(0));
        // Quitting a drill stores no time, so the default 1800 remains.
        assertEquals(1800, GameScreen.bestScores[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.menu());
    }

    /** Stops a MIDlet left running by an earlier test, as the phone would, and starts afresh. */
    private static void begin() {
        try {
            Field thread = GameScreen.class.getDeclaredField("gameThread");
            thread.setAccessible(true);
            thread.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The pause gives the old run time to stop before start deletes the saved stores.
        Phone.pause(200);
        Phone.start();
    }

    /** From the main menu: play, practice, drill d, its page, start; waits for the drill. */
    private static void open(int drill) {
        assertTrue(Phone.waitForMenu(0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.menu());
        for (int i = 0; i < drill; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(32, Phone.menu());
        assertEquals(drill, GameScreen.drillIndex);
        try {
            Method offset = LeagueScreen.class.getDeclaredMethod("getRecordOffset", int.class, int.class);
            offset.setAccessible(true);
            // The page shown must belong to this drill: the entry 18 past getRecordOffset(32, 2)
            // reads 42 plus the drill.
            assertEquals(42 + drill, LeagueScreen.menuData[(Integer) offset.invoke(null, 32, 2) + 18]);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(30000, () -> Phone.game("screenState") == 5 && Phone.game("gameState") == 21));
        // Lets the drill settle before the first key.
        Phone.pause(300);
    }

    /** Out through the four gates from the start, weaving round the markers on line m. */
    private static void lap(int m) {
        for (int gate = 0; gate < 4; gate++) {
            // Gate g is crossed at y 68 - 12g, so at y 68, 56, 44 and 32. The runner then moves
            // alternately to x m + 6 and x m - 6, weaving round each marker.
            steer(MINUS_Y, 68 - gate * 12);
            steer(gate % 2 == 0 ? PLUS_X : MINUS_X, gate % 2 == 0 ? m + 6 : m - 6);
            assertEquals(gate == 3 ? 2 : gate + 1, Phone.game("hudY"));
        }
        assertEquals(-1, Phone.game("goalFlag"));
    }

    private static void lapWithShot() {
        lap(48);
        steer(PLUS_X, 48);
        // A short step towards lower y, then STAR shoots. countdown reads 1 once the shot is
        // taken.
        Phone.hold(MINUS_Y, 150);
        Phone.hold(Phone.STAR, 400);
        assertTrue(Phone.waitFor(5000, () -> Phone.game("countdown") == 1));
        steer(MINUS_X, 42);
    }

    /** Back through gates 2, 1 and 0 on line m. */
    private static void runHome(int m) {
        for (int gate = 2; gate >= 0; gate--) {
            steer(PLUS_Y, 68 - gate * 12);
            steer(gate % 2 == 0 ? PLUS_X : MINUS_X, gate % 2 == 0 ? m + 6 : m - 6);
            // Each gate passed on the way home lowers hudY by one, down to -1 after gate 0.
            assertEquals(gate - 1, Phone.game("hudY"));
        }
    }

    /** Runs back over the start line, which ends a run with all its gates passed. */
    private static int runOut() {
        // The key is held, with no target, until the run ends at frameIndex 3.
        Phone.screen().keyPressed(PLUS_Y);
        assertTrue(Phone.waitFor(5000, () -> Phone.game("frameIndex") == 3));
        Phone.screen().keyReleased(PLUS_Y);
        return finish();
    }

    /** Waits for the drill to end and return to the practice list; the drill's final time. */
    private static int finish() {
        // Allows 2 minutes, enough for the whole keep-ball clock to run down.
        assertTrue(Phone.waitFor(120000, () -> Phone.game("frameIndex") == 3));
        int time = Phone.game("frameCounter");
        assertTrue(Phone.waitForMenu(3));
        return time;
    }

    private static int[] runner() {
        return ((int[][]) Phone.get(GameScreen.class, "activeEntities"))[0];
    }

    /** Holds a diagonal key until the runner's x (keys 1, 9) or y (keys 7, 3) reaches the target. */
    private static void steer(int key, int target) {
        int axis = key == MINUS_X || key == PLUS_X ? 0 : 1;
        // The sign turns the minus keys' test into position <= target. Example: MINUS_Y to 56
        // holds until y is 56 or less.
        int sign = key == PLUS_X || key == PLUS_Y ? 1 : -1;
        Phone.screen().keyPressed(key);
        boolean reached = Phone.waitFor(10000, () -> sign * (runner()[axis] >> 16) >= sign * target);
        Phone.screen().keyReleased(key);
        assertTrue(reached);
    }

    private static void set(String name, int value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
