package jp.co.calbenia.android.ilunascape.util;

import android.text.TextUtils;

import java.net.URLDecoder;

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
				url = URLDecoder.decode(url.replaceAll("^newtab:http\\%3A","http:"));
			} else if (url.startsWith("newtab:https%3A")) {
				url = URLDecoder.decode(url.replaceAll("^newtab:https\\%3A","https:"));
			}
			
			// Restore "%" characters that remain escaped as "%25".
			url = url.replaceAll("\\%25","\\%");
			
		}
		
		return url;
	}

	// Resolves page against the directory part of baseURL.
	public static String getAbsoluteUrl(String baseURL,String page) {
		if(!TextUtils.isEmpty(baseURL)) {
			int pos = baseURL.lastIndexOf('/');
			if(pos>=0) {
				page = baseURL.substring(0,pos+1)+page;
			}
		}
		return page;
	}
}
