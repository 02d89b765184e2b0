package jp.co.calbenia.android.ilunascape.activity;

/** How BrowserBookmarksPage shows its folder; NONE until the first switch. */
enum BookmarkViewMode { NONE, LIST, GRID }
