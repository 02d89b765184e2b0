package jp.co.calbenia.android.ilunascape.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowRoleManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.calbenia.android.ilunascape.MainActivity;

/**
 * The start's steps where Android (and the user at its screens) answers what the app asks:
 *   refuse on|off              Android refuses intents that no installed activity takes (the
 *                              system's role request, default apps settings and media consent
 *                              screens are installed)
 *   install PACKAGE [SCHEME ...]  installs PACKAGE with one activity taking VIEW of the schemes
 *                              (default http https); install PACKAGE websearch: one taking web searches
 *   file NAME [BYTES]          another app downloaded NAME (may be in a folder) into the public
 *                              Downloads folder (target/storage/Download, emptied when first used);
 *                              the media store (MediaStoreStandIn) gives it an id
 *   consent ask                the next change of another app's file is refused by the file system
 *                              and the media store asks the user's consent, as Android 10+ does
 *   consent OK|CANCELED        the user answers the consent screen; on OK Android makes the change
 *                              it asked about (a delete) or lets the app retry it (a rename); with
 *                              no such screen, the browser role request (OK: the app holds the role);
 *                              with neither showing, the step cannot act
 *   systembrowser TITLE URL [TITLE URL ...]   the device's system browser, whose bookmarks provider
 *                              (authority "browser") holds these bookmarks
 * Android's refusal of a file change is played with the file's immutable attribute (chattr, as
 * root) and its folder's write permission (any other user).
 */
final class AndroidSteps {
  private static final ComponentName CONSENT_SCREEN =
      new ComponentName("com.android.providers.media.module", "com.android.providers.media.PermissionActivity");
  private static final File DOWNLOADS = downloads();
  private static boolean storeUp;
  private static boolean ask;
  private static final List<File> locked = new ArrayList<>();
  /** The request the consent screen shows: the media store's call, then its URIs. */
  private static String asked;
  private static List<Uri> askedUris;
  /** Another app's screen the app started for its result, in front until the user answers it. */
  static Intent showing;

  static void run(String step, String arg, Activity running) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String[] w = arg.split("\\s+");
    switch (step) {
      case "refuse":
        shadowOf(app).checkActivities(arg.equals("on"));
        IntentFilter consent = new IntentFilter("create_write_request");
        consent.addAction("create_delete_request");
        consent.addDataScheme("content");
        activity(CONSENT_SCREEN, consent);
        activity(new ComponentName(app.getPackageManager().getPermissionControllerPackageName(), "permissioncontroller.RequestRoleActivity"),
            new IntentFilter("android.app.role.action.REQUEST_ROLE"));
        activity(new ComponentName("com.android.settings", "com.android.settings.Settings"), new IntentFilter(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
        System.out.println("Android " + (arg.equals("on") ? "refuses" : "takes") + " intents no installed activity takes");
        break;
      case "install": {
        if (w.length > 1 && w[1].equals("websearch")) {
          activity(new ComponentName(w[0], w[0] + ".SearchActivity"), new IntentFilter(Intent.ACTION_WEB_SEARCH));
          System.out.println("installed " + w[0] + ": " + w[0] + ".SearchActivity takes web searches");
          break;
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> schemes = w.length > 1 ? Arrays.asList(w).subList(1, w.length) : List.of("http", "https");
        for (String scheme : schemes) f.addDataScheme(scheme);
        activity(new ComponentName(w[0], w[0] + ".MainActivity"), f);
        System.out.println("installed " + w[0] + ": " + w[0] + ".MainActivity takes VIEW of " + schemes);
        break;
      }
      case "file": {
        store();
        File file = new File(DOWNLOADS, w[0]);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[w.length > 1 ? Integer.parseInt(w[1]) : 1024]);
        System.out.println("file " + new File("").getAbsoluteFile().toPath().relativize(file.toPath()) + ", " + file.length()
            + " bytes, media store id " + MediaStoreStandIn.id(file));
        break;
      }
      case "systembrowser":
        SystemBrowserStandIn.rows.clear();
        for (int i = 0; i + 1 < w.length; i += 2) SystemBrowserStandIn.rows.add(new String[] {w[i], w[i + 1]});
        Robolectric.setupContentProvider(SystemBrowserStandIn.class, "browser");
        System.out.println("system browser bookmarks: " + SystemBrowserStandIn.rows.stream().map(r -> r[0] + " " + r[1])
            .collect(Collectors.joining(", ")));
        break;
      default:
        consent(arg, running);
    }
  }

  /** An installed activity C, taking what FILTER takes (with DEFAULT, as startActivity asks). */
  private static void activity(ComponentName c, IntentFilter filter) {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addActivityIfNotPresent(c);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addIntentFilterForActivity(c, filter);
  }

  /** The public folders in target/storage (emptied first), so that JS calls can name the files. */
  private static File downloads() {
    File storage = new File("target/storage").getAbsoluteFile();
    chattr("-R", "-i", storage.getPath());
    delete(storage);
    ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> lock(false)));
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  private static void delete(File f) {
    f.setWritable(true);
    File[] in = f.listFiles();
    for (int i = 0; in != null && i < in.length; i++) delete(in[i]);
    f.delete();
  }

  private static void chattr(String... args) {
    try {
      List<String> cmd = new ArrayList<>(List.of("chattr"));
      cmd.addAll(Arrays.asList(args));
      new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    } catch (Exception e) {
      // not there: the folder's write permission does it
    }
  }

  private static void store() {
    if (!storeUp) Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    storeUp = true;
  }

