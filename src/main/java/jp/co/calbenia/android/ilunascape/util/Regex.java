package jp.co.calbenia.android.ilunascape.util;

import java.util.regex.Pattern;

/**
 * The web URL pattern a search request is checked with before it goes to a search engine.
 */
public final class Regex {
    public static final Pattern WEB_URL_PATTERN = android.util.Patterns.WEB_URL;

    private Regex() {
    }
}
