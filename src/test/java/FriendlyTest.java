/*
 * Plays a friendly through to the end. It scores one goal and checks it in both teamState and
 * matchStats, then uses the fast-clock code to speed through half time (menu 22) and full time
 * (menu 21). The score must still be one, and fire must then return to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FriendlyTest {

    @Test
    public void aFriendlyPlaysFromKickOffToFullTimeWithAGoalCounted() {
        Phone.start();
        assertTrue(Phone.kickOff());
        assertTrue(Phone.shootIntoGoal());
        assertTrue(Phone.waitFor(20000, () -> GameScreen.teamState[0][8] + GameScreen.teamState[1][8] == 1));
        assertEquals(1, LeagueScreen.matchStats[0] + LeagueScreen.matchStats[1]);
        assertTrue(Phone.waitFor(20000, () -> Phone.game("gameState") == 12));
        Phone.enterCode(Phone.FAST_CLOCK);
        // Half time comes as the pause menu; resuming plays the second half from the other end.
        assertTrue(Phone.playUntilMenu(22));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.playUntilMenu(21));
        assertEquals(1, LeagueScreen.matchStats[0] + LeagueScreen.matchStats[1]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitForMenu(0));
    }
}
