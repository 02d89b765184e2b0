package jp.co.calbenia.android.ilunascape.venus;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

/**
 * Holds the app's settings JSON: the one saved at the last start at first, then the one fetched
 * from the endpoint EndpointProvider knows, which is saved for the next start.
 */
public class VenusManager {
    private static VenusManager sInstance;
    private JSONObject mSettings;

    public static synchronized VenusManager getInstance() {
        if (sInstance == null) {
            sInstance = new VenusManager();
        }
        return sInstance;
    }

    /** Takes the settings of a JSON object text; other text leaves the held ones as they are. */
    public synchronized boolean parseJSON(String json) {
        try {
            mSettings = new JSONObject(json);
            return true;
        } catch (JSONException e) {
            Logger.w("venus: not a JSON object: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fetches the settings in the background, asking with the app version, the install's GUID
     * and this session's id. A failed fetch keeps the settings held.
     */
    public void initialize(Context context, String appVersion) {
        final Context appContext = context.getApplicationContext();
        final PreferenceValueUtils.PreferenceValueHolder holder =
                PreferenceValueUtils.getPreferenceValueHolder(appContext);
        final String url = Uri.parse(EndpointProvider.getInstance().getEndpointUrl()).buildUpon()
                .appendQueryParameter("version", appVersion)
                .appendQueryParameter("guid", holder.getGUID())
                .appendQueryParameter("sess", holder.getSESS()).build().toString();
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream in = connection.getInputStream();
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0;) {
                                body.write(buffer, 0, n);
                            }
                            String json = body.toString("UTF-8");
                            if (parseJSON(json)) {
                                PreferenceValueUtils.saveJSON(appContext, json);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Logger.w("venus: " + e);
                }
            }
        }, "venus").start();
    }
}
