package app.directions;

/**
 * Фасад для резолвинга свойств
 * Используется для подставки динамических значений
 * в {@link java.util.Properties}
 */
public interface PropertyResolver {
    /**
     * Returns the value for key. Implementations may expand placeholders inside it.
     */
    String resolve(String key);
}
