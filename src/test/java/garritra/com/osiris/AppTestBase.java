package garritra.com.osiris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import apiserver.ApiServer;
import garritra.com.osiris.config.ApiConfig;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part for the tests: the API stand-in on a loopback port, ApiConfig pointed at
 * it, the AndroidKeyStore stand-in that a device has, and a main looper run until a step is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static ApiServer server;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiServer.start(0);
        }
        ApiConfig.apiBaseUrl = "http://127.0.0.1:" + server.getPort() + "/";
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        // Each test has its own files folder; FileProvider keeps the first one it saw.
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
    }

    /** Runs the main looper, with its clock, until the condition holds or ten seconds pass. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
