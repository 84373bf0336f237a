/**
 * A menu screen: a title, its items, the item selected and the menu that the back key returns to.
 */
public final class Menu {

    public String title;
    public String[] items;
    public int[] actions;
    public int selected, top;
    public Menu parent;

    public Menu(String title, String[] items, int[] actions, Menu parent) {
        this.title = title;
        this.items = items;
        this.actions = actions;
        this.parent = parent;
    }
}
