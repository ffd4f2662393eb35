/*
 * Drives a running friendly through throw-ins, corners, goal kicks, fouls, cards, a penalty,
 * keeper play and goals. Each test places the ball and players directly and then waits for the
 * game's match state and caption to follow. Kick-off happens once for the class, and the tests run
 * in name order because the match carries over from one test to the next, as the camera's position
 * does into the goal test. The helpers out and foul set up an incident, expect checks the restart
 * it leads to, and play takes the user's restarts until open play (state 12) returns.
 */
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
        // kickOff returns true only once the game reaches open play, so the first test starts in a
        // live match.
        assertTrue(Phone.kickOff());
    }

    /** The caption drawn in a match state, as drawButton picks it. */
    static String caption(int state) {
        // States 14 and up index the caption table from 0, and lower states from state - 1: THROW
        // IN at 14 reads entry 0, FREE KICK at 17 reads entry 3, and GOAL! at 6 reads entry 5.
        byte[] label = ((byte[][]) Phone.get(LeagueScreen.class, "eventCaptions"))[state >= 14 ? state - 14 : state - 1];
        // Each entry is length-prefixed: byte 0 holds the caption's length and the text starts at
        // byte 1.
        return new String(label, 1, label[0]);
    }

    /**
     * Waits up to four seconds for the state, then checks its caption and that the restart belongs
     * to the given team.
     */
    static void expect(int state, String caption, int team) {
        assertTrue(within(4000, () -> state() == state));
        assertEquals(caption, caption(state));
        assertEquals(team, Phone.game("activeTeam"));
    }

    /** The team on the ball at (x, y) lets it run loose with the given speed. */
    static void out(int team, int x, int y, int vx, int vy) {
        give(team, 5, x, y, 0);
        // The pause leaves the ball with that team for a moment, so that team is the one it goes
        // out off, which decides the throw-in side and corner against goal kick.
        Phone.pause(100);
        loose(x, y, 0, vx, vy);
    }

    /** Takes the restarts that wait for the user's pass key, until open play. */
    static boolean play() {
        // Each round waits half a second for open play and otherwise holds fire for 100 ms, so a
        // restart the user takes gets played and one the CPU takes is waited out; 40 rounds give
        // about 24 seconds at most.
        for (int i = 0; i < 40 && !within(500, () -> state() == 12); i++) {
            Phone.hold(Phone.FIRE, 100);
        }
        // False when open play did not come back in time.
        return state() == 12;
    }

    @Test
    public void a_aBallOverTheTouchLineIsThrownInByTheOtherTeamWhereItWentOut() {
        // Team 0 holds the ball at x 2 and it rolls left over the touch line, so team 1 throws in.
        out(0, 2, 60, -2, 0);
        expect(14, "THROW IN", 1);
        // Positions are fixed point with 16 fractional bits, so >> 16 gives whole units; the throw
        // is taken at or beyond x 0, within 3 of y 60.
        assertTrue(ball()[0] >> 16 <= 0 && Math.abs((ball()[1] >> 16) - 60) < 3);
        assertTrue(play());
        // The mirror case on the far touch line gives the throw to team 0, taken at x 95 or
        // beyond.
        out(1, 94, 60, 2, 0);
        expect(14, "THROW IN", 0);
        assertTrue(ball()[0] >> 16 >= 95);
        assertTrue(play());
    }

    @Test
    public void b_overTheGoalLineOffADefenderIsACornerAndOffAnAttackerAGoalKick() {
        // matchStats[6] must go up by one for the corner and stay there for the goal kick.
        int corners = LeagueScreen.matchStats[6];
        // Team 1 defends the goal line at y 160, so the ball going over it off team 1 gives team 0
        // a corner.
        out(1, 20, 157, 0, 2);
        expect(16, "CORNER", 0);
        assertEquals(corners + 1, LeagueScreen.matchStats[6]);
        assertEquals(0, ball()[0] >> 16);
        assertEquals(159, ball()[1] >> 16);
        assertTrue(play());
        // Off team 0, the attacking side, the same line gives team 1 a goal kick from (48, 153).
        out(0, 70, 157, 0, 2);
        expect(15, "GOAL KICK", 1);
        assertEquals(48, ball()[0] >> 16);
        assertEquals(153, ball()[1] >> 16);
        assertEquals(corners + 1, LeagueScreen.matchStats[6]);
    }

    /** The user's player in the given slot slides in on the CPU's man on the ball at (x, y). */
    static boolean foul(int slot, int x, int y) {
        // Starts from open play so the foul count read next is the one before the tackle.
        assertTrue(play());
        int fouls = LeagueScreen.matchStats[8];
        give(1, 9, x, y, 4);
        onGame(() -> {
            call("switchControlledPlayer", 0, slot, 12);
            // 2 << 16 is two units, so the user's tackler starts just short of the ball in y.
            call("setPosition", player(0, slot), ball()[0], ball()[1] - (2 << 16));
            player(0, slot)[26] = 0;
            press(Phone.STAR);
            return null;
        });
        Phone.pause(100);
        release(Phone.STAR);
        // False when no foul is counted within 1.5 seconds; callers try again.
        return within(1500, () -> LeagueScreen.matchStats[8] == fouls + 1);
    }

    @Test
    public void c_aFoulGivesAFreeKickAndTwoCardsSendThePlayerOff() {
        // me is the player's live state array: field 34 counts his cards, 35 is the name index the
        // caption uses, and 33 reads 1 once he is off.
        int[] me = player(0, 5);
        // Up to 12 tackles, stopping once he has a second card.
        for (int i = 0; i < 12 && me[34] < 2; i++) {
            int cards = me[34];
            if (foul(5, 48, 80)) {
                // The free kick is taken near the foul, within 4 of x 48 and within 5 of y 78.
                assertTrue(Math.abs((ball()[0] >> 16) - 48) < 4 && Math.abs((ball()[1] >> 16) - 78) < 5);
                if (me[34] > cards) {
                    // A first card shows BOOKED (state 8), a second SENT OFF (state 9); both name
                    // the carded player, and the free kick follows either way.
                    expect(me[34] == 1 ? 8 : 9, me[34] == 1 ? "BOOKED" : "SENT OFF", 1);
                    assertEquals(me[35], Phone.game("captionNameIndex"));
                }
                expect(17, "FREE KICK", 1);
            }
        }
        assertEquals(1, me[33]);
        int x = me[0];
        // Once he is sent off his x must fall by more than 5 units within three seconds.
        assertTrue(within(3000, () -> me[0] < x - (5 << 16)));
        // The line-up on the pause menu shows him sent off.
        assertTrue(play());
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(22));
        // playerCards is indexed by the player's field 41, his line-up entry; 2 there marks the
        // red card.
        assertEquals(2, ((byte[]) Phone.get(LeagueScreen.class, "playerCards"))[me[41]]);
        // Fire on the pause menu resumes; screenState 5 is the match screen.
        Phone.press(Phone.FIRE);
        assertTrue(within(20000, () -> Phone.game("screenState") == 5));
    }

    @Test
    public void d_aFoulInTheBoxIsAPenalty() {
        boolean penalty = false;
        for (int i = 0; i < 8 && !penalty; i++) {
            // A foul at y 15 lies in the box in front of team 0's own goal near y 0, so team 1
            // gets the penalty; the loop retries until a foul lands and state 18 follows.
            penalty = foul(6, 48, 15) && within(4000, () -> state() == 18);
        }
        assertTrue(penalty);
        expect(18, "PENALTY", 1);
        assertEquals(46, ball()[0] >> 16);
        assertEquals(17, ball()[1] >> 16);
        int shots = LeagueScreen.matchStats[3];
        // The CPU takes the penalty on its own, and leaving state 18 must count one more shot in
        // matchStats[3].
        assertTrue(within(8000, () -> state() != 18));
        assertEquals(shots + 1, LeagueScreen.matchStats[3]);
    }

    @Test
    public void e_theKeeperGoesForTheBallDivesCatchesAndRestartsPlay() {
        int[] keeper = player(0, 0);
        boolean moved = false, dived = false, caught = false;
        for (int i = 0; i < 10 && !(moved && dived && caught); i++) {
            assertTrue(play());
            // The ball rolls at -3 toward team 0's goal from x 48 or x 43 in turn, so over several
            // tries the keeper both moves and dives.
            loose(i % 2 == 0 ? 48 : 43, 40, 0, 0, -3);
            int x = keeper[0], y = keeper[1];
            moved |= within(1000, () -> keeper[0] != x || keeper[1] != y);
            // Field 9 reads 39 while he dives.
            dived |= within(1000, () -> keeper[9] == 39);
            // State 13 follows a catch, and field 13 at 1 shows the keeper holds the ball.
            if (within(1500, () -> state() == 13)) {
                caught = true;
                assertEquals(1, keeper[13]);
                // The user's keeper passes the ball out.
                assertTrue(play());
                // Once the keeper has passed, field 13 is back to 0 and team 0's active player is
                // someone else.
                assertTrue(within(1000, () -> keeper[13] == 0 && active(0) != keeper));
            }
        }
        assertTrue(moved && dived && caught);
    }

    static int[] camera() {
        return new int[] { Phone.game("cameraX"), Phone.game("cameraY") };
    }

    static int distance(int[] camera, int[] at) {
        // Turns a 16.16 world position into screen terms to match cameraX and cameraY and sums the
        // two gaps; a player at (30, 140) maps to x (170 << 16 >> 14) + 64 = 744 and y -110 + 176
        // = 66.
        return Math.abs(camera[0] - ((at[0] + at[1] >> 14) + 64)) + Math.abs(camera[1] - ((at[0] - at[1] >> 16) + 176));
    }

    @Test
    public void f_aGoalShowsTheScorerAndTheOtherTeamKicksOff() {
        assertTrue(play());
        int[] scorer = give(0, 8, 30, 140, 0);
        // The camera eases 8 pixels a frame from where the last test left it.
        assertTrue(within(8000, () -> distance(camera(), scorer) < 100));
        int goals = LeagueScreen.matchStats[0];
        // The ball rolls over the line at y 160 between the posts with team 0's scorer last on it;
        // team 1 restarts.
        loose(48, 157, 0, 0, 2);
        expect(6, "GOAL!", 1);
        assertEquals(goals + 1, LeagueScreen.matchStats[0]);
        // The goal caption names the scorer.
        assertEquals(scorer[35], Phone.game("captionNameIndex"));
        // The camera stays on the scorer, away from the ball in the net.
        Phone.pause(1200);
        int[] camera = camera();
        // After 1.2 seconds the camera must be within 40 of the scorer and nearer to him than to
        // the ball.
        assertTrue(distance(camera, scorer) < 40 && distance(camera, scorer) < distance(camera, ball()));
        // The scorer may run off to celebrate before he walks back for the kick-off.
        assertTrue(within(25000, () -> state() == 12));
        // Team 1 kicks off, seen as its active player's field 11 reaching 9.
        assertTrue(within(2000, () -> active(1)[11] == 9));
    }

    @Test
    public void g_anOwnGoalCountsForTheOtherSide() {
        assertTrue(play());
        // Team 0's slot-4 player holds the ball at (48, 6), just in front of its own goal line at
        // y 0.
        give(0, 4, 48, 6, 4);
        Phone.pause(100);
        int goals = LeagueScreen.matchStats[1];
        // The ball rolls over y 0, so matchStats[1], team 1's goals, goes up and team 0, the side
        // that conceded, kicks off.
        loose(48, 1, 0, 0, -2);
        expect(7, "OWN GOAL", 0);
        assertEquals(goals + 1, LeagueScreen.matchStats[1]);
        assertTrue(within(25000, () -> state() == 12));
        assertEquals(0, Phone.game("activeTeam"));
    }
}
