/*
 * Brings the local domain whitelist up to date in the background. doInBackground reads the
 * manifest's created date and compares it, in days, with the date saved after the last successful
 * update. It then does nothing, applies a numbered daily difference file, or replaces the whole
 * list with the master file, and it falls back to the master when the difference fails. Each file
 * is downloaded to a cache file, read line by line into WhitelistProviderAccessor, then deleted.
 * The requests run one after another on one shared DefaultHttpClient, so each response is read to
 * the end, closed or aborted before the next.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.util.DateUtils;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Receives master and difference from whitelist server.
 */
public class GetWhitelistTask extends AsyncTask<Void, Void, Void> {

    /**
     * Paths are appended to the host string with no separator, so that string must include any
     * trailing slash.
     */
    private final String WHITELIST_MASTER_URL;
    private final String WHITELIST_DAILY_URL;
    private final String WHITELIST_MANIFEST_URL;

    /**
     * The largest day gap that a daily difference file still handles; a larger gap reloads the
     * master.
     */
    private static final int BETWEEN_DAYS = 10;

    private Context mContext;
    private DefaultHttpClient mClient;
    private WhitelistProviderAccessor mAccessor;
    /**
     * Holds the last-created time as read in the constructor; the new time is written through
     * WhitelistValueUtils.saveLastCreated, not through this holder.
     */
    private WhitelistValueUtils.WhitelistValueHolder mValueHolder;

    /**
     * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so isRunning
     * reports true between those two points.
     */
    private boolean mRunning = false;

    public GetWhitelistTask(Context context) {
        mContext = context;

        mClient = new DefaultHttpClient();
        mAccessor = new WhitelistProviderAccessor(mContext);
        mValueHolder = WhitelistValueUtils.getValueHolder(mContext);

        String host = context.getString(R.string.sealdomain_host);
        WHITELIST_MASTER_URL = host + "master/sealdomains_master.txt";
        // %02d takes the day gap; for example, 3 requests daily/sealdomains_03.txt.
        WHITELIST_DAILY_URL = host + "daily/sealdomains_%02d.txt";
        WHITELIST_MANIFEST_URL = host + "master/manifest.txt";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mRunning = true;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // 1. Get manifest at first.
        Date currentCreatedDate = getCreatedDate();

        if (currentCreatedDate != null) {
            // 2. If manifest was fetched, received master or difference.
            int delta = DateUtils.howManyDaysBetween(currentCreatedDate, new Date(mValueHolder
                    .getLastCreated()));

            Logger.v("delta:" + delta + " days.");
            // Any gap below one day, zero or negative, counts as current.
            if (delta < 1) {
                // マスターから1日未満の場合は最新扱い.
                Logger.v("whitelist is newest.");
            } else {
                boolean result = false;
                // Example: a gap of 12 days goes straight to the master, and a gap of 3 tries
                // sealdomains_03.txt first.
                if (delta > BETWEEN_DAYS) {
                    // 10日を超えている場合は、マスターを取得し直す.
                    result = receiveMaster();
                } else {
                    result = updateDifference(delta);
                    if (!result) {
                        // 差分更新に失敗したら、マスター取得へ.
                        result = receiveMaster();
                    }
                }

                // Only a completed import saves the manifest date; after a failure the same gap is
                // seen on a later run and the update is tried again.
                if (result) {
                    // マスター、または差分更新に成功したら作成日の更新.
                    WhitelistValueUtils.saveLastCreated(mContext, currentCreatedDate.getTime());
                }
            }
        }

        return null;
    }

