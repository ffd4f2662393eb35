import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CupTest {

    @Before
    public void start() {
        Phone.start();
        // Every test begins at menu 0.
        assertTrue(Phone.waitForMenu(0));
    }

    /** Ends this run as a fresh process would: the thread stops and the pause codes are off. */
    @After
    public void stop() {
        Phone.screen().stopThread();
        Phone.pause(200);
        // cheatsEnabled is static, so a code entered in one test would otherwise stay on into the
        // next.
        Arrays.fill(GameScreen.cheatsEnabled, false);
    }

    private static int league(String name) {
        return ((Number) Phone.get(LeagueScreen.class, name)).intValue();
    }

    private static byte[] header() {
        return (byte[]) Phone.get(LeagueScreen.class, "saveHeader");
    }

    /** Play, Cup, the team that many steps right of the first, Start cup; the hub shows. */
    private static void startCup(int team) {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.menu());
        // Each RIGHT press moves the choice one team on, so the team index equals the number of
        // presses.
        for (int i = 0; i < team; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.menu());
    }

    /** From the hub or the next match screen: Play; true once the ball is in play. */
    private static boolean kickOff() {
        if (Phone.menu() == 6) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(7, Phone.menu());
        Phone.press(Phone.FIRE);
        // screenState 5 with gameState 12 is what counts as the ball in play; 30 s covers the
        // run-up to kick-off.
        return Phone.waitFor(30000, () -> Phone.game("screenState") == 5 && Phone.game("gameState") == 12);
    }

    /** Plays on until the menu shows: resumes at the breaks, takes restarts and the user's penalties. */
    private static boolean playTo(int menu, int[] breaks) {
        // A 60 s cap makes a stuck match fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 60000;
        while (Phone.menu() != menu) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Menu 22 comes at each break, so it is counted and FIRE resumes play.
            if (Phone.menu() == 22) {
                breaks[0]++;
                Phone.press(Phone.FIRE);
            } else if (Phone.game("screenState") == 5 && Phone.game("gameState") == 19 && Phone.game("activeTeam") == 0) {
                // gameState 19 with team 0 active is the user's penalty, taken by holding STAR.
                Phone.hold(Phone.STAR, 400);
                // The user's kick always goes in.
                Phone.waitFor(3000, () -> Phone.game("gameState") == 20);
                goalFor(0);
            } else if (Phone.game("screenState") == 5 && Phone.game("gameState") != 12) {
                // Any other state outside open play is a restart, which FIRE takes.
                Phone.hold(Phone.FIRE, 100);
            }
            Phone.pause(50);
        }
        return true;
    }

    /** Sends the ball over the goal line that the side attacks, between the posts. */
    private static void goalFor(int side) {
        int[] ball = (int[]) Phone.get(GameScreen.class, "ballState");
        // A ball out over y 0 is a goal for the side that teamState[0][6] names.
        boolean top = GameScreen.teamState[0][6] == side;
        // Positions are 16.16 fixed point: x 48 lies between the posts, y 1 or 159 sits next to
        // the line, and a y speed of 4 units carries the ball over it.
        ball[0] = 48 << 16;
        ball[1] = (top ? 1 : 159) << 16;
        ball[2] = 0;
        ball[3] = 0;
        ball[4] = (top ? -4 : 4) << 16;
        ball[5] = 0;
    }

    /** A match won by the pause-menu code for a one-goal lead, played on to the statistics. */
    private static void winMatch() {
        assertTrue(kickOff());
        // Enters the pause-menu code that wins the match with a one-goal lead.
        Phone.enterCode(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.UP);
        int[] breaks = { 0 };
        assertTrue(playTo(21, breaks));
        // Half time only: a match won in normal time has one break.
        assertEquals(1, breaks[0]);
        // The user's team, stats slot 0, leads by exactly one.
        assertEquals(LeagueScreen.matchStats[1] + 1, LeagueScreen.matchStats[0]);
    }

    /**
     * Header bytes from `from` hold the round's teams in pairs, and roundResults holds four bytes
     * a pair: home, home goals, away, away goals. Winners go from winnersAt, so round one reads
     * 20..35 and writes 36..43, and round two reads 36..43 and writes 44..47.
     */
    private static void assertPairsFromDraw(int from, int count, int winnersAt) {
        byte[] roundResults = (byte[]) Phone.get(LeagueScreen.class, "roundResults");
        byte[] header = header();
        assertEquals(count, league("pairCount"));
        for (int pair = 0; pair < count; pair++) {
            assertEquals(header[from + pair * 2], roundResults[pair * 4]);
            assertEquals(header[from + pair * 2 + 1], roundResults[pair * 4 + 2]);
            // A cup match never ends level.
            assertNotEquals(roundResults[pair * 4 + 1], roundResults[pair * 4 + 3]);
            int winner = roundResults[pair * 4 + 1] > roundResults[pair * 4 + 3] ? 0 : 2;
            assertEquals(roundResults[pair * 4 + winner], header[winnersAt + pair]);
        }
    }

    @Test
    public void theSixteenTeamsAreDrawnIntoPairsAndTheFirstMatchShown() {
        startCup(3);
        assertEquals(3, league("selectedTeam"));
        // Header bytes 20..35 are the draw; once sorted they must be exactly 0..15, each team
        // once.
        byte[] draw = Arrays.copyOfRange(header(), 20, 36);
        byte[] sorted = draw.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, sorted);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.menu());
        // The round's name and the pair as drawn, the user's team home or away.
        assertEquals(0, league("rank"));
        int pair = 0;
        for (int i = 0; i < 16; i++) {
            if (draw[i] == 3) {
                // Clearing the low bit gives the pair's first slot, so index 7 yields 6.
                pair = i & ~1;
            }
        }
        assertEquals(draw[pair], league("homeTeam"));
        assertEquals(draw[pair + 1], league("awayTeam"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(16, Phone.menu());
        // This screen is wider than the display, and RIGHT scrolls it.
        assertTrue(league("maxScroll") > 0);
        Phone.press(Phone.RIGHT);
        assertTrue(league("scrollX") > 0);
    }

    @Test
    public void aRoundWonShowsTheOtherResultsAndReachesTheNextRound() {
        startCup(0);
        winMatch();
        Phone.press(Phone.FIRE);
        assertEquals(29, Phone.menu());
        assertPairsFromDraw(20, 8, 36);
        assertEquals(1, league("stage"));
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.menu());
        assertEquals(1, league("rank"));
        // The second match is played from its first half too.
        winMatch();
        Phone.press(Phone.FIRE);
        assertPairsFromDraw(36, 4, 44);
        Phone.press(Phone.FIRE);
        assertEquals(2, league("rank"));
    }

    @Test
    public void aDrawnMatchGoesToExtraTimeAndAShootOut() {
        startCup(5);
        assertTrue(kickOff());
        Phone.enterCode(Phone.FAST_CLOCK);
        int[] breaks = { 0 };
        assertTrue(playTo(21, breaks));
        // Half time, the start of extra time and its half time.
        assertEquals(3, breaks[0]);
        assertEquals(1, Phone.game("extraTimeStage"));
        assertTrue((Boolean) Phone.get(GameScreen.class, "altView"));
        // playTo scores every user penalty, so team 0 comes out ahead.
        assertTrue(LeagueScreen.matchStats[0] > LeagueScreen.matchStats[1]);
        Phone.press(Phone.FIRE);
        assertPairsFromDraw(20, 8, 36);
    }

    @Test
    public void aTeamKnockedOutSeesTheRestSimulatedAndItsPlacing() {
        startCup(7);
        assertTrue(kickOff());
        int[] ball = (int[]) Phone.get(GameScreen.class, "ballState");
        // Waits for open play with the ball held by no one and outCheckArmed set, so the moved
        // ball is judged as it crosses the line.
        assertTrue(Phone.waitFor(10000, () -> Phone.game("gameState") == 12 && ball[11] == 0 && Phone.game("outCheckArmed") == 1));
        goalFor(1);
        // teamState[1][8] is the CPU's goal count.
        assertTrue(Phone.waitFor(20000, () -> GameScreen.teamState[1][8] == 1));
        assertTrue(Phone.waitFor(30000, () -> Phone.game("gameState") == 12));
        Phone.enterCode(Phone.FAST_CLOCK);
        assertTrue(playTo(21, new int[1]));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Cup over: every later round simulated, the placings filled, the team not among them.
        assertEquals(9, Phone.menu());
        assertEquals(4, league("stage"));
        byte[] header = header();
        // Bytes 44..47 each name one team of the matching pair in 36..43.
        for (int pair = 0; pair < 4; pair++) {
            assertTrue(Arrays.asList(header[36 + pair * 2], header[37 + pair * 2]).contains(header[44 + pair]));
        }
        // Bytes 48..55 are two lists of four placings holding the same teams; binarySearch depends
        // on the sort just made.
        byte[] placed = Arrays.copyOfRange(header, 48, 56);
        Arrays.sort(placed, 0, 4);
        Arrays.sort(placed, 4, 8);
        assertArrayEquals(Arrays.copyOfRange(placed, 0, 4), Arrays.copyOfRange(placed, 4, 8));
        assertTrue(Arrays.binarySearch(placed, 0, 4, (byte) 7) < 0);
        // End cup frees the choice for a new one.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.menu());
        // selectedTeam -1 means no cup is chosen.
        assertEquals(-1, league("selectedTeam"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.menu());
    }

    @Test
    public void aCupIsResumedAfterANewStart() {
        startCup(2);
        winMatch();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.menu());
        int home = league("homeTeam"), away = league("awayTeam");
        // A copy is taken now to compare against after the restart.
        byte[] saved = header().clone();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        // UP then FIRE on menu 0 exits and saves, as ExitTest shows; the thread ending marks the
        // save as done.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.get(GameScreen.class, "gameThread") == null));
        Phone.restart();
        assertTrue(Phone.waitForMenu(0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Play, Cup now goes straight to the hub (6), not to the team choice (11), because the
        // saved cup is resumed.
        assertEquals(6, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(7, Phone.menu());
        assertEquals(1, league("rank"));
        assertEquals(home, league("homeTeam"));
        assertEquals(away, league("awayTeam"));
        assertArrayEquals(saved, header());
    }

    @Test
    public void backFromTheTeamChoiceStartsNoCup() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.menu());
        assertEquals(-1, league("selectedTeam"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.menu());
        // The RIGHT press was not kept, and the first value is back at 0.
        assertEquals(0, ((int[]) Phone.get(LeagueScreen.class, "menuValues"))[0]);
    }
}
