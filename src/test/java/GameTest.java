/*
 * Checks gameplay in the running MIDlet. Each test starts a new game through Play, which presses
 * keys on the canvas and polls the game's static state until the game thread has acted on them.
 * Every test shares the one live game and relies only on the state it sets up. Assertions read
 * sprite rows, script and dialog flags, and pixels painted into an off-screen 128x128 image.
 * SceneData.handleEvent is called directly to move the story on instead of playing it out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class GameTest {

    /**
     * Indices into GameScreen.sprites, the same numbering SaveData.collect uses for its rows.
     */
    private static final int BASKET = 10, LETTER = 7, MATROSKIN = 6;
    /**
     * A screen point where the taken basket is drawn in the bar; the letter takes this same point
     * once the basket is given.
     */
    private static final int BASKET_IN_BAR_X = 40, BASKET_IN_BAR_Y = 124;

    /**
     * Fires where Matroskin stands, which puts the cursor at cell 19,16 of the 5-px grid, and
     * waits only until his script starts; the caller pages it through.
     */
    private static void talkToMatroskin() throws InterruptedException {
        Play.fireAt(95, 80);
        Play.await("Matroskin's script", new Play.Until() {
            public boolean done() {
                return SceneData.scriptRunning;
            }
        });
    }

    @Test
    public void newGameOpensHouseAndPlaysItsDialog() throws Exception {
        Play.startNewGame();
        assertEquals(14, GameScreen.scripts.length);
        Play.dialogShown();
        assertArrayEquals("Uncle Fyodor, then Matroskin", new int[] {0, 1}, SceneData.dialogIndex);
        // One fire turns the dialog to its second line, index 1.
        Play.key(Play.FIRE);
        assertEquals(1, Main.instance.canvas.lineIndex);
        Play.finishScript();
        // Playing the opening script through moves the hero from state 0 to 1.
        assertEquals(1, GameScreen.playerSprite.state);
    }

    @Test
    public void cursorMovesInStepsAndTurnsIntoWalkAndTake() throws Exception {
        Play.newGame();
        final int x = SceneData.cursorX;
        // Each RIGHT press moves the cursor one 5-px cell.
        Play.key(Play.RIGHT);
        assertEquals(x + 1, SceneData.cursorX);
        Play.pointAt(60, 90);
        Play.await("the walk cursor over the floor", new Play.Until() {
            public boolean done() {
                // The cursor sprite's direction is its shape: 0 walks over the floor, and 2 takes
                // over Matroskin.
                return GameScreen.cursorSprite.direction == 0;
            }
        });
        Play.pointAt(95, 80);
        Play.await("the take cursor over Matroskin", new Play.Until() {
            public boolean done() {
                return GameScreen.cursorSprite.direction == 2;
            }
        });
    }

    @Test
    public void fireWalksUncleFyodorRightThenLeft() throws Exception {
        Play.newGame();
        final int start = GameScreen.playerSprite.posX;
        // Direction 0 faces right and 1 faces left; idle waits until the walk has ended before the
        // position is read.
        Play.fireAt(100, 90);
        Play.idle();
        assertEquals(0, GameScreen.playerSprite.direction);
        assertTrue(GameScreen.playerSprite.posX > start + 50);
        Play.fireAt(10, 90);
        Play.idle();
        assertEquals(1, GameScreen.playerSprite.direction);
        assertTrue(GameScreen.playerSprite.posX < 15);
    }

    @Test
    public void matroskinTalksWithPortraitThenGivesTheBasket() throws Exception {
        Play.newGame();
        talkToMatroskin();
        Play.dialogShown();
        assertEquals("Matroskin's portrait", 0x787878, Play.pixel(20, 112));
        Play.finishScript();
        // Mode 2 marks a thing held in the bar, as the letter's mode shows in the next test.
        assertEquals(2, GameScreen.sprites[BASKET].mode);
        assertEquals(1, GameScreen.sprites[MATROSKIN].state);
    }

    @Test
    public void thingsTakenShowInTheBarAndLeaveItWhenGiven() throws Exception {
        Play.newGame();
        talkToMatroskin();
        Play.finishScript();
        assertEquals("the basket in the bar", 0x966428, Play.pixel(BASKET_IN_BAR_X, BASKET_IN_BAR_Y));
        // Puts the basket into the given state straight through SceneData, so Matroskin's next
        // script takes it. Afterwards the basket's mode is 0, and the letter, with mode 2, is
        // drawn where the basket was.
        SceneData.handleEvent(5, BASKET, 1);
        talkToMatroskin();
        Play.finishScript();
        assertEquals(0, GameScreen.sprites[BASKET].mode);
        assertEquals(2, GameScreen.sprites[LETTER].mode);
        assertEquals("the letter in the basket's place", 0xfafae6, Play.pixel(BASKET_IN_BAR_X, BASKET_IN_BAR_Y));
    }

    @Test
    public void fiveBerriesFillTheBasket() throws Exception {
        Play.newGame();
        // Map point 100,30 is the same one the map test uses to reach the forest, scene 2.
        Play.travel(2, 100, 30);
        final int[] berries = {11, 23, 24, 25, 26};
        for (int k = 0; k < berries.length; k++) {
            assertEquals(0, GameScreen.sprites[BASKET].state);
            final int berry = berries[k];
            // The berries stand 15 px apart from x 40, at 40, 55, 70, 85 and 100. Each fire waits
            // until that berry's mode drops to 0.
            Play.fireAt(40 + 15 * k, 90);
            Play.await("berry " + berry + " taken", new Play.Until() {
                public boolean done() {
                    return GameScreen.sprites[berry].mode == 0;
                }
            });
        }
        Play.await("the full basket", new Play.Until() {
            public boolean done() {
                // Only after the fifth berry does the basket turn full, with state 1 and direction
                // 3.
                return GameScreen.sprites[BASKET].state == 1 && GameScreen.sprites[BASKET].direction == 3;
            }
        });
    }

    @Test
    public void mapWalksToThePlaceEntersItAndGoesBack() throws Exception {
        Play.newGame();
        // Moves the story on through SceneData, after which LEFT_SOFT opens the map, screen state
        // 7.
        SceneData.handleEvent(2, BASKET, 0);
        Play.key(Play.LEFT_SOFT);
        assertEquals(7, GameScreen.screenState.state);
        assertEquals("the walker at home", 25, GameScreen.walkerSprite.posX);
        Play.fireAt(100, 30);
        assertTrue(SceneData.travelling);
        Play.await("the forest", new Play.Until() {
            public boolean done() {
                return GameScreen.screenState.state == 2;
            }
        });
        // The walker must stop within 5 px of the fired x 100.
        assertTrue("the walker went to the forest", Math.abs(GameScreen.walkerSprite.posX - 100) <= 5);
        Play.dialogShown();
        Play.finishScript();
        // LEFT_SOFT toggles: from the forest it opens the map, and from the map it returns to the
        // scene the map was opened from.
        Play.key(Play.LEFT_SOFT);
        assertEquals(7, GameScreen.screenState.state);
        Play.key(Play.LEFT_SOFT);
        assertEquals(2, GameScreen.screenState.state);
    }

    @Test
    public void letterPuzzleFilledBlankByBlankThenTheScriptGoesOn() throws Exception {
        Play.newGame();
        SceneData.handleEvent(2, LETTER, 0);
        Play.travel(3, 25, 85);
        // offsets holds the blank positions in Main.buffer, and letters holds the character each
        // blank takes, in the same order.
        final int[] blanks = Main.offsets;
        final char[] letters = Main.letters;
        Play.fireAt(90, 80);
        // pageUntil presses fire only while a dialog shows and the letter is not loaded, so no
        // paging key reaches the puzzle.
        Play.pageUntil("the letter", new Play.Until() {
            public boolean done() {
                return SceneData.loaded;
            }
        });
        assertEquals('_', Main.buffer[blanks[0]]);
        for (int i = 0; i < blanks.length; i++) {
            final int blank = blanks[i];
            Play.await("the text cursor positions", new Play.Until() {
                public boolean done() {
                    // Waits until there is a cursor position for every character of the buffer
                    // before moving.
                    return GameScreen.cursorPositions != null && GameScreen.cursorPositions.length == Main.buffer.length;
                }
            });
            while (GameScreen.cursorIndex < blank) {
                Play.key(Play.RIGHT);
            }
            assertEquals(blank, GameScreen.cursorIndex);
            Play.key(Play.FIRE);
            assertEquals(letters[i], Main.buffer[blank]);
            // After the first blank is filled, fire on character 0, which is no blank, must leave
            // that character unchanged.
            if (i == 0) {
                final char first = Main.buffer[0];
                while (GameScreen.cursorIndex > 0) {
                    Play.key(Play.LEFT);
                }
                Play.key(Play.FIRE);
                assertEquals("a filled blank is no blank at character 0", first, Main.buffer[0]);
            }
        }
        // Filling the last blank closes the letter, and Main.offsets already holds the next
        // letter's blanks.
        assertFalse("the letter closes", SceneData.loaded);
        assertArrayEquals("the blanks for the next letter", new int[] {16, 31, 64, 78, 103, 127}, Main.offsets);
        Play.await("Pechkin goes on", new Play.Until() {
            public boolean done() {
                // A dialog whose first speaker index is 3 shows that Pechkin's part of the script
                // has started.
                return SceneData.dialogActive && SceneData.dialogIndex[0] == 3;
            }
        });
        Play.finishScript();
        assertEquals(16, GameScreen.playerSprite.state);
    }

    @Test
    public void inGameMenuContinuesWhereItWasOrStartsAgain() throws Exception {
        Play.newGame();
        Play.fireAt(100, 90);
        Play.idle();
        final int x = GameScreen.playerSprite.posX, cursorX = SceneData.cursorX;
        Play.key(Play.RIGHT_SOFT);
        Play.inMenu(1);
        // LEFT is pressed but not released, and fire continues the game. The key is released only
        // after 400 ms of play, so a key held across the switch must not move the cursor.
        Main.instance.canvas.keyPressed(Play.LEFT);
        Play.key(Play.FIRE);
        Play.await("the game", new Play.Until() {
            public boolean done() {
                return GameScreen.screenId == 2;
            }
        });
        Thread.sleep(400);
        Main.instance.canvas.keyReleased(Play.LEFT);
        assertEquals("the key held in the menu does not move the cursor", cursorX, SceneData.cursorX);
        assertEquals(x, GameScreen.playerSprite.posX);
        assertEquals(1, GameScreen.screenState.state);
        assertEquals(1, GameScreen.playerSprite.state);
        // Changes the story through SceneData before НОВАЯ ИГРА from the in-game menu, which must
        // reset the hero to state 0 and the berry count to 0.
        SceneData.handleEvent(8, 0, 1);
        Play.startNewGame();
        assertEquals(0, GameScreen.playerSprite.state);
        assertEquals("the berry count", 0, SceneData.scriptOffset);
        Play.finishScript();
    }

    @Test
    public void endOfTheGameDeletesTheSaveAndFireReturnsToMainMenu() throws Exception {
        Play.newGame();
        // Saves first so that a store exists, then jumps the hero to state 16, the same state the
        // letter test reaches by play.
        SaveData.save(SaveData.collect());
        SceneData.handleEvent(5, 0, 16);
        Play.key(Play.LEFT_SOFT);
        assertEquals("no КАРТА", 1, GameScreen.screenState.state);
        Play.key(Play.FIRE);
        Play.inMenu(0);
        final String[] stores = RecordStore.listRecordStores();
        // The store must be gone after the return to the main menu; listRecordStores gives null
        // when no store exists.
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("Pro_Mob_1.0"));
    }
}
