/*
 * Contract for a search engine: its label and name, whether it offers suggestions and voice
 * search, a suggestion cursor for a query, starting a search, and close to release it.
 */
package jp.co.calbenia.android.ilunascape.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

public interface SearchEngine {
    public static final String GOOGLE = "google";

    public CharSequence getLabel();
    
    public String getName();
    
    public boolean supportsSuggestions();

    public boolean supportsVoiceSearch();

    public Cursor getSuggestions(Context context, String query);

    public void startSearch(Context context,
            String query,
            Bundle appSearchData,
            String extraData);
    
    public void close();
}
