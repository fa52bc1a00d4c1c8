/**
 * Stand-in for the phone's store (the shop that sells the full game). The full game was never
 * bought: the store answers "not paid" to every question, so the program runs as the demo. Only
 * test code may set paid (by reflection), to reach the full edition.
 */
public class Store {

	private static boolean paid;

	/** Whether the full game has been bought. */
	public static boolean isPaid() {
		return paid;
	}

	/**
	 * Asks the store to sell the full game; answers whether it is paid now.
	 */
	public static boolean purchase() {
		return paid;
	}
}
