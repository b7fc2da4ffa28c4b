/*
 * Plays radios from their cards and checks the result in the activity's RadioWidgetViewModel. A
 * tap buffers and then plays, and a second tap stops. A tap on another card switches to it. Each
 * play and each stop logs a tracking line under the Tracker tag. A further test checks that
 * reloading the list leaves exactly one observer on the player state.
 */
package ar.com.ralvonor.radiopopular.ui.home;

import static ar.com.ralvonor.radiopopular.StationRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.arch.core.internal.SafeIterableMap;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.ralvonor.radiopopular.R;
import ar.com.ralvonor.radiopopular.StationRule;
import ar.com.ralvonor.radiopopular.model.RadioItem;
import ar.com.ralvonor.radiopopular.views.MainActivity;

import com.ralvonor.playermanager.main.support.PlayerState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public StationRule station = new StationRule();

    private MainActivity activity;
    private RadioWidgetViewModel model;
    private RecyclerView cards;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Activity-scoped, so any fragment that asks the activity's store for this class gets this
        // same instance.
        model = new ViewModelProvider(activity).get(RadioWidgetViewModel.class);
        cards = activity.findViewById(R.id.radio_items_recycler);
        waitFor(() -> cards.getChildCount() == 2);
    }

    private RadioItem radio(int index) {
        // Reads the list's current value on each call instead of keeping one, so later updates are
        // seen.
        return model.getRadioItems().getValue().get(index);
    }

    private void tap(int card, int view) {
        // Clicks a child view of the given card. The tests tap the play button, title, image and
        // description, and each of them acts on the card.
        cards.getChildAt(card).findViewById(view).performClick();
    }

    private static List<String> tracked() {
        // ShadowLog captures the messages logged under the Tracker tag. The tests match each
        // message as a whole string.
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void tapBuffersThenPlaysAndASecondTapStops() {
        tap(0, R.id.item_play_stop);
        // The tap sets buffering at once, before the main looper runs. Idling the looper then lets
        // the card show its progress bar.
        assertTrue(radio(0).getBuffering());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.item_buffering).getVisibility());
        assertFalse(radio(1).getBuffering() || radio(1).getPlaying());

        waitFor(() -> radio(0).getPlaying());
        assertFalse(radio(0).getBuffering());
        assertFalse(radio(1).getBuffering() || radio(1).getPlaying());
        assertTrue(tracked().contains("UA-10675944-2 event: Play Popular / Play Radio_Popular"));

        tap(0, R.id.item_title);
        // The title tap stops the playing radio. The wait is on the player state, and the item
        // flags are checked afterwards.
        waitFor(() -> model.getPlayerState().getValue() == PlayerState.stopped);
        assertFalse(radio(0).getPlaying() || radio(0).getBuffering());
        assertTrue(tracked().contains("UA-10675944-2 event: Stop Popular / Stop Radio_Popular"));
    }

    @Test
    public void aReloadedListLeavesOnePlayerStateObserver() {
        List<RadioItem> first = model.getRadioItems().getValue();
        model.loadRadioItem(activity);
        waitFor(() -> model.getRadioItems().getValue() != first);
        // Reads LiveData's private observer map by reflection. After the reload it must still hold
        // exactly one entry.
        SafeIterableMap<?, ?> observers = ReflectionHelpers.getField(model.getPlayerState(), "mObservers");
        assertEquals(1, observers.size());
    }

    @Test
    public void tapOnAnotherRadioWhileOnePlaysSwitchesToIt() {
        tap(0, R.id.item_image);
        waitFor(() -> radio(0).getPlaying());

        tap(1, R.id.item_description);
        waitFor(() -> radio(1).getPlaying());
        assertFalse(radio(0).getPlaying() || radio(0).getBuffering());
        // Switching also moves currentUrl to the second radio's url and tracks a stop for the
        // first radio.
        assertEquals(radio(1).getUrl(), model.getCurrentUrl().getValue());
        assertTrue(tracked().contains("UA-10675944-2 event: Stop Popular / Stop Radio_Popular"));
    }
}
