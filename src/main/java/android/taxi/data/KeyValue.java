/*
 * A plain mutable pair of strings with no behaviour of its own.
 */
package android.taxi.data;

public class KeyValue {
	public String key;
	public String value;
}
