package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric is the Android host here, and it starts an app only from a JUnit runner: main hands
 * this class to JUnit, which launches HostActivity and runs its main looper until both ads have
 * answered. This is the example's launcher, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class RobolectricHost {

    @Test
    public void launch() throws InterruptedException {
        // The server URL comes from the example.server system property. When the property is
        // unset, the extra is null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("server", System.getProperty("example.server"));
        Robolectric.buildActivity(HostActivity.class, intent).setup();
        // This waits at most 500 rounds of 20 ms, about 10 s. After that it goes on whether or not
        // both answers came.
        for (int i = 0; i < 500 && HostActivity.answers < 2; i++) {
            // Runs the tasks posted to the main looper, where the ads' callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // gives the banner's impression report time to reach the server
        Thread.sleep(500);
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RobolectricHost.class);
        // Prints an empty line on success, otherwise the failures.
        System.out.println(result.wasSuccessful() ? "" : result.getFailures());
        // Robolectric's main thread would keep the JVM running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
