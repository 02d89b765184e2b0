/*
 * Checks that isMatchDomain accepts a URL only when its host equals the given domain exactly,
 * whatever the port, path or query.
 */
package com.reactnativecommunity.webview.calbenia.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    @Test
    public void isMatchDomainComparesTheWholeHost() {
        assertTrue(UrlUtils.isMatchDomain("https://www.example.jp:8443/a?b=c", "www.example.jp"));
        // A parent domain, a host that merely begins with the domain, text that does not parse as
        // a URL, and null all fail.
        assertFalse(UrlUtils.isMatchDomain("https://www.example.jp/", "example.jp"));
        assertFalse(UrlUtils.isMatchDomain("https://example.jp.evil.test/", "example.jp"));
        assertFalse(UrlUtils.isMatchDomain("not a url", "example.jp"));
        assertFalse(UrlUtils.isMatchDomain(null, "example.jp"));
    }
}
