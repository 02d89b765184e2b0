/*
 * Checks an entered id with the server off the UI thread and stores the outcome in preferences.
 * onPreExecute may show a spinner, doInBackground keeps the id and calls httpPost, and httpPost
 * hands a 200 reply to readXmlTag. readXmlTag picks out the code, message and agencyId elements
 * and turns code into a status through resultConvert. onPostExecute runs asyncTaskResult on the UI
 * thread, which saves the ids and moves the stored status to 6 or 7. mInputId is written in the
 * background and read there after the request ends.
 */
package jp.co.calbenia.android.ilunascape.agency;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.agency.util.AgencySharedPreferences;
import jp.co.calbenia.android.ilunascape.agency.util.Constant.IdCheckStatus;
import jp.co.calbenia.android.ilunascape.agency.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends the entered id to the server on a background thread, maps the XML reply to an
 * IdCheckStatus and stores the outcome in AgencySharedPreferences. Execute it with one string: the
 * agency part, one space, then the shop part, e.g. "5012 0".
 */
public class AgencyAsyncTask extends AsyncTask<String, Integer, IdCheckStatus> {
    private static final String TAG = "AgencyAsyncTask";
    
    private Context mContext;
    private boolean mProgressFlag;
    private String mInputId;
    /**
     * Replaced by the text that follows a message start tag in the reply.
     */
    private String mServerMessage = "正常に送信しました。";
    /**
     * Kept when the reply has no agencyId element, so a successful reply without one makes
     * asyncTaskResult save "0000" as the agency id.
     */
    private String mServerAgencyId = "0000";
    /**
     * Static, so one field is shared by every instance; it is set and dismissed only when
     * mProgressFlag is true.
     */
    private static ProgressDialog mProgressDialog;
    
    public AgencyAsyncTask(Context context, boolean progressFlag) {
        Log.d(TAG, "AgencyAsyncTask");
        mContext = context;
        mProgressFlag = progressFlag;
    }
    
    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute: mProgressFlag is " + mProgressFlag);

        // Not cancelable, so the spinner stays until onPostExecute dismisses it under the same
        // flag.
        if (mProgressFlag) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("ID確認中・・・");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    @Override
    protected IdCheckStatus doInBackground(String... id) {
        Log.d(TAG, "doInBackground - inputId is " + id[0]);
        // Only the first argument is used. It is kept in a field because asyncTaskResult splits
        // and saves it later on the UI thread.
        mInputId = id[0];
        return httpPost();
    }
    
    @Override
    protected void onPostExecute(IdCheckStatus result) {
        Log.d(TAG, "onPostExecute: result is " + result);

        if (mProgressFlag) {
            mProgressDialog.dismiss();
        }
        
        AgencySharedPreferences pref = new AgencySharedPreferences(mContext);
        asyncTaskResult(result, pref);
    }
    
    
    private IdCheckStatus httpPost() {
        Log.d(TAG, "httpPost: ");
        // Starts as ID_SUCCESS and is overwritten by the reply, a non-200 status or an exception.
        IdCheckStatus ret = IdCheckStatus.ID_SUCCESS;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("ids", mInputId));
        AgencySharedPreferences pref = new AgencySharedPreferences(mContext);
        // project_id is "1" when the widget setting is on and "2" otherwise.
        String project = "2";
        if (pref.getWidgetSetting()) {
            project = "1";
        }
        params.add(new BasicNameValuePair("project_id", project));
        
