/*
 * Checks that choosing the menu item above the first one saves a record store and stops the game
 * thread, leaving screen state 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitSavesAndEndsTheMidlet() {
        Phone.start();
        assertTrue(Phone.waitForMenu(0));
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/eafifa05.rs");
        // Needs a fresh emulator home, since a store left by an earlier run fails this check.
        assertTrue(!store.exists());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.get(GameScreen.class, "gameThread") == null));
        assertEquals(9, Phone.game("screenState"));
        assertTrue(store.exists());
    }
}
