/*
 * Runs StartRun.run through JUnit; any failure, Unable ones included, exits with 1.
 */
package jp.co.calbenia.android.ilunascape.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric (the Android host here) through StartRun, with the
 * steps given in the system property start.args (see README).
 */
public class Start {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Request.method(StartRun.class, "run"));
    for (Failure f : result.getFailures()) {
      if (f.getException().getClass().getName().equals(StartRun.Unable.class.getName())) { // a step that cannot act
        System.out.println("cannot: " + f.getMessage());
        continue;
      }
      System.out.println("FAILED: " + f.getMessage());
      f.getException().printStackTrace(System.out);
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
