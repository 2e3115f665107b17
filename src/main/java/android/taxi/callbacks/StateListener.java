package android.taxi.callbacks;

import android.taxi.net.ConnectionManager;

/**
 * Слушатель изменений состояния соединения
 */
public interface StateListener {
    /**
     * Вызывается когда изменилось состояние соединения
     * @param state новое состояние соединения
     */
    void onStateChanged(ConnectionManager.ConnectionState state);
}
