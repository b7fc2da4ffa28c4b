/*
 * Plays a radio from the home list and follows the notification that NotificationService posts.
 * First comes a foreground buffering notification with no actions, then a playing one whose pause
 * action stops playback and the service. Robolectric does not start services on its own, so
 * runServiceStarts takes each start intent the app issued and hands it to a service controller.
 * Tests wait through StationRule.waitFor for the player state before they read the notification.
 * They also cover stopping from the card, a cancel followed by destroy, the content intent, and
 * destroying the activity.
 */
package ar.com.ralvonor.radiopopular.notification;

import static ar.com.ralvonor.radiopopular.StationRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.ralvonor.radiopopular.R;
import ar.com.ralvonor.radiopopular.StationRule;
import ar.com.ralvonor.radiopopular.views.MainActivity;

import com.ralvonor.playermanager.main.support.PlayerState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule
    public StationRule station = new StationRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<NotificationService> service;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every test taps the first card, so this waits until both cards the sample station yields
        // are laid out.
        waitFor(() -> cards().getChildCount() == 2);
    }

    private RecyclerView cards() {
        return activity.findViewById(R.id.radio_items_recycler);
    }

    private void tapFirstCard() {
        // Clicks the first card's play/stop image. The tests use it both to start and to stop the
        // radio.
        cards().getChildAt(0).findViewById(R.id.item_play_stop).performClick();
    }

    /** Does Android's part: each service start the app asked for reaches NotificationService. */
    private void runServiceStarts() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service that stopped itself would be gone on a device, so the next start builds a
            // fresh one, as Android would.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(NotificationService.class, intent).create();
            }
            // The second argument is the start id. Idling after each start lets the work the
            // service posts run before the next intent is delivered.
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is showing, which the tests use to check removal.
        return shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID);
    }

    private void playFirstRadio() {
        tapFirstCard();
        runServiceStarts();
        // Starts are delivered both before and after playback begins, so the service receives both
        // the buffering update and the playing update.
        waitFor(() -> activity.playerManager.getState() == PlayerState.playing);
        runServiceStarts();
    }

    @Test
    public void playShowsABufferingThenAPlayingForegroundNotificationWhosePauseStops() {
        tapFirstCard();
        runServiceStarts();
        // Right after the first start, the buffering notification is already the service's
        // foreground notification.
        assertEquals(NotificationService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Cargando…", shown().extras.getString(Notification.EXTRA_TEXT));
        assertNull(shown().actions);

        waitFor(() -> activity.playerManager.getState() == PlayerState.playing);
        runServiceStarts();
        Notification playing = shown();
        assertEquals("La Popu", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reproduciendo", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, playing.iconLevel);
        assertEquals("Pausa", playing.actions[0].title);

        // Delivers the pause action's saved intent straight to the service as start id 2, the way
        // a tap on the action would.
        service.withIntent(shadowOf(playing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        waitFor(() -> activity.playerManager.getState() == PlayerState.stopped);
        runServiceStarts();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shown());
    }

    @Test
    public void stoppingTheRadioFromItsCardRemovesTheNotification() {
        playFirstRadio();
        tapFirstCard();
        waitFor(() -> activity.playerManager.getState() == PlayerState.stopped);
        // Checked before any further start is delivered: stopping from the card alone makes the
        // service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        runServiceStarts();
        assertNull(shown());
    }

    @Test
    public void aServiceDestroyedAfterACancelNoLongerFollowsThePlayer() {
        tapFirstCard();
        runServiceStarts();
        // A cancel intent and then destroy. The player still reaches playing, yet the destroyed
        // service has left the foreground.
        service.withIntent(new Intent(WidgetNotification.NOTIFICATION_CANCEL_ACTION)).startCommand(0, 2);
        service.destroy();
        waitFor(() -> activity.playerManager.getState() == PlayerState.playing);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void aTapOnTheNotificationOpensMainActivity() {
        playFirstRadio();
        Intent open = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void onDestroyStopsThePlayerAndCancelsTheNotification() {
        playFirstRadio();
        // Takes the activity through pause, stop and destroy. Its destruction must stop the player
        // and, once the pending starts run, leave no notification.
        controller.pause().stop().destroy();
        waitFor(() -> activity.playerManager.getState() == PlayerState.stopped);
        runServiceStarts();
        assertNull(shown());
    }
}
