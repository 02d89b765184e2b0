/*
 * Keeps a local bookmark table and a server bookmark collection in step. Edits made on the device
 * are written to the local database and also queued as plain JSON records through saveOnline.
 * updateToServerData later drains that queue: it checks each record's parent and its own state on
 * the server, then passes the rest to doUpdate, which encrypts them and uploads them in one PUT.
 * getBookmarks runs that upload on a background thread and then replaces the local tables with the
 * full server collection. Each entry point that talks to the server builds the account and an
 * authenticated HTTP client again from the stored token, so no connection state is shared between
 * calls.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.calbenia.android.ilunascape.util.ConnectivityUtils;
import jp.co.calbenia.android.ilunascape.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.emergent.android.weave.client.Base32;
import org.emergent.android.weave.client.Base64;
import org.emergent.android.weave.client.BulkKeyCouplet;
import org.emergent.android.weave.client.UserWeave;
import org.emergent.android.weave.client.WeaveAccountInfo;
import org.emergent.android.weave.client.WeaveBasicObject;
import org.emergent.android.weave.client.WeaveCryptoUtil;
import org.emergent.android.weave.client.WeaveFactory;
import org.emergent.android.weave.client.WeaveUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every call works from whatever OnlineCredentials,
 * the serializer and the database hold at that moment.
 */
public class OBHelper {

    // method to save new json to online database
    public static void saveOnline(OnlineBookmarkSerializer serializer,
            JSONObject contents, Context context, String id, int priority)
                throws JSONException {
        // Overwrites any sortindex or id already in contents, so the caller's values win. The
        // callers here pass 1000000 for folders, 1 for bookmarks and 0 for deletion markers, and
        // doUpdate later drops a sortindex of 0 or below.
        contents.put("sortindex", priority);
        contents.put("id", id);
        serializer.add(contents);
    }

