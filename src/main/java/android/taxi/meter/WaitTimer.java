package android.taxi.meter;

import app.directions.GpsFix;
import app.directions.ParamMap;

/**
 * Taxometer calls computeWait on each stay tick and markMoved on each distance tick.
 */
public interface WaitTimer {

	/**
	 * Возвращает время ожидания в миллисекундах, которое нужно
	 * засчитать для новой позиции.
	 */
	long computeWait(GpsFix pos);

	/** Сбрасывает отметку времени последнего замера. */
	void refresh();

	/** Вызывается при учёте пройденного расстояния. */
	void markMoved(double distanceKm);

    void handleAction(ParamMap<?> args);

    void resume();

	boolean isWaiting();

}
