import javax.microedition.lcdui.Canvas;

/**
 * Names of keys as this device shows them.
 */
public class Labels {

	/**
	 * The display name of the help key (mask 4096, '*').
	 */
	public static String getLabel() {
		return Engine.instance.getKeyName(Canvas.KEY_STAR);
	}
}
