package android.taxi.services;

/**
 * Слушатель событий {@link SoundServiceKx}
 */
public interface SoundServiceListener {
	/**
	 * Receives the service that became ready.
	 */
	void onSoundReady(SoundServiceKx service);
}
