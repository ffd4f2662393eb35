import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The user's keys in a running friendly. Team 0 is the user's and attacks the goal at y 160. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchControlsTest extends MatchPlay {

    @BeforeClass
    public static void kickOff() {
        Phone.start();
        assertTrue(Phone.kickOff());
    }

    @Test
    public void a_theControlledPlayerRunsInEightDirectionsTurningAStepAtATime() {
        // Key codes 49..57 are the keypad digits '1'..'9', listed clockwise from '2' around '5';
        // the shift by 7 maps key '2' to direction 7 and key '3' to direction 0.
        int[] keys = { 50, 51, 54, 57, 56, 55, 52, 49 };
        for (int dir = 0; dir < 8; dir++) {
            int d = (dir + 7) % 8;
            // The player already faces d, so the key runs him straight without a turn.
            int[] p = give(0, 9, 48, 80, d);
            int x = p[0], y = p[1];
            Phone.hold(keys[dir], 300);
            assertEquals(d, p[26] >> 2);
            // Direction d runs along (sin, cos) of d * 45 degrees.
            assertTrue((p[0] - x) * Math.sin(d * Math.PI / 4) + (p[1] - y) * Math.cos(d * Math.PI / 4) > 2 << 16);
        }
        // Running along direction 1, a quarter turn to direction 7 passes through 0.
        int[] p = give(0, 9, 48, 80, 1);
        // Holding RIGHT first gets him running, and UP is then held down so each turning step can
        // be seen.
        Phone.hold(Phone.RIGHT, 200);
        press(Phone.UP);
        assertTrue(within(300, () -> p[26] >> 2 == 0));
        assertTrue(within(500, () -> p[26] >> 2 == 7));
        release(Phone.UP);
    }

    @Test
    public void b_aShortPressPassesToTheNearTargetAndALongPressToTheOther() {
        for (int hold : new int[] { 100, 400 }) {
            give(0, 9, 48, 80, 0);
            // Two mates stand ahead at different distances, so the near and far targets name
            // different men.
            place(player(0, 10), 42 << 16, 100 << 16);
            place(player(0, 7), 60 << 16, 125 << 16);
            assertTrue(within(500, () -> Phone.game("nearPassTarget") != -1 && Phone.game("farPassTarget") != -1));
            int[] target = player(0, Phone.game(hold == 100 ? "nearPassTarget" : "farPassTarget"));
            Phone.hold(Phone.FIRE, hold);
            assertTrue(within(500, () -> active(0) == target));
            assertEquals(9, target[9]);
            // The next pass waits until he holds the ball (state 10, ball held) or the CPU has won
            // it.
            assertTrue(within(3000, () -> target[9] == 10 && ball()[11] == 1 || Phone.game("activeTeam") == 1));
        }
    }

    @Test
    public void c_aThroughPassRunsAheadOfTheReceiverAndAWidePassGoesInTheAir() {
        give(0, 9, 48, 110, 0);
        place(player(0, 10), 42 << 16, 125 << 16);
        assertTrue(within(1500, () -> Phone.game("nearPassTarget") != -1 && (boolean) Phone.get(GameScreen.class, "throughPassReady")));
        int[] target = player(0, Phone.game("nearPassTarget"));
        Phone.hold(Phone.FIRE, 100);
        assertTrue(within(500, () -> active(0) == target));
        assertEquals(41, target[9]);
        // He takes it (or loses it) before the next pass, so no receiver is left waiting.
        assertTrue(within(3000, () -> target[9] == 10 && ball()[11] == 1 || Phone.game("activeTeam") == 1));
        give(0, 3, 10, 120, 0);
        place(player(0, 10), 48 << 16, 140 << 16);
        // A man out wide at x 10 with a mate at the far post makes FIRE a cross to slot 10.
        assertTrue(within(1500, () -> Phone.game("crossTarget") == 10));
        Phone.hold(Phone.FIRE, 100);
        assertTrue(within(500, () -> active(0) == player(0, 10)));
        assertTrue(within(500, () -> ball()[2] > 1 << 16));
    }

    @Test
    public void d_holdingShootFillsThePowerBarAndReleasingShoots() {
        // y 120 is within range of the goal at y 160, and y 40 is out of range.
        for (int y : new int[] { 120, 40 }) {
            int[] p = give(0, 9, 48, y, 1);
            int shots = LeagueScreen.matchStats[2];
            press(Phone.STAR);
            assertTrue(within(1000, () -> Phone.game("kickPower") >= 30));
            release(Phone.STAR);
            assertTrue(within(500, () -> p[13] == 0));
            if (y == 120) {
                // On goal, counted.
                assertEquals(shots + 1, LeagueScreen.matchStats[2]);
                // The shot travels mostly along y: its x speed is under a quarter of its speed
                // toward goal.
                assertTrue(ball()[4] > 0 && Math.abs(ball()[3]) < ball()[4] >> 2);
            } else {
                // Too far out: wide along the facing, not counted.
                assertEquals(shots, LeagueScreen.matchStats[2]);
                assertTrue(ball()[3] > 0 && ball()[4] > 0);
            }
        }
    }

    @Test
    public void e_aHeaderAtAPassGoesOnGoal() {
        // The ball is set from outside the game's frame, which may run at the same time: a few tries.
        boolean headed = false;
        for (int i = 0; i < 3 && !headed; i++) {
            loose(48, 90, 0, 0, 0);
            int[] p = onGame(() -> {
                int[] q = player(0, 8);
                call("setPosition", q, 48 << 16, 140 << 16);
                call("switchControlledPlayer", 0, 8, 9);
                call("applyAction", q, GameScreen.teamState[0], 0, 0, 9);
                return q;
            });
            press(Phone.FIRE);
            assertTrue(within(300, () -> p[8] > 0));
            release(Phone.FIRE);
            int shots = LeagueScreen.matchStats[2];
            onGame(() -> {
                int[] b = ball();
                b[0] = p[0];
                b[1] = p[1] - (1 << 16);
                b[2] = 2 << 16;
                // The ball drops in just in front of him at height 2, moving toward goal at half a
                // unit (1 << 15).
                b[4] = 1 << 15;
                return null;
            });
            headed = within(500, () -> LeagueScreen.matchStats[2] == shots + 1);
        }
        assertTrue(headed);
        assertTrue(ball()[4] > 0);
    }

    @Test
    public void f_defendingThePassKeySwitchesToThePlayerNearestTheBall() {
        give(1, 9, 48, 60, 4);
        Phone.hold(Phone.FIRE, 60);
        int[] near = (int[]) Phone.get(GameScreen.class, "candidateIdx");
        assertTrue(within(300, () -> active(0) == player(0, near[1])));
        int dx = (active(0)[0] - ball()[0]) >> 16, dy = (active(0)[1] - ball()[1]) >> 16;
        // The man switched to is within 50 units of the ball.
        assertTrue(dx * dx + dy * dy < 50 * 50);
    }

    @Test
    public void g_shootSlideTacklesAndTheBallIsWonAndLost() {
        int[] cpu = give(1, 9, 48, 60, 4);
        int[] me = active(0);
        // Facing direction 4 means facing y 0, so 4 units of greater y puts the user's man behind
        // him.
        place(me, cpu[0], cpu[1] + (4 << 16));
        Phone.hold(Phone.STAR, 100);
        assertTrue(within(500, () -> me[9] == 33));
        // Close to the man on the ball, the user's player wins it sooner or later.
        boolean won = false;
        for (int i = 0; i < 10 && !won; i++) {
            int[] c = give(1, 9, 48, 60, 4);
            // Switched to, he closes down the man on the ball.
            Phone.hold(Phone.FIRE, 60);
            place(active(0), c[0], c[1] + (2 << 16));
            won = within(1000, () -> Phone.game("activeTeam") == 0 && state() == 12);
        }
        assertTrue(won);
        // Alone with the ball next to the CPU's man, he loses it.
        give(0, 9, 48, 80, 0);
        // The CPU's man stands 4 units ahead of the user's man, who faces direction 0.
        place(player(1, 9), 48 << 16, 84 << 16);
        assertTrue(within(10000, () -> Phone.game("activeTeam") == 1));
    }

    @Test
    public void h_theCpuDribblesPassesShootsAndMarks() {
        int[] cpu = give(1, 9, 48, 100, 4);
        int y = cpu[1];
        assertTrue(within(3000, () -> cpu[13] == 0 || Math.abs(cpu[1] - y) > 3 << 16));
        boolean passed = false;
        boolean[] far = { false };
        for (int i = 0; i < 8 && !(passed && far[0]); i++) {
            int[] c = give(1, 9, 48, 100, 4);
            // Pressed by the user's man in front of him.
            place(active(0), c[0], c[1] - (7 << 16));
            passed |= within(4000, () -> {
                // A free mate over 50 units away is his far target (slot 27), not a near one.
                far[0] |= c[27] > 0;
                // The pass counts when another CPU man is active and holding the ball.
                return active(1) != c && Phone.game("activeTeam") == 1 && ball()[11] == 1;
            });
        }
        assertTrue(passed && far[0]);
        give(0, 9, 48, 80, 0);
        assertTrue(within(2000, () -> active(1)[9] == 12 || active(1)[9] == 21 || active(1)[9] == 13));
        int shots = LeagueScreen.matchStats[3];
        give(1, 9, 48, 15, 4);
        // matchStats[3] counts the CPU's shots, as [2] counts the user's.
        assertTrue(within(2000, () -> LeagueScreen.matchStats[3] == shots + 1));
    }
}
