/*
 * Drives the game's menu screens from a table of items per menu row, a current selection and a
 * soft-key state, which together decide how key commands are handled and what is drawn. The
 * constructor loads the images and the layout table, then builds items whose positions come from
 * that table. handleCommand moves the selection, navigates between rows through each item's target
 * and back row ids, toggles the music option, starts or resumes a game, or saves and exits. render
 * draws the current row and refreshes the state from the selected item on every call. Menu id,
 * selection, state and layout are static, so they are shared across instances and with other
 * classes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Set just before saving on exit; while it is true, render draws the saving text on rows 4 to
     * 7.
     */
    public static boolean saving = false;
    /**
     * Row of items currently shown; buildItems fills rows 0 to 7, and each item links back to row
     * 0 or 1.
     */
    public static int menuId;
    /**
     * Slot of the highlighted item in the current row; selectNext and selectPrevious keep it among
     * the row's filled slots.
     */
    public static int selected;
    /**
     * Soft-key mode copied from the selected item: 9 in rows 0 and 1, 10 in rows 6 and 7, 11 in
     * rows 2 and 3, and 13 in rows 4 and 5. It picks the soft-key labels in render and the action
     * of commands 5 and 6.
     */
    public static int state;
    /**
     * Rows are menu ids and columns are slots; addItem only fills slots 0 to 5, and render only
     * draws slots 0 to 4.
     */
    private MenuItem[][] items;
    private MenuItem currentItem;
    /**
     * Layout table read from menu.bin; entries [4] and [5] of the innermost arrays are used as x
     * and y positions.
     */
    public static short[][][][] layout;
    private Image backgroundImage;
    private Image menuImage;
    private Image helpImage;
    /**
     * Option labels indexed by option slot, then by toggle value; activate picks one using the
     * current toggle before flipping it.
     */
    public static final String[][] labels = {
        {"\u041c\u0423\u0417\u042b\u041a\u0410   \u041d\u0415\u0422", "\u041c\u0423\u0417\u042b\u041a\u0410   \u0414\u0410"},
        {"\u0417\u0412\u0423\u041a    \u041d\u0415\u0422", "\u0417\u0412\u0423\u041a    \u0414\u0410"}};
    /**
     * Set true when a toggle goes from 1 to 0, and false when it goes back to 1.
     */
    public static boolean musicMuted;
    /**
     * Each value is 0 or 1. Both start at 1 and, being static, keep their values across new
     * MenuScreen instances.
     */
    private static int[] toggles = {1, 1};//Music,Sound

    public MenuScreen() {

        this.items = new MenuItem[20][20];
        this.currentItem = new MenuItem();
        selected = 0;
        // 9 is the state carried by every item in rows 0 and 1.
        this.state = 9;
        this.musicMuted = false;

        try {
            this.backgroundImage = Image.createImage("/images/menu/background.png");
            this.menuImage = Image.createImage("/images/menu/menu.png");
            this.helpImage = Image.createImage("/images/menu/help.png");
            // buildItems below reads item positions from this table, so it has to be loaded first.
            this.layout = GameScreen.loadSprites("/images/menu/menu.bin");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        this.buildItems();
    }

    /**
     * Maps command codes to actions: 0 and 1 move the selection, 2 and 3 are ignored, 4 activates,
     * and 5 and 6 depend on the state. For example, in state 9 on row 0, command 5 opens row 6,
     * whose item has state 10; from there a 6 exits and a 5 goes back to row 0.
     */
    public final void handleCommand(final int command) {
        switch (command) {
            case 0: {
                this.selectPrevious();
                return;
            }
            case 1: {
                this.selectNext();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                this.activate();
                break;
            }
            case 5: {
                if (this.state == 9) {
                    if (this.menuId == 0) {
                        this.menuId = 6;
                    } else if (this.menuId == 1) {
                        this.menuId = 7;
                    }
                    this.selected = 0;
                    return;
                } else if (this.state == 11 || this.state == 13) {
                    this.goBack();
                    return;
                } else if (this.state == 10) {
                    goBack();
                    return;
                }
                break;
            }
            case 6: {
                // State 13 is not listed, so on the help rows command 6 does nothing.
                if (this.state == 9 || this.state == 11 || this.state == 12) {
                    this.activate();
                    return;
                } else if (this.state == 10) {
                    // Saves only when game sprites exist and the player state is below 16; the app
                    // is destroyed either way.
                    if (GameScreen.sprites != null && GameScreen.playerSprite.state < 16) {
                        saving = true;
                        SaveData.save(SaveData.collect());
                        GameScreen.clearLevel();
                    }
                    Main.instance.destroyApp(true);
                    Main.instance.notifyDestroyed();
                    return;
                }
                break;
            }
        }
    }

    /**
     * Copies the selected item's state first, so the soft-key labels always follow the current
     * selection. It draws the background, the row's frame parts, soft-key labels at y 118 and the
     * row's items, with the selected item in text style 1.
     */
    public final void render(final Graphics graphics) {
        final int id = this.menuId;
        this.state = this.items[this.menuId][this.selected].state;
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.menuImage != null) {
            if (menuId == 0) {
                GameScreen.drawSpriteParts(menuImage, 0, 0, graphics, layout[0][0]);
            }
            if (menuId == 1) {
                GameScreen.drawSpriteParts(menuImage, 0, 0, graphics, layout[1][0]);
            }
            if (menuId == 2 || menuId == 3) {
                GameScreen.drawSpriteParts(menuImage, 0, 0, graphics, layout[2][0]);
                // The clip limits the help image and the text after it to the 128 by 128 area.
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(helpImage, layout[2][1][1][4], layout[2][1][1][5], Graphics.TOP | Graphics.LEFT);
                Main.drawText(" \u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418", layout[0][1][3][4], layout[0][1][3][5], graphics, 0);
            }
            if (menuId == 6 || menuId == 7 || menuId == 4 || menuId == 5) {
                GameScreen.drawSpriteParts(menuImage, 0, 0, graphics, layout[2][0]);
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(helpImage, layout[2][1][1][4], layout[2][1][1][5], Graphics.TOP | Graphics.LEFT);
                if (saving == true) {
                    Main.drawText("\u0421\u041e\u0425\u0420\u0410\u041d\u0415\u041d\u0418\u0415...", layout[2][2][1][4] + 10, layout[2][2][1][5] + 30, graphics, 0);
                }
                if (menuId == 4 || menuId == 5) {
                    Main.drawHelp(graphics);
                }
            }

        }
        if (this.state == 9) {
            Main.drawText("\u0412\u042b\u0425\u041e\u0414", 5, 118, graphics, 0);
            Main.drawText("\u0412\u042b\u0411\u041e\u0420", 97, 118, graphics, 0);
        }
        if (this.state == 10) {
            Main.drawText("\u041d\u0415\u0422", 5, 118, graphics, 0);
            Main.drawText("   \u0414\u0410", 97, 118, graphics, 0);
        }
        if (this.state == 11) {
            Main.drawText("\u041d\u0410\u0417\u0410\u0414", 5, 118, graphics, 0);
            Main.drawText("\u0412\u042b\u0411\u041e\u0420", 97, 118, graphics, 0);
        }
        if (this.state == 13) {
            Main.drawText("\u041d\u0410\u0417\u0410\u0414", 5, 118, graphics, 0);
        }
        if (this.state == 12) {
            Main.drawText("\u0412\u042b\u0411\u041e\u0420", 97, 118, graphics, 0);
        }
        // Slots after the first empty one are skipped by the null check, not by ending the loop.
        for (int n = 0; n < 5; ++n) {
            if (this.items[id][n] != null) {
                this.currentItem = this.items[id][n];
                if (n == this.selected) {
                    Main.drawText(this.currentItem.label, this.currentItem.x, this.currentItem.y, graphics, 1);
                } else {
                    Main.drawText(this.currentItem.label, this.currentItem.x, this.currentItem.y, graphics, 0);
                }
            }
        }
    }

    /**
     * Puts the item in the first empty slot from 0 to 5, which keeps each row packed from slot 0;
     * selectNext and selectPrevious rely on this. A seventh item in a row is dropped silently.
     */
    private void addItem(final int menuId, final String text, final int x, final int y, final int targetMenu, final int backMenu, final int itemState) {
        for (int slot = 0; slot < 6; ++slot) {
            if (this.items[menuId][slot] == null) {
                this.items[menuId][slot] = new MenuItem(text, x, y, targetMenu, backMenu, itemState);
                return;
            }
        }
    }

    /**
     * Wraps to slot 0 when the next slot is empty. On row 1, which has four items, slot 3 moves to
     * slot 4, finds null and becomes 0.
     */
    private void selectNext() {
        ++this.selected;
        if (this.items[this.menuId][this.selected] == null) {
            this.selected = 0;
        }
    }

    private void selectPrevious() {
        // The post-decrement tests the old value. Only when starting from slot 0 does it search
        // for the first empty slot and land on the one before it: on row 1, slot 4 is empty, so
        // the selection becomes 3.
        if (this.selected-- == 0) {
            for (int n = 0; n < 6; ++n) {
                if (this.items[this.menuId][n] == null) {
                    this.selected = n - 1;
                    return;
                }
            }
        }
    }

    /**
     * Empty slots are left untouched.
     */
    private void setLabel(final int menuId, final int index, final String label) {
        if (this.items[menuId][index] != null) {
            this.items[menuId][index].label = label;
        }
    }

    /**
     * A target of 8 marks an action item, which is handled here in place. Any other target is a
     * row to open at slot 0, taking its first item's state.
     */
    private void activate() {
        if (this.items[this.menuId][this.selected].targetMenu == 8) {
            if (this.menuId == 0 && this.selected == 0) {
                startGame();
            }
            if (this.menuId == 1) {
                // Slot 0 of row 1 resumes the game. With no saved records, only the canvas is
                // prepared; otherwise startGame restores from them. Both cases switch to screen 2.
                if (selected == 0) {
                    // without a saved state the canvas prepares the game itself
                    if (GameScreen.savedRecords == null) {
                        Main.instance.canvas.prepareGame();
                    } else if (GameScreen.savedRecords != null) {
                        startGame();
                    }
                    GameScreen.screenId = 2;
                    GameScreen.redrawNeeded = true;
                } else if (selected == 1) {
                    GameScreen.savedRecords = null;
                    startGame();
                    selected = 0;
                }
            }
            if (this.menuId == 2 || this.menuId == 3) {
                // The label is chosen from the toggle value before it flips. Then the toggle
                // flips, and updateMusic receives the new value: 0 starts the music and 1 stops
                // it.
                this.setLabel(this.menuId, this.selected, labels[this.selected][toggles[this.selected]]);
                if (toggles[this.selected] == 1) {
                    toggles[this.selected] = 0;
                    musicMuted = true;
                } else {
                    toggles[this.selected] = 1;
                    musicMuted = false;
                }
                updateMusic(toggles[this.selected]);
            }
            return;
        }
        this.menuId = this.items[this.menuId][this.selected].targetMenu;
        this.selected = 0;
        this.state = this.items[this.menuId][this.selected].state;
    }

    /**
     * Moves to the selected item's back row, resets the selection to slot 0 and takes that slot's
     * state.
     */
    private void goBack() {
        this.menuId = this.items[this.menuId][this.selected].backMenu;
        this.selected = 0;
        this.state = this.items[this.menuId][this.selected].state;
    }

    /**
     * Arguments are row, label, x, y, target row, back row and state; a target of 8 marks an
     * action item.
     */
    private void buildItems() {
        //Menu #0
        addItem(0, "\u041d\u041e\u0412\u0410\u042f \u0418\u0413\u0420\u0410", layout[0][1][3][4], layout[0][1][3][5], 8, 0, 9);
        addItem(0, "\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418", layout[0][1][1][4], layout[0][1][1][5], 2, 0, 9);
        addItem(0, "\u041f\u041e\u041c\u041e\u0429\u042c", layout[0][1][2][4], layout[0][1][2][5], 4, 0, 9);
        //Menu #1
        addItem(1, "\u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0418\u0422\u042c", layout[1][1][1][4], layout[1][1][1][5], 8, 1, 9);
        addItem(1, "\u041d\u041e\u0412\u0410\u042f \u0418\u0413\u0420\u0410", layout[1][1][4][4], layout[1][1][4][5], 8, 1, 9);
        addItem(1, "\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418", layout[1][1][2][4], layout[1][1][2][5], 3, 1, 9);
        addItem(1, "\u041f\u041e\u041c\u041e\u0429\u042c", layout[1][1][3][4], layout[1][1][3][5], 5, 1, 9);
        //Menu #2
        addItem(2, "\u041c\u0423\u0417\u042b\u041a\u0410   \u041d\u0415\u0422", layout[2][4][1][4], layout[2][4][1][5], 8, 0, 11);
        //Menu #3
        if (toggles[0] == 0) {
            // Row 3's label follows the music toggle, which is static and may already have been
            // flipped by an earlier instance.
            addItem(3, "\u041c\u0423\u0417\u042b\u041a\u0410   \u041d\u0415\u0422", layout[2][4][1][4], layout[2][4][1][5], 8, 1, 11);
        } else {
            addItem(3, "\u041c\u0423\u0417\u042b\u041a\u0410   \u0414\u0410", layout[2][4][1][4], layout[2][4][1][5], 8, 1, 11);
        }
        //Menu #4
        addItem(4, "\u041f\u041e\u041c\u041e\u0429\u042c", layout[2][3][1][4], layout[2][3][1][5], 8, 0, 13);
        //Menu #5
        addItem(5, "\u041f\u041e\u041c\u041e\u0429\u042c", layout[2][3][1][4], layout[2][3][1][5], 8, 1, 13);
        //Menu #6
        addItem(6, "\u0412\u042b\u0425\u041e\u0414 \u0418\u0417 \u0418\u0413\u0420\u042b?", layout[2][2][1][4], layout[2][2][1][5], 8, 0, 10);
        //Menu #7
        addItem(7, "\u0412\u042b\u0425\u041e\u0414 \u0418\u0417 \u0418\u0413\u0420\u042b?", layout[2][2][1][4], layout[2][2][1][5], 8, 1, 10);

    }

    /**
     * Builds the game world: resets the cursor and script offset, loads routes, creates the
     * player, screen, cursor, walker and 29 sprite objects, sets up characters, loads the scene
     * for the screen state and runs event 0, then switches to screen 2.
     */
    private void startGame() {

        Main.instance.canvas.prepareGame();
        SceneData.cursorX = 12;
        SceneData.cursorY = 12;
        SceneData.scriptOffset = 0;
        GameScreen.scripts = SceneData.loadRoutes("/images/scenario.bin");
        GameScreen.playerSprite = SceneData.create(0);
        GameScreen.screenState = SceneData.create(1);
        GameScreen.cursorSprite = SceneData.create(2);
        GameScreen.walkerSprite = SceneData.create(22);
        GameScreen.eventArgs = new int[3];
        GameScreen.spriteBuffer = new int[3];
        GameScreen.sprites = new SceneData[29];
        for (int i = 0; i < 29; i++) {
            GameScreen.sprites[i] = SceneData.create(i);
        }
        //Загружаем состояние сцены первый раз или...
        if (GameScreen.savedRecords == null) {
            // A new game takes its records from runonce.bin. Saved records are used once and then
            // cleared, so the next start begins from the initial data.
            SceneData.setupCharacters(loadRunOnceData());
        } //...берём состояние из переменной savedRecords
        else if (GameScreen.savedRecords != null) {
            SceneData.setupCharacters(GameScreen.savedRecords);
            GameScreen.savedRecords = null;
        }
        SceneData.loadScene(GameScreen.screenState.state);
        GameScreen.mapObjects = SceneData.loadSceneItems(GameScreen.screenState.state);
        SceneData.handleEvent(0, GameScreen.screenState.state, 0);
        // If event 0 started no script, states are refreshed, and a matching route, if one is
        // found, is started from the loaded scripts.
        if (SceneData.scriptRunning == false) {
            SceneData.routeLength = 0;
            SceneData.refreshStates();
            if (SceneData.routeFound) {
                SceneData.currentRoute = GameScreen.scripts[SceneData.matchIndex];
                SceneData.scriptRunning = true;
            }
        }
        GameScreen.screenId = 2;
    }

    /**
     * Reads a leading signed byte count, then that many records of four bytes each. If the count
     * can't be read, it stays 0 and an empty array is returned. If a record read fails, the partly
     * filled array is returned with zeros in the unread entries.
     */
    public final byte[][] loadRunOnceData() {
        final String s = "/images/runonce.bin";
        // Calling getClass on the string yields String.class, and the leading slash makes the path
        // resolve from the classpath root.
        final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
        byte count = 0;
        try {
            count = dataInputStream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        final byte[][] array = new byte[count][4];
        try {
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 4; ++j) {
                    array[i][j] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
            return array;
        } catch (IOException ex2) {
            ex2.printStackTrace();
            return array;
        }
    }

    /**
     * 0 starts the MIDI track; any other value stops playback.
     */
    private void updateMusic(final int toggle) {

        if (toggle == 0) {
            Main.instance.state.play("/images/pro.mid");
        } else {
            Main.instance.state.stop();
        }
    }
}