    /**
     * Pushes the queued change set to the server. It returns -1 when there is no token, when a
     * parent check fails, or on any exception. Otherwise it returns 0, including when nothing is
     * queued. The queue is cleared in finally whenever the flag is set: after an upload and after
     * a failed parent check. It is kept when there is no token, after an exception (such as a
     * network error during the lookups or the checks), and when doUpdate returns false.
     */
    public static int updateToServerData(Context context,
            OnlineBookmarkSerializer serializer) {
        // load may give null or an empty list, and both go straight to the final return 0 without
        // any network work.
        List<JSONObject> data = serializer.load();
        boolean isPreviousDataDeleted = false;
        if (data != null && data.isEmpty() != true) {
            try {
                String token = OnlineCredentials.loadToken(context);

                if (TextUtils.isEmpty(token)) {
                    // not logged in to the bookmark service
                    Logger.w("Unable to Sync. Token is empty.");
                    return -1;
                }
                WeaveAccountInfo accountInfo = WeaveAccountInfo
                        .createWeaveAccountInfo(token);

                WeaveFactory weaveFactory = new WeaveFactory(true);
                UserWeave userWeave = weaveFactory.createUserWeave(
                        accountInfo.getServer(),
                        accountInfo.getUsername(),
                        accountInfo.getPassword());

                // The storage address is cached once it is known. Later URLs join it to "1.1/" by
                // plain concatenation, so the paths only form correctly if the stored value ends
                // in a slash.
                String storage = OnlineCredentials.loadStorageServer(context);

                if (storage == null) {
                    storage = userWeave.getClusterUri().toString();
                    OnlineCredentials.saveStorageServer(storage, context);
                }

                // get keys for encrypting and decrypting
                BulkKeyCouplet keys;
                // keys, built from the stored key strings, decrypt the records read back by the
                // checks below. encKeys encrypt the upload, and are fetched from the server with
                // the sync key when either stored string is null.
                String[] keysString = OnlineCredentials.loadCryptoKeys(context);
                keys = userWeave.getKeysFromString(keysString[0], keysString[1]);

                // The account secret is decoded with the modified Base32 decoder to give the sync
                // key, which is used here only to fetch the keys from the server.
                byte[] syncKey = Base32.decodeModified(accountInfo
                        .getSecretAsString());

                String[] encKeysString = OnlineCredentials
                        .loadCryptoKeys(context);
                if (encKeysString[0] == null || encKeysString[1] == null) {
                    encKeysString = userWeave
                            .getKeysAsStringsFromServer(syncKey);
                    OnlineCredentials.saveCryptoKeys(encKeysString, context);
                }
                BulkKeyCouplet encKeys;
                encKeys = userWeave.getKeysFromString(encKeysString[0],
                        encKeysString[1]);

                // One client with Basic credentials for the legal username is shared by every
                // check and by the upload. Its AuthScope matches any host, port and realm for the
                // Basic scheme.
                DefaultHttpClient httpclient = new DefaultHttpClient();
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(null, AuthScope.ANY_PORT, null, "Basic"),
                        new UsernamePasswordCredentials(
                                userWeave.getLegalUsername(), accountInfo.getPassword()));
                List<JSONObject> deletedObject = new ArrayList<JSONObject>();
                // check if parent item is deleted or not already in the bookmark table
                for (JSONObject json : data) {
                    // A single record whose parent check fails stops the whole sync. For example,
                    // with three queued edits where the second names a folder marked deleted on
                    // the server, nothing is uploaded, not even the first edit.
                    if (json.has("parentid")) {
                        // id=parent folder id
                        String parentId = json.getString("parentid");
                        //Check whether this id is correct or not before sync.
                        System.out.println("parent id:" + parentId);
                        boolean exists = checkExistance(context, parentId,
                                storage, userWeave, httpclient, keys);
                        if (exists == false) {
                            // may be sync with the server and get latest bookmark list
                            Logger.w("Unable to Sync. Need to Refresh.");
                            isPreviousDataDeleted = true;
                            return -1;
                        }
                    }
                    // check if the item is deleted
                    if (json.has("id")) {
                        // Records already marked deleted on the server are collected here and
                        // removed from data after the loop, rather than while the for-each is
                        // still walking data.
                        String myId = json.getString("id");
                        // skip items without an id
                        if (TextUtils.isEmpty(myId)) {
                            continue;
                        }
                        // A 404, any other non-200 status or an error makes hasDeletedMyself
                        // return false. A new item that is not yet on the server is therefore
                        // still uploaded.
                        boolean deleted = hasDeletedMyself(context, myId, storage, userWeave,
                                httpclient, keys);
                        if (deleted != false) {
                            // add serialized data to serialized data removing list
                            deletedObject.add(json);
                            continue;
                        }
                    }
                }
                // delete already deleted objects
                if (deletedObject.isEmpty() != true) {
                    data.removeAll(deletedObject);
                }
                // If every record was filtered out, this is an empty array, and doUpdate still
                // sends a PUT with it and decides the flag from the response.
                JSONArray array = getJSONArray(data);
                boolean updated = doUpdate(context, array, encKeys, httpclient, userWeave, storage);
                if (updated != false) {
                    isPreviousDataDeleted = true;
                    return 0;
                }
            } catch (Exception e) {
                // An exception, such as a network error, keeps the queue for the next call.
                isPreviousDataDeleted = false;
                return -1;
            } finally {
                // clear serialized change set
                if (isPreviousDataDeleted != false) {
                    // Runs on every return inside the try, including the early -1 for a missing
                    // token, but deletes only when the flag was set.
                    serializer.deleteAll();
                }
            }
        } else {
            Logger.d("do nothing.");
        }
        // Reached when nothing was queued, and also when doUpdate returned false, in which case
        // the queue stays for the next call.
        return 0;
    }

    private static JSONArray getJSONArray(List<JSONObject> json) {
        // Wraps the list so doUpdate can walk the records by index.
        return new JSONArray(json);
    }

    /* package */
    static boolean doUpdate(Context context, JSONArray array, BulkKeyCouplet keys,
            DefaultHttpClient httpclient, UserWeave userWeave, String storage) {
        // Encrypts each record, uploads all of them in one PUT and returns whether the caller
        // should clear its queue. It returns true on a 200 and false on any other status or an
        // IOException. It also returns true when a JSON, security or other exception is thrown
        // while the request is built, so those records are not sent again.
        boolean isPreviousDataDeleted;
        try {
            // One Cipher and one key spec are reused for every record. The AES key is the raw
            // encoded bytes of the couplet's cipher key.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            SecretKeySpec secretKeySpec = new SecretKeySpec(keys.cipherKey
                    .getEncoded(), "AES");
            int size = array.length();
            JSONArray reqArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                JSONObject elem = array.getJSONObject(i);
                // Each record is encrypted under a new random IV.
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                // Each record becomes an object holding id, payload and an optional sortindex. The
                // payload is itself a JSON string with the Base64 ciphertext, the Base64 IV, and
                // an HMAC made with the hmac key over the Base64 ciphertext text rather than over
                // the raw bytes.
                byte[] plaintextbytes = WeaveUtil.toUtf8Bytes(elem.toString());
                byte[] ciphertext = cipher.doFinal(plaintextbytes);

                String encodedCiphertext = new String(Base64.encode(ciphertext), "utf-8");
                byte[] iv = cipher.getIV();
                String encodedIv = new String(Base64.encode(iv), "utf-8");
                WeaveCryptoUtil cryptoUtil = WeaveCryptoUtil.getInstance();
                String hmac;
                hmac = cryptoUtil.createMac(keys.hmacKey, encodedCiphertext);
                JSONObject jsonPayload = new JSONObject();
                jsonPayload.put("ciphertext", encodedCiphertext);
                jsonPayload.put("IV", encodedIv);
                jsonPayload.put("hmac", hmac);

                JSONObject jsonEncrypted = new JSONObject();
                // getString throws when a queued record has no id, which lands in the
                // JSONException branch and so returns true.
                jsonEncrypted.put("id", elem.getString("id"));
                jsonEncrypted.put("payload", jsonPayload.toString());
                // A sortindex is sent only when it is positive. Folders queued at 1000000 and
                // bookmarks at 1 carry it, while deletion markers queued at 0 go without it.
                if (elem.has("sortindex") == true) {
                    int sortindex = elem.getInt("sortindex");
                    if (sortindex > 0) {
                        jsonEncrypted.put("sortindex", sortindex);
                    }
                }
                reqArray.put(jsonEncrypted);
            }
            String reqstr = reqArray.toString();
            // The whole array goes to the bookmarks collection of the legal username in one
            // request.
            String requestUrl = storage + "1.1/"
                    + userWeave.getLegalUsername() + "/storage/"
                    + "bookmarks";
            HttpPut httpPut = new HttpPut(requestUrl);
            Logger.d("final link:" + requestUrl);
            StringEntity se = new StringEntity(reqstr);
            se.setContentType("application/json; charset=utf-8");
            se.setContentEncoding((new BasicHeader("Content-Type",
                    "application/json; charset=utf-8")));
            httpPut.setEntity(se);

            HttpResponse response = httpclient.execute(httpPut);
            Logger.d("response code:"
                    + response.getStatusLine().getStatusCode());
            Header[] head = response.getAllHeaders();
            for (Header header : head) {
                Logger.d(header.getName() + ":" + header.getValue());
            }
            // The body is read to the end before returning. This frees the client's connection,
            // and the status is read from the response after the body has been logged.
            StringBuilder total = inputStreamToString(response
                    .getEntity().getContent());
            Logger.d(total.toString());
            // Only an accepted upload counts as done; on an error status the queue is kept.
            isPreviousDataDeleted = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (JSONException e) {
            e.printStackTrace();
            isPreviousDataDeleted = true;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            isPreviousDataDeleted = true;
        } catch (IOException e) {
            e.printStackTrace();
            isPreviousDataDeleted = false;
        } catch (Exception e) {
            e.printStackTrace();
            isPreviousDataDeleted = true;
        }
        return isPreviousDataDeleted;
    }

    /**
     * Returns true for a record of type folder or bookmark, for a record without a type, and for a
     * 404, so a parent absent from the server does not block the upload. Returns false for a
     * "deleted" marker, another type, or a record that cannot be read. A network error or any other
     * status is thrown as an IOException, since it says nothing of the parent.
     */
    private static boolean checkExistance(Context context, String id,
            String storage, UserWeave userWeave,
            DefaultHttpClient httpclient, BulkKeyCouplet keys) throws IOException {
        boolean exists;
        try {
            // The id is URL-encoded into the path, so an id holding slashes or spaces still names
            // a single record.
            String url = storage + "1.1/" + userWeave.getLegalUsername()
                    + "/storage/bookmarks/"
                    + URLEncoder.encode(id, "utf-8");
            HttpGet httpGet = new HttpGet(url);
            // don't use cache
            httpGet.addHeader("Pragma", "no-cache");
            httpGet.addHeader("Cache-Control", "no-cache");
            HttpResponse response = httpclient.execute(httpGet);
            Logger.d(response.getStatusLine().getStatusCode() + "");
            // The body is read in full for every status, before the status is branched on, so the
            // shared client can send the next check in the caller's loop.
            String message = inputStreamToString(response.getEntity().getContent()).toString();
            int statusCode = response.getStatusLine().getStatusCode();
            // For example, take a new folder and a bookmark inside it that are queued together.
            // The folder's GET gives 404, so the bookmark's parent check passes and both records
            // go up in the same PUT.
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                exists = true;
            } else if (statusCode != HttpStatus.SC_OK) {
                // This says nothing of the parent, so the caller keeps its queue.
                Logger.d(message);
                throw new IOException(response.getStatusLine().toString());
            } else {
                // A 200 body is parsed as a server record and its payload is decrypted with the
                // stored keys. A parse or decryption failure falls to the generic catch and gives
                // false.
                JSONObject node = new JSONObject(message);
                WeaveBasicObject wbo = new WeaveBasicObject(URI.create(url), node);
                JSONObject decryptedPayload = wbo.myGetEncryptedPayload(userWeave, keys);
                // Only the presence of the key is tested, so a deleted field of any value rejects
                // the parent.
                if (decryptedPayload.has("deleted")) {
                    Logger.d("deleted");
                    return false;
                }
                else if (decryptedPayload.has("type")) {
                    String type = decryptedPayload.getString("type");
                    if (("folder".equals(type) || "bookmark".equals(type)) == false) {
                        Logger.w("illigal type:" + type);
                        return false;
                    }
                }
                Logger.d("json:" + decryptedPayload.toString());
                exists = true;
            }
        } catch (IOException e) {
            // IOExceptions are rethrown ahead of the generic catch. Network failures and
            // unexpected statuses therefore reach updateToServerData, which keeps the queue,
            // instead of being read as a missing parent.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            exists = false;
        }

        return exists;
    }

    private static boolean hasDeletedMyself(Context context, String id, String storage,
            UserWeave userWeave, DefaultHttpClient httpclient, BulkKeyCouplet keys) {
        // Answers whether the server copy of this id carries a deleted marker. It uses the same
        // request as checkExistance, but any non-200 status and any exception, network errors
        // included, give false, so when the answer is in doubt the record is uploaded.
        boolean deleted = true;
        try {
            String url = storage + "1.1/" + userWeave.getLegalUsername()
                    + "/storage/bookmarks/"
                    + URLEncoder.encode(id, "utf-8");
            HttpGet httpGet = new HttpGet(url);
            // don't use cache
            httpGet.addHeader("Pragma", "no-cache");
            httpGet.addHeader("Cache-Control", "no-cache");
            HttpResponse response = httpclient.execute(httpGet);
            Logger.d(response.getStatusLine().getStatusCode() + "");
            String message = inputStreamToString(response.getEntity().getContent())
                    .toString();
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // TODO: We should check if the previous data is deleted or not
                // before delete all the data and check network.
                Logger.d(message);
                deleted = false;
            } else {
                JSONObject node = new JSONObject(message);
                WeaveBasicObject wbo = new WeaveBasicObject(URI.create(url), node);
                JSONObject decryptedPayload = wbo.myGetEncryptedPayload(userWeave, keys);
                // As in checkExistance, only the key's presence counts; its value is not read.
                if (decryptedPayload.has("deleted")) {
                    Logger.d("deleted");
                    return true;
                }
                deleted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            deleted = false;
        }
        return deleted;
    }

    // check the server for newer version of bookmark stamp than that of the local one
    public static boolean checkNewServerTimeStamp (Context context) {
        // The local stamp is read before any network work, so it is available even when everything
        // after it fails.
        OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context, true);
        // get local time stamp
        double localTimeStamp = db.getTimeStamp();

        // check server time stamp
        double serverTimeStamp = 0;
        // Any failure here, such as a missing token, a network error or a missing field, leaves
        // serverTimeStamp at 0. The method then returns false unless the local stamp is negative.
        try {
            String token = OnlineCredentials.loadToken(context);
            WeaveAccountInfo accountInfo = WeaveAccountInfo
            .createWeaveAccountInfo(token);
            WeaveFactory weaveFactory = new WeaveFactory(true);

            UserWeave userWeave = weaveFactory.createUserWeave(
                    accountInfo.getServer(),
                    accountInfo.getUsername(),
                    accountInfo.getPassword());

            String storage = OnlineCredentials.loadStorageServer(context);

            if (storage == null) {
                storage = userWeave.getClusterUri().toString();
                OnlineCredentials.saveStorageServer(storage, context);
            }

            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(null, AuthScope.ANY_PORT, null, "Basic"),
                    new UsernamePasswordCredentials(
                            userWeave.getLegalUsername(), accountInfo
                            .getPassword()));
            // The response body is parsed as a JSON object, and its bookmarks field is read as a
            // double to compare with the local stamp.
            HttpGet httpGet = new HttpGet(storage + "1.1/"
                    + userWeave.getLegalUsername() + "/info/" + "bookmarks");
            HttpResponse response = httpclient.execute(httpGet);
            String message = inputStreamToString(response.getEntity().getContent()).toString();
            JSONObject json = new JSONObject(message);
            serverTimeStamp = json.getDouble("bookmarks");
        } catch (Exception e) {
            Log.e("ExceptionTimestamp", e.toString());
        }
        // Only a strictly newer server stamp counts. Local 1500.25 against server 1500.50 gives
        // true, and equal stamps give false.
        if (localTimeStamp < serverTimeStamp) {
            return true;
        }
        return false;
    }

    // method to manage creating folder and sending data to the online db
    public static void addFolder(String title, String parentid,
            String parentName, Context context,
            final OnlineBookmarkSerializer serializer) {
        try {
            // The folder is inserted locally first and queued afterwards. If the insert throws,
            // nothing is queued; if queuing throws, the local row stays without a queued change.
            // Both cases are only logged.
            OBBookmark folder = new OBBookmark();
            folder.createFolder(title, parentid, parentName);
            JSONObject json = folder.createFolderJSON();
            String id = folder.id;
            OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
            db.insertFolder(folder);
            // 1000000 is the folder sortindex, which doUpdate sends because it is positive.
            saveOnline(serializer, json, context, id, 1000000);
        } catch (Exception e) {
            Log.e("addBookmark", e.toString());
        }
    }

    // method to manage editing folder and sending data to the online db
    public static void editFolder(String dbId, String newTitle, String newParentId,
            String newParentName, Context context, final OnlineBookmarkSerializer serializer) {
        try {
            OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
            // Only non-null arguments change the folder. A new parent id given without a name sets
            // parentName to an empty string instead of keeping the old name, and a name given
            // without a new parent id is ignored.
            OBBookmark folder = db.getBookmark(dbId, true);
            if (newTitle != null) {
                folder.title = newTitle;
            }
            if (newParentId != null) {
                folder.parentid = newParentId;
                if (newParentName != null) {
                    folder.parentName = newParentName;
                } else {
                    folder.parentName = "";
                }
            }
            // The JSON is built from the edited object before the database update, so the local
            // row and the queued record carry the same values. Only JSONException is caught here.
            JSONObject json = folder.createFolderJSON();
            db.updateFolder(folder);
            saveOnline(serializer, json, context, dbId, 1000000);
        } catch (JSONException e) {
            // JsonParsing exception
            Log.e("obhelper", e.toString());
        }
    }

    // method to manage editing a bookmark and sending data to the online db
    public static void editBookmark(String id, String newUrl, String newTitle,
            String newParentId, String newParentName, Context context,
            final OnlineBookmarkSerializer serializer) {
        try {
            OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
            // Follows the same null rules as editFolder, with the URL added. The record is queued
            // with priority 1, the bookmark sortindex.
            OBBookmark bookmark = db.getBookmark(id, false);

            if (newTitle != null) {
                bookmark.title = newTitle;
            }
            if (newUrl != null) {
                bookmark.bmkUri = newUrl;
            }
            if (newParentId != null) {
                bookmark.parentid = newParentId;
                if (newParentName != null) {
                    bookmark.parentName = newParentName;
                } else {
                    bookmark.parentName = "";
                }
            }

            JSONObject json = bookmark.createBookmarkJSON();
            db.updateBookmark(bookmark);
            saveOnline(serializer, json, context, id, 1);
        } catch (JSONException e) {
            // JsonParsing exception
            Log.e("obhelper", e.toString());
        }
    }

    // method to manage changing folder and sorting
    public static void changeFolderSort(Cursor c, OBBookmark folder,
            Context context,
            final OnlineBookmarkSerializer serializer) {
        try {
            // Rebuilds the folder's children from the id column of every cursor row, in cursor
            // order, so the cursor's ordering becomes the order sent to the server. Only the queue
            // is written here; the local tables are not updated.
            c.moveToFirst();
            JSONArray childrenJSONArray = new JSONArray();

            // Right after moveToFirst, isAfterLast is true only for an empty cursor. In that case
            // the loop is skipped and the folder gets an empty children array.
            if (!c.isAfterLast()) {
                do {
                    String child = c.getString(c.getColumnIndex("id"));
                    childrenJSONArray.put(child);
                } while (c.moveToNext());
            }
            folder.setChildren(childrenJSONArray);
            JSONObject json = folder.createFolderJSON();
            saveOnline(serializer, json, context, folder.id, 1000000);
        } catch (Exception e) {
            Log.e("changeFolderSort", e.toString());
        }
    }

    // method to manage creating bookmark and sending it to the online db. The
    // bookmark is created unsorted if inserted here.
    public static void addNewBookmarkUnsorted(String title, String bmkUri,
            Context context,
            final OnlineBookmarkSerializer serializer) {
        try {
            // No parent is passed: createNewUnsortedBookmark receives only the title and URL.
            // Apart from that it follows the same insert-then-queue order as addNewBookmark.
            OBBookmark bookmark = new OBBookmark();
            bookmark.createNewUnsortedBookmark(title, bmkUri);
            JSONObject json = bookmark.createBookmarkJSON();
            String id = bookmark.id;
            OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
            db.insertBookmark(bookmark);
            saveOnline(serializer, json, context, id, 1);
        } catch (Exception e) {
            // TODO: Think more about the handling of exception.
            Log.e("addBookmark", e.toString());
        }
    }

    // addnewbookmark method when you know the folder
    public static void addNewBookmark(String title, String bmkUri,
            String parentid, String parentName, Context context,
            final OnlineBookmarkSerializer serializer) {
        try {
            OBBookmark bookmark = new OBBookmark();
            bookmark.createNewBookmark(title, bmkUri, parentid, parentName);
            JSONObject json = bookmark.createBookmarkJSON();
            String id = bookmark.id;
            OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
            db.insertBookmark(bookmark);
            saveOnline(serializer, json, context, id, 1);
        } catch (Exception e) {
            Log.e("addBookmark", e.toString());
        }
    }

    // queues a deletion marker for the bookmark to be mirrored
    // onto the OnlineBookmark DB
    public static void delete(String id, Context context,
            final OnlineBookmarkSerializer serializer) {
        try {
            // Only a marker is queued. The local tables are not changed, and the server sees the
            // deletion on the next upload. If the server copy already carries a deleted marker,
            // updateToServerData drops this record before the PUT.
            JSONObject json = new JSONObject();
            json.put("type", "item");
            json.put("id", id);
            json.put("deleted", true);
            saveOnline(serializer, json, context, id, 0);
        } catch (JSONException e) {
            Log.e("new_delete", e.getMessage());
        }
    }

    // deletes bookmark from server
    public static void deleteBookmark(String id, Context context) {
        try {
            // Sends an immediate DELETE for the id through the ids query parameter, bypassing the
            // queue. Every failure is only logged.
            String token = OnlineCredentials.loadToken(context);
            WeaveAccountInfo accountInfo = WeaveAccountInfo
                    .createWeaveAccountInfo(token);

            WeaveFactory weaveFactory = new WeaveFactory(true);
            UserWeave userWeave = weaveFactory.createUserWeave(
                    accountInfo.getServer(),
                    accountInfo.getUsername(),
                    accountInfo.getPassword());

            String storage = OnlineCredentials.loadStorageServer(context);
            if (storage == null) {
                storage = userWeave.getClusterUri().toString();
                OnlineCredentials.saveStorageServer(storage, context);
            }

            DefaultHttpClient httpclient = new DefaultHttpClient();
            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(null, AuthScope.ANY_PORT, null, "Basic"),
                    new UsernamePasswordCredentials(
                            userWeave.getLegalUsername(), accountInfo
                                    .getPassword()));
            HttpDelete deleteMethod = new HttpDelete(storage
                    + "1.1/" + userWeave.getLegalUsername() + "/storage/"
                    + "bookmarks?ids=" + id);
            HttpResponse response = httpclient.execute(deleteMethod);
            StringBuilder total = inputStreamToString(response.getEntity()
                    .getContent());
            Logger.d(total.toString());
            // TODO: Check response 
        } catch (Exception e) {
            Log.e("ExceptionDelete", e.toString());
        }
    }

    // method to retrieve bookmarks from the server when you sync
    // asynch since it is being pulled from the net
    // creates a bookmark db entry for each pulled bookmark
    public static void getBookmarks(final Context context,
            final OnlineBookmarkSerializer serializer) {
        // Returns at once when there is no network, so neither the upload nor the refresh runs.
        if (ConnectivityUtils.isNotConnected(context)) {
            Logger.d("Network is not available.");
            return;
        }
        // The work runs in an AsyncTask. This method returns before that work finishes and hands
        // no result back to the caller.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String token = OnlineCredentials.loadToken(context);
                if (TextUtils.isEmpty(token) != true) {
                    // Update server data from local table to server 
                    OBHelper.updateToServerData(context, serializer);
                    final OnlineBookmarkDBManager db = new OnlineBookmarkDBManager(context);
                    // Both deletes and all inserts share one transaction. If any step before
                    // setTransactionSuccessful throws, endTransaction rolls back and the old
                    // tables remain.
                    db.db.beginTransaction();
                    try {
                        // delete all previous bookmarks and folders
                        db.db.delete("onlinebookmarks", null, null);
                        db.db.delete("onlinebookmarkssort", null, null);
                        WeaveAccountInfo accountInfo = WeaveAccountInfo
                                .createWeaveAccountInfo(token);

                        WeaveFactory weaveFactory = new WeaveFactory(true);
                        UserWeave userWeave = weaveFactory.createUserWeave(
                                accountInfo.getServer(),
                                accountInfo.getUsername(),
                                accountInfo.getPassword());

                        // Unlike the other paths, a missing storage address is not fetched here.
                        // new URI then throws on null, and the transaction rolls back as above.
                        String storage = OnlineCredentials.loadStorageServer(context);
                        userWeave.setClusterUri(new URI(storage));
                        URI uri = URI.create(storage
                                + "1.1/"
                                + userWeave.getLegalUsername()
                                + "/storage/bookmarks?full=1&sort=index");

                        // fetches the entire bookmark collection from the server
                        List<WeaveBasicObject> wboList = userWeave
                            .getWboCollection(uri).getValue();
                        BulkKeyCouplet keys;
                        String[] keysString = OnlineCredentials.loadCryptoKeys(context);
                        keys = userWeave.getKeysFromString(keysString[0], keysString[1]);
                        // Only payloads typed bookmark or folder are stored. Deletion markers,
                        // which are typed item, other types and untyped payloads are skipped. Each
                        // record's modified time is passed along as a Double.
                        for (WeaveBasicObject wobo : wboList) {
                            JSONObject decryptedPayload = wobo.myGetEncryptedPayload(userWeave, keys);
                            if (decryptedPayload.has("type") == true) {
                                OBBookmark bm = new OBBookmark();
                                if ((decryptedPayload.getString("type")).equals("bookmark")) {
                                    bm.createFromJSON(decryptedPayload, Double.valueOf(wobo.getModified()));
                                    db.insertBookmark(bm);
                                } else if ((decryptedPayload.getString("type")).equals("folder")) {
                                    bm.createFromJSON(decryptedPayload, Double.valueOf(wobo.getModified()));
                                    db.insertFolder(bm);
                                }
                            }
                        }
                        db.db.setTransactionSuccessful();
                        // clean db
                        db.db.execSQL("VACUUM ");
                        
                    } catch (Exception e) {
                        Log.e("ExceptionGetBookmarks", e.toString());
                    } finally {
                        try {
                            // endTransaction is wrapped so that a failure there cannot escape
                            // doInBackground.
                            db.db.endTransaction();
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Reads the stream line by line through the platform default charset and joins the lines with
     * no separator. A body of two lines, a and b, comes back as ab.
     */
    private static StringBuilder inputStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        while ((line = rd.readLine()) != null) {
            total.append(line);
        }
        return total;
    }
}
