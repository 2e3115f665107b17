/*
 * Plain holder for one GPS reading: position, speed, course, an int time and an optional accuracy,
 * set through public fields or the two constructors.
 */
package app.directions;

/**
 * GPS-точка
 */
public class GpsFix {
	public double lat;
	public double lon;
	public float speed;
	public int time;
	public float course;

	/**
	 * точность позиции
	 */
	public float accuracy;

	public GpsFix() {}

	/**
	 * The arguments are course, longitude, latitude, so longitude comes before latitude.
	 */
	public GpsFix(float mCourse, double mLongitude, double mLatitude, float mSpeed, int mTime) {
		this.course = mCourse;
		this.lat = mLatitude;
		this.lon = mLongitude;
		this.speed = mSpeed;
		this.time = mTime;
	}

	public GpsFix(float mCourse, double mLongitude, double mLatitude, float mSpeed, int mTime, float mAccuracy) {
		this.course = mCourse;
		this.lat = mLatitude;
		this.lon = mLongitude;
		this.speed = mSpeed;
		this.time = mTime;
		this.accuracy = mAccuracy;
	}

	/**
	 * True only at exactly 0.0, 0.0, which is what a default-constructed fix holds.
	 */
	public boolean isOrigin() {
		return lat == 0.0 && lon == 0.0;
	}

	@Override
	public String toString() {
		return "course=" + course + " lat=" + lat + " lon=" + lon + " speed=" + speed + " time=" + time;
	}

}
