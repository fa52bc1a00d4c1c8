/**
 * A menu or text page shown by Engine. Type 0 is a plain list, type 1 a list that goes back to the
 * menu it was opened from, type 2 a text page whose items are its lines.
 */
public class Menu {

	public String title;
	/** Kept as given, not copied: menus may share one array, and items are compared by reference. */
	public String[] items;
	public int type;
	/** The chosen item of a list, or the first line shown of a page. */
	public int selection;
	public Menu back;
	public Menu next;
	/** Select on this menu is handed to Engine2.onDemoSelect (the demo's buy menu). */
	public boolean actionable;

	public Menu(String title, String[] items, int type) {
		this.title = title;
		this.items = items;
		this.type = type;
	}

	/**
	 * Replaces the selected item with label itself (later == tests rely on the reference).
	 */
	public void setLabel(String label) {
		items[selection] = label;
	}
}
