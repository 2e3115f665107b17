package android.taxi.data;

public class ParkingInfo {

	public byte kind;

	public String name;
	/**
	 * Stored as bytes, so capacity and price range only -128..127.
	 */
	public byte capacity;
	public byte price;
}
