/*
 * Tests that Engine parses ad-block filter-list text. They check that match reports, for a request
 * URL and type on a source page, whether a blocking rule matched and whether an exception applied.
 * They also check the important flag and any redirect. The fourth argument marks a third-party
 * request and the fifth gives the source host.
 */
package com.bridetro.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final String PAGE = "https://news.site/article";

    @Test
    public void blockingRuleAndItsException() {
        // The header and the line starting with ! are ignored, and @@ marks an exception rule.
        Engine engine = new Engine("[Adblock Plus 2.0]\n! comment\n||ads.example^\n@@||ads.example/ok\n");
        BlockerResult ad = engine.match("https://ads.example/banner.js", "script", PAGE, true, "news.site");
        assertTrue(ad.matched);
        assertFalse(ad.exception);
        BlockerResult ok = engine.match("https://ads.example/ok/pixel.gif", "image", PAGE, true, "news.site");
        // An exception clears matched and sets exception instead.
        assertFalse(ok.matched);
        assertTrue(ok.exception);
        BlockerResult other = engine.match("https://cdn.other.test/lib.js", "script", PAGE, true, "news.site");
        assertFalse(other.matched);
        assertFalse(other.exception);
        // "||" anchors at a label of the host and "^" needs a separator
        assertTrue(engine.match("http://img.ads.example:8080/x", "image", PAGE, true, "news.site").matched);
        assertFalse(engine.match("https://badads.example/x", "image", PAGE, true, "news.site").matched);
        // A dot does not count as a separator for ^, so ads.example.org stays unmatched.
        assertFalse(engine.match("https://ads.example.org/x", "image", PAGE, true, "news.site").matched);
    }

    @Test
    public void options() {
        Engine engine = new Engine(String.join("\n",
                "||tracker.example^$third-party",
                "||cdn.example/ad$domain=news.site|~sub.news.site",
                "||pixel.example^$image,important",
                "@@||pixel.example^",
                "||video.example/ad.mp4$media,redirect=noopmp4-1s",
                "|http://start.example/*.gif|",
                "/banner/*$~script,unknown-option"));
        String t = "https://tracker.example/t.js";
        assertTrue(engine.match(t, "script", PAGE, true, "news.site").matched);
        // The same request marked first-party: $third-party no longer applies.
        assertFalse(engine.match(t, "script", "https://tracker.example/", false, "tracker.example").matched);

        String cdn = "https://cdn.example/ad/1.png";
        assertTrue(engine.match(cdn, "image", PAGE, true, "news.site").matched);
        assertTrue(engine.match(cdn, "image", "https://www.news.site/", true, null).matched); // domain from the source URL
        // A ~ entry excludes a domain even when its parent domain is listed.
        assertFalse(engine.match(cdn, "image", PAGE, true, "sub.news.site").matched);
        assertFalse(engine.match(cdn, "image", PAGE, true, "other.site").matched);

        BlockerResult pixel = engine.match("https://pixel.example/p.gif", "image", PAGE, true, "news.site");
        // $important wins over the @@ rule for the same host.
        assertTrue(pixel.matched && pixel.important);
        assertFalse(pixel.exception);
        BlockerResult script = engine.match("https://pixel.example/p.js", "script", PAGE, true, "news.site");
        // $image limits the block to images, and when no block matched, the exception is not
        // reported either.
        assertFalse(script.matched || script.exception);

        BlockerResult video = engine.match("https://video.example/ad.mp4", "media", PAGE, true, "news.site");
        assertTrue(video.matched);
        assertEquals("noopmp4-1s", video.redirect);
        // A redirect comes only with a match, and $media does not match a script.
        assertNull(engine.match("https://video.example/ad.mp4", "script", PAGE, true, "news.site").redirect);

        // A leading and a trailing | anchor both ends, and * spans the a/ directory.
        assertTrue(engine.match("http://start.example/a/b.gif", "image", PAGE, true, "news.site").matched);
        // The query string after .gif breaks the end anchor.
        assertFalse(engine.match("http://start.example/a.gif?x=1", "image", PAGE, true, "news.site").matched);
        // The start anchor fails when the URL appears only later, inside another URL.
        assertFalse(engine.match("https://x.test/?u=http://start.example/a.gif", "image", PAGE, true, "news.site").matched);
        // a filter with an unknown option is dropped
        assertFalse(engine.match("https://x.test/banner/1.png", "image", PAGE, true, "news.site").matched);
    }
}
