/*
 * Builds MainActivity before each test and waits until the radio list shows two cards and
 * RadioWidgetViewModel holds a draws URL, then checks the toolbar and bottom navigation. The tests
 * cover the pause button that appears when the radio panel hides, the profile button, the two
 * bottom-bar items that open URLs while home stays selected, the reset of the bar to home on a
 * late resume, showBackAction, and a back press. openedUrl() reads each opened URL from the next
 * intent the activity started. The controller is kept so a test can pause and resume the same
 * activity.
 */
package ar.com.ralvonor.radiopopular.ui.toolbar;

import static ar.com.ralvonor.radiopopular.StationRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.ralvonor.radiopopular.R;
import ar.com.ralvonor.radiopopular.StationRule;
import ar.com.ralvonor.radiopopular.ui.home.RadioWidgetViewModel;
import ar.com.ralvonor.radiopopular.ui.home.WebViewWidget;
import ar.com.ralvonor.radiopopular.views.MainActivity;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ralvonor.playermanager.main.support.PlayerState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    @Rule
    public StationRule station = new StationRule();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // ViewModelProvider with the activity as owner returns the instance scoped to that
        // activity, the same one the app's views observe.
        RadioWidgetViewModel model = new ViewModelProvider(activity).get(RadioWidgetViewModel.class);
        RecyclerView cards = activity.findViewById(R.id.radio_items_recycler);
        // Tests start only once both the two cards and the draws URL are there.
        waitFor(() -> cards.getChildCount() == 2 && model.getDrawsUrl().getValue() != null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Consumes the next started intent and fails unless it is ACTION_VIEW; with no intent started,
     * getAction throws.
     */
    private String openedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void hidingTheRadioPanelShowsPauseWhichStopsTheRadio() {
        // Pause stays hidden while the radio panel is shown.
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        view(R.id.item_play_stop).performClick();
        waitFor(() -> activity.playerManager.getState() == PlayerState.playing);

        WebViewWidget page = (WebViewWidget) view(R.id.webview);
        // A scroll to y=40 while dragging, released moving up, hides the panel, and the pause
        // button must show in its place.
        page.onScrollChanged(40, false, true);
        page.onUpOrCancelMotionEvent(ScrollState.UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.radio_panel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Pause must bring the player all the way to stopped.
        view(R.id.pause).performClick();
        waitFor(() -> activity.playerManager.getState() == PlayerState.stopped);
    }

    @Test
    public void theServedProfileUrlShowsTheProfileButtonWhichOpensIt() {
        // Visible with no action taken, once the start-up wait is over; its tap must start a view
        // intent for the profile page.
        assertEquals(View.VISIBLE, view(R.id.profile).getVisibility());
        view(R.id.profile).performClick();
        assertEquals("https://www.station.example/page/profile.html", openedUrl());
    }

    @Test
    public void mensajeroAndParticipaOpenTheirUrlsAndHomeStaysSelected() {
        BottomNavigationView bar = (BottomNavigationView) view(R.id.bottom_nav);
        // Selecting an item runs the bar's selection listener, which must open that item's page;
        // afterwards home is still the selected item.
        bar.setSelectedItemId(R.id.mensajeroFragment);
        assertEquals("https://www.station.example/page/mensajero.html", openedUrl());
        bar.setSelectedItemId(R.id.participaFragment);
        assertEquals("https://www.station.example/page/participa.html", openedUrl());
        assertEquals(R.id.homeFragment, bar.getSelectedItemId());
    }

    @Test
    public void aResumeMoreThan15MinutesAfterTheLastReturnsTheBarToHome() throws Exception {
        BottomNavigationView bar = (BottomNavigationView) view(R.id.bottom_nav);
        // setChecked marks participa without running the selection listener, so no page is opened
        // and only the selection to be reset is set up.
        bar.getMenu().findItem(R.id.participaFragment).setChecked(true);
        // The private reload deadline is moved by reflection instead of waiting the real interval:
        // 60 s ahead keeps the selection, 61 s past returns the bar to home.
        Field nextReload = MainActivity.class.getDeclaredField("nextReload");
        nextReload.setAccessible(true);

        nextReload.set(activity, new Date(System.currentTimeMillis() + 60000));
        // Pausing then resuming runs onPause and onResume, where the deadline is checked.
        controller.pause().resume();
        assertEquals(R.id.participaFragment, bar.getSelectedItemId());

        nextReload.set(activity, new Date(System.currentTimeMillis() - 61000));
        controller.pause().resume();
        assertEquals(R.id.homeFragment, bar.getSelectedItemId());
    }

    @Test
    public void showBackActionShowsBackHidesProfileAndItsTapRunsTheAction() {
        // An AtomicBoolean gives the lambda a flag it can set, as a captured local must be
        // effectively final.
        AtomicBoolean ran = new AtomicBoolean();
        activity.showBackAction(true, () -> {
            ran.set(true);
            // The action is a Kotlin function value, so the Java lambda has to return Kotlin's
            // Unit.
            return kotlin.Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();
        // While the back action is shown, the back button is visible and the profile button is
        // hidden.
        assertEquals(View.VISIBLE, view(R.id.back).getVisibility());
        assertEquals(View.GONE, view(R.id.profile).getVisibility());
        view(R.id.back).performClick();
        assertTrue(ran.get());
    }

    @Test
    public void backPressKeepsTheAppAndThePlaybackRunning() {
        view(R.id.item_play_stop).performClick();
        waitFor(() -> activity.playerManager.getState() == PlayerState.playing);
        // onBackPressed is called directly and the main looper idled; the activity must not finish
        // and playback must go on.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(PlayerState.playing, activity.playerManager.getState());
    }
}
