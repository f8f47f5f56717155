/** One entry of a menu: its label, where it is drawn, the menus it opens and goes back to, and the menu state it puts. */
public final class MenuItem {

    public String label;
    public int x, y;
    public int targetMenu;
    public int backMenu;
    public int state;

    /**
     * Leaves label null and every number 0.
     */
    public MenuItem() {
    }

    /**
     * The fields are stored exactly as they are passed in.
     */
    public MenuItem(final String label, final int x, final int y, final int targetMenu, final int backMenu, final int state) {
        this.label = label;
        this.x = x;
        this.y = y;
        this.targetMenu = targetMenu;
        this.backMenu = backMenu;
        this.state = state;
    }
}
