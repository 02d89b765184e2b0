/*
 * Checks HtmlExtractor's charset detection. readCharset scans a raw byte stream for a meta
 * declaration, and findHtmlCharsetFromResponse runs the same search on an OkHttp response body.
 * Responses are built in memory around a fixed local request, so no network is touched.
 */
package com.reactnativecommunity.webview.calbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlExtractorTest {
    /**
     * Wraps the bytes in a minimal 200 response. Its media type is text/html with no charset
     * parameter, so any charset found must come from the page's own meta tags.
     */
    private static Response response(byte[] body) {
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(body, MediaType.get("text/html"))).build();
    }

    /**
     * Encodes the markup as UTF-8 before scanning, which is why these cases keep their
     * declarations in plain ASCII.
     */
    private static String read(String html) {
        return HtmlExtractor.Companion.readCharset(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void shiftJisPageGivesShiftJis() {
        // The page is encoded in Shift_JIS, so its title and body are not valid UTF-8. Only the
        // ASCII meta tag has to be read to find the name.
        byte[] page = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">"
                + "<title>日本語のページ</title></head><body>こんにちは</body></html>").getBytes(Charset.forName("Shift_JIS"));
        assertEquals("Shift_JIS", HtmlExtractor.Companion.findHtmlCharsetFromResponse(response(page)));
    }

    @Test
    public void metaRules() {
        // A meta tag without a charset is skipped, and of two charset metas the first one wins.
        assertEquals("EUC-JP", read("<head><meta name=\"x\" content=\"y\"><meta charset=\"EUC-JP\"><meta charset=\"UTF-8\"></head>"));
        // The tag name, attribute names and the charset parameter all match regardless of case.
        assertEquals("UTF-8", read("<head><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; Charset=UTF-8\"></head>"));
        // the first Content-Type meta ends the search, with or without a charset
        assertNull(read("<head><meta http-equiv=\"Content-Type\" content=\"text/html\"><meta charset=\"UTF-8\"></head>"));
        assertNull(read("<html><head><title>t</title></head><body><p>no declaration</p></body></html>"));
    }

    @Test
    public void responseReadsOnlyFirst16384Bytes() {
        // The comment pushes the meta tag past 17000 bytes of filler. readCharset on the whole
        // stream still finds EUC-JP, but the response path gives up after its first 16384 bytes
        // and returns null. A null response also gives null.
        StringBuilder late = new StringBuilder("<html><head><!--");
        for (int i = 0; i < 17000; i++) late.append('x');
        late.append("--><meta charset=\"EUC-JP\"></head></html>");
        assertEquals("EUC-JP", read(late.toString()));
        assertNull(HtmlExtractor.Companion.findHtmlCharsetFromResponse(response(late.toString().getBytes(StandardCharsets.UTF_8))));
        assertNull(HtmlExtractor.Companion.findHtmlCharsetFromResponse(null));
    }
}
