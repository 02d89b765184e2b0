/*
 * Compares the host parsed from a URL string with an expected domain using exact string equality;
 * a URL that fails to parse or a null domain is printed and reported as false.
 */
package com.reactnativecommunity.webview.calbenia.utils;

import java.net.URL;

public class UrlUtils {

    /**
     * 渡されたURL文字列のドメインが指定ドメインと一致するか判定する
     *
     * @return true:ドメインが一致する時
     * false:上記以外
     */
    public static boolean isMatchDomain(String url, String domain) {
        boolean isMatch = false;

        try {
            isMatch = domain.equals(new URL(url).getHost());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isMatch;
    }
}
