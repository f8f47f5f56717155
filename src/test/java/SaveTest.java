/*
 * Checks that exit with ДА saves the game and that a later start continues it. The test changes
 * the game and opens the map, so the saved scene row must come from the scene the map was opened
 * from. It then exits through menus 1 and 7, and builds a new GameScreen to read the store back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class SaveTest {

    @Test
    public void exitWithYesSavesAndTheNextStartContinues() throws Exception {
        Play.newGame();
        Play.fireAt(95, 80);
        Play.finishScript();
        Play.key(Play.LEFT_SOFT);
        assertEquals("saved on the map", 7, GameScreen.screenState.state);
        // Collected on the map, so row 1 holds the scene the map was opened from rather than 7.
        final byte[][] rows = SaveData.collect();
        Play.key(Play.RIGHT_SOFT);
        Play.inMenu(1);
        Play.key(Play.LEFT_SOFT);
        Play.inMenu(7);
        Play.key(Play.RIGHT_SOFT);
        // Exit clears the sprites, so the next GameScreen must load them from the store.
        assertNull("closed", GameScreen.sprites);

        new GameScreen(); // the next start reads the store
        assertEquals(29, GameScreen.savedRecords.length);
        assertEquals("the scene the map was opened from", 1, GameScreen.savedRecords[1][1]);
        MenuScreen.menuId = 1; // as the intro leaves it when a save was loaded
        Play.key(Play.FIRE);
        Play.await("the saved game", new Play.Until() {
            public boolean done() {
                return GameScreen.screenId == 2 && GameScreen.sprites != null;
            }
        });
        final byte[][] restored = SaveData.collect();
        for (int i = 0; i < rows.length; i++) {
            // Rows 1 and 2, from the screen and cursor objects, are left out of the comparison;
            // the restored scene is checked on its own below.
            if (i != 1 && i != 2) {
                assertArrayEquals("row " + i, rows[i], restored[i]);
            }
        }
        assertEquals(1, GameScreen.screenState.state);
    }
}
