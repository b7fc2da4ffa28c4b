/*
 * Serves a station from a temporary folder that each test fills, and checks how the radio list
 * loads. The valid radios must show and the loading view must go. The menu URLs must be read from
 * the plist. A failed or empty load must be retried 15 seconds later. The bottom bar must navigate
 * inside the app when there are no menu URLs. The rule chain wraps each test in a StationRule
 * rooted at the temporary folder.
 */
package ar.com.ralvonor.radiopopular.ui.home;

import static ar.com.ralvonor.radiopopular.StationRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.ralvonor.radiopopular.R;
import ar.com.ralvonor.radiopopular.StationRule;
import ar.com.ralvonor.radiopopular.views.MainActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest {
    /**
     * The sample plist, which tests copy into the temporary station when they need a working list.
     */
    private static final Path PLIST = StationRule.SAMPLE.resolve("app/radio.asp");

    /**
     * Not annotated as a rule; the chain below applies it as the outer rule.
     */
    public final TemporaryFolder folder = new TemporaryFolder();
    private Path station;

    @Rule
    public final TestRule rules = org.junit.rules.RuleChain.outerRule(folder).around((base, description) -> {
        // Creates the folder and its app subfolder, then wraps the test in a StationRule rooted
        // there. Any setup failure fails the test as an AssertionError.
        try {
            folder.create();
            station = folder.getRoot().toPath();
            Files.createDirectories(station.resolve("app"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return new StationRule(station).apply(base, description);
    });

    private MainActivity start() {
        // Builds and resumes a fresh MainActivity, which starts loading the list from the served
        // station.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView radios(MainActivity activity) {
        return activity.findViewById(R.id.radio_items_recycler);
    }

    private static String text(View card, int id) {
        // Casts the found view to TextView, so the id must name one.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheValidRadiosAndTheLoadingViewGoes() throws Exception {
        Files.copy(PLIST, station.resolve("app/radio.asp"));
        MainActivity activity = start();

        // Only radios that pass validation become cards; the sample plist yields two.
        waitFor(() -> radios(activity).getChildCount() == 2);
        assertEquals("Radio Popular", text(radios(activity).getChildAt(0), R.id.item_title));
        assertEquals("La radio de todos", text(radios(activity).getChildAt(0), R.id.item_description));
        assertEquals("Popular Noticias", text(radios(activity).getChildAt(1), R.id.item_title));
        assertEquals("Noticias las 24 horas", text(radios(activity).getChildAt(1), R.id.item_description));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void menuUrlsAreReadFromTheSecondRootChild() throws Exception {
        Files.copy(PLIST, station.resolve("app/radio.asp"));
        RadioWidgetViewModel model = new ViewModelProvider(start()).get(RadioWidgetViewModel.class);

        // Waits until the draws URL is set, then checks all three menu URLs.
        waitFor(() -> model.getDrawsUrl().getValue() != null);
        assertEquals("https://www.station.example/page/profile.html", model.getProfileUrl().getValue());
        assertEquals("https://www.station.example/page/mensajero.html", model.getMensajeroUrl().getValue());
        assertEquals("https://www.station.example/page/participa.html", model.getDrawsUrl().getValue());
    }

    @Test
    public void serverErrorRetriesAfter15Seconds() throws Exception {
        retriesAfter15Seconds(null);
    }

    @Test
    public void plistThatDoesNotParseRetriesAfter15Seconds() throws Exception {
        // Cut off after the first key, so the plist does not parse.
        retriesAfter15Seconds("<plist><dict><key>radios</key>");
    }

    @Test
    public void plistWithNoValidRadioRetriesAfter15Seconds() throws Exception {
        // Parses, but its only radio has just a title, so the plist holds no valid radio.
        retriesAfter15Seconds("<plist><dict><key>radios</key><array><dict><key>title</key>"
                + "<string>Sin stream</string></dict></array></dict></plist>");
    }

    @Test
    public void withNoMenuUrlsTheBottomBarNavigates() {
        // No plist is written, so no menu URLs load and the bar navigates inside the app.
        MainActivity activity = start();
        BottomNavigationView bar = activity.findViewById(R.id.bottom_nav);
        bar.setSelectedItemId(R.id.mensajeroFragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.mensajeroFragment, bar.getSelectedItemId());
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertEquals(R.id.mensajeroFragment, host.getNavController().getCurrentDestination().getId());
        // Each call takes one intent off the started-activity queue. The queued intent has no data
        // URI, and none follows it.
        assertNull(shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back home, the new home view's radio list is the only one that follows the list.
        bar.setSelectedItemId(R.id.homeFragment);
        shadowOf(Looper.getMainLooper()).idle();
        RadioWidgetViewModel model = new ViewModelProvider(activity).get(RadioWidgetViewModel.class);
        // The observer count is read from LiveData's private map by reflection.
        SafeIterableMap<?, ?> observers = ReflectionHelpers.getField(model.getRadioItems(), "mObservers");
        assertEquals(1, observers.size());
    }

    /** The first answer fails; the retry 15 s later finds the sample plist and loads. */
    private void retriesAfter15Seconds(String firstAnswer) throws Exception {
        // A null answer writes nothing, so the first request finds no plist at the path.
        if (firstAnswer != null) {
            Files.write(station.resolve("app/radio.asp"), firstAnswer.getBytes("UTF-8"));
        }
        MainActivity activity = start();
        // Waits until a task is scheduled at least 14 s ahead of the clock, which is the pending
        // retry. Only then does it swap in the working plist.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                >= SystemClock.uptimeMillis() + 14000);
        Files.copy(PLIST, station.resolve("app/radio.asp"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Idling 14 s stops just short of the 15 s retry, so the loading view must still be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());

        // One more second reaches the retry, which now finds the sample plist and loads two cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> radios(activity).getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }
}
