/*
 * Keeps a persistent list of JSON objects in a private app file by serializing them as a list of
 * strings. Every public method runs under one static lock, so instances in the same process do not
 * interleave reads and writes. add and delete read the whole list, change it and write it back;
 * load parses the stored strings back into JSONObject values.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineBookmarkSerializer {
	
	private static final String FILE_NAME = "needToUpdateBookmarks";
	
	private static Object lock = new Object();
	
	private final Context mContext;
	
	public OnlineBookmarkSerializer(Context context) {
		mContext = context;
	}
	
	public void save(final List<JSONObject> jsons) {
		synchronized (lock) {
			// Null or empty input leaves the file unchanged, so deleteAll is the way to clear it;
			// any other input replaces the whole file.
			if (jsons == null || jsons.isEmpty()) return;
			List<String> jsonStrings = convertJSONObjectListToStringList(jsons);
			doSerialize(jsonStrings);
		}
	}
	
	public void add(final JSONObject json) {
		synchronized (lock) {
			if(json == null) return;
			List<String> jsonStrings = doDeserialize();
			// A missing file reads as an empty list, so the first add creates the file with one
			// entry.
			jsonStrings.add(json.toString());
			doSerialize(jsonStrings);
		}
	}
	
	public List<JSONObject> load() {
		synchronized (lock) {
			List<String> jsonStrings = doDeserialize();
			List<JSONObject> jsons;
			if(jsonStrings == null || jsonStrings.size() < 1) {
				jsons = new ArrayList<JSONObject>();
			} else {
				jsons = convertStringListToJSONObjectList(jsonStrings);
			}
			return jsons;
		}
	}
	
	public void deleteAll() {
		synchronized (lock){
			doSerialize(new ArrayList<String>());
		}
	}
	
	/**
	 * @param targets
	 * @return deleted count
	 */
	public int delete(final List<JSONObject> targets) {
		synchronized (lock){
			List<String> jsonStrings = doDeserialize();
			int deletedCount = 0;
			if(jsonStrings == null || jsonStrings.size() < 1) return deletedCount;
			List<String> targetStrings = convertJSONObjectListToStringList(targets);
			List<String> restJsonStrings = new ArrayList<String>();
			for(String jsonString : jsonStrings) {
				// Matching uses the exact string form, and every stored copy equal to a target is
				// removed and counted. For example, two identical stored entries and one matching
				// target give a count of 2.
				if(!targetStrings.contains(jsonString)) {
					restJsonStrings.add(jsonString);
				} else {
					deletedCount++;
				}
			}
			doSerialize(restJsonStrings);
			return deletedCount;
		}
	}
	
	
	private List<String> convertJSONObjectListToStringList(final List<JSONObject> jsons) {
		List<String> jsonStrings = new ArrayList<String>(jsons.size());
		for(JSONObject json : jsons) {
			jsonStrings.add(json.toString());
		}
		return jsonStrings;
	}
	
	private List<JSONObject> convertStringListToJSONObjectList(final List<String> jsonStrings) {
		List<JSONObject> jsons = new ArrayList<JSONObject>(jsonStrings.size());
		// The try block surrounds the whole loop, so the first string that fails to parse stops
		// conversion and only the objects before it are returned.
		try {
			for(String jsonString : jsonStrings) {
				JSONObject json = new JSONObject(jsonString);
				jsons.add(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsons;
	}
	
	private void doSerialize(final List<String> jsonStrings) {
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier content of the file with this list.
			FileOutputStream fos = mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(jsonStrings);
		    oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) {
					oos.close();
					oos = null;
				}
			} catch (Exception e) {
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<String> doDeserialize() {
		ObjectInputStream ois = null;
		List<String> jsonStrings = new ArrayList<String>();
		// A missing or unreadable file leaves the empty list in place, so callers get an empty
		// list rather than null.
		try {
			FileInputStream fis = mContext.openFileInput(FILE_NAME);
			ois = new ObjectInputStream(fis);
			jsonStrings = (List<String>) ois.readObject();
		}catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
					ois = null;
				}
			} catch (Exception e) {
			}
		}
		return jsonStrings;
	}

}
