/*
 * Polls every 20 ms, for at most 10 seconds, while screenState is 0, reading gameState as the
 * shown logo's index. It expects logos 0, 1 and 2 in turn, each image loaded, and then screenState
 * 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class IntroTest {

    @Test
    public void theIntroShowsItsThreeLogosInTurn() {
        Phone.start();
        List<Integer> shown = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 10000;
        while (Phone.game("screenState") == 0 && System.currentTimeMillis() < end) {
            Image[] logos = (Image[]) Phone.get(GameScreen.class, "logoImages");
            int logo = Phone.game("gameState");
            // An index is recorded only when it differs from the last one, so a logo held over
            // many polls counts once.
            if (logos != null && logo < 3 && (shown.isEmpty() || shown.get(shown.size() - 1) != logo)) {
                assertNotNull(logos[logo]);
                shown.add(logo);
            }
            Phone.pause(20);
        }
        assertEquals("[0, 1, 2]", shown.toString());
        assertEquals(2, Phone.game("screenState"));
    }
}
