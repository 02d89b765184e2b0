package jp.co.calbenia.android.ilunascape.util;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    private UrlUtils() {
    }
    
	/**
	 * Converts the actual content URL from newtab.
	 * @param url target
	 * @return converted content URL 
	 */
	public static String convertContentUrlFromNewtab(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("newtab:http%3A")) {
				url = Uri.decode(url.replaceAll("^newtab:http\\%3A","http:"));
			} else if (url.startsWith("newtab:https%3A")) {
				url = Uri.decode(url.replaceAll("^newtab:https\\%3A","https:"));
			} else {
				return url;
			}
			
			// Restore "%" characters that remain escaped as "%25" in the decoded content.
			url = url.replaceAll("\\%25","\\%");
			
		}
		
		return url;
	}

	// Resolves page against baseURL as a link on that page; a base that is no URL gives its
	// directory part joined to page.
	public static String getAbsoluteUrl(String baseURL,String page) {
		if(!TextUtils.isEmpty(baseURL)) {
			try {
				return new URL(new URL(baseURL), page).toString();
			} catch (MalformedURLException e) {
			}
			int pos = baseURL.lastIndexOf('/');
			if(pos>=0) {
				page = baseURL.substring(0,pos+1)+page;
			}
		}
		return page;
	}
}
