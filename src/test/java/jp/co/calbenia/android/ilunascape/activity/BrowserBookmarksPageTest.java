/*
 * Exercises the bookmark pages against the app's bookmark provider. BrowserBookmarksPage lists one
 * folder level and opens each subfolder as a new activity. AddBookmarkPage creates or edits a row
 * and returns it as a result. The combined picker hosts the list in a tab. Outcomes are checked
 * three ways: the rendered row titles, raw rows in CalbeniaBrowser.BOOKMARKS_URI, and the caption
 * tree exported by LSApplicationModule.migrationChecker.
 */
package jp.co.calbenia.android.ilunascape.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.BookmarkManager;
import jp.co.calbenia.android.ilunascape.bridge.LSApplicationModule;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

@RunWith(RobolectricTestRunner.class)
public class BrowserBookmarksPageTest {
    private Context ctx;
    private ContentResolver cr;
    /**
     * Row ids returned by addFolder. They are reused as parent_id extras and inside SQL
     * selections.
     */
    private long news;
    private long sports;

    /** Root: folder News (bookmark Daily, folder Sports with Scores), then bookmark Example. */
    @Before
    public void setUp() {
        // Running AsyncTask work on the calling thread makes each adapter load finish inside
        // setup, so the lists are already filled when a test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        // Marking the first run as done keeps the import offer from appearing. Only the import
        // test turns the flag back on.
        ctx.getSharedPreferences("import_bookmarks", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
        // Parent 1 is the root folder. Example is added after News, and Daily before Sports, which
        // gives the listed orders News,Example and Daily,Sports.
        news = BookmarkManager.addFolder(ctx, cr, "News", 1);
        BookmarkManager.addBookmark(ctx, cr, "https://example.com/", "Example", 1);
        BookmarkManager.addBookmark(ctx, cr, "https://daily.example/", "Daily", news);
        sports = BookmarkManager.addFolder(ctx, cr, "Sports", news);
        BookmarkManager.addBookmark(ctx, cr, "https://scores.example/", "Scores", sports);
    }

    private static BrowserBookmarksPage start(Intent intent) {
        // Setting the class name lets an intent captured from another page, such as the started
        // subfolder intent, be replayed against BrowserBookmarksPage.
        intent.setClassName(RuntimeEnvironment.getApplication(), BrowserBookmarksPage.class.getName());
        BrowserBookmarksPage page = Robolectric.buildActivity(BrowserBookmarksPage.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static ListView list(Activity page) {
        // The page's list is the first child of the content frame. Measuring and laying it out at
        // a fixed 480 by 800 makes the ListView create its row views, which getChildAt then
        // returns.
        ListView list = (ListView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Joins the R.id.title texts of the laid-out rows with commas. Only visible rows are included,
     * which covers the short lists used here.
     */
    private static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return s.toString();
    }

    /** What AppSettingModule.migrationChecker gives an old install as "bookmarks", by captions: "News(Daily),Example". */
    private String tree() {
        // The static cache would otherwise keep a version read earlier. The version stored next is
        // the one migrationChecker reads.
        ReflectionHelpers.setStaticField(PreferenceValueUtils.class, "mLastSavedVersion", null); // read anew
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.pref_key_prefs_saved_version), "2.1.0.0").commit();
        ReadableMap[] data = new ReadableMap[1];
        // The resolve callback stores the returned map, and the reject callback throws, so a
        // rejected promise fails the test. A result without "bookmarks" gives an empty string.
        new LSApplicationModule(new BridgeReactContext(ctx)).migrationChecker(JavaOnlyMap.of("modules", "bookmarks"),
                new PromiseImpl(args -> data[0] = (ReadableMap) args[0], args -> { throw new AssertionError(args[0]); }));
        return data[0].hasKey("bookmarks") ? tree(data[0].getArray("bookmarks")) : "";
    }

    /**
     * Recurses level by level. Captions are joined with commas, and a node that has children is
     * followed by its subtree in parentheses, for example "News(Daily,Sports(Scores)),Example".
     */
    private static String tree(ReadableArray level) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < level.size(); i++) {
            ReadableMap m = level.getMap(i);
            s.append(i == 0 ? "" : ",").append(m.getString("caption"));
            if (m.hasKey("children")) s.append('(').append(tree(m.getArray("children"))).append(')');
        }
        return s.toString();
    }

