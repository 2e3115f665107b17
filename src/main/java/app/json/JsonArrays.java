/*
 * Collects the varargs into a new JSONArray in argument order; calling it with no arguments gives
 * an empty array.
 */
package app.json;

import java.util.Arrays;

import org.json.simple.JSONArray;

public class JsonArrays {

    public static JSONArray of(Object ... elements)
    {
        JSONArray result = new JSONArray();
        result.addAll(Arrays.asList(elements));
        return result;
    }

}