    /**
     * Replaces the whole list with the master file; returns true only when the file was downloaded
     * and every line was imported.
     */
    private boolean receiveMaster() {
        boolean result = false;
        // The millisecond prefix keeps file names apart between runs; the file is removed in
        // finally whether or not the import worked.
        File listFile = new File(mContext.getCacheDir(), String.valueOf(System.currentTimeMillis())
                + "_master.txt");
        HttpGet request = new HttpGet(WHITELIST_MASTER_URL);
        // Streams are closed in finally, also when the copy or the import fails.
        BufferedInputStream in = null;
        FileOutputStream out = null;
        BufferedReader br = null;
        try {
            Logger.v("Receiving master txt.");
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                if (is != null) {

                    in = new BufferedInputStream(is, 1024);
                    byte[] buffer = new byte[1024];
                    int size;

                    out = new FileOutputStream(listFile);
                    // The whole response is copied to disk in 1024-byte chunks before any database
                    // change, so a broken download fails before the old list is deleted.
                    while (-1 != (size = in.read(buffer))) {
                        out.write(buffer, 0, size);
                    }
                    out.close();
                    in.close();

                    br = new BufferedReader(new FileReader(listFile));

                    String line;
                    int count = 0;
                    Logger.v("Deleting master.");
                    // マスター入れ替え
                    mAccessor.deleteAllWhitelist();
                    // One timestamp is shared by every entry of this import.
                    Date modified = new Date();
                    Logger.v("saving master.");
                    long startTime = System.currentTimeMillis();
                    
                    List<Whitelist> list = new ArrayList<Whitelist>();
                    while ((line = br.readLine()) != null) {
                        count++;
                        Whitelist white = new Whitelist();
                        // Every line, even an empty one, becomes an entry just as it was read.
                        white.domain = line;
                        white.modifiedDate = modified;
                        list.add(white);
                        // Flushes every 1000 lines; for example, 2500 lines insert at 1000 and
                        // 2000, and the last 500 are inserted after the loop.
                        if(count%1000 == 0){
                            // まとめて書き込み処理
                            int inserted = mAccessor.bulkInsert(list);
                            Logger.v("Count:"+count+", "+inserted);
                            list.clear();
                        }
                    }

                    if (!list.isEmpty()) {
                        // まとめて書き込み処理
                        mAccessor.bulkInsert(list);
                    }
                    
                    Logger.v("TOTAL Count:" + count);
                    
                    Logger.v("TIME: " + (System.currentTimeMillis() - startTime));
                    
                    br.close();
                    result = true;
                } else {
                    Logger.v("Cannot get content.");
                }
            } else {
                // HTTPがNGなので何もしない(マスター作成日は更新しない)
                Logger.v("HTTP Request ERROR:" + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GetWhitelistThread.closeQuietly(out, in, br);
            try {
                if (listFile.exists()) {
                    listFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Applies the difference file for the given day gap; returns true when the file was downloaded
     * and read to the end.
     */
    private boolean updateDifference(int between) {
        boolean result = false;
        // 差分ファイルを受信
        File listFile = new File(mContext.getCacheDir(), String.valueOf(System.currentTimeMillis())
                + "_delta.txt");
        HttpGet request = new HttpGet(String.format(WHITELIST_DAILY_URL, between));
        // Streams are closed in finally, also when the copy or the import fails.
        BufferedInputStream in = null;
        FileOutputStream out = null;
        BufferedReader br = null;
        try {
            Logger.v("Receiving daily txt: " + request.getURI().toASCIIString());
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                InputStream is = response.getEntity().getContent();
                if (is != null) {

                    in = new BufferedInputStream(is, 1024);
                    byte[] buffer = new byte[1024];

                    out = new FileOutputStream(listFile);
                    int size;
                    while (-1 != (size = in.read(buffer))) {
                        out.write(buffer, 0, size);
                    }
                    out.close();
                    in.close();

                    br = new BufferedReader(new FileReader(listFile));

                    String line;
                    int count = 0;
                    Date modified = new Date();
                    Logger.v("saving differences.");
                    while ((line = br.readLine()) != null) {
                        // Splits on runs of whitespace: "+ example.com" gives two tokens, while "
                        // example.com" gives an empty first token and is skipped below.
                        String[] tokens = line.split("\\s+");
                        if (tokens.length != 2) {
                            // this might not be line for difference.
                            continue;
                        }

                        if (TextUtils.isEmpty(tokens[0]) || TextUtils.isEmpty(tokens[1])) {
                            continue;
                        }

                        count++;
                        // Only "+" adds; any other first token, such as "-", deletes.
                        boolean operationToAdd = "+".equals(tokens[0]);
                        String domain = tokens[1];
                        if (operationToAdd) {
                            // 追加/保存する.
                            Whitelist white = new Whitelist();
                            white.domain = domain;
                            white.modifiedDate = modified;
                            mAccessor.save(white);
                        } else {
                            // 削除する.
                            Whitelist delWhite = mAccessor.getOneWhitelistByDomain(domain);
                            if (delWhite != null) {
                                // whitelistが見つかった時だけ削除する.
                                mAccessor.deleteWhitelist(delWhite);
                            }
                        }
                    }

                    Logger.v("TOTAL Count:" + count);
                    br.close();
                    // Malformed lines are skipped without making the update fail.
                    result = true;
                } else {
                    Logger.v("Cannot get content.");
                }
            } else {
                // HTTPがNGなので何もしない(マスター作成日は更新しない)
                Logger.v("HTTP Request ERROR:" + status);
                // releases the connection so that the master can be fetched on the same client
                request.abort();
            }
        } catch (Exception e) {
            // Any failure leaves result false, and the caller then falls back to the master,
            // perhaps after part of the file was already applied.
            e.printStackTrace();
        } finally {
            GetWhitelistThread.closeQuietly(out, in, br);
            try {
                if (listFile.exists()) {
                    listFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Get created date of the current whitelist from the manifest.
     * 
     * @return null on error.
     */
    private Date getCreatedDate() {

        Date ret = null;
        HttpGet request = new HttpGet(WHITELIST_MANIFEST_URL);
        InputStream is = null;
        try {
            Logger.v("receiving manifest.txt.");
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();
                if (is != null) {
                    // Only the first line is read; it must be "created=" followed by yyyy/MM/dd,
                    // and any other first line leaves the result null.
                    BufferedReader in = new BufferedReader(new InputStreamReader(is), 1024);

                    String line;
                    line = in.readLine();
                    if (!TextUtils.isEmpty(line)) {
                        if (line.startsWith("created=")) {
                            // extract date.
                            String dateString = line.substring("created=".length());
                            Logger.v("CREATED DATE:"+dateString);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                            // parse reads from the start of the string and throws ParseException
                            // when no date can be read there, which the catch turns into a null
                            // result.
                            ret = format.parse(dateString);
                            in.close();
                        }
                    }
                } else {
                    Logger.v("Cannot get content.");
                }
            } else {
                // HTTPがNGなので何もしない(マスター作成日は更新しない)
                Logger.v("HTTP Request ERROR:" + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The response stream is closed whatever the first line held.
            GetWhitelistThread.closeQuietly(is);
        }
        return ret;
    }

    /**
     * Aborting on an IOException frees the shared client's connection before the exception reaches
     * the caller, where each method catches it and returns its failure value.
     */
    private HttpResponse executeRequest(HttpRequestBase request) throws IOException {
        try {
            return mClient.execute(request);
        } catch (IOException e) {
            request.abort();
            throw e;
        }
    }

}
