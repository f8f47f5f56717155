/*
 * Runs the game as a MIDlet: it builds the GameScreen canvas, restarts its intro on each startApp
 * and shows it, and it also renders text with bitmap fonts. Text is drawn one character at a time.
 * Each character is looked up in glyphChars for the chosen font variant, the clip is narrowed to
 * that glyph, and the whole font image in images[fontVariant] is drawn shifted so that only the
 * glyph shows. While SceneData.loaded is true, drawing also records where each character starts
 * and counts line breaks into GameScreen state. drawHelp uses this renderer to draw animated
 * cursor sprites beside three labels, placed relative to a MenuScreen.layout anchor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
    /**
     * Static handle to the running MIDlet, assigned in the constructor.
     */
    public static Main instance;
    public GameScreen canvas;
    public GameState state = new GameState();

    /**
     * Scratch array that each drawText call overwrites with its string's characters.
     */
    private static char[] text;
    public static Image[] images;
    public static final String[] imageNames = {
        "alphabet", "malpha", "malphactive"};
    // Glyph layout per font variant: [variant][row in the font image][column]
    public static char[][][] glyphChars = {
        {
            {'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й', 'К', 'Л', 'М', 'Н', 'О', 'П'},
            {'Р', 'С', 'Т', 'У', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ь', 'Ы', 'Ъ', 'Э', 'Ю', 'Я', '0'},
            {'1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ',', '!', '/', '-', '?', '.', '_'}},
        {
            {'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й', 'К', 'Л', 'М', 'Н', 'О', 'П'},
            {'Р', 'С', 'Т', 'У', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ь', 'Ы', 'Ъ', 'Э', 'Ю', 'Я', '0'},
            {'1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ',', '!', '/', '-', '?', '.', '_'}},
        {
            {'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й'},
            {'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У', 'Ф', '.'},
            {'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я', '/'}}};
    /**
     * Has the same shape as glyphChars. Each value is a glyph's pixel width, used as its clip
     * width, and one less than it is how far the pen advances.
     */
    public static int[][][] glyphWidths = {
        {
            {6, 6, 6, 6, 7, 6, 6, 7, 6, 6, 6, 6, 7, 7, 6, 6, 6},
            {6, 6, 6, 6, 8, 6, 7, 6, 8, 8, 6, 7, 7, 6, 8, 6, 6},
            {5, 6, 6, 6, 6, 6, 6, 6, 6, 4, 5, 4, 6, 5, 6, 4, 6}},
        {
            {6, 6, 6, 6, 7, 6, 6, 7, 6, 6, 6, 6, 7, 7, 6, 6, 6},
            {6, 6, 6, 6, 8, 6, 7, 6, 8, 8, 6, 7, 7, 6, 8, 6, 6},
            {5, 6, 6, 6, 6, 6, 6, 6, 6, 4, 5, 4, 6, 5, 6, 4, 6}},
        {
            {8, 8, 8, 8, 10, 8, 8, 11, 8, 8, 8},
            {8, 8, 11, 8, 8, 8, 8, 8, 8, 8, 8, 2},
            {8, 9, 8, 11, 11, 9, 11, 8, 8, 11, 8, 6}}
    };
    public static char[] buffer;
    public static int filledBlanks = 0, offsets[] = {16, 31, 64, 78, 103, 127};
    public static char letters[] = {'И', 'Е', 'Е', 'И', 'Е', 'Д'};
    public Main() {
        // Assigned before the canvas is built, so instance is already set while GameScreen is
        // constructed.
        instance = this;
        canvas = new GameScreen();
    }

    /**
     * Sets intro stage 1 and both redraw flags before starting the canvas, so the first paint
     * after a start or resume is a full redraw.
     */
    public final void startApp() {
    	GameScreen.introStage=1;
    	GameScreen.redrawNeeded=true; GameScreen.refreshNeeded=true;
        canvas.setFullScreenMode(true);
        canvas.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
        Display.getDisplay(this).setCurrent(null);
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    /**
     * Font cells sit on a 7 by 10 pixel grid in the font image. For example, 'Д' in variant 0 is
     * row 0, column 4: the image is drawn at x+offset-28, clipped to width 7, and the pen then
     * advances 6. A space advances 4 and a newline moves down 10 and back to x. A character not in
     * the table draws nothing and does not advance.
     */
    public static final void drawText(String text, int x, int y, Graphics graphics, int fontVariant) {
        int offset=0;
        Main.text = text.toCharArray();
        if(SceneData.loaded) {
            // Holds one entry per character, spaces and newlines included, and each entry is the
            // pen position before that character is drawn.
            GameScreen.cursorPositions = new int[Main.text.length][2];
        }
        for(int i=0; i < Main.text.length; i++) {
            if(SceneData.loaded) {
                GameScreen.cursorPositions[i][0] = x + offset;
                GameScreen.cursorPositions[i][1] = y;
            }
            if(Main.text[i] == ' ') {
                offset += 4;
            } else if(Main.text[i] == '\n') {
                offset = 0;
                y += 10;
                if(SceneData.loaded) {
                    // Counts newlines across calls, because it is only incremented here and never
                    // reset.
                    GameScreen.scrollOffset++;
                }
                continue;
            } else {
                for(int j=0; j < 3; j++) {
                    for(int k=0; k < glyphChars[fontVariant][j].length; k++) {
                        if(Main.text[i] == glyphChars[fontVariant][j][k]) {
                            graphics.setClip(x + offset, y, Main.glyphWidths[fontVariant][j][k], 10);
                            graphics.drawImage(Main.images[fontVariant], x + offset + -(7*k), y + -(10*j), Graphics.LEFT | Graphics.TOP);
                            offset += Main.glyphWidths[fontVariant][j][k] - 1;
                        }
                    }
                }
            }
        }
        // Restores the clip to the full 128 by 128 area so that later drawing is not cut to the
        // last glyph.
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Works the same way as drawText, but reads the given array directly instead of copying into
     * Main.text.
     */
    public static final void drawChars(char[] text, int x, int y, Graphics graphics, int fontVariant) {
        int offset=0;
        if(SceneData.loaded) {
            GameScreen.cursorPositions = new int[text.length][2];
        }
        for(int i=0; i < text.length; i++) {
            if(SceneData.loaded) {
                GameScreen.cursorPositions[i][0] = x + offset;
                GameScreen.cursorPositions[i][1] = y;
            }
            if(text[i] == ' ') {
                offset += 4;
            } else if(text[i] == '\n') {
                offset = 0;
                y += 10;
                if(SceneData.loaded) {
                    GameScreen.scrollOffset++;
                }
                continue;
            } else {
                for(int j=0; j < 3; j++) {
                    for(int k=0; k < glyphChars[fontVariant][j].length; k++) {
                        if(text[i] == glyphChars[fontVariant][j][k]) {
                            graphics.setClip(x + offset, y, Main.glyphWidths[fontVariant][j][k], 10);
                            graphics.drawImage(Main.images[fontVariant], x + offset + -(7*k), y + -(10*j), Graphics.LEFT | Graphics.TOP);
                            offset += Main.glyphWidths[fontVariant][j][k] - 1;
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, 128, 128);
    }
    
    /**
     * Each call creates scene 2 and reloads the cursor image and frame data. Animations 1, 0 and 2
     * are drawn 12, 24 and 33 pixels below the anchor, and their labels sit 21 pixels to the right
     * at 12, 24 and 36.
     */
    public static final void drawHelp(Graphics graphics) {
    	SceneData scene;
        //cursor
        scene = SceneData.create(2);
        // If loading fails, the stack trace is printed and drawing goes on with whatever sprite
        // the scene already holds.
        try {
            scene.sprite = Image.createImage("/images/items/cursor.png");
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        scene.frames = GameScreen.loadSprites("/images/items/cursor.bin");
        int id = 1;
        // Picks the current frame of animation id from scene.timer.
        int frame = GameScreen.frameAt(scene.frames[id], scene.timer, true);
        GameScreen.drawSpriteParts(scene.sprite, MenuScreen.layout[2][3][2][4] + 5, MenuScreen.layout[2][3][2][5] + 12, graphics, scene.frames[id][frame]);
        id = 0;
        frame = GameScreen.frameAt(scene.frames[id], scene.timer, true);
        GameScreen.drawSpriteParts(scene.sprite, MenuScreen.layout[2][3][2][4] + 5, MenuScreen.layout[2][3][2][5] + 24, graphics, scene.frames[id][frame]);
        id = 2;
        frame = GameScreen.frameAt(scene.frames[id], scene.timer, true);
        GameScreen.drawSpriteParts(scene.sprite, MenuScreen.layout[2][3][2][4] + 5, MenuScreen.layout[2][3][2][5] + 33, graphics, scene.frames[id][frame]);
        drawText("- СТАНДАРТ", MenuScreen.layout[2][3][2][4] + 21, MenuScreen.layout[2][3][2][5] + 12, graphics, 0);
        drawText("- ДВИЖЕНИЕ", MenuScreen.layout[2][3][2][4] + 21, MenuScreen.layout[2][3][2][5] + 24, graphics, 0);
        drawText("- ВЗЯТЬ", MenuScreen.layout[2][3][2][4] + 21, MenuScreen.layout[2][3][2][5] + 36, graphics, 0);
    }
}
