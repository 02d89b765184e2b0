package jp.co.calbenia.android.ilunascape.search;

import android.content.ComponentName;

/**
 * Only these two values are exposed; implementations decide where they come from.
 */
public interface ISearchableInfo {

    /**
     * @return the searchable activity.
     */
    ComponentName getSearchActivity();

    /**
     * @return the authority to use for suggestions.
     */
    String getSuggestAuthority();

}
