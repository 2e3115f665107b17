/*
 * A static table that maps answer indexes 0 to 4 to scores for the current group. A lookup falls
 * back to the default empty group when the current group lacks that slot. Defaults of 1, 3, 5, 7
 * and 10 are installed lazily when no entries were set.
 */
package android.taxi.data;

import android.taxi.net.ConnectionManager;

public class ScoreTable {

	private static String group = "";
	private static int maxAnswers = 5; // Максимальное количество ответов
	private static ScoreEntry[] entries;

	public static byte getScore(int index) {
		// An index of 5 or more is reported and answered with the score for index 0.
		if (index >= maxAnswers) {
			ConnectionManager.sendLogToServer("Указанный номер ответа превышает общее количество возможных ответов");
			return getScore(0);
		}
		ScoreEntry[] list = findEntries(group);
		// Fallback is per slot. For example, if group "A" has two entries, index 3 takes the
		// fourth default-group entry.
		if (list[index] == null) list = findEntries("");
		return list[index].score;
	}

	public static void initDefaults() {
		// Defaults are installed only when no table exists, so entries set earlier through
		// setEntries are kept.
		if (entries == null) {
			entries = new ScoreEntry[5];
			ScoreEntry score0 = new ScoreEntry();
			score0.score = 1;
			entries[0] = score0;
			ScoreEntry score1 = new ScoreEntry();
			score1.score = 3;
			entries[1] = score1;
			ScoreEntry score2 = new ScoreEntry();
			score2.score = 5;
			entries[2] = score2;
			ScoreEntry score3 = new ScoreEntry();
			score3.score = 7;
			entries[3] = score3;
			ScoreEntry score4 = new ScoreEntry();
			score4.score = 10;
			entries[4] = score4;
		}
	}

	public static void setGroup(String group) {
		ScoreTable.group = group;
	}

	public static void setEntries(ScoreEntry[] entries) {
		// Setting null makes the next lookup install the defaults again.
		ScoreTable.entries = entries;
	}

	private static ScoreEntry[] findEntries(String group) {
		if (entries == null) initDefaults();
		ScoreEntry[] list = new ScoreEntry[maxAnswers];
		// Matching entries fill the list in array order. More than maxAnswers in one group is
		// reported and the first maxAnswers are kept.
		for (int i = 0, index = 0; i < entries.length; i++) {
			if (entries[i].group.equals(group)) try {
				list[index++] = entries[i];
			} catch (ArrayIndexOutOfBoundsException e) {
				ConnectionManager.sendLogToServer("Количество ответов с одной группой превышает общее количество возможных ответов");
				return list;
			}
		}
		return list;
	}
}
