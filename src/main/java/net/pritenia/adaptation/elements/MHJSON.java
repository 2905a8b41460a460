package net.pritenia.adaptation.elements;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import net.pritenia.adaptation.sal.MHSystem;

/**
 * JSON text to and from the Java forms the callers cast to: an object is a mutable Map, an
 * array a Vector, a whole number an Integer (a Long when it does not fit), a boolean a Boolean.
 * Dates are written in the server format of MHUtils.MHDate.
 */
public class MHJSON {

	public static boolean isJSONString(String aStr) {
		if (aStr == null)
			return false;
		String s = aStr.trim();
		return s.startsWith("{") || s.startsWith("[");
	}

	/**
	 * Reads a JSON object from the assets or from a file; null when it is missing or unreadable.
	 */
	public static Map<String, Object> loadMapFrom(String aPath, boolean fromAssets) {
		InputStream in = null;
		try {
			in = fromAssets ? MHSystem.MHResources.openInputStream(aPath) : new FileInputStream(aPath);
			return new JSON2Java().getMap(MHUtils.MHStream.stringFrom(in));
		} catch (Exception e) {
			return null;
		} finally {
			MHUtils.closeNignoreException(in);
		}
	}

	/**
	 * Writes the map as JSON text over the file, making its folder when missing.
	 */
	public static boolean saveMapTo(Map<String, Object> aMap, String aPath) {
		try {
			File parent = new File(aPath).getParentFile();
			if (parent != null)
				parent.mkdirs();
			return MHUtils.MHString.writeStringToFile(new Java2JSON().getJstrFrom(aMap), aPath);
		} catch (JSONException e) {
			return false;
		}
	}

	public static class JSON2Java {

		public Map<String, Object> getMap(String aJson) throws JSONException {
			return toMap(new JSONObject(new JSONTokener(aJson)));
		}

		private Map<String, Object> toMap(JSONObject aObj) throws JSONException {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> it = aObj.keys(); it.hasNext();) {
				String key = it.next();
				map.put(key, toJava(aObj.get(key)));
			}
			return map;
		}

		private Object toJava(Object aVal) throws JSONException {
			if (aVal instanceof JSONObject)
				return toMap((JSONObject) aVal);
			if (aVal instanceof JSONArray) {
				JSONArray array = (JSONArray) aVal;
				Vector<Object> v = new Vector<Object>(array.length());
				for (int i = 0; i < array.length(); i++)
					v.add(toJava(array.get(i)));
				return v;
			}
			if (aVal instanceof Long && (Long) aVal == ((Long) aVal).intValue())
				return Integer.valueOf(((Long) aVal).intValue());
			return aVal == JSONObject.NULL ? null : aVal;
		}
	}

	public static class Java2JSON {

		public String getJstrFrom(Map<String, Object> aMap) throws JSONException {
			return getJObjectFrom(aMap).toString();
		}

		public JSONObject getJObjectFrom(Map<String, Object> aMap) throws JSONException {
			JSONObject obj = new JSONObject();
			for (Map.Entry<String, Object> e : aMap.entrySet())
				obj.put(e.getKey(), toJSON(e.getValue()));
			return obj;
		}

		@SuppressWarnings("unchecked")
		private Object toJSON(Object aVal) throws JSONException {
			if (aVal instanceof Map)
				return getJObjectFrom((Map<String, Object>) aVal);
			if (aVal instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object o : (Collection<Object>) aVal)
					array.put(toJSON(o));
				return array;
			}
			if (aVal instanceof Date)
				return MHUtils.MHDate.formatToServer((Date) aVal);
			return aVal == null ? JSONObject.NULL : aVal;
		}
	}
}
