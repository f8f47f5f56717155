/*
 * Checks the menus of the running game. The @Before waits for the main menu, menu 0, and each test
 * returns there with LEFT_SOFT, so every test starts from the same place. Menus are identified by
 * MenuScreen.menuId, and the soft-key pair shown by MenuScreen.state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class MenuTest {

    @Before
    public void inMainMenu() throws Exception {
        Play.inMenu(0);
    }

    @Test
    public void mainMenuMovesWrappingOpensAndAsksBeforeExit() throws Exception {
        // Entries 0 to 2 wrap in both directions.
        Play.key(Play.UP);
        assertEquals("up from the first entry wraps to ПОМОЩЬ", 2, MenuScreen.selected);
        Play.key(Play.DOWN);
        assertEquals("down from the last entry wraps to НОВАЯ ИГРА", 0, MenuScreen.selected);
        Play.key(Play.DOWN);
        // RIGHT_SOFT opens entry 1 as menu 2. LEFT_SOFT goes back to 0, and LEFT_SOFT in the main
        // menu asks before exit in menu 6.
        Play.key(Play.RIGHT_SOFT);
        Play.inMenu(2);
        Play.key(Play.LEFT_SOFT);
        Play.inMenu(0);
        Play.key(Play.LEFT_SOFT);
        Play.inMenu(6);
        assertEquals("ВЫХОД ИЗ ИГРЫ? offers НЕТ / ДА", 10, MenuScreen.state);
        Play.key(Play.LEFT_SOFT);
        Play.inMenu(0);
    }

    @Test
    public void settingsSwitchTheMusicOnAndOff() throws Exception {
        Play.choose(1);
        Play.inMenu(2);
        Play.key(Play.FIRE);
        assertEquals("МУЗЫКА   ДА", musicLabel());
        // Fire toggles the music. When on, the player is started; when off, the field is null and
        // the old player is closed, as GameState.stop does.
        assertEquals(Player.STARTED, Main.instance.state.player.getState());
        final Player playing = Main.instance.state.player;
        Play.key(Play.FIRE);
        assertEquals("МУЗЫКА   НЕТ", musicLabel());
        assertNull(Main.instance.state.player);
        assertEquals(Player.CLOSED, playing.getState());
        Play.key(Play.LEFT_SOFT);
        Play.inMenu(0);
    }

    @Test
    public void helpShowsTheThreeCursorsWithTheirNames() throws Exception {
        Play.choose(2);
        Play.inMenu(4);
        assertEquals("only НАЗАД", 13, MenuScreen.state);
        // Elements 4 and 5 of this layout box are the x and y that the help rows are measured
        // from.
        final short[] corner = MenuScreen.layout[2][3][2];
        // Offsets from that corner: cursor shapes at x+5 and y+12, 24 and 33; their names at x+21
        // and y+12, 24 and 36.
        final int[] shapes = {12, 24, 33}, names = {12, 24, 36};
        for (int row = 0; row < 3; row++) {
            assertEquals("cursor shape " + row, 0xffffff, Play.pixel(corner[4] + 5, corner[5] + shapes[row]));
            assertEquals("its name", 0x281e14, Play.pixel(corner[4] + 21, corner[5] + names[row]));
        }
        Play.key(Play.LEFT_SOFT);
        Play.inMenu(0);
    }

    private static String musicLabel() throws Exception {
        // items is private, so reflection reads the live menu's labels; [2][0] is the first entry
        // of menu 2, the music line.
        final Field items = MenuScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        final Object menu = Main.instance.canvas.menu;
        assertNotNull(menu);
        return ((MenuItem[][]) items.get(menu))[2][0].label;
    }
}
