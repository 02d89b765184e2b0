/*
 * Holds one online bookmark or folder as public fields and converts it to and from Firefox Sync
 * cleartext records. The create methods fill the fields from a new title, a database row or a
 * server JSON object, all through createFolderWithoutChilderen; createFolderJSON and
 * createBookmarkJSON build the outgoing record from the same fields. Folders keep their children
 * twice, as a JSONArray and as its text, and setChildren keeps the two in step.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One online bookmark or folder, as a Firefox Sync bookmark record: a bookmark has bmkUri, tags,
 * keyword, description and loadInSidebar, a folder the ids of its children in order. New items
 * get a new 12-character id (URL-safe Base64 of random bytes).
 */
public class OBBookmark {
    /**
     * One generator shared by all new ids.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public String id;
    public String type;
    public String parentid;
    public String title;
    public String parentName;
    public String bmkUri;
    public String description;
    public String keyword;
    public String loadInSidebar;
    /**
     * The tags as JSON array text, as read from the server or the database; createBookmarkJSON
     * parses it back.
     */
    public String tagsString;
    public String childrenString;
    /** The server's modification time in seconds; null until the item comes from the server. */
    public Double modified;
    public JSONArray childrenJSONArray;

    /**
     * Nine random bytes are 72 bits, exactly 12 Base64 characters, so there is no padding to drop;
     * the URL-safe alphabet uses - and _ in place of + and /.
     */
    private static String newId() {
        byte[] b = new byte[9];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A new, empty folder. */
    public void createFolder(String title, String parentid, String parentName) {
        createFolderWithoutChilderen(newId(), parentid, title, "folder", null, parentName);
        // A new folder starts with an empty children array, so both children fields are set.
        setChildren(new JSONArray());
    }

    /** A folder from its database row; children is the JSON array text of the child ids. */
    public void createFolder(String id, String parentid, String title, String type, String description,
            String parentName, String children) {
        createFolderWithoutChilderen(id, parentid, title, type, description, parentName);
        childrenString = children;
        try {
            // Text that is not a JSON array leaves childrenJSONArray null while childrenString
            // keeps the text; createFolderJSON then sends an empty children list.
            childrenJSONArray = children == null ? null : new JSONArray(children);
        } catch (JSONException e) {
            childrenJSONArray = null;
        }
    }

    public void createFolderWithoutChilderen(String id, String parentid, String title, String type,
            String description, String parentName) {
        this.id = id;
        this.parentid = parentid;
        this.title = title;
        this.type = type;
        this.description = description;
        this.parentName = parentName;
    }

    /** A bookmark from its database row. */
    public void createBookmark(String id, String parentid, String title, String type, String description,
            String parentName, String tags, String keyword, String bmkUri, String loadInSidebar) {
        createFolderWithoutChilderen(id, parentid, title, type, description, parentName);
        this.tagsString = tags;
        this.keyword = keyword;
        this.bmkUri = bmkUri;
        this.loadInSidebar = loadInSidebar;
    }

    /** A new bookmark in the given folder. */
    public void createNewBookmark(String title, String bmkUri, String parentid, String parentName) {
        // Only title, URL and parent are known for a new bookmark; tags, keyword, description and
        // loadInSidebar stay null.
        createBookmark(newId(), parentid, title, "bookmark", null, parentName, null, null, bmkUri, null);
    }

    /** A new bookmark among the unsorted bookmarks (the "unfiled" root). */
    public void createNewUnsortedBookmark(String title, String bmkUri) {
        createNewBookmark(title, bmkUri, "unfiled", "Unsorted Bookmarks");
    }

    /** A bookmark or folder from its decrypted server record. */
    public void createFromJSON(JSONObject json, Double modified) {
        // optString with a null fallback leaves absent keys null. Tags and loadInSidebar are kept
        // as text: the tags array as its JSON, the flag as its string form.
        createBookmark(json.optString("id", null), json.optString("parentid", null),
                json.optString("title", null), json.optString("type", null),
                json.optString("description", null), json.optString("parentName", null),
                json.has("tags") ? json.opt("tags").toString() : null, json.optString("keyword", null),
                json.optString("bmkUri", null),
                json.has("loadInSidebar") ? json.opt("loadInSidebar").toString() : null);
        this.modified = modified;
        JSONArray children = json.optJSONArray("children");
        // Only a record with children replaces them; otherwise the children fields stay as they
        // were.
        if (children != null) {
            setChildren(children);
        }
    }

    public void setChildren(JSONArray children) {
        childrenJSONArray = children;
        // A null array throws NullPointerException here.
        childrenString = children.toString();
    }

    /** The cleartext folder record (the caller adds id and sortindex). */
    public JSONObject createFolderJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put removes a key whose value is null, so an unset title, parentid,
        // parentName or description is left out of the record.
        json.put("type", "folder");
        json.put("title", title);
        json.put("parentid", parentid);
        json.put("parentName", parentName);
        json.put("description", description);
        json.put("children", childrenJSONArray != null ? childrenJSONArray : new JSONArray());
        return json;
    }

    /** The cleartext bookmark record (the caller adds id and sortindex). */
    public JSONObject createBookmarkJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "bookmark");
        json.put("title", title);
        json.put("parentid", parentid);
        json.put("parentName", parentName);
        json.put("bmkUri", bmkUri);
        json.put("description", description);
        json.put("keyword", keyword);
        // tagsString must be JSON array text, or the JSONArray constructor throws JSONException
        // out of this method.
        json.put("tags", tagsString != null ? new JSONArray(tagsString) : new JSONArray());
        if (loadInSidebar != null) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // sends false.
            json.put("loadInSidebar", Boolean.parseBoolean(loadInSidebar));
        }
        return json;
    }
}
