package com.zoho.za.ueba.common.util;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between org.json values and Java arrays, lists and maps. A null array is treated as
 * empty. Never instantiated.
 */
public class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * The elements as they are stored (numbers, strings, objects), in order, as an ArrayList.
	 */
	public static List<Object> JSONArrayToList(JSONArray jsonArray) {
		ArrayList<Object> list = new ArrayList<>();
		if (jsonArray == null) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			// get keeps a JSON null as JSONObject.NULL, not as null.
			list.add(jsonArray.get(i));
		}
		return list;
	}

	public static Long[] toLongArray(JSONArray jsonArray) {
		return arrayToListOfLong(jsonArray).toArray(new Long[0]);
	}

	/**
	 * Each element read as a long, whether stored as a number or as its text.
	 */
	public static List<Long> arrayToListOfLong(JSONArray jsonArray) {
		List<Long> list = new ArrayList<>();
		if (jsonArray == null) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			// Numbers are truncated (2.9 gives 2). Text such as " 42 " is trimmed and parsed.
			// Other text, and a JSON null, throw NumberFormatException to the caller.
			list.add(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim()));
		}
		return list;
	}

	public static List<Integer> arrayToListOfInteger(JSONArray jsonArray) {
		List<Integer> list = new ArrayList<>();
		if (jsonArray == null) {
			return list;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.get(i);
			// Numbers beyond the int range wrap: 4294967297 gives 1.
			list.add(value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim()));
		}
		return list;
	}

	public static String[] toStringArray(JSONArray jsonArray) {
		if (jsonArray == null) {
			return new String[0];
		}
		String[] array = new String[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// A JSON null stays null here instead of becoming "null".
			array[i] = jsonArray.isNull(i) ? null : jsonArray.get(i).toString();
		}
		return array;
	}

	/**
	 * Message arguments: each element that is a key of the bundle is replaced by its text, any
	 * other element is kept as its string form.
	 */
	public static String[] toStringArray(JSONArray jsonArray, ADSResourceBundle rb) {
		String[] array = toStringArray(jsonArray);
		for (int i = 0; i < array.length; i++) {
			// Null elements, and every element when no bundle is given, are left as they are.
			if (array[i] == null || rb == null) {
				continue;
			}
			try {
				String text = rb.getString(array[i]);
				if (text != null) {
					array[i] = text;
				}
			} catch (Exception e) {
				// not a key of the bundle: the argument stays as it is
			}
		}
		return array;
	}

	public static JSONArray listToJSONArray(List<?> list) {
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	/**
	 * The map as an object; keys take their string form.
	 */
	public static JSONObject mapToJSONObject(Map<?, ?> map) {
		JSONObject jsonObject = new JSONObject();
		if (map == null) {
			return jsonObject;
		}
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// wrap turns collections, maps and arrays into JSON values. Keys with the same string
			// form collide, and the last one iterated wins.
			jsonObject.put(String.valueOf(entry.getKey()), JSONObject.wrap(entry.getValue()));
		}
		return jsonObject;
	}

	public static String mapToJSONString(Map<String, Object> map) {
		return mapToJSONObject(map).toString();
	}

	/**
	 * The top-level keys and values of the object; JSON null becomes null, nested values stay
	 * org.json values.
	 */
	public static Map<String, Object> JSONObjectToMap(JSONObject jsonObject) {
		Map<String, Object> map = new HashMap<>();
		if (jsonObject == null) {
			return map;
		}
		for (String key : jsonObject.keySet()) {
			Object value = jsonObject.get(key);
			map.put(key, JSONObject.NULL.equals(value) ? null : value);
		}
		return map;
	}

	/**
	 * The first object of the array whose key holds the value (compared as text), or an empty
	 * object when none does.
	 */
	public static JSONObject getObjectFromArray(JSONArray jsonArray, String key, Object value) {
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject element = jsonArray.optJSONObject(i);
				// Both sides are compared as text, so a stored 5 matches the value "5". A null
				// value matches the text "null", which a JSON null also has.
				if (element != null && element.has(key) && String.valueOf(element.get(key)).equals(String.valueOf(value))) {
					return element;
				}
			}
		}
		return new JSONObject();
	}

	/**
	 * The key's value, as text, of every object in the array that has the key.
	 */
	public static List<String> getValuesofKeyfromArray(JSONArray jsonArray, String key) {
		List<String> values = new ArrayList<>();
		for (Object value : getValueObjectofKeyfromArray(jsonArray, key)) {
			values.add(String.valueOf(value));
		}
		return values;
	}

	/**
	 * The key's value of every object in the array that has the key.
	 */
	public static List<Object> getValueObjectofKeyfromArray(JSONArray jsonArray, String key) {
		List<Object> values = new ArrayList<>();
		if (jsonArray == null) {
			return values;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject element = jsonArray.optJSONObject(i);
			if (element != null && element.has(key)) {
				// A JSON null is kept as JSONObject.NULL, and getValuesofKeyfromArray turns it
				// into "null".
				values.add(element.get(key));
			}
		}
		return values;
	}

	public static void removeIfPresent(JSONObject jsonObject, List<String> keys) {
		for (String key : keys) {
			// Absent keys are ignored.
			jsonObject.remove(key);
		}
	}

	/**
	 * Copies every key of source into target, replacing target's values, and returns target.
	 */
	public static JSONObject merge(JSONObject target, JSONObject source) {
		if (source != null) {
			for (String key : source.keySet()) {
				// Values are shared, not copied, so nested objects in target are the same
				// instances as in source.
				target.put(key, source.get(key));
			}
		}
		return target;
	}
}
