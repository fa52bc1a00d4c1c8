/**
 * Names of keys as the game shows them.
 */
public class Labels {

	/**
	 * The label of the help key (mask 4096), the '*' key.
	 */
	public static String getLabel() {
		return "*";
	}
}
