/*
 * Runs a time-limited agency mode whose progress is an integer status in AgencySharedPreferences.
 * The constructor reads the status once and starts the 180000 ms label window, continues it, or
 * retries the server check. While the window is open, the agencyMode label is shown and a Handler
 * timer hides it and moves the status on. A long click on the label, or setAgencyInfo, moves the
 * status to 3 and leads to an AgencyAsyncTask check. The public getters return values only while
 * getAgencyMode holds. The context must be an Activity, because setVisible and setDefaultBrowser
 * cast it.
 */
package jp.co.calbenia.android.ilunascape.agency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.agency.util.AgencySharedPreferences;
import jp.co.calbenia.android.ilunascape.agency.util.Log;

public class AgencyMode {
    private static final String TAG = "AgencyMode";
    private TextView mAgencyModeView;
    private AgencySharedPreferences mAgencyPreferences;
    /**
     * Delay in ms given to postDelayed: 180000 for a new window, or what is left of it on a later
     * start.
     */
    public long mAgencyModeInterval;
    /**
     * Built on the thread that constructs this object, so the timer runs on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    private Context mContext;
    private AlertDialog mAlertDialog;
    
    public AgencyMode(Context context) {
        Log.d(TAG, "AgencyMode context is " + context);
        mContext = context;
        mAgencyPreferences = new AgencySharedPreferences(mContext);
        setAgencyMode();
    }
    
    public void delete() {
        Log.d(TAG, "delete ");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mAgencyModeView != null) {
            mAgencyModeView.setVisibility(View.GONE);
            mAgencyModeView = null;
        }
    }
    
    public boolean getAgencyMode() {
        Log.d(TAG, "getAgencyMode ");
        boolean ret = false;
        Locale locale = Locale.getDefault();
        // Needs a default locale equal to Locale.JAPAN, so plain "ja" does not match, and a stored
        // status from 3 upward.
        if (locale.equals(Locale.JAPAN) && mAgencyPreferences.getAgencyStatus() >= 3) {
            ret = true;
        }
        return ret;
    }
    
    public String getAccessURL() {
        Log.d(TAG, "getAccessURL ");
        String accessURL = null;
        if (getAgencyMode()) {
            accessURL = mAgencyPreferences.getAgencySearchURL(false);
        }
        return accessURL;
    }
    
    private void setAgencyMode() {
        int status = mAgencyPreferences.getAgencyStatus();
        Log.d(TAG, "setAgencyMode status is " + status);
        // Statuses 2, 4 and 6, and any other value, do nothing.
        switch (status) {
        case 0:
            agencyInit();
            break;
        case 1:
        case 3:
        case 5:
            checkTimer(status);
            break;
        case 7:
            checkRetry();
            break;
        default:
            break;
        }
    }
    
    private void agencyInit() {
        Log.d(TAG, "agencyInit");
        long currentTime = System.currentTimeMillis();
        // The start time is saved so that later launches can work out how much of the window is
        // left.
        mAgencyPreferences.setFirstStartTime(currentTime);
        mAgencyPreferences.setAgencyStatus(1);
        mAgencyModeInterval = 180000L;
        setVisible();
    }
    
    private void checkTimer(int status) {
        Log.d(TAG, "checkTimer");
        long firstTime = mAgencyPreferences.getFirstStartTime();
        long currentTime = System.currentTimeMillis();
        // For example, with a start at t, a launch at t+100000 shows the label for 80000 ms more.
        // A launch at t+200000 moves 1 to 2, and 3 or 5 to 4.
        if ((currentTime - firstTime) > 180000L) {
            int agencyStatus;
            if (status == 1) {
                agencyStatus = 2;
            } else {
                agencyStatus = 4;
            }
            mAgencyPreferences.setAgencyStatus(agencyStatus);
        } else {
            mAgencyModeInterval = 180000L - (currentTime - firstTime);
            setVisible();
            // Only status 3 checks the browser defaults each time the label is shown again.
            if (status == 3) {
                checkBrowserSetting();
            }
        }
    }
    
    private void checkRetry() {
        Log.d(TAG, "checkRetry()");
        
        long retryTime = mAgencyPreferences.getRetryTime();
        long currentTime = System.currentTimeMillis();
        
        // A retry runs at most once every 28800000 ms, with no spinner. For example, with a count
        // of 1 after the first failure, two more failed retries raise it to 3 and asyncTaskResult
        // then sets status 6.
        if ((currentTime - retryTime) > 28800000L) {
            mAgencyPreferences.setRetryTime(currentTime);
            mAgencyPreferences.incrementRetryCount();
            AgencyAsyncTask task = new AgencyAsyncTask(mContext, false);
            task.execute(mAgencyPreferences.getAgencyInputID());
        }
    }
    
    private void checkBrowserSetting() {
        Log.d(TAG, "checkBrowserSetting()");
        // If this app's own package has any preferred activity, a check runs with the fixed id
        // "5012 0". Otherwise one of two dialogs is shown, depending on whether the stock browser
        // package has one.
        if (getDefaultBrowser(mContext.getPackageName())) {
            AgencyAsyncTask task = new AgencyAsyncTask(mContext, false);
            task.execute("5012 0");
        } else if (getDefaultBrowser("com.android.browser")) {
            setShowDialog("標準ブラウザがデフォルト設定されてます。\n「デフォルトでの起動」の「設定を消去」にて設定を解除してください。");
        } else {
            setShowDialog("「常にこの操作で使用」にチェックをいれてから、iLunascapeを選択してください。");
        }
    }
    
    private void setVisible() {
        Log.d(TAG, "setVisible()");
        // Needs the hosting Activity's layout to contain the agencyMode TextView.
        mAgencyModeView = (TextView)((Activity) mContext).findViewById(R.id.agencyMode);
        mAgencyModeView.setVisibility(View.VISIBLE);
        mAgencyModeView.setOnLongClickListener(mAgencyModeListener);
        
        setTimer();
    }
    
    private View.OnLongClickListener mAgencyModeListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Log.d(TAG, "onLongClick");
            // Status 3 is stored before the activity may be left, so the next start goes through
            // checkTimer and the browser check.
            mAgencyPreferences.setAgencyStatus(3);
            if (!getDefaultBrowser("com.android.browser")) {
                setDefaultBrowser();
            }
            return true;
        }
    };
    
    
    private boolean getDefaultBrowser(String packageName)
    {
        Log.d(TAG, "getDefaultBrowser() packageName is " + packageName);
        boolean ret = false;
        PackageManager pm = mContext.getPackageManager();
        List<ComponentName> prefActList = new ArrayList<ComponentName>();
        List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        // Any preferred activity registered for the package, for any intent filter, makes the
        // result true.
        pm.getPreferredActivities(intentList, prefActList, packageName);

        if (prefActList.size() > 0)
            ret = true;
        return ret;
    }
    
    private void setDefaultBrowser() {
        Log.d(TAG, "setDefaultBrowser()");

        String url = mAgencyPreferences.getTopPageURL();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent (Intent.ACTION_VIEW, uri);
        // The current activity closes right after the top page is opened in a viewer.
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }
    
    
    /**
     * Fires once after mAgencyModeInterval, and delete() and setAgencyInfo cancel it.
     */
    private void setTimer() {
        Log.d(TAG, "setTimer() mAgencyModeInterval is " + mAgencyModeInterval);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Timer run");
                // setAgencyInfo and delete() hide the view and cancel this timer together
                if (mAgencyModeView != null) {
                    mAgencyModeView.setVisibility(View.GONE);
                    mAgencyModeView = null;
                }
                int agencyStatus;
                // The status is read when the timer fires, so 1 becomes 2 and any other value
                // becomes 4.
                if (1 == mAgencyPreferences.getAgencyStatus()) {
                    agencyStatus = 2;
                } else {
                    agencyStatus = 4;
                }
                mAgencyPreferences.setAgencyStatus(agencyStatus);
                mHandler.removeCallbacks(mRunnable);
            }
        };
        
        mHandler.postDelayed(mRunnable, mAgencyModeInterval);
    }
    
    private DialogInterface.OnClickListener mOKButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            
            // If the stock browser has no defaults, this opens the top page as the long click
            // does. Otherwise it opens that browser's app details screen in Settings.
            if (!getDefaultBrowser("com.android.browser")) {
                setDefaultBrowser();
            } else {
                Uri uri = Uri.fromParts("package", "com.android.browser", null);
                Intent intent = new Intent();
                intent.setData(uri);
                ComponentName component = ComponentName.unflattenFromString("com.android.settings/.applications.InstalledAppDetails");
                intent.setComponent(component);
                mContext.startActivity(intent);
            }
            mAlertDialog.dismiss();
        }
    };
    
    
    private void setShowDialog(String message) {
        Log.d(TAG, "setShowDialog message is " + message);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", mOKButtonListener);
        // Not cancelable, so OK is the only way to close it, and its listener dismisses the
        // dialog.
        alertDialogBuilder.setCancelable(false);
        mAlertDialog = alertDialogBuilder.create();
        mAlertDialog.show();
    }
    
    /**
     * Null outside agency mode.
     */
    public String getAgencyID() {
        Log.d(TAG, "getAgencyID ");
        String agencyID = null;
        if (getAgencyMode()) {
            agencyID = mAgencyPreferences.getAgencyID();
        }
        return agencyID;
    }
    
    /**
     * Null outside agency mode.
     */
    public String getShopID() {
        Log.d(TAG, "getShopID ");
        String shopId = null;
        if (getAgencyMode()) {
            shopId = mAgencyPreferences.getShopID();
        }
        return shopId;
    }
    
    /**
     * Acts only outside agency mode. The ids are cut to 4 and 255 characters and joined with one
     * space, where AgencyAsyncTask splits them. For example, ("123456", "A")
     * sends "1234 A", and null ids become "0000" and "0".
     */
    public void setAgencyInfo(String agencyId, String shopId) {
        Log.d(TAG, "setAgencyInfo :  agencyId is " + agencyId + " shopId is " + shopId);
        
        if (!getAgencyMode()) {
            if (mAgencyModeView != null) {
                mAgencyModeView.setVisibility(View.GONE);
                mAgencyModeView = null;
            }
            // The id check below ends the label's window, so its timer does not overwrite the result.
            mHandler.removeCallbacks(mRunnable);
            // Status 3 is set before the request, and asyncTaskResult then moves it to 6 or 7.
            mAgencyPreferences.setAgencyStatus(3);
            String agency = checkId(agencyId, "0000", 4);
            String shop = checkId(shopId, "0", 255);

            String agencyInfo = agency + " " + shop;
            Log.v(TAG, "setAgencyInfo :  agencyInfo is " + agencyInfo);
            AgencyAsyncTask task = new AgencyAsyncTask(mContext, false);
            task.execute(agencyInfo);
        }
    }

    /**
     * Returns initId for null, keeps ids up to checkLength characters including an empty one, and
     * cuts longer ones. For example, ("12345", "0000", 4) fails 5 > 5 and gives "1234", while
     * "1234" passes 5 > 4 and is kept.
     */
    private String checkId(String id, String initId, int checkLength) {
        Log.d(TAG, "checkId :  id is " + id + " initId is " + initId + " checkLength is " + checkLength);
        String checkId = initId;
        if (null != id) {
            if (checkLength + 1 > id.length()) {
                checkId = id;
            } else {
                checkId = id.substring(0, checkLength);
            }
        }
        return checkId;
    }
}
