import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

/** Match test helpers: the game's state, and the ball placed where keys can't reliably put it. */
class MatchPlay {

    static int[] ball() {
        return (int[]) Phone.get(GameScreen.class, "ballState");
    }

    static int[] active(int team) {
        return ((int[][]) Phone.get(GameScreen.class, "activeEntities"))[team];
    }

    static int[] player(int team, int slot) {
        return GameScreen.playerStates[team][slot];
    }

    static int state() {
        return Phone.game("gameState");
    }

    static boolean within(long millis, Callable<Boolean> condition) {
        return Phone.waitFor(millis, condition);
    }

    /** Runs between two frames, on the thread that updates and paints the match. */
    @SuppressWarnings("unchecked")
    static <T> T onGame(Callable<T> work) {
        // result[0] holds the value or a wrapped failure; result[1] marks the work as done. An
        // array is used so the lambda can write to it.
        Object[] result = new Object[2];
        ((Display) Phone.get(FIFA2005.class, "display")).callSerially(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                // The failure is carried back so that it is thrown on the test thread.
                result[0] = new AssertionError(e);
            }
            result[1] = true;
        });
        assertTrue(within(3000, () -> result[1] != null));
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        return (T) result[0];
    }

    /** Calls one of the match engine's own methods. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            // Methods are matched by name and argument count alone, and invoked with no instance,
            // so only static methods can be called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** In open play, puts the ball loose at (x, y) and height h, with the given speeds. */
    static void loose(int x, int y, int h, int vx, int vy) {
        // Waits up to 30 s for open play.
        assertTrue(within(30000, () -> state() == 12));
        onGame(() -> {
            int team = Phone.game("activeTeam");
            if (ball()[11] == 1) {
                // A held ball is first taken from its holder by action 4, or he would keep it.
                int[] holder = active(team);
                call("resetAction");
                call("applyAction", holder, GameScreen.teamState[team], 0, 0, 4);
            }
            int[] b = ball();
            int[] v = { x, y, h, vx, vy, 0 };
            for (int i = 0; i < 6; i++) {
                // Whole units become 16.16 fixed point, so 48 becomes 3145728.
                b[i] = v[i] << 16;
            }
            return null;
        });
    }

    /** In open play, gives the ball to a player at (x, y) facing the given direction. */
    static int[] give(int team, int slot, int x, int y, int dir) {
        loose(x, y, 0, 0, 0);
        return onGame(() -> {
            int[] p = player(team, slot);
            call("setPosition", p, x << 16, y << 16);
            // Moving him onto the ball and tackling gives him possession.
            call("tryTackle", p, team);
            p[26] = dir << 2;
            // The CPU's men close by move 30 units aside, so a tackle does not beat the next keys.
            for (int[] o : GameScreen.playerStates[1]) {
                int dx = (o[0] >> 16) - x, dy = (o[1] >> 16) - y;
                // 900 is 30 squared. Only when the user's side gets the ball are nearby CPU men
                // moved, shifted in x only.
                if (team == 0 && dx * dx + dy * dy < 900 && o[11] != 0) {
                    o[0] = (x + (dx < 0 ? -30 : 30)) << 16;
                }
            }
            return p;
        });
    }

    static void place(int[] p, int x, int y) {
        // Unlike give, place takes coordinates already in 16.16.
        onGame(() -> call("setPosition", p, x, y));
    }

    static void press(int key) {
        // The key stays down until release, unlike Phone.hold.
        Phone.screen().keyPressed(key);
    }

    static void release(int key) {
        Phone.screen().keyReleased(key);
    }
}