    /**
     * Counts the rows matching a raw selection, projecting only _id, and closes the cursor before
     * returning.
     */
    private int rows(String where) {
        Cursor c = cr.query(CalbeniaBrowser.BOOKMARKS_URI,
                new String[] {"_id"}, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void listsTheRootFolderAndOpensASubfolder() {
        BrowserBookmarksPage page = start(new Intent());
        ListView list = list(page);
        assertEquals("News,Example", titles(list));
        // Clicking a folder row starts a new page carrying the folder's id as parent_id, instead
        // of refilling this list. Starting that intent then shows the folder's children.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(news, next.getLongExtra("parent_id", 0));
        assertEquals("Daily,Sports", titles(list(start(next))));
    }

    @Test
    public void addBookmarkPageSavesIntoTheFolderItIsGiven() {
        Intent intent = new Intent(ctx, AddBookmarkPage.class).putExtra("parent_id", sports)
                .putExtra("title", "Results").putExtra("url", "https://results.example/");
        AddBookmarkPage add = Robolectric.buildActivity(AddBookmarkPage.class, intent).setup().get();
        add.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Results lands after Scores, so a new bookmark goes after the existing children of its
        // folder.
        assertEquals("News(Daily,Sports(Scores,Results)),Example", tree());
        assertEquals(1, rows("bookmark = 1 AND parent_id = " + sports + " AND url = 'https://results.example/'"));
    }

    @Test
    public void addBookmarkPageNeedsANameAndStartsANewFolderEmpty() {
        Intent intent = new Intent(ctx, AddBookmarkPage.class).putExtra("isFolder", true)
                .putExtra("title", "Current page").putExtra("url", "https://page.example/");
        AddBookmarkPage add = Robolectric.buildActivity(AddBookmarkPage.class, intent).setup().get();
        EditText title = add.findViewById(R.id.title);
        // Title and URL extras are passed, yet a new folder still opens with an empty name field.
        assertEquals("", title.getText().toString());
        add.findViewById(R.id.ok).performClick();
        // An empty name sets an error on the field and leaves the page open. Once a name is typed,
        // OK saves the folder. With no parent_id extra it goes to the root, and its url column
        // holds "folder".
        assertNotNull(title.getError());
        assertTrue(!add.isFinishing());
        title.setText("Later");
        add.findViewById(R.id.ok).performClick();
        assertEquals(1, rows("folder = 1 AND parent_id = 1 AND title = 'Later' AND url = 'folder'"));
    }

    @Test
    public void editModeEditsARowThroughAddBookmarkPageAndDropMovesIt() {
        BrowserBookmarksPage page = start(new Intent());
        // The edit menu item switches the rows into edit mode, which shows the delete buttons.
        shadowOf(page).clickMenuItem(R.id.bookmarkEdit);
        ListView list = list(page);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.deleteButton).getVisibility());
        // In edit mode, tapping a title opens AddBookmarkPage for a result instead of following
        // the bookmark. Robolectric does not route that result back, so receiveResult hands it to
        // the page.
        list.getChildAt(1).findViewById(R.id.title).performClick();
        Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
        AddBookmarkPage add = Robolectric.buildActivity(AddBookmarkPage.class, edit).setup().get();
        ((EditText) add.findViewById(R.id.title)).setText("Example home");
        add.findViewById(R.id.ok).performClick();
        shadowOf(page).receiveResult(edit, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("News,Example home", titles(list(page)));
        // Dragging Example home by its grabber onto the first row puts it first in the database.
        View grabber = list.getChildAt(1).findViewById(R.id.grabber);
        // x lies just inside the grabber's left edge, and each y sits 1 pixel below a row's top.
        // So the touch goes down on row 1's grabber and comes up on row 0.
        float x = grabber.getLeft() + 1, from = list.getChildAt(1).getTop() + 1, to = list.getChildAt(0).getTop() + 1;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, to, 0));
        assertEquals("Example home,News", titles(list(page)));
        // The exported tree shows the new order was written to the provider, not only to the
        // adapter.
        assertEquals("Example home,News(Daily,Sports(Scores))", tree());
    }

    @Test
    public void deletingAFolderAsksFirstThenRemovesEverythingUnderIt() {
        BrowserBookmarksPage page = start(new Intent());
        shadowOf(page).clickMenuItem(R.id.bookmarkEdit);
        View delete = list(page).getChildAt(0).findViewById(R.id.deleteButton);
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\"News\" and everything in it will be deleted.", shadowOf(dialog).getMessage().toString());
        // Cancelling must delete nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(6, rows("bookmark = 1 OR folder = 1")); // the root and the five rows
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Example", titles(list(page)));
        // Neither News itself nor anything whose parent is News or Sports remains, so Scores, two
        // levels down, is gone as well.
        assertEquals(0, rows("parent_id IN (" + news + "," + sports + ") OR _id = " + news));
        assertEquals("Example", tree());
    }

    @Test
    public void anEditResultThatComesBeforeTheListIsSaved() {
        List<Runnable> later = new ArrayList<>(); // the adapter's task, held back as after a recreation
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        // The page starts with no intent, and its edit result (request code 1) arrives while the
        // load is still queued. The later load must show World, so the edit has to be saved even
        // though no list exists yet.
        BrowserBookmarksPage page = Robolectric.buildActivity(BrowserBookmarksPage.class).setup().get();
        page.onActivityResult(1 /* BOOKMARKS_SAVE */, Activity.RESULT_OK, new Intent().putExtra("id", news)
                .putExtra("parent_id", 1L).putExtra("title", "World").putExtra("url", "folder"));
        later.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertEquals("World,Example", titles(list(page)));
    }

    @Test
    public void deleteAllBookmarksEmptiesTheRootEachTime() {
        // The call returns true and leaves only the root row. A second call on an already empty
        // root still returns true.
        BookmarkManager manager = new BookmarkManager(ctx);
        assertTrue(manager.deleteAllBookmarks());
        assertEquals(1, rows("bookmark = 1 OR folder = 1")); // the root alone
        assertTrue(manager.deleteAllBookmarks());
    }

    /** The system browser's bookmarks provider, as older devices have it. */
    public static class SystemBrowser extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever projection the caller asks for and fills each row as a
            // title followed by a URL.
            MatrixCursor c = new MatrixCursor(projection);
            // Example, with this same URL, already exists from setUp. The expected list
            // News,Example,Imported shows that only the new entry is imported.
            c.addRow(new Object[] {"Example", "https://example.com/"});
            c.addRow(new Object[] {"Imported", "https://imported.example/"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void firstStartOffersTheImportOnceAndImportsWhatIsNew() {
        // Registers the provider under the "browser" authority.
        Robolectric.buildContentProvider(SystemBrowser.class).create("browser");
        // Turns the first-run flag back on after setUp cleared it.
        ctx.getSharedPreferences("import_bookmarks", Context.MODE_PRIVATE).edit().putBoolean("first", true).commit();
        BrowserBookmarksPage page = start(new Intent());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("News,Example,Imported", titles(list(page)));
        // After the reset, a second start shows no dialog, so the offer is made only once.
        ShadowAlertDialog.reset();
        start(new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Robolectric cannot run a child activity inside the picker (LocalActivityManager needs a
     * system ActivityThread), so the hosted page's record of its host is set as its onCreate does;
     * a subfolder page, which has no parent, then picks a URL.
     */
    @Test
    public void thePickerHandsTheCurrentPageToItsTabAndReturnsTheChosenUrl() {
        Intent intent = new Intent(ctx, CombinedBookmarkHistoryActivity.class)
                .putExtra("title", "Page").putExtra("url", "https://page.example/");
        CombinedBookmarkHistoryActivity picker =
                Robolectric.buildActivity(CombinedBookmarkHistoryActivity.class, intent).setup().get();
        // The picker's "bookmarks" tab content is an intent to BrowserBookmarksPage that carries
        // the current page's url.
        Intent tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(
                shadowOf(picker.getTabHost()).getSpecByTag("bookmarks"))).getContentAsIntent();
        assertEquals(BrowserBookmarksPage.class.getName(), tab.getComponent().getClassName());
        assertEquals("https://page.example/", tab.getStringExtra("url"));
        ReflectionHelpers.setStaticField(BrowserBookmarksPage.class, "mParentActivity", picker);
        BrowserBookmarksPage sub = start(new Intent(tab).putExtra("parent_id", news));
        shadowOf(list(sub)).performItemClick(0);
        // Clicking a bookmark in the subfolder page finishes both that page and the picker. The
        // chosen URL becomes the action of the picker's result intent.
        assertTrue(sub.isFinishing() && picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("https://daily.example/", shadowOf(picker).getResultIntent().getAction());
    }
}
