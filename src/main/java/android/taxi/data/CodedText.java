/*
 * A text with a numeric code and an enabled flag; toString shows only the text.
 */
package android.taxi.data;

public class CodedText {
	public boolean enabled;
	public String text;
	public short code;

	public CodedText() {
	}

	public CodedText(String text, int code) {
		this.text = text;
		// The code is narrowed to a short, so out-of-range values wrap: 40000 becomes -25536.
		this.code = (short) code;
	}

	public String toString() {
		return text;
	}
}
