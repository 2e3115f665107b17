/*
 * PropertyResolver backed by a Properties object, optionally filling templates found in the
 * values.
 */
package app.directions;

import java.util.Properties;

/**
 * Реализация {@link PropertyResolver}
 * для прозрачного построения {@link Properties} 
 * с динамическими значениями
 */
public class PlaceholderProperties implements PropertyResolver {
    private final boolean nested;
    private final Properties properties;

    public PlaceholderProperties(Properties properties, boolean nested) {
        this.properties = properties;
        this.nested = nested;
    }

    @Override
    public String resolve(String key) {
        // Null if the key is absent. When nested is true, the value is passed to
        // Utils.fillTemplate with this resolver, so any lookups made while filling read the same
        // properties.
        String result = properties.getProperty(key);

        return nested ?
                Utils.fillTemplate(result, this)
                : result;
    }
}
