/*
 * Checks the intro of a fresh MIDlet, so it must run first in the suite. Keys are ignored on
 * screen 0, introStage reaches 2 for the splash, and then menu 0 opens with entry 0 selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class StartTest {

    @Test
    public void introShowsLogoThenSplashThenMainMenuIgnoringKeys() throws Exception {
        assertEquals(0, GameScreen.screenId);
        // Calls keyPressed directly, because Play.key would wait for a tick that never comes.
        Main.instance.canvas.keyPressed(Play.FIRE);
        assertEquals("keys are ignored during the intro", 0, GameScreen.fireTicks);
        Play.await("the splash", new Play.Until() {
            public boolean done() {
                return GameScreen.introStage == 2;
            }
        });
        assertEquals(0, GameScreen.screenId);
        Play.inMenu(0);
        assertEquals(0, MenuScreen.selected);
    }
}
