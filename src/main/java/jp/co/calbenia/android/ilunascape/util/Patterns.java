package jp.co.calbenia.android.ilunascape.util;

import java.util.regex.Pattern;

/**
 * The web URL pattern the main screen tells URLs from search keywords with.
 */
public final class Patterns {
    public static final Pattern WEB_URL = android.util.Patterns.WEB_URL;

    private Patterns() {
    }
}
