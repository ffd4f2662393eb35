import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

/** Helpers for the match tests: the game's state, and the ball placed where keys can't put it. */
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

    static <T> T onGame(Callable<T> work) {
        // Runs between frames, on the thread that paints and updates the match.
        Object[] result = new Object[2];
        ((Display) Phone.get(FIFA2005.class, "display")).callSerially(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                result[0] = e;
            }
            result[1] = Boolean.TRUE;
        });
        assertTrue(Phone.waitFor(3000, () -> result[1] != null));
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    static Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(name);
    }

    static void set(String name, int value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void act(int[] p, int team, int action) {
        call("applyAction", p, GameScreen.playerState[team], 0, 0, action);
    }

    /** In open play, puts the ball loose at (x, y) at the given height and speeds (whole units). */
    static void loose(int x, int y, int h, int vx, int vy, int vz) {
        assertTrue(Phone.waitFor(30000, () -> Phone.game("gameState") == 12));
        onGame(() -> {
            if (ball()[11] == 1) {
                int[] holder = active(Phone.game("activeTeam"));
                call("resetAction");
                act(holder, Phone.game("activeTeam"), 4);
            }
            int[] b = ball();
            b[0] = x << 16;
            b[1] = y << 16;
            b[2] = h << 16;
            b[3] = vx << 16;
            b[4] = vy << 16;
            b[5] = vz << 16;
            return null;
        });
    }

    /** In open play, gives the ball to a player standing at (x, y) facing the given direction. */
    static int[] give(int team, int slot, int x, int y, int dir) {
        loose(x, y, 0, 0, 0, 0);
        return onGame(() -> {
            int[] p = player(team, slot);
            p[0] = x << 16;
            p[1] = y << 16;
            call("tryTackle", p, team);
            p[26] = dir << 2;
            // Opponents close by are moved 30 units away, so the next key presses are not beaten
            // by a tackle.
            for (int[] o : GameScreen.playerStates[1]) {
                int dx = (o[0] >> 16) - x, dy = (o[1] >> 16) - y;
                if (team == 0 && dx * dx + dy * dy < 900 && o[11] != 0) {
                    o[0] = (x + (dx < 0 ? -30 : 30)) << 16;
                }
            }
            return p;
        });
    }

    static boolean within(long millis, Callable<Boolean> condition) {
        if (Phone.waitFor(millis, condition)) {
            return true;
        }
        int[] a = active(0), b = active(1), ball = ball();
        System.out.println("STATE gs=" + Phone.game("gameState") + " at=" + Phone.game("activeTeam") + " ball=" + (ball[0] >> 16) + "," + (ball[1] >> 16)
            + "," + (ball[2] >> 16) + " held=" + ball[11] + " p0 " + a[11] + "/" + a[9] + "/" + a[13] + " tg " + a[27] + "/" + a[28] + "/" + a[29]
            + " p1 " + b[11] + "/" + b[9] + "/" + b[13] + " kp=" + Phone.game("kickPower") + " tt=" + Phone.game("throwTargetNear") + "/" + Phone.game("ballOwner2") + "/" + Phone.game("throwTargetWide") + " at=" + Phone.game("actionTimer") + " rb=" + Phone.get(GameScreen.class, "dashReadyB") + Phone.get(GameScreen.class, "dashReadyA") + " cm=" + Phone.get(GameScreen.class, "canMove") + " 31=" + a[31] + " key=" + Phone.game("currentKey") + " " + new Throwable().getStackTrace()[1]);
        return false;
    }

    static void screenKey(int key) {
        Phone.screen().keyPressed(key);
    }

    /** Puts a team 0 player at (x, y) for the next few frames. */
    static void place(int slot, int x, int y) {
        onGame(() -> call("setPosition", player(0, slot), x << 16, y << 16));
    }
}
