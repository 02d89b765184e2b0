/*
 * Keeps a local domain whitelist database in step with a remote host, running in the background.
 * run first reads a manifest whose first line carries a creation date and compares it, in days,
 * with the last saved creation date. It then either replaces every entry from the master list, or
 * applies the daily difference file for that day count and falls back to the master if that fails.
 * Both downloads are copied to a temporary file in a cache subdirectory, which is wiped before
 * each download, and the file is deleted afterwards. The manifest date is saved only on success,
 * so a failed run is repeated in full next time.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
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
 * Whitelist取得用スレッド.
 */
public class GetWhitelistThread extends Thread {

    // 定数 ---------------------------------------------------------
    /** 差分を使用する範囲(日):この日数まではdifferenceとみなし、更新する */
    private static final int BETWEEN_DAYS = 10;

    /** 差分を使用する範囲(ドメイン数):この件数までは更新する、超えたらmasterを取得する */
    private static final int COUNT_MAX = 500000;

    /** キャッシュ保存先ディレクトリ名 */
    private static final String CACHE_DIR_NAME = "whitelistCache";

    // <---------------------------------------------------------

    /** コンテキスト */
    private Context mContext;
    
    /** クライアント */
    private DefaultHttpClient mClient;

    /** DB処理アクセサ */
    private WhitelistProviderAccessor mAccessor;

    /** Whiteリスト関連設定値保持用クラス */
    private WhitelistValueUtils.WhitelistValueHolder mValueHolder;

    // URL
    /** master URL */
    private final String whitelistMasterUrl;
    
    /** manifest.txt URL */
    private final String whitelistManifestUrl;

    /** daily URL 日差分 */
    private final String whitelistDailyUrl;

    /** スレッド実行中フラグ */
    private volatile boolean mRunning = false;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public GetWhitelistThread(Context context) {
        // コンテキスト保存
        mContext = context;

        // クライアント生成
        mClient = new DefaultHttpClient();

        // DB処理アクセサ生成
        mAccessor = new WhitelistProviderAccessor(mContext);

        // Whiteリスト関連設定値保持クラス生成
        mValueHolder = WhitelistValueUtils.getValueHolder(mContext);

        // URL作成
        String hostname = context.getString(R.string.sealdomain_host);
        // The host resource is joined by plain concatenation, so it has to end with its own path
        // separator for these paths to form valid URLs.
        whitelistMasterUrl = hostname
                + "master/sealdomains_master.txt";
        whitelistManifestUrl = hostname
                + "master/manifest.txt";
        // This is a format pattern: updateDifference fills %02d with the day count, so 3 days
        // requests sealdomains_03.txt.
        whitelistDailyUrl = hostname
                + "daily/sealdomains_%02d.txt";

    }

    @Override
    public void run() {

        // The flag is set inside the try, so the finally clears it on every exit, including the
        // early returns below.
        try{
            //実行ステータス更新
            this.mRunning = true;

            // 更新日付を取得
            Date createdDate = getCreatedDate();

            // 取得エラーの場合
            if(createdDate == null) {
                // If the manifest cannot be read, the run ends without touching the database or
                // the saved date.
                return;
            }

            // 現在の更新日付との差分から判断
            int betweenDays = DateUtils.howManyDaysBetween(createdDate,
                    new Date(mValueHolder.getLastCreated()));
            Logger.v("delta:" + betweenDays + " days.");
            // A day count below one is treated as already current, and nothing is downloaded.
            if(betweenDays < 1) {
                Logger.v("whitelist is newest.");
                return;
            }

            // 件数を取得
            int count = mAccessor.getWhitelistCount();
            Logger.v("whitelist count:" + count);

            boolean result = false;
            // For example, 12 days goes straight to the master, and so does a single day when the
            // table holds more than 500000 rows. With 5 days and 300000 rows, sealdomains_05.txt
            // is tried first.
            if(betweenDays > BETWEEN_DAYS || count > COUNT_MAX) {
                // 10日を超える場合、または50万件を超える場合、Master取得
                result = receiveMaster();
            } else {
                // 10日以内の場合は差分で更新を試みる
                result = updateDifference(betweenDays);
                // 上記が失敗した場合、master取得
                if(!result) {
                    result = receiveMaster();
                }
            }
            // 上記処理が成功の場合、取得日時を保存する
            if(result) {
                // The manifest's date is stored, not the current time, so the next comparison is
                // made against the server's own date.
                WhitelistValueUtils.saveLastCreated(mContext, createdDate.getTime());
            }

        } finally {
            //実行ステータス更新
            this.mRunning = false;
        }
    }

