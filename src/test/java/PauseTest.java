/*
 * Exercises a friendly's pause menu (record 22): resuming, substitutions, formation and tactics,
 * quitting, and two key codes. The tests run in name order on one started MIDlet; each kicks off
 * from the main menu and quits back to it through pause row 4, and the line-up test starts from
 * the main menu the lead-code test ends on. tap walks the cursor one row at a time before
 * selecting, and resume and quit wait for the match or the main menu to show again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a friendly; each test kicks off from the main menu and quits back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static int cursor() {
        return ((Number) Phone.get(LeagueScreen.class, "cursorRow")).intValue();
    }

    private static byte[] lineup() {
        // A copy, so a line-up read before a change keeps its values after it.
        return ((byte[]) Phone.get(LeagueScreen.class, "lineup")).clone();
    }

    private static void pauseMatch() {
        // The soft key is held for 200 ms, as in a match, rather than pressed.
        Phone.hold(Phone.LEFT_SOFT, 200);
        assertTrue(Phone.waitForMenu(22));
    }

    /** Moves the cursor to the row and selects it. */
    private static void tap(int row) {
        // Steps toward the row until the cursor lands exactly on it.
        while (cursor() != row) {
            Phone.press(cursor() < row ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    private static void resume() {
        tap(0);
        assertTrue(Phone.waitFor(20000, () -> Phone.game("screenState") == 5));
    }

    private static void quit() {
        pauseMatch();
        tap(4);
        assertTrue(Phone.waitForMenu(0));
    }

    @Test
    public void a_resumeGoesOnWithTheSameScoreClockAndPositions() {
        assertTrue(Phone.kickOff());
        assertTrue(Phone.shootIntoGoal());
        // Waits for open play with the clock running again after the goal's kick-off.
        assertTrue(Phone.waitFor(20000, () -> Phone.game("gameState") == 12 && Phone.game("elapsedBlocks") > 0));
        pauseMatch();
        int clock = Phone.game("elapsedBlocks");
        // players keeps a reference to the live arrays, while at copies each of the 22 players' x
        // and y now, team i / 11 and slot i % 11.
        int[][][] players = GameScreen.playerStates;
        int[] at = new int[44];
        for (int i = 0; i < 22; i++) {
            at[i * 2] = players[i / 11][i % 11][0];
            at[i * 2 + 1] = players[i / 11][i % 11][1];
        }
        resume();
        // Both score stores, teamState[][8] and matchStats, still show the single goal.
        assertEquals(1, GameScreen.teamState[0][8] + GameScreen.teamState[1][8]);
        assertEquals(1, LeagueScreen.matchStats[0] + LeagueScreen.matchStats[1]);
        int now = Phone.game("elapsedBlocks");
        // The clock may have gone on by one block at most.
        assertTrue(now == clock || now == clock + 1);
        for (int i = 0; i < 44; i++) {
            // A frame or two may have run since: at most a few pixels.
            assertTrue(Math.abs(at[i] - players[i / 22][i / 2 % 11][i & 1]) < 3 << 16);
        }
        quit();
    }

    @Test
    public void b_substitutionsTakeThreeBenchPlayersOnceEachAndNotTheSentOff() {
        assertTrue(Phone.kickOff());
        // A red card for field position 6.
        GameScreen.playerStates[0][6][34] = 2;
        pauseMatch();
        tap(1);
        // Row 1 opens the substitutions screen, record 18.
        assertTrue(Phone.waitForMenu(18));
        byte[] before = lineup();
        tap(7);
        tap(8); // two field players change places, using no change
        // Selecting two field rows swaps their line-up entries.
        assertArrayEquals(new byte[] { before[8], before[7] }, new byte[] { lineup()[7], lineup()[8] });
        before = lineup();
        // A bench row with the sent-off row 6 leaves the line-up as it was.
        tap(14);
        tap(6); // sent off: stays
        assertArrayEquals(before, lineup());
        tap(1);
        tap(11);
        tap(2);
        tap(2); // the player who came off, from bench slot 14, can't come back
        tap(14);
        tap(2);
        tap(12);
        tap(3);
        tap(13); // a fourth change is refused
        tap(4);
        // Indices are line-up slots: entries 14, 11 and 12 are on in field slots 1 to 3, the men
        // they replaced sit in bench slots 14, 11 and 12, and slot 4 and bench slot 13 keep their
        // entries after the refused fourth change.
        byte[] after = lineup();
        assertArrayEquals(new byte[] { 14, 11, 12, 4, 13, 1, 2, 3 }, new byte[] { after[1], after[2],
            after[3], after[4], after[13], after[14], after[11], after[12] });
        // Right soft goes back to the pause menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForMenu(22));
        resume();
        for (int i = 0; i < 11; i++) {
            // Each field slot's player carries its line-up entry in field 41.
            assertEquals(after[i], GameScreen.playerStates[0][i][41]);
        }
        // The sent-off player stays flagged off.
        assertEquals(1, GameScreen.playerStates[0][6][33]);
        quit();
    }

    @Test
    public void c_aFormationChosenInThePauseReachesTheMatch() {
        assertTrue(Phone.kickOff());
        // teamState[0][1] holds team 0's formation and [2] its tactics.
        int formation = GameScreen.teamState[0][1];
        pauseMatch();
        tap(2);
        assertTrue(Phone.waitForMenu(19));
        // RIGHT on record 19 moves the formation one step, and RIGHT on record 20 moves the
        // tactics one step below.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForMenu(22));
        int tactics = GameScreen.teamState[0][2];
        tap(3);
        assertTrue(Phone.waitForMenu(20));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForMenu(22));
        resume();
        assertEquals(formation + 1, GameScreen.teamState[0][1]);
        assertEquals(tactics + 1, GameScreen.teamState[0][2]);
        quit();
    }

    @Test
    public void d_quitGoesToTheMainMenuAndTheNextMatchStartsAfresh() {
        assertTrue(Phone.kickOff());
        assertTrue(Phone.shootIntoGoal());
        assertTrue(Phone.waitFor(20000, () -> GameScreen.teamState[0][8] + GameScreen.teamState[1][8] == 1));
        quit();
        assertTrue(Phone.kickOff());
        // After a quit the next match starts with no goals in either store and the clock at 0.
        assertEquals(0, GameScreen.teamState[0][8] + GameScreen.teamState[1][8]);
        assertEquals(0, LeagueScreen.matchStats[0] + LeagueScreen.matchStats[1]);
        assertEquals(0, Phone.game("elapsedBlocks"));
        quit();
    }

    @Test
    public void e_theLeadCodeGivesAOneGoalLeadAndEndsTheMatch() {
        assertTrue(Phone.kickOff());
        pauseMatch();
        // Six keys on the pause menu enter the lead code; lastSound 3 confirms it, and
        // matchStats[0] already shows a goal for team 0.
        for (int key : new int[] { Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.UP }) {
            Phone.press(key);
        }
        assertEquals(3, Phone.game("lastSound"));
        assertEquals(1, LeagueScreen.matchStats[0]);
        resume();
        assertEquals(1, GameScreen.teamState[0][8] - GameScreen.teamState[1][8]);
        // Half time, then full time: the clock runs fast. A restart waits for the pass key.
        for (int menu : new int[] { 22, 21 }) {
            // Record 22 shows at half time and record 21 at full time, and fire moves on from
            // each.
            assertTrue(Phone.playUntilMenu(menu));
            assertEquals(1, LeagueScreen.matchStats[0] - LeagueScreen.matchStats[1]);
            Phone.press(Phone.FIRE);
        }
        assertTrue(Phone.waitForMenu(0));
    }

    @Test
    public void f_thePreMatchLineUpScrollsAndItsSwapReachesTheMatch() {
        assertTrue(Phone.waitForMenu(0));
        // Play, the friendly, row 2 of the team pick, reaching the pre-match menu (record 8).
        for (int key : new int[] { Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE }) {
            Phone.press(key);
        }
        tap(1);
        // Row 1 opens the line-up, record 17.
        assertTrue(Phone.waitForMenu(17));
        Phone.press(Phone.RIGHT);
        // RIGHT scrolls the line-up sideways, setting scrollX to 64.
        assertEquals(64, Phone.get(LeagueScreen.class, "scrollX"));
        tap(0);
        // Swapping rows 0 and 12 puts entry 12 in slot 0.
        tap(12);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitForMenu(8));
        // Back on record 8, row 0 starts the match.
        tap(0);
        assertTrue(Phone.waitFor(30000, () -> Phone.game("screenState") == 5 && Phone.game("gameState") == 12));
        // The swap reaches the match: the slot 0 player carries entry 12.
        assertEquals(12, GameScreen.playerStates[0][0][41]);
        quit();
    }

    @Test
    public void g_theSlowCodeKeepsTheOpponentsSlowAfterResuming() {
        assertTrue(Phone.kickOff());
        pauseMatch();
        // The slow code is entered on the pause menu the same way, confirmed by lastSound 3.
        for (int key : new int[] { Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.DOWN, Phone.UP }) {
            Phone.press(key);
        }
        assertEquals(3, Phone.game("lastSound"));
        resume();
        for (int i = 0; i < 11; i++) {
            // Field 38 reads 1 for all eleven of team 1's players after resuming.
            assertEquals(1, GameScreen.playerStates[1][i][38]);
        }
        quit();
    }
}
