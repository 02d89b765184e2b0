/*
 * Exercises the bound whitelist service through WhitelistStep.bind from the test host. updateList
 * downloads the master list from a WhitelistServer into the provider. request tells each
 * registered listener whether a URL's domain is stored, answering 1 or 0 and passing the caller's
 * last argument back as checkTime.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.host.WhitelistServer;
import jp.co.calbenia.android.ilunascape.host.WhitelistStep;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

@RunWith(RobolectricTestRunner.class)
public class WhitelistServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void updateListFetchesTheServersListIntoTheProvider() throws Exception {
    try (WhitelistServer server = new WhitelistServer(app.getString(R.string.sealdomain_host))) {
      server.publish(LocalDate.of(2024, 5, 20), Arrays.asList("localhost", "calbenia.example"));
      WhitelistStep.bind(app).updateList();
      // The download finishes in the background; a non-zero lastCreated marks its end, polled for
      // up to 10 seconds.
      for (int i = 0; i < 200 && WhitelistValueUtils.getValueHolder(app).getLastCreated() == 0; i++) Thread.sleep(50);

      // On a first run, with lastCreated still 0, the service takes the manifest and then the
      // master, never a delta.
      assertEquals("[master/manifest.txt, master/sealdomains_master.txt]", server.requests.toString());
      WhitelistProviderAccessor accessor = new WhitelistProviderAccessor(app);
      // Both published domains become rows.
      assertEquals(2, accessor.getWhitelistCount());
      assertNotNull(accessor.getOneWhitelistByDomain("calbenia.example"));
    }
  }

  @Test
  public void requestTellsListenersWhetherTheUrlsDomainIsListed() throws Exception {
    Whitelist white = new Whitelist();
    white.domain = "localhost";
    white.modifiedDate = new Date();
    // localhost is stored directly, so request can match it without any server.
    new WhitelistProviderAccessor(app).save(white);
    IWhitelistService service = WhitelistStep.bind(app);
    List<String> told = new ArrayList<>();
    IWhitelistServiceListener listener = new IWhitelistServiceListener.Stub() {
      @Override
      public void onResultReceived(int tabId, String url, int result, long checkTime) {
        told.add(tabId + " " + url + " " + result + " " + checkTime);
      }
    };

    service.addWhitelistServiceListener(listener);
    service.request(1, "http://www.localhost/page", 10);
    service.request(2, "http://unlisted.example/", 20);
    service.removeWhitelistServiceListener(listener);
    // Once the listener is removed it hears nothing, so tab 3 does not appear in told.
    service.request(3, "http://www.localhost/", 30);

    // The list is checked without waiting, so each callback must have arrived by the time request
    // returns.
    assertEquals(Arrays.asList("1 http://www.localhost/page 1 10", "2 http://unlisted.example/ 0 20"), told);
  }
}
