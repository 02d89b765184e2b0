/*
 * Starts EndpointProvider and then VenusManager against a VenusServer from the test host, which
 * listens at the app's venus_endpoint_url. The test checks that the server's JSON is saved in
 * preferences and that the request carried the version, GUID and session saved beforehand. The
 * GUID and session are saved first because the request's query is built from them.
 */
package jp.co.calbenia.android.ilunascape.venus;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.host.VenusServer;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

@RunWith(RobolectricTestRunner.class)
public class VenusManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private String saved() {
    return PreferenceValueUtils.getPreferenceValueHolder(app).getVenusJSON();
  }

  @Test
  public void settingsAreFetchedFromTheEndpointAndSavedForTheNextStart() throws Exception {
    PreferenceValueUtils.saveGUID(app, "g-1");
    PreferenceValueUtils.saveSESS(app, "s-1");
    String endpoint = app.getString(R.string.venus_endpoint_url);
    try (VenusServer server = new VenusServer(endpoint, "{\"notice\":\"hello\"}")) {
      // first start: no endpoint saved yet, so the setting's one, which is then saved
      EndpointProvider.getInstance().initialize(app, "1.0.0", "");
      assertEquals(endpoint, PreferenceValueUtils.getPreferenceValueHolder(app).getVenusEndpointUrl());

      VenusManager.getInstance().initialize(app, "1.0.0");
      // The fetch finishes in the background, so the test polls up to 200 times at 50 ms, about 10
      // seconds, until the saved JSON is no longer empty. If it never arrives, the assertion below
      // fails.
      for (int i = 0; i < 200 && saved().isEmpty(); i++) Thread.sleep(50);

      assertEquals("{\"notice\":\"hello\"}", saved());
      // The query carries version, guid and sess in that order, and only the first recorded
      // request is checked.
      assertEquals("version=1.0.0&guid=g-1&sess=s-1", server.queries.get(0));
    }
  }
}
