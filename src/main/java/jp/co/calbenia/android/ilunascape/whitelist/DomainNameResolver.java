/*
 * Finds the shortest resolvable suffix of a URL's host by DNS. It builds suffixes from the last
 * label upward and returns the first one that resolves, so it can block on network lookups.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * ドメイン種別からドメイン名を解決.
 */
public class DomainNameResolver {

    /**
     * Resolve domain name from the URL.<br>
     * 
     * @param uri
     *            URL.
     * @return null if couldn't resolve domain name.
     */
    public static String resolveDomainNameFromUrl(Uri uri) {
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            // 何らかのエラーがある場合は null を戻す.
            return null;
        }
        String[] tokens = host.split("\\.");
        int index = tokens.length;

        String domainName = null;
        // A host with a single label, such as "localhost", skips the loop and yields null.
        if (index >= 2) {
            --index;
            // 末尾のラベル(TLD)から順に一つずつ上位の階層を足していき、
            // 最初に名前解決できたものをドメイン名とする.

            StringBuilder builder = new StringBuilder();
            do {
                builder.insert(0, tokens[index]);
                try {
                    domainName = builder.toString();
                    // getByName throws UnknownHostException when the name does not resolve, and
                    // the loop then moves on to the next, longer suffix.
                    InetAddress address = InetAddress.getByName(domainName);
                    if (address != null) {
                        return domainName;
                    }
                } catch (UnknownHostException e) {
                }
                // The dot is added after the lookup, so every name tried starts with a label,
                // never with a dot.
                builder.insert(0, ".");
            } while (--index >= 0);
        }

        // Reached when no suffix resolves, not even the whole host.
        return null;
    }

}