    /**
     * 実行中かチェック.
     * @return true:実行中
     */
    public boolean isRunning() {
        return this.mRunning;
    }


    /**
     * Master D/L用Thread実行.
     *
     * @return 実行結果 (true:成功 false:失敗)
     */
    private boolean receiveMaster() {
        // 返却用
        boolean result = true;
        // キャッシュディレクトリ取得
        File cacheDir = new File(mContext.getCacheDir(), CACHE_DIR_NAME);

        // キャッシュディレクトリが存在する場合は削除する
        if(cacheDir.exists()) {
            // Removes whatever an earlier or interrupted run left in the directory before a new
            // temporary file is created.
            doDelete(cacheDir);
        }

        // ディレクトリ作成
        cacheDir.mkdirs();
        // ファイル生成
        File tmpFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + "_master.txt");

        // URL作成
        HttpGet get = new HttpGet(whitelistMasterUrl);
        // Streams are closed in finally, also when the copy or the import fails.
        BufferedInputStream bis = null;
        FileOutputStream fileOutputStream = null;
        BufferedReader br = null;

        try {
            Logger.v("Receiving master txt.");
            // executeRequest aborts the request and rethrows on an I/O failure, which lands in the
            // catch below and yields false.
            HttpResponse response = executeRequest(get);
            int statusCode = response.getStatusLine().getStatusCode();
            // A non-200 status returns before anything is deleted, so the existing whitelist stays
            // in place.
            if(statusCode != HttpStatus.SC_OK) {
                Logger.v("HTTP Request ERROR:"+statusCode);
                result = false;
                return result;
            }
            // テキスト取得
            InputStream is = response.getEntity().getContent();
            if(is == null) {
                Logger.v("Cannot get content.");
                result = false;
                return result;
            }
            // ストリームにセット
            bis = new BufferedInputStream(is, 1024);
            byte[] byteBuf = new byte[1024];

            // 一時ファイルにコピー
            fileOutputStream = new FileOutputStream(tmpFile);
            // Copies the whole body to disk in 1024-byte chunks until read returns -1.
            while (true) {
                int readBytes = bis.read(byteBuf);
                if (readBytes == -1)
                    break;
                fileOutputStream.write(byteBuf, 0, readBytes);
            }
            // These are closed before the file is reread so that all written bytes are flushed.
            // closeQuietly in the finally covers the paths that never reach here.
            fileOutputStream.close();
            bis.close();

            // ファイルを読み込む
            br = new BufferedReader(new FileReader(tmpFile));

            // 行のカウント
            int lineCount = 0;

            // 全ホワイトリストを削除
            Logger.v("Deleting master.");

            // The table is emptied only after the whole body has been stored on disk, so a
            // download that breaks off does not clear it.
            mAccessor.deleteAllWhitelist();

            // 現在日付を取得
            Date now = new Date();

            Logger.v("saving master.");

            // DB保存開始：開始時刻を保存
            long startTime = System.currentTimeMillis();

            // DB保存のための準備
            List<Whitelist> saveList = new ArrayList<Whitelist>();
            // Each line is stored as-is as one domain, and every row gets the same timestamp, now.
            while (true) {
                String eachLine = br.readLine();
                if(eachLine != null){
                    // 一行取得
                    lineCount++;

                    Whitelist white = new Whitelist();
                    white.domain = eachLine;
                    white.modifiedDate = now;
                    // 一覧に追加
                    saveList.add(white);

                    // 作成できた件数が1000件ごとにWhitelistをSave（bulk insert）
                    if(lineCount % 1000 == 0) {
                        int count = mAccessor.bulkInsert(saveList);
                        Logger.v("Count:"+lineCount+", "+count);

                        saveList.clear();

                    }
                } else {
                    break;
                }
            }

            // 残っているリストを保存
            if(!saveList.isEmpty()) {
                mAccessor.bulkInsert(saveList);
            }

            Logger.v("TOTAL Count:"+lineCount);
            Logger.v("TIME: "+ (System.currentTimeMillis()-startTime));

            // ファイルを閉じる
            br.close();

        } catch (Exception e) {
            e.printStackTrace();

            result = false;

        } finally {
            // closeQuietly skips null entries, so streams that were never opened are ignored.
            closeQuietly(fileOutputStream, bis, br);
            // 一時ファイルの削除
            try {
                // The temporary file is removed whether the import succeeded or failed.
                if(tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * 差分D/L用Thread実行.
     *
     * @param betweenDays 前回から経過した日数
     * @return 結果 (true: 成功 false: 失敗)
     */
    private boolean updateDifference(int betweenDays) {
        // 返却用
        boolean result = true;

        // キャッシュディレクトリ取得
        File cacheDir = new File(mContext.getCacheDir(), CACHE_DIR_NAME);

        // キャッシュディレクトリが存在する場合は削除する
        if(cacheDir.exists()) {
            doDelete(cacheDir);
        }

        // ディレクトリ作成
        cacheDir.mkdirs();

        File tmpFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + "_delta.txt");

        // URL作成
        HttpGet get = new HttpGet(String.format(whitelistDailyUrl, betweenDays));
        // Streams are closed in finally, also when the copy or the import fails.
        BufferedInputStream bis = null;
        FileOutputStream fileOutputStream = null;
        BufferedReader br = null;

        try {
            Logger.v("Receiving daily txt: " + get.getURI().toASCIIString());

            HttpResponse response = executeRequest(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != HttpStatus.SC_OK) {
                Logger.v("HTTP Request ERROR:"+statusCode);
                // releases the connection so that the master can be fetched on the same client
                get.abort();
                result = false;
                return result;
            }
            // テキスト取得
            InputStream is = response.getEntity().getContent();
            if(is == null) {
                Logger.v("Cannot get content.");
                result = false;
                return result;
            }
            // ストリームにセット
            bis = new BufferedInputStream(is, 1024);
            byte[] byteBuf = new byte[1024];

            // 一時ファイルにコピー
            fileOutputStream = new FileOutputStream(tmpFile);
            while (true) {
                int readBytes = bis.read(byteBuf);
                if (readBytes == -1)
                    break;
                fileOutputStream.write(byteBuf, 0, readBytes);
            }
            fileOutputStream.close();
            bis.close();

            // ファイルを読み込む
            br = new BufferedReader(new FileReader(tmpFile));

            // 行のカウント
            int lineCount = 0;

            // 解析されたラインセット
            String[] parsedLine = null;

            // 現在日付を取得
            Date now = new Date();

            Logger.v("saving differences.");
            while (true) {
                String eachLine = br.readLine();
                if(eachLine != null){

                    // Fields are split on runs of whitespace, so "+ example.com" gives ["+",
                    // "example.com"]. Lines with any other number of fields are ignored.
                    parsedLine = eachLine.split("\\s+");
                    // 追加・利用不可ドメインの分解
                    if(parsedLine.length == 2) {

                        // 空の要素がある場合、スルーする
                        if(TextUtils.isEmpty(parsedLine[0]) || TextUtils.isEmpty(parsedLine[1])) {
                            // For example, " example.com" with leading whitespace splits into ["",
                            // "example.com"] and is skipped here.
                            continue;
                        }

                        // 行のカウントアップ(処理対象件数のみカウント)
                        lineCount += 1;

                        //+であれば追加
                        boolean operationToAdd = "+".equals(parsedLine[0]);
                        String domain = parsedLine[1];
                        if(operationToAdd) {
                            // 追加ドメインを登録
                            Whitelist white = new Whitelist();
                            white.domain = domain;
                            white.modifiedDate = now;

                            // Additions are saved one row at a time, not batched as in
                            // receiveMaster.
                            mAccessor.save(white);
                        } else {
                            // 該当ドメイン取得
                            Whitelist white = mAccessor.getOneWhitelistByDomain(domain);
                            // A removal for a domain that is not in the table is ignored.
                            if(white != null) {
                                // 該当ドメインを削除
                                mAccessor.deleteWhitelist(white);
                            }
                        }

                    }
                } else {
                    break;
                }
            }


            br.close();
            // Counts only the two-field lines that were handled, not every line in the file.
            Logger.v("TOTAL Count:"+lineCount);
        } catch (Exception e) {
            e.printStackTrace();

            result = false;

        } finally {
            closeQuietly(fileOutputStream, bis, br);
            // 一時ファイルの削除
            try {
                if(tmpFile.exists()) {
                    // The delta file is deleted on success and failure alike, as in receiveMaster.
                    tmpFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 更新日付を取得.
     *
     * @return 更新日付
     */
    private Date getCreatedDate() {
        // A null return means no usable date, and run stops on it.
        Date result = null;

        // URL作成
        HttpGet get = new HttpGet(whitelistManifestUrl);
        InputStream is = null;

        try {
            Logger.v("receiving manifest.txt.");
            HttpResponse response = executeRequest(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode != HttpStatus.SC_OK) {
                Logger.v("HTTP Request ERROR:"+statusCode);
                result = null;
                return result;
            }
            // テキスト取得
            is = response.getEntity().getContent();
            if(is == null) {
                Logger.v("Cannot get content.");
                result = null;
                return result;
            }

            // 読み込み用のリーダーを生成
            BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
            // Only the first line is read. It must be "created=" followed by year/month/day
            // separated by slashes.
            String eachLine = br.readLine();
            // A missing or empty first line, or one without the prefix, leaves result null.
            if(!TextUtils.isEmpty(eachLine)) {
                // 先頭の"created="を取り除き日付文字列とする
                if(eachLine.startsWith("created=")) {
                    String dateStr = eachLine.substring("created=".length());
                    Logger.v("CREATED DATE:"+dateStr);

                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
                    // parse throws ParseException on text it cannot read; the catch turns that
                    // into null.
                    result = format.parse(dateStr);

                    br.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            result = null;

        } finally {
            // The response stream is closed whatever the first line held.
            closeQuietly(is);
        }

        return result;
    }

    /**
     * ディレクトリ内容の削除.
     *
     * @param file 削除対象ファイル
     */
    private void doDelete(File file) {
        // Works depth-first, deleting children before their directory, because File.delete does
        // not remove a non-empty directory.
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }
            if(file.isDirectory()){
                File[] children = file.listFiles();
                for(int i=0; i<children.length; i++){
                    doDelete(children[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * リクエスト実行.
     *
     * @param request リクエスト
     * @return レスポンス
     * @throws IOException 失敗時
     */
    private HttpResponse executeRequest(HttpRequestBase request)throws IOException {
        try{
            return mClient.execute(request);
        }catch(IOException e){
            // Aborting frees the request's connection on the shared client before the exception
            // reaches the caller's catch.
            request.abort();
            throw e;
        }
    }

    /**
     * Closes each stream that is not null; a failure is printed and the others are still closed.
     * GetWhitelistTask uses it too.
     */
    static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if(stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
