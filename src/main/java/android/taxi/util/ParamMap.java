/*
 * Builds a string-keyed HashMap from alternating name and value arguments. A trailing name without
 * a value is dropped, and a repeated name keeps its last value.
 */
package android.taxi.util;

import java.util.HashMap;

public class ParamMap<T>
		extends HashMap<String, Object>
{
	public static <T> ParamMap<T> of(Object... parts)
	{
		ParamMap<T> map = new ParamMap<T>();
		String name = null;
		for (Object obj : parts)
		{
			if (name == null)
				name = (String) obj;
			else
			{
				map.put(name, obj);
				name = null;
			}
		}
		return map;
	}

}
