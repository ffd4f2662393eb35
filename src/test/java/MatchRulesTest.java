import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Restarts, fouls, the keeper and goals in a running friendly. Team 0 attacks the goal at y 160. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest extends MatchPlay {

    @BeforeClass
    public static void kickOff() {
        Phone.start();
        assertTrue(Phone.kickOff());
    }

    /** The caption drawn for a match state, as drawButton picks it. */
    static String caption(int state) {
        byte[] label = ((byte[][]) Phone.get(LeagueScreen.class, "labels"))[state >= 14 ? state - 14 : state - 1];
        return new String(label, 1, label[0]);
    }

    static int state() {
        return Phone.game("gameState");
    }

    /** The team that had the ball sends it loose from (x, y) with the given speed. */
    static void out(int team, int x, int y, int vx, int vy) {
        give(team, 5, x, y, 0);
        Phone.pause(100);
        loose(x, y, 0, vx, vy, 0);
    }

    /** Takes a restart that waits for the user, until open play. */
    static boolean play() {
        for (int i = 0; i < 40; i++) {
            if (Phone.waitFor(500, () -> state() == 12)) {
                return true;
            }
            Phone.hold(Phone.FIRE, 100);
        }
        return false;
    }

    @Test
    public void a_aBallOverTheTouchLineIsThrownInByTheOtherTeamFromWhereItWentOut() {
        out(0, 2, 60, -2, 0);
        assertTrue(within(3000, () -> state() == 14));
        assertEquals("THROW IN", caption(14));
        assertEquals(1, Phone.game("activeTeam"));
        assertTrue(ball()[0] >> 16 <= 0 && Math.abs((ball()[1] >> 16) - 60) < 3);
        assertTrue(play());
        out(1, 94, 60, 2, 0);
        assertTrue(within(3000, () -> state() == 14));
        assertEquals(0, Phone.game("activeTeam"));
        assertTrue(ball()[0] >> 16 >= 95);
        assertTrue(play());
        assertTrue(within(500, () -> active(0)[11] != 0 || ball()[11] == 0));
    }

    @Test
    public void b_overTheGoalLineOffADefenderIsACornerAndOffAnAttackerAGoalKick() {
        int corners = LeagueScreen.scores[6];
        out(1, 20, 157, 0, 2);
        assertTrue(within(3000, () -> state() == 16));
        assertEquals("CORNER", caption(16));
        assertEquals(0, Phone.game("activeTeam"));
        assertEquals(corners + 1, LeagueScreen.scores[6]);
        assertEquals(0, ball()[0] >> 16);
        assertEquals(159, ball()[1] >> 16);
        assertTrue(play());
        out(0, 70, 157, 0, 2);
        assertTrue(within(3000, () -> state() == 15));
        assertEquals("GOAL KICK", caption(15));
        assertEquals(1, Phone.game("activeTeam"));
        assertEquals(48, ball()[0] >> 16);
        assertEquals(153, ball()[1] >> 16);
        assertTrue(play());
        assertEquals(corners + 1, LeagueScreen.scores[6]);
    }

    /** The user's player in the given slot slides into the CPU's man on the ball at (x, y). */
    static int[] tackle(int slot, int x, int y) {
        int[] cpu = give(1, 9, x, y, 4);
        return onGame(() -> {
            int[] me = player(0, slot);
            call("assignPlayerTarget", 0, slot, 12);
            call("setPosition", me, ball()[0], ball()[1] - (2 << 16));
            me[26] = 0;
            screenKey(Phone.STAR);
            return me;
        });
    }

    @Test
    public void c_aFailedTackleIsAFoulAndAFreeKickAndTwoCardsSendThePlayerOff() {
        int[] me = player(0, 5);
        for (int i = 0; i < 12 && me[34] < 2; i++) {
            assertTrue(play());
            int fouls = LeagueScreen.scores[8], cards = me[34];
            tackle(5, 48, 80);
            Phone.pause(100);
            Phone.screen().keyReleased(Phone.STAR);
            if (!Phone.waitFor(1500, () -> LeagueScreen.scores[8] == fouls + 1)) {
                continue;
            }
            int[] b = ball();
            assertTrue(Math.abs((b[0] >> 16) - 48) < 4 && Math.abs((b[1] >> 16) - 78) < 5);
            if (me[34] > cards) {
                assertEquals(me[34] == 1 ? 8 : 9, state());
                assertEquals(me[34] == 1 ? "BOOKED" : "SENT OFF", caption(state()));
                assertEquals(me[35], Phone.game("ballHeight"));
            }
            assertTrue(within(4000, () -> state() == 17));
            assertEquals("FREE KICK", caption(17));
            assertEquals(1, Phone.game("activeTeam"));
        }
        assertEquals(2, me[34]);
        assertEquals(1, me[33]);
        int x = me[0];
        assertTrue(within(3000, () -> me[0] < x - (5 << 16)));
        // The line-up on the pause menu shows him sent off.
        assertTrue(play());
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(22));
        assertEquals(2, ((byte[]) Phone.get(LeagueScreen.class, "flags"))[me[41]]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(20000, () -> Phone.game("screenState") == 5));
    }

    @Test
    public void d_aFoulInTheBoxIsAPenalty() {
        boolean penalty = false;
        for (int i = 0; i < 8 && !penalty; i++) {
            assertTrue(play());
            int fouls = LeagueScreen.scores[8];
            tackle(6, 48, 15);
            Phone.pause(100);
            Phone.screen().keyReleased(Phone.STAR);
            penalty = Phone.waitFor(1500, () -> LeagueScreen.scores[8] == fouls + 1)
                    && within(4000, () -> state() == 18);
        }
        assertTrue(penalty);
        assertEquals("PENALTY", caption(18));
        assertEquals(46, ball()[0] >> 16);
        assertEquals(17, ball()[1] >> 16);
        int shots = LeagueScreen.scores[3];
        assertTrue(within(8000, () -> state() != 18));
        assertEquals(shots + 1, LeagueScreen.scores[3]);
    }

    @Test
    public void e_theKeeperGoesForTheBallDivesCatchesAndRestartsPlay() {
        int[] keeper = player(0, 0);
        boolean moved = false, dived = false, caught = false;
        for (int i = 0; i < 10 && !(moved && dived && caught); i++) {
            assertTrue(play());
            loose(i % 2 == 0 ? 48 : 43, 40, 0, 0, -3, 0);
            int x = keeper[0], y = keeper[1];
            moved |= Phone.waitFor(1000, () -> keeper[0] != x || keeper[1] != y);
            dived |= Phone.waitFor(1000, () -> keeper[9] == 39);
            if (Phone.waitFor(1500, () -> state() == 13)) {
                caught = true;
                assertEquals(1, keeper[13]);
                // The user's keeper restarts play with a pass.
                assertTrue(play());
                assertTrue(within(1000, () -> keeper[13] == 0 && active(0) != keeper));
            }
        }
        assertTrue(moved);
        assertTrue(dived);
        assertTrue(caught);
    }

    static int iso(int[] at, int axis) {
        return axis == 0 ? (at[0] + at[1] >> 14) + 64 : (at[0] - at[1] >> 16) + 176;
    }

    @Test
    public void f_aGoalShowsTheScorerAndTheOtherTeamKicksOff() {
        assertTrue(play());
        int[] scorer = give(0, 8, 30, 140, 0);
        Phone.pause(300);
        int goals = LeagueScreen.scores[0];
        loose(48, 157, 0, 0, 2, 0);
        assertTrue(within(2000, () -> state() == 6));
        assertEquals(goals + 1, LeagueScreen.scores[0]);
        assertEquals("GOAL!", caption(6));
        assertEquals(scorer[35], Phone.game("ballHeight"));
        // The camera stays on the scorer, away from the ball in the net.
        Phone.pause(1200);
        int[] cam = { Phone.game("cameraX"), Phone.game("cameraY") };
        int toScorer = Math.abs(cam[0] - iso(scorer, 0)) + Math.abs(cam[1] - iso(scorer, 1));
        int toBall = Math.abs(cam[0] - iso(ball(), 0)) + Math.abs(cam[1] - iso(ball(), 1));
        assertTrue(toScorer + " " + toBall, toScorer < 40 && toScorer < toBall);
        // The scorer may run off to celebrate before he walks back for the kick-off.
        assertTrue(within(25000, () -> state() == 12));
        assertEquals(1, Phone.game("activeTeam"));
        assertTrue(within(2000, () -> active(1)[11] == 9));
    }

    @Test
    public void g_anOwnGoalCountsForTheOtherSide() {
        assertTrue(play());
        give(0, 4, 48, 6, 4);
        Phone.pause(100);
        int goals = LeagueScreen.scores[1];
        loose(48, 1, 0, 0, -2, 0);
        assertTrue(within(2000, () -> state() == 7));
        assertEquals("OWN GOAL", caption(7));
        assertEquals(goals + 1, LeagueScreen.scores[1]);
        assertTrue(within(25000, () -> state() == 12));
        assertEquals(0, Phone.game("activeTeam"));
    }
}
