/*
 * Starts MainActivity under Robolectric against a served sample station and checks the first
 * screen. The toolbar slot must hold a ToolbarFragment, and the navigation host's primary fragment
 * must be a HomeFragment. The bottom bar must have exactly three items, homeFragment,
 * mensajeroFragment and participaFragment, in that order.
 */
package ar.com.ralvonor.radiopopular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.navigation.fragment.NavHostFragment;

import ar.com.ralvonor.radiopopular.ui.home.HomeFragment;
import ar.com.ralvonor.radiopopular.ui.toolbar.ToolbarFragment;
import ar.com.ralvonor.radiopopular.views.MainActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Serves the station folder while the test runs, then resets the player and Volley singletons
     * afterwards so that tests do not share them.
     */
    @Rule
    public StationRule station = new StationRule();

    @Test
    public void startShowsToolbarHomeAndBottomBar() {
        // setup() takes the activity through create, start and resume, so its fragments exist
        // before the checks run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.toolbar_fragment) instanceof ToolbarFragment);
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof HomeFragment);
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getMenu();
        assertEquals(3, menu.size());
        assertEquals(R.id.homeFragment, menu.getItem(0).getItemId());
        assertEquals(R.id.mensajeroFragment, menu.getItem(1).getItemId());
        assertEquals(R.id.participaFragment, menu.getItem(2).getItemId());
    }
}
