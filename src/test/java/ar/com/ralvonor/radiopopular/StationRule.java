package ar.com.ralvonor.radiopopular;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvonor.commons.support.VolleySingleton;
import com.ralvonor.playermanager.main.support.PlayerManager;
import com.ralvonor.station.StationServer;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Serves a station folder for one test (the sample station unless the test names another) and
 * drops the app's process-wide singletons afterwards, as a new process would.
 */
public class StationRule extends ExternalResource {
    public static final Path SAMPLE = Paths.get(System.getProperty("station.root"));
    private final Path root;
    private StationServer server;

    public StationRule() {
        this(SAMPLE);
    }

    public StationRule(Path root) {
        this.root = root;
    }

    @Override
    protected void before() throws Exception {
        server = new StationServer(root);
    }

    @Override
    protected void after() {
        try {
            Field player = PlayerManager.class.getDeclaredField("instance");
            player.setAccessible(true);
            PlayerManager manager = (PlayerManager) player.get(null);
            if (manager != null) {
                manager.getPlayer().release();
            }
            player.set(null, null);
            Field volley = VolleySingleton.class.getDeclaredField("instance");
            volley.setAccessible(true);
            volley.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // After the player is gone, so that no stream holds the server.
        server.stop();
    }

    /**
     * Runs the main looper and moves the clock on (ExoPlayer's playback thread waits on it),
     * letting the app's threads work, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
