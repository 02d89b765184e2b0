/*
 * Checks that DateUtils.howManyDaysBetween counts calendar days in the default zone, not 24-hour
 * blocks. The default zone is pinned to Europe/Berlin and restored in finally, so other tests keep
 * theirs.
 */
package jp.co.calbenia.android.ilunascape.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
  @Test
  public void countsCalendarDaysOfTheDefaultZone() throws Exception {
    TimeZone saved = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    try {
      // SimpleDateFormat takes the default zone when it is built, so it must be created after
      // setDefault to parse midnight in Berlin.
      SimpleDateFormat manifest = new SimpleDateFormat("yyyy/MM/dd");
      assertEquals(0, DateUtils.howManyDaysBetween(manifest.parse("2024/05/20"), manifest.parse("2024/05/20")));
      // the day summer time begins has 23 hours
      assertEquals(1, DateUtils.howManyDaysBetween(manifest.parse("2024/04/01"), manifest.parse("2024/03/31")));
      // The result is the first date minus the second, so a first date three days earlier gives
      // -3.
      assertEquals(-3, DateUtils.howManyDaysBetween(manifest.parse("2024/05/17"), manifest.parse("2024/05/20")));
      // nothing stored yet (lastCreated 0): far more than the ten days of deltas
      assertTrue(DateUtils.howManyDaysBetween(manifest.parse("2024/05/20"), new Date(0)) > 10);
    } finally {
      TimeZone.setDefault(saved);
    }
  }
}
