package jp.co.calbenia.android.ilunascape.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.whitelist.GetWhitelistTask;
import jp.co.calbenia.android.ilunascape.whitelist.IWhitelistService;
import jp.co.calbenia.android.ilunascape.whitelist.IWhitelistServiceListener;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistProviderAccessor;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistService;
import jp.co.calbenia.android.ilunascape.whitelist.WhitelistValueUtils;

/**
 * The start's whitelist step: "whitelist [task] DOMAIN[,DOMAIN...] [URL ...]". The stand-in server (at
 * the app's sealdomain_host) serves the domains as its newest list (today's, then a day later at
 * each further step); WhitelistService is bound as the old main screen binds it (explicit intent,
 * then updateList; with "task" a GetWhitelistTask fetches and stores instead, as a caller of it
 * would run it); once the fetch is stored the step prints the provider's count and asks the
 * service about each URL, printing what its listener is told.
 */
public final class WhitelistStep {
  private static WhitelistServer server;
  private static IWhitelistService service;

  private WhitelistStep() {}

  static void run(String arg) throws Exception {
    boolean task = arg.startsWith("task ");
    String[] w = (task ? arg.substring(5) : arg).split("\\s+");
    Application app = RuntimeEnvironment.getApplication();
    if (server == null) server = new WhitelistServer(app.getString(R.string.sealdomain_host));
    LocalDate created = server.newest() == null ? LocalDate.now() : server.newest().plusDays(1);
    server.publish(created, Arrays.asList(w[0].split(",")));
    System.out.println("whitelist server " + app.getString(R.string.sealdomain_host) + ": list of " + created + " " + w[0]);
    if (service == null) {
      service = bind(app);
      service.addWhitelistServiceListener(new IWhitelistServiceListener.Stub() {
        @Override
        public void onResultReceived(int tabId, String url, int result, long checkTime) {
          System.out.println("whitelist: " + url + (result > 0 ? " listed" : " not listed") + " (" + result + ")");
        }
      });
    }
    if (task) new GetWhitelistTask(app).execute();
    else service.updateList();
    long want = created.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    for (int i = 0; i < 200 && WhitelistValueUtils.getValueHolder(app).getLastCreated() != want; i++) Thread.sleep(50);
    System.out.println("whitelist: fetched " + server.requests + ", " + new WhitelistProviderAccessor(app).getWhitelistCount() + " domains stored");
    server.requests.clear();
    for (int i = 1; i < w.length; i++) service.request(i, w[i], System.currentTimeMillis());
  }

  /** Binds WhitelistService with an explicit intent, as Android would (Robolectric hands over its binder). */
  public static IWhitelistService bind(Context context) {
    Intent intent = new Intent(WhitelistService.BIND).setClass(context, WhitelistService.class);
    IBinder binder = Robolectric.buildService(WhitelistService.class, intent).create().get().onBind(intent);
    shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), binder);
    IWhitelistService[] bound = new IWhitelistService[1];
    context.bindService(intent, new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        bound[0] = IWhitelistService.Stub.asInterface(service);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    ShadowLooper.idleMainLooper();
    return bound[0];
  }
}
