/*
 * Wraps one value taken from parsed JSON and converts it on request. Each conversion returns null
 * rather than throwing when the value is missing or of another kind. JsonPath.resolveSegments
 * hands back its results in this wrapper.
 */
package app.json;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonNode {
    public Object getValue() {
        return value;
    }

    private Object value;

    public JsonNode(Object value) {

        this.value = value;
    }

    private Integer parseInteger(String input) {
        if (input == null) return null;
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Numbers are narrowed, so 3.9 gives 3. Strings must be plain integers, so " 7" or "3.9" give
     * null, whereas asDouble trims and parses them to 7.0 and 3.9.
     */
    public Integer asInteger() {
        if (value instanceof Integer) return ((Integer) value);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) return parseInteger(((String) value));
        return null;
    }

    private Double parseDouble(String input) {
        if (input == null) return null;
        try {
            return Double.parseDouble(input.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Numbers are widened, e.g. 3 gives 3.0; numeric strings such as "55.75" are parsed.
     */
    public Double asDouble() {
        if (value instanceof Double) return ((Double) value);
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) return parseDouble(((String) value));
        return null;
    }

    /**
     * A number is returned as parsed (json-simple gives Long or Double); a numeric string as a
     * Double.
     */
    public Number asNumber() {
        if (value instanceof Number) return ((Number) value);
        return asDouble();
    }

    /**
     * Non-string values use toString, so a Long 5 gives "5"; only a null value yields null.
     */
    public String asString() {
        if (value instanceof String) return (String) value;
        if (value == null) return null;
        return value.toString();
    }

    /**
     * Returns null, not an empty array, when the value is of any other kind.
     */
    public JSONArray asArray() {
        if (value instanceof JSONArray) return (JSONArray) value;
        return null;
    }

    public JSONObject asObject() {
        if (value instanceof JSONObject) return (JSONObject) value;
        return null;
    }

    @Override
    public String toString() {
        // Unlike asString, a null value prints as the text "null".
        if (value==null) return "null";
        return value.toString();
    }
}
