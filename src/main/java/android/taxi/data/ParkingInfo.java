package android.taxi.data;

public class ParkingInfo {

	public byte id;

	public String name;
	/**
	 * Stored as bytes, so orderCount and details range only -128..127.
	 */
	public byte orderCount;
	public byte details;
}
