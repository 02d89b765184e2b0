/*
 * A WhitelistServer at the app's sealdomain_host publishes three lists: the newest, one 3 days
 * older and one 11 days older. Each case stores a three-domain list stamped a given number of days
 * before the newest, runs the fetch, and compares the requests the server saw and the domains left
 * in the provider. The same sequence runs twice, once with GetWhitelistThread run on the test
 * thread and once with GetWhitelistTask awaited with get. All dates are midnights in the default
 * zone.
 */
package jp.co.calbenia.android.ilunascape.whitelist;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.host.WhitelistServer;
import jp.co.calbenia.android.ilunascape.whitelist.entity.Whitelist;

/** GetWhitelistThread and GetWhitelistTask: the stored list's age picks the route. */
@RunWith(RobolectricTestRunner.class)
public class GetWhitelistRulesTest {
  private static final LocalDate NEWEST = LocalDate.of(2024, 5, 20);
  private final Application app = RuntimeEnvironment.getApplication();
  private final WhitelistProviderAccessor accessor = new WhitelistProviderAccessor(app);
  private WhitelistServer server;

  @Before
  public void setUp() throws Exception {
    server = new WhitelistServer(app.getString(R.string.sealdomain_host));
    server.publish(NEWEST.minusDays(11), Arrays.asList("old.example"));
    server.publish(NEWEST.minusDays(3), Arrays.asList("a.example", "b.example"));
    server.publish(NEWEST, Arrays.asList("a.example", "c.example"));
  }

  @After
  public void tearDown() {
    server.close();
  }

  @Test
  public void underADayKeepsTheListUpToTenDaysTakesTheDeltaElseTheMaster() throws Exception {
    for (boolean task : new boolean[] {false, true}) {
      fetch(task, 0);
      // At age 0 only the manifest is read, and the stored list, mine.example included, stays as
      // it was.
      assertEquals("[master/manifest.txt]", server.requests.toString());
      assertEquals("[a.example, b.example, mine.example]", stored());
      fetch(task, 3);
      // The delta's file name carries the age as two digits.
      assertEquals("[master/manifest.txt, daily/sealdomains_03.txt]", server.requests.toString());
      // The delta removes b.example and adds c.example, but leaves mine.example, which the server
      // never listed, in place.
      assertEquals("[a.example, c.example, mine.example]", stored());
      // no list of that day on the server: the delta fails and the master replaces everything
      fetch(task, 5);
      assertEquals("[master/manifest.txt, daily/sealdomains_05.txt, master/sealdomains_master.txt]", server.requests.toString());
      // The master replaces everything, so mine.example is gone.
      assertEquals("[a.example, c.example]", stored());
      fetch(task, 11);
      // Past ten days the master is taken directly, without trying a delta first.
      assertEquals("[master/manifest.txt, master/sealdomains_master.txt]", server.requests.toString());
      assertEquals("[a.example, c.example]", stored());
      // After a master fetch, lastCreated becomes the newest list's date.
      assertEquals(millis(NEWEST), WhitelistValueUtils.getValueHolder(app).getLastCreated());
    }
  }

  @Test
  public void unreachableServerLeavesListAndDate() throws Exception {
    server.close();
    // With the server closed nothing answers, even for a list old enough to need the master.
    fetch(false, 11);
    assertEquals("[a.example, b.example, mine.example]", stored());
    assertEquals(millis(NEWEST.minusDays(11)), WhitelistValueUtils.getValueHolder(app).getLastCreated());
  }

  /** Stores a.example, b.example and mine.example as the list of `age` days before the newest, then fetches. */
  private void fetch(boolean task, int age) throws Exception {
    // Each fetch starts from scratch: the provider is emptied and refilled, lastCreated is set,
    // and the recorded requests are cleared so only this run's requests are compared.
    accessor.deleteAllWhitelist();
    List<Whitelist> list = new ArrayList<>();
    for (String domain : new String[] {"a.example", "b.example", "mine.example"}) {
      Whitelist white = new Whitelist();
      white.domain = domain;
      white.modifiedDate = new Date();
      list.add(white);
    }
    accessor.bulkInsert(list);
    WhitelistValueUtils.saveLastCreated(app, millis(NEWEST.minusDays(age)));
    server.requests.clear();
    if (task) {
      // get blocks until the task has finished, so the checks that follow see its result.
      new GetWhitelistTask(app).execute().get();
    } else {
      // run is called directly rather than through start, so the fetch completes on this thread.
      new GetWhitelistThread(app).run();
    }
  }

  private String stored() {
    // A TreeSet sorts the domains and drops duplicates, so the compared string does not depend on
    // row order.
    TreeSet<String> domains = new TreeSet<>();
    try (Cursor cursor = accessor.getWhitelistCursor()) {
      while (cursor.moveToNext()) domains.add(cursor.getString(cursor.getColumnIndexOrThrow("domain")));
    }
    return domains.toString();
  }

  private static long millis(LocalDate date) {
    // Returns the start of the given day in the default zone, in epoch milliseconds.
    return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }
}
