package com.briderio.blurimagevideo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** main(): starts the app under Robolectric, its host, outside `mvn test` (README). */
public final class AppLauncher {
  public static void main(String[] args) {
    Result r = new JUnitCore().run(LaunchAndScreenshot.class);
    for (Failure f : r.getFailures()) {
      System.err.println(f.getTestHeader());
      f.getException().printStackTrace();
    }
    System.out.println(r.wasSuccessful() ? "app launched OK" : "app launch FAILED");
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