  private static void consent(String answer, Activity running) throws Exception {
    store();
    if (answer.equals("ask")) {
      ask = true;
      locked.addAll(MediaStoreStandIn.files());
      lock(true);
      System.out.println("the media store asks consent for the next change of another app's file");
      return;
    }
    boolean ok = answer.equals("OK");
    if (asked == null && (showing == null || !"android.app.role.action.REQUEST_ROLE".equals(showing.getAction()))) {
      throw new StartRun.Unable("no consent or role request shows");
    }
    showing = null;
    if (asked == null) { // the browser role request (androidSetDefaultBrowserByUrl's)
      if (ok) ((ShadowRoleManager) Shadow.extract(running.getSystemService(RoleManager.class))).addHeldRole(RoleManager.ROLE_BROWSER);
      System.out.println("role request answered " + answer + (ok ? ": the app holds " + RoleManager.ROLE_BROWSER : ""));
      ((MainActivity) running).onActivityResult(0, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      return;
    }
    lock(false);
    locked.clear();
    ask = false;
    if (ok && asked.equals("create_delete_request")) {
      for (Uri u : askedUris) RuntimeEnvironment.getApplication().getContentResolver().delete(u, null, null);
    }
    System.out.println("consent screen (" + asked + " " + askedUris + ") answered " + answer);
    asked = null;
    ((MainActivity) running).onActivityResult(shadowOf(running).getLastIntentSenderRequest().requestCode,
        ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
  }

  private static void lock(boolean on) {
    for (File f : locked) {
      chattr(on ? "+i" : "-i", f.getPath());
      f.getParentFile().setWritable(!on);
    }
  }

  /** The consent screen for CALL on URIS, as the media store gives it. */
  private static PendingIntent ask(String call, List<Uri> uris) {
    asked = call;
    askedUris = uris;
    Intent screen = new Intent(call).setComponent(CONSENT_SCREEN).setData(uris.get(0));
    return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The media store: a row for each file in the public Downloads folder (ids kept by path; a
   * rename through it keeps the id). Its collections are one table here; DISPLAY_NAME updates rename.
   */
  public static class MediaStoreStandIn extends ContentProvider {
    private static final Map<String, Long> ids = new LinkedHashMap<>();

    static long id(File f) {
      return ids.computeIfAbsent(f.getPath(), p -> (long) ids.size() + 1);
    }

    static List<File> files() throws Exception {
      if (!DOWNLOADS.isDirectory()) return new ArrayList<>();
      return Files.walk(DOWNLOADS.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).collect(Collectors.toList());
    }

    private static File file(Uri uri) throws Exception {
      for (File f : files()) if (id(f) == ContentUris.parseId(uri)) return f;
      return null;
    }

    @Override public boolean onCreate() { return true; }
    /**
     * In this stub getType gives null, whereas Android's media store gives the item's MIME type.
     * insert adds nothing and gives null, whereas Android's adds a row and returns its content
     * URI.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    /** Selections as the app makes them: "_id=?" or "_data LIKE ?". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(projection);
      try {
        for (File f : files()) {
          // LIKE is turned into a case-sensitive Java pattern here, whereas SQLite's LIKE, which
          // Android's media store uses, ignores ASCII case.
          String like = "\\Q" + args[0].replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
          // Only the first selection argument is used, and the sort order is ignored, so rows come
          // in file-walk order, unlike Android's media store, which applies the order.
          if (selection.startsWith("_id") ? !args[0].equals(String.valueOf(id(f))) : !f.getPath().matches(like)) continue;
          String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.getName().replaceAll(".*\\.", "").toLowerCase());
          Map<String, Object> row = new HashMap<>();
          row.put(MediaStore.MediaColumns._ID, id(f));
          row.put(MediaStore.MediaColumns.DATA, f.getPath());
          row.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
          row.put(MediaStore.MediaColumns.SIZE, f.length());
          row.put(MediaStore.MediaColumns.MIME_TYPE, mime == null ? "application/octet-stream" : mime);
          row.put(MediaStore.MediaColumns.DATE_ADDED, f.lastModified() / 1000);
          row.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
          MatrixCursor.RowBuilder b = c.newRow();
          for (String col : projection) b.add(row.get(col));
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      if (ask) {
        RemoteAction action = new RemoteAction(Icon.createWithData(new byte[0], 0, 0), "Allow", "Allow",
            ask("create_write_request", List.of(uri)));
        throw new RecoverableSecurityException(new SecurityException(uri + " is another app's"), "Allow the change?", action);
      }
      try {
        File f = file(uri), to = f == null ? null : new File(f.getParentFile(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // Only DISPLAY_NAME is applied, as a rename; other columns in values and the selection are
        // ignored, whereas Android's media store writes them.
        if (to == null || to.exists() || !f.renameTo(to)) return 0;
        ids.put(to.getPath(), ids.remove(f.getPath()));
        return 1;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      try {
        File f = file(uri);
        return f != null && f.delete() ? 1 : 0;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /** createDeleteRequest: the consent screen for the URIs. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      // Every method, whatever its name, gets a consent screen built from clip_data, whereas
      // Android's media store dispatches by method.
      ClipData clip = extras.getParcelable("clip_data");
      List<Uri> uris = new ArrayList<>();
      for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
      Bundle result = new Bundle();
      result.putParcelable("result", ask(method, uris));
      return result;
    }
  }

  /** The system browser's bookmarks provider: each row a bookmark (title, url, bookmark = 1). */
  public static class SystemBrowserStandIn extends ContentProvider {
    static final List<String[]> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(projection);
      for (String[] r : rows) {
        Map<String, Object> row = Map.of("title", r[0], "url", r[1], "bookmark", 1);
        MatrixCursor.RowBuilder b = c.newRow();
        for (String col : projection) b.add(row.get(col));
      }
      return c;
    }
  }
}
