/*
 * Starts the app from the command line: it runs AppLauncher as a JUnit class through JUnitCore,
 * hands it the command-line steps in the app.steps system property, and turns the outcome into the
 * exit code.
 */
package com.pelnenix.bearing;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (exec-maven-plugin runs this class):
 *   mvn -q test-compile exec:java                                  start the app on the event directory
 *   mvn -q test-compile exec:java -Dexec.args="tap:action_search"  ... then follow the steps (see AppLauncher)
 * Robolectric builds its sandbox in its JUnit runner, so this runs AppLauncher through JUnitCore.
 */
public final class RunApp {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("app.steps", String.join(" ", args));   // steps are comma-separated; a text may hold spaces
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when AppLauncher's run passed, otherwise 1; System.exit also ends any
        // threads the app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