        String serverUrl = mContext.getResources().getString(R.string.server_url);
        HttpPost httpPost = new HttpPost(serverUrl);
        
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // Four seconds to connect and six to wait for data. A timeout throws an IOException,
            // which gives ANDROID_EXCEPTION.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 4000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 6000);
            HttpResponse httpResponse = client.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                ret = readXmlTag(httpResponse);
            } else {
                Log.e(TAG, "httpPost: HttpPost error statusCode is " + statusCode);
                ret = IdCheckStatus.SERVER_DOWN;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "httpPost: HttpPost UnsupportedEncodingException is " + e);
            ret = IdCheckStatus.ANDROID_EXCEPTION;
        } catch (ClientProtocolException e) {
            Log.e(TAG, "httpPost: HttpPost ClientProtocolException is " + e);
            ret = IdCheckStatus.ANDROID_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "httpPost: HttpPost IOException is " + e);
            ret = IdCheckStatus.ANDROID_EXCEPTION;
        } finally {
            // Runs on every path; by this point readXmlTag has already read the whole body into a
            // string.
            client.getConnectionManager().shutdown();
        }
        
        return ret;
    }
    
    
    
    private IdCheckStatus readXmlTag(HttpResponse httpResponse) {
        Log.d(TAG, "readXmlTag: httpResponse is " + httpResponse);
        // If the reply has no code element, the result stays ID_SUCCESS.
        IdCheckStatus ret = IdCheckStatus.ID_SUCCESS;
        
        try {
            
            HttpEntity entity = httpResponse.getEntity();
            String response = EntityUtils.toString(entity, "UTF-8");
            
            Log.v(TAG, "readXmlTag: response is " + response);
            
            XmlPullParser parser;
            parser = Xml.newPullParser();
            parser.setInput(new StringReader (response) );

            int eventType = parser.getEventType();
            
            // Only start tags are looked at. For a matched tag, parser.next() moves onto its text
            // and the loop's next() steps past it. If code appears twice, the last one decides.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag;
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if (tag.equals("code")) {

                        parser.next();
                        String serverResult = parser.getText();
                        ret = resultConvert(serverResult);
                    }
                    if (tag.equals("message")) {
                        parser.next();
                        mServerMessage = parser.getText();
                    }
                    if (tag.equals("agencyId")) {
                        parser.next();
                        mServerAgencyId = parser.getText();
                    }
                    break;
                }
                eventType = parser.next();
            }
            entity.consumeContent();
            
        } catch (XmlPullParserException e) {
            Log.e(TAG, "readXmlTag: XmlPullParserException is " + e);
            ret = IdCheckStatus.ANDROID_EXCEPTION;
        } catch (IOException e) {
            Log.e(TAG, "readXmlTag: IOException is " + e);
            ret = IdCheckStatus.ANDROID_EXCEPTION;
        }
        

        return ret;
    }
    
    /**
     * Only the first character counts. For example, "21" gives ID_FAILED, "3" and "5" give
     * SERVER_ERROR, and "0" or any character other than 2 to 5 leaves ID_SUCCESS.
     */
    private IdCheckStatus resultConvert(String result) {
        Log.d(TAG, "resultConvert: result is " + result);
        IdCheckStatus ret = IdCheckStatus.ID_SUCCESS;
        
        switch (result.charAt(0)) {
        case '0': // アクセス成功:ID認証OK
            break;
        case '2': // アクセス成功:ID未登録確認
            ret = IdCheckStatus.ID_FAILED;
            break;
        case '3': // アクセス失敗
            ret = IdCheckStatus.SERVER_ERROR;
            break;
        case '4': // アクセス成功:IPアドレス登録済IDあり
            ret = IdCheckStatus.ID_FAILED;
            break;
        case '5':
            ret = IdCheckStatus.SERVER_ERROR;
            break;
        }
        
        return ret;
    }
    
    /**
     * Success always stores status 6. The first failure stores 7, adds one to the retry count and
     * records the time. A later failure while at 7 moves it to 6 only once the count is at least
     * 3, and otherwise leaves it at 7.
     */
    private void asyncTaskResult(IdCheckStatus result, AgencySharedPreferences pref) {
        Log.d(TAG, "asyncTaskResult result is " + result);
        
        // While the status is 7 the saved ids are not rewritten, so a retry keeps the first split.
        if (7 != pref.getAgencyStatus()) {
            pref.setAgencyInputId(mInputId);
            
            // The agency id is the input before the first space, and the shop id is everything
            // after it. For example, "5012 0" gives "5012" and "0", and "12 0" gives "12" and "0".
            // On success the server's agencyId replaces the local part.
            int separator = mInputId.indexOf(' ');
            String agencyId = mInputId.substring(0, separator);
            if (IdCheckStatus.ID_SUCCESS == result) {
                agencyId = mServerAgencyId;
            }
            pref.setAgencyId(agencyId);
            pref.setShopID(mInputId.substring(separator + 1));
        }
        
        switch (result) {
        case ID_SUCCESS:
            pref.setAgencyStatus(6);
            break;
        case ID_FAILED:
        case ANDROID_EXCEPTION:
        case SERVER_DOWN:
        case SERVER_ERROR:
        default:
            // The count here has already been raised by AgencyMode.checkRetry before the retry
            // ran.
            if (7 == pref.getAgencyStatus())  {
                if (3 <= pref.getRetryCount()) {
                    pref.setAgencyStatus(6);
                }
            } else {
                pref.setAgencyStatus(7);
                pref.incrementRetryCount();
                pref.setRetryTime(System.currentTimeMillis());
            }
            break;
        }

    }
}
