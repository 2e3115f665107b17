/*
 * HashMap built from alternating key/value arguments, with casting getters. of("a", 1, "b", true)
 * yields {a=1, b=true}. A trailing key with no value is dropped, and a key argument that is not a
 * String throws ClassCastException.
 */
package app.directions;

import java.util.HashMap;

public class ParamMap<T>  extends HashMap<String, Object> {
    public static <T> ParamMap<T> of(Object...params) {
        ParamMap<T> paramMap = new ParamMap<T>();
        String key = null;

        for (Object param : params) {
            if (key == null) {
                key = (String)param;
            } else {
                paramMap.put(key, param);
                key = null;
            }
        }

        return paramMap;
    }

    public Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    /**
     * Returns null both when the key is missing and when the value has another type.
     */
    public <E> E getTyped(String key, Class<E> type) {
        Object value = get(key);

        return type.isInstance(value)
                ? (E) value : null;
    }

    public String getString(String key) {
        return (String) get(key);
    }
}
