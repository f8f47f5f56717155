import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Plays the running game as a player does: keys on the canvas, then waiting for the game thread to show the result. */
public final class Play {

    /**
     * The soft keys have no Canvas constant, so they are given by their raw codes.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = Canvas.KEY_NUM5;
    public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;

    public abstract static class Until {
        public abstract boolean done();
    }

    public static void await(final String what, final Until until) throws InterruptedException {
        waitFor(what, until, false);
    }

    private static void waitFor(final String what, final Until until, final boolean page) throws InterruptedException {
        // Each wait allows 15 s.
        final long end = System.currentTimeMillis() + 15000;
        while (!until.done() && System.currentTimeMillis() < end) {
            // Fire is paged only while a dialog shows and no letter is loaded, so it never lands
            // on the letter puzzle.
            if (page && SceneData.dialogActive && !SceneData.loaded) {
                key(FIRE);
            }
            Thread.sleep(10);
        }
        // done() is checked again after the loop, so a condition met right at the deadline still
        // passes.
        assertTrue("timed out waiting for " + what, until.done());
    }

    /** Presses and releases a key once the game thread has taken it. */
    public static void key(final int code) throws InterruptedException {
        Main.instance.canvas.keyPressed(code);
        await("key " + code + " taken", new Until() {
            public boolean done() {
                // The game thread has taken the key once the fire and soft counters are back to 0
                // and the direction counters are past 1.
                return GameScreen.fireTicks == 0 && GameScreen.leftSoftTicks == 0 && GameScreen.rightSoftTicks == 0
                        && GameScreen.upTicks != 1 && GameScreen.downTicks != 1
                        && GameScreen.leftTicks != 1 && GameScreen.rightTicks != 1;
            }
        });
        Main.instance.canvas.keyReleased(code);
        // Gives the game time to see the release before the next press.
        Thread.sleep(60);
    }

    public static void inMenu(final int menuId) throws InterruptedException {
        await("menu " + menuId, new Until() {
            public boolean done() {
                return GameScreen.screenId == 1 && MenuScreen.menuId == menuId;
            }
        });
    }

    /** Moves the highlight down to the entry and opens it. */
    public static void choose(final int entry) throws InterruptedException {
        // Moves only down and relies on the menu wrapping round. The loop never ends for an entry
        // past the last.
        while (MenuScreen.selected != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Pages through the dialogs with fire until the running script is done. */
    public static void finishScript() throws InterruptedException {
        pageUntil("the script done", new Until() {
            public boolean done() {
                return !SceneData.scriptRunning && !SceneData.dialogActive;
            }
        });
        // Also waits for walking and animation to finish.
        idle();
    }

    /** Turns the dialogs' pages with fire until the condition holds. */
    public static void pageUntil(final String what, final Until until) throws InterruptedException {
        waitFor(what, until, true);
    }

    /** Waits for a dialog on the screen. */
    public static void dialogShown() throws InterruptedException {
        await("a dialog", new Until() {
            public boolean done() {
                return SceneData.dialogActive;
            }
        });
    }

    public static void idle() throws InterruptedException {
        await("the game idle", new Until() {
            public boolean done() {
                return !SceneData.scriptRunning && !SceneData.dialogActive && !SceneData.travelling
                        && !Main.instance.canvas.animating && GameScreen.pendingSpriteId == 0;
            }
        });
    }

    /** НОВАЯ ИГРА from the main or the in-game menu, then the start scene's script played out. */
    public static void newGame() throws InterruptedException {
        startNewGame();
        finishScript();
    }

    /** НОВАЯ ИГРА from the main or the in-game menu: the start scene opens. */
    public static void startNewGame() throws InterruptedException {
        await("a menu or the game", new Until() {
            public boolean done() {
                return GameScreen.screenId != 0;
            }
        });
        // In the game, the test finishes any script and opens the in-game menu, where НОВАЯ ИГРА
        // is entry 1. In the main menu it is entry 0.
        if (GameScreen.screenId == 2) {
            finishScript();
            key(RIGHT_SOFT);
            inMenu(1);
        }
        choose(MenuScreen.menuId == 1 ? 1 : 0);
        await("the start scene", new Until() {
            public boolean done() {
                return GameScreen.screenId == 2 && GameScreen.screenState.state == 1;
            }
        });
    }

    /** Moves the cursor in 5-px steps to the point. */
    public static void pointAt(final int x, final int y) throws InterruptedException {
        // The cursor moves in 5-px cells: (95, 80) becomes cell (19, 16).
        while (SceneData.cursorX != x / 5) {
            key(SceneData.cursorX < x / 5 ? RIGHT : LEFT);
        }
        while (SceneData.cursorY != y / 5) {
            key(SceneData.cursorY < y / 5 ? DOWN : UP);
        }
    }

    public static void fireAt(final int x, final int y) throws InterruptedException {
        pointAt(x, y);
        key(FIRE);
    }

    /** КАРТА, then fire on the place of the scene: the walker goes there and the scene opens. */
    public static void travel(final int scene, final int x, final int y) throws InterruptedException {
        key(LEFT_SOFT);
        fireAt(x, y);
        await("scene " + scene, new Until() {
            public boolean done() {
                return GameScreen.screenState.state == scene && !SceneData.travelling;
            }
        });
    }

    /** The screen as the game draws it now, as 0xRRGGBB at the point. */
    public static int pixel(final int x, final int y) {
        // The game's paint is drawn into a 128x128 image, so the read does not depend on the
        // device screen.
        final Image screen = Image.createImage(128, 128);
        Main.instance.canvas.paint(screen.getGraphics());
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }
}
