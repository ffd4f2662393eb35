import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShootoutTest {

    @BeforeClass
    public static void start() {
        // Started once for the class: all tests share one running game and expect it back on the
        // main menu (menu 0).
        Phone.start();
    }

    /** From the main menu: play, shoot-out, one or two players, start; true once the first kick waits. */
    private static boolean startShootOut(int players) {
        assertTrue(Phone.waitForMenu(0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        if (players == 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Menu 12 for one player, 13 for two.
        assertEquals(11 + players, Phone.menu());
        assertEquals(players, Phone.game("humanPlayers"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Gives false on timeout rather than failing; callers assert it.
        return Phone.waitFor(30000, () -> Phone.game("screenState") == 8 && Phone.game("gameState") == 19);
    }

    private static byte[] strip() {
        return (byte[]) Phone.get(GameScreen.class, "digitValues");
    }

    private static int[] taker() {
        return ((int[][]) Phone.get(GameScreen.class, "activeEntities"))[Phone.game("activeTeam")];
    }

    /** Waits for the next kick and takes it: a user's with a held *, the CPU's by itself. */
    private static int strike(boolean user) {
        assertTrue(Phone.waitFor(20000, () -> Phone.game("gameState") == 19));
        if (user) {
            assertTrue(Phone.waitFor(5000, () -> taker()[9] == 32));
            Phone.hold(Phone.STAR, 400);
        }
        assertTrue(Phone.waitFor(10000, () -> Phone.game("gameState") == 20));
        return Phone.game("displayCount");
    }

    /**
     * Takes the next kick; once the ball is struck it is sent over the goal line, inside the posts
     * (1) or wide (0). Returns the kick's mark on the score strip.
     */
    private static int kick(boolean user, int goal) {
        int count = strike(user);
        int[] ball = (int[]) Phone.get(GameScreen.class, "ballState");
        // Overwrites the ball right after the strike so neither aim nor keeper decides: x 44 is
        // inside the posts, 20 wide, y 158 the goal line; values sit 16 bits up, 44 as 2883584.
        ball[0] = (goal == 1 ? 44 : 20) << 16;
        ball[1] = 158 << 16;
        ball[2] = ball[3] = ball[5] = 0;
        ball[4] = 4 << 16;
        return mark(count);
    }

    private static int mark(int count) {
        // Kicks 1 to 10 fill slots 0 to 9; later ones alternate 8 and 9, since - binds before &:
        // count 11 gives 8, 12 gives 9.
        int slot = count <= 10 ? count - 1 : 8 + (count - 1 & 1);
        // -1 marks an empty slot.
        assertTrue(Phone.waitFor(10000, () -> strip()[slot] != -1));
        return strip()[slot];
    }

    private static int[] tally() {
        // Element 8 of each team's row is its score.
        return new int[] { GameScreen.teamState[0][8], GameScreen.teamState[1][8] };
    }

    @Test
    public void onePlayerAimsAndKicksAndTheShootOutEndsOnceItCannotBeCaught() {
        assertTrue(startShootOut(1));
        // The arrow turns left and rises; the keeper dives at the user's kick.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.game("penaltyAimSide"));
        assertEquals(1, Phone.game("penaltyAimHeight"));
        int[] keeper = GameScreen.playerStates[1][0];
        strike(true);
        assertTrue(Phone.waitFor(3000, () -> keeper[9] == 39));
        // The dive's height counter steps down from 255 by the reaction time the dive set.
        int rate = Phone.game("keeperDiveStep");
        assertTrue(Phone.waitFor(1000, () -> keeper[8] < 255));
        assertEquals(0, (255 - keeper[8]) % rate);
        assertTrue(Phone.game("jumpHeight") > 0);
        int first = mark(1);
        assertEquals(first, tally()[0]);
        // Then every kick of the user's scores and every kick of the CPU's misses: 3 to 0 with
        // two CPU kicks left ends it after six kicks, or seven if the first was missed.
        int total = first == 1 ? 6 : 7;
        for (int n = 2; n <= total; n++) {
            // Odd kicks are the user's and score, even ones the CPU's and miss, so each mark is n
            // & 1.
            assertEquals(n & 1, kick((n & 1) == 1, n & 1));
        }
        assertTrue(Phone.waitForMenu(28));
        assertEquals(total, Phone.game("displayCount"));
        assertArrayEquals(new int[] { 3, 0 }, tally());
        // Slot 6 holds kick 7 only if the first was missed.
        assertArrayEquals(new byte[] { (byte) first, 0, 1, 0, 1, 0, (byte) (first == 1 ? -1 : 1), -1, -1, -1 }, strip());
        assertEquals(3, LeagueScreen.matchStats[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForMenu(0));
    }

    @Test
    public void levelAfterFiveKicksEachGoesToSuddenDeath() {
        assertTrue(startShootOut(1));
        for (int n = 1; n <= 10; n++) {
            assertEquals(1, kick((n & 1) == 1, 1));
        }
        assertTrue(Phone.waitFor(4000, () -> Phone.game("gameState") == 19));
        assertArrayEquals(new int[] { 5, 5 }, tally());
        // The strip keeps the latest rounds: each new pair shifts it left by one pair.
        assertEquals(1, kick(true, 1));
        // Kick 11 dropped round 1: slots 0 to 7 hold rounds 2 to 5, slot 8 the new kick, slot 9
        // awaits the CPU's.
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, -1 }, strip());
        assertEquals(0, kick(false, 0));
        assertTrue(Phone.waitForMenu(28));
        assertEquals(12, Phone.game("displayCount"));
        assertArrayEquals(new int[] { 6, 5 }, tally());
        assertArrayEquals(new int[] { 6, 5 }, new int[] { LeagueScreen.matchStats[0], LeagueScreen.matchStats[1] });
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitForMenu(0));
    }

    @Test
    public void theSecondPlayerTakesTeamOnesKicksAndTheFriendlyAfterIsAMatchAgain() {
        assertTrue(startShootOut(2));
        kick(true, 0);
        // No CPU kick: the second player aims with the same keys and kicks with *.
        assertTrue(Phone.waitFor(20000, () -> Phone.game("gameState") == 19));
        assertEquals(1, Phone.game("activeTeam"));
        // A CPU kick would have been taken by now; state 19 shows the kick waits for the second
        // player.
        Phone.pause(2500);
        assertEquals(19, Phone.game("gameState"));
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.game("penaltyAimSide"));
        assertEquals(1, kick(true, 1));
        assertArrayEquals(new int[] { 0, 1 }, tally());
        // The pause menu resumes, then quits to the main menu.
        assertTrue(Phone.waitFor(20000, () -> Phone.game("gameState") == 19));
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(24));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(20000, () -> Phone.game("screenState") == 8 && Phone.game("gameState") == 19));
        // Resuming keeps the count and the strip from before the pause.
        assertEquals(3, Phone.game("displayCount"));
        assertArrayEquals(new byte[] { 0, 1, -1, -1, -1, -1, -1, -1, -1, -1 }, strip());
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(24));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForMenu(0));
        // A goal in the next friendly is a goal in a match, not a shoot-out kick.
        assertTrue(Phone.kickOff());
        assertTrue(Phone.shootIntoGoal());
        assertTrue(Phone.waitFor(5000, () -> GameScreen.teamState[0][8] + GameScreen.teamState[1][8] == 1));
        assertNotEquals(11, Phone.game("gameState"));
        assertEquals(false, Phone.get(GameScreen.class, "altView"));
    }
}
