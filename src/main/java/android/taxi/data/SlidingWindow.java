package android.taxi.data;

/**
 * Пока это только скользящее окно на три элемента
 */
public class SlidingWindow<T> {
	public T oldest = null;
	public T middle = null;
	public T latest = null;

	public boolean isFull() {
		return (oldest != null && middle != null && latest !=null);
	}

	/**
	 * Each push drops the previous oldest. The window is full only while the last three pushed
	 * values are all non-null.
	 */
	public boolean push(T newest) {
		oldest = middle;
		middle = latest;
		latest = newest;
		return isFull();
	}
}
