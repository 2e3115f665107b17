/*
 * Reads typed values out of json-simple trees. Static helpers take a JSONObject or JSONArray with
 * a key or index, convert numbers and numeric strings where they can, and return null when the
 * container or value is missing or of the wrong kind. resolve walks a slash-separated path and
 * wraps the result in a JsonNode. An instance holds one parsed object or array, and its getArray,
 * getString and getFloat pass the object to the static helpers, so they return null when the text
 * held an array.
 */
package app.json;

import java.util.Arrays;
import java.util.LinkedList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JsonPath {

    JSONObject object = null;
    JSONArray array = null;

    /**
     * Text that parses to neither an object nor an array leaves both fields null.
     */
    public JsonPath(String text) {
        Object parse = JSONValue.parse(text);
        if (parse instanceof JSONObject) object = (JSONObject) parse;
        if (parse instanceof JSONArray) array = (JSONArray) parse;
    }

    public JsonPath(JSONObject item) {
        object = item;
    }

    /**
     * Splits the path on "/": resolve(root, "routes/0/legs") reads key "routes", then index 0,
     * then key "legs". A leading slash yields an empty first segment, which is looked up as the
     * key "".
     */
    public static JsonNode resolve(Object list, String path) {

        return resolveSegments(list, new LinkedList<String>(Arrays.asList(path.split("/"))));
    }

    /**
     * Consumes the segment list as it walks. Objects are indexed by key and arrays by numeric
     * segment. A non-numeric segment on an array returns null itself rather than a node. A scalar
     * with segments left, or a missing key, gives a node holding null. An index past the array's
     * end throws IndexOutOfBoundsException, since JSONArray is a list.
     */
    public static JsonNode resolveSegments(Object list, LinkedList<String> path) {
        if (path.isEmpty()) return new JsonNode(list);
        while (!path.isEmpty() && list != null) {
            String part = path.removeFirst();
            if (list instanceof JSONObject) {
                list = ((JSONObject) list).get(part);
            } else if (list instanceof JSONArray) {
                Integer integer = parseInteger(part);
                if (integer == null) return null;
                list = ((JSONArray) list).get(integer);

            } else return new JsonNode(null);

        }
        return new JsonNode(list);
    }

    /**
     * Numbers are narrowed to float and numeric strings are parsed. A string that fails to parse
     * gives null, because result is still null at that point. An out-of-range index throws rather
     * than returning null.
     */
    public static  Float getFloatAt(JSONArray array, Integer index) {
        if (array == null) {
            return null;
        }
        if (index == null) return null;
        Object object = array.get(index);
        Float result = null;
        if (object instanceof Number) result =  ((Number) object).floatValue();
        if (object instanceof String) try {
            return Float.parseFloat((String) object);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Goes through getLong, so the string "12" gives 12, and intValue keeps only the low 32 bits,
     * so 4294967297 gives 1.
     */
    public static Integer getInteger(JSONObject object, String key) {
        Long result = getLong(object, key);
        if (result == null) {
            return null;

        }
        return result.intValue();
    }

    /**
     * Follows the same rules as getFloatAt, at double precision.
     */
    public static Double getDoubleAt(JSONArray array, Integer index) {
        if (array == null) {
            return null;
        }
        if (index == null) return null;
        Object object = array.get(index);
        Double result = null;
        if (object instanceof Number) result = ((Number) object).doubleValue();
        if (object instanceof String) try {
            return Double.parseDouble((String) object);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Numbers are truncated, so 12.7 gives 12; strings must be whole numbers, so "12.7" gives
     * null.
     */
    public static Long getLong(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        Object temp = object.get(key);
        Long result = null;
        if (temp instanceof Number) {
            result = ((Number) temp).longValue();
        }
        if (temp instanceof String) {
            try {
                result = Long.parseLong((String) temp);
            } catch (Exception e) {
                return result;
            }
        }
        return result;
    }

    /**
     * A string gives true only for "true" in any letter case and false for anything else; other
     * non-Boolean values give null.
     */
    public static Boolean getBoolean(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        Object temp = object.get(key);
        Boolean result = null;
        if (temp instanceof Boolean) result = (Boolean) temp;
        if (temp instanceof String) {
            try {
                return Boolean.parseBoolean((String) temp);
            } catch (Exception e) {
                return result;
            }
        }
        return result;
    }



    /**
     * Unlike getFloatAt, the index must not be null here.
     */
    public static JSONArray getArrayAt(JSONArray array, Integer index) {
        if (array == null) {
            return null;
        }
        Object o = array.get(index);
        if (o instanceof JSONArray) return (JSONArray) o;
        return null;
    }

    /**
     * Non-string values are rendered with toString, so the number 42 gives "42" and a nested
     * object gives its JSON text.
     */
    public static String getString(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        Object o = object.get(key);

        if (o instanceof String) return ((String) o);

        if (o != null) return o.toString();
        return null;
    }

    /**
     * Returns null when the text's top level is not an object, as with "[1]".
     */
    public static JSONObject parseObject(String input) {
        if (input == null)
            return null;
        Object list = JSONValue.parse(input);
        if (list instanceof JSONObject) {
            return (JSONObject) list;
        }
        return null;
    }
    public static Float getFloat(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        if (key==null) return null;
        Object object1 = object.get(key);
        Float result = null;
        if (object1 instanceof Number) result =  ((Number) object1).floatValue();
        if (object1 instanceof String) try {
            return Float.parseFloat((String) object1);
        } catch (Exception e) {
            return result;
        }
        return result;
    }
    /**
     * Counterpart of parseObject for a top-level array.
     */
    public static JSONArray parseArray(String input) {
        if (input == null)
            return null;
        Object list = JSONValue.parse(input);
        if (list instanceof JSONArray) {
            return (JSONArray) list;
        }
        return null;
    }
    /**
     * Does no trimming, so " 3" gives null; resolveSegments uses this for array segments.
     */
    public static Integer parseInteger(String input) {
        if (input == null) return null;
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static JSONArray getArray(JSONObject item, String key) {
        if (item == null) {
            return null;
        }
        Object listItem = item.get(key);
        if (listItem instanceof JSONArray) {
            return (JSONArray) listItem;
        }
        return null;
    }
    public static JSONObject getObject(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        Object o = object.get(key);
        if (o instanceof  JSONObject)
        {
            return ((JSONObject) o);
        }
        return null;
    }

    /**
     * The instance getters read only the object field.
     */
    public JSONArray getArray(String key) {
        if (object != null) {
            return getArray(object, key);
        }
        return null;
    }
    public String getString(String key) {
        if (object != null) {
            return getString(object, key);
        }
        return null;
    }



    public Float getFloat(String key) {
        if (object != null) {
            return getFloat(object, key);
        }
        return null;
    }

}
