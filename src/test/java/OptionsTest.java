/*
 * Changes the sound and difficulty options, leaves the options menu, exits, and starts the MIDlet
 * again over the same file-backed record store to see the saved values read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    static int[] values() {
        return (int[]) Phone.get(LeagueScreen.class, "menuValues");
    }

    @Test
    public void optionsAreSavedOnLeavingAndReadBackAtTheNextStart() {
        // start deletes the stored records first, so the options begin from their defaults.
        Phone.start();
        assertTrue(Phone.waitForMenu(0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.menu());
        // On the options screen (record 2) row 0 is sound: LEFT turns it off with no sound played,
        // RIGHT turns it on.
        Phone.press(Phone.LEFT);
        assertEquals(0, values()[0]);
        assertEquals(0, Phone.game("lastSound"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, values()[0]);
        // Turning the sound on plays a sound.
        assertEquals(2, Phone.game("lastSound"));
        // Sound goes off again, the next row rises twice to 2, and the row after that goes down
        // once to 0.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        assertEquals(0, LeagueScreen.soundOption);
        assertEquals(2, LeagueScreen.difficulty);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // gameThread is null once the MIDlet has exited after the main menu's exit row.
        assertTrue(Phone.waitFor(5000, () -> Phone.get(GameScreen.class, "gameThread") == null));
        // Overwriting the statics in memory means the values seen after the restart can only come
        // from the saved store.
        LeagueScreen.soundOption = 1;
        LeagueScreen.difficulty = 0;
        Phone.restart();
        assertTrue(Phone.waitForMenu(0));
        assertEquals(0, LeagueScreen.soundOption);
        assertEquals(2, LeagueScreen.difficulty);
        assertEquals(0, ((Number) Phone.get(LeagueScreen.class, "lengthOption")).intValue());
    }
}
