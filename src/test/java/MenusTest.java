/*
 * Walks the menu tree with key presses and reads the shown record, the cursor row and the menu
 * values from LeagueScreen's static fields. Both tests share one started MIDlet, and each starts
 * at the main menu (record 0) and returns to it, so they can run in either order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        assertTrue(Phone.waitForMenu(0));
    }

    static int cursor() {
        return ((Number) Phone.get(LeagueScreen.class, "cursorRow")).intValue();
    }

    static int[] values() {
        return (int[]) Phone.get(LeagueScreen.class, "menuValues");
    }

    @Test
    public void selectAndBackWalkTheMenusAndTheCursorWraps() {
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.menu());
        Phone.press(Phone.UP);
        // Entering menu 1 puts the cursor on row 0, and UP wraps it to the last row, 3.
        assertEquals(3, cursor());
        // Left soft selects the highlighted row (record 3) and right soft goes back to record 1.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.menu());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.menu());
        // The two teams cycle left and right and can never be the same.
        int away = values()[1];
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        // values()[0] and [1] are the two teams, and RIGHT on the second row changes the second
        // team.
        assertNotEquals(away, values()[1]);
        // Seventeen presses cycle it past the first team, and every step must leave the two
        // different.
        for (int i = 0; i < 17; i++) {
            Phone.press(Phone.LEFT);
            assertNotEquals(values()[0], values()[1]);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Row 2 of the team pick leads to record 8.
        assertEquals(8, Phone.menu());
        // Rows 1 to 3 of record 8 open records 17, 19 and 20; going back puts the cursor on row 0,
        // so row presses of DOWN return to the row just opened and the next DOWN reaches the
        // following one.
        for (int row = 1; row < 4; row++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(new int[] { 17, 19, 20 }[row - 1], Phone.menu());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(8, Phone.menu());
            for (int i = 0; i < row; i++) {
                Phone.press(Phone.DOWN);
            }
        }
        // Three backs climb from record 8 through the team pick and record 1 to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void helpOpensEachOfTheTenTopicsAsATextPage() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Row 2 of the main menu opens the help list, record 30.
        Phone.press(Phone.FIRE);
        assertEquals(30, Phone.menu());
        for (int topic = 0; topic < 10; topic++) {
            // Each topic opens as text page 31; back resets the cursor to row 0, so topic + 1
            // presses of DOWN reach the next topic.
            Phone.press(Phone.FIRE);
            assertEquals(31, Phone.menu());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(30, Phone.menu());
            for (int i = 0; i <= topic; i++) {
                Phone.press(Phone.DOWN);
            }
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
    }
}
