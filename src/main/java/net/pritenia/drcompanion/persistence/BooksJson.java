/*
 * Converts vectors of metadata objects to and from JSON by reflection, each stored under a
 * top-level "data" array. The key list passed in for a type picks which fields are read or
 * written, one by one through getFieldSafe, and Date fields go through the server date format both
 * ways. History entries have two special cases: a field whose type is the container's Vector class
 * holds nested unfolded sections, and the fifth key goes through url() and setUrl. Book lists use
 * the static methods with LocalBooks.BookListEntry; assets, which also store the current history
 * index, and bookmarks use instance methods.
 */
package net.pritenia.drcompanion.persistence;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BooksJson {
	
	static private final String iDataKey = "data";
	static private final String iHistoryIdxKey = "inHistoryIdx";
	
	/**
	 * Writes each object as a JSON object with one entry per key; a null vector gives null instead
	 * of an empty array. A field of the container's type on any class other than History makes the
	 * whole store fail.
	 */
	static private JSONArray extractArrayFrom(Vector<Object> aArrayOfObjectContainer, Class<?> aType, String[] aKeys) throws Exception {
		JSONArray arObject = null;
		
		if(aArrayOfObjectContainer !=null) {
			arObject = new JSONArray();
			for (Object so : aArrayOfObjectContainer) {
				JSONObject jor = new JSONObject();
				
				int i=0;
				for (String key : aKeys) {
					Field f = getFieldSafe(aType, key);
					
					Object v = null;
					if(f.getType().equals(aArrayOfObjectContainer.getClass())) {
						if(aType.equals(MHMetadata.History.class)) {
							MHMetadata.History h = (MHMetadata.History)so; 
							v = extractArrayFrom(h.iUnfoldedDivSections, MHMetadata.UnfoldedSections.class, MHMetadata.History.iUnfoldedSectionsKeys);
						} else {
							throw new Exception("MalFormed JSON persistence.");
						}
					} else {
						// Key index 4 of a History is taken from url() rather than from the field,
						// matching setUrl in extractObject.
						if(i==4 && aType.equals(MHMetadata.History.class)) {
							MHMetadata.History h = (MHMetadata.History)so; 
							v = h.url();
						} else {
							v = f.get(so);
							// Dates are stored as server-format strings, which extractObject
							// parses back.
							if(v != null && f.getType().equals(Date.class)) {
								if(v instanceof Date) {
									v = MHUtils.MHDate.formatToServer((Date)v);
								}
							}
						}
					}
					
					
					jor.put(key, v);
					i++;
				}
				
				arObject.put(jor);
			}
		}
		  
		return arObject;
	}
	
	/**
	 * Appends to aTo, so existing entries are kept; a non-object element fails the load after the
	 * earlier elements have already been added.
	 */
	static private void extractArrayTo(JSONArray aArray, Vector<Object> aTo, Class<?> aType, String[] aKeys) throws Exception {
		for(int i=0; i<aArray.length(); i++) {
			Object o = aArray.get(i);
			if(o instanceof JSONObject) {
				aTo.add(extractObject((JSONObject)o, aType, aKeys));
			} else {
				throw new Exception("MalFormed JSON persistence.");
			}
		}
	}
	
	static public MHMetadata.BookListEntry extractBookEntryFrom(JSONObject aJO) throws Exception {
		return (MHMetadata.BookListEntry) extractObject(aJO, LocalBooks.BookListEntry.class, MHMetadata.BookListEntry.iJsonKeys);
	}
	
	static public Vector<Object> extractBooksListFrom(JSONArray aArray) throws Exception {
		Vector<Object> rv = new Vector<Object>();
		extractArrayTo(aArray, rv, LocalBooks.BookListEntry.class, MHMetadata.BookListEntry.iJsonKeys);
		return rv;
	}

	/**
	 * Creates the object through its no-argument constructor, even if that constructor is not
	 * public, then fills only the keys present in the JSON; missing keys keep the constructor's
	 * values. Nested objects are rejected, and arrays are accepted only as a History's unfolded
	 * sections.
	 */
	static private Object extractObject(JSONObject aJObject, Class<?> aType, String[] aKeys) throws Exception {
		Object o = null;
		Constructor<?> constr = aType.getDeclaredConstructor();
		constr.setAccessible(true);
		o = constr.newInstance();

		int i=0;
		for(String k : aKeys) {
			if(aJObject.has(k)) {
				Object koVal = aJObject.get(k);
				
				if(koVal.getClass().equals(JSONObject.class)) {
					throw new Exception("MalFormed JSON persistence.");
				} else if (koVal.getClass().equals(JSONArray.class)) { 
					if(aType.equals(MHMetadata.History.class)) {
						MHMetadata.History h = (MHMetadata.History)o; 
						h.iUnfoldedDivSections = new Vector<Object>();
						extractArrayTo((JSONArray)koVal, h.iUnfoldedDivSections, MHMetadata.UnfoldedSections.class, MHMetadata.History.iUnfoldedSectionsKeys);
					} else {
						throw new Exception("MalFormed JSON persistence.");
					}
				} else {
					if(i==4 && aType.equals(MHMetadata.History.class)) {
						MHMetadata.History h = (MHMetadata.History)o; 
						h.setUrl((String)koVal);
					} else {
						Field f = getFieldSafe(aType, k);
						
						if(f.getType().equals(Date.class)) {
							koVal = MHUtils.MHDate.parseFromServer(koVal.toString());
						}
						
						f.set(o, koVal);
					}
				}
			}
			// i counts every key, present or not, so index 4 always means the fifth key of aKeys.
			i++;
		}
		
		return o;
	}

	/**
	 * Tries the class's own declared fields of any visibility first, then falls back to public
	 * fields, inherited ones included; if both lookups fail, the second one's exception
	 * propagates.
	 */
	static private Field getFieldSafe(Class<?> aType, String aName) throws Exception {
		Field f = null;
		try {
			f = aType.getDeclaredField(aName);
		} catch (Exception e1) {
			f = aType.getField(aName);
		}
		return f;
	}

	public static Vector<Object> loadBooksListFrom(InputStream aIs) throws Exception {
		String s = MHUtils.MHStream.stringFrom(aIs);
		JSONObject jsonObject = new JSONObject(s);
		
		Object res = jsonObject.get(iDataKey); 
		if(res.getClass()== JSONArray.class) {
			Vector<Object> arrObject = new Vector<Object>();
			extractArrayTo((JSONArray)res, arrObject, LocalBooks.BookListEntry.class, MHMetadata.BookListEntry.iJsonKeys);
			return arrObject;
		} else {
			throw new Exception("MalFormed JSON persistence.");
		}
	}

	public static void storeBooksList(OutputStream aOs, Vector<Object> aData) throws Exception {
		JSONObject jsonObject = new JSONObject();
		JSONArray ja = extractArrayFrom(aData, LocalBooks.BookListEntry.class, MHMetadata.BookListEntry.iJsonKeys);
		jsonObject.put(iDataKey, ja);
		MHUtils.MHStream.appendStringTo(jsonObject.toString(), aOs);
	}

	public int loadAssets(InputStream aIs, Vector<Object> aData) throws Exception {
		String s = MHUtils.MHStream.stringFrom(aIs);
		JSONObject jsonObject = new JSONObject(s);
		
		Object res = jsonObject.get(iDataKey); 
		if(res.getClass()== JSONArray.class) {
			extractArrayTo((JSONArray)res, aData, MHMetadata.History.class, MHMetadata.History.iJsonKeys);
		} else {
			throw new Exception("MalFormed JSON persistence.");
		}

		int inHistoryIdx = 0;
		// org.json's get throws for a missing key, so the index entry must exist; a value that is
		// not an Integer leaves the index at 0.
		Object o = jsonObject.get(iHistoryIdxKey);
		if(o!=null && o instanceof Integer) {
			inHistoryIdx = (Integer)o;
		}
		
		return inHistoryIdx;
	}

	public void loadBookmarks(InputStream aIs, Vector<Object> aData) throws Exception {
		String s = MHUtils.MHStream.stringFrom(aIs);
		JSONObject jsonObject = new JSONObject(s);
		
		Object res = jsonObject.get(iDataKey);
		if(res.getClass() == JSONArray.class) {
			extractArrayTo((JSONArray)res, aData, MHMetadata.Bookmark.class, MHMetadata.Bookmark.iJsonKeys);
		} else {
			throw new Exception("MalFormed JSON persistence.");
		}
	}

	public void storeAssets(OutputStream aOs, Vector<Object> aData, int aInHistoryIdx) throws Exception {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(iHistoryIdxKey, aInHistoryIdx);		
		JSONArray ja = extractArrayFrom(aData, MHMetadata.History.class, MHMetadata.History.iJsonKeys);
		jsonObject.put(iDataKey, ja);
		MHUtils.MHStream.appendStringTo(jsonObject.toString(), aOs);
	}

	public void storeBookmarks(OutputStream aOs, Vector<Object> aData) throws Exception {
		JSONObject jsonObject = new JSONObject();
		
		JSONArray ja = extractArrayFrom(aData, MHMetadata.Bookmark.class, MHMetadata.Bookmark.iJsonKeys);
		jsonObject.put(iDataKey, ja);
		MHUtils.MHStream.appendStringTo(jsonObject.toString(), aOs);
	}

}
