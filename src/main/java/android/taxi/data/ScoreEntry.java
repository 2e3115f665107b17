/*
 * A score tagged with a group name; the empty group is the default set in ScoreTable.
 */
package android.taxi.data;

public class ScoreEntry {
	public String group = "";
	public byte score;

	public String toString() {
		return String.valueOf(score);
	}
}
