package android.taxi.util;

import java.util.Map;

import app.json.JsonPath;
import org.json.simple.JSONObject;
import ru.elite.client.R;

public class ZoneInfo
{
	public final int kind, weight, priority;

	public final JSONObject attributes;

	public ZoneInfo(int kind, int weight, int priority, JSONObject attributes)
	{
		this.kind = kind;
		this.weight = weight;
		this.priority = priority;

		this.attributes = attributes;
	}

	public int valueFor(String name)
	{
		if (attributes == null || attributes.isEmpty())
			return R.drawable.logo;

		Integer val = JsonPath.getInteger(attributes, name);
		if (val != null)
			return val;

		return ((Number) ((Map.Entry) attributes.entrySet().iterator().next()).getValue()).intValue();
	}
}
