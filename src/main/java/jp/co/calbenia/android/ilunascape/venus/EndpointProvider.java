package jp.co.calbenia.android.ilunascape.venus;

import android.content.Context;
import android.text.TextUtils;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

/**
 * Knows the address of the endpoint that VenusManager fetches its settings from: the one saved
 * before, or on the first start the venus_endpoint_url setting, which is then saved.
 */
public class EndpointProvider {
    private static EndpointProvider sInstance;
    private String mEndpointUrl;

    public static synchronized EndpointProvider getInstance() {
        if (sInstance == null) {
            sInstance = new EndpointProvider();
        }
        return sInstance;
    }

    public void initialize(Context context, String appVersion, String defaultEndpointUrl) {
        mEndpointUrl = TextUtils.isEmpty(defaultEndpointUrl)
                ? context.getString(R.string.venus_endpoint_url) : defaultEndpointUrl;
        PreferenceValueUtils.saveVenusEndpointUrl(context, mEndpointUrl);
    }

    public String getEndpointUrl() {
        return mEndpointUrl;
    }
}
