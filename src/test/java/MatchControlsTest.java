import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The user's controls in a running friendly: moving, passing, shooting, switching and tackling. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchControlsTest extends MatchPlay {

    @BeforeClass
    public static void kickOff() {
        Phone.start();
        assertTrue(Phone.kickOff());
    }

    @Test
    public void a_theControlledPlayerRunsInEightDirectionsTurningAStepAtATime() {
        int[] keys = { 50, 51, 54, 57, 56, 55, 52, 49 };
        int[] dirs = { 7, 0, 1, 2, 3, 4, 5, 6 };
        for (int i = 0; i < 8; i++) {
            int[] p = give(0, 9, 48, 80, dirs[i]);
            int x = p[0], y = p[1];
            Phone.hold(keys[i], 300);
            assertEquals(dirs[i], p[26] >> 2);
            // Direction d runs along (sin, cos) of d * 45 degrees.
            double a = dirs[i] * Math.PI / 4;
            assertTrue("key " + keys[i], (p[0] - x) * Math.sin(a) + (p[1] - y) * Math.cos(a) > 2 << 16);
        }
        // Running along direction 1, a quarter turn to direction 7 passes through direction 0.
        int[] p = give(0, 9, 48, 80, 1);
        Phone.hold(54, 200);
        screenKey(50);
        assertTrue(within(300, () -> p[26] >> 2 == 0));
        assertTrue(within(500, () -> p[26] >> 2 == 7));
        Phone.screen().keyReleased(50);
    }

    @Test
    public void b_aShortPressPassesToTheNearTargetAndALongPressToTheOther() {
        for (int press : new int[] { 100, 400 }) {
            int[] p = give(0, 9, 48, 80, 0);
            place(10, 42, 100);
            place(7, 60, 125);
            assertTrue(within(500, () -> Phone.game("throwTargetNear") != -1 && Phone.game("ballOwner2") != -1));
            int target = Phone.game(press == 100 ? "throwTargetNear" : "ballOwner2");
            Phone.hold(Phone.FIRE, press);
            assertTrue(within(500, () -> active(0) == player(0, target)));
            assertEquals(9, player(0, target)[9]);
            assertTrue(within(3000, () -> player(0, target)[13] == 1 || Phone.game("activeTeam") == 1));
        }
    }

    @Test
    public void c_aThroughPassRunsAheadOfTheReceiver() {
        int[] p = give(0, 9, 48, 110, 0);
        place(10, 42, 125);
        assertTrue(within(500, () -> Phone.game("throwTargetNear") != -1 && (boolean) Phone.get(GameScreen.class, "ballHeld")));
        int target = Phone.game("throwTargetNear");
        Phone.hold(Phone.FIRE, 100);
        assertTrue(within(500, () -> active(0) == player(0, target)));
        assertEquals(41, player(0, target)[9]);
        assertTrue(ball()[4] > 0);
    }

    @Test
    public void c_aWideTargetIsPassedToInTheAir() {
        int[] p = give(0, 3, 10, 120, 0);
        place(10, 48, 140);
        assertTrue(within(500, () -> Phone.game("throwTargetWide") == 10));
        Phone.hold(Phone.FIRE, 100);
        assertTrue(within(500, () -> active(0) == player(0, 10)));
        assertTrue(within(500, () -> ball()[2] > 1 << 16));
    }

    @Test
    public void d_holdingShootFillsThePowerBarAndReleasingShootsOnGoal() {
        int[] p = give(0, 9, 48, 120, 0);
        int shots = LeagueScreen.scores[2];
        screenKey(Phone.STAR);
        assertTrue(within(1000, () -> Phone.game("kickPower") >= 30));
        Phone.screen().keyReleased(Phone.STAR);
        assertTrue(within(500, () -> LeagueScreen.scores[2] == shots + 1));
        assertTrue(ball()[4] > 0);
        assertEquals(0, p[13]);
    }

    @Test
    public void e_aShotFromFarOutGoesWideAlongTheFacingAndIsNotCounted() {
        int[] p = give(0, 9, 48, 40, 1);
        int shots = LeagueScreen.scores[2];
        screenKey(Phone.STAR);
        assertTrue(within(1000, () -> Phone.game("kickPower") >= 30));
        Phone.screen().keyReleased(Phone.STAR);
        assertTrue(within(500, () -> ball()[11] == 0));
        int[] b = ball();
        assertEquals(shots, LeagueScreen.scores[2]);
        assertTrue(b[3] + " " + b[4] + " " + p[26], b[3] > 0 && b[4] > 0);
    }

    @Test
    public void f_aHeaderAtAPassGoesOnGoal() {
        loose(48, 90, 0, 0, 0, 0);
        int[] p = onGame(() -> {
            int[] q = player(0, 9);
            call("setPosition", q, 48 << 16, 140 << 16);
            ((int[][]) Phone.get(GameScreen.class, "activeEntities"))[0] = q;
            set("goalDiffTick", -1);
            act(q, 0, 9);
            return q;
        });
        screenKey(Phone.FIRE);
        assertTrue(within(300, () -> p[8] > 0));
        Phone.screen().keyReleased(Phone.FIRE);
        int shots = LeagueScreen.scores[2];
        onGame(() -> {
            int[] b = ball();
            b[0] = p[0];
            b[1] = p[1] - (1 << 16);
            b[2] = 2 << 16;
            b[4] = 1 << 15;
            return null;
        });
        assertTrue(within(500, () -> LeagueScreen.scores[2] == shots + 1));
        assertTrue(ball()[4] > 0);
    }

    @Test
    public void g_defendingThePassKeySwitchesToThePlayerNearestTheBall() {
        give(1, 9, 48, 60, 4);
        Phone.hold(Phone.FIRE, 60);
        int[] idx = (int[]) Phone.get(GameScreen.class, "candidateIdx");
        assertTrue(within(300, () -> active(0) == player(0, idx[1])));
        int dx = (active(0)[0] - ball()[0]) >> 16, dy = (active(0)[1] - ball()[1]) >> 16;
        assertTrue(dx * dx + dy * dy < 50 * 50);
        int first = idx[1];
        Phone.pause(200);
        Phone.hold(Phone.FIRE, 60);
        assertTrue(within(300, () -> active(0)[11] != first || Phone.game("candidateCount") < 3));
    }

    @Test
    public void h_shootSlideTacklesAndTheBallCanBeWonOrLost() {
        int[] cpu = give(1, 9, 48, 60, 4);
        int[] me = onGame(() -> {
            int[] q = active(0);
            call("setPosition", q, cpu[0], cpu[1] + (4 << 16));
            return q;
        });
        Phone.hold(Phone.STAR, 60);
        assertTrue(within(200, () -> me[9] == 33));
        // Standing next to the man on the ball wins it sooner or later.
        boolean won = false;
        for (int i = 0; i < 10 && !won; i++) {
            int[] c = give(1, 9, 48, 60, 4);
            onGame(() -> {
                call("setPosition", active(0), c[0], c[1] + (2 << 16));
                act(active(0), 0, 12);
                return null;
            });
            won = Phone.waitFor(1000, () -> Phone.game("activeTeam") == 0 && Phone.game("gameState") == 12);
        }
        assertTrue(won);
        // Left alone with the ball near the CPU's men, the user's player loses it.
        give(0, 9, 48, 80, 0);
        onGame(() -> call("setPosition", player(1, 9), 48 << 16, 84 << 16));
        assertTrue(within(10000, () -> Phone.game("activeTeam") == 1));
    }

    @Test
    public void i_theCpuDribblesPassesShootsAndMarks() {
        int[] cpu = give(1, 9, 48, 100, 4);
        int y = cpu[1];
        assertTrue(within(3000, () -> cpu[13] == 1 && Math.abs(cpu[1] - y) > 3 << 16 || cpu[13] == 0));
        boolean passed = false;
        for (int i = 0; i < 4 && !passed; i++) {
            int[] c = give(1, 9, 48, 100, 4);
            // Under pressure from the user's man in front of him.
            onGame(() -> call("setPosition", active(0), c[0], c[1] - (7 << 16)));
            passed = Phone.waitFor(4000, () -> active(1) != c && Phone.game("activeTeam") == 1 && ball()[11] == 1);
        }
        assertTrue(passed);
        // The user's man on the ball is marked.
        give(0, 9, 48, 80, 0);
        assertTrue(within(2000, () -> active(1)[9] == 12 || active(1)[9] == 21 || active(1)[9] == 13));
        int shots = LeagueScreen.scores[3];
        give(1, 9, 48, 15, 4);
        assertTrue(within(2000, () -> LeagueScreen.scores[3] == shots + 1));
    }
}
