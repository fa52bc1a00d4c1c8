/**
 * One footballer of the career: the player file's record, patched by the career's saved overrides.
 */
public final class MenuEntry {

	public String name;
	/** Market value in K, read unsigned. */
	public short price;
	/** [0] and [1] positions (category << 4 | side), [3] attack, [4] defence, [5] to [8] skills, [11] age. */
	public byte[] stats;
	/** [0] is the id in the player file, the key of the saved overrides; null for generated copies. */
	public int[] ids;
	public short team;
	/** Index in the club's squad. */
	public byte slot;
	public short number;

	/**
	 * Overall rating: twice the value of the position (defence for keepers and defenders, attack for
	 * forwards, half of each for midfielders) plus the four skills, over six.
	 */
	public int getRating() {
		int category = stats[0] >> 4;
		int main = category < 2 ? stats[4] : category == 3 ? stats[3] : (stats[3] + stats[4]) >> 1;

		return (main * 2 + stats[5] + stats[6] + stats[7] + stats[8]) / 6;
	}
}
