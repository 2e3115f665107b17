package app.directions.func;

/**
 * Receives a value, e.g. a running service or the result of a check.
 */
public interface Callback<T> {
    void call(T value);
}
